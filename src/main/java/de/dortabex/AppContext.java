package de.dortabex;

import android.app.Application;
import android.content.Context;

import de.dortabex.helpers.DeviceHelper;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import java.io.File;

/**
 * The application. It keeps the file name of the current builders diary, which survives restarts
 * in the preferences; "" means no diary is selected.
 */
public class AppContext extends Application {

    private static final String CURRENT_BUILDERSDIARY_KEY = "currentBuildersDiaryFileName";
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The diaries are created and copied into this folder.
        new File(DeviceHelper.getDiariesDirectoryPath()).mkdirs();
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public String getCurrentBuildersDiaryFileName() {
        return SharedPreference.getInstance().getStringPreference(CURRENT_BUILDERSDIARY_KEY);
    }

    /**
     * Also opens the diary in SqlManager, so both always name the same file.
     */
    public void setCurrentBuildersDiaryFileName(String fileName) {
        if (fileName == null) {
            fileName = "";
        }
        SharedPreference.getInstance().savePreference(CURRENT_BUILDERSDIARY_KEY, fileName);
        if (!fileName.isEmpty()) {
            SqlManager.getInstance().setDatabaseName(fileName);
        }
    }
}
