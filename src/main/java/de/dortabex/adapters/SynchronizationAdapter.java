/*
 * Feeds a list view of builders-diary files and binds, per row, the actions allowed for the
 * current FILE_LOCATION. Local rows offer Dropbox upload, directory export, e-mail and Google
 * Drive upload, while Dropbox and SD-card rows offer a single download or import. Each local
 * action first points the app-wide current diary name and the SqlManager database name at the
 * row's file. It then settles a sync mode through SyncModusController, asking by dialog when no
 * mode is stored or no user id is set, and ends in showWarnMessage, which runs the action chosen
 * by a numeric type. On the entry-export path the row may be renamed to a name returned by
 * DeviceHelper.createEntrySyncFile, and a field copy in oldDiary lets showWarnMessage repoint the
 * global names afterwards and, for ".bed" names, put the old row back. Downloads, imports, e-mail
 * and directory export are not carried out here but posted as EventBus events for other components
 * to handle.
 */
package de.dortabex.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.http.InputStreamContent;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.cloud.dropbox.DropboxV2Helper;
import de.dortabex.controller.SyncModusController;
import de.dortabex.fragments.TabSynchronizationFragment.FILE_LOCATION;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.GoogleDriveHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.Event;
import de.dortabex.persistence.SqlManager;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Per-click state lives in adapter fields rather than in the row views, so only the most recent
 * action is tracked: currentPosition, lastPosition, lastButtonType, type and oldDiary are all
 * overwritten by whichever row was acted on last.
 */
public class SynchronizationAdapter extends BaseAdapter {
    private static final String TAG = "SynchronizationAdapter";
    /**
     * Used as a plain Context but also cast to Activity and MainActivity along the click paths, so
     * the adapter must be built with a MainActivity; any other Context fails with
     * ClassCastException once a click path reaches one of those casts.
     */
    private Context context;
    private DropboxAPI<AndroidAuthSession> dbApi;
    /**
     * The constructor replaces this initial list with the caller's list reference, so clearAll,
     * addFiles and the row renames in the click handlers change the caller's list as well.
     */
    private ArrayList<BuildersDiaryFile> arrayList = new ArrayList<>();
    /**
     * Decides which buttons and click handlers getView binds; a change through setFileLocation
     * only shows on rows that are bound afterwards.
     */
    private FILE_LOCATION fileLocation;
    /**
     * Action code last handed to showWarnMessage, using the numbering noted there; it stays -1
     * until the first action runs.
     */
    private int type = -1;
    private BroadcastReceiver receiver;
    /**
     * Row index of the most recent action that reached showWarnMessage; every path sets it just
     * before that call.
     */
    private int currentPosition = -1;
    /**
     * Button type remembered by showRightDialogs when the user is sent to the reports list; it
     * starts at 1 and the inline handlers in getView do not update it.
     */
    private int lastButtonType = 1;
    /**
     * Row index remembered whenever the what-to-sync dialog leads to the reports list instead of
     * an entry file.
     */
    private int lastPosition = 0;

    /**
     * Stores the given list itself as the backing data; a null list makes getCount throw on its
     * first call.
     */
    public SynchronizationAdapter(Context context, ArrayList<BuildersDiaryFile> arrayList, FILE_LOCATION fileLocation, DropboxAPI<AndroidAuthSession> dbApi) {
        this.context = context;
        this.arrayList = arrayList;
        this.fileLocation = fileLocation;
        this.dbApi = dbApi;
    }

    /**
     * Field-by-field copy of a row taken before the entry-export path renames it; showWarnMessage
     * reads it after dispatching the action and then sets it back to null.
     */
    private BuildersDiaryFile oldDiary = null;

    /**
     * Removes the stored receiver from the LocalBroadcastManager belonging to this adapter's
     * context.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.receiver);
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen keep their old buttons and
     * listeners until they are rebound.
     */
    public void setFileLocation(FILE_LOCATION fileLocation) {
        this.fileLocation = fileLocation;
    }

    /**
     * Returns the live backing list, not a copy; changes made through it do not trigger
     * notifyDataSetChanged.
     */
    public ArrayList<BuildersDiaryFile> getFiles() {
        return arrayList;
    }

    /**
     * Empties the backing list and redraws; any exception from either call is caught and ignored.
     */
    public void clearAll() {
        try {
            arrayList.clear();
            notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Appends all given files after the existing ones without checking for duplicates, then
     * redraws; a null argument throws NullPointerException from addAll.
     */
    public void addFiles(ArrayList<BuildersDiaryFile> aL) {
        arrayList.addAll(aL);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids do not follow a file when rows are inserted, removed
        // or reordered.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so the layout parameters declared on the XML root are not
            // applied.
            view = inflater.inflate(R.layout.adapter_synchronization_item2, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textFileName = (TextView) view.findViewById(R.id.text_filename);
            viewHolder.textFileDate = (TextView) view.findViewById(R.id.text_filedate);
            viewHolder.buttonAction = (ImageButton) view.findViewById(R.id.button_action);
            viewHolder.buttonActionAlt = (ImageButton) view.findViewById(R.id.button_action_alt);
            viewHolder.buttonActionGDrive = (ImageButton) view.findViewById(R.id.button_action_gdrive);
            viewHolder.buttonActionEmail = (ImageButton) view.findViewById(R.id.button_action_email);
            // Kept on the view so that a recycled view passed in later yields the same holder
            // through getTag.
            view.setTag(viewHolder);
        }

        ViewHolder mHolder = (ViewHolder) view.getTag();
        // This captured file is what the local-row listeners act on; the Dropbox and SD-card
        // listeners instead look the row up again by position when clicked.
        final BuildersDiaryFile file = (BuildersDiaryFile) arrayList.get(position);
        mHolder.file = file;
        mHolder.textFileName.setText(file.getFileName());
        // Shows the file's last-modified date in DateHelper's short date-time format.
        mHolder.textFileDate.setText(DateHelper.getShortDateTimeStringFromDate(file.getLastModified()));
        // Local rows show all four action buttons, with the main button carrying the Dropbox icon.
        if (fileLocation == FILE_LOCATION.LOCAL) {
            mHolder.buttonActionAlt.setVisibility(View.VISIBLE);
            mHolder.buttonActionEmail.setVisibility(View.VISIBLE);
            mHolder.buttonActionGDrive.setVisibility(View.VISIBLE);
            mHolder.buttonAction.setImageResource(R.drawable.dropbox);
            // Dropbox upload, dispatched to showWarnMessage as type 1.
            mHolder.buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A "disabled" tag on the button stops the action with a dialog before any
                    // global state is touched.
                    if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase("disabled")) {
                        Helper.showDisabledDialog(context);
                        return;
                    }
                    final String oldCurrentDatabasename =
                            AppContext.getInstance().getCurrentBuildersDiaryFileName();
                    String oldDbName = SqlManager.getInstance().getDatabaseName();
                    // From here on the global current diary name and the database name point at
                    // this row's file; the dialog-cancel paths leave them so, and showWarnMessage
                    // sets them again when an action completes.
                    AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                    SqlManager.getInstance().setDatabaseName(file.getFileName());
                    // A mode of -1 is handled below by asking the user to pick one.
                    int syncModi =
                            SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                    // Without a user id the mode is forced to import/export, which also skips the
                    // -1 prompt and the company sync that follows.
                    if (!SqlManager.hasUserId()) {
                        syncModi = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                    }
                    // With a user id and entry-export mode, the company sync with Dropbox starts
                    // before any dialog, under the diary name without ".bb2"; for example
                    // "site.bb2" gives "site".
                    if (SqlManager.getInstance().hasUserId() &&
                            syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                        String diaryName = AppContext.getInstance()
                                .getCurrentBuildersDiaryFileName().replace(".bb2", "");
                        SyncModusController.getInstance(context)
                                .syncCompaniesWithDropbox(diaryName, (Activity) context);
                    }
                    // No stored mode: the select-sync dialog is shown on the UI thread, and only
                    // its neutral button continues the action.
                    if (syncModi == -1) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Helper.showSelectSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                    @Override
                                    public void neutralClicked(Object object) {
                                        // The neutral button's object is the chosen mode as an
                                        // Integer; it is stored for this file name with the flag
                                        // true before anything reads the mode again.
                                        SyncModusController.getInstance(context).setSyncModiKey(file.getFileName(),
                                                (Integer) object, true);
                                        // Read back from the controller so the branch below uses
                                        // the mode as stored, not the raw dialog value.
                                        final int syncModi =
                                                SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                                        // A null or empty user id in the controller leads to a
                                        // user-id prompt first; only its positive button stores
                                        // the id and continues to showRightDialogs with button
                                        // type 1.
                                        if (SyncModusController.getInstance(context).getUserId() == null
                                                || SyncModusController.getInstance(context).getUserId().length() == 0) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Helper.showUserIdDialog(context, new DortabexDialogInterface() {
                                                        @Override
                                                        public void positiveClicked(Object object) {
                                                            SyncModusController.getInstance(context)
                                                                    .setUserId((String) object);
                                                            // Every mode other than entry export is passed on as
                                                            // import/export.
                                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_ENTRY_EXPORT, 1);
                                                            } else {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_IMPORT_EXPORT, 1);
                                                            }
                                                        }

                                                        // Dismissing the user-id prompt ends the action with
                                                        // the global names still pointing at this file.
                                                        @Override
                                                        public void neutralClicked(Object object) {

                                                        }

                                                        @Override
                                                        public void negativeClicked(Object object) {

                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            // User id already present: continue at once, again
                                            // mapping every mode except entry export to
                                            // import/export.
                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_ENTRY_EXPORT, 1);
                                            } else {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_IMPORT_EXPORT, 1);
                                            }
                                        }
                                    }

                                    // The negative and positive buttons of the select-sync dialog
                                    // end the action without storing a mode.
                                    @Override
                                    public void negativeClicked(Object object) {

                                    }

                                    @Override
                                    public void positiveClicked(Object object) {

                                    }
                                });
                            }
                        });
                    } else {
                        // A mode is stored: read it again, repoint the global names at this file
                        // and apply the same no-user-id override as above.
                        int syncModi1 = SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                        AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                        SqlManager.getInstance().setDatabaseName(file.getFileName());
                        if (!SqlManager.hasUserId()) {
                            syncModi1 = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                        }
                        // Entry export asks what to sync; import/export goes straight to
                        // showWarnMessage in the else branch.
                        if (syncModi1 == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is titled with the diary name and reports the
                                    // user's choice through its positive button only.
                                    Helper.showSelectWhatToSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                        @Override
                                        public void positiveClicked(Object object) {
                                            // If the object is null or not an Integer the cast
                                            // throws, the trace is printed and typeSelection stays
                                            // 0, so the entry-file path below is taken.
                                            int typeSelection = 0;
                                            try {
                                                typeSelection = ((int) object);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Selection 0 builds an entry sync file from the
                                            // diary's last report entry; any other value opens the
                                            // reports list in sync mode for the user to pick from.
                                            if (typeSelection == 0) {
                                                // The entry array is passed to createEntrySyncFile
                                                // exactly as getLastBuilderResportIdForDiary returns
                                                // it for this file name.
                                                Object[] entry = SqlManager.getInstance()
                                                        .getLastBuilderResportIdForDiary(file.getFileName());
                                                // The positive callback receives the new name as a
                                                // String; the neutral and negative callbacks end the
                                                // action without renaming anything.
                                                DeviceHelper.createEntrySyncFile((Activity) context, file.getFileName(), entry, new DortabexDialogInterface() {
                                                    @Override
                                                    public void positiveClicked(Object object) {
                                                        String newDiaryName = (String) object;
                                                        // The row is looked up by position when the callback
                                                        // fires, so it is whatever sits at that index then,
                                                        // not necessarily the file captured at bind time.
                                                        BuildersDiaryFile newFile =
                                                                arrayList.get(position);
                                                        // Copies each field of the row into a new object
                                                        // before the rename, so showWarnMessage can repoint
                                                        // the global names to the original file name
                                                        // afterwards.
                                                        oldDiary = new BuildersDiaryFile();
                                                        oldDiary.setFileName(newFile.getFileName());
                                                        oldDiary.setDiaryName(newFile.getDiaryName());
                                                        oldDiary.setLastModified(newFile.getLastModified());
                                                        oldDiary.setMasterdataFile(newFile.isMasterdataFile());
                                                        oldDiary.setMetadata(newFile.getMetadata());
                                                        oldDiary.setSelected(newFile.getSelected());
                                                        // Both the diary name and the file name become the
                                                        // returned name, and the row is marked selected.
                                                        newFile.setDiaryName(newDiaryName);
                                                        newFile.setFileName(newDiaryName);
                                                        newFile.setSelected(true);
                                                        // The same object is set back at its index; the
                                                        // rename above already changed it in place.
                                                        arrayList.set(position, newFile);
                                                        currentPosition = position;
                                                        // showWarnMessage then uploads the file found under
                                                        // the renamed row's name.
                                                        showWarnMessage(position, 1);
                                                    }

                                                    @Override
                                                    public void neutralClicked(Object object) {

                                                    }

                                                    @Override
                                                    public void negativeClicked(Object object) {

                                                    }
                                                });
                                            } else {
                                                // Only the position is remembered here;
                                                // lastButtonType keeps its previous value.
                                                lastPosition = position;
                                                Bundle bundle = new Bundle();
                                                // The "syncModus" flag is the only argument handed
                                                // to the reports list fragment.
                                                bundle.putBoolean("syncModus", true);
                                                ((MainActivity) context)
                                                        .switchFragment("BuilderReportsListFragment", bundle);
                                            }
                                        }

                                        @Override
                                        public void neutralClicked(Object object) {

                                        }

                                        @Override
                                        public void negativeClicked(Object object) {

                                        }
                                    });
                                }
                            });
                        } else {
                            // Import/export needs no further choice, so the upload starts at once.
                            currentPosition = position;
                            showWarnMessage(position, 1);
                        }
                    }
                }
            });
            // Directory export, type 2: unlike the Dropbox button there is no "disabled" check,
            // the mode is read before the global names are repointed, and the company sync runs
            // only when a stored entry-export mode is found.
            mHolder.buttonActionAlt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int syncModi =
                            SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                    final String oldCurrentDatabasename =
                            AppContext.getInstance().getCurrentBuildersDiaryFileName();
                    String oldDbName = SqlManager.getInstance().getDatabaseName();
                    AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                    SqlManager.getInstance().setDatabaseName(file.getFileName());
                    // Same override as the Dropbox button: with no user id the mode becomes
                    // import/export.
                    if (!SqlManager.hasUserId()) {
                        syncModi = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                    }
                    // Missing mode: the select-sync and user-id prompts lead to showRightDialogs
                    // with button type 2.
                    if (syncModi == -1) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Helper.showSelectSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                    @Override
                                    public void neutralClicked(Object object) {
                                        SyncModusController.getInstance(context).setSyncModiKey(file.getFileName(),
                                                (Integer) object, true);
                                        final int syncModi =
                                                SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                                        if (SyncModusController.getInstance(context).getUserId() == null
                                                || SyncModusController.getInstance(context).getUserId().length() == 0) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Helper.showUserIdDialog(context, new DortabexDialogInterface() {
                                                        @Override
                                                        public void positiveClicked(Object object) {
                                                            SyncModusController.getInstance(context)
                                                                    .setUserId((String) object);
                                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_ENTRY_EXPORT, 2);
                                                            } else {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_IMPORT_EXPORT, 2);
                                                            }
                                                        }

                                                        @Override
                                                        public void neutralClicked(Object object) {

                                                        }

                                                        @Override
                                                        public void negativeClicked(Object object) {

                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_ENTRY_EXPORT, 2);
                                            } else {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_IMPORT_EXPORT, 2);
                                            }
                                        }
                                    }

                                    @Override
                                    public void negativeClicked(Object object) {

                                    }

                                    @Override
                                    public void positiveClicked(Object object) {

                                    }
                                });
                            }
                        });
                    } else {
                        int syncModi1 = SyncModusController.getInstance(context).getSyncModi(file.getFileName());

                        AppContext.getInstance().getCurrentBuildersDiaryFileName();
                        SqlManager.getInstance().getDatabaseName();
                        // Repoints the global names at this row's file before the user-id override
                        // below.
                        AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                        SqlManager.getInstance().setDatabaseName(file.getFileName());
                        if (!SqlManager.hasUserId()) {
                            syncModi1 = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                        }
                        if (syncModi1 == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                            // Starts the company sync with Dropbox before the what-to-sync dialog,
                            // under the current diary name without ".bb2".
                            SyncModusController.getInstance(context)
                                    .syncCompaniesWithDropbox(AppContext.getInstance()
                                            .getCurrentBuildersDiaryFileName().replace(".bb2", ""),
                                            (Activity) context);
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Helper.showSelectWhatToSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                        @Override
                                        public void positiveClicked(Object object) {
                                            int typeSelection = 0;
                                            try {
                                                typeSelection = ((int) object);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Selection 0 renames the row to a fresh entry file
                                            // and exports that; other values go to the reports
                                            // list.
                                            if (typeSelection == 0) {
                                                // The last report entry of this diary is handed on
                                                // unchanged to createEntrySyncFile.
                                                Object[] entry = SqlManager.getInstance()
                                                        .getLastBuilderResportIdForDiary(file.getFileName());
                                                DeviceHelper.createEntrySyncFile((Activity) context, file.getFileName(), entry, new DortabexDialogInterface() {
                                                    @Override
                                                    public void positiveClicked(Object object) {
                                                        String newDiaryName = (String) object;
                                                        BuildersDiaryFile newFile =
                                                                arrayList.get(position);
                                                        // Same field copy as in the Dropbox handler, so
                                                        // showWarnMessage can restore the original name
                                                        // after the export event is posted.
                                                        oldDiary = new BuildersDiaryFile();
                                                        oldDiary.setFileName(newFile.getFileName());
                                                        oldDiary.setDiaryName(newFile.getDiaryName());
                                                        oldDiary.setLastModified(newFile.getLastModified());
                                                        oldDiary.setMasterdataFile(newFile.isMasterdataFile());
                                                        oldDiary.setMetadata(newFile.getMetadata());
                                                        oldDiary.setSelected(newFile.getSelected());
                                                        newFile.setDiaryName(newDiaryName);
                                                        newFile.setFileName(newDiaryName);
                                                        newFile.setSelected(true);
                                                        arrayList.set(position, newFile);
                                                        currentPosition = position;
                                                        // The directory-chooser event is posted with the
                                                        // renamed row's file name.
                                                        showWarnMessage(position, 2);
                                                    }

                                                    @Override
                                                    public void neutralClicked(Object object) {

                                                    }

                                                    @Override
                                                    public void negativeClicked(Object object) {

                                                    }
                                                });
                                            } else {
                                                // lastButtonType is not set to 2 here; only the row
                                                // index is kept.
                                                lastPosition = position;
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("syncModus", true);
                                                ((MainActivity) context)
                                                        .switchFragment("BuilderReportsListFragment", bundle);
                                            }
                                        }

                                        @Override
                                        public void neutralClicked(Object object) {

                                        }

                                        @Override
                                        public void negativeClicked(Object object) {

                                        }
                                    });
                                }
                            });
                        } else {
                            // Import/export: the directory chooser is requested at once.
                            currentPosition = position;
                            showWarnMessage(position, 2);
                        }
                    }
                }
            });
            // E-mail, type 3: same flow as directory export except that no company sync with
            // Dropbox is started in any branch.
            mHolder.buttonActionEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int syncModi =
                            SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                    final String oldCurrentDatabasename =
                            AppContext.getInstance().getCurrentBuildersDiaryFileName();
                    String oldDbName = SqlManager.getInstance().getDatabaseName();
                    AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                    SqlManager.getInstance().setDatabaseName(file.getFileName());
                    if (!SqlManager.hasUserId()) {
                        syncModi = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                    }
                    // Missing mode: the select-sync and user-id prompts lead to showRightDialogs
                    // with button type 3.
                    if (syncModi == -1) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Helper.showSelectSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                    @Override
                                    public void neutralClicked(Object object) {
                                        SyncModusController.getInstance(context).setSyncModiKey(file.getFileName(),
                                                (Integer) object, true);
                                        final int syncModi =
                                                SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                                        if (SyncModusController.getInstance(context).getUserId() == null
                                                || SyncModusController.getInstance(context).getUserId().length() == 0) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Helper.showUserIdDialog(context, new DortabexDialogInterface() {
                                                        @Override
                                                        public void positiveClicked(Object object) {
                                                            SyncModusController.getInstance(context)
                                                                    .setUserId((String) object);
                                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_ENTRY_EXPORT, 3);
                                                            } else {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_IMPORT_EXPORT, 3);
                                                            }
                                                        }

                                                        @Override
                                                        public void neutralClicked(Object object) {

                                                        }

                                                        @Override
                                                        public void negativeClicked(Object object) {

                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_ENTRY_EXPORT, 3);
                                            } else {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_IMPORT_EXPORT, 3);
                                            }
                                        }
                                    }

                                    @Override
                                    public void negativeClicked(Object object) {

                                    }

                                    @Override
                                    public void positiveClicked(Object object) {

                                    }
                                });
                            }
                        });
                    } else {
                        int syncModi1 = SyncModusController.getInstance(context).getSyncModi(file.getFileName());

                        AppContext.getInstance().getCurrentBuildersDiaryFileName();
                        SqlManager.getInstance().getDatabaseName();
                        AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                        SqlManager.getInstance().setDatabaseName(file.getFileName());
                        if (!SqlManager.hasUserId()) {
                            syncModi1 = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                        }
                        // Entry export asks what to sync before any e-mail event is posted.
                        if (syncModi1 == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Helper.showSelectWhatToSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                        @Override
                                        public void positiveClicked(Object object) {
                                            // A failed cast leaves 0 here as well, which selects
                                            // the entry-file path.
                                            int typeSelection = 0;
                                            try {
                                                typeSelection = ((int) object);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (typeSelection == 0) {
                                                // The last report entry of this diary is handed on
                                                // unchanged to createEntrySyncFile.
                                                Object[] entry = SqlManager.getInstance()
                                                        .getLastBuilderResportIdForDiary(file.getFileName());
                                                DeviceHelper.createEntrySyncFile((Activity) context, file.getFileName(), entry, new DortabexDialogInterface() {
                                                    @Override
                                                    public void positiveClicked(Object object) {
                                                        String newDiaryName = (String) object;
                                                        BuildersDiaryFile newFile =
                                                                arrayList.get(position);
                                                        // Field copy of the row before the rename, used by
                                                        // showWarnMessage to repoint the global names
                                                        // afterwards.
                                                        oldDiary = new BuildersDiaryFile();
                                                        oldDiary.setFileName(newFile.getFileName());
                                                        oldDiary.setDiaryName(newFile.getDiaryName());
                                                        oldDiary.setLastModified(newFile.getLastModified());
                                                        oldDiary.setMasterdataFile(newFile.isMasterdataFile());
                                                        oldDiary.setMetadata(newFile.getMetadata());
                                                        oldDiary.setSelected(newFile.getSelected());
                                                        newFile.setDiaryName(newDiaryName);
                                                        newFile.setFileName(newDiaryName);
                                                        newFile.setSelected(true);
                                                        arrayList.set(position, newFile);
                                                        currentPosition = position;
                                                        // The e-mail event carries the renamed row's file
                                                        // name.
                                                        showWarnMessage(position, 3);
                                                    }

                                                    @Override
                                                    public void neutralClicked(Object object) {

                                                    }

                                                    @Override
                                                    public void negativeClicked(Object object) {

                                                    }
                                                });
                                            } else {
                                                // Only the position is remembered; lastButtonType is
                                                // not set to 3.
                                                lastPosition = position;
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("syncModus", true);
                                                ((MainActivity) context)
                                                        .switchFragment("BuilderReportsListFragment", bundle);
                                            }
                                        }

                                        @Override
                                        public void neutralClicked(Object object) {

                                        }

                                        @Override
                                        public void negativeClicked(Object object) {

                                        }
                                    });
                                }
                            });
                        } else {
                            // Import/export: the e-mail event is posted at once.
                            currentPosition = position;
                            showWarnMessage(position, 3);
                        }
                    }
                }
            });
            // Google Drive upload, type 4: it shares the "disabled" check and the up-front company
            // sync of the Dropbox button.
            mHolder.buttonActionGDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase("disabled")) {
                        Helper.showDisabledDialog(context);
                        return;
                    }
                    final String oldCurrentDatabasename =
                            AppContext.getInstance().getCurrentBuildersDiaryFileName();
                    String oldDbName = SqlManager.getInstance().getDatabaseName();
                    AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                    // As for Dropbox, the global names are repointed before the mode is read.
                    SqlManager.getInstance().setDatabaseName(file.getFileName());
                    int syncModi =
                            SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                    if (!SqlManager.hasUserId()) {
                        syncModi = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                    }
                    // Company sync with Dropbox, started before any dialog when a user id exists
                    // and the mode is entry export.
                    if (SqlManager.getInstance().hasUserId() &&
                            syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                        String diaryName =
                                AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", "");
                        SyncModusController.getInstance(context).syncCompaniesWithDropbox(diaryName, (Activity) context);
                    }
                    // Missing mode: the prompts lead to showRightDialogs with button type 4.
                    if (syncModi == -1) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Helper.showSelectSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                    @Override
                                    public void neutralClicked(Object object) {
                                        SyncModusController.getInstance(context).setSyncModiKey(file.getFileName(),
                                                (Integer) object, true);
                                        final int syncModi =
                                                SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                                        if (SyncModusController.getInstance(context).getUserId() == null
                                                || SyncModusController.getInstance(context).getUserId().length() == 0) {
                                            ((Activity) context).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Helper.showUserIdDialog(context, new DortabexDialogInterface() {
                                                        @Override
                                                        public void positiveClicked(Object object) {
                                                            SyncModusController.getInstance(context)
                                                                    .setUserId((String) object);
                                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_ENTRY_EXPORT, 4);
                                                            } else {
                                                                showRightDialogs(file, position,
                                                                        SyncModusController.SYNC_MODI_IMPORT_EXPORT, 4);
                                                            }
                                                        }

                                                        @Override
                                                        public void neutralClicked(Object object) {

                                                        }

                                                        @Override
                                                        public void negativeClicked(Object object) {

                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_ENTRY_EXPORT, 4);
                                            } else {
                                                showRightDialogs(file, position, SyncModusController.SYNC_MODI_IMPORT_EXPORT, 4);
                                            }
                                        }
                                    }

                                    @Override
                                    public void negativeClicked(Object object) {

                                    }

                                    @Override
                                    public void positiveClicked(Object object) {

                                    }
                                });
                            }
                        });
                    } else {
                        // Stored mode: the names are set again and the user-id override reapplied
                        // before the path is chosen.
                        int syncModi1 = SyncModusController.getInstance(context).getSyncModi(file.getFileName());
                        AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getFileName());
                        SqlManager.getInstance().setDatabaseName(file.getFileName());
                        if (!SqlManager.hasUserId()) {
                            syncModi1 = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                        }
                        // Entry export shows the what-to-sync dialog; other modes go to the
                        // field-copy path below.
                        if (syncModi1 == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Helper.showSelectWhatToSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                                        @Override
                                        public void positiveClicked(Object object) {
                                            int typeSelection = 0;
                                            try {
                                                typeSelection = ((int) object);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (typeSelection == 0) {
                                                // The last report entry of this diary is handed on
                                                // unchanged to createEntrySyncFile.
                                                Object[] entry = SqlManager.getInstance()
                                                        .getLastBuilderResportIdForDiary(file.getFileName());
                                                DeviceHelper.createEntrySyncFile((Activity) context, file.getFileName(), entry, new DortabexDialogInterface() {
                                                    @Override
                                                    public void positiveClicked(Object object) {
                                                        String newDiaryName = (String) object;
                                                        BuildersDiaryFile newFile =
                                                                arrayList.get(position);
                                                        // Field copy of the row before the rename, consumed
                                                        // by showWarnMessage after the upload starts.
                                                        oldDiary = new BuildersDiaryFile();
                                                        oldDiary.setFileName(newFile.getFileName());
                                                        oldDiary.setDiaryName(newFile.getDiaryName());
                                                        oldDiary.setLastModified(newFile.getLastModified());
                                                        oldDiary.setMasterdataFile(newFile.isMasterdataFile());
                                                        oldDiary.setMetadata(newFile.getMetadata());
                                                        oldDiary.setSelected(newFile.getSelected());
                                                        newFile.setDiaryName(newDiaryName);
                                                        newFile.setFileName(newDiaryName);
                                                        newFile.setSelected(true);
                                                        arrayList.set(position, newFile);
                                                        currentPosition = position;
                                                        // The Drive upload uses the renamed row's file name.
                                                        showWarnMessage(position, 4);
                                                    }

                                                    @Override
                                                    public void neutralClicked(Object object) {

                                                    }

                                                    @Override
                                                    public void negativeClicked(Object object) {

                                                    }
                                                });
                                            } else {
                                                // Only the position is remembered; lastButtonType is
                                                // not set to 4.
                                                lastPosition = position;
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("syncModus", true);
                                                ((MainActivity) context)
                                                        .switchFragment("BuilderReportsListFragment", bundle);
                                            }
                                        }

                                        @Override
                                        public void neutralClicked(Object object) {

                                        }

                                        @Override
                                        public void negativeClicked(Object object) {

                                        }
                                    });
                                }
                            });
                        } else {
                            // Unlike the other three buttons, the import/export path here also
                            // copies the unrenamed row, so after the upload starts showWarnMessage
                            // points the global names at this row's own file name and clears the
                            // copy.
                            BuildersDiaryFile newFile =
                                    arrayList.get(position);
                            oldDiary = new BuildersDiaryFile();
                            oldDiary.setFileName(newFile.getFileName());
                            oldDiary.setDiaryName(newFile.getDiaryName());
                            oldDiary.setLastModified(newFile.getLastModified());
                            oldDiary.setMasterdataFile(newFile.isMasterdataFile());
                            oldDiary.setMetadata(newFile.getMetadata());
                            oldDiary.setSelected(newFile.getSelected());
                            currentPosition = position;
                            showWarnMessage(position, 4);
                        }
                    }
                }
            });

            // Runs after the listeners are attached, so whatever it sets on the Dropbox and Drive
            // buttons is not overwritten by the bindings above.
            Helper.setButtonsBasedOnCurrentCloud(context, mHolder.buttonAction,
                    mHolder.buttonActionGDrive);
        } else if (fileLocation == FILE_LOCATION.DROPBOX) {
            // Dropbox rows keep only the main button, now showing a download icon.
            mHolder.buttonActionAlt.setVisibility(View.GONE);
            mHolder.buttonActionEmail.setVisibility(View.GONE);
            mHolder.buttonActionGDrive.setVisibility(View.GONE);
            mHolder.buttonAction.setImageResource(R.drawable.baseline_cloud_download_black_24);
            mHolder.buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks the row up again at click time, shadowing the file captured during
                    // binding.
                    final BuildersDiaryFile file =
                            (BuildersDiaryFile) getItem(position);
                    // Only a diary that already exists locally, is not flagged as masterdata and
                    // has no ".mdd" in its name asks before overwriting; everything else goes to
                    // the download without a prompt.
                    if (DeviceHelper.diaryExists(file.getFileName())
                            && !file.isMasterdataFile() && !file.getFileName().contains(".mdd")) {
                        final String fileName = file.getFileName();
                        // The file name fills the placeholder of the localized overwrite message.
                        String msg = String.format(
                                context.getString(R.string.msg_file_x_exists_overwrite), fileName);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.info);
                        builder.setMessage(msg);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Masterdata files are refused when the matching ".bb2" diary
                                    // is in import/export mode; for example "site.mdd" is checked
                                    // under "site.bb2".
                                    if (file.getFileName().contains(".mdd")) {
                                        String fileBBName = file.getFileName().replace(".mdd", ".bb2");
                                        int syncModi = SyncModusController.getInstance(context).getSyncModi(fileBBName);
                                        if (syncModi == SyncModusController.SYNC_MODI_IMPORT_EXPORT) {
                                            try {
                                                // AppMsg style with an 8000 ms display time and the
                                                // library's alert color.
                                                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                                AppMsg.makeText(((Activity) context),
                                                        context.getString(R.string.msg_sync_wrong_export_mode), style).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // The download is posted as an event carrying the
                                            // Dropbox metadata, the file name and the masterdata
                                            // flag; a subscriber carries it out.
                                            EventBus.getDefault().post(new Event.DbDownloadFileEvent(file.getMetadata(), file.getFileName(), file.isMasterdataFile()));
                                        }
                                    } else {
                                        EventBus.getDefault().post(new Event.DbDownloadFileEvent(file.getMetadata(), file.getFileName(), file.isMasterdataFile()));
                                    }
                                } catch (Exception e) {
                                    // Any exception while checking the mode or posting is printed
                                    // and the click ends there.
                                    e.printStackTrace();
                                }
                            }
                        });
                        // "No" only closes the dialog.
                        builder.setNegativeButton(R.string.no, null);
                        builder.show();
                    } else {
                        // No conflict: the same masterdata check and download event, without
                        // confirmation.
                        try {
                            if (file.getFileName().contains(".mdd")) {
                                String fileBBName = file.getFileName().replace(".mdd", ".bb2");
                                int syncModi = SyncModusController.getInstance(context).getSyncModi(fileBBName);
                                if (syncModi == SyncModusController.SYNC_MODI_IMPORT_EXPORT) {
                                    try {
                                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                        AppMsg.makeText(((Activity) context),
                                                context.getString(R.string.msg_sync_wrong_export_mode), style).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    EventBus.getDefault().post(new Event.DbDownloadFileEvent(file.getMetadata(), file.getFileName(), file.isMasterdataFile()));
                                }
                            } else {
                                EventBus.getDefault().post(new Event.DbDownloadFileEvent(file.getMetadata(), file.getFileName(), file.isMasterdataFile()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (fileLocation == FILE_LOCATION.SDCARD) {
            // SD-card rows get the download icon and an import listener; the other three buttons
            // are hidden after binding.
            mHolder.buttonAction.setImageResource(R.drawable.baseline_cloud_download_black_24);
            mHolder.buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final BuildersDiaryFile file =
                            (BuildersDiaryFile) getItem(position);
                    // Marks any ".mdd" file as masterdata on the list item itself before the
                    // import event carries it, so the flag stays set on that row.
                    if (file.getFileName().contains(".mdd")) {
                        file.setMasterdataFile(true);
                    }
                    // As for Dropbox downloads, a masterdata file whose ".bb2" diary is in
                    // import/export mode is refused with an alert.
                    if (file.getFileName().contains(".mdd")) {
                        String fileBBName = file.getFileName().replace(".mdd", ".bb2");
                        int syncModi = SyncModusController.getInstance(context).getSyncModi(fileBBName);
                        if (syncModi == SyncModusController.SYNC_MODI_IMPORT_EXPORT) {
                            try {
                                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                AppMsg.makeText(((Activity) context),
                                        context.getString(R.string.msg_sync_wrong_export_mode), style).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The import itself is done by the subscriber of this event.
                            EventBus.getDefault().post(new Event.ImportBuildersDiaryFileEvent(file));
                        }
                    } else {
                        EventBus.getDefault().post(new Event.ImportBuildersDiaryFileEvent(file));
                    }
                }
            });
            mHolder.buttonActionAlt.setVisibility(View.GONE);
            mHolder.buttonActionEmail.setVisibility(View.GONE);
            mHolder.buttonActionGDrive.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Shared continuation once the mode and user id are settled through the prompts: entry export
     * asks what to sync and may rename the row before calling showWarnMessage with the given
     * button type, while any other mode calls showWarnMessage at once.
     */
    private void showRightDialogs(final BuildersDiaryFile file, final int position, final int syncModi, final int buttonType) {
        if (syncModi == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Helper.showSelectWhatToSyncDialog(context, file.getDiaryName(), new DortabexDialogInterface() {
                        @Override
                        public void positiveClicked(Object object) {
                            int typeSelection = 0;
                            try {
                                // A null or non-Integer object makes the cast throw; typeSelection
                                // then stays 0 and the entry-file path is taken.
                                typeSelection = ((int) object);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (typeSelection == 0) {
                                Object[] entry = SqlManager.getInstance()
                                        .getLastBuilderResportIdForDiary(file.getFileName());
                                // Only the positive callback continues; it receives the new diary
                                // name as a String.
                                DeviceHelper.createEntrySyncFile((Activity) context, file.getFileName(), entry, new DortabexDialogInterface() {
                                    @Override
                                    public void positiveClicked(Object object) {
                                        String newDiaryName = (String) object;
                                        BuildersDiaryFile newFile =
                                                arrayList.get(position);
                                        // Field copy of the row before the rename, consumed by
                                        // showWarnMessage after the action is dispatched.
                                        oldDiary = new BuildersDiaryFile();
                                        oldDiary.setFileName(newFile.getFileName());
                                        oldDiary.setDiaryName(newFile.getDiaryName());
                                        oldDiary.setLastModified(newFile.getLastModified());
                                        oldDiary.setMasterdataFile(newFile.isMasterdataFile());
                                        oldDiary.setMetadata(newFile.getMetadata());
                                        oldDiary.setSelected(newFile.getSelected());
                                        newFile.setDiaryName(newDiaryName);
                                        newFile.setFileName(newDiaryName);
                                        newFile.setSelected(true);
                                        arrayList.set(position, newFile);
                                        currentPosition = position;
                                        showWarnMessage(position, buttonType);
                                    }

                                    @Override
                                    public void neutralClicked(Object object) {

                                    }

                                    @Override
                                    public void negativeClicked(Object object) {

                                    }
                                });
                            } else {
                                // Unlike the inline handlers in getView, this path records both
                                // the row and the button type before switching to the reports
                                // list.
                                lastPosition = position;
                                lastButtonType = buttonType;
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("syncModus", true);
                                ((MainActivity) context)
                                        .switchFragment("BuilderReportsListFragment", bundle);
                            }
                        }

                        @Override
                        public void neutralClicked(Object object) {

                        }

                        @Override
                        public void negativeClicked(Object object) {

                        }
                    });
                }
            });
        } else {
            currentPosition = position;
            showWarnMessage(position, buttonType);
        }
    }

    // type: 1 = Dropbox upload, 2 = directory export, 3 = e-mail, 4 = Google Drive upload
    private void showWarnMessage(final int position, int type) {
        // Read before the names are reset below; the click handlers set it to the row's file name
        // when the button was pressed.
        String dbName = SqlManager.getInstance().getDatabaseName();
        String fileName = null;
        // The row is read by position, and fileName keeps its name from before any ".bed" rename
        // below.
        final BuildersDiaryFile newFile = (BuildersDiaryFile) arrayList.get(position);
        if (newFile != null) {
            fileName = newFile.getFileName();
        }
        // When the selected database is a ".bed" file the row takes that name; for example
        // "site.bed" gives file name "site.bed" and diary name "site".
        if (dbName.contains(".bed")) {
            newFile.setFileName(dbName);
            newFile.setDiaryName(dbName.replace(".bed", ""));
        }
        this.type = type;
        // The globals point at the name saved above, that is from before the ".bed" rename, while
        // the actions below use the row's current name.
        SqlManager.getInstance().setDatabaseName(fileName);
        AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName);
        if (this.type == 1) {
            // A missing Dropbox client is initialized first, and the upload call follows in the
            // same method.
            if (DropboxV2Helper.getInstance().getDbClient() == null) {
                DropboxV2Helper.getInstance().initDropbox(((Activity) context), true);
            }
            // The local file is looked up under the row's current name in the diaries directory;
            // dbName goes to the helper as the third argument.
            File fileToUpload = new File(DeviceHelper.getDiariesDirectoryPath(), newFile.getFileName());
            DropboxV2Helper.getInstance().uploadFile(newFile.getFileName(), fileToUpload.getPath(), dbName);
        }
        if (this.type == 2) {
            // Only the file name is passed; the subscriber asks for the target directory.
            EventBus.getDefault().post(new Event.RequestDirectoryChooserEvent(newFile.getFileName()));
        }
        if (this.type == 3) {
            // The subscriber sends the named file by e-mail.
            EventBus.getDefault().post(new Event.SendFileViaEmailEvent(newFile.getFileName()));
        }
        if (this.type == 4) {
            // Logged in: upload now; otherwise a ready listener is set on MainActivity before
            // initGoogleDrive is called, and it stops the refresh animation and uploads once the
            // connection is ready.
            if (GoogleDriveHelper.getInstance().isLoggedIn()) {
                uploadElement(newFile);
            } else {
                ((MainActivity) context).setCurrentOnReadyListener(new DriveConnector.OnReadyListener() {
                    @Override
                    public void onReady(DriveConnector connector) {
                        ((MainActivity) context).stopRefreshAnimation();
                        // The listener holds the final newFile reference, so it uploads that
                        // object even if the list row has been swapped back below by then.
                        uploadElement(newFile);
                    }
                });

                GoogleDriveHelper.getInstance().initGoogleDrive(((Activity) context), null, true);
            }
        }
        // A snapshot is used once: the global names are pointed at its file, and it is then
        // cleared so later calls for other rows do not reuse it.
        if (oldDiary != null) {
            SqlManager.getInstance().setDatabaseName(oldDiary.getFileName());
            AppContext.getInstance().setCurrentBuildersDiaryFileName(oldDiary.getFileName());
            // Trace for a ".bed" database: dbName "site.bed" renames the row to "site.bed", the
            // action uses that name, then the row is replaced by the copy and the global names go
            // to the copy's file name.
            if (newFile.getFileName().contains(".bed")) {
                arrayList.set(position, oldDiary);
            }
            oldDiary = null;
        }
        // Redraws so any rename or swap above shows in the list.
        notifyDataSetChanged();
    }

    /**
     * Uploads the named file from the diaries directory to Google Drive as
     * application/octet-stream; success and failure each show an 8-second AppMsg and stop the
     * refresh animation on the UI thread.
     */
    private void uploadElement(BuildersDiaryFile newFile) {
        try {
            File fileToUpload = new File(DeviceHelper.getDiariesDirectoryPath(), newFile.getFileName());
            // A missing file throws FileNotFoundException here, before the refresh animation
            // starts; the catch below prints it and stops the animation.
            FileInputStream iS = new FileInputStream(fileToUpload);
            InputStreamContent stream = new InputStreamContent("application/octet-stream", iS);
            ((MainActivity) context).startRefreshAnimation(R.string.empty_string);
            GoogleDriveHelper.getInstance().uploadFile(newFile.getFileName(), "application/octet-stream", stream, new OnSuccessListener() {
                @Override
                public void onSuccess(Object object) {
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success uses the library's info color; failure below uses the alert
                            // color.
                            AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
                            AppMsg.makeText(((Activity) context),
                                    context.getString(R.string.msg_uploaded_file_successfully), style).show();
                            ((MainActivity) context).stopRefreshAnimation();
                        }
                    });
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                            AppMsg.makeText(((Activity) context),
                                    context.getString(R.string.msg_uploaded_file_failed), style).show();
                            ((MainActivity) context).stopRefreshAnimation();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Any exception while opening the file or starting the upload is printed and the
            // animation stopped.
            e.printStackTrace();
            ((MainActivity) context).stopRefreshAnimation();
        }
    }

    /**
     * Caches a row's views so getView skips findViewById on recycled rows; file holds the row most
     * recently bound to it.
     */
    static class ViewHolder {
        public TextView textFileName;
        public TextView textFileDate;
        public ImageButton buttonAction;
        public ImageButton buttonActionAlt;
        public ImageButton buttonActionGDrive;
        public ImageButton buttonActionEmail;
        public BuildersDiaryFile file;
    }
}
