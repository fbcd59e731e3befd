package de.dortabex.jobs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowLooper;

import de.dortabex.activities.MainActivity;
import de.dortabex.adapters.MenuDrawerAdapter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Drawer and screen look-ups shared by the diary, report and drawer tests. */
final class DiariesSupport {

    private DiariesSupport() {
    }

    /** Taps the drawer entry at position, as a user does in the open drawer. */
    static void clickDrawerEntry(MainActivity main, int position) {
        ListView drawer = findDrawerList(main.getWindow().getDecorView());
        assertNotNull("no drawer list", drawer);
        View row = drawer.getAdapter().getView(position, null, drawer);
        drawer.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps an item of the action mode's bar. */
    static void clickActionModeItem(Activity activity, int id) {
        View item = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("no action mode item", item);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Measures and lays out a window's views as the screen would, which also reports spinner selections. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
    }

    private static ListView findDrawerList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof MenuDrawerAdapter) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findDrawerList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fragment shown under tag, or a failure when it is not on screen. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no " + tag, fragment);
        assertTrue(tag + " is not shown", fragment.isResumed() && fragment.getView() != null);
        return (T) fragment;
    }
}
