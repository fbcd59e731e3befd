/*
 * Shows and edits the day data of one report entry as a list of dialog elements: date, start and
 * end of the inspection, weather, rain, wind, temperature, humidity, measure time and a read-only
 * user id. onCreate reads the entry id from the arguments. onCreateView loads the entry's
 * ReportDayData through SqlManager and builds the elements. Each element's listener writes a
 * single column of the "entry" row, unless the entry is locked, and mirrors the value into the
 * loaded model. A local broadcast receiver copies values from WeatherController into the weather
 * elements when download actions arrive, and onDestroyView unregisters it.
 */
package de.dortabex.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.controller.WeatherController;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.models.ReportDayData;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAutoTextElement;
import de.dortabex.ui.easydialog.EDButtonSmallTextElement;
import de.dortabex.ui.easydialog.EDDateElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDTextElement;
import de.dortabex.ui.easydialog.EDTextElementNoAction;
import de.dortabex.ui.easydialog.EDTimeElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This fragment represents the day data of a complete builder report day.
 */
public class BuilderReportDayDataFragment extends ListFragment {
    private static final String TAG = "BuilderReportDayDataFragment";

    /**
     * Row id of the entry that every query and update here targets. It stays -1 when the arguments
     * carry no "buildersEntryId", and the update clauses are then built with "id = -1".
     */
    private int buildersEntryId = -1;

    /**
     * Fragment manager handed to each auto-text element; it is captured on every onCreateView.
     */
    private FragmentManager fm;

    /**
     * The adapter for all date/string elements.
     */
    private EDAdapter adapter;

    /**
     * Single receiver for all five weather download actions; it stays null while no view has been
     * built with loaded data, which is why onDestroyView checks it.
     */
    private BroadcastReceiver receiver;

    /**
     * The element fields below are assigned while the list is built, so that listeners and the
     * broadcast receiver can update what is shown after the list exists.
     */
    private EDTimeElement inspectionTimeFrom;
    private EDTimeElement inspectionTimeTo;
    private EDTimeElement measureElement;
    private EDTextElement temperaturElement;
    private EDTextElement humidityElement;
    private EDAutoTextElement weatherElement;
    private EDAutoTextElement rainElement;
    private EDAutoTextElement windElement;

    /**
     * Displays the entry's user id; nothing here writes it back.
     */
    private EDTextElementNoAction userIdElement;

    /** The results of the databse query - one entry. */
    private ReportDayData reportDayData;

    /**
     * Weather Controller to get weather data.
     */
    private WeatherController weatherController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherController = WeatherController.getInstance(getActivity());
        // The instance is kept across configuration changes, so buildersEntryId and the fields
        // survive while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Both argument keys are optional and checked separately; a missing title leaves the
        // activity title untouched.
        Bundle args = this.getArguments();

        if (args != null && args.containsKey("buildersEntryId")) {
            buildersEntryId = args.getInt("buildersEntryId");
        }

        if (args != null && args.containsKey("actionBarText")) {
            String text = args.getString("actionBarText");
            getActivity().setTitle(text);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.fragment_builderreport_daydata, container, false);

        fm = getFragmentManager();

        // Loads the single day-data row for this entry; every element below reads its initial
        // value from this object, and every listener updates it.
        reportDayData = SqlManager.getInstance().getReportDayData(
                buildersEntryId);
        // With no data the plain layout is returned without an adapter or receiver, so receiver
        // stays null and onDestroyView has nothing to unregister.
        if (reportDayData == null) {
            return v;
        }

        List<EDElement> list = new ArrayList<EDElement>();

        // The button only asks WeatherController to fetch weather for this entry; the values are
        // not read here but arrive through the receiver registered at the end of this method.
        list.add(new EDButtonSmallTextElement(getActivity(), getString(R.string.refetch_weather), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WeatherController weatherController = WeatherController
                        .getInstance(getActivity());

                weatherController.getCurrentWeatherForLocation(buildersEntryId);
            }
        }));

        // Date
        EDDateElement edDateElement = new EDDateElement(
                getActivity(),
                getString(R.string.date),
                reportDayData != null ? reportDayData.getInspectionDate() : null,
                getString(R.string.tap_to_select),
                new EDDateElement.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(Date date) {

                        // The date is stored as a yyyy-MM-dd string, while the model keeps the
                        // same day at 00:00.
                        ContentValues values = new ContentValues();
                        values.put("inspection_date", DateHelper.getDateString(date, "yyyy-MM-dd"));

                        // When the entry is locked the database is left unchanged but the
                        // in-memory model is still updated, so the screen can show a value that
                        // was never saved.
                        if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                            SqlManager.getInstance().executeUpdate("entry", values, "id = " + buildersEntryId);
                        }

                        reportDayData.setInspectionDate(DateHelper.getDateFromTimeString(date, "00:00"));
                    }
                }
        );
        list.add(edDateElement);

        // A value of -1 for hours and minutes tells the time element that no time is set; the same
        // pair comes back in the listener when the user clears the field.
        int hours = -1, mins = -1;
        if (reportDayData.getInspectionTimeFrom() != null) {
            hours = reportDayData.getInspectionTimeFrom().getHours();
            mins = reportDayData.getInspectionTimeFrom().getMinutes();
        }

        inspectionTimeFrom = new EDTimeElement(getActivity(),
                getString(R.string.time_from), hours, mins, getString(R.string.tap_to_select),
                new EDTimeElement.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(int hour, int minute) {

                        // Clearing writes the fixed string "00:00:10" into the column instead of a
                        // time and sets the model's value to null.
                        if (hour == -1 && minute == -1) {
                            ContentValues values = new ContentValues();
                            values.put("inspection_time_from", "00:00:10");

                            if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                                SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            }

                            reportDayData.setInspectionTimeFrom(null);
                        } else {
                            // The string is built without zero padding; for example, hour 9 and
                            // minute 5 give "9:5:00". It is parsed onto today's date and then
                            // formatted again with the HH:mm:ss pattern, and only that formatted
                            // string is stored.
                            String theTime = String.valueOf(hour) + ":" + String.valueOf(minute) + ":00";

                            Date inputTime = DateHelper.getDateFromTimeString(
                                    new Date(), theTime);

                            reportDayData.getInspectionTimeTo();

                            // The element is set again here so that its display follows the value
                            // just chosen.
                            inspectionTimeFrom.setTime(hour, minute);
                            String time = DateHelper.getDateString(inputTime, "HH:mm:ss");

                            ContentValues values = new ContentValues();
                            values.put("inspection_time_from", time);

                            if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                                SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            }

                            // The model keeps the time on today's date rather than on the
                            // inspection date.
                            Date operationTimeDate = DateHelper.getDateFromTimeString(new Date(), time);
                            reportDayData.setInspectionTimeFrom(operationTimeDate);
                        }
                    }
                }
        );
        list.add(inspectionTimeFrom);

        // The same -1/-1 "not set" convention is reused for the end time.
        hours = -1;
        mins = -1;
        if (reportDayData.getInspectionTimeTo() != null) {
            hours = reportDayData.getInspectionTimeTo().getHours();
            mins = reportDayData.getInspectionTimeTo().getMinutes();
        }

        inspectionTimeTo = new EDTimeElement(getActivity(),
                getString(R.string.time_to), hours, mins, getString(R.string.tap_to_select),
                new EDTimeElement.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(int hour, int minute) {

                        // This works the same way as the start-time listener: clearing stores
                        // "00:00:10" and a null in the model, and a real time is normalised
                        // through HH:mm:ss before it is stored.
                        if (hour == -1 && minute == -1) {
                            ContentValues values = new ContentValues();
                            values.put("inspection_time_to", "00:00:10");

                            if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                                SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            }

                            reportDayData.setInspectionTimeTo(null);
                        } else {
                            String theTime = String.valueOf(hour) + ":" + String.valueOf(minute) + ":00";

                            Date inputTime = DateHelper.getDateFromTimeString(
                                    new Date(), theTime);

                            reportDayData.getInspectionTimeFrom();

                            inspectionTimeTo.setTime(hour, minute);
                            String time = DateHelper.getDateString(inputTime, "HH:mm:ss");

                            ContentValues values = new ContentValues();
                            values.put("inspection_time_to", time);

                            if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                                SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            }

                            Date operationTimeDate = DateHelper.getDateFromTimeString(new Date(), time);
                            reportDayData.setInspectionTimeTo(operationTimeDate);
                        }
                    }
                }
        );
        list.add(inspectionTimeTo);

        // The strings "14" and "1" are passed to the element and to AutoCompleter.saveEntry alike.
        // Rain and wind use "14" with "2" and "3", so each column keeps its own set of
        // suggestions.
        EDAutoTextElement weatherTitle = new EDAutoTextElement(fm, getActivity(), getString(R.string.weather),
                reportDayData.getWeather(),
                getString(R.string.tap_to_fill), false, "14", "1",
                new EDAutoTextElement.OnTextChangedListener() {

                    @Override
                    public void onTextChanged(String text) {

                        ContentValues values = new ContentValues();
                        values.put("env_weather1", text);

                        // A typed value is saved as an auto-complete suggestion for the device
                        // language only when the entry is not locked, in the same branch as the
                        // database write.
                        if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                            SqlManager.getInstance().executeUpdate(
                                    "entry", values,
                                    "id = " + String.valueOf(buildersEntryId));
                            AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(),
                                    text, "14", "1");
                        }

                        reportDayData.setWeather(text);
                        // This reads the field rather than the local variable; the field is
                        // assigned right after construction, before the user can trigger this
                        // listener.
                        weatherElement.setValueText(text);
                    }
                });
        weatherElement = weatherTitle;
        list.add(weatherTitle);

        // Rain is stored in column env_weather2 and follows the same pattern as weather.
        EDAutoTextElement regensTitle = new EDAutoTextElement(fm, getActivity(), getString(R.string.rain),
                reportDayData.getRain(), getString(R.string.tap_to_fill), false, "14", "2",
                new EDAutoTextElement.OnTextChangedListener() {

                    @Override
                    public void onTextChanged(String text) {

                        ContentValues values = new ContentValues();
                        values.put("env_weather2", text);

                        if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                            SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), text, "14", "2");
                        }

                        reportDayData.setRain(text);
                        rainElement.setValueText(text);
                    }
                });
        rainElement = regensTitle;
        list.add(regensTitle);

        // Wind is stored in column env_weather3 and follows the same pattern as weather.
        EDAutoTextElement windTitle = new EDAutoTextElement(fm, getActivity(), getString(R.string.wind),
                reportDayData.getWind(),
                getString(R.string.tap_to_fill), false, "14", "3",
                new EDAutoTextElement.OnTextChangedListener() {

                    @Override
                    public void onTextChanged(String text) {

                        ContentValues values = new ContentValues();
                        values.put("env_weather3", text);

                        if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                            SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), text, "14", "3");
                        }

                        reportDayData.setWind(text);
                        windElement.setValueText(text);
                    }
                });
        windElement = windTitle;
        list.add(windTitle);

        /*
         * Normal string editing elements
         */

        // Temperature

        String temperaturText = "";
        // A temperature of exactly 0.0 is shown as an empty field, so a real reading of zero looks
        // the same as no reading.
        if (reportDayData.getTemperature() != 0.0) {
            temperaturText = String.valueOf(reportDayData.getTemperature());
        }
        EDTextElement temperaturTitle = new EDTextElement(getActivity(),
                getString(R.string.temperature), temperaturText,
                getString(R.string.tap_to_fill), getString(R.string.temperature_suffix),
                true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                new EDTextElement.OnTextChangedListener() {

            @Override
            public void onTextChanged(String text) {
                // Parsed input is stored as String.valueOf(double), so "21" is saved as "21.0".
                // Input that Double.parseDouble rejects, such as "21,5", stores an empty string in
                // the column and 0.0 in the model.
                double newTemperatur = 0.0;
                String temperature = "";
                try {
                    newTemperatur = Double.parseDouble(text);
                    temperature = String.valueOf(newTemperatur);
                } catch (NumberFormatException e) {
                    // ignore - just take 0.0 as temperature
                }

                ContentValues values = new ContentValues();
                values.put("env_temperature", temperature);

                if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                    SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                }

                // The element is set to the normalised text, so the user sees "21.0" after typing
                // "21", or an empty field after invalid input.
                temperaturElement.setValueText(temperature);
                reportDayData.setTemperature(newTemperatur);
            }
        });
        temperaturElement = temperaturTitle;
        list.add(temperaturTitle);

        // Humidity
        String humidityText = "";
        // As with temperature, 0.0 is shown as an empty field.
        if (reportDayData.getHumidity() != 0.0) {
            humidityText = String.valueOf(reportDayData.getHumidity());
        }

        EDTextElement humidityTitle = new EDTextElement(getActivity(),
                getString(R.string.humidity), humidityText,
                getString(R.string.tap_to_fill), getString(R.string.humidity_suffix),
                true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                new EDTextElement.OnTextChangedListener() {

            @Override
            public void onTextChanged(String text) {

                // The same parse rules apply as for temperature: valid input is stored as
                // String.valueOf(double), and invalid input stores an empty string and 0.0.
                double newHumidity = 0.0;
                String humidityText = "";
                try {
                    newHumidity = Double.parseDouble(text);
                    humidityText = String.valueOf(newHumidity);
                } catch (NumberFormatException e) {
                    // ignore - just take 0.0 as humidity
                }

                ContentValues values = new ContentValues();
                values.put("env_humidity", humidityText);

                if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                    SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                }

                humidityElement.setValueText(humidityText);
                reportDayData.setHumidity(newHumidity);
            }
        });
        humidityElement = humidityTitle;
        list.add(humidityTitle);

        // Measure time
        hours = -1;
        mins = -1;
        if (reportDayData.getMeasureTime() != null) {
            hours = reportDayData.getMeasureTime().getHours();
            mins = reportDayData.getMeasureTime().getMinutes();
        }

        // The measure-time element uses the same -1/-1 convention, and clearing it writes
        // "00:00:10" to env_time.
        measureElement = new EDTimeElement(getActivity(),
                getString(R.string.measure_time), hours, mins, getString(R.string.tap_to_select),
                new EDTimeElement.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(int hour, int minute) {

                        if (hour == -1 && minute == -1) {
                            ContentValues values = new ContentValues();
                            values.put("env_time", "00:00:10");

                            if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                                SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            }

                            reportDayData.setMeasureTime(null);
                        } else {
                            // The measure time is normalised the same way as the inspection times.
                            // For example, 14 and 7 give "14:7:00", which is stored after
                            // formatting with HH:mm:ss.
                            String theTime = String.valueOf(hour) + ":" + String.valueOf(minute) + ":00";

                            Date inputTime = DateHelper.getDateFromTimeString(
                                    new Date(), theTime);

                            String time = DateHelper.getDateString(inputTime, "HH:mm:ss");

                            ContentValues values = new ContentValues();
                            values.put("env_time", time);

                            if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                                SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                            }

                            // Unlike the inspection times, the model's measure time is placed on
                            // the inspection date.
                            Date measureTime = DateHelper.getDateFromTimeString(reportDayData.getInspectionDate(), time);
                            reportDayData.setMeasureTime(measureTime);
                        }
                    }
                }
        );
        list.add(measureElement);


        String customerString = reportDayData.getUserID();
        // Shown with empty hint and suffix and no change listener, so the user id is display-only.
        userIdElement = new EDTextElementNoAction(
                getActivity(), getString(R.string.userIdHint),
                customerString, "", "", true,
                InputType.TYPE_CLASS_TEXT);
        list.add(userIdElement);



        // The elements appear in the order they were added to the list.
        adapter = new EDAdapter();
        adapter.addItems(list);
        setListAdapter(adapter);

        // The receiver only changes the elements shown, and in the temperature case the model's
        // measure time as well. It writes nothing to the database.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Each branch compares the action without regard to case. Only this branch checks
                // the controller value for null, and it has no try block.
                if (intent.getAction().equalsIgnoreCase("weather_downloaded")) {

                    WeatherController weatherController = WeatherController.getInstance(AppContext.getContext());
                    if (weatherController.weatherText != null) {
                        weatherElement.setValueText(weatherController.weatherText);
                    }
                }

                if (intent.getAction().equalsIgnoreCase("temp_downloaded")) {

                    try {
                        WeatherController weatherController = WeatherController.getInstance(AppContext.getContext());
                        // String.valueOf on the controller's temp gives the shown text without a
                        // 0.0 check, unlike the initial display above.
                        String temp = String.valueOf(weatherController.temp);
                        temperaturElement.setValueText(temp);

                        // The measure time from the download is moved onto the inspection date, as
                        // in the manual listener.
                        if (weatherController.dateValue != null) {
                            String time = DateHelper.getDateString(weatherController.dateValue, "HH:mm:ss");
                            Date measureTime = DateHelper.getDateFromTimeString(reportDayData.getInspectionDate(), time);
                            reportDayData.setMeasureTime(measureTime);

                            if (time != null) {
                                // The hour and minute are taken back out of the HH:mm:ss string;
                                // for example, "08:30:00" sets the element to 8 and 30.
                                int hour = Integer.parseInt(time.split(":")[0]);
                                int min = Integer.parseInt(time.split(":")[1]);
                                measureElement.setTime(hour, min);
                            }
                        }

                    } catch (Exception e) {

                    }
                }

                if (intent.getAction().equalsIgnoreCase("humidity_downloaded")) {

                    try {
                        WeatherController weatherController = WeatherController.getInstance(AppContext.getContext());
                        String humi = String.valueOf(weatherController.humidity);
                        humidityElement.setValueText(humi);
                    } catch (Exception e) {

                    }
                }

                if (intent.getAction().equalsIgnoreCase("wind_downloaded")) {

                    try {
                        WeatherController weatherController = WeatherController.getInstance(AppContext.getContext());
                        String wind = weatherController.windString;
                        windElement.setValueText(wind);
                    } catch (Exception e) {

                    }
                }

                if (intent.getAction().equalsIgnoreCase("rain_downloaded")) {

                    try {
                        WeatherController weatherController = WeatherController.getInstance(AppContext.getContext());
                        String rainString = weatherController.rainString;
                        rainElement.setValueText(rainString);
                    } catch (Exception e) {

                    }
                }
            }
        };

        // The same receiver instance is registered once per action, each time with its own filter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("weather_downloaded"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("temp_downloaded"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("humidity_downloaded"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("rain_downloaded"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("wind_downloaded"));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // LocalBroadcastManager.unregisterReceiver removes every filter registered for this
        // receiver, so one call undoes all five registrations.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

}
