/*
 * Stand-in for the Microsoft account sign-in service (an OAuth sign-in service, not rebuilt here):
 * any non-empty name and password get a token pair that stands for that user; an empty one gets
 * none.
 */
package com.solvanor.msa;

import com.solvanor.android.access.service.SwTypes;

public class MsaSignIn {
	public static SwTypes.TokenPair requestTokens(String name, String password) {
		if (name.isEmpty() || password.isEmpty())
			return null;
		return new SwTypes.TokenPair(name, "refresh:" + name);
	}
}
