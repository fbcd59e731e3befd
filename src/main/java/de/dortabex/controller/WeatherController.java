/*
 * Fetches the current weather for a position, keeps the values in a shared singleton, announces
 * each one with a local broadcast and writes them into the columns of one entry row.
 * getCurrentWeatherForLocation takes coordinates from stored preferences or, when the activity is
 * a BuilderReportDetailActivity, from its last location, then sends one request. The response
 * handler parses sections in a fixed order: description, temperature with time, wind, rain,
 * humidity and place name. Three private helpers turn raw numbers into localized text, reading
 * resources from the activity when it is set and from the plain context otherwise. Toasts need the
 * activity, while every broadcast goes through the plain context.
 */
package de.dortabex.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.dortabex.R;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.net.WeatherHTTPClient;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller that loads the current weather data and stores it in an entry
 */
public class WeatherController {

    private static final String TAG = "WeatherController";
    /**
     * Only the first getInstance call creates the instance. Later calls replace the matching
     * context or fullContext field with the context they pass.
     */
    private static WeatherController instance;
    /**
     * Activity set through getInstance(Activity). It is used for toasts, runOnUiThread and the
     * BuilderReportDetailActivity location check, and it is preferred over fullContext for string
     * lookups.
     */
    private Activity context;
    /**
     * Context set through getInstance(Context). Every local broadcast is sent through it, so it
     * must be set before a response is handled. It is also the fallback for string lookups when
     * context is null.
     */
    private Context fullContext;

    /**
     * Intent actions, each sent right after its matching public field below is assigned, so a
     * receiver of one of them can read that field from the shared instance.
     */
    public static final String WEATHER_DOWNLOADED = "weather_downloaded";
    public static final String TEMP_DOWNLOADED = "temp_downloaded";
    public static final String WIND_DOWNLOADED = "wind_downloaded";
    public static final String RAIN_DOWNLOADED = "rain_downloaded";
    public static final String HUMIDITY_DOWNLOADED = "humidity_downloaded";

    /**
     * Last parsed values, overwritten by each successful response. A section missing from a
     * response leaves its previous values in place. Rain is the exception: it is reset to 0 and
     * the dry text when the rain object is absent.
     */
    public String weatherText;
    public double temp;
    /**
     * Device time taken when the temperature is stored; the same moment is written as env_time.
     */
    public Date dateValue;
    public double wind;
    public String windString;
    public double rain;
    public String rainString;
    public double humidity;

    /**
     * Sets only context; fullContext stays null until getInstance(Context) sets it.
     */
    private WeatherController(Activity context) {
        this.context = context;
    }

    /**
     * Sets only fullContext and leaves context null until getInstance(Activity) sets it.
     */
    private WeatherController(Context context) {
        this.fullContext = context;
    }

    /**
     * Singleton pattern
     * @return instance
     */
    public static WeatherController getInstance(Activity context) {
        if (instance == null) {
            instance = new WeatherController(context);
        } else {
            // Keeps the existing fullContext, so one instance can hold an activity and a plain
            // context at the same time.
            instance.context = context;
        }
        return instance;
    }

    /**
     * Java chooses the overload by the static argument type. An Activity passed through a
     * Context-typed variable lands here and sets fullContext, not context.
     */
    public static WeatherController getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherController(context);
        } else {
            instance.fullContext = context;
        }
        return instance;
    }

    /**
     * Get all neccesary values for the current location (Weather, Temperature, Wind, Rain level, Humidity)
     * and store them in the given entry
     */
    public void getCurrentWeatherForLocation(final int currentEntryId) {
        // The catch at the end covers the preference reads, the location check and starting the
        // request. onSuccess handles its own JSONException.
        try {
            // read stored location from shared preferences
            double lat = SharedPreference.getInstance().getDoublePreference("lat");
            double lon = SharedPreference.getInstance().getDoublePreference("lon");

            // read location from location provider if activity is builder entry
            if (this.context != null && this.context instanceof BuilderReportDetailActivity) {
                Location currentLocation = ((BuilderReportDetailActivity) this.context).getmLastLocation();

                // Both coordinates must be non-zero to replace the stored ones. For example, a fix
                // with latitude 0 and longitude 8.5 is ignored and the preference values stay.
                if (currentLocation != null && currentLocation.getLongitude() != 0 && currentLocation.getLatitude() != 0) {
                    lat = currentLocation.getLatitude();
                    lon = currentLocation.getLongitude();
                }
            }

            // only query the webservice when a location is known
            if (lat != 0 && lon != 0) {
                // Coordinates are appended in Double's default string form, for example
                // weather?lat=52.5&lon=13.4. No parameter object is passed.
                WeatherHTTPClient.get("weather?lat=" + lat + "&lon=" + lon, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject finalResponse) {
                        Log.i(TAG, finalResponse.toString());

                        try {
                            // get current weather for text entry
                            if (finalResponse.has("weather") && finalResponse.getJSONArray("weather") != null
                                    && ((JSONArray) finalResponse.getJSONArray("weather")).get(0) != null) {
                                JSONObject weather = (JSONObject) finalResponse.getJSONArray("weather").get(0);

                                if (weather.has("description") && weather.getString("description") != null) {
                                    String weatherString = weather.getString("description");
                                    weatherText = weatherString;
                                    // The broadcast goes out before the lock check, so listeners
                                    // see the new text even when the entry row is locked and not
                                    // updated.
                                    LocalBroadcastManager.getInstance(fullContext).sendBroadcast(new Intent(WeatherController.WEATHER_DOWNLOADED));

                                    ContentValues cv = new ContentValues();
                                    cv.put("env_weather1", weatherString);
                                    // Each update checks the lock for currentEntryId separately. A
                                    // locked entry keeps its stored columns, while the public
                                    // fields and broadcasts still change. The auto-complete entry
                                    // is saved only when the row was updated.
                                    if (!SqlManager.getInstance().isLocked(currentEntryId)) {
                                        SqlManager.getInstance().executeUpdate("entry", cv, "id = " + String.valueOf(currentEntryId));
                                        AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), weatherString, "14", "1");
                                    }
                                }
                            }
                            // get current temperature for text entry
                            if (finalResponse.has("main") && finalResponse.getJSONObject("main") != null) {
                                JSONObject main = finalResponse.getJSONObject("main");

                                if (main.has("temp")) {
                                    temp = main.getDouble("temp");
                                    ContentValues cv = new ContentValues();
                                    cv.put("env_temperature", main.getDouble("temp"));
                                    if (!SqlManager.getInstance().isLocked(currentEntryId))
                                        SqlManager.getInstance().executeUpdate("entry", cv, "id = " + String.valueOf(currentEntryId));

                                    // The same ContentValues is reused, so the second update
                                    // writes env_temperature again together with env_time. The
                                    // time is the device clock at parse time in HH:mm:ss, for
                                    // example 14:05:09.
                                    dateValue = new Date();
                                    cv.put("env_time", DateHelper.getDateString(dateValue, "HH:mm:ss"));
                                    if (!SqlManager.getInstance().isLocked(currentEntryId))
                                        SqlManager.getInstance().executeUpdate("entry", cv, "id = " + String.valueOf(currentEntryId));
                                    // TEMP_DOWNLOADED is sent after both updates and is also sent
                                    // when the row is locked.
                                    LocalBroadcastManager.getInstance(fullContext).sendBroadcast(new Intent(WeatherController.TEMP_DOWNLOADED));
                                }
                            }
                            // get current wind force for text entry
                            if (finalResponse.has("wind") && finalResponse.getJSONObject("wind") != null) {
                                JSONObject wind = finalResponse.getJSONObject("wind");
                                if (wind.has("speed")) {
                                    // WeatherController.this is needed because the local
                                    // JSONObject named wind hides the double field of the same
                                    // name. The speed is turned into band text right after.
                                    WeatherController.this.wind = wind.getDouble("speed");
                                    windString = getWindStringForValue(WeatherController.this.wind);

                                    // The direction is appended only for a speed above zero. For
                                    // example, speed 4.2 with deg 90 gives the weather_wind_3 text
                                    // followed by the wind_direction_2 text in parentheses.
                                    if (wind.has("deg") && WeatherController.this.wind > 0) {
                                        windString += " (" + getWindDirectionStringForValue(wind.getDouble("deg")) + ")";
                                    }
                                    LocalBroadcastManager.getInstance(fullContext).sendBroadcast(new Intent(WeatherController.WIND_DOWNLOADED));

                                    ContentValues cv = new ContentValues();
                                    // Wind text goes to env_weather3, rain text to env_weather2
                                    // and the description to env_weather1.
                                    cv.put("env_weather3", windString);
                                    if (!SqlManager.getInstance().isLocked(currentEntryId))
                                        SqlManager.getInstance().executeUpdate("entry", cv, "id = " + String.valueOf(currentEntryId));
                                }
                            }
                            // get current rain level for text entry
                            if (finalResponse.has("rain") && finalResponse.getJSONObject("rain") != null) {
                                JSONObject rain = finalResponse.getJSONObject("rain");
                                if (rain.has("3h")) {
                                    WeatherController.this.rain = rain.getDouble("3h");
                                    // The 3h value is turned into a per-hour rate by
                                    // getRainStringForValue.
                                    rainString = getRainStringForValue(WeatherController.this.rain);

                                    LocalBroadcastManager.getInstance(fullContext).sendBroadcast(new Intent(WeatherController.RAIN_DOWNLOADED));

                                    ContentValues cv = new ContentValues();
                                    cv.put("env_weather2", rainString);
                                    if (!SqlManager.getInstance().isLocked(currentEntryId))
                                        SqlManager.getInstance().executeUpdate("entry", cv, "id = " + String.valueOf(currentEntryId));
                                }
                            } else {
                                // When there is no rain section, the text and value are reset to
                                // dry and 0.0, then broadcast and written, so rain from an earlier
                                // response does not remain.
                                if (context != null) {
                                    rainString = context.getString(R.string.weather_dry);
                                } else {
                                    rainString = fullContext.getString(R.string.weather_dry);
                                }

                                rain = 0.0;

                                LocalBroadcastManager.getInstance(fullContext).sendBroadcast(new Intent(WeatherController.RAIN_DOWNLOADED));

                                ContentValues cv = new ContentValues();
                                cv.put("env_weather2", rainString);
                                if (!SqlManager.getInstance().isLocked(currentEntryId))
                                    SqlManager.getInstance().executeUpdate("entry", cv, "id = " + String.valueOf(currentEntryId));
                            }
                            // get current humidity for text entry
                            if (finalResponse.has("main") && finalResponse.getJSONObject("main") != null) {
                                JSONObject humidity = finalResponse.getJSONObject("main");
                                if (humidity.has("humidity")) {
                                    // humidityString starts empty. The stored value is the
                                    // double's string form, so 65 is written as 65.0 in
                                    // env_humidity.
                                    String humidityString = "";

                                    try
                                    {
                                        humidityString = String.valueOf(humidity.getDouble("humidity"));
                                    }
                                    catch(NumberFormatException nfe)
                                    {

                                    }

                                    WeatherController.this.humidity = humidity.getDouble("humidity");

                                    LocalBroadcastManager.getInstance(fullContext).sendBroadcast(new Intent(WeatherController.HUMIDITY_DOWNLOADED));

                                    ContentValues cv = new ContentValues();
                                    cv.put("env_humidity", humidityString);
                                    if (!SqlManager.getInstance().isLocked(currentEntryId))
                                        SqlManager.getInstance().executeUpdate("entry", cv, "id = " + String.valueOf(currentEntryId));
                                }
                            }
                            // get location information
                            if (finalResponse.has("name") && finalResponse.getString("name") != null && context != null) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The name is read again inside the Runnable. That
                                            // read can throw the checked JSONException, so it
                                            // needs its own catch.
                                            Toast.makeText(context.getApplicationContext(), context.getString(R.string.weather_recognized, finalResponse.getString("name")), Toast.LENGTH_LONG).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // A JSONException stops the remaining sections. Sections parsed before
                            // it have already updated fields, sent broadcasts and written the row.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Each failure overload logs the error. If an activity is set, it also
                        // shows the not-recognized toast on the UI thread. With only fullContext
                        // set, a failure is only logged.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.e(TAG, "error on webservice call");
                        if (context != null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context.getApplicationContext(), R.string.weather_not_recognized, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.e(TAG, "error on webservice call");
                        if (context != null) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context.getApplicationContext(), R.string.weather_not_recognized, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    // Covers a failure whose body arrived as a JSON array, with the same handling
                    // as the two overloads above.
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Log.e(TAG, "error on webservice call");
                    if (context != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context.getApplicationContext(), R.string.weather_not_recognized, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        } else {
            // Reached when no non-zero coordinates were found. Nothing is written and no broadcast
            // is sent.
            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), R.string.weather_not_recognized, Toast.LENGTH_LONG).show();
                    }
                });
        }
        }} catch (Exception e) {
            // Any exception thrown in the try above, for example by the preference reads or by
            // starting the request, ends here with the same toast as a failed request.
            Log.e(TAG, "Error on parsing weather data");
            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), R.string.weather_not_recognized, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Get wind force string for a wind speed
     */
    private String getWindStringForValue(double value) {
        // Maps a speed to one of thirteen text bands, each with an inclusive lower and an
        // exclusive upper bound. The activity's resources are used when it is set. For example,
        // 4.2 satisfies 3.4 <= v < 5.5 and returns weather_wind_3. Anything below 0.3, negatives
        // included, gives weather_wind_0, and 32.7 or more gives weather_wind_12.
        if (context != null) {
            if (value < 0.3) {
                return context.getString(R.string.weather_wind_0);
            } else if (value >= 0.3 && value < 1.6) {
                return context.getString(R.string.weather_wind_1);
            } else if (value >= 1.6 && value < 3.4) {
                return context.getString(R.string.weather_wind_2);
            } else if (value >= 3.4 && value < 5.5) {
                return context.getString(R.string.weather_wind_3);
            } else if (value >= 5.5 && value < 8.0) {
                return context.getString(R.string.weather_wind_4);
            } else if (value >= 8.0 && value < 10.8) {
                return context.getString(R.string.weather_wind_5);
            } else if (value >= 10.8 && value < 13.9) {
                return context.getString(R.string.weather_wind_6);
            } else if (value >= 13.9 && value < 17.2) {
                return context.getString(R.string.weather_wind_7);
            } else if (value >= 17.2 && value < 20.8) {
                return context.getString(R.string.weather_wind_8);
            } else if (value >= 20.8 && value < 24.5) {
                return context.getString(R.string.weather_wind_9);
            } else if (value >= 24.5 && value < 28.5) {
                return context.getString(R.string.weather_wind_10);
            } else if (value >= 28.5 && value < 32.7) {
                return context.getString(R.string.weather_wind_11);
            } else {
                return context.getString(R.string.weather_wind_12);
            }
        } else {
            // Same bands as above, read from fullContext. Both branches must change together to
            // keep the mapping identical for either context.
            if (value < 0.3) {
                return fullContext.getString(R.string.weather_wind_0);
            } else if (value >= 0.3 && value < 1.6) {
                return fullContext.getString(R.string.weather_wind_1);
            } else if (value >= 1.6 && value < 3.4) {
                return fullContext.getString(R.string.weather_wind_2);
            } else if (value >= 3.4 && value < 5.5) {
                return fullContext.getString(R.string.weather_wind_3);
            } else if (value >= 5.5 && value < 8.0) {
                return fullContext.getString(R.string.weather_wind_4);
            } else if (value >= 8.0 && value < 10.8) {
                return fullContext.getString(R.string.weather_wind_5);
            } else if (value >= 10.8 && value < 13.9) {
                return fullContext.getString(R.string.weather_wind_6);
            } else if (value >= 13.9 && value < 17.2) {
                return fullContext.getString(R.string.weather_wind_7);
            } else if (value >= 17.2 && value < 20.8) {
                return fullContext.getString(R.string.weather_wind_8);
            } else if (value >= 20.8 && value < 24.5) {
                return fullContext.getString(R.string.weather_wind_9);
            } else if (value >= 24.5 && value < 28.5) {
                return fullContext.getString(R.string.weather_wind_10);
            } else if (value >= 28.5 && value < 32.7) {
                return fullContext.getString(R.string.weather_wind_11);
            } else {
                return fullContext.getString(R.string.weather_wind_12);
            }
        }
    }

    /**
     * Get rain string for a 3 hour rain volume
     */
    private String getRainStringForValue(double value) {
        // A value of exactly 0 gives the dry text. Any other value is divided by 3 into a per-hour
        // figure with one decimal: 4.5 becomes 1.5 mm/h and 0.1 becomes 0.0 mm/h. String.format
        // uses the default locale, so the decimal separator follows the device setting.
        String rainString = "";

        if (context != null) {
            if (value == 0) {
                rainString = context.getString(R.string.weather_dry);
            } else {
                rainString = String.format("%.1f", value / 3) + " mm/h";
            }

        } else {
            if (value == 0) {
                rainString = fullContext.getString(R.string.weather_dry);
            } else {
                rainString = String.format("%.1f", value / 3) + " mm/h";
            }

        }

        return rainString;
    }


    /**
     * Get wind direction string for a direction in degrees
     */
    private String getWindDirectionStringForValue(double value) {
        // Splits the circle into eight sectors about 45 degrees wide, with sector 0 wrapping
        // around north as 0 to 23 and anything above 337. For example, 200 is above 158 and at
        // most 203, so it gives wind_direction_4. A negative value matches no branch and returns
        // the empty string, and the caller then appends empty parentheses.
        String directionString = "";
        if (context != null) {
            if ((value >= 0 && value <= 23) || value > 337) {
                directionString = context.getString(R.string.wind_direction_0);
            } else if (value > 23 && value <= 68) {
                directionString = context.getString(R.string.wind_direction_1);
            } else if (value > 68 && value <= 113) {
                directionString = context.getString(R.string.wind_direction_2);
            } else if (value > 113 && value <= 158) {
                directionString = context.getString(R.string.wind_direction_3);
            } else if (value > 158 && value <= 203) {
                directionString = context.getString(R.string.wind_direction_4);
            } else if (value > 203 && value <= 248) {
                directionString = context.getString(R.string.wind_direction_5);
            } else if (value > 248 && value <= 293) {
                directionString = context.getString(R.string.wind_direction_6);
            } else if (value > 293 && value <= 337) {
                directionString = context.getString(R.string.wind_direction_7);
            }
        } else {
            // Same sectors as above, read from fullContext. Keep both branches in step so both
            // contexts give the same direction.
            if ((value >= 0 && value <= 23) || value > 337) {
                directionString = fullContext.getString(R.string.wind_direction_0);
            } else if (value > 23 && value <= 68) {
                directionString = fullContext.getString(R.string.wind_direction_1);
            } else if (value > 68 && value <= 113) {
                directionString = fullContext.getString(R.string.wind_direction_2);
            } else if (value > 113 && value <= 158) {
                directionString = fullContext.getString(R.string.wind_direction_3);
            } else if (value > 158 && value <= 203) {
                directionString = fullContext.getString(R.string.wind_direction_4);
            } else if (value > 203 && value <= 248) {
                directionString = fullContext.getString(R.string.wind_direction_5);
            } else if (value > 248 && value <= 293) {
                directionString = fullContext.getString(R.string.wind_direction_6);
            } else if (value > 293 && value <= 337) {
                directionString = fullContext.getString(R.string.wind_direction_7);
            }
        }

        return directionString;
    }
}
