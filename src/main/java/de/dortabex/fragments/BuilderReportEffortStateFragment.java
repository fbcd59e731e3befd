/*
 * Shows the effort state of one entry: a description text, an optional audio row and the entry's
 * photos, with adding and deleting of photos. fillAdapter loads the ReportEffortState from
 * SqlManager and builds a new adapter of rows, and every save path ends by calling it again.
 * Picked photos are decoded, scaled and stored on a background task, and each save refreshes the
 * list on the UI thread. Audio must be stopped through stopRecordAndPlay before leaving, before
 * picking or deleting, and before a refill replaces audioElement; the local broadcast EDIT_STARTED
 * triggers the same stop and refill.
 */
package de.dortabex.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;

import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.ImageHelper;
import de.dortabex.logging.L;
import de.dortabex.models.PhotoResolution;
import de.dortabex.models.ReportEffortState;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDAudioElement;
import de.dortabex.ui.easydialog.EDAutoTextElement2;
import de.dortabex.ui.easydialog.EDButtonElement;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDHeaderElement;
import de.dortabex.ui.easydialog.EDPhotoElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.solmerel.polypicker.Config;
import nl.solmerel.polypicker.ImagePickerActivity;
import nl.solmerel.polypicker.utils.AsyncTask;

/**
 * Ein *Fragment* für den Leistungsstand. Hier können Beschreibung, Audio und Fotos hinzugefügt, bearbeitet und gelöscht
 * werden.
 *
 */
public class BuilderReportEffortStateFragment extends ListFragment {
    /**
     * Last loaded state; each fillAdapter replaces it, and the delete menu check and the text
     * listener read it.
     */
    private ReportEffortState reportEffortState;
    private EDAdapter adapter;
    /**
     * Audio row from the latest fill. stopRecordAndPlay reaches only this one, so it has to run
     * before a refill replaces it.
     */
    private EDAudioElement audioElement;
    /**
     * Registered in onCreate and unregistered in onDestroy through the same LocalBroadcastManager.
     */
    private BroadcastReceiver receiver;

    private int buildersEntryId = -1;
    private int currentPage;
    private File photoFile;
    private Uri outputFileUri;
    private ActionMode actionMode;
    private boolean actionModeEnabled;

    public static final int REQUEST_IMAGE_CAMERA = 1000;
    public static final int REQUEST_IMAGE_CUBINEA_CAMERA = 2000;
    public static final int REQUEST_IMAGE_GALLERY = 3000;

    /**
     * Request code for the picker started in addPhoto; onActivityResult handles only this code.
     */
    private static final int INTENT_REQUEST_GET_IMAGES = 2707;
    private static final int PHOTO_TYPE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the fragment is in use; onResume sets the flag again, and
        // onPause, onStop and onDestroy clear it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Add broadcast receiver
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The UI work is posted to the UI thread and skipped when the fragment is
                // detached, since getActivity() is then null.
                if (intent.getAction().equalsIgnoreCase("EDIT_STARTED")) {
                    if (getActivity() != null) {
                        BuilderReportEffortStateFragment.this.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Stop recording
                                    stopRecordAndPlay();
                                    // The stop has to come first: fillAdapter creates a new audio
                                    // element, after which the old one can no longer be reached.
                                    fillAdapter(0, -1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        };

        // Registered with getActivity() as context; onDestroy unregisters it through the same
        // manager.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("EDIT_STARTED"));

        // When the fragment is re-created, the uri comes from the saved state. Otherwise photo.jpg
        // in external storage is exposed through a FileProvider whose authority is the package
        // name plus the suffix shown.
        if (savedInstanceState != null) {
            outputFileUri = savedInstanceState.getParcelable("uri");
        } else {
            photoFile = new File(BaseActivity.getExternalStorage(), "photo.jpg");
            outputFileUri = FileProvider.getUriForFile(getContext(), getActivity().getPackageName() + ".de.dortabex.provider", photoFile);
        }

        // Get arguments
        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("buildersEntryId")) {
            buildersEntryId = bundle.getInt("buildersEntryId");
        }

        if (bundle != null && bundle.containsKey("actionBarText")) {
            String actionBarText = bundle.getString("actionBarText");
            getActivity().setTitle(actionBarText);
        }

        actionModeEnabled = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fillAdapter(0, -1);

        // The earlier ActionMode does not carry over a pause, so an open delete mode is started
        // again after resume.
        if (actionModeEnabled) {
            showActionModeDelete();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clear screen lock
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stop recording
        stopRecordAndPlay();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clear screen lock
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stop recording
        stopRecordAndPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }

        if (actionModeEnabled) {
            actionMode.finish();
        }

        // Stop recording
        stopRecordAndPlay();
    }

    private void stopRecordAndPlay() {
        // Does nothing before the first fill, while there is no audio element. Recording is always
        // stopped; playback is stopped only when the MediaPlayer exists and is playing, and
        // playing is reset to match.
        if (audioElement != null) {
            // Stop recording
            audioElement.stopRecording();

            if (audioElement.mp != null && audioElement.mp.isPlaying()) {
                audioElement.mp.stop();
                audioElement.playing = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_builderreport_effortstate, container, false);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_builderreporteffortstate, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_new_photo) {
            addPhoto();
            return true;
        }

        if (menuItem.getItemId() == R.id.action_delete) {
            // Delete mode is started only when the loaded state has photos, but the item is
            // reported as handled either way.
            if (reportEffortState.getPhotos() != null && reportEffortState.getPhotos().size() > 0) {
                showActionModeDelete();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Receiving activity result method will be called after closing the
     * image picker.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, and of those only the picker's request code.
        if (resultCode == Activity.RESULT_OK) {


            switch (requestCode) {

                case INTENT_REQUEST_GET_IMAGES:
                    // A null array means no selection came back, so nothing is imported.
                    Parcelable[] parcelableUris = data.getParcelableArrayExtra("nl.solmerel.changer.nl.polypicker.extra.selected_image_uris");

                    if (parcelableUris == null) {
                        return;
                    }

                    // Java doesn't allow array casting, this is a little hack
                    final Uri[] uris = new Uri[parcelableUris.length];
                    System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);

                    // Decoding and scaling bitmaps runs off the UI thread; any UI work inside the
                    // task is posted back with runOnUiThread.
                    new AsyncTask<Boolean, Boolean, Boolean>() {

                        Bitmap image = null;

                        @Override
                        protected Boolean doInBackground(Boolean... voids) {
                            // One timestamp is taken for the whole pick, so every photo from one
                            // selection gets the same date.
                            final Date current = new Date();
                            for (Uri uri : uris) {
                                // Once the screen is left, the rest of the pick is not imported.
                                if (getActivity() == null) {
                                    break;
                                }
                                try {
                                    image = MediaStore.Images.Media.getBitmap(BuilderReportEffortStateFragment.this.getActivity().getContentResolver(), uri);
                                    if (image != null) {
                                        // The image is scaled to the resolution chosen in
                                        // PhotoResolution here; savePhoto then scales it again
                                        // using the photoresolution preference.
                                        int selectedPhotoResolution = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
                                        image = ImageHelper.getImage(image, selectedPhotoResolution);
                                        savePhoto(current, image);
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppMsg.Style ERROR = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                                AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), ERROR).show();
                                                L.e("onActivityResult image is null");
                                            }
                                        });
                                    }

                                } catch (Exception e1) {

                                    uri = Uri.parse("file://" + uri.getPath());
                                    image = null;
                                    try {
                                        image = MediaStore.Images.Media.getBitmap(BuilderReportEffortStateFragment.this.getActivity().getContentResolver(), uri);
                                    } catch (Exception e) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppMsg.Style ERROR = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                                AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), ERROR).show();
                                                L.e("onActivityResult image is null");
                                            }
                                        });
                                        // A failed retry shows the error and moves on to the next
                                        // uri, so one bad image does not stop the rest.
                                        continue;
                                    }

                                    if (image != null) {
                                        int selectedPhotoResolution = (Integer) PhotoResolution.getCurrentSelectedPhotoResolution().getValue();
                                        image = ImageHelper.getImage(image, selectedPhotoResolution);
                                        savePhoto(current, image);
                                    } else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppMsg.Style ERROR = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                                                AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_load_image), ERROR).show();
                                                L.e("onActivityResult image is null");
                                            }
                                        });
                                    }
                                }
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean done) {
                            super.onPostExecute(done);
                            if (getActivity() == null) {
                                return;
                            }
                            BuilderReportEffortStateFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                }
                            });
                        }
                    }.execute();
                    break;
            }
        }
    }


    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes. Only the count from
     * each read is written, so a short last read adds no stale bytes. The stream is not closed
     * here.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


    private void addPhoto() {

        // Audio is stopped and the list refilled before the picker opens, so no recording keeps
        // running while another activity is in front.
        stopRecordAndPlay();

        fillAdapter(0, -1);

        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        // The picker allows at most five images per pick; the config is set on the class before
        // the picker is started.
        Config config = new Config.Builder()
                .setTabBackgroundColor(R.color.white)    // set tab background color
                .setTabSelectionIndicatorColor(R.color.blue)
                .setCameraButtonColor(R.color.darkblue)
                .setSelectionLimit(5)
                .build();
        ImagePickerActivity.setConfig(config);
        startActivityForResult(intent, INTENT_REQUEST_GET_IMAGES);
    }

    /**
     * Called from the background task, so all UI work here goes through runOnUiThread.
     */
    private void savePhoto(Date datetime, Bitmap bitmap) {
        ReportPhoto photo;
        // The thumbnail is made from the bitmap as received, before the main bitmap is scaled
        // again below.
        Bitmap smallBitmap = ImageHelper.getThumbnail(bitmap, 240);

        bitmap = ImageHelper.getImage(bitmap, SharedPreference.getInstance().getPreference("photoresolution"));

        // Id -1 marks a photo that is not yet stored; saveReportPhoto returns the id it assigns,
        // and that id is then passed to fillAdapter.
        photo = new ReportPhoto(
                -1,
                buildersEntryId,
                0,
                PHOTO_TYPE,
                "",
                "",
                null,
                datetime,
                -1,
                bitmap,
                "image/jpeg",
                bitmap.getWidth(),
                bitmap.getHeight(),
                smallBitmap,
                "image/jpeg",
                smallBitmap.getWidth(),
                smallBitmap.getHeight(),
                -1);
        try {
            final int id = SqlManager.getInstance().saveReportPhoto(photo);

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The selection is the row count before the refill, and the new id lets
                    // fillAdapter find the element of this photo.
                    fillAdapter(getListView().getCount(), id);
                }
            });
        } catch (Exception ex) {
            // Any failure while saving or posting becomes a toast, shown only if the fragment is
            // still attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    // Anzeigen
                    @Override
                    public void run() {

                        Toast.makeText(getActivity(), R.string.photo_save_error_toast, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }



    private void showActionModeDelete() {

        // Stop recording
        stopRecordAndPlay();

        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // The mode opens only when the adapter holds at least one photo row. Returning
                // false cancels it, and actionModeEnabled then stays false.
                boolean containsDeleteableElements = false;

                for (EDElement edElement : adapter.getItems()) {
                    if (edElement instanceof EDPhotoElement) {
                        containsDeleteableElements = true;
                    }
                }

                if (containsDeleteableElements) {
                    mode.getMenuInflater().inflate(R.menu.menu_fragment_builderreporteffortstate_actionmode, menu);
                    mode.setTitle(R.string.action_delete);
                    actionModeEnabled = true;
                    adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_DELETE);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                // Stop recording
                stopRecordAndPlay();

                if (item.getItemId() == R.id.action_delete_actionmode) {
                    // Marked rows are removed from the adapter, treated as EDPhotoElement, and
                    // each photo they carry is deleted in the database.
                    List<EDElement> items = adapter.removeSelectedItems();

                    for (EDElement element : items) {
                        ReportPhoto reportPhoto = ((EDPhotoElement) element).getReportPhoto();

                        if (reportPhoto != null) {
                            SqlManager.getInstance().deleteReportPhoto(reportPhoto);
                        }
                    }

                    // When no photo rows remain, the mode is closed, and onDestroyActionMode
                    // restores the standard layout.
                    boolean containsPhotoElements = false;
                    for (EDElement edElement : adapter.getItems()) {
                        if (edElement instanceof EDPhotoElement) {
                            containsPhotoElements = true;
                        }
                    }

                    if (!containsPhotoElements && mode != null) {
                        mode.finish();
                    }

                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.setLayoutType(EDAdapter.EDAdapterLayoutType.ED_ADAPTER_LAYOUT_STANDARD);
                actionModeEnabled = false;
            }
        });
    }

    /**
     * selection is the row to scroll to, and photoId is the id of a photo just saved, or -1. A new
     * adapter is built and set on every call.
     */
    private void fillAdapter(final int selection, int photoId) {

        reportEffortState = SqlManager.getInstance().getReportEffortState(buildersEntryId);
        ArrayList<EDElement> adapterItems = new ArrayList<EDElement>();

        EDPhotoElement scrollTo = null;

        adapterItems.add(new EDHeaderElement(getActivity(), getString(R.string.effortstate_description)));

        String progressDescriptionValue = reportEffortState.getEffortStateText();

        // Text stored as HTML is shown with its markup removed; any other text is shown as stored.
        if(reportEffortState != null && reportEffortState.getEffortStateText().contains("<html>")) {
            progressDescriptionValue = BaseActivity.stripHtml(reportEffortState.getEffortStateText());
        }

        adapterItems.add(new EDAutoTextElement2(getFragmentManager(), getActivity(), "", progressDescriptionValue, getString(R.string.tap_to_fill), true, "14", "5", new EDAutoTextElement2.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                ContentValues values = new ContentValues();
                values.put("progress", text);

                // The text goes to the entry's progress column and to the autocomplete store only
                // when the entry is not locked. The in-memory text and the list are updated either
                // way.
                if (!SqlManager.getInstance().isLocked(buildersEntryId)) {
                    SqlManager.getInstance().executeUpdate("entry", values, "id = " + String.valueOf(buildersEntryId));
                    AutoCompleter.getInstance().saveEntry(DeviceHelper.getDeviceLanguage(), text, "14", "5");
                }

                reportEffortState.setEffortStateText(text);

                // The refill is posted to the UI thread, so the list is rebuilt after the listener
                // returns rather than inside it.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        fillAdapter(0, -1);
                    }
                });
            }
        }));


        // Record / play elements
        if (SqlManager.hasAudioRecord()) {
            // The audio row exists only when SqlManager.hasAudioRecord() is true; the field is
            // then replaced by the new element.
            audioElement = new EDAudioElement(getActivity(), 1, buildersEntryId);
            adapterItems.add(audioElement);
        }

        // Photos
        int i = 0;
        adapterItems.add(new EDHeaderElement(getActivity(), getString(R.string.photos)));
        for (final ReportPhoto reportPhoto : reportEffortState.getPhotos()) {
            // We need this for scrolling
            final int index = i + 4;
            EDPhotoElement e = new EDPhotoElement(getFragmentManager(), this.getClass().getSimpleName(), reportPhoto, getActivity(), "5", "6", getActivity(), new EDPhotoElement.OnReportPhotoChangedListener() {
                @Override
                public void onReportPhotoChanged(final ReportPhoto reportPhoto) {

                    // Save
                    if (SqlManager.getInstance().saveReportPhoto(reportPhoto) == -1) {
                        L.e("onReportPhotoChanged not saved");
                    } else {
                        fillAdapter(index, -1);
                    }
                }
            });

            // Scroll to
            if (reportPhoto.getId() == photoId) {
                // Remembers the element of the photo just saved; callers pass -1 when no photo is
                // meant.
                scrollTo = e;
            }

            adapterItems.add(e);
            i++;
        }
        adapterItems.add(new EDButtonElement(getActivity(), getString(R.string.button_add_photo), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // for stop audio recording
                stopRecordAndPlay();
                addPhoto();
            }
        }));

        // A new adapter is built each time, and the action mode callbacks read the field, so they
        // work on the latest rows.
        adapter = new EDAdapter();
        adapter.addItems(adapterItems);
        setListAdapter(adapter);
        getListView().setSelection(selection);

        // When the saved photo was found, audio is stopped once more; the scroll position itself
        // comes from setSelection above.
        if (scrollTo != null) {
            stopRecordAndPlay();
        }
    }


}
