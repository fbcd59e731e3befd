// Stand-in for com.dropbox.client2.DropboxAPI of the retired Dropbox SDK v1, which no registry
// serves. The v1 service is gone, so every call reports an unlinked session; the app's own sync
// runs on the Dropbox API v2 (dropbox-core-sdk).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    public UploadRequest putFileOverwriteRequest(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    /**
     * Metadata of a file or folder.
     */
    public static class Entry {
        public String path;
        public boolean isDir;
        public String modified;
        public List<Entry> contents;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * The content of a file being downloaded.
     */
    public static class DropboxInputStream extends FilterInputStream {
        public DropboxInputStream(InputStream in) {
            super(in);
        }
    }

    /**
     * An upload that starts with upload().
     */
    public interface UploadRequest {
        Entry upload() throws DropboxException;
    }
}
