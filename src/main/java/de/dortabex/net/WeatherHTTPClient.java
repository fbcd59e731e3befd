package de.dortabex.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.dortabex.helpers.DeviceHelper;
import de.dortabex.prefs.SharedPreference;

/**
 * Client of the OpenWeatherMap current-weather service. The settings "weather_base_url" and
 * "weather_api_key" override the service address and supply the API key. Every request asks
 * for metric units and descriptions in the device language.
 */
public class WeatherHTTPClient {

    public static final String PREF_BASE_URL = "weather_base_url";
    public static final String PREF_API_KEY = "weather_api_key";
    private static final String DEFAULT_BASE_URL = "https://api.openweathermap.org/data/2.5/";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * @param relativeUrl path and query below the base URL, e.g. "weather?lat=52.52&lon=13.4"
     */
    public static void get(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(relativeUrl), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        String baseUrl = SharedPreference.getInstance().getStringPreference(PREF_BASE_URL);
        if (baseUrl.isEmpty()) {
            baseUrl = DEFAULT_BASE_URL;
        }
        String url = baseUrl + relativeUrl + (relativeUrl.contains("?") ? "&" : "?")
                + "units=metric&lang=" + DeviceHelper.getLanguage();
        String apiKey = SharedPreference.getInstance().getStringPreference(PREF_API_KEY);
        if (!apiKey.isEmpty()) {
            url += "&appid=" + apiKey;
        }
        return url;
    }
}
