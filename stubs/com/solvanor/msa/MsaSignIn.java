/*
 * Stand-in for the Microsoft account sign-in service (an OAuth sign-in service, not rebuilt here):
 * a Microsoft account listed in the stand-ins' accounts.txt gets, with its password there, a token
 * pair that stands for that user; an unknown name or a wrong password gets none.
 */
package com.solvanor.msa;

import com.solvanor.DataFile;
import com.solvanor.android.access.service.SwTypes;

public class MsaSignIn {
	public static SwTypes.TokenPair requestTokens(String name, String password) {
		String[] account = DataFile.find("accounts.txt", name);
		if (account == null || !account[1].equals(password))
			return null;
		return new SwTypes.TokenPair(name, "refresh:" + name);
	}
}
