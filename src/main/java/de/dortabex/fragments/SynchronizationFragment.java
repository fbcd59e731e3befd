/*
 * Lists builders' diary files either from the local diaries directory or from a Dropbox app
 * folder, and lets a tap upload a local file or download a remote one. The Dropbox session is
 * built in onCreate from saved access keys, and onResume completes a pending sign-in and saves the
 * new keys. Uploads, downloads and remote listings are posted as EventBus requests, and their
 * responses return through onEvent. The navigation event switches fileLocation, which decides both
 * where reloadData reads files from and what a tap does. The files list is shared with the
 * adapter, so the fragment fills it in place instead of creating a new one.
 */
package de.dortabex.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.devspark.appmsg.AppMsg;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.adapters.SynchronizationAdapter;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.Event;
import de.dortabex.ui.custom.CustomProgressHud;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class SynchronizationFragment extends Fragment {
    /**
     * The session is limited to the app's own Dropbox folder rather than the whole account.
     */
    final static private Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    final static private String ACCOUNT_PREFS_NAME = "de.dortabex";
    final static private String ACCESS_KEY_NAME = "ACCESS_KEY";
    final static private String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private String APP_KEY;
    private String APP_SECRET;
    private ListView list;

    private TextView textEmpty;

    private DropboxAPI<AndroidAuthSession> dbApi;

    private SynchronizationAdapter adapter;

    /**
     * Starts as LOCAL, so the first load and the first taps work on device files until a
     * navigation event switches to DROPBOX.
     */
    private FILE_LOCATION fileLocation;

    /**
     * This same list object is passed to the adapter in onCreate; replacing it with a new list
     * would disconnect it from the adapter.
     */
    private ArrayList<BuildersDiaryFile> files;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        setHasOptionsMenu(true);
        // Because the instance is retained, the Dropbox session, files and adapter survive view
        // recreation, and onCreateView reuses them.
        setRetainInstance(true);

        fileLocation = FILE_LOCATION.LOCAL;

        files = new ArrayList<>();

        // The Dropbox client uses the access keys that onResume stored after an earlier sign-in.
        APP_KEY = getString(R.string.db_app_key);
        APP_SECRET = getString(R.string.db_app_secret);
        SharedPreferences preferences = AppContext.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        String key = preferences.getString(ACCESS_KEY_NAME, null);
        String secret = preferences.getString(ACCESS_SECRET_NAME, null);
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        dbApi = new DropboxAPI<AndroidAuthSession>(key != null && secret != null
                ? new AndroidAuthSession(appKeyPair, ACCESS_TYPE, new AccessTokenPair(key, secret))
                : new AndroidAuthSession(appKeyPair, ACCESS_TYPE));

        // The adapter holds files itself, so reloadData and onEvent fill the list in place.
        adapter = new SynchronizationAdapter(getActivity(), files, TabSynchronizationFragment.FILE_LOCATION.LOCAL, dbApi);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AndroidAuthSession session = dbApi.getSession();

        // This is true only when returning from a Dropbox sign-in flow. finishAuthentication must
        // run before the token pair is read, and the stored keys let the next onCreate build an
        // already authorized session.
        if (session.authenticationSuccessful()) {
            try {
                session.finishAuthentication();

                TokenPair tokenPair = session.getAccessTokenPair();
                storeKeys(tokenPair.key, tokenPair.secret);
            } catch (IllegalStateException e) {
                // The exception's localized message is appended directly after the localized
                // prefix.
                String msg = getString(R.string.msg_could_not_authenticate_with_dropbox) + e.getLocalizedMessage();
                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                AppMsg.makeText(getActivity(), msg, style).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_synchronization, container, false);
        getActivity().setTitle(R.string.synchronization);

        list = (ListView) view.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BuildersDiaryFile file = (BuildersDiaryFile) adapter.getItem(position);
                if (fileLocation == FILE_LOCATION.LOCAL) {
                    // upload
                    File toUpload = new File(DeviceHelper.getDiariesDirectoryPath(), file.getFileName());
                    // The file is resolved by name inside the diaries directory; the outcome
                    // arrives later as DbUploadFileResponseEvent in onEvent.
                    EventBus.getDefault().post(new Event.DbUploadFileEvent(dbApi, toUpload));
                } else {
                    // A remote file whose name already exists locally is downloaded only after the
                    // user confirms the overwrite; otherwise the download request is posted
                    // straight away.
                    if (DeviceHelper.diaryExists(file.getFileName())) {
                        String msg = String.format(getResources().getString(R.string.msg_file_x_exists_overwrite), file.getFileName());

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        //Title
                        builder.setTitle(R.string.info);
                        builder.setMessage(msg);

                        //Buttons
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If building the request throws, the stack trace is printed and
                                // no download request is posted.
                                try {
                                    EventBus.getDefault().post(new Event.DbDownloadFileEvent(file.getMetadata(), file.getFileName(), file.isMasterdataFile()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.no, null);

                        builder.show();
                    } else {
                        try {
                            EventBus.getDefault().post(new Event.DbDownloadFileEvent(file.getMetadata(), file.getFileName(), file.isMasterdataFile()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // download
                }
            }
        });

        // textEmpty must be assigned before reloadData runs, because reloadData changes its
        // visibility.
        textEmpty = (TextView) view.findViewById(android.R.id.empty);
        // Only an empty list triggers a load, so recreating the view of the retained fragment
        // keeps the files it already has.
        if (files.size() == 0) {
            reloadData();
        }
        if (adapter.getCount() > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_synchronization, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_refresh) {
                reloadData();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Clears both the shared list and the adapter first, so stale entries from the other location
     * never remain. Local files load synchronously between showing and hiding the progress
     * display. Remote files are only requested here and are appended later when
     * DbRequestFilesResponseEvent arrives.
     */
    private void reloadData () {
        files.clear();
        adapter.clearAll();

        if (fileLocation == FILE_LOCATION.LOCAL) {
            startRefreshAnimation(R.string.empty_string);
            files.addAll(DeviceHelper.getDiaries());

            if (adapter.getCount() > 0) {
                textEmpty.setVisibility(View.GONE);
            } else {
                textEmpty.setVisibility(View.VISIBLE);
            }

            stopRefreshAnimation();
        } else {
            EventBus.getDefault().post(new Event.DbRequestFilesEvent(dbApi));
        }
    }

    /**
     * commit writes synchronously, and the key names match the ones onCreate reads back when
     * building the session.
     */
    private void storeKeys(String key, String secret) {
        SharedPreferences preferences = AppContext.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ACCESS_KEY_NAME, key);
        editor.putString(ACCESS_SECRET_NAME, secret);
        editor.commit();
    }

    /**
     * message is a string resource id, resolved here before it is handed to the progress display.
     */
    public void startRefreshAnimation (int message) {
        CustomProgressHud.show(getResources().getString(message), getChildFragmentManager());
    }

    public void stopRefreshAnimation () {
        CustomProgressHud.hide();
    }

    public enum FILE_LOCATION {
        LOCAL,
        DROPBOX;
    }

    public void onEvent(Object event) {

        if (event instanceof Event.SelectedNavigationItemChangedEvent) {
            int tag = ((Event.SelectedNavigationItemChangedEvent) event).tag;

            // Tag 0 selects local files and tag 1 selects Dropbox; any other tag leaves the
            // location and list unchanged.
            if (tag == 0) {// Lokal
                fileLocation = FILE_LOCATION.LOCAL;
                reloadData();
            }

            if (tag == 1) {// Dropbox
                fileLocation = FILE_LOCATION.DROPBOX;
                reloadData();
            }
        }

        if (event instanceof Event.DbRequestFilesResponseEvent) {
            ArrayList<BuildersDiaryFile> responseFiles = ((Event.DbRequestFilesResponseEvent) event).files;

            // Appends to the list that reloadData has just cleared, so the result replaces the
            // previous contents.
            files.addAll(responseFiles);

            // Setting the same adapter again makes the ListView read the newly added entries.
            list.setAdapter(adapter);

            if (adapter.getCount() > 0) {
                textEmpty.setVisibility(View.GONE);
            } else {
                textEmpty.setVisibility(View.VISIBLE);
            }
        }

        if (event instanceof Event.DbUploadFileResponseEvent) {
            Boolean response = ((Event.DbUploadFileResponseEvent) event).success;

            // Success and failure show different message colours, and the progress display is
            // hidden in both cases.
            if (response) {
                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
                AppMsg.makeText(getActivity(), getString(R.string.msg_uploaded_file_successfully), style).show();

                stopRefreshAnimation();
            } else {
                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);
                AppMsg.makeText(getActivity(), getString(R.string.msg_uploaded_file_failed), style).show();

                stopRefreshAnimation();
            }
        }
    }
}
