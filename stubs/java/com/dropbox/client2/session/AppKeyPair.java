// Stand-in for com.dropbox.client2.session.AppKeyPair of the retired Dropbox SDK v1, which no
// registry serves: the app's key and secret.
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {

    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
