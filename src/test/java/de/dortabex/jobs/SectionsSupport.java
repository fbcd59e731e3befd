package de.dortabex.jobs;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.shadows.ShadowDialog;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.dortabex.AppContext;
import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.BuilderReportActivity;
import de.dortabex.activities.BuilderReportDetailActivity;
import de.dortabex.activities.MainActivity;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.models.BuilderReportMenuItem;
import de.dortabex.models.Company;
import de.dortabex.persistence.SqlManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A report's sections, opened from MainActivity's report list and its section menu, as a user does. */
abstract class SectionsSupport extends AppRobolectricBase {

    /** A new diary "Site" and its report 1, opened from the report list. */
    static BuilderReportActivity openNewReport() {
        return openReport(startWithNewDiary("Site"), 1);
    }

    /** Taps the row of the report with that id in the report list. */
    static BuilderReportActivity openReport(MainActivity main, int entryId) {
        BuilderReportsListFragment list = (BuilderReportsListFragment) main.getSupportFragmentManager()
                .findFragmentByTag("BuilderReportsListFragment");
        ListView rows = list.getView().findViewById(android.R.id.list);
        waitUntil("the report list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Cursor cursor = (Cursor) rows.getAdapter().getItem(i);
            if (cursor.getInt(cursor.getColumnIndex("_id")) == entryId) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
                return startNext(main, BuilderReportActivity.class);
            }
        }
        throw new AssertionError("no report " + entryId + " in the list");
    }

    /** The title in the custom action bar of a report screen. */
    static String title(androidx.appcompat.app.AppCompatActivity activity) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    /** The section menu's rows, titles of the sections and their categories. */
    static ListView menu(BuilderReportActivity report) {
        ListFragment menu = (ListFragment) report.getSupportFragmentManager().findFragmentById(R.id.builderreportmenu);
        return menu.getListView();
    }

    /** The menu position of the section with that title, or -1. */
    static int menuPosition(BuilderReportActivity report, String title) {
        ListAdapter adapter = menu(report).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof BuilderReportMenuItem && ((BuilderReportMenuItem) item).getTitle().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the section of that title (a string resource) in the menu; on a phone it opens in its own activity. */
    static BuilderReportDetailActivity openSection(BuilderReportActivity report, int titleRes) {
        String title = report.getString(titleRes);
        int position = menuPosition(report, title);
        assertTrue("no section " + title + " in the menu", position >= 0);
        ListView list = menu(report);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
        return startNext(report, BuilderReportDetailActivity.class);
    }

    /** Leaves the section (back) and opens it again from the menu, so that it reads what was stored. */
    static BuilderReportDetailActivity reopen(BuilderReportActivity report, BuilderReportDetailActivity detail, int titleRes) {
        detail.finish();
        idle();
        return openSection(report, titleRes);
    }

    /** The section fragment that the detail activity hosts. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T section(BuilderReportDetailActivity detail) {
        Fragment fragment = detail.getSupportFragmentManager().findFragmentById(R.id.builderreport_detail_container);
        assertNotNull("no section shown", fragment);
        return (T) fragment;
    }

    /** The ListView of a section (the list fragment's own, or the one on its current page). */
    static ListView listOf(Fragment section) {
        if (section instanceof ListFragment) {
            return ((ListFragment) section).getListView();
        }
        ViewPager pager = section.getView().findViewById(R.id.pager);
        if (pager != null) {
            // each page's view carries its title as tag
            View page = pager.findViewWithTag(pager.getAdapter().getPageTitle(pager.getCurrentItem()));
            return findView(page, ListView.class);
        }
        return section.getView().findViewById(android.R.id.list);
    }

    /** A list of the section by its id (sections with pages keep one list a page). */
    static ListView listOf(Fragment section, int listId) {
        return section.getView().findViewById(listId);
    }

    /** The row view of position, bound as the list would bind it. */
    static View rowAt(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The row of the first element of that type (for elements without a label). */
    static View rowOf(ListView list, Class<?> elementType) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (elementType.isInstance(list.getAdapter().getItem(i))) {
                return rowAt(list, i);
            }
        }
        throw new AssertionError("no " + elementType.getSimpleName() + " in the list");
    }

    /** The first row of the list that shows the text (a label, usually). */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = rowAt(list, i);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text + "; rows: " + rowTexts(list));
    }

    static View row(Fragment section, int labelRes) {
        return row(listOf(section), section.getString(labelRes));
    }

    /** The texts of every row, for checks and messages. */
    static List<List<String>> rowTexts(ListView list) {
        List<List<String>> all = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.add(texts(rowAt(list, i)));
        }
        return all;
    }

    /** The texts of every TextView under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the row itself (elements whose whole row opens their dialog). */
    static void tap(View row) {
        assertTrue("the row does not react", row.performClick());
        idle();
    }

    /** Taps the child of the row with that id (most elements open their dialog from R.id.layout). */
    static void tap(View row, int id) {
        View child = row.getId() == id ? row : row.findViewById(id);
        assertNotNull("no view " + id + " in the row", child);
        assertTrue("view " + id + " does not react", child.performClick());
        idle();
    }

    /** True when a text under the view contains the part. */
    static boolean shows(View view, String part) {
        for (String text : texts(view)) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the first thing that reacts at the text: the TextView itself or the nearest clickable parent. */
    static void tapText(View row, String text) {
        View view = textView(row, text);
        while (!view.hasOnClickListeners()) {
            assertTrue("nothing reacts at " + text, view.getParent() instanceof View);
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Taps the view with that id beside the text (in the same part of the row), e.g. its suggestion button. */
    static void tapBeside(View row, String text, int id) {
        View part = (View) textView(row, text).getParent();
        tap(part, id);
    }

    /** The TextView under root that shows exactly the text. */
    static TextView textView(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                try {
                    return textView(((ViewGroup) root).getChildAt(i), text);
                } catch (AssertionError notHere) {
                    // look further
                }
            }
        }
        throw new AssertionError("no text " + text + " in " + texts(root));
    }

    /** Chooses the section's menu entry (action_new, action_delete, ...) as a tap in the action bar does. */
    static void menuAction(FragmentActivity activity, int itemId) {
        assertTrue("menu item not handled", shadowOf(activity).clickMenuItem(itemId));
        idle();
    }

    /** Deletes the list rows at the positions: delete mode, their check boxes, then the delete action. */
    static void deleteRows(FragmentActivity activity, Fragment section, int... positions) {
        deleteRows(activity, listOf(section), positions);
    }

    /** The same for a section with pages: the rows of that list. */
    static void deleteRows(FragmentActivity activity, ListView list, int... positions) {
        menuAction(activity, R.id.action_delete);
        for (int position : positions) {
            CheckBox box = rowAt(list, position).findViewById(R.id.checkbox);
            assertNotNull("no check box in delete mode", box);
            box.setChecked(true);
        }
        View delete = activity.getWindow().getDecorView().findViewById(R.id.action_delete_actionmode);
        assertNotNull("no delete action in the action mode", delete);
        delete.performClick();
        idle();
    }

    /** The list of the dialog fragment shown under that tag (the element editors show their fields there). */
    static ListView dialogList(FragmentActivity activity, String tag) {
        return dialogFragmentView(activity, tag).findViewById(android.R.id.list);
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        return dialog;
    }

    /** Types into the only EditText of the latest dialog and presses OK. */
    static void enterText(String text) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText input = findView(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        pressButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    static void pressButton(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Sets the time in the latest time picker dialog and presses OK. */
    static void enterTime(int hour, int minute) {
        Dialog dialog = latestDialog();
        android.widget.TimePicker picker = findView(dialog.getWindow().getDecorView(), android.widget.TimePicker.class);
        picker.setHour(hour);
        picker.setMinute(minute);
        pressButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Sets the date (month 1-12) in the latest date picker dialog and presses OK. */
    static void enterDate(int year, int month, int day) {
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) latestDialog();
        dialog.updateDate(year, month - 1, day);
        pressButton(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The first view of that type under root. */
    static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view of the dialog fragment shown under that tag. */
    static View dialogFragmentView(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog.getView();
    }

    /** The suggestions that the open auto-text dialog (the row's list button) offers. */
    static List<String> suggestions(FragmentActivity activity) {
        ListView list = dialogFragmentView(activity, "fragment_autotext_element").findViewById(android.R.id.list);
        waitUntil("suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(texts(rowAt(list, i)).get(0));
        }
        return values;
    }

    /** Picks the suggestion with that text in the open auto-text dialog. */
    static void pickSuggestion(FragmentActivity activity, String value) {
        ListView list = dialogFragmentView(activity, "fragment_autotext_element").findViewById(android.R.id.list);
        int position = suggestions(activity).indexOf(value);
        assertTrue("no suggestion " + value, position >= 0);
        list.performItemClick(rowAt(list, position), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** A company (category 2) or person (category 1) in the diary's address book. */
    static Company addCompany(int category, String firstName, String lastName, String companyName) {
        Company company = new Company(-1, category, "", firstName, lastName, companyName, "", "", "", "", "", "", "", 1);
        int id = SqlManager.getInstance().saveCompany(company, AppContext.getContext());
        assertTrue("company not saved", id > 0);
        return SqlManager.getInstance().getCompany(id);
    }

    /** Picks the entry that shows that text in the open company picker (CompanySelectElementFragment). */
    static void pickCompany(FragmentActivity activity, String shown) {
        ListView list = dialogFragmentView(activity, "CompanySelectElementFragment").findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(rowAt(list, i), shown)) {
                list.performItemClick(rowAt(list, i), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no " + shown + " in the company picker; rows: " + rowTexts(list));
    }

    /** The current diary's file, read apart from the app's own connection. */
    static File diaryFile() {
        return new File(DeviceHelper.getDiariesDirectoryPath(), AppContext.getInstance().getCurrentBuildersDiaryFileName());
    }

    /** The first column of the first row of the query on the diary file, or null. */
    static String dbValue(String sql, String... args) {
        List<List<String>> rows = dbRows(sql, args);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /** All rows of the query on the diary file. */
    static List<List<String>> dbRows(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(diaryFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            List<List<String>> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(row);
            }
            return rows;
        } finally {
            db.close();
        }
    }

    /** Runs a statement on the diary file, e.g. to lock a report as a master-data import would. */
    static void dbExec(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(diaryFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }
}
