package de.dortabex.helpers;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import de.dortabex.prefs.SharedPreference;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Holds the one Dropbox API v2 client, built from the access token that the OAuth flow stored.
 * The setting "dropbox_api_host" (host[:port], optionally prefixed "http://") sends every API,
 * content and notify request to that host instead of the Dropbox servers; empty means Dropbox.
 */
public class DropboxClientFactory {

    public static final String PREF_API_HOST = "dropbox_api_host";

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        String host = SharedPreference.getInstance().getStringPreference(PREF_API_HOST);
        DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("Dortabex");
        if (host.isEmpty()) {
            sDbxClient = new DbxClientV2(config.build(), accessToken);
            return;
        }
        if (host.startsWith("http://")) {
            host = host.substring("http://".length());
            config.withHttpRequestor(new PlainHttpRequestor());
        }
        sDbxClient = new DbxClientV2(config.build(), accessToken, new DbxHost(host, host, host, host));
    }

    /**
     * @throws IllegalStateException when init was never called
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    /**
     * The SDK always builds https URLs; for a plain http host this sends them unencrypted.
     */
    private static class PlainHttpRequestor extends StandardHttpRequestor {
        PlainHttpRequestor() {
            super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        }

        @Override
        protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
            return super.prepRequest(url.replaceFirst("^https://", "http://"), headers, streaming);
        }
    }
}
