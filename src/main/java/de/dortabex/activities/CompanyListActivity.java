package de.dortabex.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import de.dortabex.fragments.TabCompanyListFragment;
import de.dortabex.R;

/**
 * Hosts TabCompanyListFragment outside the drawer, for the company pickers of the report dialogs.
 * The intent's extras (category, addCompany) become the fragment's arguments. With addCompany the
 * fragment opens the new-company flow at once, sets the new companyId as this activity's result
 * and finishes it (the _AND_RETURN request codes).
 */
public class CompanyListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_companylist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The retained fragment comes back by itself after a recreation. EditCompanyDialogFragment
        // hands the saved company to it under this tag.
        if (savedInstanceState == null) {
            TabCompanyListFragment fragment = new TabCompanyListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "TabCompanyListFragment").commit();
        }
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
