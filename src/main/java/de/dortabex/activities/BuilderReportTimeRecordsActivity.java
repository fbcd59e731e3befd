/*
 * Shows the time-records fragment inside a screen that the back key cannot leave. onCreate builds
 * the same custom action bar as the report detail screen, adds BuilderReportTimeRecordsFragment
 * with all intent extras as its arguments, and titles the bar with the diary file name and the
 * jobsitemanning string. Leaving works only through the custom action bar view or the home item,
 * since onBackPressed and onKeyDown both swallow the back key.
 */
package de.dortabex.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.fragments.BuilderReportTimeRecordsFragment;

public class BuilderReportTimeRecordsActivity extends AppCompatActivity {
    View actionBarView;
    private TextView textTitle;
    /**
     * Reference to the fragment added on first creation; stays null after a recreation, since the
     * restored fragment is not looked up again.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the custom action bar is configured; setDisplayShowHomeEnabled(false) below
        // hides the home area that would show it.
        getSupportActionBar().setIcon(R.drawable.ic_action_back);

        setContentView(R.layout.activity_builderreport_timerecords);
        lockOrientation();

        View rootView = findViewById(R.id.fragment_container);

        if(rootView != null) {
            rootView.setPadding(0,0,0,0);
            rootView.setOnApplyWindowInsetsListener((v, insets) -> {
                int topInset = insets.getSystemWindowInsetTop();
                int bottomInset = insets.getSystemWindowInsetBottom();
                // Top padding is the top system inset plus 35dp (105px at density 3.0), bottom
                // padding equals the bottom inset; consuming the insets keeps child views from
                // applying them again.
                int height = 35;
                float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
                v.setPadding(v.getPaddingLeft(), (int) (topInset + offset),
                        v.getPaddingRight(), bottomInset);
                // consume the insets so they are not passed on
                return insets.consumeSystemWindowInsets();
            });
            rootView.requestApplyInsets();
        }

        LayoutInflater inflator = this.getLayoutInflater();
        final int layoutActionbar = R.layout.actionbar;
        actionBarView = inflator.inflate(layoutActionbar, null);
        final int idImageViewBackButton = R.id.drawer;
        ((ImageView) actionBarView.findViewById(idImageViewBackButton)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_back));      // set reverse image for the back arrow
        final int idImageViewHouseButton = R.id.logo;
        ((ImageView) actionBarView.findViewById(idImageViewHouseButton)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));       // set reverse image for house on right site of action bar
        // Must be assigned before setABTitle at the end of onCreate writes the title.
        textTitle = actionBarView.findViewById(R.id.title);
        // show the given custom layout in the action bar
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(actionBarView);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // Called after setDisplayOptions, so it adds the home-as-up flag to DISPLAY_SHOW_CUSTOM
        // instead of being overwritten by it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set on click listener for reverse back arrow
        setListenerForActionBarCustomView(actionBarView);

        // Only add the fragment on first creation, otherwise
        // we could end up with overlapping fragments.
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {

            // Create an instance of BuilderReportTimeRecordsFragment
            fragment = new BuilderReportTimeRecordsFragment();

            // In case this activity was started with special instructions from an Intent,
            // pass the Intent's extras to the fragment as arguments
            fragment.setArguments(getIntent().getExtras());

            // Add the fragment to the 'fragment_container' FrameLayout
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, fragment.getClass().getName()).commit();
        }


        setABTitle(getString(R.string.jobsitemanning));

    }

    /**
     * Joins the current diary file name, with every ".bb2" removed, to ": " and the given text, so
     * file "Site.bb2" and text "Crew" give "Site: Crew"; the font size is left unchanged whatever
     * the length.
     */
    private void setABTitle(String text){

        String s = AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", "");
        s += ": "+text;

        textTitle.setText(s);
        actionBarView.invalidate();
    }




    // On click listener for the action bar custom view
    private class ActionBarCustomViewOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final int idLayout = R.id.layout;
            if (v.getId() == idLayout) {
                BuilderReportTimeRecordsActivity.this.finish();
            }
        }

    }

    private void setListenerForActionBarCustomView(View customView){
        ActionBarCustomViewOnClickListener listener = new ActionBarCustomViewOnClickListener();
        final int idLayout = R.id.layout;
        customView.findViewById(idLayout).setOnClickListener(listener);
    }


    /**
     * Only on phones (screen_type "phone"): portrait is requested, then the current rotation and
     * display size choose the matching orientation, so ROTATION_270 with a 1920x1080 display
     * requests REVERSE_LANDSCAPE.
     */
    private void lockOrientation(){
        /*Ausrichtung der Activity*/
        final String screentype = getString(R.string.screen_type);
        if(screentype.equals("phone")){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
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
                default :
                    if (height > width) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
            }
            /*Ausrichtung Ende*/

        }
    }

    /**
     * Empty override drops the back press, so only the action bar controls finish the activity.
     */
    @Override
    public void onBackPressed() {
        // do not go back with the back button
    }

    /**
     * The home item finishes the activity like the custom view click does; other items go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key event here as well, so it never reaches the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK )
        {
            // do not go back with the back button
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
