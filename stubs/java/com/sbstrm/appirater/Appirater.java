// Stand-in for com.sbstrm.appirater.Appirater (the Appirater library, which no registry serves).
// It counts launches and days in its own SharedPreferences and, when the app's appirator_*
// settings say so, asks the user to rate the app (rate_* texts of the app's resources).
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import de.dortabex.R;

public class Appirater {

    private static final String PREFS = "appirater";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_FIRST_LAUNCHED = "date_firstlaunch";
    private static final String PREF_REMINDED = "date_reminder_pressed";
    private static final String PREF_DONT_SHOW = "dontshowagain";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static void appLaunched(Context context) {
        boolean testMode = context.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!testMode && prefs.getBoolean(PREF_DONT_SHOW, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long launches = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCHED, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(PREF_LAUNCH_COUNT, launches).putLong(PREF_FIRST_LAUNCHED, firstLaunch).apply();

        int launchesUntilPrompt = context.getResources().getInteger(R.integer.appirator_launches_until_prompt);
        int daysUntilPrompt = context.getResources().getInteger(R.integer.appirator_days_until_prompt);
        int daysBeforeReminding = context.getResources().getInteger(R.integer.appirator_days_before_reminding);
        long reminded = prefs.getLong(PREF_REMINDED, 0);

        boolean due = launches >= launchesUntilPrompt
                && now - firstLaunch >= daysUntilPrompt * DAY_MS
                && (reminded == 0 || now - reminded >= daysBeforeReminding * DAY_MS);
        if (testMode || due) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(context.getString(R.string.appirator_market_url))));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(PREF_REMINDED, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(R.string.rate_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }
}
