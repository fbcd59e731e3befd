/*
 * Keeps the per-diary sync mode, the sync user id and company-data change flags in shared
 * preferences, and pulls updated master-data (.mdd) files from Dropbox or Google Drive for diaries
 * that are not in import/export mode. A single instance comes from getInstance, which rebinds it
 * to the latest context; the dialog and message code casts that context to Activity or
 * MainActivity, so callers should pass an activity. setSyncModiKey may ask the user before
 * switching to import/export mode and can start a Dropbox download. The two syncCompanies methods
 * list the cloud folder, match the diary's .mdd file and download it when Helper reports it
 * modified. Several methods switch SqlManager's database and AppContext's current diary, which the
 * rest of the app shares.
 */
package de.dortabex.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;
import com.devspark.appmsg.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.dortabex.AppContext;
import de.dortabex.activities.MainActivity;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.cloud.dropbox.DropboxV2Helper;
import de.dortabex.cloud.dropbox.DropboxV2Interface;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.GoogleDriveHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SyncModusController {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static SyncModusController instance;
    /**
     * Static, so it outlives context changes; the negative dialog branch sets it before listing
     * Dropbox files, and the static getter exposes it.
     */
    private static String lastDiaryNameTriedToDownload = null;
    /**
     * Prefix for the per-diary mode preference; the full key is this plus the diary file name,
     * e.g. "SyncModus-Site.bb2".
     */
    public static String SYNC_MODI_KEY = "SyncModus-";
    /**
     * Mode values stored under SYNC_MODI_KEY; any other value passed to setSyncModiKey is saved as
     * SYNC_MODI_IMPORT_EXPORT.
     */
    public static int SYNC_MODI_IMPORT_EXPORT = 0;
    public static int SYNC_MODI_ENTRY_EXPORT = 1;
    public static FileMetadata clickedFileMetadata = null;
    /**
     * Preference key for the sync user id, which setUserId stores upper-cased.
     */
    public static String SYNC_USER_ID_KEY = "SyncUserId";
    /**
     * Prefix of a per-diary boolean key, completed with "_" and the current database name.
     */
    public static String SYNC_COMPANY_VALUES_CHANGED = "SyncCompanyValuesChanged";
    public static String SYNC_COMPANY_DATA_OVERWRITTEN = "SyncCompanyDataOverwritten";

    private boolean syncFromTabSyncFragment = false;
    private boolean companyDataOverwritten = false;
    /**
     * Last diary name passed to either syncCompanies method, recorded even when the mode check
     * then returns early.
     */
    private String diaryToAutoSync = null;
    private DropboxAPI<AndroidAuthSession> dbApi = null;

    /**
     * Entry ids collected by addToNoClicked; clearNoClicked replaces this list rather than
     * emptying it.
     */
    private LinkedList<Integer> noClickedEntries = new LinkedList<>();
    /**
     * Replaced on every getInstance call through setContext.
     */
    private Context context;

    private SyncModusController(Context c) {
        context = c;
    }

    /**
     * Returns the singleton, creating it on first use and then pointing it at c, so the context
     * always belongs to the most recent caller.
     */
    public static SyncModusController getInstance(Context c) {
        if (instance == null)
            instance = new SyncModusController(c);

        setContext(c);
        return instance;
    }

    /**
     * Saves the sync mode for diaryName. When setWithoutPopup is false and a diary not yet in
     * import/export mode is switched into it, the user is asked first and the answer decides what
     * is saved. Example: stored 1, value 0 and setWithoutPopup false show the dialog; the same
     * call with setWithoutPopup true falls through to the final else and saves 0 at once.
     */
    public void setSyncModiKey(final String diaryName, final int value, boolean setWithoutPopup) {

        // The dialog path needs context to be an Activity for runOnUiThread, and the positive
        // button needs a MainActivity.
        if (!setWithoutPopup && SharedPreference.getInstance().getPreference(SYNC_MODI_KEY + diaryName) != SYNC_MODI_IMPORT_EXPORT
                && value == SYNC_MODI_IMPORT_EXPORT) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each button saves the mode itself, so nothing is stored until the user
                    // answers.
                    Helper.showSwitchedToEntryExportDialog(context, new DortabexDialogInterface() {
                        @Override
                        public void positiveClicked(Object o) {
                            ((MainActivity) context).setDiaryToSwitch(diaryName);
                            ((MainActivity) context).showFilePicker(false);
                            // Only 0 and 1 are accepted, so value 5 would be stored as
                            // SYNC_MODI_IMPORT_EXPORT; on this path value is always
                            // SYNC_MODI_IMPORT_EXPORT because of the outer condition.
                            if (value == SYNC_MODI_ENTRY_EXPORT || value == SYNC_MODI_IMPORT_EXPORT)
                                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, value);
                            else
                                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, SYNC_MODI_IMPORT_EXPORT);
                        }

                        @Override
                        public void negativeClicked(Object o) {
                            // Without a Dropbox client nothing happens and no mode is saved, so
                            // the diary keeps its old mode.
                            if (DropboxV2Helper.getInstance().getDbClient() != null) {
                                DropboxV2Helper.getInstance().initDropbox((Activity) context, false);
                                try {
                                    // Set before loadData, so it is already in place when the
                                    // listing callback starts a download.
                                    lastDiaryNameTriedToDownload = diaryName;
                                    // Lists with an empty path and downloads every file whose name
                                    // equals diaryName ignoring case; more than one match starts
                                    // more than one download.
                                    DropboxV2Helper.getInstance().loadData("", new DropboxV2Interface() {
                                        @Override
                                        public void onReady(ArrayList<BuildersDiaryFile> diaryFiles) {
                                            boolean found = false;
                                            // A null list shows no message, whereas an empty list
                                            // reaches the not-found alert.
                                            if (diaryFiles != null) {
                                                for (BuildersDiaryFile diaryFile : diaryFiles) {
                                                    if (diaryFile.getFileName().equalsIgnoreCase(diaryName)) {
                                                        DropboxV2Helper.getInstance().downloadFile(diaryFile.getMetadata(), true);
                                                        found = true;
                                                    }
                                                }

                                                if (!found) {
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // AppMsg duration of 8 * 1000 ms keeps the alert up
                                                                // for 8 seconds.
                                                                AppMsg.Style alert = new AppMsg.Style(8 * 1000, R.color.alert);
                                                                AppMsg.makeText((Activity) context, context.getString(de.dortabex.R.string.msg_downloaded_file_failed), alert).show();
                                                                // Only MainActivity has a refresh animation to stop
                                                                // here.
                                                                if (context instanceof MainActivity)
                                                                    ((MainActivity) context).stopRefreshAnimation();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Saved right after loadData is called, not inside the callback,
                                // so the mode changes even if no file matches or the download
                                // fails.
                                if (value == SYNC_MODI_ENTRY_EXPORT || value == SYNC_MODI_IMPORT_EXPORT)
                                    SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, value);
                                else
                                    SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, SYNC_MODI_IMPORT_EXPORT);
                            }
                        }

                        @Override
                        public void neutralClicked(Object o) {
                            // This dialog only opens for value == SYNC_MODI_IMPORT_EXPORT, so the
                            // first test is false and the cast of o is never evaluated, even for a
                            // null o. The neutral button therefore always saves
                            // SYNC_MODI_IMPORT_EXPORT.
                            if (value == SYNC_MODI_ENTRY_EXPORT && (int) o == SYNC_MODI_ENTRY_EXPORT)
                                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, SYNC_MODI_ENTRY_EXPORT);
                            else
                                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, SYNC_MODI_IMPORT_EXPORT);
                        }
                    });
                }
            });
        } else if (SharedPreference.getInstance().getPreference(SYNC_MODI_KEY + diaryName) != SYNC_MODI_ENTRY_EXPORT
                && value == SYNC_MODI_ENTRY_EXPORT) {
            // This branch and the final else save the same way; they differ only in which cases
            // reach them.
            if (value == SYNC_MODI_ENTRY_EXPORT || value == SYNC_MODI_IMPORT_EXPORT)
                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, value);
            else
                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, SYNC_MODI_IMPORT_EXPORT);
        } else {
            if (value == SYNC_MODI_ENTRY_EXPORT || value == SYNC_MODI_IMPORT_EXPORT)
                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, value);
            else
                SharedPreference.getInstance().savePreference(SYNC_MODI_KEY + diaryName, SYNC_MODI_IMPORT_EXPORT);
        }
    }

    /**
     * Returns the stored int for the name exactly as given, so callers must pass the same form,
     * e.g. with ".bb2", that was used when saving.
     */
    public int getSyncModi(String diaryName) {
        return SharedPreference.getInstance().getPreference(SYNC_MODI_KEY + diaryName);
    }

    /**
     * userId must not be null. Only when no id was stored before (null or empty) are the existing
     * entries of all diaries back-filled with the new id; changing an existing id does not rewrite
     * entries.
     */
    public void setUserId(String userId) {
        boolean userIdWasEmpty = false;
        String oldUserId = SharedPreference.getInstance().getStringPreference(SYNC_USER_ID_KEY);
        if (oldUserId == null || oldUserId.length() == 0)
            userIdWasEmpty = true;

        // Stored upper-cased, e.g. "ab" becomes "AB".
        SharedPreference.getInstance().savePreference(SyncModusController.SYNC_USER_ID_KEY, userId.toUpperCase());

        if (userIdWasEmpty)
            updateAllEntryUserIds();
    }

    /**
     * Upper-cases again, so a value written elsewhere in mixed case still reads as upper-case.
     */
    public String getUserId(){
        return SharedPreference.getInstance().getStringPreference(SyncModusController.SYNC_USER_ID_KEY).toUpperCase();
    }

    /**
     * Runs only when the stored id has at most two characters: "AB" proceeds, "ABC" does nothing.
     */
    private void updateAllEntryUserIds() {
        if (getUserId() != null && getUserId().length() >= 0 && getUserId().length() <= 2) {
            // The current diary and database are saved so they can be restored after the loop
            // points both at each diary in turn.
            String oldName = AppContext.getInstance().getCurrentBuildersDiaryFileName();
            String oldDbName = SqlManager.getInstance().getDatabaseName();
            for (BuildersDiaryFile diary : DeviceHelper.getDiaries()) {
                SqlManager.getInstance().setDatabaseName(diary.getFileName());
                AppContext.getInstance().setCurrentBuildersDiaryFileName(diary.getFileName());

                // Checked after switching, for the diary just selected.
                if (SqlManager.hasUserId()) {
                    ContentValues values = new ContentValues();
                    values.put("user_id", getUserId());
                    // Fills only rows with an empty user_id and a non-empty creation_date, so
                    // entries that already carry an id keep it.
                    SqlManager.getInstance().executeUpdate("entry", values, "id>=0 AND creation_date!='' AND user_id==''");
                }
            }
            // Restoring both keeps the rest of the app on the diary it had open before.
            SqlManager.getInstance().setDatabaseName(oldDbName);
            AppContext.getInstance().setCurrentBuildersDiaryFileName(oldName);
        }
    }

    /**
     * The flag is per diary: the key uses the database SqlManager has open, e.g.
     * "SyncCompanyValuesChanged_Site.bb2", and it reads false when unset.
     */
    public boolean isCompanyValuesChanged() {
        String diaryName = SqlManager.getInstance().getDatabaseName();
        return SharedPreference.getInstance().getBooleanPreference(SyncModusController.SYNC_COMPANY_VALUES_CHANGED + "_" + diaryName, false);
    }

    /**
     * Written under the key of whichever diary SqlManager has open now, so switch databases first
     * to flag a different diary.
     */
    public void setCompanyValuesChanged(boolean overwritten) {
        String diaryName = SqlManager.getInstance().getDatabaseName();
        Log.i(ContentValues.TAG, "===========SET COMPANY VALUES FOR " + diaryName + " TO: " + overwritten);
        SharedPreference.getInstance().savePreference(SyncModusController.SYNC_COMPANY_VALUES_CHANGED + "_" + diaryName, overwritten);
    }

    /**
     * Name of the SharedPreferences file, opened with mode 0, that holds the Dropbox access token
     * pair.
     */
    private static final String ACCOUNT_PREFS_NAME = "de.dortabex";
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;


    private String APP_KEY;

    private String APP_SECRET;

    /**
     * Builds a Dropbox session from APP_KEY and APP_SECRET; a stored token pair is attached if
     * present, otherwise the session starts without an access token.
     */
    private AndroidAuthSession buildSession() {

        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        String[] stored = getKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }

        return session;
    }

    /**
     * Returns {key, secret} only when both are stored; if either is missing the result is null,
     * and buildSession then creates a session without a token.
     */
    private String[] getKeys() {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Pulls the diary's .mdd master-data file from Google Drive when the cloud copy is modified
     * and applies it to the matching local diary. It is skipped in import/export mode; the name is
     * normalized for that check, so "Site" is looked up as "Site.bb2".
     */
    public void syncCompaniesWithGoogleDrive(final String diaryname, final Activity context) {
        diaryToAutoSync = diaryname;
        if (getSyncModi(diaryname.contains(".bb2") ? diaryname : diaryname + ".bb2") == SyncModusController.SYNC_MODI_IMPORT_EXPORT)
            return;

        // Each exit path below calls stopRefreshAnimation to end this animation.
        GoogleDriveHelper.getInstance().startRefreshAnimation(de.dortabex.R.string.empty_string);

        if (GoogleDriveHelper.getInstance().getDriveConnector() != null) {
            try {
                AppMsg.Style style_info = new AppMsg.Style(8 * 1000, R.color.info);
                // Final because the nested download callbacks use it; error messages stay up for 8
                // seconds.
                final AppMsg.Style style_error = new AppMsg.Style(8 * 1000, R.color.alert);

                GoogleDriveHelper.getInstance().listFiles(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        // The listener is raw, so the result is cast to the Drive FileList.
                        FileList fileList = (FileList) o;

                        final List<BuildersDiaryFile> dortabexDiaryFiles = new ArrayList<>();

                        if (fileList != null) {
                            for (File file : fileList.getFiles()) {
                                // A missing modified time becomes a null date instead of failing.
                                BuildersDiaryFile dortabexDiaryFile = new BuildersDiaryFile(file.getId(),
                                        file.getName(), file.getModifiedTime() != null ? new Date(file.getModifiedTime().getValue()) : null, null);

                                // Only .bb2 and .mdd files are kept; every other file is ignored.
                                if (file.getName().endsWith(".bb2") || file.getName().endsWith(".mdd"))
                                    dortabexDiaryFiles.add(dortabexDiaryFile);
                            }

                            for (BuildersDiaryFile diaryFile: dortabexDiaryFiles) {
                                // Matches the .mdd belonging to this diary, ignoring case;
                                // "Site.bb2" and "Site" both look for "Site.mdd".
                                if (diaryFile.getDiaryName().equalsIgnoreCase(diaryname.replace(".bb2", "") + ".mdd")) {
                                    if (Helper.isFileOnCloudModified(diaryFile)) {
                                        GoogleDriveHelper.getInstance().downloadFile(diaryFile.getFileName(), new OnSuccessListener() {
                                            @Override
                                            public void onSuccess(Object o) {
                                                // The result is a Pair whose second item is the
                                                // local file written by the download.
                                                String fileName = ((java.io.File)((Pair) o).second).getName();
                                                // Builds the .mdd path in the diaries directory; a
                                                // name ending in .bb2, e.g. "Site.bb2", becomes
                                                // "Site.mdd".
                                                java.io.File file = new java.io.File(DeviceHelper.getDiariesDirectoryPath() + java.io.File.separator + fileName.replace(".bb2", ".mdd"));
                                                if (file.exists())
                                                    fileName = Helper.getCurrentFileNameFromMdd(file);

                                                // Master data is applied only when the named diary
                                                // exists locally; otherwise an error message is
                                                // shown and nothing changes.
                                                if (DeviceHelper.isDiaryAvailable(fileName.replace(".mdd", ".bb2"))) {
                                                    DeviceHelper.updateMasterData(context, file.getName(), fileName.replace(".mdd", ".bb2"));
                                                    SharedPreference.getInstance().savePreference("showSyncedMDD", true);
                                                    Helper.showThatBaseDataWasSynched(context, true);
                                                    // Receivers of the local "SYNCREADY" broadcast are
                                                    // notified before the database switch below.
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SYNCREADY"));

                                                    // Leaves SqlManager and AppContext pointing at the
                                                    // updated diary, making it the current one.
                                                    SqlManager.getInstance().setDatabaseName(fileName.replace(".mdd", ".bb2"));
                                                    AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName.replace(".mdd", ".bb2"));
                                                } else {
                                                    AppMsg.makeText(context, context.getString(de.dortabex.R.string.msg_copytoapp_failed_mdd), style_error).show();
                                                }

                                                GoogleDriveHelper.getInstance().stopRefreshAnimation();
                                            }
                                        }, new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                GoogleDriveHelper.getInstance().stopRefreshAnimation();
                                                AppMsg.makeText(context, context.getString(de.dortabex.R.string.msg_copytoapp_failed_mdd), style_error).show();
                                            }
                                        });
                                    } else {
                                        // The cloud copy is not modified, so nothing is
                                        // downloaded.
                                        GoogleDriveHelper.getInstance().stopRefreshAnimation();
                                    }
                                }
                            }

                            // Reached after the loop whether or not a download was started.
                            GoogleDriveHelper.getInstance().stopRefreshAnimation();
                        }
                        GoogleDriveHelper.getInstance().stopRefreshAnimation();
                    }
                }, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed listing only stops the animation; no message is shown.
                        GoogleDriveHelper.getInstance().stopRefreshAnimation();
                    }
                });
            } catch (Exception e) {
                GoogleDriveHelper.getInstance().stopRefreshAnimation();
            }
        } else {
            // With no Drive connector yet, initialization starts, but the empty listener means
            // this call performs no sync.
            GoogleDriveHelper.getInstance().stopRefreshAnimation();
            GoogleDriveHelper.getInstance().initGoogleDrive(context, new DriveConnector.OnReadyListener() {
                @Override
                public void onReady(DriveConnector originator) {

                }
            }, false);
        }
    }

    /**
     * Dropbox counterpart of syncCompaniesWithGoogleDrive, with the same mode check. When the
     * "syncCloud" preference is "google drive" in any case, the work is handed to the Drive method
     * instead. A modified .mdd is passed to DropboxV2Helper.downloadFile, and no result is
     * processed here.
     */
    public void syncCompaniesWithDropbox(final String diaryname, final Activity context) {
        diaryToAutoSync = diaryname;
        if (getSyncModi(diaryname.contains(".bb2") ? diaryname : diaryname + ".bb2") == SyncModusController.SYNC_MODI_IMPORT_EXPORT)
            return;

        // Checked after the mode check, so a diary in import/export mode never reaches the Drive
        // path either.
        if (SharedPreference.getInstance().getStringPreference("syncCloud").equalsIgnoreCase("google drive")) {
            syncCompaniesWithGoogleDrive(diaryname, context);
            return;
        }

        if (DropboxV2Helper.getInstance().getDbClient() != null) {
            try {
                DropboxV2Helper.getInstance().loadData("", new DropboxV2Interface() {
                    @Override
                    public void onReady(ArrayList<BuildersDiaryFile> diaryFiles) {
                        // The animation stops as soon as the listing returns, before any download
                        // starts.
                        DropboxV2Helper.stopRefreshAnimation();
                        if (diaryFiles != null) {
                            for (BuildersDiaryFile diaryFile : diaryFiles) {
                                // Same name rule as the Drive path: "Site.bb2" matches "Site.mdd",
                                // ignoring case.
                                if (diaryFile.getFileName().equalsIgnoreCase(diaryname.replace(".bb2", "") + ".mdd")) {
                                    if (Helper.isFileOnCloudModified(diaryFile)) {
                                        DropboxV2Helper.getInstance().downloadFile(diaryFile.getMetadata(), true);
                                    }
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                DropboxV2Helper.stopRefreshAnimation();
            }
        } else {
            // With no client, Dropbox setup starts and this call ends without syncing.
            DropboxV2Helper.stopRefreshAnimation();
            DropboxV2Helper.getInstance().initDropbox(context, false);
        }
    }

    public boolean getSyncFromTabSyncFragment() {
        return syncFromTabSyncFragment;
    }

    public void setSyncFromTabSyncFragment(boolean syncFromTabSyncFragment) {
        this.syncFromTabSyncFragment = syncFromTabSyncFragment;
    }

    /**
     * commit writes synchronously, so the pair is stored when this returns; getKeys reads the same
     * file and keys.
     */
    private void storeKeys(String key, String secret) {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ACCESS_KEY_NAME, key);
        edit.putString(ACCESS_SECRET_NAME, secret);
        edit.commit();
    }

    public String getDiaryToAutoSync() {
        return diaryToAutoSync;
    }

    public void setDiaryToAutoSync(String diaryToAutoSync) {
        this.diaryToAutoSync = diaryToAutoSync;
    }

    public DropboxAPI<AndroidAuthSession> getDbApi() {
        return dbApi;
    }

    public void setDbApi(DropboxAPI<AndroidAuthSession> dbApi) {
        this.dbApi = dbApi;
    }

    public static String getLastDiaryNameTriedToDownload() {
        return lastDiaryNameTriedToDownload;
    }

    public static void setLastDiaryNameTriedToDownload(String lastTriedDiaryName) {
        lastDiaryNameTriedToDownload = lastTriedDiaryName;
    }

    public boolean isCompanyDataOverwritten() {
        return companyDataOverwritten;
    }

    /**
     * Held only in memory, unlike the per-diary company-values flag, so a new instance starts with
     * false.
     */
    public void setCompanyDataOverwritten(boolean companyDataOverwritten) {
        Log.i(ContentValues.TAG, "===COMPANYDATAOVERWRITTEN = " + companyDataOverwritten);
        this.companyDataOverwritten = companyDataOverwritten;
    }

    /**
     * Returns the live list, so callers see and can change the same entries; after clearNoClicked
     * it is a different list.
     */
    public LinkedList<Integer> getNoClickedEntries() {
        return noClickedEntries;
    }

    public void setNoClickedEntries(LinkedList<Integer> entryIds) {
    }

    /**
     * Recreates the list if it is null, then appends; duplicates are kept.
     */
    public void addToNoClicked(Integer noClickedEntryId) {
        if (noClickedEntries == null)
            noClickedEntries = new LinkedList<>();
        noClickedEntries.add(noClickedEntryId);
    }

    /**
     * Assigns a new list instead of clearing, so a list fetched earlier keeps its old contents.
     */
    public void clearNoClicked() {
        noClickedEntries = new LinkedList<>();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Does nothing before the first getInstance call, since there is no instance to update yet.
     */
    public static void setContext(Context ct) {
        if (instance != null)
            instance.context = ct;
    }
}
