package de.dortabex.helpers;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

/**
 * Holds the Dropbox API v1 client once its authentication has finished (legacy; the sync runs on
 * DropboxV2Helper).
 */
public class DropboxHelper {

    private static DropboxHelper instance;

    private DropboxAPI<AndroidAuthSession> dbApi;

    private DropboxHelper() {
    }

    public static DropboxHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DropboxHelper();
        }
        return instance;
    }

    public void setDbApi(DropboxAPI<AndroidAuthSession> dbApi) {
        this.dbApi = dbApi;
    }
}
