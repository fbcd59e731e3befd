package de.dortabex.helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. The string methods return "" for a null date.
 */
public class DateHelper {

    public static Date getDate(long millis) {
        return new Date(millis);
    }

    /**
     * Formats with a SimpleDateFormat pattern such as "yyyy-MM-dd" or "HH:mm". Locale.US keeps
     * the digits that are stored in the database plain.
     */
    public static String getDateString(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Returns the given day with the time of day set from "H:m" or "H:m:s" (padding optional,
     * e.g. "8:5:00"). A null day means today; an unreadable time gives null.
     */
    public static Date getDateFromTimeString(Date day, String time) {
        Calendar calendar = Calendar.getInstance();
        if (day != null) {
            calendar.setTime(day);
        }
        try {
            String[] parts = time.trim().split(":");
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
            calendar.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
            calendar.set(Calendar.SECOND, parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } catch (RuntimeException e) {
            return null;
        }
        return calendar.getTime();
    }

    /**
     * Returns a - b in whole minutes, negative when a is before b, and 0 while either is not set.
     */
    public static long getDateDifferenceInMinutes(Date a, Date b) {
        if (a == null || b == null) {
            return 0;
        }
        return (a.getTime() - b.getTime()) / (60 * 1000);
    }

    /**
     * Splits minutes into {hours, minutes}, e.g. 480 gives {8, 0}.
     */
    public static int[] getTimeFromMinutes(int minutes) {
        return new int[]{minutes / 60, minutes % 60};
    }

    /**
     * Localized long date, e.g. "31. Januar 2024".
     */
    public static String getLongDateStringFromDate(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    /**
     * Localized short date and time, e.g. "31.01.24 10:11".
     */
    public static String getShortDateTimeStringFromDate(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /**
     * Parses Dropbox's modified date, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". Returns null when
     * it cannot be read.
     */
    public static Date getDropboxDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
