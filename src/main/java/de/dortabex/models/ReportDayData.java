/*
 * Carries the header values of one entry row. SqlManager.getReportDayData builds it from the entry
 * table with SELECT *, so columns an older file lacks arrive as "" for text, 0 for numbers and
 * null for the creation date. The three weather strings come from env_weather1 to env_weather3 in
 * that order.
 */
package de.dortabex.models;

import java.util.Date;

/**
 * Date, times and weather of one builders entry, plus the sync fields of the new file version.
 * A cleared time is null.
 */
public class ReportDayData {
    private Date inspectionDate;
    /**
     * Null when the stored time is the cleared marker "00:00:10" or cannot be read by any of the
     * accepted formats.
     */
    private Date inspectionTimeFrom;
    private Date inspectionTimeTo;
    /**
     * Read from env_time; a new entry starts it at the time of creation, like the inspection
     * times.
     */
    private Date measureTime;
    /**
     * From env_weather1; rain and wind follow from env_weather2 and env_weather3.
     */
    private String weather;
    private String rain;
    private String wind;
    /**
     * Numbers stored as text are read with a comma or dot, so "21,5" becomes 21.5; empty or
     * unreadable text gives 0.0, as does humidity.
     */
    private double temperature;
    private double humidity;
    /**
     * "" in files without the user_id column, since the text column reads missing as "".
     */
    private String userID;
    /**
     * The stored timestamp text, not parsed into a Date.
     */
    private String creationDate;
    /**
     * 0 for a new entry and for files without the column.
     */
    private int exportedByApp;

    public ReportDayData(Date inspectionDate, Date inspectionTimeFrom, Date inspectionTimeTo,
                         Date measureTime, String weather, String rain, String wind,
                         double temperature, double humidity, String userID,
                         String creationDate, int exportedByApp) {
        this.inspectionDate = inspectionDate;
        this.inspectionTimeFrom = inspectionTimeFrom;
        this.inspectionTimeTo = inspectionTimeTo;
        this.measureTime = measureTime;
        this.weather = weather;
        this.rain = rain;
        this.wind = wind;
        this.temperature = temperature;
        this.humidity = humidity;
        this.userID = userID;
        this.creationDate = creationDate;
        this.exportedByApp = exportedByApp;
    }

    public Date getInspectionDate() {
        return inspectionDate;
    }

    public void setInspectionDate(Date inspectionDate) {
        this.inspectionDate = inspectionDate;
    }

    public Date getInspectionTimeFrom() {
        return inspectionTimeFrom;
    }

    public void setInspectionTimeFrom(Date inspectionTimeFrom) {
        this.inspectionTimeFrom = inspectionTimeFrom;
    }

    public Date getInspectionTimeTo() {
        return inspectionTimeTo;
    }

    public void setInspectionTimeTo(Date inspectionTimeTo) {
        this.inspectionTimeTo = inspectionTimeTo;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getRain() {
        return rain;
    }

    public void setRain(String rain) {
        this.rain = rain;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Null for entries that were not created on a device.
     */
    public String getCreationDate() {
        return creationDate;
    }

    public int getExportedByApp() {
        return exportedByApp;
    }

}
