/*
 * Static helpers for device storage, package information and screen density, plus the handling of
 * builder's diary database files: listing and creating diaries, exporting chosen report entries
 * into an exchange file and merging master data back. Many methods point the shared SqlManager and
 * AppContext at another database by name to read or write it, then point them back, so a caller
 * keeps the diary it had unless a method notes otherwise. An export runs createEntrySyncFile, then
 * restOfCreateEntrySyncFile, which sends each entry either straight on or through confirmation
 * dialogs to startEntrySyncAndCheckForUserId and startEntrySync. Entries that are copied, declined
 * or locked all report to showExportDialog. These steps share static fields (two counters, dialog
 * lists, flags and the saved database names), and showExportDialog ends the export with a local
 * broadcast and a callback once the two counters are equal.
 */
package de.dortabex.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.controller.SyncModusController;
import de.dortabex.controller.WeatherController;
import de.dortabex.logging.L;
import de.dortabex.models.BuilderReport;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.ReportDayData;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds no instance state; every member is static, so the export fields below are shared by all
 * callers in the process.
 */
public class DeviceHelper {

    /**
     * Map key for the primary storage directory in getAllStorageLocations.
     */
    public static final String SD_CARD = "sdCard";
    /**
     * Map key prefix for the secondary storage paths in getAllStorageLocations; later paths get a
     * numbered suffix.
     */
    public static final String EXTERNAL_SD_CARD = "externalSdCard";
    /**
     * Name of the environment variable read for secondary storage paths, which may hold several
     * paths separated by colons.
     */
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    private static final String TAG = "DeviceHelper";

    /**
     * Puts back the database name and current diary name that startEntrySync saved before
     * switching to an exchange file. Before any export both saved names are null, and then nothing
     * is changed.
     */
    public static void onDestroy() {

        if (oldDbName != null && oldFileNameContext != null) {
            SqlManager.getInstance().setDatabaseName(oldDbName);
            AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFileNameContext);
        }
    }

    /**
     * Copy a file to destination.
     * @param src    source location
     * @param dst    destination location
     * @param context context
     */
    public static boolean copyFile(final String src, final String dst, final Context context) {
        // A copy error is logged and gives false; otherwise the result says whether dst exists.
        File inFile = new File(src);
        // A missing source returns false before any destination file is opened or created.
        if (!inFile.exists()) {
            return false;
        }

        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Copies in 1024-byte chunks and writes only the count actually read, because the last
            // chunk is usually shorter; a 2500-byte file is written as 1024, 1024 and 452 bytes.
            // read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            L.e(e.getMessage());
            return false;
        } catch (Exception e) {
            L.e(e.getMessage());
            return false;
        }

        File newFile = new File(dst);
        if (newFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies src into the directory dst under the source's own file name, so src "/a/x.bb2" and
     * dst "/b" give "/b/x.bb2". Copy errors are logged but do not return false here; the result
     * only says whether the target file exists afterwards.
     */
    public static boolean copyFile2(final String src, final String dst) {
        File inFile = new File(src);
        String newDst;

        if (!inFile.exists()) {
            return false;
        }

        newDst = dst + File.separatorChar + inFile.getName();

        try {
            File f = new File(dst);
            // The target directory and any missing parents are created first; if that fails, false
            // is returned and nothing is copied.
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    return false;
                }
            }

            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(newDst)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                out.flush();
                out.close();
            }

        } catch (FileNotFoundException e) {
            L.e(e.getMessage());
        } catch (Exception e) {
            L.e(e.getMessage());
        }

        File newFile = new File(newDst);
        if (newFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lists the diary files (.bb2, .mdd) in the dortabex folder on the sd card.
     *
     * @return the found diary files
     */
    public static ArrayList<BuildersDiaryFile> getDiariesFromSdCard() {
        // The list starts empty and is returned empty when storage is unavailable, the folder
        // can't be made or it holds no matching files.
        ArrayList<BuildersDiaryFile> fileList = new ArrayList<BuildersDiaryFile>();

        if (!isSDCardAvailable())
            return fileList;

        // Uses the fixed path "/sdcard/dortabex". mkdir creates only this last level, so it fails
        // when "/sdcard" itself is absent.
        File f = new File("/sdcard/dortabex");
        if (!f.exists()) {
            if (!f.mkdir())
                return fileList;
        }

        // Names are lowercased with the English locale before the suffix test, so "SITE.BB2"
        // matches and the result does not depend on the device language.
        File[] allFiles = new File("/sdcard/dortabex").listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase(Locale.ENGLISH).endsWith(".bb2") || name.toLowerCase(Locale.ENGLISH).endsWith(".mdd");
            }
        });

        // listFiles returns null when the path is not a directory or cannot be read, which is
        // handled like an empty folder.
        if (allFiles == null || allFiles.length <= 0)
            return fileList;

        for (File file : allFiles) {
            if (file != null && file.getName() != null) {
                // Only the file name and modification date are filled in; the diary title stays
                // empty because the files are not opened.
                fileList.add(new BuildersDiaryFile(file.getName(), "", DateHelper.getDate(file.lastModified())));
            }
        }

        // Points SqlManager at the current diary again when one is set, so the caller leaves with
        // the database that matches AppContext.
        if (AppContext.getInstance().getCurrentBuildersDiaryFileName() != null
                && !AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
            SqlManager.getInstance().setDatabaseName(AppContext.getInstance().getCurrentBuildersDiaryFileName());
        }

        return fileList;
    }

    /**
     * Lists the diary files (.bb2, .mdd) in the given directory, or the given diary file itself.
     *
     * @return the found diary files
     */
    public static ArrayList<BuildersDiaryFile> getDiariesFromSdCard(String path) {
        // Same result as the method without arguments, but for any path; a path that names a diary
        // file yields a list with just that file.
        ArrayList<BuildersDiaryFile> fileList = new ArrayList<BuildersDiaryFile>();

        if (!isSDCardAvailable())
            return fileList;

        // A path that does not exist is created as a directory; if that fails the empty list is
        // returned.
        File f = new File(path);
        if (!f.exists()) {
            if (!f.mkdir())
                return fileList;
        }

        File filePath = new File(path);

        // This is a case-sensitive test for ".bb2" or ".mdd" anywhere in the path, unlike the
        // lowercased suffix filter used for directory contents below.
        if (filePath.getPath().contains(".bb2") || filePath.getPath().contains(".mdd")) {
            fileList.add(new BuildersDiaryFile(filePath.getName(), "", DateHelper.getDate(filePath.lastModified())));

            if (AppContext.getInstance().getCurrentBuildersDiaryFileName() != null
                    && !AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
                SqlManager.getInstance().setDatabaseName(AppContext.getInstance().getCurrentBuildersDiaryFileName());
            }
        } else {
            // For a directory, matching files are collected exactly as in the method without
            // arguments.
            File[] allFiles = filePath.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase(Locale.ENGLISH).endsWith(".bb2") || name.toLowerCase(Locale.ENGLISH).endsWith(".mdd");
                }
            });

            if (allFiles != null && allFiles.length > 0) {
                for (File file : allFiles) {
                    if (file != null && file.getName() != null) {
                        fileList.add(new BuildersDiaryFile(file.getName(), "", DateHelper.getDate(file.lastModified())));
                    }
                }

                // Here the database name is only reset when at least one file was found.
                if (AppContext.getInstance().getCurrentBuildersDiaryFileName() != null
                        && !AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
                    SqlManager.getInstance().setDatabaseName(AppContext.getInstance().getCurrentBuildersDiaryFileName());
                }
            }
        }

        return fileList;
    }

    /**
     * Checks whether the external storage is mounted (read-write or read-only)
     * and logs the readable storage directories.
     *
     * @return True if the external storage is available
     */
    public static boolean isSDCardAvailable() {
        // External storage counts as available when it is mounted read-write or read-only; any
        // other state gives false.
        String state = Environment.getExternalStorageState();
        // Starts true and is set false only in the not-mounted branch, so an exception during the
        // logging below still returns true.
        boolean mExternalStorageAvailable = true;

        try {
            if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can at least read the media
                File fileOrDirectory = new File(BaseActivity.getExternalStorage());
                File sdCardLocation = fileOrDirectory.getParentFile();

                if (sdCardLocation != null) {
                    File[] sdCardSubFiles = new File(sdCardLocation.toString()).listFiles();
                    if (sdCardSubFiles != null && sdCardSubFiles.length > 0) {
                        for (File file : sdCardSubFiles) {
                            if (file.isDirectory()
                                    && file.canRead()
                                    && (file.listFiles().length > 0)) {
                                Log.d(TAG, "External Storage: " + file.getAbsolutePath() + "\n");
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "External Storage: " + fileOrDirectory + "\n");
                }
            } else {
                // Something else is wrong. It may be one of many other states, but all we
                //  need to know is we can neither read nor write
                mExternalStorageAvailable = false;
            }
        } catch (Exception e) {
        }

        return mExternalStorageAvailable;
    }

    public static Map<String, File> getAllStorageLocations() {
        // Always holds the primary storage under SD_CARD, plus one entry per secondary path when
        // SECONDARY_STORAGE is set and non-empty.
        Map<String, File> map = new HashMap<String, File>(10);

        map.put(SD_CARD, new File(BaseActivity.getExternalStorage()));

        String rawSecondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(rawSecondaryStorage)) {
            String[] rawSecondaryStorages = rawSecondaryStorage.split(":");
            for (int i = 0; i < rawSecondaryStorages.length; i++) {
                String path = rawSecondaryStorages[i];
                // The first secondary path gets the bare key and later ones a suffix:
                // "/storage/a:/storage/b" gives externalSdCard and externalSdCard_1. Formatting ""
                // ignores the unused argument.
                map.put(EXTERNAL_SD_CARD + String.format(i == 0 ? "" : "_%d", i), new File(path));
            }
        }

        return map;
    }

    /**
     * Check if the android device has a camera.
     *
     * @return True if it has a camera
     */
    public static boolean cameraAvailable() {
        // Asks the package manager of the application context for the camera system feature.
        return AppContext.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Checks if Intent is available.
     *
     * @param context context
     * @param action  intent action
     * @return True if available.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity could launch for this implicit intent; any match gives true.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }

    public static String getDeviceLanguage() {
        // Full locale text such as "de_DE", whereas getLanguage below gives only "de".
        return java.util.Locale.getDefault().toString();
    }

    public static String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    public static int getAppVersionCode() {
        // Stays 0 when the package lookup throws, so 0 means the version could not be read.
        int code = 0;

        try {
            PackageInfo pInfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
            code = pInfo.versionCode;
        } catch (Exception e) {

        }

        return code;
    }

    public static String getAppVersionName() {
        // Stays "" when the package lookup throws.
        String name = "";

        try {
            PackageInfo pInfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
            name = pInfo.versionName;
        } catch (Exception e) {

        }

        return name;
    }

    public static String getDiariesDirectoryPath() {

        // Builds filesDir plus "/diaries"; the directory is not created here, so callers that
        // write into it need it to exist.
        File filesDir = new File(AppContext.getContext().getFilesDir().getAbsolutePath());
        File diaryDir = new File(filesDir, "/diaries");

        return diaryDir.getPath();
    }

    public static ArrayList<BuildersDiaryFile> getDiaries() {
        // Unlike the sd card listings, only .bb2 files are taken, and each one is opened to read
        // its title.
        ArrayList<BuildersDiaryFile> buildersDiaryFiles = new ArrayList<BuildersDiaryFile>();

        File[] allFiles = new File(DeviceHelper.getDiariesDirectoryPath()).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase(Locale.ENGLISH).endsWith(".bb2");
            }
        });

        if (allFiles != null && allFiles.length > 0) {
            for (File file : allFiles) {
                if (file != null && file.getName() != null) {
                    try {
                        // Switching SqlManager to each file is how the title is read; this changes
                        // shared state, which is put back after the loop.
                        SqlManager.getInstance().setDatabaseName(file.getName());
                        String diaryName = SqlManager.getInstance().getBuildersDiaryTitle();

                        BuildersDiaryFile newBuildersDiaryFile = new BuildersDiaryFile(file.getName(), diaryName, DateHelper.getDate(file.lastModified()));
                        // Keeps a diary only when both the title and the file name are non-null
                        // and non-empty, so a diary with a blank title is left out.
                        if (newBuildersDiaryFile.getDiaryName() != null &&
                                (newBuildersDiaryFile.getDiaryName() == null || newBuildersDiaryFile.getDiaryName().length() != 0) &&
                                newBuildersDiaryFile.getFileName() != null &&
                                (newBuildersDiaryFile.getFileName() == null || newBuildersDiaryFile.getFileName().length() != 0)) {
                            buildersDiaryFiles.add(newBuildersDiaryFile);
                        }
                    } catch (Exception e) {
                        // A file that cannot be opened or read is logged and skipped; the loop
                        // continues with the next one.
                        Log.e(TAG, "Error");
                    }
                }
            }
            // Returns SqlManager to the current diary after the loop, but only when a current name
            // is set; otherwise it stays on the last file opened.
            if (AppContext.getInstance().getCurrentBuildersDiaryFileName() != null
                    && !AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
                SqlManager.getInstance().setDatabaseName(AppContext.getInstance().getCurrentBuildersDiaryFileName());
            }

        }

        // sort after latest modification (newest bb2 files are at the top of the list)
        Collections.sort(buildersDiaryFiles, new Comparator<BuildersDiaryFile>() {
            public int compare(BuildersDiaryFile lhs, BuildersDiaryFile rhs) {
                // Comparing rhs to lhs reverses the natural order, so a file changed in March
                // comes before one changed in January.
                return rhs.getLastModified().compareTo(lhs.getLastModified());
            }
        });

        return buildersDiaryFiles;
    }

    public static String getCurrentDiaryFile() {
        // Expects a non-null current name; an empty name means no diary is open and gives "".
        if (AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
            return "";
        } else {
            return getDiariesDirectoryPath() + File.separatorChar + AppContext.getInstance().getCurrentBuildersDiaryFileName();
        }
    }

    public static boolean diaryExists(String fileName) {
        // Looks only in the diaries directory, and fileName must include its extension, for
        // example "site.bb2".
        return new File(getDiariesDirectoryPath() + File.separatorChar + fileName).exists();
    }

    public static String getDatabaseSize(String path) {
        File file = new File(path);
        // File.length is 0 for a missing file, which is shown as "0.00 Bytes".
        return formatFileSize(file.length());
    }

    /**
     * Divides by 1024 per step and uses the largest unit whose value is above 1, with two
     * decimals: 1536 bytes give "1.50 KB", while exactly 1024 bytes give "1024.00 Bytes".
     * DecimalFormat uses the default locale, so a German device shows "1,50 KB".
     */
    private static String formatFileSize(long len) {

        double bytes = len;
        double kilobytes = (bytes / 1024);
        double megabytes = (kilobytes / 1024);
        double gigabytes = (megabytes / 1024);
        double terabytes = (gigabytes / 1024);

        DecimalFormat df = new DecimalFormat("0.00");

        if (terabytes > 1) {
            return df.format(terabytes).concat(" TB");
        } else if (gigabytes > 1) {
            return df.format(gigabytes).concat(" GB");
        } else if (megabytes > 1) {
            return df.format(megabytes).concat(" MB");
        } else if (kilobytes > 1) {
            return df.format(kilobytes).concat(" KB");
        } else {
            return df.format(bytes).concat(" Bytes");
        }
    }

    /**
     * Copies the asset db_template.bb2 to the diaries directory under fileName, makes that file
     * the current diary and fills its first rows. Returns false only when the copy fails; failed
     * table updates after it are only logged and still give true.
     */
    public static boolean createBuildersDiary(String fileName, String diaryName, Activity activity) {
        AssetManager assetManager = AppContext.getContext().getAssets();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open("db_template.bb2");

            // FileOutputStream does not create missing parent folders, so the diaries directory
            // must already exist or the copy fails with false.
            File outFile = new File(DeviceHelper.getDiariesDirectoryPath(), fileName);

            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            L.e("Failed to copy asset file: " + "db_template.bb2" + " (" + fileName + ")", e);
            return false;
        } finally {
            // Closing again is harmless after a successful copy and makes sure both streams are
            // closed when the copy threw.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }

        // The new file must be made current before the updates below, since executeUpdate writes
        // to whichever database SqlManager points at.
        AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName);
        SqlManager.getInstance().setDatabaseName(fileName);

        // dcr name (!!!)
        ContentValues dcrValues = new ContentValues();
        // Without a title the file name minus ".bb2" is used, so "site.bb2" becomes "site";
        // replace removes every occurrence, not just the suffix.
        if (diaryName == null || diaryName.equals("")) {
            dcrValues.put("name", fileName.replace(".bb2", ""));
        } else {
            dcrValues.put("name", diaryName);
        }
        dcrValues.put("createdate", DateHelper.getDateString(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
        // Updates, rather than inserts, row id 1, so the template is expected to hold that dcr row
        // already.
        if (!SqlManager.getInstance().executeUpdate("dcr", dcrValues, "id = 1")) {
            L.e("Error updating table dcr");
        }

        // entry number
        ContentValues entryValues = new ContentValues();
        // Date, from and to times and the environment time all come from the clock at creation,
        // each formatted from its own Date.
        entryValues.put("inspection_date", DateHelper.getDateString(new Date(), "yyyy-MM-dd"));
        entryValues.put("inspection_time_from", DateHelper.getDateString(new Date(), "HH:mm:ss"));
        entryValues.put("inspection_time_to", DateHelper.getDateString(new Date(), "HH:mm:ss"));
        entryValues.put("env_time", DateHelper.getDateString(new Date(), "HH:mm:ss"));
        // The first entry is numbered "001" followed by the localized draft label.
        entryValues.put("number", "001 " + AppContext.getContext().getString(R.string.draft));

        if (!SqlManager.getInstance().executeUpdate("entry", entryValues, "id = 1")) {
            L.e("Error updating table entry");
        }

	    Log.i(TAG, "========= NEW BUILDER REPORT CREATED ==");
        
        // sync
        SyncModusController.getInstance(activity).setCompanyValuesChanged(true); 
        // Flags the company values as changed and turns on entry export for the new file in the
        // sync settings.
        SyncModusController.getInstance(activity).setSyncModiKey(fileName, SyncModusController.SYNC_MODI_ENTRY_EXPORT, true);

        // The creation date and user id are only written when a user id exists; an exception here
        // is swallowed, so diary creation still succeeds.
        try {
            SqlManager.getInstance();
			if (SqlManager.hasUserId()) {
				ContentValues myData = new ContentValues();
				myData.put("creation_date", DateHelper.getDateString(new Date(), "yyyy-MM-dd'T'HH:mm:ss"));
				myData.put("user_id", SyncModusController.getInstance(activity).getUserId());

				if (!SqlManager.getInstance().executeUpdate("entry", myData, "id = 1")) {
					L.e("Error updating table entry");
				}
			}
        } catch (Exception e) {
        }
        
        // company (1)
        ContentValues companyValues = new ContentValues();
        // Rows 1 to 3 of the template's company table get the localized types owner, site
        // management and architect.
        companyValues.put("type", AppContext.getContext().getString(R.string.company_owner));
        if (!SqlManager.getInstance().executeUpdate("company", companyValues, "id = 1")) {
            L.e("Error updating table company");
        }

        // company with id 2
        ContentValues companyValues2 = new ContentValues();
        companyValues2.put("type", AppContext.getContext().getString(R.string.company_sitemanagement));
        if (!SqlManager.getInstance().executeUpdate("company", companyValues2, "id = 2")) {
            L.e("Error updating table company");
        }

        ContentValues companyValues3 = new ContentValues();
        companyValues3.put("type", AppContext.getContext().getString(R.string.company_architect));
        if (!SqlManager.getInstance().executeUpdate("company", companyValues3, "id = 3")) {
            L.e("Error updating table company");
        }

        // Weather is only requested when an activity is given; a null activity still creates the
        // diary.
        if (activity != null) {
            WeatherController.getInstance(activity).getCurrentWeatherForLocation(1);
        }

        return true;
    }

    /**
     * Stream copy used by the asset copies; it neither flushes nor closes, leaving that to the
     * caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Starts the export of the given entry ids. Without a stored user id the user is asked first
     * and the export continues from the dialog callback, so this method may return before anything
     * is exported; cancelling that prompt ends the flow without calling dialogInterface.
     */
    public static void createEntrySyncFile(final Activity context, final String buildersDiaryFileName, final Object[] entryIds, final DortabexDialogInterface dialogInterface) {
		if (SyncModusController.getInstance(context).getUserId() == null || SyncModusController.getInstance(context).getUserId().length() == 0) {
			Helper.showUserIdDialog(context, new DortabexDialogInterface() {
				@Override
				public void positiveClicked(Object obj) {
					// A null answer leaves the user id unset, but the export still continues.
					String buId = (String) obj;
					if (buId != null) {
						SyncModusController.getInstance(context).setUserId(buId);
					}
					restOfCreateEntrySyncFile(context, buildersDiaryFileName, entryIds, dialogInterface);
				}

				@Override public void negativeClicked(Object obj) {}
				@Override public void neutralClicked(Object obj) {}
			});

		} else {
			restOfCreateEntrySyncFile(context, buildersDiaryFileName, entryIds, dialogInterface);
		}
	}

	/**
	 * Built on getDiaries, so a diary whose title is empty or which cannot be opened is reported
	 * as missing; the name test ignores case.
	 */
	public static boolean isDiaryAvailable(String checkingFileName) {
		boolean isAvailable = false;

		ArrayList<BuildersDiaryFile> diaries = DeviceHelper.getDiaries();
		for (BuildersDiaryFile diary : diaries) {
			if (diary.getFileName().equalsIgnoreCase(checkingFileName)) {
				isAvailable = true;
			}
		}
		
		return isAvailable;
	}
	
	
	/**
	 * Number of entries the export still expects to finish. It starts at the number of ids and
	 * goes down for each locked or declined entry.
	 */
	private static int amountOfReports = 0;
	/**
	 * Counts calls to startEntrySync, including calls that then skip a locked or declined entry.
	 * showExportDialog completes the export when this equals amountOfReports.
	 */
	private static int fullListEntryCounter = 0;
	/**
	 * Cleared when the user ticks the box on the user-id warning; while false, no further warnings
	 * are shown in this export.
	 */
	private static boolean shouldShowDialogAgain = true;
	/**
	 * Holds the tick state of the last answered already-exported dialog.
	 */
	private static boolean shouldShowExportDialogAgain = true;
	/**
	 * Set false when a user-id warning is declined with the box ticked; entries that then reach
	 * the check without a warning are not synced.
	 */
	private static boolean userDialogResult = true;
	/**
	 * Open user-id warnings; index i here matches index i in dialogIDs, since both are appended
	 * together.
	 */
	private static LinkedList<AlertDialog> dialogs;
	/**
	 * Open already-exported dialogs, kept in step with exportDialogIDs by index.
	 */
	private static LinkedList<AlertDialog> exportDialogs;
	private static LinkedList<Integer> dialogIDs;
	private static LinkedList<Object> exportDialogIDs;

	/**
	 * Diary name saved by startEntrySync before switching to the exchange file and restored by it,
	 * by showExportDialog and by onDestroy.
	 */
	private static String oldFileNameContext;
	private static String oldDbName;

	/**
	 * Prepares the exchange file and decides, entry by entry, whether to copy it at once or ask
	 * first. The dialog callbacks run later on the UI thread, so this method usually returns
	 * before the export is done.
	 */
	private static void restOfCreateEntrySyncFile(final Activity context, final String buildersDiaryFileName, final Object[] entryIds, final DortabexDialogInterface dialogInterface) {
		// Resets the counters and the list of declined entries, because all are static and would
		// otherwise carry over from the last export.
		fullListEntryCounter = 0;
		amountOfReports = 0;
		SyncModusController.getInstance(context).clearNoClicked();

		// Every other file whose name contains ".bed" is deleted from the diaries folder, so only
		// the exchange file remains there. An exchange file exported again is kept.
		File file = new File(DeviceHelper.getDiariesDirectoryPath());
		if (file.isDirectory()) {
			String[] files = file.list();
			for (int i = 0; i < files.length; i++) {
				// The ".bed" test matches anywhere in the name, and the file being exported is
				// spared so an exchange file can be exported again.
				if (files[i].contains(".bed") && !files[i].equals(buildersDiaryFileName)) {
					File deletedFile = new File(file, files[i]);
					deletedFile.delete();
				}
			}
		}

		// Saved so each step can point SqlManager and AppContext back at the diary being exported.
		final String databaseName = SqlManager.getInstance().getDatabaseName();
		String currentBuildersDiaryFileName = AppContext.getInstance().getCurrentBuildersDiaryFileName();
		AssetManager assetManager = AppContext.getContext().getAssets();

		Date tempDate = new Date();
		String stringDate = Helper.createDBSyncName(tempDate, false, false);

		// "site.bb2" becomes "site." plus the generated sync name; a name already containing
		// ".bed" is used unchanged, so the same exchange file is written again.
		String syncDBName = buildersDiaryFileName.replace(".bb2", "");
		if (!syncDBName.contains(".bed")) {
			syncDBName += "." + Helper.createDBSyncName(tempDate, true, true);
		}
		
		InputStream in = null;
		OutputStream out = null;

		try {
			in = assetManager.open("exchangedb.bed");

			String filePath = DeviceHelper.getDiariesDirectoryPath();
			Log.i("DEVICE HELPER", "Copy to folder: " + filePath);
			File outFile = new File(filePath, syncDBName);

			// Only a new exchange file gets the template, so an exchange file exported again keeps
			// its entries.
			if (!outFile.exists()) {
				// The output stream is only opened for a new file, so out may stay null and
				// closeQuietly below skips it.
				out = new FileOutputStream(outFile);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			}
			
			// save last exported timestamp
			long currentTime = new Date().getTime();
			// The export time in milliseconds is stored per source database, for example under
			// "LAST_EXPORTED_AT_site.bb2", even when the exchange file already existed.
			SharedPreference.getInstance().savePreference("LAST_EXPORTED_AT_" + databaseName, currentTime + "");
		} catch (IOException e) {
			// A failed copy tells the caller through negativeClicked(null) and stops before any
			// entry is handled.
			L.e("Failed to copy asset file: " + "exchangedb.bed" + " (" + syncDBName + ")", e);
			dialogInterface.negativeClicked(null);
			return;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		String myUserId = SyncModusController.getInstance(context).getUserId();
		// A missing own user id becomes "", which turns off the user-id warning in
		// startEntrySyncAndCheckForUserId.
		if (myUserId == null) {
			myUserId = "";
		}

		shouldShowDialogAgain = true;
		shouldShowExportDialogAgain = true;
		// Fresh dialog lists per export, so dismiss loops only see this export's dialogs.
		dialogs = new LinkedList<AlertDialog>();
		exportDialogs = new LinkedList<AlertDialog>();
		dialogIDs = new LinkedList<Integer>();
		exportDialogIDs = new LinkedList<Object>();
		// Example: three ids with one locked give amountOfReports 2; the locked entry reports at
		// once, and the two copied entries raise fullListEntryCounter to 1 and then 2, when the
		// export completes.
		amountOfReports = entryIds.length;
		final String finalSyncDBName = syncDBName;
		final String finalDateString = stringDate;
		final String finalMyUserId = myUserId;
		for (Object entryIDObj : entryIds) {
			final Object finalIDObj = entryIDObj;
			// Each id must be an Integer, or the cast throws.
			final int entryID = (Integer)entryIDObj;
			final BuilderReport report = SqlManager.getInstance().getBuilderReport(entryID);
			
			if (report != null) {
				
				final ReportDayData dayData = SqlManager.getInstance().getReportDayData(entryID);
				
				// A locked report is not copied; it is counted down and reported to
				// showExportDialog, which may complete the export if it was the last one
				// outstanding.
				if (report.getLocked() == 1) {
					// locked report
					amountOfReports--;
					showExportDialog(context, finalSyncDBName, entryID, dayData, dialogInterface);					
				} else {
					String reportUserId = dayData != null ? dayData.getUserID() : null;
					if (reportUserId == null) {
						reportUserId = "";
					}
					// An entry already exported by the app is only exported again after the user
					// confirms in a dialog; any other entry goes on to the user-id check directly.
					if (dayData != null && dayData.getExportedByApp() == 1) {
						
						final String finalFileNameContext = currentBuildersDiaryFileName;
						final String finalReportUserId = reportUserId;
						// runOnUiThread runs at once on the UI thread and otherwise posts the
						// dialog, so the dialog lists fill in on the UI thread.
						context.runOnUiThread(new Runnable() {
						    public void run() {						
									AlertDialog alertDialog = Helper.showAlreadyExportedDialog(finalIDObj, context, Helper.getUserReportString(context, finalReportUserId, report.getNumber()), new DortabexDialogInterface() {
									
									@Override
									public void positiveClicked(Object obj) {									
										// The dialog returns a Boolean that is true when its box
										// is ticked.
										shouldShowExportDialogAgain = (Boolean) obj == false;
										if (!shouldShowExportDialogAgain) {
											// With the box ticked, the other pending
											// already-exported dialogs close and their entries
											// go straight to the user-id check.
											LinkedList<Object> pendingEntryIDs = new LinkedList<Object>();
											// Collects the ids of the dialogs still showing,
											// before dismissing all of them, from the parallel
											// exportDialogs and exportDialogIDs lists.
											for (int i = 0; i < exportDialogs.size(); i++) {
												AlertDialog alertDialog = exportDialogs.get(i);
												if (alertDialog.isShowing()) {
													pendingEntryIDs.add(exportDialogIDs.get(i));
												}
												alertDialog.dismiss();
											}

											for (Object exportEntryIDObj : pendingEntryIDs) {
												// A reference comparison; the current id is the same
												// object taken from entryIds, so it is skipped here
												// and handled below.
												if (exportEntryIDObj != finalIDObj) {
													final int exportEntryID = (Integer)exportEntryIDObj;
													final BuilderReport exportReport = SqlManager.getInstance().getBuilderReport(exportEntryID);

													final ReportDayData exportDayData = SqlManager.getInstance().getReportDayData(exportEntryID);

													String reportUserId = exportDayData != null ? exportDayData.getUserID() : null;
													if (reportUserId == null) {
														reportUserId = "";
													}
													// Each pending entry is checked against the own user
													// id captured when the export started.
													startEntrySyncAndCheckForUserId(finalMyUserId, reportUserId, exportReport, exportEntryID, buildersDiaryFileName, finalSyncDBName, context, exportDayData, finalDateString, entryIds, dialogInterface);	
												}
											}
										}

										// reload the current report before exporting it
										final int currentEntryID = (Integer)finalIDObj;
										final BuilderReport currentReport = SqlManager.getInstance().getBuilderReport(currentEntryID);
										final ReportDayData currentDayData = SqlManager.getInstance().getReportDayData(currentEntryID);

										String currentReportUserId = currentDayData != null ? currentDayData.getUserID() : null;
										if (currentReportUserId == null) {
											currentReportUserId = "";
										}

										// The user id is read again here, since it may have been
										// set after the export started.
										String myReportUserId = SyncModusController.getInstance(context).getUserId();
										if (myReportUserId == null) {
											myReportUserId = "";
										}
										if (entryIds.length >= 1) {
											startEntrySyncAndCheckForUserId(myReportUserId, currentReportUserId, currentReport, currentEntryID, buildersDiaryFileName, finalSyncDBName, context, currentDayData, finalDateString, entryIds, dialogInterface);	
										}
										
										// The nested syncs may have switched databases, so the
										// saved diary is made current again.
										SqlManager.getInstance().setDatabaseName(databaseName);
										AppContext.getInstance().setCurrentBuildersDiaryFileName(finalFileNameContext);
									}
									
									@Override
									public void negativeClicked(Object obj) {
										// Declining means this entry is not exported again; it is
										// counted down and reported.
										shouldShowExportDialogAgain = (Boolean) obj == false;
										
										// With the box ticked, each other dialog still showing
										// counts one entry down.
										if ((Boolean) obj) {
											for (int i = 0; i < exportDialogs.size(); i++) {
												AlertDialog alertDialog = exportDialogs.get(i);
												if (alertDialog.isShowing()) {
													// The entry of this dialog is skipped here because
													// it is counted down once below.
													if (exportDialogIDs.get(i) != finalIDObj) {
														amountOfReports--;
													}
													alertDialog.dismiss();
												}
												
											}
										}
										
										amountOfReports--;
										// Reports the declined entry, which completes the export
										// when it was the last one outstanding.
										showExportDialog(context, finalSyncDBName, entryID, dayData, dialogInterface);
										
										SqlManager.getInstance().setDatabaseName(databaseName);
										AppContext.getInstance().setCurrentBuildersDiaryFileName(finalFileNameContext);
									}
									
									@Override
									public void neutralClicked(Object obj) {
										// Like the negative answer, except that with the box
										// ticked every dialog still showing is counted down.
										shouldShowExportDialogAgain = (Boolean) obj == false;
										
										// Only dialogs still showing count an entry down here.
										if ((Boolean) obj) {
											for (AlertDialog alertDialog : exportDialogs) {
												if (alertDialog.isShowing()) {
													amountOfReports--;													
												}
												alertDialog.dismiss();
											}
										}
										
										amountOfReports--;
										showExportDialog(context, finalSyncDBName, entryID, dayData, dialogInterface);
										
										SqlManager.getInstance().setDatabaseName(databaseName);
										AppContext.getInstance().setCurrentBuildersDiaryFileName(finalFileNameContext);
									}
								
								});
									
									// Added only after the dialog is built, together with its id,
									// so both lists keep the same indices.
									exportDialogs.add(alertDialog);
									exportDialogIDs.add(finalIDObj);
									
							}
						
						});
					
						currentBuildersDiaryFileName = finalFileNameContext;					
					} else {
						// Not exported before, so the entry only needs the user-id check;
						// afterwards the saved diary is made current again.
						startEntrySyncAndCheckForUserId(finalMyUserId, reportUserId, report, entryID, buildersDiaryFileName, finalSyncDBName, context, dayData, finalDateString, entryIds, dialogInterface);	

						SqlManager.getInstance().setDatabaseName(databaseName);
						AppContext.getInstance().setCurrentBuildersDiaryFileName(currentBuildersDiaryFileName);
					} 
				}
			}
		}
	}
	
	/**
	 * Warns before exporting a report created by another user when the report exists, both ids are
	 * non-null, the own id is non-empty and differs ignoring case, and warnings are still on. Own
	 * "MK" against report "mk" gives no warning, against "" it does. Otherwise the entry is synced
	 * directly while userDialogResult is true.
	 */
	private static void startEntrySyncAndCheckForUserId(final String myUserId, final String reportUserId, final BuilderReport report, final int entryID, final String buildersDiaryFileName, final String finalSyncDBName, final Activity context, final ReportDayData dayData, final String finalDateString, final Object[] entryIds, final DortabexDialogInterface dialogInterface) {

		if (report != null && reportUserId != null && myUserId != null && !myUserId.equalsIgnoreCase(reportUserId) && !myUserId.equalsIgnoreCase("") && shouldShowDialogAgain) {
			context.runOnUiThread(new Runnable() {
			    public void run() {
					AlertDialog alertDialog = Helper.showUserIdWarningDialog(context, Helper.getUserReportString(context, reportUserId, report.getNumber()), reportUserId, new DortabexDialogInterface() {
					
						@Override
						public void positiveClicked(Object obj) {									
							// The dialog returns a Boolean that is true when "don't ask again" is
							// ticked. When ticked, all pending warnings close and their entries
							// are exported without further checks.
							shouldShowDialogAgain = (Boolean) obj == false;
							if (!shouldShowDialogAgain) {
								// Collects the ids of the warnings still showing and dismisses all
								// of them, using the parallel dialogs and dialogIDs lists.
								LinkedList<Integer> pendingEntryIDs = new LinkedList<Integer>();
								for (int i = 0; i < dialogs.size(); i++) {
									AlertDialog alertDialog = dialogs.get(i);
									if (alertDialog.isShowing()) {
										pendingEntryIDs.add(dialogIDs.get(i));
									}
									alertDialog.dismiss();
								}
								
								for (Integer entryIDObj : pendingEntryIDs) {
									// Unboxes the Integer, so this compares values; the current
									// entry is skipped here and synced below.
									if (entryIDObj != entryID) {
										final int entryID = (Integer)entryIDObj;
										final ReportDayData dayData = SqlManager.getInstance().getReportDayData(entryID);
										// Only ids were kept for pending dialogs, so each entry's
										// day data is loaded again before syncing.
										startEntrySync(entryID, buildersDiaryFileName, finalSyncDBName, context, dayData, finalDateString, dialogInterface);	
									}
								}

								// Ticking and accepting lets later entries sync without a warning.
								userDialogResult = true;
							}
							
							if (entryIds.length >= 1) {
								startEntrySync(entryID, buildersDiaryFileName, finalSyncDBName, context, dayData, finalDateString, dialogInterface);	
							}
						}
						
						@Override
						public void negativeClicked(Object obj) {
							shouldShowDialogAgain = (Boolean) obj == false;
							// Remembering the declined id makes startEntrySync skip it if it is
							// reached again.
							SyncModusController.getInstance(context).addToNoClicked(entryID);
							
							// With the box ticked, each other warning still showing is declined
							// too and counts its entry down.
							if (!shouldShowDialogAgain) {
								for (AlertDialog alertDialog : dialogs) {
									if (alertDialog.isShowing()) {
										amountOfReports--;
									}
									alertDialog.dismiss();
								}
								
								// Ticking and declining also stops the direct sync of later
								// entries at the else branch below.
								userDialogResult = false;
							}

							amountOfReports--;
							// The declined entry is counted down and reported, which may complete
							// the export.
							showExportDialog(context, finalSyncDBName, entryID, dayData, dialogInterface);
						}
						
						@Override
						public void neutralClicked(Object obj) {									
							// Like the negative answer, but with the box ticked the other warnings
							// are dismissed without being counted down.
							shouldShowDialogAgain = (Boolean) obj == false;
							SyncModusController.getInstance(context).addToNoClicked(entryID);
							
							if (!shouldShowDialogAgain) {
								for (AlertDialog alertDialog : dialogs) {
									alertDialog.dismiss();
									if (alertDialog.isShowing()) {
									}
								}
								
								userDialogResult = false;
							}
							
							amountOfReports--;
							showExportDialog(context, finalSyncDBName, entryID, dayData, dialogInterface);
						}
					});
					
					// Stored only after the dialog is built, with its id in dialogIDs, so the two
					// lists match by index.
					dialogs.add(alertDialog);
					dialogIDs.add(entryID);
				}
			});																	
							
		} else if (entryIds.length >= 1 && userDialogResult) {
			// Reached when no warning is needed or warnings were turned off with an accept.
			startEntrySync(entryID, buildersDiaryFileName, finalSyncDBName, context, dayData, finalDateString, dialogInterface);	
		}

	}
	
	/**
	 * Copies one entry and its related rows from the diary into the exchange file, marks it
	 * exported, rewrites the meta table and reports to showExportDialog. Locked or declined
	 * entries are skipped without reporting.
	 */
	private static void startEntrySync(int entryID, String buildersDiaryFileName, String finalSyncDBName, Activity context, ReportDayData dayData, String finalDateString, DortabexDialogInterface dialogInterface) {
		
		// Counted before the skip check, so a skipped entry still counts toward the total compared
		// with amountOfReports.
		fullListEntryCounter++;
		
		// Saved for showExportDialog and onDestroy as well as for the restore at the end of this
		// method.
		oldDbName = SqlManager.getInstance().getDatabaseName();
		oldFileNameContext = AppContext.getInstance().getCurrentBuildersDiaryFileName();
		
		// Read before the copy, because the flag is cleared once the company rows have been
		// copied.
		boolean isCompanyDataOverwritten = SyncModusController.getInstance(context).isCompanyValuesChanged();
		
		// A locked entry, or one the user declined, is left out: the saved diary is made current
		// again and showExportDialog is not called.
		if (SqlManager.getInstance().isLocked(entryID) || (SyncModusController.getInstance(context).getNoClickedEntries() != null && SyncModusController.getInstance(context).getNoClickedEntries().contains(entryID))) {
			SqlManager.getInstance().setDatabaseName(oldDbName);
			AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFileNameContext);
			return;
		}
			

		// copy tables to exchange database
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("dcr", entryID, buildersDiaryFileName, finalSyncDBName, context);
		// Each table is copied for this entry from the diary file to the exchange file; dcr comes
		// first and image and audio last.
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("company", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_attendee", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_concern", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_constructionmaterial", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_constructionmeasure", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_equipment", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_photo", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_progress", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_scheduleddelivery", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_task", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_telephone_notice", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_time_recording", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("entry_workforce", entryID, buildersDiaryFileName, finalSyncDBName, context);

		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("image", entryID, buildersDiaryFileName, finalSyncDBName, context);
		SqlManager.getInstance().copyValuesOfTableForBuildersEntry("audio", entryID, buildersDiaryFileName, finalSyncDBName, context);

		// mark entry as exported and set its creation date
		SqlManager.getInstance().setDatabaseName(finalSyncDBName);
		// Switches to the exchange file so the updates below change the exported copy, not the
		// diary.
		AppContext.getInstance().setCurrentBuildersDiaryFileName(finalSyncDBName);


		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String creationDate = "";
		// Falls back to "" when the day data or its creation date is missing.
		if (dayData != null && dayData.getCreationDate() != null) {
			creationDate = dayData.getCreationDate();
		}

		ContentValues data = new ContentValues();
		// Only with a user id present is the copied entry marked exported_by_app = 1 along with
		// its creation date.
		if (SqlManager.getInstance().hasUserId()) {
			data.put("creation_date", creationDate);
			data.put("exported_by_app", 1);
			SqlManager.getInstance().executeUpdate("entry", data, "id=" + entryID + "");
		}


		// meta table
		SqlManager.getInstance().executeDelete("meta", null, null);

		ContentValues metaDBValues = new ContentValues();
		// Records the source diary under "database", or "" when the source is itself an exchange
		// file; updateMasterData reads this key to find the target diary.
		metaDBValues.put("key", "database");
		if (!buildersDiaryFileName.contains(".bed")) {
			metaDBValues.put("value", buildersDiaryFileName);
		} else {
			metaDBValues.put("value", "");
		}

		SqlManager.getInstance().executeUpdateOrInsert("meta", metaDBValues);

		ContentValues metaDateValues = new ContentValues();
		metaDateValues.put("key", "creationDateTime");
		// isMasterDataDBNewer compares this creationDateTime value between two files.
		metaDateValues.put("value", finalDateString);

		SqlManager.getInstance().executeUpdateOrInsert("meta", metaDateValues);

		ContentValues metaVersionValues = new ContentValues();
		metaVersionValues.put("key", "fileversion");
		// Written as "0.2", one of the two versions updateMasterData accepts.
		metaVersionValues.put("value", "0.2");

		SqlManager.getInstance().executeUpdateOrInsert("meta", metaVersionValues);

		// switch db back to old database name
		SqlManager.getInstance().setDatabaseName(oldDbName);
		// Makes the diary current again after all exchange file writes.
		AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFileNameContext);

		if (isCompanyDataOverwritten) {
			// Clears the change flag so the next export does not treat the company values as
			// changed.
			SyncModusController.getInstance(context).setCompanyValuesChanged(false); 
		}
		
		showExportDialog(context, finalSyncDBName, entryID, dayData, dialogInterface);	
	}

	/**
	 * Completes the export when fullListEntryCounter equals amountOfReports; before that it only
	 * passes the exchange name to positiveClicked, so the callback runs once per reported entry
	 * and not just at the end.
	 */
	public static void showExportDialog(Context context, String finalSyncDBName, int entryID, ReportDayData dayData,
			DortabexDialogInterface dialogInterface) {

		if (fullListEntryCounter == amountOfReports) {
				
			
			SyncModusController.getInstance(context).getNoClickedEntries();
			
			// Switches to the exchange file to check that its entry table has rows.
			SqlManager.getInstance().setDatabaseName(finalSyncDBName);
			AppContext.getInstance().setCurrentBuildersDiaryFileName(finalSyncDBName);
			boolean errorOccurred = false;
			Cursor cursorWc = SqlManager.getInstance().getRawQueryAsCursor("entry");
			if (cursorWc != null) {
				cursorWc.moveToFirst();

				// An empty entry table counts as a failed export; a null cursor does not.
				if (cursorWc.getCount() == 0) {
					errorOccurred = true;
				}
				cursorWc.close();
			}
			if (!errorOccurred) {
			
				String creationDate = "";
				if (dayData != null) {
					if (dayData.getCreationDate() != null) {
						creationDate = dayData.getCreationDate();
					}
				}
				
				
				final int finalEntryID = entryID;
				// Local broadcast "SYNCEVENT" carrying the last reported entry id and the exchange
				// file name, delivered only inside this app.
				Intent intent = new Intent("SYNCEVENT");
				intent.putExtra("entryId", finalEntryID);
				intent.putExtra("syncDatabase", finalSyncDBName);

				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				SqlManager.getInstance().setDatabaseName(oldDbName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFileNameContext);
				
				// Resets the counters so a later export starts from zero.
				fullListEntryCounter = 0;
				amountOfReports = 0;
				
				dialogInterface.positiveClicked(finalSyncDBName);
			} else {
				SqlManager.getInstance().setDatabaseName(oldDbName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(oldFileNameContext);
				
				fullListEntryCounter = 0;
				amountOfReports = 0;
				
				// With no entry rows the caller gets negativeClicked(null) after the diary is made
				// current again.
				dialogInterface.negativeClicked(null);
			}
		} else {
			// Not all entries are done yet, so the caller only gets an interim positiveClicked.
			dialogInterface.positiveClicked(finalSyncDBName);	
		}

	}

	/**
	 * Returns true only when the creationDateTime stored in the meta table of importDBName is
	 * strictly later than the one in masterDBName. It leaves SqlManager and AppContext pointed at
	 * importDBName, so the caller has to switch back.
	 */
	public static boolean isMasterDataDBNewer(Activity context, String masterDBName, String importDBName) {
		boolean newerMasterDataFile = false;

		try {
			// -1 stands for a missing key, so an import file with a date and a master file without
			// one gives true.
			long creationDateTimeMasterData = -1;
			long creationDateTimeImportData = -1;
			// retrieve creationDateTime from master data database
			SqlManager.getInstance().setDatabaseName(masterDBName);
			AppContext.getInstance().setCurrentBuildersDiaryFileName(masterDBName);

			Cursor cursor = SqlManager.getInstance().getRawQueryAsCursor("meta");
			if (cursor != null) {
				cursor.moveToFirst();
				do {
					// Expects the meta table's key in column 0 and its value in column 1.
					String key = cursor.getString(0);
					if (key.equalsIgnoreCase("creationDateTime")) {
						creationDateTimeMasterData = Helper.getTimeStampFromDateString(cursor.getString(1));
					}

				} while (cursor.moveToNext());				
			}

			if (cursor != null) {
				cursor.close();
			}

			SqlManager.getInstance().setDatabaseName(importDBName);
			AppContext.getInstance().setCurrentBuildersDiaryFileName(importDBName);

			Cursor cursor1 = SqlManager.getInstance().getRawQueryAsCursor("meta");
			if (cursor1 != null) {
				cursor1.moveToFirst();
				do {
					String key = cursor1.getString(0);
					if (key.equalsIgnoreCase("creationDateTime")) {
						creationDateTimeImportData = Helper.getTimeStampFromDateString(cursor1.getString(1));
					}

				} while (cursor1.moveToNext());				
			}


			if (cursor1 != null) {
				cursor1.close();
			}

			// Equal timestamps give false.
			if (creationDateTimeMasterData < creationDateTimeImportData) {
				newerMasterDataFile = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}



		return newerMasterDataFile;
	}

	/**
	 * Merges the company, dcr and locked-report data of oldDBName into the target diary. Returns
	 * false only when the file version is missing or not supported, and leaves SqlManager pointed
	 * at the target.
	 */
	public static boolean updateMasterData(final Activity context, String oldDBName, String newDBName) {
		boolean successfull = true;
		// In import/export mode for newDBName nothing is merged and true is returned.
		if (SyncModusController.getInstance(context).getSyncModi(newDBName) == SyncModusController.SYNC_MODI_IMPORT_EXPORT) {
			return successfull;
		}

		// retreive fileVersion from import database
		String fileVersion = null;
		SqlManager.getInstance().setDatabaseName(newDBName);
		AppContext.getInstance().setCurrentBuildersDiaryFileName(newDBName);
		SqlManager.getInstance().getCurrentFileVersion();

		try {
			// The meta table is read from oldDBName, which is the file that carries the keys
			// written by startEntrySync.
			SqlManager.getInstance().setDatabaseName(oldDBName);
			AppContext.getInstance().setCurrentBuildersDiaryFileName(oldDBName);

			Cursor cursor = SqlManager.getInstance().getRawQueryAsCursor("meta");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String key = cursor.getString(0);

						// database file name
						if (key.equalsIgnoreCase("database")) {
							if (cursor.getString(1) != null && !cursor.getString(1).equalsIgnoreCase("")) {
								// A non-empty "database" value replaces the target, so meta
								// database = "site.bb2" sends the merge to site.bb2 whatever
								// newDBName was passed in.
								newDBName = cursor.getString(1);
							}
						} else if (key.equalsIgnoreCase("fileversion")) {
							if (cursor.getString(1) != null && !cursor.getString(1).equalsIgnoreCase("")) {
								fileVersion = cursor.getString(1);
							}
						}



					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			// switch to the target database
			SqlManager.getInstance().setDatabaseName(newDBName);
			AppContext.getInstance().setCurrentBuildersDiaryFileName(newDBName);
		} catch (Exception e) {
			e.printStackTrace();
		}


		boolean updateMasterData = true;

		// update master data only for compatible file versions
		if (fileVersion == null || (!fileVersion.equalsIgnoreCase("0.1") && !fileVersion.equalsIgnoreCase("0.2"))) {
			updateMasterData = false;
			successfull = false;
			if (fileVersion != null) {
				context.runOnUiThread(new Runnable() {
					public void run() {
						Helper.showWrongFileVersionDialog(context);
					}
				});	
			}
		}


		if (updateMasterData) {
			try {

				// first save all company values in a temporary data structure
				if (SyncModusController.getInstance(context).isCompanyValuesChanged()) {
					// When company values were changed, they are flagged as overwritten before the
					// target's companies are replaced.
					SyncModusController.getInstance(context).setCompanyDataOverwritten(true);
				}

				SqlManager.getInstance().setDatabaseName(newDBName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(newDBName);
				// Every company row of the target is deleted first, so companies missing from the
				// source do not remain.
				SqlManager.getInstance().executeDelete("company", "id>=0", null);


				SqlManager.getInstance().setDatabaseName(oldDBName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(oldDBName);

				Cursor cursorWC = SqlManager.getInstance().getRawQueryAsCursor("company");

				List<ContentValues> companyList = new LinkedList<ContentValues>();
				if (cursorWC != null) {
					if (cursorWC.moveToFirst()) {
						do {
							ContentValues item = new ContentValues();
							// Copies every column of the current row into the ContentValues, so
							// rows are written back with their ids.
							DatabaseUtils.cursorRowToContentValues(cursorWC, item);
							companyList.add(item);
						} while (cursorWC.moveToNext());
					}
					cursorWC.close();
				}

				// switch to new db
				SqlManager.getInstance().setDatabaseName(newDBName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(newDBName);

				try {
					// An error stops the remaining company rows but not the dcr and locked-report
					// steps that follow.
					for (ContentValues item : companyList) {
						SqlManager.getInstance().executeUpdateOrInsert("company", item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


				// save all dcr values
				SqlManager.getInstance().setDatabaseName(oldDBName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(oldDBName);

				List<ContentValues> dcrList = new LinkedList<ContentValues>();
				// dcr rows are written over the target's without deleting first, so target rows
				// absent from the source remain.
				cursorWC = SqlManager.getInstance().getRawQueryAsCursor("dcr");
				if (cursorWC != null) {
					if (cursorWC.moveToFirst()) {
						do {
							ContentValues item = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursorWC, item);
							dcrList.add(item);
						} while (cursorWC.moveToNext());
					}
					cursorWC.close();
				}

				// switch to new db
				SqlManager.getInstance().setDatabaseName(newDBName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(newDBName);

				try {
					for (ContentValues item : dcrList) {
						SqlManager.getInstance().executeUpdateOrInsert("dcr", item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


				// save all locked reports
				SqlManager.getInstance().setDatabaseName(oldDBName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(oldDBName);

				List<ContentValues> lockedList = new LinkedList<ContentValues>();
				// Rows of locked_reports in the source say which entries must be locked in the
				// target.
				cursorWC = SqlManager.getInstance().getRawQueryAsCursor("locked_reports");
				if (cursorWC != null) {
					if (cursorWC.moveToFirst()) {
						do {
							ContentValues item = new ContentValues();
							DatabaseUtils.cursorRowToContentValues(cursorWC, item);
							lockedList.add(item);
						} while (cursorWC.moveToNext());
					}
					cursorWC.close();
				}

				// switch to new db
				SqlManager.getInstance().setDatabaseName(newDBName);
				AppContext.getInstance().setCurrentBuildersDiaryFileName(newDBName);

				try {
					for (ContentValues item : lockedList) {
						int id = item.getAsInteger("id");

						// mark report as locked
						item.put("locked", 1);

						// A row without a creation date locks the entry with the same id and
						// writes the row's columns to it.
						if (item.getAsString("creation_date") == null) {
							SqlManager.getInstance().executeUpdate("entry", item, "id=" + id);	
						} else {
							// update to correct user id and creation date
							item.remove("id");
							String userId = "";
							if (item.getAsString("user_id") != null) {
								userId = item.getAsString("user_id");
							}
							item.remove("user_id");

							String creationDate = item.getAsString("creation_date");
							item.remove("creation_date");

							// Otherwise the entry is found by user id and creation date instead of
							// id, with those three columns removed so they are not overwritten;
							// sqlEscapeString quotes values, turning O'Neil into 'O''Neil', and a
							// missing user id matches ''.
							SqlManager.getInstance().executeUpdate("entry", item, "user_id=" + DatabaseUtils.sqlEscapeString(userId) + " AND creation_date=" + DatabaseUtils.sqlEscapeString(creationDate));	

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Still true when a copy step threw, since those exceptions are only printed.
		return successfull;
	}
	
	public static float dpFromPx(final Context context, final int px) {
        // Density 2.0 turns 48 px into 24 dp; density 1.0 leaves the value unchanged.
        return px / context.getResources().getDisplayMetrics().density;
    }
    
    public static float pxFromDp(final Context context, final int dp) {
        // Inverse of dpFromPx: 24 dp at density 2.0 gives 48 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
