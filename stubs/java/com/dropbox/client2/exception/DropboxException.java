// Stand-in for com.dropbox.client2.exception.DropboxException of the retired Dropbox SDK v1,
// which no registry serves. A checked exception, deliberately no IOException.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
