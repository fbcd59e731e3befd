/*
 * Robolectric tests of the main screen's navigation. Once a diary exists, MainActivity opens on
 * the report list without starting another activity. Each of the six drawer positions shows the
 * fragment tagged for it and sets the action bar title to the diary name followed by that screen's
 * title. A back press with the drawer closed finishes the activity.
 */
package de.dortabex.jobs;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;

import de.dortabex.AppRobolectricBase;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;

import static de.dortabex.jobs.DiariesSupport.clickDrawerEntry;
import static de.dortabex.jobs.DiariesSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen and the six entries of the side drawer. */
public class DrawerTest extends AppRobolectricBase {

    @Test
    public void withADiaryTheAppStartsOnTheReportList() {
        startWithNewDiary("Site");

        MainActivity main = startMain();

        // getNextStartedActivity is null when MainActivity started nothing, so the welcome screen
        // was skipped.
        assertNull("the welcome screen opened", shadowOf(main).getNextStartedActivity());
        shown(main, "BuilderReportsListFragment");
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        MainActivity main = startWithNewDiary("Site");
        String[] tags = {"BuildersDiaryListFragment", "BuilderReportsListFragment", "TabCompanyListFragment",
                "TabSynchronizationFragment", "SettingsFragment", "AboutFragment"};
        int[] titles = {R.string.menu_builderdiaries, R.string.menu_builderreports, R.string.menu_companylist,
                R.string.menu_synchronization, R.string.menu_settings, R.string.menu_about};
        TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.title);

        // Positions index both arrays in step, so tags[i] and titles[i] must describe the same
        // drawer entry; position 3 expects TabSynchronizationFragment with the synchronization
        // title.
        for (int position = 0; position < tags.length; position++) {
            clickDrawerEntry(main, position);

            shown(main, tags[position]);
            assertEquals(tags[position], main.currentFragmentTag);
            assertEquals("Site: " + main.getString(titles[position]), title.getText().toString());
        }
    }

    @Test
    public void backWithTheDrawerClosedLeavesTheApp() {
        MainActivity main = startWithNewDiary("Site");

        // A full key press is a down event followed by an up event; idle lets the looper run what
        // the press posted before isFinishing is checked.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();

        assertTrue("back did not leave the app", main.isFinishing());
    }
}
