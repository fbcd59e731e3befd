/*
 * Tests builders diaries, each one a .bb2 SQLite file in the diaries directory: creating, refusing
 * names, switching, deleting and the sync settings of a diary row. Each test starts with a new
 * diary, opens the diary list through drawer entry 0 and acts through its menu, row views and
 * dialogs, calling idle after each step so posted work runs. Further diaries are made in
 * NewBuildersDiaryActivity, whose result is handed back to MainActivity. Checks read the current
 * file name from AppContext, the title and entries through SqlManager, files on disk and the
 * latest dialog or toast.
 */
package de.dortabex.jobs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import de.dortabex.AppContext;
import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.activities.NewBuildersDiaryActivity;
import de.dortabex.adapters.BuildersDiaryListAdapter;
import de.dortabex.controller.SyncModusController;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.fragments.BuildersDiaryListFragment;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import static de.dortabex.jobs.DiariesSupport.clickActionModeItem;
import static de.dortabex.jobs.DiariesSupport.clickDrawerEntry;
import static de.dortabex.jobs.DiariesSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Builders diaries, one .bb2 SQLite file each. */
public class DiariesTest extends AppRobolectricBase {

    @Test
    public void createDiaryOnFirstStartOpensItsReportList() {
        MainActivity main = startWithNewDiary("Site");

        // The file name is the diary name plus .bb2, and the new file becomes the current diary.
        assertTrue(new File(DeviceHelper.getDiariesDirectoryPath(), "Site.bb2").isFile());
        assertEquals("Site.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
        assertEquals("Site", SqlManager.getInstance().getBuildersDiaryTitle());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment"));
        BuilderReportsListFragment list = (BuilderReportsListFragment) main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment");
        ListView rows = list.getView().findViewById(android.R.id.list);
        // The report list of a new diary holds one row.
        waitUntil("the report list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
    }

    @Test
    public void aDiaryNameThatIsTakenOrNoFileNameIsRefused() {
        MainActivity main = startWithNewDiary("Site");
        clickDrawerEntry(main, 0);
        shadowOf(main).clickMenuItem(R.id.action_new);
        idle();
        NewBuildersDiaryActivity welcome = startNext(main, NewBuildersDiaryActivity.class);
        welcome.findViewById(R.id.button_new_builderdiary).performClick();
        idle();
        View dialog = dialogView(welcome, "CreateBuildersDiaryDialogFragment");

        // Pairs by index with messages: "Site" is taken, and "a/b" contains a path separator.
        String[] names = {"Site", "a/b"};
        int[] messages = {R.string.msg_buildersdiary_already_exists, R.string.msg_enter_valid_buildersdiary_name};
        for (int i = 0; i < names.length; i++) {
            ((EditText) dialog.findViewById(R.id.edit_name)).setText(names[i]);
            dialog.findViewById(R.id.button_save).performClick();
            idle();
            // Each refusal shows its message in a new dialog, so the latest one is read.
            TextView info = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(main.getString(messages[i]), info.getText().toString());
        }
        // Neither attempt adds a diary, closes the welcome screen or changes the current one.
        assertEquals(1, DeviceHelper.getDiaries().size());
        assertFalse(welcome.isFinishing());
        assertEquals("Site.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
    }

    @Test
    public void selectingADiaryMakesItCurrentAndOpensItsReports() {
        MainActivity main = startWithNewDiary("Site");
        newDiaryFromList(main, "Depot");
        assertEquals("Depot.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());

        clickDrawerEntry(main, 0);
        BuildersDiaryListFragment diaries = shown(main, "BuildersDiaryListFragment");
        // The row is looked up by file name, so the test does not depend on the list's order.
        int row = rowOf(diaries, "Site.bb2");
        ListView list = diaries.getListView();
        // Rows are built with no recycled view and clicked with their position as id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();

        assertEquals("Site.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
        assertEquals("Site", SqlManager.getInstance().getBuildersDiaryTitle());
        shown(main, "BuilderReportsListFragment");
    }

    @Test
    public void deletingDiariesRemovesTheirFilesAndTheLastOneOpensTheWelcomeScreen() {
        MainActivity main = startWithNewDiary("Site");
        newDiaryFromList(main, "Depot");
        clickDrawerEntry(main, 0);
        BuildersDiaryListFragment diaries = shown(main, "BuildersDiaryListFragment");

        // the current diary goes: the other one becomes current
        deleteDiary(main, diaries, "Depot.bb2");
        assertFalse(new File(DeviceHelper.getDiariesDirectoryPath(), "Depot.bb2").exists());
        assertEquals("Site.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
        assertEquals(1, diaries.getListAdapter().getCount());
        // Clears earlier starts so the check below sees only what the last deletion opens.
        shadowOf(main).clearNextStartedActivities();

        // none left: the welcome screen opens, without a way back
        deleteDiary(main, diaries, "Site.bb2");
        assertEquals(0, DeviceHelper.getDiaries().size());
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertNotNull("the welcome screen did not open", welcome);
        assertEquals(NewBuildersDiaryActivity.class.getName(), welcome.getComponent().getClassName());
        // The default true makes this pass only when the extra is set to false.
        assertFalse(welcome.getBooleanExtra("showCancelButton", true));
    }

    @Test
    public void syncModeAndATwoCharacterUserIdAreSetFromTheDiaryRow() {
        MainActivity main = startWithNewDiary("Site");
        clickDrawerEntry(main, 0);
        BuildersDiaryListFragment diaries = shown(main, "BuildersDiaryListFragment");
        // A new diary starts in entry-export mode.
        assertEquals(SyncModusController.SYNC_MODI_ENTRY_EXPORT, SyncModusController.getInstance(main).getSyncModi("Site.bb2"));

        // import/export: the diary may be re-imported first; here without an import
        openSyncSettings(diaries, "Site.bb2", R.id.sync_settings_radiobtn2);
        // Choosing import/export shows two dialogs: the latest asks for the user ID, and the one
        // before it asks whether to import first.
        Dialog userIdDialog = ShadowDialog.getLatestDialog();
        Dialog switched = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        switched.findViewById(R.id.btnNoImport).performClick();
        idle();
        assertEquals(SyncModusController.SYNC_MODI_IMPORT_EXPORT, SyncModusController.getInstance(main).getSyncModi("Site.bb2"));

        // a user ID of other than two characters is refused
        enterUserId(userIdDialog, "ABC");
        assertEquals(main.getString(R.string.error_user_id), ShadowToast.getTextOfLatestToast());
        assertEquals("", SharedPreference.getInstance().getStringPreference(SyncModusController.SYNC_USER_ID_KEY));

        // the ID is asked for again while there is none, and then fills the reports of every diary
        openSyncSettings(diaries, "Site.bb2", R.id.sync_settings_radiobtn1);
        enterUserId(ShadowDialog.getLatestDialog(), "ab");
        assertEquals(SyncModusController.SYNC_MODI_ENTRY_EXPORT, SyncModusController.getInstance(main).getSyncModi("Site.bb2"));
        // The ID is stored upper-cased, and entry row 1 of the diary takes it.
        assertEquals("AB", SyncModusController.getInstance(main).getUserId());
        assertEquals("AB", SqlManager.getInstance().selectSingleValue("entry", "user_id", "id = 1"));
    }

    @Test
    public void aTickedDiaryStaysTickedWhenItsRowIsRedrawnAndCanBeUnticked() {
        MainActivity main = startWithNewDiary("Site");
        clickDrawerEntry(main, 0);
        BuildersDiaryListFragment diaries = shown(main, "BuildersDiaryListFragment");
        shadowOf(main).clickMenuItem(R.id.action_delete);
        idle();
        ListView list = diaries.getListView();
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).setChecked(true);

        // the row is redrawn (scrolled away and back), and the user unticks it there
        CheckBox redrawn = list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox);
        // A newly built view of the same row must show the tick, which only holds if the tick is
        // kept outside the view.
        assertTrue("the redrawn row shows unticked", redrawn.isChecked());
        redrawn.setChecked(false);
        clickActionModeItem(main, R.id.action_delete_actionmode);

        // The file survives, so unticking the redrawn row removed it from the deletion.
        assertTrue("the unticked diary was deleted", new File(DeviceHelper.getDiariesDirectoryPath(), "Site.bb2").isFile());
    }

    @Test
    public void deleteModeStillShowsTickBoxesWhenTheAppComesBack() {
        MainActivity main = startWithNewDiary("Site");
        clickDrawerEntry(main, 0);
        BuildersDiaryListFragment diaries = shown(main, "BuildersDiaryListFragment");
        shadowOf(main).clickMenuItem(R.id.action_delete);
        idle();

        // Pausing and resuming the activity must keep delete mode and its tick boxes.
        controllerOf(main).pause().resume();
        idle();

        ListView list = diaries.getListView();
        assertNotNull("the row has no tick box", list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox));
    }

    /** Creates a further diary from the diary list's "new" action. */
    private static void newDiaryFromList(MainActivity main, String name) {
        clickDrawerEntry(main, 0);
        shadowOf(main).clickMenuItem(R.id.action_new);
        idle();
        // The diary list's new action starts the welcome screen, which startNext brings up.
        NewBuildersDiaryActivity welcome = startNext(main, NewBuildersDiaryActivity.class);
        welcome.findViewById(R.id.button_new_builderdiary).performClick();
        idle();
        View dialog = dialogView(welcome, "CreateBuildersDiaryDialogFragment");
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        // Hands the welcome screen's result back to MainActivity under request code 100, which
        // makes the new diary current.
        returnResult(main, welcome, 100);
    }

    private static int rowOf(BuildersDiaryListFragment diaries, String fileName) {
        // Linear search over the adapter's diary files; fails the test when the name is missing.
        BuildersDiaryListAdapter adapter = (BuildersDiaryListAdapter) diaries.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((BuildersDiaryFile) adapter.getItem(i)).getFileName().equals(fileName)) {
                return i;
            }
        }
        throw new AssertionError(fileName + " is not listed");
    }

    /** Delete action, tick the diary's row, delete. */
    private static void deleteDiary(MainActivity main, BuildersDiaryListFragment diaries, String fileName) {
        shadowOf(main).clickMenuItem(R.id.action_delete);
        idle();
        ListView list = diaries.getListView();
        // The row is built fresh and ticked; deletion then takes the ticked rows, as the unticking
        // test shows.
        View row = list.getAdapter().getView(rowOf(diaries, fileName), null, list);
        ((CheckBox) row.findViewById(R.id.checkbox)).setChecked(true);
        clickActionModeItem(main, R.id.action_delete_actionmode);
    }

    /** The row's sync icon, then a mode and OK in the sync dialog. */
    private static void openSyncSettings(BuildersDiaryListFragment diaries, String fileName, int mode) {
        ListView list = diaries.getListView();
        // The sync icon sits in the row view; the mode is checked before the neutral button
        // confirms the dialog.
        list.getAdapter().getView(rowOf(diaries, fileName), null, list).findViewById(R.id.sync_settings).performClick();
        idle();
        Dialog sync = ShadowDialog.getLatestDialog();
        ((RadioButton) sync.findViewById(mode)).setChecked(true);
        ((androidx.appcompat.app.AlertDialog) sync).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    private static void enterUserId(Dialog dialog, String userId) {
        ((EditText) dialog.findViewById(R.id.user_id_edittext)).setText(userId);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
