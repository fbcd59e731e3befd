/*
 * Shows the deficiencies and photos of one builders entry on two swipeable pages, each a list
 * rebuilt from database records by fillAdapter for the page held in currentPage. Every row gets a
 * change listener that saves the record, keeps company and photo-count values in step between a
 * deficiency and the photos linked to it, then rebuilds the list. Adding a deficiency inserts a
 * blank record right away; adding a photo opens a picker whose results are decoded and saved on a
 * background thread before the photo list is rebuilt on the UI thread. A support action mode
 * switches the current adapter to a selectable layout and deletes the chosen records.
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
import de.dortabex.helpers.Helper;
import de.dortabex.helpers.ImageHelper;
import de.dortabex.logging.L;
import de.dortabex.models.PhotoResolution;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.custom.CustomProgressHud;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDPhotoElement;
import de.dortabex.ui.easydialog.custom.ReportDeficiencyElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.solmerel.polypicker.Config;
import nl.solmerel.polypicker.ImagePickerActivity;
import nl.solmerel.polypicker.utils.AsyncTask;

public class BuilderReportDeficienciesFragment extends Fragment {


    /**
     * Request code given to startActivityForResult in addPhoto; onActivityResult only acts on
     * results carrying this code together with RESULT_OK.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 2707;



    /**
     * List shown on page 0; fillAdapter only touches it while currentPage is 0.
     */
    private ListView listDeficiencies;
    /**
     * List shown on page 1; fillAdapter only touches it while currentPage is 1.
     */
    private ListView listPhotos;

    /**
     * Stays -1 unless the arguments carry "buildersEntryId"; it filters every query here and
     * becomes the owner of each new deficiency and photo.
     */
    private int buildersEntryId = -1;

    /**
     * Replaced by a new instance on every fillAdapter call, so the action mode callbacks and
     * onResume work on whichever list was built last.
     */
    private EDAdapter adapter;

    /**
     * Set true in onCreateActionMode and false in onDestroyActionMode; it guards every
     * actionMode.finish call so finish is never called on a mode that is not running.
     */
    private boolean actionModeEnabled;
    private ActionMode actionMode;

    private ViewPager viewPager;
    private SynchronizationPageAdapter deficiencyPageAdapter;

    /**
     * 0 selects the deficiency list and 1 the photo list; onPageSelected, addPhoto and
     * addDeficiency keep it in step with the ViewPager.
     */
    private int currentPage;
    public static final int REQUEST_IMAGE_CAMERA                = 1000;
    public static final int REQUEST_IMAGE_CUBINEA_CAMERA        = 2000;
    public static final int REQUEST_IMAGE_GALLERY               = 3000;

    private Uri outputFileUri;
    private File photoFile;

    /**
     * Used both as the filter for getReportPhotos and as the type of each new ReportPhoto, so the
     * photo page and all link syncing only see photos of this type.
     */
    private static final int PHOTO_TYPE = 2;

    public BuilderReportDeficienciesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance, and with it these fields, across configuration changes of
        // the host activity.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        // On recreation only outputFileUri is read back from the "uri" key; photoFile is assigned
        // only in the fresh-start branch.
        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("uri");
        } else {
            photoFile = new File(BaseActivity.getExternalStorage(), "photo.jpg");
            // The authority is the package name plus ".de.dortabex.provider". It must match a
            // FileProvider declared in the manifest, or getUriForFile throws
            // IllegalArgumentException.
            outputFileUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".de.dortabex.provider", photoFile);
        }

        // Without this argument buildersEntryId stays -1 and the queries run with that value.
        if (getArguments() != null && getArguments().containsKey("buildersEntryId")) {
            buildersEntryId = getArguments().getInt("buildersEntryId");
        }

        // Every new instance starts on the deficiency page with delete mode off.
        actionModeEnabled = false;
        currentPage = 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the current page from the database so edits made while the fragment was paused
        // appear.
        fillAdapter(0, -1);

        // Delete mode is restarted on the freshly built adapter; onCreateActionMode then switches
        // that new adapter to the delete layout.
        if (actionModeEnabled) {
            showActionModeDelete();
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (actionModeEnabled) {
            // Ending the mode here runs onDestroyActionMode, which resets the layout and the flag,
            // so the contextual bar does not outlive the fragment.
            actionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_builderreport_deficiencies, container, false);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        // The two page views are inflated by hand and handed to the page adapter in order, so
        // index 0 is the deficiency list and index 1 the photo list, matching currentPage.
        List<View> views = new ArrayList<View>();

        View view1 = inflater.inflate(R.layout.view_builderreport_deficiency_deficiencylist, null);
        listDeficiencies = view1.findViewById(R.id.list_deficiencies);
        view1.setTag(getString(R.string.deficiency_list));
        views.add(view1);

        View view2 = inflater.inflate(R.layout.view_builderreport_deficiency_photolist, null);
        listPhotos = view2.findViewById(R.id.list_photos);
        view2.setTag(getString(R.string.photos));
        views.add(view2);

        deficiencyPageAdapter = new SynchronizationPageAdapter(views);
        viewPager.setAdapter(deficiencyPageAdapter);

        TitlePageIndicator titleIndicator = (TitlePageIndicator) rootView.findViewById(R.id.titles);
        titleIndicator.setViewPager(viewPager);

        // The listener is attached to the indicator because, once setViewPager has run, the
        // indicator receives the pager's page callbacks and passes them on.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Changing page ends delete mode, so selections made on one list never apply to
                // the other.
                if (actionModeEnabled) {
                    actionMode.finish();
                }

                currentPage = position;
                // Only the newly selected page is rebuilt; the other list keeps whatever adapter
                // it had.
                fillAdapter(0, -1);
            }
        });

        return rootView;
    }


    /**
     * Builds one element per record for the current page plus a trailing add button, so the button
     * is always the last row. scrollTo is handed to setSelection; for example, when the third
     * row's listener fires it passes 2, and the rebuilt list opens at that same row.
     */
    private void fillAdapter(int scrollTo, final int buildersReport_id) {
        adapter = new EDAdapter();
        List<EDElement> events = new ArrayList<EDElement>();

        if (currentPage == 0) {
            int count = 0;

            for (final ReportDeficiency rd: SqlManager.getInstance().getReportDeficiencies(buildersEntryId)) {
                // Captures this row's index for the listener, so a rebuild triggered from row n
                // scrolls back to row n.
                final int scroll = count;
                ReportDeficiencyElement.OnReportDeficiencyChangedListener onReportDeficiencyChangedListener = new ReportDeficiencyElement.OnReportDeficiencyChangedListener() {
                    @Override
                    public void onReportDeficiencyChanged(ReportDeficiency newReportDeficiency) {
                        // After a successful save, the photos linked to this deficiency are
                        // adjusted, but only while its image count is above zero. An empty
                        // description unlinks each such photo (relation_id 0) and lowers the count
                        // by one per photo; otherwise each photo takes the deficiency's company.
                        // For example, clearing the description with a count of 2 and two linked
                        // photos unlinks both and brings the count from 2 to 1 to 0.
                        if (SqlManager.getInstance().saveReportDeficiency(newReportDeficiency)) {
                            if (newReportDeficiency.getImage_cnt() > 0) {
                                for (ReportPhoto rp : SqlManager.getInstance().getReportPhotos(newReportDeficiency.getBuildersEntryId(), PHOTO_TYPE)) {
                                    if (newReportDeficiency.getId() == rp.getRelation_id()) {
                                        if (newReportDeficiency.getDescription() == null || newReportDeficiency.getDescription().length() == 0) {
                                            rp.setRelation_id(0);
                                            SqlManager.getInstance().saveReportPhoto(rp);

                                            if (newReportDeficiency.getImage_cnt() > 0) {
                                                newReportDeficiency.setImage_cnt(newReportDeficiency.getImage_cnt() - 1);
                                            }
                                        } else {
                                            if (rp.getCompany() != newReportDeficiency.getCompany() && rp.getRelation_id() == newReportDeficiency.getId()) {
                                                rp.setCompany(newReportDeficiency.getCompany());
                                                SqlManager.getInstance().saveReportPhoto(rp);
                                            }
                                        }
                                    }
                                }

                                // Second save, so the image count lowered in the loop is
                                // persisted.
                                SqlManager.getInstance().saveReportDeficiency(newReportDeficiency);
                            }

                            // Each successful save rebuilds the whole page, which replaces this
                            // element along with its listener.
                            fillAdapter(scroll, -1);
                        }
                    }
                };

                events.add(new ReportDeficiencyElement(getFragmentManager(), getActivity(), rd, onReportDeficiencyChangedListener));
                count++;
            }

            /**
             * Add button to add a new deficiency
             */
            EDButtonElement buttonAdd = new EDButtonElement(getActivity(), getString(R.string.button_add_deficiency), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDeficiency();
                }
            });
            events.add(buttonAdd);

            // add events to adapter
            adapter.clear();
            adapter.addItems(events);

            // The adapter is only attached here, after all items are added, so the list never
            // shows a partly built set.
            listDeficiencies.setAdapter(adapter);
            listDeficiencies.setSelection(scrollTo);
        }

        if (currentPage == 1) {

            // Each photo element gets this relationType/relationName pair, chosen by
            // SqlManager.hasNewDefiencyHandle: either the entry id with "99", or "6" for both.
            String relationType = "";
            String relationName = "";
            if (SqlManager.hasNewDefiencyHandle()) {
                relationName = buildersEntryId + "";
                relationType = "99";
            } else {
                relationName = "6";
                relationType = "6";
            }

            int count = 0;

            for (final ReportPhoto rp: SqlManager.getInstance().getReportPhotos(buildersEntryId, PHOTO_TYPE)) {

                System.out.println("PHOTO ID: " + rp.getId() + " and pos " + rp.getPos());
                final int scroll = count;
                EDPhotoElement.OnReportPhotoChangedListener onReportPhotoChangedListener = new EDPhotoElement.OnReportPhotoChangedListener() {
                    @Override
                    public void onReportPhotoChanged(ReportPhoto photo) {
                        // The linked deficiency is only touched when the photo save returns
                        // something other than -1.
                        long result = SqlManager.getInstance().saveReportPhoto(photo);
                        if (result != -1) {

                            // A photo with relation_id above zero is matched against the
                            // deficiencies of its entry to sync the company. If the deficiency has
                            // a company, the photo takes it, unless Helper.lastCompany is set and
                            // is a different reference than the photo's company; in that case the
                            // deficiency and all its linked photos take the photo's company. If
                            // only the photo has a company, the deficiency and its photos take
                            // that one.
                            if (photo.getRelation_id() > 0) {
                                for (ReportDeficiency rd : SqlManager.getInstance().getReportDeficiencies(photo.getBuildersEntryId())) {
                                    if (rd.getId() == photo.getRelation_id()) {
                                        if ((rd.getCompany() != null && photo.getCompany() == null) || (rd.getCompany() != null && photo.getCompany() != null)) {
                                            if (Helper.lastCompany == null || Helper.lastCompany == photo.getCompany()) {
                                                photo.setCompany(rd.getCompany());
                                                SqlManager.getInstance().saveReportPhoto(photo);
                                            } else {
                                                rd.setCompany(photo.getCompany());

                                                for (ReportPhoto rp : SqlManager.getInstance().getReportPhotos(photo.getBuildersEntryId(), PHOTO_TYPE)) {
                                                    if (rp.getRelation_id() == rd.getId()) {
                                                        rp.setCompany(photo.getCompany());
                                                        SqlManager.getInstance().saveReportPhoto(rp);
                                                    }
                                                }
                                            }
                                        } else {
                                            if (rd.getCompany() == null && photo.getCompany() != null) {
                                                rd.setCompany(photo.getCompany());
                                                for (ReportPhoto rp : SqlManager.getInstance().getReportPhotos(photo.getBuildersEntryId(), PHOTO_TYPE)) {
                                                    if (rp.getRelation_id() == rd.getId()) {
                                                        rp.setCompany(photo.getCompany());
                                                        SqlManager.getInstance().saveReportPhoto(rp);
                                                    }
                                                }
                                            }
                                        }
                                        // update deficiency with the number of linked photos
                                        int imageCount = 0;
                                        for (ReportPhoto tmpRp : SqlManager.getInstance().getReportPhotos(photo.getBuildersEntryId(), PHOTO_TYPE)) {
                                            if (tmpRp.getRelation_id() == rd.getId()) {
                                                imageCount++;
                                            }
                                        }
                                        rd.setImage_cnt(imageCount);
                                        // This single save stores both a company set in the
                                        // branches above and the new image count.
                                        SqlManager.getInstance().saveReportDeficiency(rd);
                                    }
                                }
                            }

                            fillAdapter(scroll, -1);
                        }
                    }
                };

                events.add(new EDPhotoElement(getFragmentManager(), getClass().getSimpleName(), rp, getActivity(), relationType, relationName, onReportPhotoChangedListener));

                count++;
            }

            /**
             * Add button to add a new deficiency photo
             */
            EDButtonElement buttonAdd = new EDButtonElement(getActivity(), getString(R.string.button_add_photo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPhoto();
                }
            });
            events.add(buttonAdd);

            // add events to adapter
            adapter.clear();
            adapter.addItems(events);

            listPhotos.setAdapter(adapter);
            listPhotos.setSelection(scrollTo);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the new photo, new deficiency and delete actions to the host's options menu;
        // setHasOptionsMenu in onCreate is what makes this callback run.
        inflater.inflate(R.menu.menu_fragment_builderreportdeficiencies, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled action returns true to consume the click; anything else falls through to
        // the superclass.
        if (item.getItemId() == R.id.action_new_photo) {
            addPhoto();
            return true;
        } else if (item.getItemId() == R.id.action_new) {
            addDeficiency();
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Switches to the photo page before launching the picker, so the photo list is the one shown
     * when the result returns.
     */
    private void addPhoto() {
        currentPage = 1;
        viewPager.setCurrentItem(1, true);

        fillAdapter(0, -1);

        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);

        // The picker's colours and a limit of five images per pick are set through a static
        // config, which must be in place before startActivityForResult.
        Config config = new Config.Builder().setTabBackgroundColor(R.color.white) .setTabSelectionIndicatorColor(de.dortabex.R.color.blue).setCameraButtonColor(de.dortabex.R.color.darkblue).setSelectionLimit(5).build();

        ImagePickerActivity.setConfig(config);

        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
    }

    /**
     * Inserts an empty deficiency at once, so it exists in the database even if the user never
     * edits it.
     */
    private void addDeficiency() {
        currentPage = 0;
        viewPager.setCurrentItem(0, true);

        ReportDeficiency rd = new ReportDeficiency(-1, buildersEntryId, null, "", null, "", "", SqlManager.getHighestPosForTable("entry_progress", 4), 0);
        SqlManager.getInstance().saveReportDeficiency(rd);

        // getCount is read before the rebuild and includes the add button; with 3 deficiencies it
        // is 4, and in the rebuilt list index 4 is the button, with the new deficiency just above
        // it.
        fillAdapter(listDeficiencies.getCount(), 1);
    }

    /**
     * Show actionMode for deleting items
     */
    private void showActionModeDelete() {

        // The cast needs the host to be an AppCompatActivity; any other host makes it throw
        // ClassCastException.
        final AppCompatActivity c = (AppCompatActivity)getActivity();

        actionMode = c.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_fragment_builderreportdeficiencies_actionmode, menu);
                mode.setTitle(R.string.action_delete);

                // The flag is set only when the mode is actually created, so guarded finish calls
                // elsewhere always have a running mode.
                actionModeEnabled = true;

                // change to delete layout (with selections)
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The menu never changes after creation, so nothing needs preparing.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete_actionmode) {

                    // The adapter drops the selected rows itself and returns them; each is then
                    // deleted from the database according to its element type.
                    List<EDElement> elements = adapter.removeSelectedItems();

                    for (EDElement element : elements) {
                        if (element instanceof ReportDeficiencyElement) {
                            ReportDeficiency r = ((ReportDeficiencyElement) element).getReportDeficiency();
                            if (r != null) {
                                SqlManager.getInstance().deleteReportDeficiency(r);
                            }
                        }

                        if (element instanceof EDPhotoElement) {
                            ReportPhoto rp = ((EDPhotoElement) element).getReportPhoto();
                            if (rp != null) {
                                // Before a linked photo is deleted, its deficiency's image count
                                // is lowered by one and saved.
                                if (rp.getRelation_id() > 0) {
                                    for (ReportDeficiency rd : SqlManager.getInstance().getReportDeficiencies(rp.getBuildersEntryId())) {
                                        if (rd.getId() == rp.getRelation_id()) {
                                            rd.setImage_cnt(rd.getImage_cnt() - 1);
                                            SqlManager.getInstance().saveReportDeficiency(rd);

                                        }
                                    }

                                }

                                SqlManager.getInstance().deleteReportPhoto(rp);
                            }
                        }
                    }

                    // The mode closes itself once only the add button is left in the list.
                    if (adapter.getCount() <= 1) {
                        if (mode != null) {
                            mode.finish();
                        }
                    }

                    return true;
                }

                // Any other action item is left unhandled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // change to standard layout (for clicks)
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                // Only after the adapter is back in its standard layout is delete mode marked off,
                // which lets onResume and onPageSelected tell whether a mode is running.
                actionModeEnabled = false;
            }
        });
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == INTENT_REQUEST_GET_IMAGES) {
            // This extra key has to match the one under which the picker returns its selection;
            // with no match the array is null and nothing happens.
            Parcelable[] parcelableUris = data.getParcelableArrayExtra("nl.solmerel.changer.nl.polypicker.extra.selected_image_uris");

            if (parcelableUris == null) {
                return;
            }

            //Get Uris from Parcelable
            final Uri[] uris = new Uri[parcelableUris.length];
            // Copies the Parcelable array into a Uri array, so every element returned by the
            // picker must be a Uri.
            System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

            AsyncTask<Boolean, Boolean, Boolean> aTask = new AsyncTask<Boolean, Boolean, Boolean>() {

                Bitmap image = null;

                @Override
                protected Boolean doInBackground(Boolean... params) {
                    // One timestamp is taken for the whole pick, so every photo from the same
                    // selection gets the same date.
                    Date now = new Date();
                    for (Uri u : uris) {
                        // Once the screen is left, the rest of the pick is not imported.
                        if (getActivity() == null) {
                            break;
                        }
                        try {
                            // Decodes the full bitmap through the content resolver, then scales it
                            // to the currently selected photo resolution before saving.
                            image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), u);
                            if (image != null) {
                                int size = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
                                image = ImageHelper.getImage(image, size);

                                savePhoto(now, image);
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The error message is built and shown on the UI thread
                                        // because this code runs on the background thread; the
                                        // style's first argument is the display duration.
                                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                        AppMsg mMsg = AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), style);
                                        mMsg.show();

                                        L.e("onActivityResult image is null");
                                    }
                                });
                            }
                        } catch (IOException e) {
                            image = null;
                            Uri uri = Uri.parse("file://" + u.getPath());
                            try {
                                image = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            } catch (IOException ex) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                        AppMsg mMsg = AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), style);
                                        mMsg.show();

                                        L.e("onActivityResult image is null");
                                    }
                                });
                                continue;
                            }

                            if (image != null) {
                                int size = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
                                image = ImageHelper.getImage(image, size);
                                savePhoto(now, image);
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                        AppMsg mMsg = AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), style);
                                        mMsg.show();

                                        L.e("onActivityResult image is null");
                                    }
                                });
                            }
                        }
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    // Nothing is done if the fragment has been detached by the time the task
                    // finishes.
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
            // An empty parameter array is passed because doInBackground never reads its arguments.
            aTask.execute(new Boolean[0]);
        }
    }

    /**
     * Runs on the background thread. It makes a thumbnail at size 240 from the bitmap it receives,
     * scales the image again to the "photoresolution" preference, and stores both as JPEG data
     * with their dimensions in a new, unlinked photo (relation_id 0).
     */
    private void savePhoto(Date now, Bitmap image) {
        int thumbSize = 240;
        Bitmap thumb_image = ImageHelper.getThumbnail(image, thumbSize);

        int size = (int)SharedPreference.getInstance().getPreference("photoresolution");
        image = ImageHelper.getImage(image, size);

        ReportPhoto rp = new ReportPhoto(-1, buildersEntryId, 0, PHOTO_TYPE, "", "", null, now, -1, image, "image/jpeg", image.getWidth(), image.getHeight(), thumb_image, "image/jpeg", thumb_image.getWidth(), thumb_image.getHeight(), 0);
        // The id returned by the save is passed to the list rebuild posted below.
        final int id = SqlManager.getInstance().saveReportPhoto(rp);

        Activity activity = getActivity();
        if (activity == null) {
            // If the fragment is detached, the photo is already saved but no list refresh is
            // posted.
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, so reading listPhotos.getCount() and rebuilding the list
                // happen off the worker thread; the selection lands near the end of the photo
                // list.
                fillAdapter(listPhotos.getCount(), id);
            }
        });
    }

    /**
     * Shows the progress HUD in the child fragment manager with the text of the given string
     * resource.
     */
    public void startRefreshAnimation(int message) {
        CustomProgressHud.show(getResources().getString(message), getChildFragmentManager());
    }

    /**
     * Hides the progress HUD that startRefreshAnimation showed.
     */
    public void stopRefreshAnimation() {
        CustomProgressHud.hide();
    }
}
