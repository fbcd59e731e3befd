// Stand-in for com.dropbox.client2.session.Session of the retired Dropbox SDK v1, which no
// registry serves. It holds the stored access token, if any.
package com.dropbox.client2.session;

public abstract class Session {

    public enum AccessType {
        APP_FOLDER
    }

    private final AccessTokenPair accessTokenPair;

    protected Session(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }
}
