/*
 * Hosts the builder-report screen and a list of report sections. onCreate reads the report id from
 * the launching intent or the saved state, loads the report through SqlManager, builds a custom
 * action bar titled with the diary file name and report number, and shows a notice when the report
 * is locked. The menu fragment calls onItemSelected with a fragment tag. In two-pane layout the
 * matching detail fragment is created and placed in the detail container; otherwise
 * BuilderReportDetailActivity is started with the same values. buildersEntryId is the state passed
 * to every detail view, and it is saved so it survives recreation.
 */
package de.dortabex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.fragments.BuilderReportAcceptancesFragment;
import de.dortabex.fragments.BuilderReportAttendeesFragment;
import de.dortabex.fragments.BuilderReportBuildingMeasuresFragment;
import de.dortabex.fragments.BuilderReportCheckupsFragment;
import de.dortabex.fragments.BuilderReportConcernsFragment;
import de.dortabex.fragments.BuilderReportDayDataFragment;
import de.dortabex.fragments.BuilderReportDeficienciesFragment;
import de.dortabex.fragments.BuilderReportDelaysFragment;
import de.dortabex.fragments.BuilderReportEffortStateFragment;
import de.dortabex.fragments.BuilderReportExtraOrdersFragment;
import de.dortabex.fragments.BuilderReportGeneralDeficienciesFragment;
import de.dortabex.fragments.BuilderReportInstructionsFragment;
import de.dortabex.fragments.BuilderReportInterventionStructureFragment;
import de.dortabex.fragments.BuilderReportMachinesFragment;
import de.dortabex.fragments.BuilderReportMaterialsFragment;
import de.dortabex.fragments.BuilderReportMenuFragment;
import de.dortabex.fragments.BuilderReportObstructionsFragment;
import de.dortabex.fragments.BuilderReportOtherNoticesFragment;
import de.dortabex.fragments.BuilderReportPlansFragment;
import de.dortabex.fragments.BuilderReportSpecialIncidentsFragment;
import de.dortabex.fragments.BuilderReportTelephoneNoticesFragment;
import de.dortabex.fragments.BuilderReportTestSpecimenFragment;
import de.dortabex.fragments.BuilderReportWorkforcesFragment;
import de.dortabex.logging.L;
import de.dortabex.models.BuilderReport;
import de.dortabex.persistence.SqlManager;

/**
 * This Activity holds other fragments.
 * On a phone only one Fragment is visible by switching from one to another.
 * On a tablet more than one Fragment is visible.
 * @see de.dortabex.fragments.BuilderReportMenuFragment
 * @see de.dortabex.fragments.BuilderReportDayDataFragment
 * @see de.dortabex.fragments.BuilderReportAcceptancesFragment
 */
public class BuilderReportActivity extends AppCompatActivity implements BuilderReportMenuFragment.Callbacks {

    private static final String TAG = "BuilderReportActivity";

    /**
     * A value of -1 means no id was supplied. onCreate only logs that case, and the -1 is still
     * passed to SqlManager and to every detail view.
     */
    private int buildersEntryId = -1;
    /**
     * Set only when the inflated layout contains builderreport_detail_container. onItemSelected
     * uses it to choose between showing the detail fragment here and starting a separate activity.
     */
    public  boolean mTwoPane; // If two-pane layout mode --> You are on a tablet
    private TextView textTitle;
    /**
     * Kept as a field so setTitle can invalidate it after changing the title text.
     */
    View actionBarView;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_builderreport);

        // Does something only when the screen_type string resource is "phone". Other screen types
        // keep whatever orientation the system chooses.
        lockOrientation(); // Depends on screen size

        // pad the content below the status bar and custom action bar, above the navigation bar
        View content = findViewById(android.R.id.content);
        if (content!=null){
            // The padding is reset to zero, and the listener then reuses the current left and
            // right padding, so those stay at zero.
            content.setPadding(0, 0, 0, 0);
            // The top padding is the status bar inset plus 35 dp in pixels, and the bottom padding
            // is the navigation bar inset. For example, at density 2.0 with a 48 px status bar,
            // the top padding is 48 + 70 = 118; the float sum is truncated by the int cast. The
            // insets are consumed, so they are not dispatched further down the view tree.
            content.setOnApplyWindowInsetsListener((v, insets) -> {
                final int statusBarHeight = insets.getSystemWindowInsetTop();
                final int navigationBarHeight = insets.getSystemWindowInsetBottom();
                final float actionBarHeightInPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,35, getResources().getDisplayMetrics());
                v.setPadding(v.getPaddingLeft(), (int)(statusBarHeight + actionBarHeightInPixel), v.getPaddingRight(), navigationBarHeight);
                return insets.consumeSystemWindowInsets();
            });
            // call this handler
            content.requestApplyInsets();
        }

        // read input parameters; a saved instance state takes precedence
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null && bundle.containsKey("buildersEntryId")){
            buildersEntryId = bundle.getInt("buildersEntryId");
        }
        if (savedInstanceState!=null && savedInstanceState.containsKey("buildersEntryId")){
            buildersEntryId = savedInstanceState.getInt("buildersEntryId");
        }

        // Only logs the missing id. Setup continues with -1.
        if (buildersEntryId == -1) {
            L.e("No buildersEntryId given.");
        }

        // Use this to show two panels (on tablets)
        if (findViewById(R.id.builderreport_detail_container)!=null) {
            // The cast assumes the layout's builderreportmenu view is a BuilderReportMenuFragment.
            // The menu is told to keep the clicked item activated, so the selection stays visible
            // next to the detail pane.
            mTwoPane = true;
            ((BuilderReportMenuFragment) getSupportFragmentManager().findFragmentById(R.id.builderreportmenu)).setActivateOnItemClick(true);
        }

        BuilderReport builderReport = SqlManager.getInstance().getBuilderReport(buildersEntryId);
        String title = null;
        if (builderReport != null){
            title = builderReport.getNumber();
            // Trims everything from the character before the first "(" onward. For example, "12
            // (draft)" gives pos 3 and substring(0, 2), which is "12". A "(" at index 0 gives pos
            // 0, so the number is left whole.
            int pos = title.indexOf("(");
            if (pos > 0){
                title = title.substring(0, pos-1);
            }
        }

        // Any nonzero lock value shows an info dialog. setCancelable(false) means only the OK
        // button closes it, and that button's listener is empty, so closing it leaves the activity
        // as it is.
        if (builderReport != null && builderReport.getLocked() != 0)
        {
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(BuilderReportActivity.this);
            alertdialogbuilder.setTitle(R.string.info);
            alertdialogbuilder.setMessage(R.string.msg_report_locked)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog alertDialog = alertdialogbuilder.create();
            alertDialog.show();
        }

        // Inflated with no parent because the view is handed to the action bar as its custom view.
        actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
        ImageView drawerImageView = actionBarView.findViewById(R.id.drawer);
        drawerImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_back));
        ImageView logoImageView = actionBarView.findViewById(R.id.logo);
        logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));
        textTitle = (TextView)  actionBarView.findViewById(R.id.title);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(actionBarView);
        // setDisplayOptions with a single flag replaces all display options, so only the custom
        // view flag is set here. The next line then adds home-as-up on top of it.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A tap on the custom view's layout finishes the activity, just as the home item does in
        // onOptionsItemSelected.
        setListenerForActionBarCustomView(actionBarView);

        // When no report was found, the title view keeps whatever text the actionbar layout gives
        // it.
        if(title != null)
        {
            setTitle(getString(R.string.builderreport)+" "+title);
        }
    }

    /**
     * Takes a String, so calls passing a String resolve to this private method rather than
     * Activity.setTitle(CharSequence). It builds "<diary file name>: <title>". For example,
     * "Site.bb2" and "Report 12" give "Site: Report 12". replace removes every ".bb2" in the name,
     * not only a trailing one.
     */
    private void setTitle(String title){
        textTitle.setText(AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", "")+": "+title);
        actionBarView.invalidate();
    }

    private void setListenerForActionBarCustomView(View customView) {
        ActionBarCustomViewOnClickListener customViewOnClickListener = new ActionBarCustomViewOnClickListener();
        customView.findViewById(R.id.layout).setOnClickListener(customViewOnClickListener);
    }
    // This class provides a listener to a specific view in the ActionBar custom layout
    private class ActionBarCustomViewOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The listener is attached only to R.id.layout, so this check passes for every click
            // it currently receives.
            if(v.getId() == R.id.layout){
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back after the intent extra, so the saved id wins when the
        // activity is recreated.
        outState.putInt("buildersEntryId", buildersEntryId);
    }

    @Override
    public void onItemSelected(String fragmentTag, String actionBarText) {
        if (mTwoPane){
            Fragment fragment = null;

            Bundle arguments = new Bundle();
            arguments.putInt("buildersEntryId", buildersEntryId);
            arguments.putString("actionBarText", actionBarText);

            if (fragmentTag.equals("BuilderReportDayDataFragment")){
                fragment = new BuilderReportDayDataFragment();
            }

            if (fragmentTag.equals("BuilderReportEffortStateFragment")){
                fragment = new BuilderReportEffortStateFragment();
            }

            if (fragmentTag.equals("BuilderReportAcceptancesFragment")){
                fragment = new BuilderReportAcceptancesFragment();
            }

            if (fragmentTag.equals("BuilderReportSpecialIncidentsFragment")){
                fragment = new BuilderReportSpecialIncidentsFragment();
            }

            if (fragmentTag.equals("BuilderReportGeneralDeficienciesFragment")){
                fragment = new BuilderReportGeneralDeficienciesFragment();
            }

            if (fragmentTag.equals("BuilderReportInterventionStructureFragment")){
                fragment = new BuilderReportInterventionStructureFragment();
            }

            if (fragmentTag.equals("BuilderReportCheckupsFragment")){
                fragment = new BuilderReportCheckupsFragment();
            }

            if (fragmentTag.equals("BuilderReportOtherNoticesFragment")){
                fragment = new BuilderReportOtherNoticesFragment();
            }

            if (fragmentTag.equals("BuilderReportDelaysFragment")){
                fragment = new BuilderReportDelaysFragment();
            }

            if (fragmentTag.equals("BuilderReportConcernsFragment")){
                fragment = new BuilderReportConcernsFragment();
            }

            if (fragmentTag.equals("BuilderReportInstructionsFragment")){
                fragment = new BuilderReportInstructionsFragment();
            }

            if (fragmentTag.equals("BuilderReportExtraOrdersFragment")){
                fragment = new BuilderReportExtraOrdersFragment();
            }

            if (fragmentTag.equals("BuilderReportTelephoneNoticesFragment")){
                fragment = new BuilderReportTelephoneNoticesFragment();
            }

            if (fragmentTag.equals("BuilderReportObstructionsFragment")){
                fragment = new BuilderReportObstructionsFragment();
            }

            if (fragmentTag.equals("BuilderReportDeficienciesFragment")){
                fragment = new BuilderReportDeficienciesFragment();
            }

            if (fragmentTag.equals("BuilderReportTestSpecimenFragment")){
                fragment = new BuilderReportTestSpecimenFragment();
            }

            if (fragmentTag.equals("BuilderReportPlansFragment")){
                fragment = new BuilderReportPlansFragment();
            }

            if (fragmentTag.equals("BuilderReportMaterialsFragment")){
                fragment = new BuilderReportMaterialsFragment();
            }

            if (fragmentTag.equals("BuilderReportBuildingMeasuresFragment")){
                fragment = new BuilderReportBuildingMeasuresFragment();
            }

            if (fragmentTag.equals("BuilderReportMachinesFragment")){
                fragment = new BuilderReportMachinesFragment();
            }

            if (fragmentTag.equals("BuilderReportAttendeesFragment")){
                fragment = new BuilderReportAttendeesFragment();
            }

            if (fragmentTag.equals("BuilderReportWorkforcesFragment")){
                fragment = new BuilderReportWorkforcesFragment();
            }

            // The fragment is added under its tag, so it can be found later with
            // findFragmentByTag. An unknown tag only logs an error and leaves the detail container
            // unchanged.
            if (fragment != null){
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction().replace(R.id.builderreport_detail_container, fragment, fragmentTag).commit();
            }
            else {
                L.e("Could not load fragment with fragmentTag "+fragmentTag);
            }

        } else{
            // In single-pane mode the values go as intent extras instead of fragment arguments.
            // BuilderReportDetailActivity receives the tag and must build the fragment itself.
            Intent detailIntent = new Intent(this, BuilderReportDetailActivity.class);
            detailIntent.putExtra("buildersEntryId",buildersEntryId);
            detailIntent.putExtra("fragmentTag", fragmentTag);
            detailIntent.putExtra("actionBarText", actionBarText);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the up arrow enabled by setDisplayHomeAsUpEnabled in onCreate.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the screen orientation to the value depending on the screen size
     */
    private void lockOrientation(){
        // Only the exact value "phone" leads to the orientation lock. Any other value returns
        // without changing the requested orientation.
        String type = getString(R.string.screen_type);

        if (type.equals("phone")){
            // Every branch of the switch below requests an orientation, so this portrait request
            // is always replaced before the method returns.
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Default = portrait
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            Point point = new Point();
            // getSize reports the display size in its current rotation, so comparing width with
            // height tells whether the screen is now wider than it is tall.
            display.getSize(point);
            int height = point.y;
            int width = point.x;

            switch(rotation)
            {
                // Requests the orientation the device is currently in. For example, a phone whose
                // natural size is 1080x2220, turned by 90 degrees, reports 2220x1080. Since width
                // > height, landscape is requested.
                case Surface.ROTATION_90:
                    if (width > height) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    break;

                // An upside-down device that is still taller than it is wide stays in reverse
                // portrait. Otherwise reverse landscape is requested.
                case Surface.ROTATION_180:
                    if (height > width) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    break;

                // Turned the other way from ROTATION_90, so a wide display maps to reverse
                // landscape. A tall one maps to portrait.
                case Surface.ROTATION_270:
                    if (width > height) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;

                // Covers ROTATION_0, the natural orientation. It keeps portrait when the display
                // is taller than it is wide and landscape otherwise.
                default:
                    if (height > width) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
            }
        }
    }
}
