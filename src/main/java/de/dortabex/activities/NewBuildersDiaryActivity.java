/*
 * Hosts the new-builders-diary fragment in a container whose padding follows the system window
 * insets plus an extra top gap. On phones it locks the screen to the orientation it starts in. The
 * "showCancelButton" intent extra chooses between two modes. When true, a custom action bar with
 * back and home icons is shown, and tapping it, the home item or the back key finishes the
 * activity. Otherwise the up arrow is hidden and both back paths are swallowed, so the user cannot
 * leave the screen that way.
 */
package de.dortabex.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.fragments.NewBuildersDiaryFragment;

public class NewBuildersDiaryActivity extends AppCompatActivity {
    private TextView textTitle;
    View actionBarView;
    /**
     * Stays false unless the intent carries "showCancelButton"; onBackPressed and onKeyDown read
     * it to decide whether back may close the activity.
     */
    private boolean showCancelButton = false;
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_buildersdiary);

        lockOrientation();
        View fragmentContainer = findViewById(R.id.fragment_container);
        // Starts from zero padding; the inset listener below keeps left and right as they are, so
        // they stay zero.
        fragmentContainer.setPadding(0, 0, 0, 0);
        fragmentContainer.setOnApplyWindowInsetsListener((view, insets) -> {
            int topPadding = insets.getSystemWindowInsetTop();
            int bottomPadding = insets.getSystemWindowInsetBottom();

            // Converts 35 dp to pixels for the current density, e.g. at density 2.0 this gives 70
            // px, so a 24 px status bar inset yields a top padding of 94.
            float extraTop = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    35, // dp
                    getResources().getDisplayMetrics()
            );

            view.setPadding(view.getPaddingLeft(),
                    (int) (topPadding + extraTop),
                    view.getPaddingRight(),
                    bottomPadding);

            // Returns the insets with the system window part consumed, so views below the
            // container do not apply the same insets again.
            return insets.consumeSystemWindowInsets();
        });

// Trigger inset dispatch
        fragmentContainer.requestApplyInsets();

        // On recreation savedInstanceState is non-null and the fragment manager restores the
        // fragment itself; adding one again here would stack a duplicate, and in that case the
        // fragment field stays null.
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
            fragment = new NewBuildersDiaryFragment();
            // The whole intent extras bundle, possibly null, becomes the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, fragment.getClass().getName()).commit();
        }

        // only if the Activity should return a value.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("showCancelButton")) showCancelButton = extras.getBoolean("showCancelButton");
        }

        if (showCancelButton) {
            // create / customize actionbar (back button, home logo, title)
            actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
            ImageView drawerImage = actionBarView.findViewById(R.id.drawer);
            drawerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_back));
            ImageView logoImage = actionBarView.findViewById(R.id.logo);
            logoImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));
            textTitle = actionBarView.findViewById(R.id.title);
            // DISPLAY_SHOW_CUSTOM replaces all previous display options, and the following call
            // then adds home-as-up on top of it.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setCustomView(actionBarView);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setListenerForActionBarCustomView(actionBarView);
            // Works only in this branch, because textTitle and actionBarView are assigned only
            // when the custom view has been inflated.
            setABTitle(getString(R.string.create_new_buildersdiary));
        } else {
            // otherwise hide the back arrow (back buttons are disabled as well)
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    private void setABTitle(String title) {
        textTitle.setText(title);
        actionBarView.invalidate();
    }

    private void setListenerForActionBarCustomView(View customView) {
        ActionBarCustomViewOnClickListener listener = new ActionBarCustomViewOnClickListener();
        customView.findViewById(R.id.layout).setOnClickListener(listener);
    }

    private class ActionBarCustomViewOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout) {
                finish();
            }
        }
    }

    /**
     * Runs only when the screen_type resource is "phone". The first portrait request is always
     * replaced by one of the switch branches, which turn the current rotation and display size
     * into a fixed orientation. For example, ROTATION_90 with a size of 1920x1080 (width > height)
     * requests LANDSCAPE, and a 1080x1920 size at the same rotation requests REVERSE_PORTRAIT.
     */
    private void lockOrientation() {
        if (getString(R.string.screen_type).equals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            int width = size.x;

            switch (rotation) {
                case Surface.ROTATION_90:
                    if (width > height) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    break;
                case Surface.ROTATION_180:
                    if (height > width) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;
                case Surface.ROTATION_270:
                    if (width > height) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                // Covers ROTATION_0 and any other value: portrait if taller than wide, else
                // landscape.
                default:
                    if (height > width) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow is enabled only when showCancelButton is true, so this path mainly
            // finishes the cancelable mode.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // disable back button if it's not meant to return a value
        if (showCancelButton) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable back button if it's not meant to return a value
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Returning true consumes KEYCODE_BACK, so the default back handling never starts when
            // showCancelButton is false; other keys fall through to the default.
            if (showCancelButton) {
                return super.onKeyDown(keyCode, event);
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
