package de.dortabex.helpers;

import android.net.Uri;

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
 * The setting "dropbox_api_host", a base URL such as "http://127.0.0.1:8080", sends every API,
 * content and notify request there instead of to the Dropbox servers; empty means Dropbox.
 */
public class DropboxClientFactory {

    public static final String PREF_API_HOST = "dropbox_api_host";

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        String baseUrl = SharedPreference.getInstance().getStringPreference(PREF_API_HOST);
        if (baseUrl.isEmpty()) {
            sDbxClient = new DbxClientV2(DbxRequestConfig.newBuilder("Dortabex").build(), accessToken);
            return;
        }
        // The SDK takes bare host names and always builds https URLs from them, so a scheme or a
        // port of the setting is put back in by the requestor.
        String host = Uri.parse(baseUrl).getHost();
        DbxRequestConfig config = DbxRequestConfig.newBuilder("Dortabex")
                .withHttpRequestor(new BaseUrlHttpRequestor("https://" + host, baseUrl))
                .build();
        sDbxClient = new DbxClientV2(config, accessToken, new DbxHost(host, host, host, host));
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

    private static class BaseUrlHttpRequestor extends StandardHttpRequestor {
        private final String sdkPrefix;
        private final String baseUrl;

        BaseUrlHttpRequestor(String sdkPrefix, String baseUrl) {
            super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
            this.sdkPrefix = sdkPrefix;
            this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        }

        @Override
        protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
            if (url.startsWith(sdkPrefix)) {
                url = baseUrl + url.substring(sdkPrefix.length());
            }
            return super.prepRequest(url, headers, streaming);
        }
    }
}
