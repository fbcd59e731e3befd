// Stand-in for com.dropbox.client2.android.AndroidAuthSession of the retired Dropbox SDK v1,
// which no registry serves. The v1 authentication service is gone, so no authentication ever
// succeeds here.
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        super(null);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
        super(accessTokenPair);
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    public void finishAuthentication() throws IllegalStateException {
        throw new IllegalStateException("The Dropbox API v1 authentication has been retired");
    }
}
