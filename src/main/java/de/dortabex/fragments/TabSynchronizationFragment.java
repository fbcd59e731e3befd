/*
 * Hosts the synchronization screen: a pager with a local diary list, an import choice page, a
 * Dropbox list and, only when an SD card is reported, an SD card page. Selecting a page sets
 * fileLocation and calls reloadData, which refills the one shared adapter from the device, starts
 * the Dropbox connection, or opens the system file picker. An SD card import works like this: a
 * "FILE_SELECTED" local broadcast finds the matching diary and posts ImportBuildersDiaryFileEvent.
 * onEvent then asks before overwriting and posts RequestCopyFileEvent. When CopyFileFinishedEvent
 * arrives, it shows a message and switches to the reports list. The files list, fileLocation,
 * selectedDirectory and selectedFile are shared between the lifecycle methods, the receiver and
 * the EventBus handler.
 */
package de.dortabex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.devspark.appmsg.AppMsg;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.dropbox.core.v2.DbxClientV2;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.viewpagerindicator.UnderlinePageIndicator;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.adapters.SynchronizationAdapter;
import de.dortabex.adapters.SynchronizationPageAdapter;
import de.dortabex.cloud.dropbox.DropboxV2Helper;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.DropboxHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.Event;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.custom.CustomProgressHud;
import de.dortabex.ui.custom.CustomViewPager;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TabSynchronizationFragment extends Fragment {

    /**
     * One list per list page. listSdCard stays null when no SD card is present, because its page
     * is then never inflated.
     */
    private ListView listLocal = null;
    private ListView listDropbox = null;
    private ListView listSdCard = null;

    /**
     * Chooses the branch in reloadData, onResume and the copy-finished handling. It starts from
     * the "fileLocation" argument and changes on each page selection.
     */
    public FILE_LOCATION fileLocation;
    private String APP_KEY;
    private String APP_SECRET;
    // Speicher des Logins
    private static final String ACCOUNT_PREFS_NAME = "de.dortabex";
    /**
     * Keys under which storeKeys writes, and getKeys reads, the OAuth token pair in the
     * ACCOUNT_PREFS_NAME preferences.
     */
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    // Gibt an welche Zugriffsrechte die App benötigt
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    // Sorgt für die Verbindung und den Download der Dateien
    private DropboxAPI<AndroidAuthSession> dbApi;

    // Adapter der Liste
    private SynchronizationAdapter adapter;
    private static final int REQUEST_SEND_VIA_EMAIL = 1;

    private static final int PERMISSION_REQUEST_CODE = 2000;
    /**
     * Handles "FILE_SELECTED" local broadcasts. It is registered only while page 3 is selected,
     * and unregistered on other pages, in onDestroyView and when an import event arrives.
     */
    private BroadcastReceiver receiver;

    /**
     * Pages can only change through setCurrentItem, because swiping is turned off in onCreateView.
     */
    private CustomViewPager viewPager;
    private SynchronizationPageAdapter synchronizationPageAdapter;

    /**
     * Taken from the "dirName" extra of the last FILE_SELECTED broadcast. It becomes the copy
     * source in onEvent, with the file name appended unless it already contains ".bb2" (or ".mdd"
     * in the no-question branch).
     */
    private String selectedDirectory;
    /**
     * Handed to MainActivity as shareFileName before a picker opens. It is checked for ".mdd" to
     * pick the copy result messages, and reset to "" in onActivityCreated.
     */
    private String selectedFile;

    /**
     * Default start folders for the picker. Both become "/storage" in onCreateView when a card is
     * found. lastDirectory is later overwritten from the "CURRENT_DIRECTORY" preference, with
     * fallbackDirectory as the default.
     */
    private String fallbackDirectory = BaseActivity.getExternalStorage();
    private String lastDirectory = BaseActivity.getExternalStorage();

    private DbxClientV2 dbClient = null;

    /**
     * Backing list of the shared adapter. reloadData clears and refills it, and Dropbox file
     * responses append to it.
     */
    private ArrayList<BuildersDiaryFile> files = new ArrayList<>();
    /**
     * File picker that the broadcast receiver and the Dropbox branch of reloadData may clear.
     * Nothing shown here assigns a new picker to it.
     */
    private FilePickerDialog dialog = null;


    /**
     * IMPORT_BASE stands for the import choice page at index 1, which has no list of its own.
     */
    public enum FILE_LOCATION {
        LOCAL, DROPBOX, SDCARD, IMPORT_BASE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives activity recreation, so fields such as files, adapter and
        // fileLocation keep their values while the views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Routes posted events to onEvent. It is paired with the unregister call in onDestroy, so
        // events keep arriving while the view is destroyed but the fragment is retained.
        EventBus.getDefault().register(this);

        fileLocation = FILE_LOCATION.LOCAL;
        Bundle args = getArguments();
        // Without this argument the screen opens on the local page.
        if (args != null && args.containsKey("fileLocation")) {
            fileLocation = (TabSynchronizationFragment.FILE_LOCATION) args.getSerializable("fileLocation");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built with the location known at this point. reloadData later updates it
        // through setFileLocation instead of creating a new one.
        files = new ArrayList<BuildersDiaryFile>();
        adapter = new SynchronizationAdapter(getActivity(), files, fileLocation, dbApi);

        selectedFile = "";
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = layoutInflater.inflate(R.layout.fragment_tabsynchronization, container, false);

        getActivity().setTitle(R.string.synchronization);

        viewPager = (CustomViewPager) inflatedView.findViewById(R.id.pager);
        viewPager.setPagingEnabled(false);
        // Three offscreen pages keep all four pages alive, so the lists and their adapter bindings
        // are not rebuilt when switching tabs.
        viewPager.setOffscreenPageLimit(3);

        // The order of insertion fixes the page indices used everywhere below: 0 local, 1 import,
        // 2 Dropbox, 3 SD card.
        final List<View> views = new ArrayList<View>();

        // Local
        View layout_1 = layoutInflater.inflate(R.layout.view_tabsynchronisation_list, null);
        listLocal = (ListView) layout_1.findViewById(R.id.list);
        layout_1.setTag(getString(R.string.local));
        views.add(layout_1);

        // use /storage as default directory when an SD card is available
        if (DeviceHelper.isSDCardAvailable()) {
            lastDirectory = "/storage";
            fallbackDirectory = "/storage";
        }

        //IMPORT-Auswahl-Menü
        View layout_5 = layoutInflater.inflate(R.layout.view_tabsynchronisation_select_import, null);
        // Each page's tag is set to its localized title.
        layout_5.setTag(getString(R.string.label_import));
        initImportButtons(layout_5);

        views.add(layout_5);

        //Dropbox  Tab
        View layout_2 = layoutInflater.inflate(R.layout.view_tabsynchronisation_list, null);
        listDropbox = (ListView) layout_2.findViewById(R.id.list);
        layout_2.setTag(getString(R.string.dropbox));
        views.add(layout_2);

        //SDCARD
        if (DeviceHelper.isSDCardAvailable()) {
            View layout_3 = layoutInflater.inflate(R.layout.view_tabsynchronisation_list, null);
            listSdCard = (ListView) layout_3.findViewById(R.id.list);
            layout_3.setTag(getString(R.string.sdcard));
            views.add(layout_3);
        }

        // Adapter setzen, wenn lokale Bautagesberichte
        if (fileLocation == FILE_LOCATION.LOCAL) {
            listLocal.setAdapter(adapter);
        } else if (fileLocation == FILE_LOCATION.DROPBOX) {
            // Dropbox
            listDropbox.setAdapter(adapter);
        } else if (fileLocation == FILE_LOCATION.SDCARD) {
            listSdCard.setAdapter(adapter);
        }

        synchronizationPageAdapter = new SynchronizationPageAdapter(views);
        viewPager.setAdapter(synchronizationPageAdapter);

        final View underlineIndicatorImport = inflatedView.findViewById(R.id.underlineIndicatorImport);
        final View underlineIndicatorExport = inflatedView.findViewById(R.id.underlineIndicatorExport);

        TextView view_tv_local = (TextView) inflatedView.findViewById(R.id.tv_local);
        // The tab labels only move the pager and the underline markers; the page listener does the
        // reloading.
        view_tv_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                underlineIndicatorExport.setVisibility(View.VISIBLE);
                underlineIndicatorImport.setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(0);
            }
        });

        TextView view_tv_import = (TextView) inflatedView.findViewById(R.id.tv_import);
        view_tv_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                underlineIndicatorExport.setVisibility(View.INVISIBLE);
                underlineIndicatorImport.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
            }
        });

        TextView view_tv_dropbox = (TextView) inflatedView.findViewById(R.id.tv_dropbox);
        view_tv_dropbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                viewPager.setCurrentItem(2);
            }
        });

        TextView view_tv_sdcard = (TextView) inflatedView.findViewById(R.id.tv_sdcard);
        view_tv_sdcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                viewPager.setCurrentItem(3);

            }
        });

        // Broadcast Receiver contains the returned intent with file name and path to import from
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("FILE_SELECTED")) {
                    // Both extras are required; a broadcast missing either one is ignored.
                    if (intent.getStringExtra("fileName") != null && intent.getStringExtra("dirName") != null) {

                        selectedDirectory = intent.getStringExtra("dirName");
                        Log.i("SYNC", "Trying to import file " + intent.getStringExtra("fileName") + " from directory " + intent.getStringExtra("dirName"));
                        // Closes the picker if one is still open before the import starts.
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        boolean foundFile = false;

                        //Check if file exsists in directory
                        ArrayList<BuildersDiaryFile> diaries = DeviceHelper.getDiariesFromSdCard(intent.getStringExtra("dirName"));
                        for (BuildersDiaryFile file : diaries) {
                            if (file.getFileName().equalsIgnoreCase(intent.getStringExtra("fileName"))) {
                                // Only the first match posts an event. For example, if "A.bb2" and
                                // "a.bb2" both match "a.bb2", only the one listed first is
                                // imported.
                                if (!foundFile) {
                                    foundFile = true;
                                    // A name containing ".mdd" marks the file as master data, and
                                    // onEvent then skips the overwrite question for it.
                                    if (file.getFileName().contains(".mdd")) {
                                        file.setMasterdataFile(true);
                                    }
                                    EventBus.getDefault().post(new Event.ImportBuildersDiaryFileEvent(file));
                                }
                            }
                        }
                    }
                }
            }
        };

        UnderlinePageIndicator titleIndicator = (UnderlinePageIndicator) inflatedView.findViewById(R.id.titles2);
        titleIndicator.setViewPager(viewPager);
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // These are separate ifs rather than else-ifs, but each position matches at most
                // one branch. reloadData runs for every position, including ones with no branch.
                if (position == 0) {
                    fileLocation = FILE_LOCATION.LOCAL;
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

                    underlineIndicatorExport.setVisibility(View.VISIBLE);
                    underlineIndicatorImport.setVisibility(View.INVISIBLE);


                } if (position == 3) {
                    fileLocation = FILE_LOCATION.SDCARD;
                    // The receiver listens only while the SD card page is shown.
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("FILE_SELECTED"));
                } if (position == 2) {
                    fileLocation = FILE_LOCATION.DROPBOX;
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
                } if (position == 1) {
                    fileLocation = FILE_LOCATION.IMPORT_BASE;
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

                    underlineIndicatorExport.setVisibility(View.INVISIBLE);
                    underlineIndicatorImport.setVisibility(View.VISIBLE);

                }

                reloadData();
            }

            @Override
            public void onPageScrollStateChanged(int state) {


            }
        });





        // The starting page and underline marker mirror the branches of onPageSelected for the
        // initial fileLocation.
        if (fileLocation == FILE_LOCATION.LOCAL) {
            viewPager.setCurrentItem(0);

            underlineIndicatorExport.setVisibility(View.VISIBLE);
            underlineIndicatorImport.setVisibility(View.INVISIBLE);

        } else if (fileLocation == FILE_LOCATION.SDCARD) {
            viewPager.setCurrentItem(3);
        } else if (fileLocation == FILE_LOCATION.DROPBOX) {
            viewPager.setCurrentItem(2);
        } else if (fileLocation == FILE_LOCATION.IMPORT_BASE) {
            viewPager.setCurrentItem(1);

            underlineIndicatorExport.setVisibility(View.INVISIBLE);
            underlineIndicatorImport.setVisibility(View.VISIBLE);

        }

        return inflatedView;
    }

    /**
     * Wires the four import buttons on the import choice page so that they move the pager to the
     * SD card or Dropbox page.
     */
    private void initImportButtons(View inflatedView) {

        Button view_btn_er_1 = (Button) inflatedView.findViewById(R.id.btnEmail);
        Button view_btn_er_2 = (Button) inflatedView.findViewById(R.id.btnGdrive);
        Button view_btn_er_3 = (Button) inflatedView.findViewById(R.id.btnSD);
        Button view_btn_er_4 = (Button) inflatedView.findViewById(R.id.btnDropbox);

        // After the Dropbox and Drive buttons are set up for the current cloud, the listeners
        // below treat a "disabled" tag as unavailable and show a dialog instead of switching.
        Helper.setButtonsBasedOnCurrentCloud(getContext(), view_btn_er_4, view_btn_er_2);

        View.OnClickListener viewSDCard = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase("disabled")) {
                    Helper.showDisabledDialog(getContext());
                } else {
                    viewPager.setCurrentItem(3);
                }
            }
        };
        View.OnClickListener viewDropbox = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase("disabled")) {
                    Helper.showDisabledDialog(getContext());
                } else {
                    viewPager.setCurrentItem(2);
                }
            }
        };

        // The email, Drive and SD buttons share one listener, so all three lead to page 3.
        view_btn_er_1.setOnClickListener(viewSDCard);
        view_btn_er_3.setOnClickListener(viewSDCard);
        view_btn_er_2.setOnClickListener(viewSDCard);
        view_btn_er_4.setOnClickListener(viewDropbox);

    }


    @Override
    public void onDestroyView() {
        // The receiver must be unregistered here because the view it refers to is going away,
        // while the retained fragment lives on.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is released only when the fragment itself is destroyed, because it outlives
        // view recreation.
        adapter.unregisterReceiver();

        // Resets the flag that the Dropbox branch of reloadData sets to true.
        SyncModusController.getInstance(getActivity()).setSyncFromTabSyncFragment(false);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setDiaryToSwitch(null);

        // For SDCARD and IMPORT_BASE, returning to the screen shows the import page and hides the
        // HUD, so the file picker is not reopened after the user comes back from it. LOCAL and
        // DROPBOX reload their lists.
        if (fileLocation != FILE_LOCATION.LOCAL && fileLocation != FILE_LOCATION.DROPBOX) {
            viewPager.setCurrentItem(1);
            stopRefreshAnimation();
        } else {
            reloadData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_synchronization, menu);
    }

    /**
     * The refresh action reloads whichever location is current.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            reloadData();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dateien werden neu geladen oder importiert
     */
    private void reloadData() {
        // Runs on the UI thread because it is also reached from EventBus callbacks and touches
        // views and the adapter.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                try {

                    // The list is cleared first so that every branch starts from an empty adapter.
                    // For example, Dropbox results then replace the local entries instead of being
                    // added to them.
                    if (files != null) {
                        files.clear();
                    }
                    // Keeps the adapter's idea of the location in step with the page just
                    // selected.
                    if (adapter != null) {
                        adapter.clearAll();
                        adapter.setFileLocation(fileLocation);
                    }

                    if (fileLocation == FILE_LOCATION.LOCAL) {
                        // Adapter aufsetzen
                        listLocal.setAdapter(adapter);

                        // fill files with file objects in Builders Diary directory
                        files.addAll(DeviceHelper.getDiaries());
                        adapter.notifyDataSetChanged();
                    } else if (fileLocation == FILE_LOCATION.DROPBOX) {
                        // Dropbox
                        SyncModusController.getInstance(getActivity()).setSyncFromTabSyncFragment(true);
                        listDropbox.setAdapter(adapter);

                        if (dialog != null) {
                            dialog = null;
                        }
                        askForDropboxConnection();
                    } else if (fileLocation == FILE_LOCATION.SDCARD) {
                        // This is the preference file "de.dortabex." with the trailing dot, which
                        // is separate from ACCOUNT_PREFS_NAME.
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("de.dortabex.", Context.MODE_PRIVATE);
                        // The picker's starting folder is restored from the last stored
                        // "CURRENT_DIRECTORY", or else from fallbackDirectory.
                        lastDirectory = sharedPreferences.getString("CURRENT_DIRECTORY", fallbackDirectory);
                        showFilePicker(false);
                    }
                } catch (Exception e) {
                    // Any failure while reloading is logged with the location, and the screen
                    // stays as it is.
                    Log.e("SYNC", "Could not reload data for " + fileLocation, e);
                }
            }
        });

    }

    //Dialog für Dropbox Verbindung
    private void askForDropboxConnection() {
        //AlertDialog Erstellen
        if (DropboxV2Helper.getInstance().getDbClient() == null) {
            // Asks the user first when no Dropbox client exists yet. If a client exists, the else
            // branch initializes and loads right away.
            AlertDialog.Builder connectionQuestion = new AlertDialog.Builder(getActivity());
            connectionQuestion.setTitle(getActivity().getString(R.string.dropbox));
            connectionQuestion.setMessage(R.string.synchronization_connect_with_dropbox);
            connectionQuestion.setCancelable(true);

            //Abbrechen Button
            connectionQuestion.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }
            );
            //OkButton
            connectionQuestion.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Initializing and loading happen on the UI thread, after which the
                            // HUD is hidden whatever the load result.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    DropboxV2Helper.getInstance().initDropbox(getActivity(), true);

                                    try {
                                        // Passes the shared adapter so the Dropbox helper fills it
                                        // directly. An IllegalStateException is only printed.
                                        DropboxV2Helper.getInstance().loadData("", adapter);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }

                                    stopRefreshAnimation();
                                }
                            });
                            dialog.dismiss();
                        }
                    }
            );
            // Any exception from showing the dialog is swallowed, so the Dropbox page then simply
            // stays empty.
            try {
                connectionQuestion.create();
                connectionQuestion.show();
            } catch (Exception e) {
            }

        } else {
            DropboxV2Helper.getInstance().initDropbox(getActivity(), true);

            try {
                DropboxV2Helper.getInstance().loadData("", adapter);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            stopRefreshAnimation();
        }
    }


    /**
     * Erstellung einer DropboxAPI (Client)
     */
    private void initDropBox() {
        // Builds a Dropbox session from the app key pair and any stored token. If authentication
        // succeeded, it finishes it, stores the new token pair and hands the API to DropboxHelper.
        // Otherwise it prepares an alert message.
        L.d("initDropBox");

        APP_KEY = getString(R.string.db_app_key);
        APP_SECRET = getString(R.string.db_app_secret);

        //DropboxAPI kümmert sich um die Verbindungsaufnahme zum Server und nachfolgende Downloads
        AndroidAuthSession session = buildSession();
        dbApi = new DropboxAPI<AndroidAuthSession>(session);

        // If finishing authentication throws, the localized error text is appended to the alert
        // message.
        if (session.authenticationSuccessful()) {
            try {
                // MANDATORY call to complete auth.
                // Sets the access token on the session
                session.finishAuthentication();

                TokenPair tokens = session.getAccessTokenPair();
                storeKeys(tokens.key, tokens.secret);
                DropboxHelper.getInstance(getActivity()).setDbApi(dbApi);

            } catch (IllegalStateException e) {
                String errorMsg = getString(R.string.msg_could_not_authenticate_with_dropbox) + e.getLocalizedMessage();
                AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                AppMsg.makeText(getActivity(), errorMsg, style);
            }

        } else {
            String errorMsg = getString(R.string.msg_could_not_authenticate_with_dropbox);
            AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
            AppMsg.makeText(getActivity(), errorMsg, style);

        }
    }

    // oauth_token = key
    // oauth_token_secret = secret key
    private String[] getKeys() {
        // Returns null unless both the key and the secret are stored, so a half-written pair
        // counts as not logged in.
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

    // oauth_token = key
    // oauth_token_secret = secret key
    private void storeKeys(String key, String secret) {
        // Save the access key for later
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ACCESS_KEY_NAME, key);
        edit.putString(ACCESS_SECRET_NAME, secret);
        // commit writes synchronously, so getKeys sees the pair as soon as this returns.
        edit.commit();
    }

    // Session to service communication
    // basically a login form for the user
    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session;

        // load previous login token
        String[] stored = getKeys();
        // A stored pair creates a session that is already logged in; without one, the session
        // starts unauthenticated with APP_FOLDER access.
        if (stored != null) {
            // user is logged in
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        } else {
            // user is not logged in
            session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
        }
        return session;
    }


    /**
     * With true, it opens a document tree chooser with request code 999. With false, it opens a
     * chooser for any content type with request code 9999. Both are started from the activity, so
     * the results go to the activity, not to this fragment.
     */
    private void showFilePicker(boolean openDocumentTree) {

        // Any picker still showing is closed so that only one selection flow is active.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // set the selected filename so that MainActivity can come back here if something has to be stored
        ((MainActivity) getActivity()).shareFileName = selectedFile;

        if (openDocumentTree) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            getActivity().startActivityForResult(intent, 999);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select a Dortabex file"), 9999);
        }
    }

    /**
     * FUNKTION DES REFRESH-ICONS - Aktualisieren
     */
    public void startRefreshAnimation(int msgLabelId) {
        // Shows the progress HUD with the given string resource as its message, inside this
        // fragment's child fragment manager.
        String message;

        message = getResources().getString(msgLabelId);

        CustomProgressHud.show(message, getChildFragmentManager());
    }

    public void stopRefreshAnimation() {

        CustomProgressHud.hide();
    }

    /**
     * EventBus delivers every posted event here. Each type check runs in turn, and the events
     * handled are import requests, copy results, Dropbox file lists, unlink notices, directory
     * chooser requests and loader show or hide.
     */
    public void onEvent(Object object) {
        if (object instanceof Event.ImportBuildersDiaryFileEvent) {
            // The receiver is removed once an import is under way, so further selections are
            // ignored until page 3 is selected again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            final BuildersDiaryFile file = ((Event.ImportBuildersDiaryFileEvent) object).mFile;
            // The target is the diaries directory plus the file name; an existing file there
            // prompts before overwriting.
            File importFile = new File(DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + file.getFileName());

            // Master data files never get the overwrite question and go straight to the copy.
            if (importFile.exists() && !file.isMasterdataFile()) {
                String text = String.format(getString(R.string.msg_copytoapp_file_already_exists), file.getFileName());
                AlertDialog.Builder fileDialog = new AlertDialog.Builder(getActivity());
                fileDialog.setTitle(R.string.info);
                fileDialog.setMessage(text);
                fileDialog.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String fileName = selectedDirectory;
                                // Here the source path gets the file name appended unless the
                                // directory already contains ".bb2". For example, "/storage/x" and
                                // "a.bb2" become "/storage/x/a.bb2".
                                if (!selectedDirectory.contains(".bb2")) {
                                    fileName += File.separatorChar + file.getFileName();
                                }

                                EventBus.getDefault().post(new Event.RequestCopyFileEvent(fileName, DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + file.getFileName()));
                            }
                        }
                );
                fileDialog.setNegativeButton(R.string.no, null);
                fileDialog.show();
            } else {
                String fileName = selectedDirectory;
                // In this branch, a directory containing ".mdd" is also used as the source path as
                // it is.
                if (!selectedDirectory.contains(".bb2") && !selectedDirectory.contains(".mdd")) {
                    fileName += File.separatorChar + file.getFileName();
                }
                EventBus.getDefault().post(new Event.RequestCopyFileEvent(fileName, DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + file.getFileName()));
            }
        }
        if (object instanceof Event.CopyFileFinishedEvent) {
            boolean copyStateSuccessful = Boolean.valueOf(((Event.CopyFileFinishedEvent) object).success);
            AppMsg.Style styleInfo = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
            AppMsg.Style styleConfirm = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);
            // The copy result is handled only when the SD card location is active; other locations
            // ignore it here.
            if (fileLocation == FILE_LOCATION.SDCARD) {
                // when copying from sd card is done and there are current builder reports for the recently chosen builders diary, or there are no diaries yet on tablet, switch to list fragment
                Object[] builderReportIds = SqlManager.getInstance().getAllBuilderReportIdsForDiary(SqlManager.getInstance().getDatabaseName());

                // copy succeeded and there are Builder Reports or no diaries yet
                if (copyStateSuccessful && ((builderReportIds != null && builderReportIds.length > 0) || (DeviceHelper.getDiaries() != null && DeviceHelper.getDiaries().size() == 0))) {
                    if (selectedFile != null && selectedFile.contains(".mdd")) {
                        AppMsg.makeText(getActivity(), getString(R.string.msg_downloaded_file_successfully_mdd), styleInfo).show();
                    } else {
                        AppMsg.makeText(getActivity(), getString(R.string.msg_copytoapp_successful), styleInfo).show();
                    }

                    ((MainActivity) getActivity()).switchFragment("BuilderReportsListFragment", null);
                } else {
                    if (builderReportIds != null && builderReportIds.length > 0) {
                        // An empty selectedFile counts like a master data file and gets the master
                        // data failure message.
                        if (selectedFile != null && (selectedFile.length() == 0 || selectedFile.contains(".mdd"))) {
                            AppMsg.makeText(getActivity(), getString(R.string.msg_copytoapp_failed_mdd), styleConfirm).show();
                        } else if (!copyStateSuccessful) {
                            AppMsg.makeText(getActivity(), getString(R.string.msg_copytoapp_failed), styleConfirm).show();
                        }
                    } else if (DeviceHelper.getDiaries() != null && DeviceHelper.getDiaries().size() > 0) {
                        // If there are no reports but diaries exist, the first listed diary
                        // becomes the current database and the current diary file name.
                        String newDiaryFileName = DeviceHelper.getDiaries().get(0).getFileName();
                        SqlManager.getInstance().setDatabaseName(newDiaryFileName);
                        AppContext.getInstance().setCurrentBuildersDiaryFileName(newDiaryFileName);

                        if (!copyStateSuccessful) {
                            if (selectedFile != null && selectedFile.contains(".mdd")) {
                                AppMsg.makeText(getActivity(), getString(R.string.msg_copytoapp_failed_mdd), styleConfirm).show();
                            } else {
                                AppMsg.makeText(getActivity(), getString(R.string.msg_copytoapp_failed), styleConfirm).show();
                            }
                        }
                    }
                    ((MainActivity) getActivity()).switchFragment("BuilderReportsListFragment", null);
                }
            }
        }
        // Dropbox results are added to the shared list, and the adapter is bound again so the
        // Dropbox list redraws.
        if (object instanceof Event.DbRequestFilesResponseEvent) {
            ArrayList<BuildersDiaryFile> files = ((Event.DbRequestFilesResponseEvent) object).files;
            this.files.addAll(files);
            listDropbox.setAdapter(adapter);
        }
        if (object instanceof Event.DbUnlinkedEvent) {
            // After an unlink, the Dropbox helper is initialized again with the same arguments
            // used on connect.
            DropboxV2Helper.getInstance().initDropbox(getActivity(), true);
        }
        if (object instanceof Event.RequestDirectoryChooserEvent) {
            // On the local page, the requested file name is remembered and a document tree chooser
            // opens, as if a target folder is being chosen for that file.
            if (fileLocation == FILE_LOCATION.LOCAL) {
                selectedFile = ((Event.RequestDirectoryChooserEvent) object).fileName;
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("de.dortabex.", Context.MODE_PRIVATE);
                lastDirectory = sharedPreferences.getString("CURRENT_DIRECTORY", this.fallbackDirectory);
                showFilePicker(true);
            }
            // On the SD card page, the content picker opens as in reloadData.
            if (fileLocation == FILE_LOCATION.SDCARD) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("de.dortabex.", Context.MODE_PRIVATE);
                lastDirectory = sharedPreferences.getString("CURRENT_DIRECTORY", this.fallbackDirectory);
                showFilePicker(false);
            }

        }
        if (object instanceof Event.HideLoaderEvent) {
            // The loader events may come from background threads, so the HUD calls are posted to
            // the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    stopRefreshAnimation();
                }
            });
        }
        if (object instanceof Event.ShowLoaderEvent) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The HUD is shown with the empty_string resource as its message.
                    startRefreshAnimation(R.string.empty_string);

                }
            });
        }
	
	}
}
