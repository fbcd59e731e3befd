/*
 * Connects the app to Dropbox through one shared instance. initDropbox either starts Dropbox OAuth
 * or hands the stored access token to DropboxClientFactory, and the list, download and upload
 * methods then run background tasks with that client. Each operation shows a progress HUD before
 * it starts and hides it in the task callbacks, posting UI work to the Activity's UI thread.
 * Listings keep only .bb2 and .mdd files sorted by name, and a finished download or upload selects
 * a diary through SqlManager and AppContext. The stored context has to be the MainActivity,
 * because several paths cast it to one.
 */
package de.dortabex.cloud.dropbox;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.devspark.appmsg.AppMsg;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.adapters.SynchronizationAdapter;
import de.dortabex.asynctasks.DownloadFileTask;
import de.dortabex.asynctasks.ListFolderTask;
import de.dortabex.asynctasks.UploadFileTask;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.DropboxClientFactory;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.Event;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.custom.CustomProgressHud;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DropboxV2Helper{

	private static final String TAG = DropboxV2Helper.class.getSimpleName();

	/**
	 * Created lazily on the first getInstance call and then shared by every caller.
	 */
	private static DropboxV2Helper instance;
	private DbxClientV2 dbClient = null;
	/**
	 * Set by setContext and by every initDropbox call; used for UI-thread posting, messages and
	 * the HUD, and cast to MainActivity in several places.
	 */
	private Activity context = null;

	private DropboxV2Helper() {}

	public static DropboxV2Helper getInstance() {
		if (instance == null) {
			instance = new DropboxV2Helper();
		}
		return instance;
	}

	public Activity getContext() {
		return context;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	/**
	 * Initialize Dropbox client if not already done. Ask for authentication from Dropbox instead.
	 *
	 * @param context
	 * 		Android context
	 * @param isNew
	 * 		start the authentication if no access token is stored?
	 */
	public void initDropbox(Activity context, boolean isNew) {

		try {

			this.context = context;

			// Stops when the context is missing, is not the MainActivity, or Dropbox
			// authentication has already been started there, so a second call during OAuth does
			// nothing.
			if (context == null || !(context instanceof MainActivity) || ((MainActivity) context).isDropboxAuthStarted()) {
				return;
			}

			// Only calls with isNew set the flag, which keeps a later isNew call from launching
			// OAuth twice; calls with isNew false never set it.
			if (isNew) {
				((MainActivity) context).setDropboxAuthStarted(true);
			}

			L.d("initDropBoxV2");
			Context ctx = context;

			final SharedPreferences prefs = ctx.getSharedPreferences("dropbox-v2-dortabex", Context.MODE_PRIVATE);
			String accessToken = prefs.getString("access-token", null);

			// The Dropbox login opens only for a new connection with no stored token. Otherwise
			// the loader is shown and the client is set up, and a null token reuses whatever
			// client the factory already holds.
			if ((accessToken == null) && isNew) {

				EventBus.getDefault().post(new Event.HideLoaderEvent());
				Auth.startOAuth2Authentication(ctx, "YOUR_DROPBOX_APP_KEY");
			} else {

				EventBus.getDefault().post(new Event.ShowLoaderEvent());
				initAndLoadData(accessToken);
			}

		} catch (Exception ex) {}

	}

	public void initAndLoadData(String accessToken) {

		// Lifts StrictMode checks for the calling thread, so network or disk work done on it
		// afterwards is not reported.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {

			// With a null token the factory is not reinitialized; if getClient then throws,
			// dbClient keeps its previous value.
			if (accessToken != null) {
				DropboxClientFactory.init(accessToken);
			}

			dbClient = DropboxClientFactory.getClient();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Check whether is a registered access token for Dropbox available or not.
	 *
	 * @return Returns true if an access token for Dropbox is found in the preferences, otherwise false.
	 */
	protected boolean hasToken() {
		// Reads this.context, so setContext or initDropbox must have run first, or this throws a
		// NullPointerException.
		SharedPreferences prefs = this.context.getSharedPreferences("dropbox-v2-dortabex", Context.MODE_PRIVATE);
		String accessToken = prefs.getString("access-token", null);
		return accessToken != null;
	}

	/**
	 * Refresh the file list.
	 *
	 * @param path
	 * 		Path to the Dropbox folder
	 * @param adapter
	 * 		To add all available files
	 */
	public void loadData(String path, final SynchronizationAdapter adapter) {

		try {
			// getClient is called only to see whether it throws; if it does, the helper
			// reinitializes with isNew false, which never starts OAuth.
			DropboxClientFactory.getClient();
		} catch (Exception ex) {
			getInstance().initDropbox(context, false);
		}

		DropboxV2Helper.startRefreshAnimation(this.context, R.string.empty_string);

		// This task gets the factory client, not the cached dbClient that the callback overload
		// uses.
		ListFolderTask loadFilesTask = new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {

			@Override
			public void onDataLoaded(ListFolderResult result) {

				try {

					DropboxV2Helper.stopRefreshAnimation();

					final ArrayList<BuildersDiaryFile> files = new ArrayList<>();

					for (Metadata metadata : result.getEntries()) {

						// Entries that are not files, such as folders, are skipped, as the
						// callback overload also does.
						if (!(metadata instanceof FileMetadata)) {
							continue;
						}
						FileMetadata fMetaData = (FileMetadata) metadata;

						BuildersDiaryFile file = new BuildersDiaryFile(fMetaData.getName(), fMetaData.getName(),
								fMetaData.getServerModified(), fMetaData);
						// Only names ending in .bb2 or .mdd are kept, and the test is
						// case-sensitive: Site.bb2 is listed, while Site.BB2 and notes.txt are
						// not.
						if (fMetaData.getName().endsWith(".bb2") || fMetaData.getName().endsWith(".mdd"))
							files.add(file);
					}

					sortFilesByName(files);

					// Without an adapter or context the list is built and sorted but then dropped.
					if (adapter == null || context == null) {
						return;
					}

					// Adapter changes are posted to the UI thread; the list is cleared and
					// refilled so files removed from Dropbox disappear.
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.clearAll();
							adapter.addFiles(files);
							adapter.notifyDataSetChanged();
						}
					});

				} catch (Exception ex) {
					// Any error while building the list only hides the HUD; the adapter keeps its
					// old content.
					DropboxV2Helper.stopRefreshAnimation();
				}

			}

			@Override
			public void onError(Exception e) {

				DropboxV2Helper.stopRefreshAnimation();

				Log.e(TAG, "Failed to list folder.", e);
			}
		});

		loadFilesTask.execute(path);
	}

	/**
	 * Refresh the file list.
	 *
	 * @param path
	 * 		Path to the Dropbox folder
	 * @param callback
	 * 		To set all available files
	 */
	public void loadData(String path, final DropboxV2Interface callback) {

		try {

			// Uses the dbClient cached by initAndLoadData rather than asking the factory.
			DbxClientV2 dbClient = getInstance().getDbClient();

			DropboxV2Helper.startRefreshAnimation(this.context, R.string.empty_string);

			ListFolderTask loadFilesTask = new ListFolderTask(dbClient, new ListFolderTask.Callback() {

				@Override
				public void onDataLoaded(ListFolderResult result) {

					DropboxV2Helper.stopRefreshAnimation();

					ArrayList<BuildersDiaryFile> files = new ArrayList<>();

					FileMetadata fMetaData;

					for (Metadata metadata : result.getEntries()) {

						try {
							// Folders and other non-file entries fail this cast and are skipped by
							// the empty catch.
							fMetaData = (FileMetadata) metadata;

							BuildersDiaryFile file = new BuildersDiaryFile(fMetaData.getName(), fMetaData.getName(),
									fMetaData.getServerModified(), fMetaData);
							if (fMetaData.getName().endsWith(".bb2") || fMetaData.getName().endsWith(".mdd"))
								files.add(file);
						} catch (Exception ex) {}
					}

					sortFilesByName(files);

					callback.onReady(files);
				}

				@Override
				public void onError(Exception e) {

					DropboxV2Helper.stopRefreshAnimation();

					Log.e(TAG, "Failed to list folder.", e);

					// A listing error reaches the callback as null, so callbacks must check for
					// null before using the list.
					callback.onReady(null);
				}
			});

			loadFilesTask.execute(path);

		} catch (Exception ex) {

			// Errors while setting up the task hide the HUD and reinitialize without starting
			// OAuth; the callback is not called.
			DropboxV2Helper.stopRefreshAnimation();

			getInstance().initDropbox(context, false);
		}

	}

	/**
	 * Download a file from Dropbox.
	 *
	 * @param file
	 * 		Metadata of the Dropbox file to download.
	 * @param isOverwrite
	 * 		Flag passed on to the download task.
	 */
	public void downloadFile(FileMetadata file, boolean isOverwrite) {

		try {
			DropboxClientFactory.getClient();
		} catch (Exception ex) {

			DropboxV2Helper.getInstance().initDropbox(this.context, false);
		}

		try {

			DropboxV2Helper.startRefreshAnimation(this.context, R.string.empty_string);

			DownloadFileTask downloadFileTask = new DownloadFileTask(this.context, DropboxClientFactory.getClient(),
					isOverwrite, new DownloadFileTask.Callback() {

				@Override
				public void onDownloadComplete(File result) {

					// A null result counts as a failed download and only shows the failure
					// message.
					if (result != null) {

						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								try {

									DropboxV2Helper.stopRefreshAnimation();

									AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
									AppMsg.Style styleError = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
									AppMsg.Style styleWarn = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);

									// .mdd file downloaded
									if (file.getName().contains(".mdd")) {

										// Use the diary name stored in the downloaded .mdd file if present
										String fileName = file.getName();
										File diaryFile = new File(DeviceHelper.getDiariesDirectoryPath() + File.separator + fileName);

										// When the .mdd file exists locally, the diary name stored
										// in it replaces the Dropbox name, and the .mdd suffix is
										// then swapped for .bb2 to find the diary. For example, a
										// Site.mdd with no local copy keeps its name, and Site.bb2
										// is looked up.
										fileName = diaryFile.exists() ? Helper.getCurrentFileNameFromMdd(diaryFile) : fileName;

										// The diary becomes the active database only if its .bb2
										// file is available; otherwise an error message is shown
										// and the selection is unchanged.
										if (DeviceHelper.isDiaryAvailable(fileName.replace(".mdd", ".bb2"))) {

											SqlManager.getInstance().setDatabaseName(fileName.replace(".mdd", ".bb2"));
											AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName.replace(".mdd", ".bb2"));
										} else {

											AppMsg.makeText(context, context.getString(R.string.msg_copytoapp_failed_mdd), styleError).show();
										}
									} else {
										// A downloaded .bb2 file is selected directly under its
										// Dropbox name.
										SqlManager.getInstance().setDatabaseName(file.getName());
										AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getName());
									}

									// The reports list is opened unless the company list is
									// showing; the tag is lowercased so any casing of
									// companylistfragment matches. A .mdd download shows no
									// success message here.
									if (!((MainActivity) context).currentFragmentTag.toLowerCase().contains("companylistfragment")) {

										try {
											((MainActivity) context).switchFragment("BuilderReportsListFragment", null);

											if (!file.getName().contains(".mdd")) {
												AppMsg.makeText(context, context.getString(R.string.msg_downloaded_file_successfully), style).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

								} catch (Exception e) {}
							}
						});
					} else {

						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								try {

									DropboxV2Helper.stopRefreshAnimation();

									AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
									AppMsg.Style styleWarn = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);

									AppMsg.makeText(context, context.getString(R.string.msg_downloaded_file_failed), styleWarn).show();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}

				@Override
				public void onError(Exception e) {

					// The failure message and HUD are views, so they are handled on the UI thread.
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {

								DropboxV2Helper.stopRefreshAnimation();

								AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
								AppMsg.Style styleWarn = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);

								AppMsg.makeText(context, context.getString(R.string.msg_downloaded_file_failed), styleWarn).show();

							} catch (Exception e) {}
						}
					});
				}
			});

			downloadFileTask.execute(file);

		} catch (Exception ex) {

			// Setup errors hide the HUD on the UI thread, and no message is shown.
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DropboxV2Helper.stopRefreshAnimation();
				}
			});

			ex.printStackTrace();
		}
	}


	/**
	 * Upload a file to Dropbox.
	 *
	 * @param prefsPath
	 * 		Not used.
	 * @param dropBoxPath
	 * 		Path passed on to the upload task.
	 * @param currentDatabase
	 * 		Name of the current active database
	 */
	public void uploadFile(String prefsPath, String dropBoxPath, String currentDatabase) {

		try {
			DropboxClientFactory.getClient();
		} catch (Exception ex) {
			DropboxV2Helper.getInstance().initDropbox(this.context, false);
		}

		try {

			startRefreshAnimation(context, R.string.empty_string);

			UploadFileTask uploadFileTask = new UploadFileTask(this.context, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {

				@Override
				public void onUploadComplete(FileMetadata result) {

					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {

								stopRefreshAnimation();

								AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
								AppMsg.Style styleWarn = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);

								AppMsg.makeText(context, context.getString(R.string.msg_uploaded_file_successfully), style).show();

								SqlManager sM = SqlManager.getInstance();

								// Success and failure both restore currentDatabase as the active
								// database and file name, so the selected diary is the same
								// afterwards whatever the outcome.
								sM.setDatabaseName(currentDatabase);
								AppContext.getInstance().setCurrentBuildersDiaryFileName(currentDatabase);
							} catch (Exception ex) {}
						}
					});
				}

				@Override
				public void onError(Exception e) {

					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {

								stopRefreshAnimation();

								AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.info);
								AppMsg.Style styleWarn = new AppMsg.Style(8000, com.devspark.appmsg.R.color.confirm);

								AppMsg.makeText(context, context.getString(R.string.msg_uploaded_file_failed), styleWarn).show();

								SqlManager sM = SqlManager.getInstance();

								sM.setDatabaseName(currentDatabase);
								AppContext.getInstance().setCurrentBuildersDiaryFileName(currentDatabase);
							} catch (Exception ex) {}
						}
					});
				}
			});

			uploadFileTask.execute(dropBoxPath, "");

		} catch (Exception e) {

			stopRefreshAnimation();

			e.printStackTrace();
		}
	}

	/**
	 * Start an animation for refresh purpose (progress HUD)
	 *
	 * @param context
	 * 		Android context
	 * @param resId
	 * 		Text id
	 */
	public static void startRefreshAnimation(Context context, int resId) {
		// The context must be the MainActivity, whose fragment manager hosts the HUD; any other
		// context throws a ClassCastException.
		CustomProgressHud.show(context.getResources().getString(resId), ((MainActivity) context).getSupportFragmentManager());
	}

	/**
	 * Stop an animation for refresh purpose (progress HUD)
	 */
	public static void stopRefreshAnimation() {
		CustomProgressHud.hide();
	}

	public DbxClientV2 getDbClient() {
		return dbClient;
	}

	public void setDbClient(DbxClientV2 dbClient) {
		this.dbClient = dbClient;
	}

	private void sortFilesByName(final ArrayList<BuildersDiaryFile> files) {

		Collections.sort(files, new Comparator<BuildersDiaryFile>() {

			@Override
			public int compare(BuildersDiaryFile file1, BuildersDiaryFile file2) {
				// Compares lowercased names: for a.bb2 and B.mdd the raw order would put B.mdd
				// first, but lowercased a.bb2 sorts first.
				return file1.getFileName().toLowerCase().compareTo(file2.getFileName().toLowerCase());
			}
		});
	}

	/**
	 * Pairs each file action with the storage permission it needs; the code is the ordinal, so
	 * reordering the constants changes every code.
	 */
	private enum FileAction {
		DOWNLOAD(permission.WRITE_EXTERNAL_STORAGE),
		UPLOAD(permission.READ_EXTERNAL_STORAGE);

		/**
		 * Cached because values() returns a new array on each call.
		 */
		private static final FileAction[] values = values();
		private final String[] permissions;

		FileAction(String... permissions) {
			this.permissions = permissions;
		}

		public int getCode() {
			return ordinal();
		}

		public String[] getPermissions() {
			return this.permissions;
		}

		/**
		 * Inverse of getCode: fromCode(1) gives UPLOAD, and any code outside 0 to 1 throws
		 * IllegalArgumentException.
		 */
		public static FileAction fromCode(int code) {

			if (code < 0 || code >= values.length) {
				throw new IllegalArgumentException("Invalid FileAction code: " + code);
			}
			return values[code];
		}
	}

}
