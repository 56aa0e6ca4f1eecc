/*
 * Base for the library's callbacks: every callback does nothing, so that a subclass overrides only
 * the ones it handles.
 */
package com.solvanor.android.access.listener;

import com.solvanor.AccessSession;
import com.solvanor.PROPKEY;
import com.solvanor.SkyLib;

/**
 * Abstract but with no abstract methods, so it cannot be created directly. Each callback listed
 * here has an empty body.
 */
public abstract class SkyLibListener implements SkyLib.Listener {
	public void onObjectPropertyChange(SkyLib sender, int objectID, PROPKEY propKey) {
	}

	public void onAccessConnected(SkyLib sender) {
	}

	public void onAccessDisconnected(SkyLib sender) {
	}

	public void onAccessDetecting(SkyLib sender, AccessSession.HOTSPOTTYPE hotspotType) {
	}

	public void onAccessDetectFailure(SkyLib sender) {
	}

	public void onAccessConnectionFailure(SkyLib sender, AccessSession.FAILUREREASON reason) {
	}

	public void onAccessEvent(SkyLib sender, SkyLib.ACCESSEVENTTYPE event, int data) {
	}

	/**
	 * A subclass that overrides this receives the result code along with the Skype name, uid,
	 * access token and partner user name as plain strings.
	 */
	public void onPartnerLinkInfoResult(SkyLib sender, SkyLib.AUTH_RESULT code, String skypename, String uid, String accessToken, String partnerUsername) {
	}

	public void onAccountPartnerLinkResult(SkyLib sender, SkyLib.AUTH_RESULT code, String body) {
	}
}
