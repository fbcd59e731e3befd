// Stand-in for com.dropbox.client2.session.AccessTokenPair of the retired Dropbox SDK v1, which
// no registry serves: a user's access token and secret.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {

    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
