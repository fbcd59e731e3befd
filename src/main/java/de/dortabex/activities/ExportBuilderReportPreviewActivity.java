/*
 * Inflates the preview layout, pads its fragment container by the system window insets, adds the
 * preview fragment on first creation only, and replaces the title bar with a custom back-and-home
 * view. Tapping that view finishes the activity, the same way the Up item does in
 * onOptionsItemSelected.
 */
package de.dortabex.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.dortabex.R;
import de.dortabex.fragments.ExportBuilderReportPreviewFragment;

/**
 * Hosts ExportBuilderReportPreviewFragment, which shows the "html" extra of the starting intent.
 * The custom action bar view and the Up item close it.
 */
public class ExportBuilderReportPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exportbuilderreportpreview);

        View fragmentContainer = findViewById(R.id.fragment_container);
        // Clears the layout's own padding, so the container's padding comes only from the insets
        // listener below.
        fragmentContainer.setPadding(0, 0, 0, 0);
        // Same insets as the other screens: the top inset plus 35dp for the action bar.
        fragmentContainer.setOnApplyWindowInsetsListener((view, insets) -> {
            // For example, at density 2.0 the 35dp become 70px, and with a 48px top inset the top
            // padding is 118px.
            float extraTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            // Left and right keep their current values (0 after the reset above), and the bottom
            // takes the bottom inset.
            view.setPadding(view.getPaddingLeft(), (int) (insets.getSystemWindowInsetTop() + extraTop),
                    view.getPaddingRight(), insets.getSystemWindowInsetBottom());
            // Returning consumed insets stops them from reaching child views, so the fragment does
            // not pad a second time.
            return insets.consumeSystemWindowInsets();
        });
        // Asks for a new insets pass, so the listener runs for this container.
        fragmentContainer.requestApplyInsets();

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            ExportBuilderReportPreviewFragment fragment = new ExportBuilderReportPreviewFragment();
            // The fragment's tag is its class name, so findFragmentByTag can look it up.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, fragment.getClass().getName()).commit();
        }

        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
        ((ImageView) actionBarView.findViewById(R.id.drawer)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_back));
        ((ImageView) actionBarView.findViewById(R.id.logo)).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_home));
        ((TextView) actionBarView.findViewById(R.id.title)).setText(R.string.preview);
        // The whole layout area of the custom view acts as the back button.
        actionBarView.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(actionBarView);
        // setDisplayOptions replaces every flag at once, so only the custom view stays shown; the
        // next line then adds Up back.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
