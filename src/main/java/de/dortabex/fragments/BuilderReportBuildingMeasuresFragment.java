/*
 * Shows a builder entry's building measures and photos as two ViewPager pages, and rebuilds the
 * visible page's list from SqlManager after each page change, resume, insert or saved edit.
 * fillAdapter reads currentPage to choose which list to fill, and it replaces the shared adapter
 * field each time; the delete action mode then works on that adapter to remove selected rows and
 * delete their records. Photos picked in ImagePickerActivity come back to onActivityResult, where
 * a background task loads and scales each URI and passes it to savePhoto. savePhoto stores the
 * photo and refreshes the photo list on the UI thread. buildersEntryId from the arguments selects
 * which records are read and written.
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
import de.dortabex.models.ReportBuildingMeasure;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.custom.CustomProgressHud;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDPhotoElement;
import de.dortabex.ui.easydialog.custom.ReportBuildingMeasureElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.solmerel.polypicker.Config;
import nl.solmerel.polypicker.ImagePickerActivity;
import nl.solmerel.polypicker.utils.AsyncTask;

public class BuilderReportBuildingMeasuresFragment extends Fragment {
	
	public static final int REQUEST_IMAGE_CAMERA = 1000;
	public static final int REQUEST_IMAGE_CUBINEA_CAMERA = 2000;
	public static final int REQUEST_IMAGE_GALLERY = 3000;

	/**
	 * Photo type used both when reading and when storing photos, so this screen only lists photos
	 * it stored under this type.
	 */
	private final static int PHOTO_TYPE = 4;
	/**
	 * Request code that onActivityResult matches to recognise a result from the image picker.
	 */
	private final static int INTENT_REQUEST_GET_IMAGES = 2707;
	
	/**
	 * Stays -1 when the arguments carry no "buildersEntryId" key.
	 */
	private int buildersEntryId = -1;
	
	private SynchronizationPageAdapter buildingMeasuresPageAdapter;
	private ActionMode actionMode;
	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode; onResume, onDestroy and page
	 * changes read it to reopen or close delete mode.
	 */
	private boolean actionModeEnabled;
	
	private File photoFile;
	
	private ListView list;
	private Uri outputFileUri = null;
	
	private ViewPager viewPager;
	
	private EDAdapter adapter;
	private ListView listPhotos;
	
	/**
	 * 0 selects the measure list and 1 the photo list in fillAdapter.
	 */
	private int currentPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps these fields, including the delete-mode flag, across
		// configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		if (savedInstanceState != null)
		{
			// On restore only the URI is read back, and photoFile stays null.
			outputFileUri = savedInstanceState.getParcelable("uri");
		}
		else
		{
			photoFile = new File(BaseActivity.getExternalStorage(), "photo.jpg");
			// The authority string must match a FileProvider declared for this package, or
			// getUriForFile throws.
			outputFileUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".de.dortabex.provider", photoFile);
		}
		
		Bundle b = getArguments();
		if(b!=null && b.containsKey("buildersEntryId"))
			buildersEntryId = b.getInt("buildersEntryId");
		
		actionModeEnabled = false;
		currentPage = 0;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds before delete mode is reopened, because fillAdapter replaces the adapter and a
		// delete layout set on the old adapter would be lost.
		fillAdapter(0, -1);
		
		if (actionModeEnabled)
			showActionModeDelete();
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (actionModeEnabled)
			actionMode.finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_builderreport_buildingmeasures, container, false /* attachToRoot */);
		
		viewPager = (ViewPager)rootView.findViewById(R.id.pager);
		
		List<View> pages = new ArrayList<>();
		
		View pageMeasure = inflater.inflate(R.layout.view_builderreport_buildingmeasure_measurelist, null);
		list = (ListView)pageMeasure.findViewById(R.id.list_buildingmeasures);
		pageMeasure.setTag(getString(R.string.buildingmeasures));
		pages.add(pageMeasure);
		
		View pagePhotos = inflater.inflate(R.layout.view_builderreport_buildingmeasure_photolist, null);
		listPhotos = (ListView)pagePhotos.findViewById(R.id.list_photos);
		pagePhotos.setTag(getString(R.string.photos));
		pages.add(pagePhotos);
		
		buildingMeasuresPageAdapter = new SynchronizationPageAdapter(pages);
		viewPager.setAdapter(buildingMeasuresPageAdapter);
		
		TitlePageIndicator titleIndicator = (TitlePageIndicator)rootView.findViewById(R.id.titles);
		titleIndicator.setViewPager(viewPager);
		
		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int i) {
				// Delete mode is closed before the page switches, so its selection never applies
				// to the other list.
				if (actionModeEnabled)
					actionMode.finish();
				
				currentPage = i;
				fillAdapter(0, -1);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_builderreportbuildingmeasures, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_new_photo)
		{
			addPhoto();
			return true;
		}
		else if (item.getItemId() == R.id.action_new)
		{
			addReportBuildingMeasure();
			return true;
		}
		else if (item.getItemId() == R.id.action_delete)
		{
			showActionModeDelete();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
	
	private void addPhoto()
	{
		// Switches to the photo page first, so this fillAdapter call and the later refreshes from
		// savePhoto fill listPhotos.
		currentPage = 1;
		viewPager.setCurrentItem(1, true);
		
		fillAdapter(0, -1);
		
		Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
		Config config = new Config.Builder()
				.setTabBackgroundColor(R.color.white) // set tab background color
				.setTabSelectionIndicatorColor(R.color.blue)
				.setCameraButtonColor(R.color.darkblue)
				.setSelectionLimit(5)
				.build();
		ImagePickerActivity.setConfig(config);
		startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
	}
	
	private void addReportBuildingMeasure()
	{
		// New measures are stored at once with id -1 and empty fields, at the highest position of
		// "entry_constructionmeasure".
		ReportBuildingMeasure bm = new ReportBuildingMeasure(-1, buildersEntryId, "", null, null, null, "", "", SqlManager.getHighestPosForTable("entry_constructionmeasure", -1));
		int id = SqlManager.getInstance().saveReportBuildingMeasure(bm);
		
		// A returned -1 counts as a failed save and leaves the list unchanged. Otherwise the old
		// row count becomes the selection: with 3 measures plus the button, 4 selects the button
		// just below the new measure. The rebuild follows currentPage, so on the photo page the
		// photo list is refreshed.
		if (id != -1)
			fillAdapter(list.getCount(), 1);
	}
	
	private void fillAdapter(int position, int id)
	{
		// A fresh adapter is built on every call and stored in the field that delete mode also
		// uses.
		adapter = new EDAdapter();		
		List<EDElement> elements = new ArrayList<>();
		
		if (currentPage == 0)
		{
			int i = 0;
			for (final ReportBuildingMeasure bm : SqlManager.getInstance().getReportBuildingMeasures(buildersEntryId))
			{
				// Captures the row index, so after an edit is saved the rebuilt list scrolls back
				// to that row.
				final int position1 = i;
				
				EDElement element = new ReportBuildingMeasureElement(getFragmentManager(), getClass().getSimpleName(), getActivity(), bm, new ReportBuildingMeasureElement.OnReportBuildingMeasureChangedListener() {
					@Override
					public void onReportBuildingMeasureChanged(ReportBuildingMeasure bm) {
						int id = SqlManager.getInstance().saveReportBuildingMeasure(bm);
						
						if (id != -1)
							fillAdapter(position1, -1);
					}
				});
				
				elements.add(element);
				i++;
			}
			
			// The add button is always the last row; delete mode relies on this.
			elements.add(new EDButtonElement(getActivity(), getString(R.string.button_add_buildingmeasure), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addReportBuildingMeasure();
				}
			}));
			
			adapter.clear();
			adapter.addItems(elements);
			list.setAdapter(adapter);
			
			list.setSelection(position);
		}
		
		// currentPage only takes 0 or 1 here, so exactly one of the two branches runs.
		if (currentPage == 1)
		{
			int i = 0;
			for (final ReportPhoto photo : SqlManager.getInstance().getReportPhotos(buildersEntryId, PHOTO_TYPE))
			{
				final int position1 = i;
				
				EDElement element = new EDPhotoElement(getFragmentManager(), getClass().getSimpleName(), photo, getActivity(), "6", "6", new EDPhotoElement.OnReportPhotoChangedListener() {
					@Override
					public void onReportPhotoChanged(ReportPhoto photo) {
						int id = SqlManager.getInstance().saveReportPhoto(photo);
						
						if (id != -1)
							fillAdapter(position1, -1);
					}
				});
				elements.add(element);
				
				photo.getId();
				
				i++;
			}
			
			elements.add(new EDButtonElement(getActivity(), getString(R.string.button_add_photo), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addPhoto();
				}
			}));
			
			adapter.clear();
			adapter.addItems(elements);
			
			listPhotos.setAdapter(adapter);
			listPhotos.setSelection(position);
		}
	}
	
	private void showActionModeDelete()
	{
		// Requires the host activity to be an AppCompatActivity, since the cast would fail
		// otherwise.
		actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
			
			@Override
			public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
				// Returns false because the menu never changes after creation.
				return false;
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
		        inflater.inflate(R.menu.menu_fragment_builderreportbuildingmeasures_actionmode, menu);
		        mode.setTitle(R.string.action_delete);
		        actionModeEnabled = true;
		        adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {			
				if (item.getItemId() == R.id.action_delete_actionmode)
				{
					// Removes the checked rows from the adapter and returns them; the element type
					// decides which table the record is deleted from.
					List<EDElement> items = adapter.removeSelectedItems();
					for (EDElement item1 : items)
					{
						if (item1 instanceof ReportBuildingMeasureElement)
						{
							ReportBuildingMeasure buildingMeasure = ((ReportBuildingMeasureElement)item1).getReportBuildingMeasure();
							
							if (buildingMeasure != null)
								SqlManager.getInstance().deleteReportBuildingMeasure(buildingMeasure);
						}
						
						if (item1 instanceof EDPhotoElement)
						{
							ReportPhoto photo = ((EDPhotoElement)item1).getReportPhoto();
							
							if (photo != null)
								SqlManager.getInstance().deleteReportPhoto(photo);
						}
					}
					
					// A count of 1 means only the add button remains, so delete mode ends itself.
					if (adapter.getCount() == 1 && mode != null)
					{
						mode.finish();
					}
					
					return true;
				}
				else
				{
					return false;				
				}
			}
			
			@Override
			public void onDestroyActionMode(ActionMode arg0) {
				// Restores the standard layout on whichever adapter is current at that moment.
				adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
				actionModeEnabled = false;
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK && requestCode == INTENT_REQUEST_GET_IMAGES)
		{
			Parcelable[] parcelableUris = data.getParcelableArrayExtra("nl.solmerel.changer.nl.polypicker.extra.selected_image_uris");
			
			// When no URIs come back there is nothing to import.
			if (parcelableUris == null)
				return;
			
			final Uri[] uris = new Uri[parcelableUris.length];
			// The copy works because the picker puts Uri objects in the array; arraycopy would
			// throw ArrayStoreException for any other element type.
			System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
			
			AsyncTask<Boolean, Boolean, Boolean> task = new AsyncTask<Boolean, Boolean, Boolean>() {
				// Holds the decoded bitmap for the current URI and is shared by all iterations.
				Bitmap image = null;

				@Override
				protected Boolean doInBackground(Boolean[] params) {
					// A single date is taken for the whole batch, so every photo from one pick
					// gets the same timestamp.
					Date date = new Date();
					for (Uri uri : uris)
					{
						// Once the screen is left, the rest of the pick is not imported.
						if (getActivity() == null)
							break;
						try {
							image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
							if (image == null)
							{
								// Toasts must be shown on the UI thread because this loop runs in
								// the background; the alert stays for 8000 ms.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppMsg.Style alert = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
										AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), alert).show();
										L.e("onActivityResult image is null");
									}
								});
							}
							else
							{
								// Scales the image to the width of the selected photo resolution
								// before saving it.
								int maxImageWidth = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
								image = ImageHelper.getImage(image, maxImageWidth);

								savePhoto(date, image);
							}
						} catch (IOException e) {
							// drop the bitmap of the previous uri so it is not saved again
							image = null;
							// retry with a plain file uri
							Uri uri1 = Uri.parse("file://" + uri.getPath());
							try {
								// If this retry also fails, a message is shown and the loop moves
								// to the next URI.
								image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri1);
							} catch (IOException e1) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppMsg.Style alert = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
										AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), alert).show();
										L.e("onActivityResult image is null");
									}
								});
								continue;
							}
							
							if (image == null)
							{
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppMsg.Style alert = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
										AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), alert).show();
										L.e("onActivityResult image is null");
									}
								});
							}
							else
							{
								int maxImageWidth = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
								image = ImageHelper.getImage(image, maxImageWidth);

								savePhoto(date, image);
							}
						}
					}
					
					// Always reports success; failures are only shown as messages.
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
				
			};
			
			task.execute();
		}
	}
	
	/**
	 * Runs on the background thread. It makes a 240 thumbnail, scales the image again to the
	 * "photoresolution" preference, and stores both as JPEG with their sizes under id -1, which
	 * marks a new record.
	 */
	private void savePhoto(Date date, Bitmap image)
	{
		Bitmap thumbnail = ImageHelper.getThumbnail(image, 240);
		int maxImageWidth = SharedPreference.getInstance().getPreference("photoresolution");
		Bitmap image1 = ImageHelper.getImage(image, maxImageWidth);

		ReportPhoto photo = new ReportPhoto(-1, buildersEntryId, 0, PHOTO_TYPE, "", "", null, date, -1, image1, "image/jpeg", image1.getWidth(), image1.getHeight(), thumbnail, "image/jpeg", thumbnail.getWidth(), thumbnail.getHeight(), -1);
		
		final int id = SqlManager.getInstance().saveReportPhoto(photo);

		// Once the screen is left, the photo is saved but no list is rebuilt.
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the count on the UI thread, so it counts the rows from before the rebuild,
				// with the button last.
				fillAdapter(listPhotos.getCount(), id);
			}
		});
	}
	
	/**
	 * Shows a progress overlay with the text of the given string resource, hosted in the child
	 * fragment manager; stopRefreshAnimation hides it.
	 */
	public void startRefreshAnimation(int msgResId)
	{
		String msg = getResources().getString(msgResId);
		CustomProgressHud.show(msg, getChildFragmentManager());
	}
	
	public void stopRefreshAnimation()
	{
		CustomProgressHud.hide();
	}
}
