/*
 * Runs the app's main screen: a side drawer switches between diary, report, company, settings,
 * synchronization and about fragments, and diary files are copied in and out through storage
 * pickers, mail, Dropbox and Google Drive. Requests arrive as EventBus events in onEvent, which
 * hands long work to the TaskFragment; its onPreExecute and onPostExecute callbacks show and
 * dismiss the progress dialog and post matching response events back into onEvent. Fragment
 * changes share one pending transaction that attachFragment and detachFragment fill and
 * commitTransactions applies, and currentFragmentTag names the fragment last attached. A local
 * "SYNCEVENT" broadcast opens a dialog for choosing how a synchronized entry is exported. Location
 * comes from a Google API client connected in onStart, which asks for permissions when neither
 * location permission is granted; the permission result also resumes a file copy that was waiting
 * for storage access.
 */
package de.dortabex.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.devspark.appmsg.AppMsg.STYLE_ALERT;
import static com.devspark.appmsg.AppMsg.STYLE_INFO;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;
import com.devspark.appmsg.AppMsg.Style;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.http.InputStreamContent;
import com.nononsenseapps.filepicker.Utils;
import com.sbstrm.appirater.Appirater;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.asynctasks.AdvancedProgressDialog;
import de.dortabex.asynctasks.TaskFragment;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.cloud.dropbox.DropboxV2Helper;
import de.dortabex.controller.SyncModusController;
import de.dortabex.fragments.AboutFragment;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.fragments.BuildersDiaryListFragment;
import de.dortabex.fragments.SettingsFragment;
import de.dortabex.fragments.TabCompanyListFragment;
import de.dortabex.fragments.TabSynchronizationFragment;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.DateHelper;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.DropboxHelper;
import de.dortabex.helpers.GoogleDriveHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.models.BuilderReportExportData;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.Event;
import de.dortabex.models.Event.*;
import de.dortabex.models.MenuDrawerItem;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.custom.CustomProgressHud;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Receives callbacks from five sources: list navigation in the action bar, the TaskFragment, the
 * Google API client, fused location updates and the Drive connector. Each callback is routed into
 * the shared fields below.
 */
public class MainActivity extends BaseActivity implements ActionBar.OnNavigationListener, TaskFragment.TaskCallbacks,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, DriveConnector.OnReadyListener {

	/**
	 * These four constants belong to the older Dropbox session: a preferences file name and two
	 * keys that hold the stored token pair, read by getKeys and written by storeKeys.
	 */
	private static final String ACCOUNT_PREFS_NAME = "de.dortabex";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	/**
	 * Action of the local broadcast sent after a new latitude and longitude have been written to
	 * the preferences "lat" and "lon".
	 */
	public static final String LOCATION_CHANGED_INTENT = "location_changed";
	/**
	 * Request code whose result is read with Utils.getSelectedFilesFromResult in onActivityResult;
	 * the first selected file becomes the selected directory or file.
	 */
	public static final int FILE_CODE = 42;
    /**
     * Bundle key under which the selected list-navigation index is saved. onRestoreInstanceState
     * uses its presence to choose between rebuilding list navigation and standard mode.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "de.dortabex.activities.MainActivity.selectedNavigationItem";
	private static final String STATE_CURRENT_FRAGMENT = "de.dortabex.activities.MainActivity";
    private static final String TAG = "MainActivity";

	private DropboxAPI<AndroidAuthSession> dbApi;
	private String APP_SECRET;
	private String APP_KEY;
	private FragmentManager fragmentManager;
	/**
	 * Pending transaction shared by attachFragment and detachFragment. Null means none is open;
	 * ensureTransaction opens one lazily and commitTransactions clears it after committing.
	 */
	private FragmentTransaction fragmentTransaction;
	public TaskFragment mTaskFragment;
	/**
	 * Progress dialog shown by onPreExecute and dismissed by onPostExecute and onCancelled. After
	 * a directory selection it is dismissed and replaced by a fresh one, so callers must not keep
	 * a reference to it.
	 */
	private AdvancedProgressDialog dialog;
	/**
	 * Name of the diary copied into a directory chosen with the tree picker. It is refreshed from
	 * selectedFile when that is non-null and otherwise keeps the previous value.
	 */
	public String shareFileName = null;
	/**
	 * Tag of the fragment last attached. It is used to look the fragment up again, to find its
	 * drawer item through adapter.getItem, and is saved across recreation.
	 */
	public String currentFragmentTag;
	/**
	 * Starts false so that the first onNavigationItemSelected call is swallowed. It is never
	 * reset, so every later selection is posted.
	 */
	private boolean fireReady = false;
	/**
	 * Directory or file path from the last pick; the copy logic in onEvent reads it and trims a
	 * trailing file name from it when importing.
	 */
	private String selectedDirectory;
	/**
	 * File name the copy logic works on. It is set by RequestDirectoryChooserEvent, replaced by
	 * the last path segment of the copy target, and read again by the CopyFileFinishedEvent
	 * message check.
	 */
	private String selectedFile;
	private TabSynchronizationFragment.FILE_LOCATION fileLocation;
	/**
	 * When non-null, a picked .bb2 file is only imported if its name equals this value ignoring
	 * case; otherwise the import is refused with the copy-failed message.
	 */
	private String diaryToSwitch = null;
	private ArrayList<BuildersDiaryFile> files;
	/**
	 * Set through setDropboxAuthStarted before the Dropbox sign-in flow runs. onResume checks it
	 * once, clears it, and then reads the resulting token.
	 */
	private boolean dropboxAuthStarted = false;
	/**
	 * Listener reattached to the Drive connector when a sign-in result arrives, because the
	 * instance receiving the result may not be the one that registered the listener.
	 */
	private DriveConnector.OnReadyListener currentOnReadyListener;
	/**
	 * Created in onCreate and registered with LocalBroadcastManager for "SYNCEVENT" only; it is
	 * unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver;

	@Override
	protected int getDragMode() {
		return 1;
	};

	@Override
	protected void onMenuItemClicked(int position, MenuDrawerItem item) {
		// An empty diary name means no diary is open. Instead of switching, the user is sent to
		// NewBuildersDiaryActivity with the cancel button hidden, and the result comes back under
		// REQUEST_CODE_NEW_BUILDERSDIARY.
		if (AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
			Style s = new Style(8000, com.devspark.appmsg.R.color.confirm);
			AppMsg.makeText(this, R.string.msg_select_buildersdiary, s).show();
			Intent intent = new Intent(AppContext.getContext(), NewBuildersDiaryActivity.class);
			intent.putExtra("showCancelButton", false);
			startActivityForResult(intent, REQUEST_CODE_NEW_BUILDERSDIARY);
			menuDrawer.closeMenu();
		} else {
			// Picking the item already shown only closes the drawer. Otherwise the old fragment's
			// detach and the new one's attach are queued in the same transaction and committed
			// together, and only then are the tag and title updated.
			if (!currentFragmentTag.equals(item.getTag())) {
				detachFragment(getFragment(currentFragmentTag, null));
				attachFragment(menuDrawer.getContentContainer().getId(), getFragment(item.getTag(), null), item.getTag());
				commitTransactions();
				currentFragmentTag = item.getTag();
				setTitle(item.getTitle());
			}
			menuDrawer.closeMenu();
		}
	};

	/**
	 * Custom action bar layout inflated in onCreate. It holds the drawer and logo images, the
	 * title text and the clickable area that toggles the drawer.
	 */
	View actionBarView;
	private TextView textTitle;
	public static final int REQUEST_CODE_NEW_BUILDERSDIARY = 100;
	/**
	 * Both directories start as getExternalStorage() when the instance is built. lastDirectory
	 * follows each selection, while fallbackDirectory stays as the default when no
	 * CURRENT_DIRECTORY preference is stored.
	 */
	private String fallbackDirectory = getExternalStorage();
	private String lastDirectory = getExternalStorage();
	private FilePickerDialog dialog2 = null;
	private boolean broadcastSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The progress dialog is created before setupTaskFragment, because that method shows it
		// again when a task left over from the previous instance is still running.
		super.onCreate(savedInstanceState);
		// Setup the loading screen
		setupAdvancedProgressDialog();
		// Setup the fragment manager
		fragmentManager = getSupportFragmentManager();
		// Setup the task fragment
		setupTaskFragment();
		// The custom action bar view is inflated early because the title text inside it is needed
		// by setTitle, which the saved-state and first-start branches below already call.
		actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
		((ImageView) actionBarView.findViewById(R.id.drawer)).setImageDrawable(getResources().getDrawable(R.drawable.ic_drawer));
		((ImageView) actionBarView.findViewById(R.id.logo)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));
		// Setup Google LocationListener API Client
		if (mGoogleApiClient == null) {
			// The client is built once, with this activity as connection and failure listener; it
			// is connected in onStart and disconnected in onStop, and onConnected starts the
			// location reading.
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}
		// Read settings
		if (SharedPreference.getInstance().getPreference("hasToShowSyncMddMessage") == 1) {
			// A stored value of 1 triggers the base-data-synchronized message once; saving -1
			// afterwards keeps it from showing again on the next start.
			Helper.showThatBaseDataWasSynched(this, true);
			SharedPreference.getInstance().savePreference("hasToShowSyncMddMessage", -1);
		}

		receiver = new BroadcastReceiver() {

			// Both fields live in the receiver, so they persist across broadcasts and keep a
			// second sync dialog from stacking on top of one that is still showing.
			private AlertDialog helperDialog = null;
			private boolean helperDialogShown = false;

			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equalsIgnoreCase("SYNCEVENT")) {

					// Show a dialog when an entry was synchronized to let the user choose how to sync
					helperDialogShown = false;
					// When the broadcast carries no "entryId", the entry with id 1 is the one
					// later marked with exported_by_app = 1.
					final int entryId = intent.getIntExtra("entryId", 1);
					final String syncDatabase = intent.getStringExtra("syncDatabase");
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// A new dialog is only built when none exists or the previous one is
							// no longer showing; every button and the cancel listener reset
							// helperDialogShown so the next broadcast can open one.
							if (!helperDialogShown && (helperDialog == null || (helperDialog != null && !helperDialog.isShowing()))) {
								helperDialogShown = true;
								helperDialog = Helper.showSyncFunctionDialog(MainActivity.this, new DortabexDialogInterface() {

									@Override
									public void positiveClicked(Object param) {
										// The diary matching the current diary file name, ignoring
										// case, is looked up among the files on the SD card; if
										// several match, the last one wins. It is then renamed to
										// syncDatabase before being exported.
										BuildersDiaryFile activeDiary = null;
										for (BuildersDiaryFile diary : DeviceHelper.getDiariesFromSdCard(DeviceHelper.getDiariesDirectoryPath())) {
											if (diary.getFileName().equalsIgnoreCase(AppContext.getInstance().getCurrentBuildersDiaryFileName())) {
												activeDiary = diary;
											}
										}
										if (activeDiary != null) {
											activeDiary.setDiaryName(syncDatabase);
											activeDiary.setFileName(syncDatabase);
											activeDiary.setSelected(true);
										}
										// Type 2 sends the diary to the directory chooser through
										// RequestDirectoryChooserEvent. The entry is marked
										// exported only when SqlManager reports a user id.
										showWarnMessage(2, activeDiary);
										if (helperDialog != null) {
											helperDialog.dismiss();
											helperDialogShown = false;
										}
										if (SqlManager.hasUserId()) {
											ContentValues cv = new ContentValues();
											cv.put("exported_by_app", 1);
											SqlManager.getInstance().executeUpdate("entry", cv, "id=" + String.valueOf(entryId));
										}
									}

									@Override
									public void negativeClicked(Object param) {
										// An Integer parameter equal to 1 selects type 1, the
										// Dropbox upload; any other value selects type 4, the
										// Google Drive upload. For example, a param of 2 gives
										// type 4.
										int type = param.equals(1) ? 1 : 4;
										AppContext.getInstance().getCurrentBuildersDiaryFileName();
										BuildersDiaryFile activeDiary = null;
										for (BuildersDiaryFile diary : DeviceHelper.getDiariesFromSdCard(DeviceHelper.getDiariesDirectoryPath())) {
											if (diary.getFileName().equalsIgnoreCase(AppContext.getInstance().getCurrentBuildersDiaryFileName())) {
												activeDiary = diary;
											}
										}
										if (activeDiary != null) {
											activeDiary.setDiaryName(syncDatabase);
											activeDiary.setFileName(syncDatabase);
											activeDiary.setSelected(true);
										}

										if(param instanceof Integer && ((Integer)param).equals(1)) {
											// The Dropbox client is only initialized when none
											// exists yet. For Drive, initGoogleDrive runs here
											// only when already logged in; when not logged in,
											// showWarnMessage starts the sign-in itself for type
											// 4.
											if (DropboxV2Helper.getInstance().getDbClient() == null) {
												DropboxV2Helper.getInstance().initDropbox(MainActivity.this, true);
											}
										} else {
											if (GoogleDriveHelper.getInstance().isLoggedIn()) {
												GoogleDriveHelper.getInstance().initGoogleDrive(MainActivity.this, MainActivity.this, false);
											}
										}

										showWarnMessage(type, activeDiary);
										if (helperDialog != null) {
											helperDialog.dismiss();
											helperDialogShown = false;
										}
										if (SqlManager.hasUserId()) {
											ContentValues cv = new ContentValues();
											cv.put("exported_by_app", 1);
											SqlManager.getInstance().executeUpdate("entry", cv, "id=" + String.valueOf(entryId));
										}
									}

									@Override
									public void neutralClicked(Object param) {
										BuildersDiaryFile activeDiary = null;
										for (BuildersDiaryFile diary : DeviceHelper.getDiariesFromSdCard(DeviceHelper.getDiariesDirectoryPath())) {
											if (diary.getFileName().equalsIgnoreCase(AppContext.getInstance().getCurrentBuildersDiaryFileName())) {
												activeDiary = diary;
											}
										}
										if (activeDiary != null) {
											activeDiary.setDiaryName(syncDatabase);
											activeDiary.setFileName(syncDatabase);
											activeDiary.setSelected(true);
										}

										// Type 3 mails the diary: showWarnMessage posts
										// SendFileViaEmailEvent, which starts the email task.
										showWarnMessage(3, activeDiary);
										if (helperDialog != null) {
											helperDialog.dismiss();
											helperDialogShown = false;
										}
										if (SqlManager.hasUserId()) {
											ContentValues cv = new ContentValues();
											cv.put("exported_by_app", 1);
											SqlManager.getInstance().executeUpdate("entry", cv, "id=" + String.valueOf(entryId));
										}

									}

								});
								if (helperDialog != null) {
									// Cancelling the dialog with back or an outside tap also
									// clears helperDialogShown, so the guard above allows a new
									// dialog on the next broadcast.
									helperDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											if (helperDialog != null) {
												helperDialog.dismiss();
												helperDialogShown = false;
											}
										}
									});
								}
							}
						}

					});
				}
			}
		};

		// The filter matches only the "SYNCEVENT" action, so the action check inside onReceive
		// always passes for intents delivered through this registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("SYNCEVENT"));
		// Setupt the action bar
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(actionBarView);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setIcon(R.drawable.ic_drawer);
		// Layout the logo image and the title text
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.RIGHT_OF, R.id.logo);

		textTitle = (TextView) actionBarView.findViewById(R.id.title);
		textTitle.setLayoutParams(params);
		setListenerForActionBarCustomView(actionBarView);
		// On recreation the tag comes from the bundle and the existing fragments are restored by
		// the fragment manager, so nothing is attached here. The title is only refreshed when the
		// drawer adapter already exists.
		if (savedInstanceState != null) {
			currentFragmentTag = savedInstanceState.getString(STATE_CURRENT_FRAGMENT);
			if (adapter != null)
				setTitle(((MenuDrawerItem) adapter.getItem(currentFragmentTag)).getTitle());
		} else {
			// selfItem is the drawer position shown first: 1 when a diary name is stored,
			// otherwise 0. It is computed before the existence check, so a stored name whose file
			// is missing still selects position 1 even though the name is then cleared.
			int selfItem = 0;
			boolean diaryAvailable = !AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("");
			if (diaryAvailable) {
				selfItem = 1;
			}
			if (AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
				Intent intent = new Intent(AppContext.getContext(), NewBuildersDiaryActivity.class);
				intent.putExtra("showCancelButton", false);
				startActivityForResult(intent, REQUEST_CODE_NEW_BUILDERSDIARY);
			} else {
				// A stored name whose file no longer exists is cleared, and the user is sent to
				// create or choose a diary, just as when no name is stored.
				if (!DeviceHelper.diaryExists(AppContext.getInstance().getCurrentBuildersDiaryFileName())) {
					AppContext.getInstance().setCurrentBuildersDiaryFileName("");
					Intent intent = new Intent(AppContext.getContext(), NewBuildersDiaryActivity.class);
					intent.putExtra("showCancelButton", false);
					startActivityForResult(intent, REQUEST_CODE_NEW_BUILDERSDIARY);
				}
			}
			// getFragment may itself pick the first diary on the device when no name is set, so
			// the title and fragment can refer to a diary chosen there.
			setTitle(((MenuDrawerItem) adapter.getItem(selfItem)).getTitle());
			currentFragmentTag = ((MenuDrawerItem) adapter.getItem(selfItem)).getTag();

			attachFragment(menuDrawer.getContentContainer().getId(), getFragment(currentFragmentTag, null), currentFragmentTag);
			commitTransactions();
		}
		// Setup drawer menu and action bar
		setupActionBar();
		setupMenuDrawer();
		// Setup the margin for the actionbar
		View v = menuDrawer.getContentContainer();
		// The padding is zeroed first; the inset listener then sets the real top padding as the
		// status inset plus 35 dp, and the bottom padding as the navigation inset.
		v.setPadding(0, 0, 0, 0);
		v.setOnApplyWindowInsetsListener((view, windowInsets) -> {
			int topInset = windowInsets.getSystemWindowInsetTop();
			int bottomInset = windowInsets.getSystemWindowInsetBottom();
			// Adjust the top padding by the height of the actionbar, converted from dp to px
			int adjustment = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
			view.setPadding(view.getPaddingLeft(), topInset + adjustment,
					view.getPaddingRight(), bottomInset);
			// Consuming the system window insets keeps child views from applying the same insets a
			// second time.
			return windowInsets.consumeSystemWindowInsets();
		});
		// Requesting insets right away runs the listener for the current window instead of waiting
		// for the next layout pass.
		v.requestApplyInsets();
		// Register the activity instance for EventBus events
		EventBus.getDefault().register(this);
		Appirater.appLaunched(this);

		// The extension is stripped before the name is passed on; for example "Site.bb2" becomes
		// "Site". replace removes every occurrence of ".bb2", not only a trailing one.
		SyncModusController.getInstance(this).syncCompaniesWithDropbox(AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", ""), this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A fixed key and value are written into every saved bundle before the real state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		outState.putString(STATE_CURRENT_FRAGMENT, currentFragmentTag);
		ActionBar actionBar = getSupportActionBar();
		// The navigation index is only stored in list mode, so a missing key in
		// onRestoreInstanceState means standard navigation was active.
		if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
			outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getSupportActionBar().getSelectedNavigationIndex());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * This runs after onCreate, which has already read currentFragmentTag from the same bundle.
	 * The list adapter for the matching tab fragment is rebuilt before the saved index is
	 * selected, because the selection needs a populated adapter.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the previously serialized current list navigation position.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			if (currentFragmentTag.equals("TabSynchronizationFragment"))
				addNavigationItemsSynchronization();
			if (currentFragmentTag.equals("TabCompanyListFragment"))
				addNavigationItemsCompanyList();
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		} else {
			setStandardNavigationMode();
		}
		// The Dropbox helper is pointed at this new instance, so its callbacks after a rotation no
		// longer reach the destroyed activity.
		DropboxV2Helper.getInstance().setContext(this);
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(actionBarView);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// With home-as-up enabled, taps on the drawer icon arrive as android.R.id.home, which
		// onOptionsItemSelected turns into a drawer toggle.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
	}

	private void setupMenuDrawer() {
		menuDrawer.setSlideDrawable(R.drawable.ic_drawer);
		menuDrawer.setDrawerIndicatorEnabled(true);
		menuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				// A transaction still pending when the drawer finishes closing is committed here,
				// so fragment changes queued while the drawer was open are applied once it has
				// closed.
				if (newState == MenuDrawer.STATE_CLOSED) {
					commitTransactions();
				}
			}

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {

			}
		});
	}

	private void setTitle(String title) {
		// The title is prefixed with the diary name minus ".bb2". For example, "Site.bb2" with the
		// title "Settings" shows "Site: Settings"; with no diary open it shows ": Settings". Calls
		// with a String argument resolve to this overload rather than Activity.setTitle.
		textTitle.setText(AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", "") + ": " + title);
		actionBarView.invalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here when it closes an open drawer or cancels running tasks.
		// Otherwise it falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final int drawerState = menuDrawer.getDrawerState();
			if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
				menuDrawer.closeMenu();
				return true;
			}
			// mTaskFragment is assigned in setupTaskFragment during onCreate. A running task is
			// cancelled instead of leaving the screen, and onBackPressed applies the same order:
			// drawer first, then tasks, then default handling.
			if (mTaskFragment.taskIsRunning()) {
				mTaskFragment.cancelAllTasks();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// //////////////////////////////////////////////////////////////////////////
	// public void switchFragment(String tag, Bundle args)
	// //////////////////////////////////////////////////////////////////////////
	public void switchFragment(String tag, Bundle args) {
		// Any exception is printed and swallowed. Because currentFragmentTag and the title are
		// only updated after the commit, a failure leaves both pointing at the previous fragment.
		try {
			if (this.currentFragmentTag.equals(tag)) {
				menuDrawer.closeMenu();
				return;
			}
			// The old fragment is found again by its tag through getFragment; the new one gets
			// args only when getFragment has to create it.
			detachFragment(getFragment(currentFragmentTag, args));
			attachFragment(menuDrawer.getContentContainer().getId(), getFragment(tag, args), tag);
			commitTransactions();
			currentFragmentTag = tag;
			setTitle(getTitleOfFragmentTag(tag));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// private String getTitleOfFragmentTag(String tag)
	// //////////////////////////////////////////////////////////////////////////
	private String getTitleOfFragmentTag(String tag) {
		// Unknown tags give an empty title, so setTitle then shows only the diary prefix, such as
		// "Site: ".
		if (tag.equals("BuildersDiaryListFragment")) {
			return getString(R.string.builderdiaries);
		}
		if (tag.equals("BuilderReportsListFragment")) {
			return getString(R.string.builderreports);
		}
		if (tag.equals("TabCompanyListFragment")) {
			return getString(R.string.companylist);
		}
		if (tag.equals("SettingsFragment")) {
			return getString(R.string.settings);
		}
		if (tag.equals("TabSynchronizationFragment")) {
			return getString(R.string.synchronization);
		}
		if (tag.equals("AboutFragment")) {
			return getString(R.string.about);
		}
		return "";
	};

	// //////////////////////////////////////////////////////////////////////////
	// public Fragment getFragment(String tag, Bundle args)
	// //////////////////////////////////////////////////////////////////////////
	public Fragment getFragment(String tag, Bundle args) {
		// An existing fragment with this tag is returned as is and args are ignored; the touch
		// mode and navigation mode below are only set when a new instance is built.
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		ArrayList<BuildersDiaryFile> diaries = DeviceHelper.getDiaries();
		// As a side effect, the first diary found on the device becomes the current diary when
		// diaries exist but none is selected.
		if (diaries.size() > 0 && AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
			String diary = diaries.get(0).getFileName();
			AppContext.getInstance().setCurrentBuildersDiaryFileName(diary);
		}
		if (fragment == null) {
			if (tag.equals("BuildersDiaryListFragment")) {
				fragment = new BuildersDiaryListFragment();
				fragment.setArguments(args);
				// Each created fragment also sets the drawer touch mode: bezel swipes for the
				// list, settings and about screens, and no touch opening for the two tab
				// fragments, whose content takes the horizontal gestures.
				menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
				setStandardNavigationMode();
			}
			if (tag.equals("BuilderReportsListFragment")) {
				// Without a current diary no report list is built; null is returned, and the user
				// is sent to create a diary instead.
				if (AppContext.getInstance().getCurrentBuildersDiaryFileName().equals("")) {
					Style s = new Style(8000, com.devspark.appmsg.R.color.confirm);
					AppMsg.makeText(this, R.string.msg_select_buildersdiary, s).show();
					Intent intent = new Intent(AppContext.getContext(), NewBuildersDiaryActivity.class);
					intent.putExtra("showCancelButton", false);
					startActivityForResult(intent, REQUEST_CODE_NEW_BUILDERSDIARY);
				} else {
					fragment = new BuilderReportsListFragment();
					fragment.setArguments(args);
					menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
					setStandardNavigationMode();
				}
			}
			if (tag.equals("TabCompanyListFragment")) {
				fragment = new TabCompanyListFragment();
				fragment.setArguments(args);
				menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
				setStandardNavigationMode();
			}
			if (tag.equals("SettingsFragment")) {
				fragment = new SettingsFragment();
				fragment.setArguments(args);
				menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
				setStandardNavigationMode();
			}
			if (tag.equals("TabSynchronizationFragment")) {
				fragment = new TabSynchronizationFragment();
				fragment.setArguments(args);
				menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_NONE);
				setStandardNavigationMode();
			}
			if (tag.equals("AboutFragment")) {
				fragment = new AboutFragment();
				fragment.setArguments(args);
				menuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_BEZEL);
				setStandardNavigationMode();
			}
			// When args carry syncModus set to true, the report fragment built above is replaced
			// by a new one without args and with sync action mode enabled; the touch mode and
			// navigation mode set earlier still apply.
			if (tag.equals("BuilderReportsListFragment") && args != null && args.getBoolean("syncModus")) {
				fragment = new BuilderReportsListFragment();
				((BuilderReportsListFragment) fragment).setActionModeSyncEnabled(true);
			}
		}
		return fragment;
	}

	// //////////////////////////////////////////////////////////////////////////
	// protected void attachFragment(int layout, Fragment f, String tag)
	// //////////////////////////////////////////////////////////////////////////
	protected void attachFragment(int layout, Fragment f, String tag) {
		// A null fragment, for example the report list without a diary, is ignored. A detached
		// fragment is reattached; a fragment not yet added replaces whatever the container holds,
		// under the given tag. An already attached fragment needs no work.
		if (f != null) {
			if (f.isDetached()) {
				ensureTransaction();
				fragmentTransaction.attach(f);
			} else if (!f.isAdded()) {
				ensureTransaction();
				fragmentTransaction.replace(layout, f, tag);
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// protected void detachFragment(Fragment f)
	// //////////////////////////////////////////////////////////////////////////
	protected void detachFragment(Fragment f) {
		// Detach and remove are queued together, so after the commit the tag no longer resolves
		// and switching back makes getFragment build a fresh instance.
		if (f != null && !f.isDetached()) {
			ensureTransaction();
			fragmentTransaction.detach(f);
			fragmentTransaction.remove(f);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// protected FragmentTransaction ensureTransaction()
	// //////////////////////////////////////////////////////////////////////////
	protected FragmentTransaction ensureTransaction() {
		// One transaction collects every change until commitTransactions runs, and the open
		// transition is set only when it is first created.
		if (fragmentTransaction == null) {
			fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		return fragmentTransaction;
	}

	// //////////////////////////////////////////////////////////////////////////
	// private void setupTaskFragment()
	// //////////////////////////////////////////////////////////////////////////
	private void setupTaskFragment() {
		try {
			// Find the task fragment or create it
			mTaskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");
			if (mTaskFragment == null) {
				mTaskFragment = new TaskFragment();
				fragmentManager.beginTransaction().add(mTaskFragment, "task").commit();
			} else {
				// When a restored task is still running, the progress dialog is shown again and a
				// removal of that task fragment is committed.
				if (mTaskFragment.taskIsRunning()) {
					if (dialog != null) {
						dialog.show();
						fragmentManager.beginTransaction().remove(mTaskFragment).commit();
					}
				}
			}
		} catch (Exception e) {

		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// private void setupAdvancedProgressDialog()
	// //////////////////////////////////////////////////////////////////////////
	private void setupAdvancedProgressDialog() {
		dialog = new AdvancedProgressDialog(this);
		// The dialog cannot be dismissed by the user; only task callbacks or onDestroy close it,
		// and each request branch in onEvent sets this again.
		dialog.setCancelable(false);
		dialog.setTitle("");
		dialog.addContentView(new ProgressBar(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// //////////////////////////////////////////////////////////////////////////
	// private void setListenerForActionBarCustomView(View v)
	// //////////////////////////////////////////////////////////////////////////
	private void setListenerForActionBarCustomView(View v) {
		ActionBarCustomViewOnClickListener listener = new ActionBarCustomViewOnClickListener();
		v.findViewById(R.id.layout).setOnClickListener(listener);
	}

	// //////////////////////////////////////////////////////////////////////////
	// private class ActionBarCustomViewOnClickListener implements View.OnClickListener
	// extracted how to recognize the ActionBarCustomView was clicked
	// //////////////////////////////////////////////////////////////////////////
	private class ActionBarCustomViewOnClickListener implements View.OnClickListener {
		// //////////////////////////////////////////////////////////////////////
		// public void onClick(View v)
		// //////////////////////////////////////////////////////////////////////
		@Override
		public void onClick(View v) {
			// Only a click on the layout root toggles the drawer; other ids that reach this
			// listener are ignored.
			if (v.getId() == R.id.layout) {
				menuDrawer.toggleMenu();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing during destruction can throw, for example when the window is already gone, so
		// the exception is only logged.
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				L.d(e.getMessage());
			}
		}

		// Both unregistrations pair with the registrations in onCreate and stop events and
		// broadcasts from reaching the destroyed instance.
		EventBus.getDefault().unregister(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	@Override
	public void onBackPressed() {
		final int drawerState = menuDrawer.getDrawerState();
		if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING) {
			menuDrawer.closeMenu();
		} else {
			if (mTaskFragment.taskIsRunning()) {
				mTaskFragment.cancelAllTasks();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menuDrawer.toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Position getDrawerPosition() {
		return Position.LEFT;
	};

	/**
	 * An empty transaction is kept for reuse rather than committed. If commit throws, the
	 * exception is swallowed and the field is cleared.
	 */
	protected void commitTransactions() {
		try {
			if (fragmentTransaction != null && !fragmentTransaction.isEmpty()) {
				fragmentTransaction.commit();
				fragmentTransaction = null;
			}
		} catch (Exception e) {
			fragmentTransaction = null;
		}
	}

	private void addNavigationItemsSynchronization() {
		// The mode is reset to standard first, so the list-mode check that follows always passes
		// and the spinner adapter is rebuilt from the resource array on each call, with this
		// activity receiving the selections.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		if (getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
			ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
					R.array.actionbar_synchronization, android.R.layout.simple_spinner_item);
			list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(list, this);
		}
	}

	private void addNavigationItemsCompanyList() {
		// The same reset-then-rebuild order as for the synchronization tab, using the company
		// list's array resource.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		if (getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
			ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),
					R.array.actionbar_companylist, android.R.layout.simple_spinner_item);
			list.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(list, this);
		}
	}

	private void setStandardNavigationMode() {
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Override
	public boolean onNavigationItemSelected(int pos, long id) {
		// The first callback only arms the flag. From the second on, each selected position is
		// posted as SelectedNavigationItemChangedEvent for the active tab fragment to handle.
		if (fireReady) {
			EventBus.getDefault().post(new SelectedNavigationItemChangedEvent(pos));
		} else {
			fireReady = true;
		}
		return true;
	}

	@Override
	public void onPreExecute() {
		// Each task start shows the shared progress dialog; onPostExecute and onCancelled dismiss
		// it.
		if (dialog != null) {
			dialog.show();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// public void onCancelled()
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void onCancelled() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				L.d(e.getMessage());
			}
		}
	}

	private void sendBuilderReportViaEmail(String path) {
		final ArrayList<Uri> toSend = new ArrayList<Uri>();
		File fileToSend = new File(path);
		// The authority is the package name followed by ".de.dortabex.provider" and must match the
		// FileProvider declared for the app; the content URI lets the receiving mail app read the
		// diary without file-path access.
		Uri uri = FileProvider.getUriForFile(this,	getPackageName() + ".de.dortabex.provider", fileToSend);
		toSend.add(uri);
		String bb2Name = SqlManager.getInstance().getBuildersDiaryTitle();
		// The body text gets the diary title, the day as two-digit day, month and year separated
		// by dots, and the time as hours:minutes followed by the o'clock string.
		String date = DateHelper.getDateString(new Date(), "dd.MM.yy");
		String time = DateHelper.getDateString(new Date(), "HH:mm") + " " + getString(R.string.oclock);
		String subject = String.format(getString(R.string.sendviaemail_subject), bb2Name);
		String message = String.format(getString(R.string.sendviaemail_bodytext), bb2Name, date, time);
		try {
			final Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			// Read permission on the attached URI is granted on both the send intent and the
			// chooser, so whichever app the user picks can open the attachment.
			email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, message);
			email.setType("text/plain");
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toSend);
			Intent send = Intent.createChooser(email, getString(R.string.action_send));
			send.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(send, 1);
		} catch (Exception e) {
			Style s = new Style(8000, com.devspark.appmsg.R.color.alert);
			AppMsg.makeText(this, getString(R.string.msg_could_not_open_mail_composer), s).show();
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// public void onPostExecute(int taskId, Object value)
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public void onPostExecute(int taskId, Object value) {
		// The dialog is dismissed before dispatch. Each task id below maps its result value to one
		// response event; the cast must match the type that task returns.
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				L.d(e.getMessage());
			}
		}
		switch (taskId) {
		case TaskFragment.DB_REQUEST_FILES_TASK:
			ArrayList<BuildersDiaryFile> fileList = (ArrayList<BuildersDiaryFile>) value;
			EventBus.getDefault().post(new DbRequestFilesResponseEvent(fileList));
			break;
		case TaskFragment.DB_UPLOAD_FILE_TASK:
			boolean uploadSuccess = (Boolean) value;
			EventBus.getDefault().post(new DbUploadFileResponseEvent(uploadSuccess));
			break;
		case TaskFragment.DB_DOWNLOAD_FILE_TASK:
			boolean downloadSuccess = (Boolean) value;
			EventBus.getDefault().post(new DbDownloadFileResponseEvent(downloadSuccess));
			break;
		case TaskFragment.RESET_DATABASE_TASK:
			boolean resetDatabaseFinished = (Boolean) value;
			EventBus.getDefault().post(new ResetDatabaseFinishedEvent(resetDatabaseFinished));
			break;
		case TaskFragment.EXECUTE_DATABASE_OPERATION_TASK:
			// The database operation's return value is not forwarded; listeners are only told to
			// reload their data.
			EventBus.getDefault().post(new ReloadDataEvent());
			break;
		case TaskFragment.RESET_AUTOCOMPLETER_TASK:
			boolean reseedAutoCompleterFinished = (Boolean) value;
			EventBus.getDefault().post(new ResetAutoCompleterFinishedEvent(reseedAutoCompleterFinished));
			break;
		case TaskFragment.REQUEST_BUILDERREPORTEXPORTDATA_TASK:
			BuilderReportExportData data = (BuilderReportExportData) value;
			EventBus.getDefault().post(new BuilderReportExportDataReceivedEvent(data));
			break;
		case TaskFragment.CREATE_EXPORTPREVIEW_TASK:
			String previewData = (String) value;
			EventBus.getDefault().post(new BuilderReportExportPreviewDataReceivedEvent(previewData));
			break;
		case TaskFragment.COPY_FILE_TASK:
			boolean copyFileSuccess = (Boolean) value;
			EventBus.getDefault().post(new CopyFileFinishedEvent(copyFileSuccess));
			break;
		case TaskFragment.SEND_BUILDERSDIARY_VIA_EMAIL_TASK:
            String bb2Path = (String) value;
            // A null or empty path means the diary could not be prepared, so the crash message is
            // shown instead of opening the mail chooser.
            if (bb2Path != null && !bb2Path.isEmpty()) {
				sendBuilderReportViaEmail(bb2Path);
            } else {
                Style s = new Style(8000, com.devspark.appmsg.R.color.alert);
				AppMsg.makeText(this, getString(R.string.crash_toast_text), s).show();
			}
			break;
		}
	};

	/**
	 * Every event posted on the bus reaches this method. The instanceof checks are independent
	 * ifs, so an event matching several types is handled by each matching branch, and events
	 * posted from inside it come back here as well.
	 */
	public void onEvent(Object event) {
		if(event instanceof  SendFileViaEmailEvent) {
			String filePath = ((SendFileViaEmailEvent)event).fileName;
			// The email task prepares the file in the background; its path returns through
			// onPostExecute as SEND_BUILDERSDIARY_VIA_EMAIL_TASK, which opens the chooser.
			mTaskFragment.startSendBuildersDiaryViaEmailTask(filePath);
		}
		if (event instanceof DbUploadFileResponseEvent) {
			try {
				boolean success = ((DbUploadFileResponseEvent) event).success;
				Style infoStyle = new Style(8000, com.devspark.appmsg.R.color.info);
				Style confirmStyle = new Style(8000, com.devspark.appmsg.R.color.confirm);
				if (success) {
					AppMsg.makeText(this, getString(R.string.msg_uploaded_file_successfully), infoStyle).show();
					stopRefreshAnimation();
				} else {
					AppMsg.makeText(this, getString(R.string.msg_uploaded_file_failed), confirmStyle).show();
					stopRefreshAnimation();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (event instanceof CopyFileFinishedEvent) {
			boolean success = ((CopyFileFinishedEvent)event).success;
			Style infoStyle = new Style(8000, com.devspark.appmsg.R.color.info);
			Style confirmStyle = new Style(8000, com.devspark.appmsg.R.color.confirm);
			SharedPreference sp = SharedPreference.getInstance();
			// Messages are only shown when a LAST_EXPORTED_AT_ preference exists for the current
			// database. Copies of .mdd files never show a message, and with no stored export date
			// the refresh animation is left running.
			String lastExportDate = sp.getStringPreference("LAST_EXPORTED_AT_" + SqlManager.getInstance().getDatabaseName());
			if (lastExportDate != null && lastExportDate.length() > 0) {
				if (success) {
					if (selectedFile != null && !selectedFile.contains(".mdd")) {
						AppMsg.makeText(this, getString(R.string.msg_copytosdcard_successful), infoStyle).show();
					}
					stopRefreshAnimation();
				} else {
					if (selectedFile != null && !selectedFile.contains(".mdd")) {
						AppMsg.makeText(this, getString(R.string.msg_copytosdcard_failed), confirmStyle).show();
					}
					stopRefreshAnimation();
				}
			}
		}

		if (event instanceof DbDownloadFileResponseEvent) {
			try {
				boolean success = ((DbDownloadFileResponseEvent) event).success;
				if (success) {
					Style infoStyle = new Style(8000, com.devspark.appmsg.R.color.info);
					AppMsg.makeText(this, getString(R.string.msg_downloaded_file_successfully), infoStyle).show();
					stopRefreshAnimation();
				} else {
					try {
						Style confirmStyle = new Style(8000, com.devspark.appmsg.R.color.confirm);
						AppMsg.makeText(this, getString(R.string.msg_downloaded_file_failed), confirmStyle).show();
						stopRefreshAnimation();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			}
		}

		if (event instanceof RequestCopyFileEvent) {
			// Check for permissions
			sourceFilePath = ((RequestCopyFileEvent) event).sourceFilePath;
			destinationFilePath = ((RequestCopyFileEvent) event).destinationFilePath;
			// Only API levels below Tiramisu need the legacy storage permission checked here; from
			// Tiramisu on, the copy starts right away.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions();
			} else {
				mTaskFragment.startCopyFileTask(sourceFilePath, destinationFilePath);
				sourceFilePath = "";
			}
		}

		if (event instanceof DbRequestFilesEvent) {
			DropboxAPI dbApi = ((DbRequestFilesEvent) event).dbApi;
			if (dialog != null)
				dialog.setCancelable(false);
			// Listing starts at the Dropbox root "/"; the result comes back as
			// DbRequestFilesResponseEvent through onPostExecute.
			mTaskFragment.startDbRequestFilesTask(dbApi, "/");
		}

		if (event instanceof DbUploadFileEvent) {
			DropboxAPI dbApi = ((DbUploadFileEvent) event).dbApi;
			File file = ((DbUploadFileEvent) event).file;
			if (dialog != null)
				dialog.setCancelable(false);
			mTaskFragment.startDbUploadFileTask(dbApi, file);
		}

		if (event instanceof DbDownloadFileEvent) {
			DropboxAPI dbApi = ((DbDownloadFileEvent) event).dbApi;
			String fileName = ((DbDownloadFileEvent) event).fileName;
			boolean masterDataFile = ((DbDownloadFileEvent) event).masterdatafile;
			FileMetadata metadata = ((DbDownloadFileEvent) event).metadata;
			if (dialog != null)
				dialog.setCancelable(false);

			// Downloads with metadata go straight to DropboxV2Helper rather than through the task
			// fragment; an event without metadata only makes the dialog non-cancelable.
			if (metadata != null)
				DropboxV2Helper.getInstance().downloadFile(metadata, masterDataFile);
		}
		if (event instanceof RequestResetDatabaseEvent) {
			if (dialog != null)
				dialog.setCancelable(false);
			mTaskFragment.startResetDatabaseTask();
		}
		if (event instanceof RequestBuilderReportExportDataEvent) {
			if (dialog != null)
				dialog.setCancelable(false);
			ArrayList<Integer> ids = ((RequestBuilderReportExportDataEvent) event).builderReportEntryIds;
			mTaskFragment.startExportBuilderReportsTask(ids);
		}

		if (event instanceof ExecuteDatabaseOperationEvent) {
			if (dialog != null)
				dialog.setCancelable(false);
			String methodName = ((ExecuteDatabaseOperationEvent) event).methodName;
            Object[] methodParams = ((ExecuteDatabaseOperationEvent) event).methodParams;
			Class<?>[] paramClasses = ((ExecuteDatabaseOperationEvent) event).paramClasses;
			// The method name, its arguments and their classes are passed to the task unchanged;
			// on completion onPostExecute posts ReloadDataEvent.
			mTaskFragment.startExecuteDatabaseOperationTask(methodName, methodParams, paramClasses);
		}

		if (event instanceof RequestResetAutoCompleterEvent) {
			if (dialog != null)
				dialog.setCancelable(false);
			mTaskFragment.startResetAutoCompleterTask();
		}

		if (event instanceof RequestBuilderReportExportPreviewDataEvent) {
			if (dialog != null)
				dialog.setCancelable(false);
			mTaskFragment.startCreateExportPreviewTask(((RequestBuilderReportExportPreviewDataEvent) event).builderReportEntryIds);
		}

		if (event instanceof DbRequestFilesResponseEvent) {
			final ArrayList<BuildersDiaryFile> files = ((DbRequestFilesResponseEvent) event).files;
			DropboxAPI<?> dbApi = SyncModusController.getInstance(this).getDbApi();

			// On the diary list, the response answers a download of one named diary. If the
			// listing contains it, ignoring case, a silent download is posted and the diary's mode
			// becomes import/export; otherwise it falls back to entry export and an alert is
			// shown. Either way the stored name is cleared.
			if (currentFragmentTag.equalsIgnoreCase("BuildersDiaryListFragment")) {
				String diary = SyncModusController.getInstance(this).getLastDiaryNameTriedToDownload();
				if (diary != null) {
					boolean shouldSync = false;
					for (BuildersDiaryFile diaryFile : files) {
						if (diaryFile.getFileName().equalsIgnoreCase(diary)) {
							shouldSync = true;
						}
					}
					if (shouldSync) {
						// do silent sync
						EventBus.getDefault().post(new DbDownloadFileEvent(null, diary, false));
						SharedPreference.getInstance().savePreference(SyncModusController.SYNC_MODI_KEY + diary, SyncModusController.SYNC_MODI_IMPORT_EXPORT);
						SyncModusController.getInstance(this).setLastDiaryNameTriedToDownload(null);
					} else {
						SharedPreference.getInstance().savePreference(SyncModusController.SYNC_MODI_KEY + diary, SyncModusController.SYNC_MODI_ENTRY_EXPORT);
						Style alertStyle = new Style(8000, com.devspark.appmsg.R.color.alert);
						AppMsg.makeText(MainActivity.this, R.string.msg_downloaded_file_failed, alertStyle).show();
						SyncModusController.getInstance(this).setLastDiaryNameTriedToDownload(null);
						stopRefreshAnimation();
					}
				} else {
					SharedPreference.getInstance().savePreference(SyncModusController.SYNC_MODI_KEY + diary, SyncModusController.SYNC_MODI_ENTRY_EXPORT);
					Style alertStyle = new Style(8000, com.devspark.appmsg.R.color.alert);
					AppMsg.makeText(MainActivity.this, R.string.msg_downloaded_file_failed, alertStyle).show();
					SyncModusController.getInstance(this).setLastDiaryNameTriedToDownload(null);
					stopRefreshAnimation();
				}
			} else {
				// Outside the diary list, and only when the sync was not started from the
				// synchronization tab, the listing is scanned for the master-data file of the
				// diary set for auto-sync.
				if (!SyncModusController.getInstance(this).getSyncFromTabSyncFragment()) {
					for (final BuildersDiaryFile file : files) {
						String diaryName = SyncModusController.getInstance(this).getDiaryToAutoSync();
						// If diary to auto sync was found: Check for modified files and download them
						if (file.getFileName().equalsIgnoreCase(diaryName + ".mdd")) {
							if (SyncModusController.getInstance(this).getSyncModi(diaryName + ".bb2") == SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
								Log.i(TAG, "Update Stammdaten");
								new AsyncTask<Object, Object, Boolean>() {

									@Override
									protected Boolean doInBackground(Object... params) {
										// When the modification check throws, the result stays
										// true, so the file is treated as modified and downloaded.
										boolean modified = true;
										try {
											modified = Helper.isFileOnCloudModified(file);
										} catch (Exception e) {
											e.printStackTrace();
										}
										return modified;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);

										MainActivity.this.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												if (result) {
													// Non-master-data files are downloaded as soon as
													// they count as modified. Master-data files are
													// checked a second time, here on the UI thread,
													// before being downloaded.
													if (!file.isMasterdataFile() || (file.isMasterdataFile() && Helper.isFileOnCloudModified(file))) {
														DropboxV2Helper.getInstance().downloadFile(file.getMetadata(), file.isMasterdataFile());
													}
												}
											}
										});

									}

								}.execute();
							}
						}
					}
				}
			}
		}

		if (event instanceof RequestBuilderReportSyncDataEvent) {
			Log.e(TAG, "SYNCDATAEVENT IS THROWN!!!");
			// The ids are kept in lastExportIds, so resetAfterDropboxAuth can set their
			// exported_by_app flag back to 0, and are copied into an Object array for
			// createEntrySyncFile, whose dialog callbacks do nothing here.
			lastExportIds = ((RequestBuilderReportSyncDataEvent)event).builderReportEntryIds;
			Object[] ids = new Object[lastExportIds.size()];
			for(int i = 0;i < lastExportIds.size();i++) {
				ids[i] = lastExportIds.get(i);
			}
			String diaryName = AppContext.getInstance().getCurrentBuildersDiaryFileName();

			broadcastSent = false;
			DeviceHelper.createEntrySyncFile(this, diaryName, ids, new DortabexDialogInterface() {
				@Override
				public void negativeClicked(Object param) {

				}

				@Override
				public void neutralClicked(Object param) {

				}

				@Override
				public void positiveClicked(Object param) {

				}
			});
		}

		if (event instanceof RequestDirectoryChooserEvent) {
			String name = ((RequestDirectoryChooserEvent) event).fileName;
			selectedFile = name;
			// The last directory comes from the "de.dortabex." preferences under
			// CURRENT_DIRECTORY, or fallbackDirectory when none is stored. showFilePicker then
			// opens the tree picker, except on the synchronization tab, where it returns at once.
			SharedPreferences prefs = getSharedPreferences("de.dortabex.", Context.MODE_PRIVATE);
			lastDirectory = prefs.getString("CURRENT_DIRECTORY", fallbackDirectory);
			showFilePicker(true);
		}

		if (event instanceof Event.DirectorySelectedEvent) {
			String selectedDir = ((DirectorySelectedEvent) event).dirPath;
			selectedDirectory = selectedDir;
			lastDirectory = selectedDirectory;
			if (selectedDirectory != null && !selectedDirectory.equals("")) {
				SharedPreference.getInstance().savePreference("CURRENT_DIRECTORY", selectedDirectory);
			}

			if (selectedDirectory != null && !selectedDirectory.equals("")) {

				boolean exportDirection = true;
				File target = null;
				// A path without .bb2 or .mdd is treated as a directory and the selected file name
				// is appended; otherwise the path is the file itself. For example, "/sdcard/Docs"
				// with "Site.bb2" gives "/sdcard/Docs/Site.bb2".
				if (selectedDirectory != null && !selectedDirectory.contains(".bb2") && !selectedDirectory.contains(".mdd")) {
					target = new File(selectedDirectory + File.separatorChar + selectedFile);
				} else {
					target = new File(selectedDirectory);
				}

				// Check for direction
				if (currentFragmentTag.toLowerCase().contains("tabsynchronization")) {
					// On the synchronization tab with SD card as source, the direction becomes
					// import. The last path segment is the file name, the name is cut from the end
					// of selectedDirectory, and the target moves into the diaries directory. For
					// example, "/sdcard/x/Site.bb2" leaves "/sdcard/x/" and targets the diaries
					// directory plus "Site.bb2".
					if (((TabSynchronizationFragment) getFragment(currentFragmentTag, null)).fileLocation == TabSynchronizationFragment.FILE_LOCATION.SDCARD) {
						exportDirection = false;
						String[] tokens = target.getAbsolutePath().split("/");
                        String fileName = "";
						if (tokens != null && tokens.length > 1) {
							fileName = tokens[tokens.length - 1];
						}

						// Only the trailing file name is removed from the path.
						if (selectedDirectory.endsWith(fileName)) {
							selectedDirectory = selectedDirectory.substring(0, selectedDirectory.length() - fileName.length());
						}
						target = new File(DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + fileName);
					}
				}
				// Split
				String[] tokens = target.getAbsolutePath().split("/");
				if (tokens != null && tokens.length > 1) {
					// The copy below always uses the target's last path segment as the file name,
					// whichever branch built the target.
					selectedFile = tokens[tokens.length - 1];
				}
				// Wenn die Datei schon existiert:

				if (target.exists() && !selectedFile.contains(".mdd")) {
					String message = String.format(getString(R.string.msg_copytosdcard_file_already_exists), selectedFile);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.info);
					builder.setMessage(message);
					final boolean finalExportDirection = exportDirection;
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Export copies from the diaries directory to the chosen directory;
							// import copies the other way. The lambda reads selectedFile and
							// selectedDirectory when the button is pressed, not when the dialog
							// was built.
							if (finalExportDirection) {
								EventBus.getDefault().post(
										new RequestCopyFileEvent(DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + selectedFile,
												selectedDirectory + File.separatorChar + selectedFile));
							} else {
								EventBus.getDefault().post(
										new RequestCopyFileEvent(selectedDirectory + File.separatorChar + selectedFile,
												DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + selectedFile));
							}
						}
					});
					builder.setNegativeButton(R.string.no, null);
					builder.show();
				} else {
					if (exportDirection) {
						EventBus.getDefault().post(
								new RequestCopyFileEvent(DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + selectedFile, selectedDirectory
										+ File.separatorChar + selectedFile));
					} else {
						EventBus.getDefault().post(
								new RequestCopyFileEvent(selectedDirectory + File.separatorChar + selectedFile,
										DeviceHelper.getDiariesDirectoryPath() + File.separatorChar + selectedFile));
					}
				}
			}

			// This dismisses the task progress dialog and sets up a new one for later tasks.
			if (dialog != null) {
				// The dialog is dropped and rebuilt with setupAdvancedProgressDialog, so later
				// tasks get a fresh non-cancelable progress dialog.
				dialog.dismiss();
				lastDirectory = selectedDirectory;
				dialog = null;
				setupAdvancedProgressDialog();
			}

		}

	}

	public static final int MY_PERMISSIONS_REQUEST = 123;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Indices 0 to 6 must all be granted. On the list of seven used below Tiramisu that covers
		// every permission; on the list of eight used from Tiramisu on, the last entry,
		// RECORD_AUDIO, is not checked.
		case MY_PERMISSIONS_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED
					&& grantResults[3] == PackageManager.PERMISSION_GRANTED
					&& grantResults[4] == PackageManager.PERMISSION_GRANTED
					&& grantResults[5] == PackageManager.PERMISSION_GRANTED
					&& grantResults[6] == PackageManager.PERMISSION_GRANTED
            ) {
				// After the grant, the location settings are checked and a copy that waited in
				// sourceFilePath is started and then marked done by clearing the path.
				restAfterPermissionGranted();
				if (sourceFilePath != null && !sourceFilePath.isEmpty()) {
					mTaskFragment.startCopyFileTask(sourceFilePath, destinationFilePath);
					sourceFilePath = "";
				}
			} else {
				Toast.makeText(this, R.string.error_write_permission, Toast.LENGTH_LONG).show();
			}
			return;
		}
		}
	}

	private void restAfterPermissionGranted() {
		// The request is built before the settings check, because the check describes exactly this
		// request. The outcome is only logged and no updates are started here.
		createLocationRequest();
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
				Status status = locationSettingsResult.getStatus();
				LocationSettingsStates states = locationSettingsResult.getLocationSettingsStates();
				switch (status.getStatusCode()) {
				case LocationSettingsStatusCodes.SUCCESS:
					// All location settings are satisfied. The client can initialize location
					// updates here.
					Log.e(TAG, "Location Settings succeeded");
					break;
				case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
					// Location settings are not satisfied, but this can be fixed
					// by showing the user a dialog.
					Log.e(TAG, "Location Settings resolution required");
					break;
				case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
					// Location settings are not satisfied. However, we have no way
					// to fix the settings so we won't show the dialog.
					Log.e(TAG, "Location Settings unavailable");
					break;
				}

			}
		});

	}

	public void showFilePicker(boolean selectDirectory) {
        // On the synchronization tab no picker is opened, so a directory-chooser request from
        // there has no effect.
        if (currentFragmentTag.equalsIgnoreCase("TabSynchronizationFragment")) {
            return;
        }
		if (dialog2 != null) {
			if (dialog2.isShowing()) {
				dialog2.dismiss();
			}
		}
		if (selectDirectory) {
			// The tree picker returns a directory URI under REQUEST_CODES_STORAGE_DIR, where the
			// selected diary is written into it.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intent, REQUEST_CODES_STORAGE_DIR);
		} else {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			// The file picker is opened through a chooser with the given title, and any MIME type
			// is accepted; its result arrives under REQUEST_CODES_STORAGE_FILE.
			i.setDataAndType(Uri.parse(getExternalStorage() + "/Drive/"), "*/*");
			i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(Intent.createChooser(i, "Select a Dortabex file"), REQUEST_CODES_STORAGE_FILE);
		}
	}

	/**
	 * These codes must differ from the others handled in onActivityResult: 1, 42, 100 and
	 * DriveConnector.REQ_SIGN_IN (18193).
	 */
	public static final int REQUEST_CODES_STORAGE_DIR = 999;
	public static final int REQUEST_CODES_STORAGE_FILE = 9999;

	/**
	 * An empty sourceFilePath means no copy waits for a permission result; destinationFilePath is
	 * only read together with it.
	 */
	private String sourceFilePath = "";
	private String destinationFilePath = "";

	/**
	 * Results for request code DriveConnector.REQ_SIGN_IN go to the Drive connector whatever the
	 * resultCode. Its listener and context are reattached first, because this instance may not be
	 * the one that started the request. All other codes are handled only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DriveConnector.REQ_SIGN_IN) {
			if (currentOnReadyListener != null) {
				GoogleDriveHelper.getInstance().getDriveConnector().setListener(currentOnReadyListener);
			}
			GoogleDriveHelper.getInstance().getDriveConnector().setContext(this);
			GoogleDriveHelper.getInstance().getDriveConnector().handleResult(requestCode, resultCode, data);
		}
		if (resultCode == RESULT_OK) {
			if (requestCode == FILE_CODE) {
				// Only the first selected file is used. A path naming a .bb2 or .mdd file also
				// becomes selectedFile; the path is saved as CURRENT_DIRECTORY and handed to the
				// copy logic through DirectorySelectedEvent.
				List<Uri> files = Utils.getSelectedFilesFromResult(data);
				if (files != null && files.size() > 0) {
					Uri uri = files.get(0);
					if (uri != null) {
						File file = Utils.getFileForUri(files.get(0));
						selectedDirectory = file.getAbsolutePath();
						if (selectedDirectory.contains(".bb2") || selectedDirectory.contains(".mdd")) {
								this.selectedFile = file.getAbsolutePath();
						}
						SharedPreferences prefs = getSharedPreferences("de.dortabex.", Context.MODE_PRIVATE);
						prefs.edit().putString("CURRENT_DIRECTORY", selectedDirectory).apply();
						this.lastDirectory = selectedDirectory;
						DirectorySelectedEvent directorySelectedEvent = new DirectorySelectedEvent(file.getAbsolutePath());
						EventBus.getDefault().post(directorySelectedEvent);
					}
				}
			}

			if (requestCode == REQUEST_CODES_STORAGE_DIR) {
				DocumentFile targetDir = DocumentFile.fromTreeUri(this, data.getData());
				// The chosen tree receives the diary named by selectedFile, or the previously
				// shared name when selectedFile is null. It is written directly only when the tree
				// does not already contain a file of that name.
				if (selectedFile != null) {
					shareFileName = selectedFile;
				}
				if (shareFileName != null && targetDir != null && targetDir.findFile(shareFileName) == null) {
					// The diary is streamed from the diaries directory into a new document of type
					// application/x-sqlite3. Try-with-resources closes both streams, even when the
					// copy fails.
					try (InputStream in = new FileInputStream(DeviceHelper.getDiariesDirectoryPath() + File.separator + shareFileName)) {
						DocumentFile file = targetDir.createFile("application/x-sqlite3", shareFileName);
						try (OutputStream out = getContentResolver().openOutputStream(file.getUri())) {
							byte[] buf = new byte[1024];
							int len;
							// read returns -1 at end of file, and only len bytes are written, so
							// the last partial chunk carries no stale bytes. For example, a
							// 2500-byte diary is copied as 1024, 1024 and 452 bytes.
							while ((len = in.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
						}
                        String msg = this.getString(R.string.msg_copytosdcard_successful);
                        AppMsg.makeText(this, msg, STYLE_INFO).show();
						stopRefreshAnimation();
					} catch (Exception e) {
						e.printStackTrace();
						String msg = this.getString(R.string.msg_copytosdcard_failed);
						AppMsg.makeText(MainActivity.this, msg, STYLE_ALERT).show();
						stopRefreshAnimation();
					}
				} else {
					String existingFileName = shareFileName;
                    // An existing .mdd file in the tree is left as it is without asking; for other
                    // names the user confirms, then the old document is deleted and a new one is
                    // written.
                    if (!existingFileName.contains(".mdd")) {
                        String message = String.format(getResources().getString(R.string.msg_file_x_exists_overwrite), existingFileName);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.info);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete existing file
                                // Copy
                                try (InputStream in = new FileInputStream(DeviceHelper.getDiariesDirectoryPath() + File.separator + shareFileName)) {
                                    targetDir.findFile(shareFileName).delete();
                                    DocumentFile file = targetDir.createFile("application/x-sqlite3", shareFileName);
                                    try (OutputStream out = getContentResolver().openOutputStream(file.getUri())) {
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) != -1) {
                                            out.write(buf, 0, len);
                                        }
                                    }
                                    String msg = getString(R.string.msg_copytosdcard_successful);
                                    AppMsg.makeText(MainActivity.this, msg, STYLE_INFO).show();
                                    stopRefreshAnimation();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    String msg = getString(R.string.msg_copytosdcard_failed);
                                    AppMsg.makeText(MainActivity.this, msg, STYLE_ALERT).show();
                                    stopRefreshAnimation();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.no, null);
                        builder.show();
                    }
				}
			} else if (requestCode == REQUEST_CODES_STORAGE_FILE) {
				DocumentFile pickedFile = DocumentFile.fromSingleUri(this, data.getData());
				try {
					// Wrapping the display name in File and calling getName keeps only the last
					// segment, so a name containing separators cannot point outside the diaries
					// directory.
					String fileName = new File(pickedFile.getName()).getName();
					if (fileName.contains(".mdd")) {
						// A master-data file is first copied into the diaries directory under its
						// own name. The diary name read from inside it decides which .bb2 diary
						// the data belongs to.
						try (InputStream is = getContentResolver().openInputStream(pickedFile.getUri());
								OutputStream out = new FileOutputStream(	DeviceHelper.getDiariesDirectoryPath() + File.separator + fileName)) {
							byte[] buf = new byte[1024];
							int len;
							while ((len = is.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
						}

						File mddFile = new File(DeviceHelper.getDiariesDirectoryPath() + File.separator + fileName);
						String filename = fileName;
						if (mddFile.exists()) {
							filename = Helper.getCurrentFileNameFromMdd(mddFile);
						}

						boolean diaryExists = false;
						for (BuildersDiaryFile f : DeviceHelper.getDiaries()) {
							// The diary must already exist on the device. For example, if the .mdd
							// reports "Site.mdd", "Site.bb2" must be among the diaries; otherwise
							// an alert is shown and the copied .mdd stays in the diaries
							// directory.
							if (f.getFileName().equalsIgnoreCase(filename.replace(".mdd", ".bb2"))) {
								diaryExists = true;
							}
						}

						if (diaryExists) {
							DeviceHelper.updateMasterData(MainActivity.this, fileName, filename);
							// After the master data is updated, import/export mode shows a
							// wrong-export-mode alert; any other mode shows the
							// base-data-synchronized message.
							if (SyncModusController.getInstance(MainActivity.this).getSyncModi(filename.replace(".mdd", ".bb2")) != SyncModusController.SYNC_MODI_IMPORT_EXPORT) {
								Helper.showThatBaseDataWasSynched(MainActivity.this, true);
							} else {
								try {
									Style alertStyle = new Style(8000, com.devspark.appmsg.R.color.alert);
									AppMsg.makeText(MainActivity.this, getString(R.string.msg_sync_wrong_export_mode), alertStyle).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							String msg = getString(R.string.msg_copytoapp_failed_mdd);
							AppMsg.makeText(MainActivity.this, msg, STYLE_ALERT).show();
							stopRefreshAnimation();
							return;
						}
						// The imported diary becomes the open diary and database, and the report
						// list is shown for it.
						AppContext.getInstance().setCurrentBuildersDiaryFileName(filename.replace(".mdd", ".bb2"));
						SqlManager.getInstance().setDatabaseName(filename.replace(".mdd", ".bb2"));
						switchFragment("BuilderReportsListFragment", null);
						return;
					}
					// Names containing neither .mdd nor .bb2 are rejected with the copy-to-app
					// failure message.
					if (!fileName.contains(".bb2")) {
						String msg = getString(R.string.msg_copytoapp_failed);
						AppMsg.makeText(MainActivity.this, msg, STYLE_ALERT).show();
						stopRefreshAnimation();
						return;
					}
					// Importing over an existing diary asks first. In both branches the copy only
					// runs when diaryToSwitch is unset or equals the picked name ignoring case.
					if (DeviceHelper.diaryExists(fileName)) {
						String message = String.format(getResources().getString(R.string.msg_file_x_exists_overwrite), fileName);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.info);
						builder.setMessage(message);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Copy
								try {
									if (diaryToSwitch == null || (diaryToSwitch != null && diaryToSwitch.equalsIgnoreCase(fileName))) {
										try (InputStream is = getContentResolver().openInputStream(pickedFile.getUri());
												OutputStream out = new FileOutputStream(DeviceHelper.getDiariesDirectoryPath() + File.separator + fileName)) {
											byte[] buf = new byte[1024];
											int len;
											while ((len = is.read(buf)) != -1) {
												out.write(buf, 0, len);
											}
										}
										String msg = getString(R.string.msg_copytoapp_successful);
										AppMsg.makeText(MainActivity.this, msg, STYLE_INFO).show();
										stopRefreshAnimation();
										AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName);
										SqlManager.getInstance().setDatabaseName(fileName);
										switchFragment("BuilderReportsListFragment", null);
									} else {
										String msg = getString(R.string.msg_copytoapp_failed);
										AppMsg.makeText(MainActivity.this, msg, STYLE_ALERT).show();
										stopRefreshAnimation();
									}
								} catch (Exception e) {
									e.printStackTrace();
									String errorText = getString(R.string.msg_copytoapp_failed);
									AppMsg.makeText(MainActivity.this, errorText, STYLE_ALERT).show();
									stopRefreshAnimation();
								}
							}
						});
						builder.setNegativeButton(R.string.no, null);
						builder.show();
					} else {
						if (diaryToSwitch == null || (diaryToSwitch != null && diaryToSwitch.equalsIgnoreCase(fileName))) {
							try (InputStream is = getContentResolver().openInputStream(pickedFile.getUri());
									OutputStream out = new FileOutputStream(DeviceHelper.getDiariesDirectoryPath() + File.separator + fileName)) {
								byte[] buffer = new byte[1024];
								int len;
								while ((len = is.read(buffer)) != -1) {
									out.write(buffer, 0, len);
								}
							}
							String msg = getString(R.string.msg_copytoapp_successful);
							AppMsg.makeText(MainActivity.this, msg, STYLE_INFO).show();
							stopRefreshAnimation();
							AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName);
							SqlManager.getInstance().setDatabaseName(fileName);
							switchFragment("BuilderReportsListFragment", null);
						} else {
							String msg = getString(R.string.msg_copytoapp_failed);
							AppMsg.makeText(MainActivity.this, msg, STYLE_ALERT).show();
							stopRefreshAnimation();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					String msg = getString(R.string.msg_copytoapp_failed);
					AppMsg.makeText(MainActivity.this, msg, STYLE_ALERT).show();
					stopRefreshAnimation();
				}
			} else {
				// Other request codes, such as REQUEST_CODE_NEW_BUILDERSDIARY, can return a
				// fragment tag to show; a fileLocation extra is passed on as an argument. The
				// previous fragment is not detached here.
				if (data != null && data.hasExtra("fileLocation") && data.hasExtra("fragmentTag")) {
					Bundle args = new Bundle();
					args.putSerializable("fileLocation", data.getExtras().getSerializable("fileLocation"));
					currentFragmentTag = data.getExtras().getString("fragmentTag");
					attachFragment(menuDrawer.getContentContainer().getId(), getFragment(currentFragmentTag, args),
							currentFragmentTag);
					commitTransactions();
				} else {
					if (data != null && data.hasExtra("fragmentTag")) {
						currentFragmentTag = data.getExtras().getString("fragmentTag");
						attachFragment(menuDrawer.getContentContainer().getId(), getFragment(currentFragmentTag, null),
								currentFragmentTag);
						commitTransactions();
					}
				}
			}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before the token is read, so the token is handled on one resume
        // only. A received token is stored under "access-token" and passed to the Dropbox helper.
        if (dropboxAuthStarted) {
            dropboxAuthStarted = false;
            try {
                String token = Auth.getOAuth2Token();
                if (token != null) {
                    SharedPreferences prefs = getSharedPreferences("dropbox-v2-dortabex", Context.MODE_PRIVATE);
                    prefs.edit().putString("access-token", token).apply();
                    //Authentifizierung war erfolgreich
                    DropboxV2Helper.getInstance().initAndLoadData(token);
                }
                // The export marks are reset whether or not a token arrived, and also when reading
                // it throws.
                resetAfterDropboxAuth();
            } catch (Exception e) {
                //Authentifizierung fehlgeschlagen
                resetAfterDropboxAuth();
            }
        }

        // The company sync runs on every resume with the diary name minus ".bb2", just as at the
        // end of onCreate.
        SyncModusController.getInstance(this).syncCompaniesWithDropbox(AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", ""), this);

        if (adapter != null)
            setTitle(((MenuDrawerItem) adapter.getItem(currentFragmentTag)).getTitle());
    }

    private void resetAfterDropboxAuth() {
        try {
            // Entries listed in lastExportIds get exported_by_app set back to 0, the last export
            // date for the current database is cleared, and the id list is dropped.
            if (lastExportIds != null && lastExportIds.size() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("exported_by_app", 0);
                for (int id : lastExportIds) {
                    SqlManager.getInstance().executeUpdate("entry", cv, "id=" + String.valueOf(id));
                }
            }
            SharedPreference.getInstance().savePreference("LAST_EXPORTED_AT_" + SqlManager.getInstance().getDatabaseName(), null);
            lastExportIds = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	public GoogleApiClient mGoogleApiClient;
	public Location mLastLocation = null;
	/**
	 * Assigned only by createLocationRequest, which runs after all permissions are granted or
	 * when location updates start without a request.
	 */
	private LocationRequest mLocationRequest;

	@Override
	protected void onStop() {
		// The client is disconnected before super.onStop and connected before super.onStart,
		// pairing the connection with the visible lifetime of the activity.
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onStart() {
		mGoogleApiClient.connect();
		super.onStart();
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// If neither location permission is granted, the whole permission set is requested and
		// onConnected stops; the result goes to onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions();
			return;
		}
		// A known last location is stored as "lat" and "lon" and announced with
		// LOCATION_CHANGED_INTENT. Without one, continuous updates are requested and
		// onLocationChanged delivers them.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation != null) {
			Log.i(TAG, "Last Location found: lat: " + mLastLocation.getLatitude() + " lon: " + mLastLocation.getLongitude());
			SharedPreference.getInstance().savePreference("lat", mLastLocation.getLatitude());
			SharedPreference.getInstance().savePreference("lon", mLastLocation.getLongitude());

            Intent i = new Intent(LOCATION_CHANGED_INTENT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else {
			Log.i(TAG, "LAST LOCATION null");
			startLocationUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.i(TAG, "Google API Client connection suspended");
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.i(TAG, "Google API Client connection failed");
	}

	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		// The interval is in milliseconds: updates about every 10 s, at most one every 5 s, with
		// high accuracy.
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	private void requestPermissions() {
        // From Tiramisu on, the media read permissions replace the legacy external storage
        // permissions, so the two lists differ in both length and order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            READ_CONTACTS,
                            READ_MEDIA_VIDEO,
                            READ_MEDIA_IMAGES,
                            ACCESS_FINE_LOCATION,
                            READ_MEDIA_AUDIO,
                            ACCESS_COARSE_LOCATION,
                            CAMERA,
                            RECORD_AUDIO
                    }, MY_PERMISSIONS_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            READ_CONTACTS,
                            WRITE_EXTERNAL_STORAGE,
                            READ_EXTERNAL_STORAGE,
                            ACCESS_FINE_LOCATION,
                            ACCESS_COARSE_LOCATION,
                            CAMERA,
                            RECORD_AUDIO}, MY_PERMISSIONS_REQUEST);
        }
	}

	protected void startLocationUpdates() {
		try {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions();
				return;
			}
			// The request is created lazily when updates start before any permission result has
			// built it.
			if (mLocationRequest == null) {
				createLocationRequest();
			}
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "LOCATION CHANGED");
		// Each non-null update replaces mLastLocation, is stored as "lat" and "lon", and is
		// announced with the same broadcast as the initial reading.
		if (location != null) {
			mLastLocation = location;
			SharedPreference.getInstance().savePreference("lat", location.getLatitude());
			SharedPreference.getInstance().savePreference("lon", location.getLongitude());

            Intent i = new Intent(LOCATION_CHANGED_INTENT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
	}

    public Location getmLastLocation() {
        return mLastLocation;
    }

    public void setmLastLocation(Location mLastLocation) {
        this.mLastLocation = mLastLocation;
    }

	/**
	 * The type picks the export target: 1 Dropbox upload, 2 directory chooser, 3 email, 4 Google
	 * Drive. A null diary does nothing at all.
	 */
	private void showWarnMessage(int type, final BuildersDiaryFile selectedDiary) {
        // The current database name is saved first, so that the active database can be switched to
        // the selected diary for the export and restored afterwards.
        String databaseName = SqlManager.getInstance().getDatabaseName();
		if(selectedDiary != null) {
			String dbName = selectedDiary.getFileName();
			SqlManager.getInstance();
			if (SqlManager.hasUserId()) {
				// The report ids are read from the database that is current before the switch, and
				// each one is marked exported when a user id exists.
				Object[] reportIds = SqlManager.getInstance().getAllBuilderReportIdsForDiary(SqlManager.getInstance().getDatabaseName());
				for (Object id : reportIds) {
					int exportId = (Integer) id;
					ContentValues cv = new ContentValues();
					cv.put("exported_by_app", 1);
					SqlManager.getInstance().executeUpdate("entry", cv, "id=" + String.valueOf(exportId));
				}
			}

			if (dbName != null) {
				SqlManager.getInstance().setDatabaseName(dbName);
			}
			if(type==1) {
				File file = new File(DeviceHelper.getDiariesDirectoryPath(), selectedDiary.getFileName());
				// The Dropbox upload receives the diary's file name and path along with the
				// previous database name.
				DropboxV2Helper.getInstance().uploadFile(selectedDiary.getFileName(), file.getPath(), databaseName);
			}
			if (type == 2) {
				EventBus.getDefault().post(new RequestDirectoryChooserEvent(selectedDiary.getFileName()));
			}
			if (type == 3) {
				EventBus.getDefault().post(new SendFileViaEmailEvent(selectedDiary.getFileName()));
			}
			// When logged in, the diary file is streamed to Drive as octet-stream content with the
			// progress HUD shown. Success and failure both hop to the UI thread to show the
			// message and hide the HUD. When not logged in, only the sign-in starts and nothing is
			// uploaded.
			if (type == 4) {
				// Upload to google drive
				if (GoogleDriveHelper.getInstance().isLoggedIn()) {
					try {
						File file = new File(DeviceHelper.getDiariesDirectoryPath(), selectedDiary.getFileName());
						InputStream is = new FileInputStream(file);
						InputStreamContent content = new InputStreamContent("application/octet-stream", is);
						startRefreshAnimation(R.string.empty_string);
						GoogleDriveHelper.getInstance().uploadFile(selectedDiary.getFileName(), "application/octet-stream", content, new OnSuccessListener() {

							@Override
							public void onSuccess(Object arg0) {
								MainActivity.this.runOnUiThread(new Runnable() {

									public void run() {
										Style infoStyle = new Style(8000, com.devspark.appmsg.R.color.info);
										AppMsg.makeText(MainActivity.this, getString(R.string.msg_uploaded_file_successfully), infoStyle).show();
										stopRefreshAnimation();
									}
								});
							}
						}, new OnFailureListener() {

							@Override
							public void onFailure(Exception e) {
								MainActivity.this.runOnUiThread(new Runnable() {

									public void run() {
										Style alertStyle = new Style(8000, com.devspark.appmsg.R.color.alert);
										AppMsg.makeText(MainActivity.this, getString(R.string.msg_uploaded_file_failed), alertStyle).show();
										stopRefreshAnimation();
									}
								});
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						stopRefreshAnimation();
					}

				} else {
					GoogleDriveHelper.getInstance().initGoogleDrive(this, new DriveConnector.OnReadyListener() {
						@Override
						public void onReady(DriveConnector connector) {
						}
					}, true);
				}
			}

			// The saved name is restored after the dispatch, so later code sees the database that
			// was open before the export.
			if (databaseName != null) {
				SqlManager.getInstance().setDatabaseName(databaseName);
			}
		}
	}

	// Dropbox V1
	private void initDropBox() {
		L.d("initDropBox");
		// The app key and secret are read from string resources. The session reuses a stored token
		// pair when one exists; after a successful authentication the new pair is stored and the
		// API handed to DropboxHelper.
		APP_KEY = getString(R.string.db_app_key);
		APP_SECRET = getString(R.string.db_app_secret);

		AndroidAuthSession session = buildSession();
		dbApi = new DropboxAPI<AndroidAuthSession>(session);
		if (session.authenticationSuccessful()) {
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();
				// Store it locally in our app for later use
				TokenPair tokens = session.getAccessTokenPair();
				storeKeys(tokens.key, tokens.secret);
				DropboxHelper.getInstance(this).setDbApi(dbApi);
			} catch (IllegalStateException e) {
				String errorText = getString(R.string.msg_could_not_authenticate_with_dropbox);
				errorText += e.getLocalizedMessage();
				Style s = new Style(8000, com.devspark.appmsg.R.color.alert);
			}
		} else {
			String errorText = getString(R.string.msg_could_not_authenticate_with_dropbox);
			Style s = new Style(8000, com.devspark.appmsg.R.color.alert);
		}
	}

	// V1
	private String[] getKeys() {
		SharedPreferences prefs = AppContext.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		String key = prefs.getString(ACCESS_KEY_NAME, null);
		String secret = prefs.getString(ACCESS_SECRET_NAME, null);
		// A pair is only returned when both parts are stored; if either is missing the result is
		// null and buildSession starts an unauthenticated session.
		if (key != null && secret != null) {
			String[] ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
			return ret;
		} else {
			return null;
		}
	}

	// V1
	private void storeKeys(String key, String secret) {
		// Save the access key for later
		SharedPreferences prefs = AppContext.getContext().getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ACCESS_KEY_NAME, key);
		editor.putString(ACCESS_SECRET_NAME, secret);
		// commit writes synchronously, so the keys are on disk when storeKeys returns.
		editor.commit();
	}

	// V1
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

	@Override
	public void onProgressUpdate(int percent) {
	}

	public boolean isDropboxAuthStarted() {
		return dropboxAuthStarted;
	}

	public void setDropboxAuthStarted(boolean dropboxAuthStarted) {
		this.dropboxAuthStarted = dropboxAuthStarted;
	}

	@Override
	public void onReady(DriveConnector connector) {
	}

	public void startRefreshAnimation(int msgId) {
		// The HUD message comes from a string resource id; stopRefreshAnimation hides it and is
		// called at the end of each copy and upload path.
		CustomProgressHud.show(getResources().getString(msgId), getSupportFragmentManager());
	}

	public void stopRefreshAnimation() {
		CustomProgressHud.hide();
	}

	public String getDiaryToSwitch() {
		return diaryToSwitch;
	}

	public void setDiaryToSwitch(String diaryToSwitch) {
		this.diaryToSwitch = diaryToSwitch;
	}

	public DriveConnector.OnReadyListener getCurrentOnReadyListener() {
		return currentOnReadyListener;
	}

	public void setCurrentOnReadyListener(DriveConnector.OnReadyListener currentOnReadyListener) {
		this.currentOnReadyListener = currentOnReadyListener;
	}

	/**
	 * Set by RequestBuilderReportSyncDataEvent and cleared by resetAfterDropboxAuth after it
	 * resets the exported flags of these entries.
	 */
	ArrayList<Integer> lastExportIds = null;

}
