/*
 * Robolectric tests of a report's media, driven through SectionsSupport helpers and checked by
 * direct queries on the diary database. Photos reach the deficiencies section through a gallery
 * picker fed by a media store provider that serves real PNG files. A photo's title, date, company
 * and linked deficiency are edited in its dialog and land in entry_photo and entry_progress; the
 * link survives leaving with back and can be cleared after its deficiency is deleted. The effort
 * state's audio memo is recorded from a scripted microphone, stored as MP3, played for a fixed
 * duration and deleted.
 */
package de.dortabex.jobs;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.fragments.BuilderReportDeficienciesFragment;
import de.dortabex.models.Company;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;
import nl.solmerel.polypicker.ImagePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos of a report and the audio memo of its effort state. */
public class MediaTest extends SectionsSupport {

    /** The device's media store (Android's media provider): lists the images that a test places there. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static and shared: placeImages clears and fills it, and query returns one row per entry
         * in this order.
         */
        static final List<File> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every requested column is filled, DATA with the file's path and every other column
            // with the row's 1-based index, so the second image gets 2.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < images.size(); i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = projection[c].equals(MediaStore.Images.Media.DATA) ? images.get(i).getPath() : i + 1;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as PNG, matching the files placeImages writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // No write is expected; any attempt fails the test at once.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    /** Photographs (real PNG files) in the media store. */
    private static void placeImages(String... names) throws Exception {
        // Registers the provider under the real media store authority, so MediaStore queries reach
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The list is static, so clearing keeps images from an earlier call out of the gallery.
        MediaStoreProvider.images.clear();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        for (String name : names) {
            File file = new File(dcim, name);
            // Each file is a real 640 by 480 PNG written by ImageIO, so it can be decoded like a
            // camera photo.
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file);
            MediaStoreProvider.images.add(file);
        }
    }

    /**
     * Turns the deficiencies pager to page 1, the photos page, idles so the page is built, and
     * returns its list; the list is looked up only after the page is shown.
     */
    private static ListView photoPage(BuilderReportDeficienciesFragment deficiencies) {
        ((ViewPager) deficiencies.getView().findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        return deficiencies.getView().findViewById(R.id.list_photos);
    }

    @Test
    public void addTwoPhotosToDeficienciesFromTheGallery() throws Exception {
        placeImages("facade.png", "roof.png");
        BuilderReportDetailActivity detail = openSection(openNewReport(), R.string.deficiencies_company);
        BuilderReportDeficienciesFragment deficiencies = section(detail);

        deficiencies.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_photo));
        ImagePickerActivity picker = startNext(detail, ImagePickerActivity.class);
        GridView gallery = picker.findViewById(nl.solmerel.polypicker.R.id.pp__gallery_grid);
        // Two images were placed, so the gallery must offer exactly two.
        assertEquals(2, gallery.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // performItemClick with each row view, position and id selects both images before done
            // is pressed.
            gallery.performItemClick(gallery.getAdapter().getView(i, null, gallery), i, i);
        }
        picker.findViewById(nl.solmerel.polypicker.R.id.pp__btn_done).performClick();
        returnResult(detail, picker, 0);

        ListView photos = deficiencies.getView().findViewById(R.id.list_photos);
        // The list holds one row more than there are photos, so two photos give 3.
        waitUntil("two photos", () -> photos.getAdapter().getCount() == 3);
        // Each of the two photo rows of report 1 must point at an image whose full picture and
        // thumbnail blobs are both non-empty.
        assertEquals("2", dbValue("SELECT count(*) FROM entry_photo p JOIN image i ON i.id = p.image_id"
                + " WHERE p.entry_id = 1 AND p.type = 2 AND length(i.image) > 0 AND length(i.thumbnail) > 0"));
        for (int i = 0; i < 2; i++) {
            ImageView thumbnail = rowAt(photos, i).findViewById(R.id.photo);
            // Both thumbnails must have been decoded into bitmaps.
            assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void editPhotoTitleDateCompanyAndDeficiency() {
        BuilderReportActivity report = openNewReport();
        Company builder = addCompany(2, "", "", "Berg Bau");
        SqlManager.getInstance().saveReportDeficiency(new ReportDeficiency(-1, 1, null, "Crack in wall", null, "", "", 1, 0));
        // The deficiency is saved with id -1, so its real id is read back by its description.
        String crack = dbValue("SELECT id FROM entry_progress WHERE description = 'Crack in wall'");
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The photo starts unlinked; the last test instead passes the deficiency's id in this
        // final argument.
        SqlManager.getInstance().saveReportPhoto(new ReportPhoto(-1, 1, 0, 2, "", "", null, new Date(), -1,
                image, "image/jpeg", 64, 48, image, "image/jpeg", 64, 48, 0));
        BuilderReportDetailActivity detail = openSection(report, R.string.deficiencies_company);

        // Tapping the row's layout opens the photo's edit dialog.
        tap(rowAt(photoPage(section(detail)), 0), R.id.layout);
        ListView fields = dialogFragmentView(detail, "EDPhotoElementFragment2").findViewById(android.R.id.list);
        // Edit rows by position, as the stored values below confirm: 4 title, 3 date, 5 company, 6
        // deficiency.
        tap(rowAt(fields, 4), R.id.layout);
        enterText("South facade");
        tap(rowAt(fields, 3));
        DatePickerDialog datePicker = (DatePickerDialog) latestDialog();
        // DatePicker counts months from zero, so month 4 is stored as the fifth month, which the
        // first ten characters of the date column show.
        datePicker.updateDate(2024, 4, 17);
        pressButton(datePicker, DatePickerDialog.BUTTON_POSITIVE);
        tap(rowAt(fields, 5), R.id.layout);
        pickCompany(detail, "Berg Bau");
        tap(rowAt(fields, 6), R.id.button);
        pickSuggestion(detail, "Crack in wall");
        dialogFragmentView(detail, "EDPhotoElementFragment2").findViewById(R.id.button_save).performClick();
        idle();

        // dbRows returns text, so the company id is compared as a string.
        String company = String.valueOf(builder.getId());
        List<String> photo = dbRows("SELECT title, substr(date, 1, 10), company_id, relation_id FROM entry_photo WHERE entry_id = 1").get(0);
        assertEquals(List.of("South facade", "2024-05-17", company, crack), photo);
        // Linking the photo also puts the photo's company on the deficiency and raises its image
        // count to 1.
        assertEquals(List.of(company, "1"), dbRows("SELECT company_id, image_cnt FROM entry_progress WHERE id = ?", crack).get(0));
        // The photo's list row must show the new title, the company and the deficiency's text.
        assertTrue(texts(rowAt(photoPage(section(detail)), 0)).containsAll(List.of("South facade", "Berg Bau", "Crack in wall")));
    }

    @Test
    public void aDeficiencyLinkedByItsTextStaysLinkedWhenThePhotoIsLeftWithBack() {
        BuilderReportActivity report = openNewReport();
        // The deficiency exists before the dialog opens, so typing its exact description is enough
        // to link it.
        SqlManager.getInstance().saveReportDeficiency(new ReportDeficiency(-1, 1, null, "Crack in wall", null, "", "", 1, 0));
        String crack = dbValue("SELECT id FROM entry_progress WHERE description = 'Crack in wall'");
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        SqlManager.getInstance().saveReportPhoto(new ReportPhoto(-1, 1, 0, 2, "", "", null, new Date(), -1,
                image, "image/jpeg", 64, 48, image, "image/jpeg", 64, 48, 0));
        BuilderReportDetailActivity detail = openSection(report, R.string.deficiencies_company);

        tap(rowAt(photoPage(section(detail)), 0), R.id.layout);
        tap(rowAt(dialogList(detail, "EDPhotoElementFragment2"), 6), R.id.text_value);
        enterText("Crack in wall");
        // Back leaves the dialog without the save button; the question that follows is answered
        // with the positive button.
        dialogFragmentView(detail, "EDPhotoElementFragment2").findViewById(R.id.button_back).performClick();
        idle();
        pressButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        // The unjoined query is narrowed by the deficiency id; with the report's single photo it
        // yields one row pairing the photo's link with the deficiency's count.
        assertEquals("the count and the link agree", List.of(crack, "1"),
                dbRows("SELECT p.relation_id, d.image_cnt FROM entry_photo p, entry_progress d WHERE d.id = ?", crack).get(0));
    }

    @Test
    public void clearPhotoDeficiencyAfterTheDeficiencyWasDeleted() {
        BuilderReportActivity report = openNewReport();
        SqlManager.getInstance().saveReportDeficiency(new ReportDeficiency(-1, 1, null, "Crack in wall", null, "", "", 1, 1));
        int crack = Integer.parseInt(dbValue("SELECT id FROM entry_progress WHERE description = 'Crack in wall'"));
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The photo is saved already linked to the deficiency's id.
        SqlManager.getInstance().saveReportPhoto(new ReportPhoto(-1, 1, 0, 2, "", "", null, new Date(), -1,
                image, "image/jpeg", 64, 48, image, "image/jpeg", 64, 48, crack));
        BuilderReportDetailActivity detail = openSection(report, R.string.deficiencies_company);
        // Deleting the first deficiency row removes its entry_progress row, which the next line
        // checks.
        deleteRows(detail, listOf(section(detail), R.id.list_deficiencies), 0);
        assertEquals("0", dbValue("SELECT count(*) FROM entry_progress WHERE id = ?", String.valueOf(crack)));

        tap(rowAt(photoPage(section(detail)), 0), R.id.layout);
        tap(rowAt(dialogList(detail, "EDPhotoElementFragment2"), 6), R.id.text_value);
        // Emptying the text is enough to store 0 as the photo's relation, with no save press.
        enterText("");

        assertEquals("the photo is no longer linked", "0", dbValue("SELECT relation_id FROM entry_photo WHERE entry_id = 1"));
    }

    @Test
    public void recordPlayAndDeleteAudioMemo() {
        // The permission is granted on the application so recording can start without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone: one second of a 440 Hz tone at 8 kHz, then silence
        AtomicInteger fed = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read serves at most what is left of the 8000 samples and returns 0 once all
                // were fed; a 1024-sample buffer gets 1024 per read until the eighth read gets
                // 832.
                int count = Math.min(size, 8000 - fed.get());
                for (int i = 0; i < count; i++) {
                    // Adding the count already fed keeps the tone's phase continuous across reads,
                    // and the amplitude of 8000 stays inside the short range.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (fed.get() + i) / 8000));
                }
                fed.addAndGet(count);
                return count;
            }
        });
        // the device's decoder: every recording plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        BuilderReportDetailActivity detail = openSection(openNewReport(), R.string.effortstate);
        ListView rows = listOf(section(detail));
        View memo = null;
        // The first row holding a record button is the memo row; the loop stops as soon as memo is
        // set.
        for (int i = 0; memo == null && i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            memo = row.findViewById(R.id.record_play_stop_button) != null ? row : null;
        }
        assertNotNull("no audio memo row", memo);
        ImageButton button = memo.findViewById(R.id.record_play_stop_button);
        View delete = memo.findViewById(R.id.delete_button);

        // The first click records; waiting for all 8000 samples makes the recording one second
        // long before the second click stops it.
        button.performClick();
        waitUntil("the samples", () -> fed.get() == 8000);
        button.performClick();
        // The delete button appears only once the memo is saved.
        waitUntil("the saved memo", () -> delete.getVisibility() == View.VISIBLE);

        byte[] mp3 = recording();
        assertTrue(mp3.length > 1000);
        // An MP3 frame header starts with eleven set bits: all of byte 0 and the top three of byte
        // 1, which the mask 0xe0 keeps.
        assertTrue("MP3 frame sync", (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);

        // The third click plays; delete hides during playback and returns after the 2000 ms
        // duration, so idling for 3 seconds passes the end.
        button.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        shadowOf(detail.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        idle();
        // Confirming removes both the audio row and the report's link to it.
        pressButton(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals("0", dbValue("SELECT count(*) FROM audio"));
        assertNull(dbValue("SELECT progress_audio_id FROM entry WHERE id = 1"));
    }

    private static byte[] recording() {
        // Reads the diary file read-only with SQLite directly; the join returns the recording
        // linked from report 1, and finally closes the database even when the assertion fails.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(diaryFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT a.recording FROM audio a JOIN entry e ON e.progress_audio_id = a.id WHERE e.id = 1", null)) {
            assertTrue("no recording linked to the report", c.moveToFirst());
            return c.getBlob(0);
        } finally {
            db.close();
        }
    }
}
