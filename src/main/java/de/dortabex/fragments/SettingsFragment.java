/*
 * Builds the settings screen as one flat list of category headers and tappable or label rows, and
 * reacts to taps by list position. fillAdapter is the single place rows are created, and
 * onListItemClick relies on its exact order, so both must change together. Database and
 * text-suggestion resets are requested over EventBus and confirmed back through onEvent. Cloud
 * linking goes through the Dropbox and Google Drive helpers, and the chosen sync cloud is kept in
 * the "syncCloud" preference. After any change that alters a row label, refresh rebuilds the whole
 * list.
 */
package de.dortabex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.devspark.appmsg.AppMsg;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.adapters.SettingsAdapter;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.cloud.dropbox.DropboxV2Helper;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.GoogleDriveHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.models.Event;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.multiplerowtypelistview.SettingsCategoryRow;
import de.dortabex.ui.multiplerowtypelistview.SettingsStandardLabelRow;
import de.dortabex.ui.multiplerowtypelistview.SettingsStandardSelectableRow;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends ListFragment {
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private static final String ACCOUNT_PREFS_NAME = "de.dortabex";

    private SettingsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance survives configuration changes, so onCreate and onDestroy run once
        // per fragment, which keeps the EventBus register here paired with the unregister in
        // onDestroy.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.settings);
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Rows are rebuilt every time a view is created, so labels such as the database size and
        // the Drive link state reflect the moment the screen is shown.
        fillAdapter();

        return view;
    }

    /**
     * Creates a fresh adapter on each call and installs it, dropping the previous one. Row indices
     * are 0 database header, 1 reset database, 2 size, 3 text suggestion header, 4 reset
     * suggestions, 5 company header, 6 output format, 7 photo header, 8 photo size, 9 user id
     * header, 10 user id change, 11 Dropbox header, 12 Dropbox unlink, 13 Drive header, 14 Drive
     * link or unlink, 15 sync cloud header, 16 sync cloud choice. Inserting a row shifts every
     * later case in onListItemClick.
     */
    private void fillAdapter () {
        List rows = new ArrayList<>();
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.database)));
        rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.reset_database)));
        // The size is read once here from the current diary file in the diaries directory and only
        // updates when fillAdapter runs again.
        rows.add(new SettingsStandardLabelRow(LayoutInflater.from(getActivity()), getString(R.string.size),
                DeviceHelper.getDatabaseSize(DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + AppContext.getInstance().getCurrentBuildersDiaryFileName())));
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.text_suggestion)));
        rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.reset_text_suggestion)));
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.company_data)));
        rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.edit_outputformat)));
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.settings_photo)));
        rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.settings_photo_size)));
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.settings_user_id)));
        rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.settings_user_id_change)));
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.dropbox)));
        rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.settings_dropbox_unlink)));
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.googleDrive)));
        // Only the label differs between the two branches; the row stays at index 14, and
        // onListItemClick checks the login state again instead of reading the label.
        if (!GoogleDriveHelper.getInstance().isLoggedIn()) {
            rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.settings_googleDrive_link)));
        } else {
            rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()), getString(R.string.settings_googleDrive_unlink)));
        }
        rows.add(new SettingsCategoryRow(LayoutInflater.from(getActivity()), getString(R.string.cloudToSync)));
        // An empty "syncCloud" value or "dropbox" in any case shows "Dropbox". Any other stored
        // value, such as "google drive" saved by row 16, shows "Google Drive".
        rows.add(new SettingsStandardSelectableRow(LayoutInflater.from(getActivity()),
                ((!SharedPreference.getInstance().getStringPreference("syncCloud").isEmpty() && !SharedPreference.getInstance().getStringPreference("syncCloud").equalsIgnoreCase("dropbox")) ? "Google Drive" : "Dropbox")));

        adapter = new SettingsAdapter();
        adapter.addItems(rows);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);


        // Positions are the row indices built in fillAdapter; header and label rows (0, 2, 3, 5,
        // 7, 9, 11, 13, 15) have no case and do nothing.
        switch (position) {
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                //Title
                builder.setTitle(R.string.info);
                builder.setMessage(R.string.msg_reset_database);

                //Buttons
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The reset itself happens in an EventBus subscriber; its result comes
                        // back as ResetDatabaseFinishedEvent in onEvent.
                        EventBus.getDefault().post(new Event.RequestResetDatabaseEvent());
                    }
                });
                // A null listener just dismisses the dialog without posting anything.
                builder.setNegativeButton(R.string.no, null);

                builder.show();
                break;
            }

            case 4: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                //Title
                builder.setTitle(R.string.info);
                builder.setMessage(R.string.msg_reset_text_suggestion);

                //Buttons
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new Event.RequestResetAutoCompleterEvent());
                    }
                });
                builder.setNegativeButton(R.string.no, null);

                builder.show();
                break;
            }

            case 6: {
                CompanyOutputFormatDialogFragment companyOutputFormatDialogFragment = new CompanyOutputFormatDialogFragment();
                companyOutputFormatDialogFragment.show(getFragmentManager(), companyOutputFormatDialogFragment.getClass().getSimpleName());
                break;
            }

            case 8: {
                PhotoResolutionDialogFragment photoResolutionDialogFragment = new PhotoResolutionDialogFragment();
                photoResolutionDialogFragment.show(getFragmentManager(), photoResolutionDialogFragment.getClass().getSimpleName());
                break;
            }
            case 10: {
                // The returned instance is not kept; only the static hasUserId result picks the
                // branch.
                SqlManager.getInstance();
                if (SqlManager.hasUserId()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Helper.showUserIdDialog(getActivity(), new DortabexDialogInterface() {
                                @Override
                                public void positiveClicked(Object param) {

                                    String userId = (String) param;
                                    // A null result from the dialog leaves the stored user id
                                    // unchanged.
                                    if (userId != null) {
                                        SyncModusController.getInstance(getActivity()).setUserId(userId);
                                    }
                                }

                                @Override
                                public void negativeClicked(Object param) {
                                }

                                @Override
                                public void neutralClicked(Object param) {

                                }
                            });
                        }
                    });
            } else {//Dropbox unlink
                    // With no user id, this branch clears the Dropbox client and the stored access
                    // token and shows the unlinked notice, the same steps as row 12.
                    DropboxV2Helper.getInstance().setDbClient(null);
                    this.getActivity().getSharedPreferences("dropbox-v2-dortabex", 0).edit().putString("access-token", null).apply();
                    AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
                    AppMsg.makeText(getActivity(), R.string.settings_dropbox_unlinked, style).show();
                }
                break;
            }
            case 12: {
                SqlManager.getInstance();

                // Without a user id, tapping this row does nothing and shows no message.
                if (SqlManager.hasUserId()) {
                    DropboxV2Helper.getInstance().setDbClient(null);
                    this.getActivity().getSharedPreferences("dropbox-v2-dortabex", 0).edit().putString("access-token", null).apply();
                    AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
                    AppMsg.makeText(getActivity(), R.string.settings_dropbox_unlinked, style).show();
                }
                break;
            }
            case 14: {
                if (GoogleDriveHelper.getInstance().isLoggedIn()) {
                    // After signing out, refresh rebuilds the rows so row 14 switches to the link
                    // label.
                    GoogleDriveHelper.getInstance().signOut();
                    AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
                    AppMsg.makeText(getActivity(), R.string.settings_googleDrive_unlinked, style).show();

                    //Refresh
                    refresh();
                } else {//Google drive link
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.info);
                    builder.setView(R.layout.alert_gdrive_hint);

                    // The hint cannot be dismissed with back; only OK closes it, and OK starts the
                    // link flow.
                    builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DriveConnector.OnReadyListener onReadyListener = new DriveConnector.OnReadyListener() {
                                @Override
                                public void onReady(DriveConnector driveConnector) {
                                    // onReady may arrive after the fragment was detached, in which
                                    // case getActivity is null and the notice and refresh are
                                    // skipped.
                                    final MainActivity activity = (MainActivity) getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
                                                AppMsg.makeText(activity, R.string.settings_googleDrive_linked, style).show();

                                                //Refresh
                                                refresh();
                                                // The listener is cleared only after a successful
                                                // link, so MainActivity keeps it until then.
                                                activity.setCurrentOnReadyListener(null);
                                            }
                                        });
                                    }
                                }
                            };

                            ((MainActivity) getActivity()).setCurrentOnReadyListener(onReadyListener);
                            GoogleDriveHelper.getInstance().initGoogleDrive(getActivity(), onReadyListener, true);
                        }
                    });
                    builder.create().show();
                }
                break;
            }
            case 16:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.cloudToSync)
                        .setMessage(R.string.cloudToSyncDesc)
                        .setPositiveButton(R.string.googleDrive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The stored value is what the check in fillAdapter compares
                                // against, and refresh rebuilds the rows so row 16 shows the new
                                // choice.
                                SharedPreference.getInstance().savePreference("syncCloud", "google drive");
                                refresh();
                            }
                        })
                        .setNegativeButton(R.string.dropbox, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreference.getInstance().savePreference("syncCloud", "dropbox");
                                refresh();
                            }
                        })
                        .show();

                break;
        }
    }



    /**
     * EventBus delivers every posted event type to this one method, so each branch filters with
     * instanceof and ignores everything else.
     */
    public void onEvent(Object event) {

        if (event instanceof Event.ResetDatabaseFinishedEvent) {
            if (!((Event.ResetDatabaseFinishedEvent) event).success) {
                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_reset_database), style).show();
            } else {
                // A successful reset rebuilds the rows so the size label reads the new database
                // size.
                fillAdapter();
            }
        }
    }

    /**
     * Safe to call from callbacks on other threads: the rebuild is posted to the UI thread and
     * skipped when the fragment has no activity.
     */
    private void refresh () {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillAdapter();
                    if (adapter != null) {
                        // notifyDataSetChanged acts on the adapter that fillAdapter has just
                        // installed.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
