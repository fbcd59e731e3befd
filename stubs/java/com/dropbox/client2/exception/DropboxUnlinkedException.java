// Stand-in for com.dropbox.client2.exception.DropboxUnlinkedException of the retired Dropbox SDK
// v1: no session is linked, which is always the case now that the v1 service is gone.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException() {
        super("The Dropbox API v1 has been retired; no session can be linked");
    }
}
