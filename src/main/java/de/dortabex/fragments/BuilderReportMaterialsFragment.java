/*
 * Shows the materials and photos of one builder's report entry on two ViewPager pages. Each page
 * is a list that ends with an add button, and both support adding, editing and deleting.
 * currentPage decides which page fillAdapter rebuilds from SqlManager; it changes when the user
 * switches pages or starts adding photos. Photos are chosen in a multi-select image picker, and
 * onActivityResult loads each returned image on a background task. savePhoto then scales and
 * stores it and refreshes the photo list on the UI thread. A delete action mode works on whichever
 * adapter fillAdapter built last and deletes the selected materials or photos from the database.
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
import de.dortabex.models.ReportMaterial;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.custom.CustomProgressHud;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDPhotoElement;
import de.dortabex.ui.easydialog.custom.ReportMaterialElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.solmerel.polypicker.Config;
import nl.solmerel.polypicker.ImagePickerActivity;
import nl.solmerel.polypicker.utils.AsyncTask;

/**
 * Report materials and photos
 */
public class BuilderReportMaterialsFragment extends Fragment {

    public static final int REQUEST_IMAGE_CAMERA = 1000;
    public static final int REQUEST_IMAGE_CUBINEA_CAMERA = 2000;
    public static final int REQUEST_IMAGE_GALLERY = 3000;
    /**
     * Photo type used when loading this entry's photos for the second page.
     */
    private static final int PHOTO_TYPE = 5;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 2707;

    // Entry ID
    private int buildersEntryId = -1;

    /**
     * True while the delete action mode is open; set and cleared by the action mode callbacks.
     */
    private boolean actionModeEnabled;
    private ActionMode actionMode;

    private ViewPager viewPager;
    private SynchronizationPageAdapter materialsPageAdapter;
    /**
     * 0 for the materials page, 1 for the photos page; picks which list fillAdapter rebuilds.
     */
    private int currentPage;

    private ListView list;
    private ListView listPhotos;
    /**
     * A new adapter replaces this one on each fillAdapter call, so the action mode and onResume
     * act on the list built most recently.
     */
    private EDAdapter adapter;
    private Uri outputFileUri;
    private File photoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // On a restore the uri is read back under the key "uri" and photoFile stays null;
        // otherwise a fresh file and uri are made.
        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("uri");
        } else {
            photoFile = new File(BaseActivity.getExternalStorage(), "photo.jpg");
            // The authority is the package name plus a fixed suffix; getUriForFile throws if no
            // provider with that authority is declared for the app.
            outputFileUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".de.dortabex.provider", photoFile);
        }

        // Get the arguments
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("buildersEntryId")) {
                buildersEntryId = args.getInt("buildersEntryId");
            }
        }

        actionModeEnabled = false;
        // Starts on the materials page, matching the pager's first page.
        currentPage = 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds only the page held in currentPage, from the top.
        fillAdapter(0, -1);

        if (actionModeEnabled) {
            showActionModeDelete();
        }

        // Notifies the adapter that fillAdapter has just created and attached.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_builderreport_materials, container, false);

        // Set up the view pager
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Each page view carries its title string as its tag, and both views are handed to
        // SynchronizationPageAdapter in page order: materials at 0, photos at 1.
        List<View> pages = new ArrayList<>();

        // First page
        View vgMaterials = inflater.inflate(R.layout.view_builderreport_materials_materiallist, null);
        list = (ListView) vgMaterials.findViewById(R.id.list_materials);
        vgMaterials.setTag(getString(R.string.material));
        pages.add(vgMaterials);

        View vgPhotos = inflater.inflate(R.layout.view_builderreport_materials_photolist, null);
        listPhotos = (ListView) vgPhotos.findViewById(R.id.list_photos);
        vgPhotos.setTag(getString(R.string.photos));
        pages.add(vgPhotos);

        // Set up the pager
        materialsPageAdapter = new SynchronizationPageAdapter(pages);
        viewPager.setAdapter(materialsPageAdapter);

        // Set up the indicator
        TitlePageIndicator titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.titles);
        titlePageIndicator.setViewPager(viewPager);
        // Page changes are received through the indicator, which is bound to the pager on the line
        // above.
        titlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A page switch closes any open delete mode before the other list is built, since
                // the mode works on the adapter of the page it started on.
                if (actionModeEnabled) {
                    actionMode.finish();
                }
                // The selected position becomes currentPage, so fillAdapter rebuilds the list of
                // the page now shown.
                currentPage = position;

                fillAdapter(0, -1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreportmaterials, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_photo) {
            addPhoto();
            return true;
        }
        if (item.getItemId() == R.id.action_new) {
            addReportMaterial();
            return true;
        }
        if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addPhoto() {
        // Switches to the photos page first, so the photo list is the one rebuilt here and
        // refreshed later by savePhoto.
        currentPage = 1;
        viewPager.setCurrentItem(1, true);

        fillAdapter(0, -1);

        Intent galleryPickerIntent = new Intent(this.getActivity(), ImagePickerActivity.class);
        // The picker lets the user choose up to 5 images per request.
        Config config = new Config.Builder()
                .setTabBackgroundColor(R.color.white)
                .setTabSelectionIndicatorColor(R.color.blue)
                .setCameraButtonColor(R.color.darkblue)
                .setSelectionLimit(5)
                .build();
        // The config is set statically on the picker activity before it is started.
        ImagePickerActivity.setConfig(config);
        startActivityForResult(galleryPickerIntent, INTENT_REQUEST_GET_IMAGES);
    }

    /**
     * Saves an empty material at once, with its position from getHighestPosForTable for the
     * construction material table. The materials list is then rebuilt and scrolled to the old item
     * count, which is the new add button's index just below the new row.
     */
    private void addReportMaterial() {
        ReportMaterial reportMaterial =
                new ReportMaterial(-1,
                        buildersEntryId,
                        "",
                        0.00,
                        "",
                        "",
                        null,
                        0.00,
                        "",
                        "",
                        "",
                        "",
                        SqlManager.getHighestPosForTable("entry_constructionmaterial", -1)
                );
        SqlManager.getInstance().saveReportMaterial(reportMaterial);

        fillAdapter(list.getCount(), 1);
    }

    /**
     * p is the row to scroll to. Each call creates a fresh adapter and fills it for the current
     * page only; the other page's list keeps its earlier adapter.
     */
    private void fillAdapter(final int p, int editMaterial) {
        // Create the list
        adapter = new EDAdapter();
        final List<EDElement> items = new ArrayList<>();

        if (currentPage == 0) {
            int i = 0;

            for (final ReportMaterial reportMaterial : SqlManager.getInstance().getReportMaterials(buildersEntryId)) {
                // Each listener keeps its row index, so after saving the second material the list
                // is rebuilt with fillAdapter(1, -1).
                final int j = i;
                items.add(new ReportMaterialElement(
                        getFragmentManager(),
                        getClass().getSimpleName(),
                        getActivity(),
                        reportMaterial,
                        new ReportMaterialElement.OnReportMaterialChangedListener() {
                            @Override
                            public void onReportMaterialChanged(ReportMaterial reportMaterial) {
                                // Save the material
                                if (SqlManager.getInstance().saveReportMaterial(reportMaterial) != -1) {
                                    // Runs only when the save does not return -1.
                                    fillAdapter(j, -1);
                                }
                            }
                        }
                ));
                i++;
            }

            // Add button for adding new entries
            items.add(new EDButtonElement(getActivity(), getString(R.string.button_add_material), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addReportMaterial();
                }
            }));

            adapter.clear();
            adapter.addItems(items);
            list.setAdapter(adapter);
            // The add button always comes last, after all materials.
            list.setSelection(p);
        }

        if (currentPage == 1) {
            int i = 0;

            // Loads only the photos of this entry with PHOTO_TYPE.
            for (final ReportPhoto photo : SqlManager.getInstance().getReportPhotos(buildersEntryId, PHOTO_TYPE)) {
                final int j = i;
                items.add(new EDPhotoElement(
                        getFragmentManager(),
                        getClass().getSimpleName(),
                        photo,
                        getActivity(),
                        "6",
                        "6",
                        new EDPhotoElement.OnReportPhotoChangedListener() {
                            @Override
                            public void onReportPhotoChanged(ReportPhoto reportPhoto) {
                                // Save the photo
                                if (SqlManager.getInstance().saveReportPhoto(reportPhoto) != -1) {
                                    // After a photo is saved, the photo list is rebuilt and
                                    // scrolled back to that photo's row.
                                    fillAdapter(j, -1);
                                }
                            }
                        }
                ));
                photo.getId();
                i++;
            }

            // Add button for adding new entries
            items.add(new EDButtonElement(getActivity(), getString(R.string.button_add_photo), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPhoto();
                }
            }));

            adapter.clear();
            adapter.addItems(items);
            // The photo list gets the same fresh adapter, so the action mode acts on photos while
            // this page is shown.
            listPhotos.setAdapter(adapter);
            listPhotos.setSelection(p);
        }


    }

    private void showActionModeDelete() {
        // Set the ActionMode
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_builderreportmaterials_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;

                // Set layout type to delete
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete_actionmode) {
                    // Elements are deleted according to their type, so one handler serves both
                    // pages.
                    for (EDElement element : adapter.removeSelectedItems()) {
                        if (element instanceof ReportMaterialElement) {
                            ReportMaterial reportMaterial = ((ReportMaterialElement) element).getReportMaterial();
                            if (reportMaterial != null) {
                                SqlManager.getInstance().deleteReportMaterial(reportMaterial);
                            }
                        }

                        if (element instanceof EDPhotoElement) {
                            ReportPhoto reportPhoto = ((EDPhotoElement) element).getReportPhoto();
                            if (reportPhoto != null) {
                                SqlManager.getInstance().deleteReportPhoto(reportPhoto);
                            }
                        }
                    }

                    // If the list will be empty, destroy the action mode
                    if (adapter.getCount() == 1 && mode != null) {
                        mode.finish();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Set layout type back to standard
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                // Clearing the flag here covers every way the mode ends, including a page switch
                // or onDestroy.
                actionModeEnabled = false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == INTENT_REQUEST_GET_IMAGES) {

            // The picker returns the chosen images as a Parcelable array under this extra key; if
            // it is missing, nothing is imported.
            Parcelable[] parcelableUris = data.getParcelableArrayExtra("nl.solmerel.changer.nl.polypicker.extra.selected_image_uris");

            if (parcelableUris == null) {
                return;
            }

            // Java doesn't allow array casting, so copy the parcelables into a Uri array
            Uri uris[] = new Uri[parcelableUris.length];
            System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

            // Loading, scaling and saving run off the UI thread; each stored photo starts its own
            // list refresh through savePhoto.
            AsyncTask<Boolean, Boolean, Boolean> task = new AsyncTask<Boolean, Boolean, Boolean>() {
                Bitmap image = null;

                @Override
                protected Boolean doInBackground(Boolean[] params) {
                    // Every photo from one pick gets the same date.
                    final Date date = new Date();
                    for (Uri uri : uris) {
                        // Once the screen is left, the rest of the pick is not imported.
                        if (getActivity() == null) {
                            break;
                        }
                        // Try to get the bitmap
                        try {
                            // getBitmap reads the whole image through the content resolver; a null
                            // result shows a message instead of saving.
                            image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            if (image != null) {
                                // The image goes through ImageHelper.getImage with the resolution
                                // value currently selected in PhotoResolution, and then into
                                // savePhoto.
                                int photoResolution = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
                                image = ImageHelper.getImage(image, photoResolution);
                                savePhoto(date, image);
                            } else {
                                // Messages must be shown on the UI thread, so they are posted from
                                // the background loop.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                        AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), style).show();
                                        L.e("onActivityResult image is null");
                                    }
                                });
                            }
                        } catch (IOException e) {
                            // Hack: Adding file:// in front of the uri
                            uri = Uri.parse("file://" + uri.getPath());
                            // Try again with the file uri
                            try {
                                // The retry uses the same content resolver with the rebuilt file
                                // uri.
                                image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            } catch (IOException e1) {
                                // If the retry fails too, a message is shown and continue moves on
                                // to the next uri.
                                image = null;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                        AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), style).show();
                                        L.e("onActivityResult image is null");
                                    }
                                });
                                continue;
                            }
                            // A successful retry is scaled and saved the same way as a first-time
                            // load.
                            if (image != null) {
                                int photoResolution = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
                                image = ImageHelper.getImage(image, photoResolution);
                                savePhoto(date, image);
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                        AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), style).show();
                                        L.e("onActivityResult image is null");
                                    }
                                });
                            }
                        }
                    }
                    // The task always reports true; failed images are only reported as messages.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    // Stops if the fragment no longer has an activity.
                    if (getActivity() == null) {
                        return;
                    }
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
     * Start refresh animation
     *
     * @param stringId String resource ID
     */
    public void startRefreshAnimation(int stringId) {
        // Shows the progress hud with the given string through the child fragment manager;
        // stopRefreshAnimation hides it again.
        CustomProgressHud.show(getResources().getString(stringId), getChildFragmentManager());
    }

    /**
     * Stop refresh animation
     */
    public void stopRefreshAnimation() {
        CustomProgressHud.hide();
    }

    /**
     * Runs on the background task. It builds a thumbnail with getThumbnail(image, 240) and a
     * second image scaled by the stored photoresolution preference. Both go into a new ReportPhoto
     * with id -1, each with its own width, height and JPEG mime type, and the photo is saved.
     */
    private void savePhoto(Date date, Bitmap image) {
        // Save the photo
        Bitmap thumb = ImageHelper.getThumbnail(image, 240);
        Bitmap photo1 = ImageHelper.getImage(image, SharedPreference.getInstance().getPreference("photoresolution"));
        ReportPhoto reportPhoto =
                new ReportPhoto(-1,
                        buildersEntryId,
                        0,
                        5,
                        "",
                        "",
                        null,
                        date,
                        -1,
                        photo1,
                        "image/jpeg",
                        photo1.getWidth(),
                        photo1.getHeight(),
                        thumb,
                        "image/jpeg",
                        thumb.getWidth(),
                        thumb.getHeight(),
                        -1
                );
        // The id returned by the save is passed to fillAdapter along with the refresh.
        final int reportPhotoId = SqlManager.getInstance().saveReportPhoto(reportPhoto);

        // fillAdapter touches views, so the refresh is posted to the UI thread. Each saved photo
        // rebuilds the list and scrolls to its end, using the count read at that moment. Once the
        // screen is left, the photo is saved but no list is rebuilt.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillAdapter(listPhotos.getCount(), reportPhotoId);
            }
        });
    }
}
