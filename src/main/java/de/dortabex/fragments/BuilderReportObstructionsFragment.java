/*
 * Shows a builders entry's obstructions and its obstruction photos on two swipeable pages, and
 * rebuilds the list of the visible page from SqlManager whenever the page changes, the fragment
 * resumes or an element is saved. currentPage selects which list fillAdapter fills. Obstructions
 * are added straight to the database. Photos come from a multi-image picker; they are scaled and
 * saved on a background task, and the photo list is then rebuilt on the UI thread. A delete action
 * mode switches the adapter to its delete layout and removes the selected rows from the database.
 */
package de.dortabex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.devspark.appmsg.AppMsg;
import com.viewpagerindicator.TitlePageIndicator;

import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.adapters.SynchronizationPageAdapter;
import de.dortabex.helpers.ImageHelper;
import de.dortabex.logging.L;
import de.dortabex.models.PhotoResolution;
import de.dortabex.models.ReportObstruction;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDPhotoElement;
import de.dortabex.ui.easydialog.custom.ReportObstructionElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.solmerel.polypicker.Config;
import nl.solmerel.polypicker.ImagePickerActivity;
import nl.solmerel.polypicker.utils.AsyncTask;

public class BuilderReportObstructionsFragment extends Fragment {

	/**
	 * Replaced by a new instance on every fillAdapter call, so onResume and the delete action mode
	 * always act on the list built last.
	 */
	private EDAdapter adapter;
	/**
	 * 0 is the obstruction page and 1 the photo page, matching the ViewPager page indexes.
	 */
	private int currentPage;
	/**
	 * Stays -1 unless the arguments carry "buildersEntryId"; every obstruction and photo is loaded
	 * and saved under this id.
	 */
	private int buildersEntryId = -1;

	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is true exactly while
	 * actionMode is shown.
	 */
	private boolean actionModeEnabled;
	private ActionMode actionMode;

	private ViewPager viewPager;
	private SynchronizationPageAdapter obstructionPageAdapter;
	private ListView listObstructions;
	private ListView listPhotos;

	/**
	 * Stored with each new photo and used as the filter when loading photos, so this screen lists
	 * only its own photos.
	 */
	private static final int PHOTO_TYPE = 3;

	public static final int REQUEST_IMAGE_CAMERA = 1000;
	public static final int REQUEST_IMAGE_CUBINEA_CAMERA = 2000;
	public static final int REQUEST_IMAGE_GALLERY = 3000;

	private File photoFile;
	private Uri outputFileUri;

	/**
	 * Passed to the picker and checked in onActivityResult, which ignores any other request code.
	 */
	private static final int INTENT_REQUEST_GET_IMAGES = 2707;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
		setHasOptionsMenu(true);

		// On re-creation the uri is read from the saved state under "uri"; otherwise it points to
		// photo.jpg in the app's external storage through the FileProvider authority built from
		// the package name.
		if (savedInstanceState != null) {
			outputFileUri = savedInstanceState.getParcelable("uri");
		} else {
			photoFile = new File(BaseActivity.getExternalStorage(), "photo.jpg");
			outputFileUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName()
					+ ".de.dortabex.provider", photoFile);
		}

		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("buildersEntryId")) {
				buildersEntryId = args.getInt("buildersEntryId");
			}
		}

		actionModeEnabled = false;
		currentPage = 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt from the database each time the fragment returns to the front, for
		// example after the picker closes. If delete mode was on, it is reopened against the new
		// adapter.
		fillAdapter(0, -1);
		if (actionModeEnabled)
			showActionModeDelete();

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (actionModeEnabled)
			actionMode.finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_builderreport_obstructions, container, false);

		this.viewPager = (ViewPager) root.findViewById(R.id.pager);

		// The order of adding fixes the page indexes: the obstruction list is page 0 and the photo
		// list page 1. currentPage and fillAdapter rely on this.
		List<View> pageviews = new ArrayList<View>();

		View pageObstructionList = inflater
				.inflate(R.layout.view_builderreport_obstruction_obstructionlist, null);
		listObstructions = (ListView) pageObstructionList.findViewById(R.id.list_obstructions);
		pageObstructionList.setTag(getString(R.string.obstructions));
		pageviews.add(pageObstructionList);

		View pagePhotoList = inflater.inflate(R.layout.view_builderreport_obstruction_photolist, null);
		listPhotos = (ListView) pagePhotoList.findViewById(R.id.list_photos);
		pagePhotoList.setTag(getString(R.string.photos));
		pageviews.add(pagePhotoList);

		obstructionPageAdapter = new SynchronizationPageAdapter(pageviews);
		viewPager.setAdapter(obstructionPageAdapter);

		TitlePageIndicator titlePageIndicator = (TitlePageIndicator) root.findViewById(R.id.titles);
		titlePageIndicator.setViewPager(viewPager);

		titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				// Switching page ends delete mode, because the selection belongs to the other
				// page's adapter. The new page's list is then rebuilt and scrolled to the top.
				if (actionModeEnabled)
					actionMode.finish();

				currentPage = i;
				fillAdapter(0, -1);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		return root;
	}

	/**
	 * Builds a fresh adapter holding one element per stored row of the current page's kind plus a
	 * trailing add button. It attaches the adapter to that page's list and scrolls to position.
	 * Each element's listener saves its row and, when the save succeeds, rebuilds the list at that
	 * element's index; for example, editing the third obstruction calls fillAdapter(2, -1).
	 */
	private void fillAdapter(final int position, int specialId) {
		adapter = new EDAdapter();
		List<EDElement> items = new ArrayList<EDElement>();

		if (currentPage == 0) {

			int counter = 0;

			for (final ReportObstruction obstruction : SqlManager.getInstance().getReportObstructions(
					buildersEntryId)) {
				// A per-iteration copy of counter, so each listener keeps its own element's index
				// rather than the final count.
				final int currentIndex = counter;
				items.add(new ReportObstructionElement(getFragmentManager(), getActivity(), obstruction,
						new ReportObstructionElement.OnReportObstructionChangedListener() {
							@Override
							public void onReportObstructionChanged(ReportObstruction r) {
								boolean saved = SqlManager.getInstance().saveReportObstruction(r);
								if (saved)
									fillAdapter(currentIndex, -1);
							}
						}));
				counter++;
			}
			items.add(new EDButtonElement(getActivity(), getString(R.string.button_add_obstruction),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addObstruction();
						}
					}));

			adapter.clear();
			adapter.addItems(items);
			listObstructions.setAdapter(adapter);
			// Callers pass 0 to go to the top, or the old item count to scroll toward the end
			// after an insert.
			listObstructions.setSelection(position);
		}

		if (currentPage == 1) {
			int counter = 0;

			for (final ReportPhoto photo : SqlManager.getInstance().getReportPhotos(buildersEntryId,
					PHOTO_TYPE)) {
				final int currentIndex = counter;
				items.add(new EDPhotoElement(getFragmentManager(), getClass().getSimpleName(), photo,
						getActivity(), "7", "6",
						new EDPhotoElement.OnReportPhotoChangedListener() {
							@Override
							public void onReportPhotoChanged(ReportPhoto r) {
								int specialId = SqlManager.getInstance().saveReportPhoto(r);
								// Any result other than -1 counts as saved and triggers the
								// rebuild.
								if (specialId != -1)
									fillAdapter(currentIndex, -1);
							}
						}));
				photo.getId();
				counter++;
			}
			items.add(new EDButtonElement(getActivity(), getString(R.string.button_add_photo),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addPhoto();
						}
					}));

			adapter.clear();
			adapter.addItems(items);
			listPhotos.setAdapter(adapter);

			listPhotos.setSelection(position);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_builderreportobstructions, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each of the three handled actions returns true; every other item is passed on to the
		// superclass.
		if (item.getItemId() == R.id.action_new_photo) {
			addPhoto();
			return true;
		}

		if (item.getItemId() == R.id.action_new) {
			addObstruction();
			return true;
		}

		if (item.getItemId() == R.id.action_delete) {
			showActionModeDelete();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void addPhoto() {
		// Switches to the photo page first, so the imported photos appear on the visible list.
		currentPage = 1;
		viewPager.setCurrentItem(1, true);
		fillAdapter(0, -1);

		Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
		// The picker reads its configuration from a static setter, so the setter is called just
		// before launch; at most five images can be selected.
		Config config = new Config.Builder().setTabBackgroundColor(R.color.white)
				.setTabSelectionIndicatorColor(R.color.blue).setCameraButtonColor(R.color.darkblue)
				.setSelectionLimit(5).build();
		ImagePickerActivity.setConfig(config);
		startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
	}

	private void addObstruction() {
		currentPage = 0;
		viewPager.setCurrentItem(0, true);

		// A new obstruction is saved at once with id -1 and empty text fields, taking the next
		// position that SqlManager reports for "entry_progress".
		ReportObstruction r = new ReportObstruction(-1, buildersEntryId, null, "", null, "", "",
				SqlManager.getHighestPosForTable("entry_progress", 2));
		SqlManager.getInstance().saveReportObstruction(r);

		// The count is taken before the rebuild. With three obstructions the old list holds four
		// items, so the rebuilt list scrolls to index 4, near its end.
		fillAdapter(listObstructions.getCount(), -1);
	}

	private void showActionModeDelete() {
		actionMode = ((AppCompatActivity) getActivity())
				.startSupportActionMode(new ActionMode.Callback() {
					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						if (item.getItemId() == R.id.action_delete_actionmode) {

							// removeSelectedItems hands back the removed elements, and each one is
							// deleted from the database according to its kind. An element of
							// neither kind, such as the add button, is only dropped from the list.
							for (EDElement element : adapter.removeSelectedItems()) {
								if (element instanceof ReportObstructionElement) {
									ReportObstruction o = ((ReportObstructionElement) element)
											.getReportObstruction();
									if (o != null)
										SqlManager.getInstance().deleteReportObstruction(o);
								}

								if (element instanceof EDPhotoElement) {
									ReportPhoto r = ((EDPhotoElement) element).getReportPhoto();
									if (r != null)
										SqlManager.getInstance().deleteReportPhoto(r);
								}
							}

							// The mode ends on its own once only the add button is left.
							if (adapter.getCount() == 1)
								if (mode != null)
									mode.finish();

							return true;
						}
						return false;
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						mode.getMenuInflater().inflate(
								R.menu.menu_fragment_builderreportobstructions_actionmode, menu);
						mode.setTitle(R.string.action_delete);

						actionModeEnabled = true;
						// The delete layout makes rows selectable for removal; onDestroyActionMode
						// restores the standard layout.
						adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);

						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
						actionModeEnabled = false;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// The menu is fixed once created, so nothing is reported as changed.
						return false;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a successful result from the picker's own request is handled.
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode != INTENT_REQUEST_GET_IMAGES)
			return;

		// The picker returns the chosen images as a Parcelable array under this extra key; when
		// the array is null, nothing is imported.
		Parcelable[] parcelableUris = intent
				.getParcelableArrayExtra("nl.solmerel.changer.nl.polypicker.extra.selected_image_uris");

		if (parcelableUris == null) {
			return;
		}
		final Uri[] uris = new Uri[parcelableUris.length];
		// System.arraycopy checks each element, so an entry that is not a Uri throws
		// ArrayStoreException.
		System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

		// Bitmaps are decoded and scaled off the UI thread. All photos from one pick share a
		// single Date.
		new AsyncTask<Boolean, Boolean, Boolean>() {

			private Bitmap image = null;

			@Override
			protected Boolean doInBackground(Boolean... params) {
				final Date date = new Date();
				for (Uri uri : uris) {
					// Once the screen is left, the rest of the pick is not imported.
					if (getActivity() == null)
						break;
					try {
						// The bitmap is scaled to the selected photo resolution here, and
						// savePhoto scales it again using the "photoresolution" preference.
						image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);

						if (image != null) {
							int photoResolution = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution()
									.getValue();
							image = ImageHelper.getImage(image, photoResolution);
							savePhoto(date, image);
						} else {
							// The message is posted to the UI thread because AppMsg shows a view.
							// The loop then moves on to the next uri.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppMsg.Style appMsgStyle = new AppMsg.Style(8000,
											com.devspark.appmsg.R.color.alert);
									AppMsg.makeText(getActivity(),
											getString(R.string.msg_could_not_load_image), appMsgStyle).show();
									L.e("onActivityResult image is null");
								}
							});
						}
					} catch (IOException imageIsNullException) {
						// Don't reuse the image of a previous uri if loading fails again
						image = null;
						// Retry with the uri's path as a file uri
						uri = Uri.parse("file://" + uri.getPath());
						// If this second attempt also throws, the user is told and the uri is
						// skipped.
						try {
							image = MediaStore.Images.Media.getBitmap(getActivity()
									.getContentResolver(), uri);
						} catch (IOException innerException) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppMsg.Style appMsgStyle = new AppMsg.Style(8000,
											com.devspark.appmsg.R.color.alert);
									AppMsg.makeText(getActivity(),
											getString(R.string.msg_could_not_load_image), appMsgStyle).show();
									L.e("onActivityResult image is null");
								}
							});
							continue;
						}

						if (image != null) {
							int photoResolution = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution()
									.getValue();
							image = ImageHelper.getImage(image, photoResolution);
							savePhoto(date, image);
						} else {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppMsg.Style appMsgStyle = new AppMsg.Style(8000,
											com.devspark.appmsg.R.color.alert);
									AppMsg.makeText(getActivity(),
											getString(R.string.msg_could_not_load_image), appMsgStyle).show();
									L.e("onActivityResult image is null");
								}
							});
						}
					}
				}
				// The result is always true, and onPostExecute does not read it.
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (getActivity() == null)
					return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

		}.execute();
	}

	/**
	 * Runs on the background task's thread. It stores a 240 px thumbnail and the photo, both as
	 * JPEG with their sizes, under the current entry and PHOTO_TYPE. It then rebuilds the photo
	 * list on the UI thread at the old item count; with two photos listed, that is index 3 of the
	 * rebuilt list.
	 */
	private void savePhoto(Date date, Bitmap image) {
		Bitmap thumb = ImageHelper.getThumbnail(image, 240);
		Bitmap photo = ImageHelper.getImage(image,
				SharedPreference.getInstance().getPreference("photoresolution"));
		String photoExtension = "image/jpeg";
		String thumbExtension = "image/jpeg";

		ReportPhoto r = new ReportPhoto(-1, buildersEntryId, 0, PHOTO_TYPE, "", "", null, date, -1, photo,
				photoExtension, photo.getWidth(), photo.getHeight(), thumb, thumbExtension,
				thumb.getWidth(), thumb.getHeight(), -1);
		final int specialId = SqlManager.getInstance().saveReportPhoto(r);

		// Once the screen is left, the photo is saved but no list is rebuilt.
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillAdapter(listPhotos.getCount(), specialId);
			}
		});
	}
}
