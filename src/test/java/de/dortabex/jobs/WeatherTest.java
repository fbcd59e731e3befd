/*
 * Robolectric tests for how the app fetches weather for a report's day data and stores it. Before
 * each test, a local weather service is started and its base URL is saved under
 * WeatherHTTPClient.PREF_BASE_URL, so the app's requests reach it. Each test then sets
 * coordinates, opens a report or taps the refetch row, and waits until row 1 of entry changes. It
 * then compares the stored columns and the latest toast with what the service returns for those
 * coordinates.
 */
package de.dortabex.jobs;

import android.location.Location;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.net.WeatherHTTPClient;
import de.dortabex.prefs.SharedPreference;
import standin.weather.WeatherService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The weather for a report's day data, from the weather service (its stand-in on this machine). */
public class WeatherTest extends SectionsSupport {

    /**
     * The temperature and humidity are cast to TEXT so that each row compares as strings, such as
     * "11.5", in the column order of the expected lists.
     */
    private static final String ENV = "SELECT env_weather1, env_weather2, env_weather3, CAST(env_temperature AS TEXT), CAST(env_humidity AS TEXT) FROM entry WHERE id = 1";

    private WeatherService service;

    @Before
    public void startService() throws Exception {
        // This runs before every test, and the URL must be saved before any report opens, because
        // opening a report already starts a fetch.
        service = WeatherService.start();
        SharedPreference.getInstance().savePreference(WeatherHTTPClient.PREF_BASE_URL, service.getBaseUrl());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * The stored "lat" and "lon" preferences: 52.5/13.4 gives Berlin's weather and 48.1/11.6 gives
     * Munich's.
     */
    private static void setLocation(double lat, double lon) {
        SharedPreference.getInstance().savePreference("lat", lat);
        SharedPreference.getInstance().savePreference("lon", lon);
    }

    @Test
    public void newDiaryGetsWeatherOfItsLocation() {
        setLocation(52.5, 13.4);
        startWithNewDiary("Site");

        // A humidity that is not null marks the first fetch as stored, because no tap is needed
        // for a new diary.
        waitUntil("the weather", () -> dbValue("SELECT env_humidity FROM entry WHERE id = 1") != null);
        assertEquals(Arrays.asList("light rain", "0.5 mm/h", "gentle breeze (SW)", "11.5", "81.0"), dbRows(ENV).get(0));
        // The toast names the place the service recognised for the coordinates.
        assertEquals(AppContext.getContext().getString(R.string.weather_recognized, "Berlin"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refetchWeatherShowsItForAnotherLocation() {
        BuilderReportActivity report = openNewReport();
        BuilderReportDetailActivity detail = openSection(report, R.string.daydata);
        // The coordinates change only after the screen is open, so the refetch must read them at
        // tap time.
        setLocation(48.1, 11.6);

        tap(row(section(detail), R.string.refetch_weather), R.id.layout);

        // The wait is for Munich's "clear sky" rather than for any value, so that an earlier
        // result cannot end it.
        waitUntil("the weather", () -> "clear sky".equals(dbValue("SELECT env_weather1 FROM entry WHERE id = 1")));
        assertEquals(Arrays.asList("clear sky", "dry", "light air (E)", "17.2", "55.0"), dbRows(ENV).get(0));
        // The section list must show the new values as well as the database.
        ListView rows = listOf(section(detail));
        assertTrue(texts(row(rows, detail.getString(R.string.weather))).contains("clear sky"));
        assertTrue(texts(row(rows, detail.getString(R.string.rain))).contains("dry"));
        assertTrue(texts(row(rows, detail.getString(R.string.temperature))).contains("17.2"));
        assertTrue(texts(row(rows, detail.getString(R.string.humidity))).contains("55.0"));
    }

    @Test
    public void refetchWeatherUsesTheFixOfTheDetailScreen() {
        setLocation(52.5, 13.4);
        BuilderReportActivity report = openNewReport();
        waitUntil("the weather", () -> dbValue("SELECT env_humidity FROM entry WHERE id = 1") != null);
        BuilderReportDetailActivity detail = openSection(report, R.string.daydata);
        // This fix differs from the stored Berlin location, so Munich's weather proves that the
        // refetch used the screen's fix.
        Location fix = new Location("fused");
        fix.setLatitude(48.1);
        fix.setLongitude(11.6);
        detail.setmLastLocation(fix);
        // The toast is cleared so that the wait below sees only the refetch's toast, not the one
        // from the first fetch.
        ShadowToast.reset();

        tap(row(section(detail), R.string.refetch_weather), R.id.layout);

        waitUntil("the weather message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("the weather of the fix, not of the stored location", "clear sky", dbValue("SELECT env_weather1 FROM entry WHERE id = 1"));
        assertEquals(detail.getString(R.string.weather_recognized, "Munich"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceDownShowsMessageAndKeepsValues() {
        setLocation(52.5, 13.4);
        BuilderReportActivity report = openNewReport();
        waitUntil("the weather", () -> dbValue("SELECT env_humidity FROM entry WHERE id = 1") != null);
        // This is a snapshot after the first successful fetch, to compare against after the failed
        // refetch.
        List<String> before = dbRows(ENV).get(0);
        BuilderReportDetailActivity detail = openSection(report, R.string.daydata);
        // With the service stopped and the location moved, any change to the row could only come
        // from a fetch that should have failed.
        service.stop();
        setLocation(48.1, 11.6);

        tap(row(section(detail), R.string.refetch_weather), R.id.layout);

        String message = detail.getString(R.string.weather_not_recognized);
        // The failure is signalled by the weather_not_recognized toast; the row must then still
        // equal the snapshot.
        waitUntil("the error message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, dbRows(ENV).get(0));
    }
}
