/*
 * Shows one toggle for the construction_material_sample column of a builders entry and writes
 * every change back as a "true" or "false" string unless the entry is locked. The toggle is built
 * once in onCreateView from the stored value, and no later refresh takes place.
 */
package de.dortabex.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.EDAdapter;
import de.dortabex.ui.easydialog.EDElement;
import de.dortabex.ui.easydialog.EDToggleElement;

import java.util.ArrayList;
import java.util.List;

public class BuilderReportTestSpecimenFragment extends Fragment
{
    private int buildersEntryId = -1;
    private EDAdapter adapter;
    private ListView list;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter and the id from the arguments, which stays -1
        // when the key is absent.
        setRetainInstance(true);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("buildersEntryId")) {
            this.buildersEntryId = arguments.getInt("buildersEntryId");
        }
        adapter = new EDAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_builderreport_testspecimen, container, false);
        list = view.findViewById(android.R.id.list);
        list.setClickable(false);

        List<EDElement> items = new ArrayList<>();

        // Boolean.parseBoolean yields true only for "true" in any letter case, so a null, missing
        // or other stored value shows the toggle as off.
        boolean testSpecimen = Boolean.parseBoolean(SqlManager.getInstance().selectSingleValue("entry", "construction_material_sample", "id = " + String.valueOf(buildersEntryId)));
        items.add(new EDToggleElement(getActivity(), getString(R.string.testspecimen), testSpecimen, new EDToggleElement.OnToggleStateChangedListener()
        {
            @Override
            public void onToggleStateChanged(boolean testSpecimen)
            {
                ContentValues updateEntry = new ContentValues();
                // The value is stored as a string so it reads back through the parseBoolean call
                // above.
                String testSpecimenString = testSpecimen ? "true" : "false";
                updateEntry.put("construction_material_sample", testSpecimenString);

                // On a locked entry the change is dropped without a write, but the toggle still
                // shows the new state until the view is rebuilt.
                if (!SqlManager.getInstance().isLocked(buildersEntryId))
                {
                    SqlManager.getInstance().executeUpdate("entry", updateEntry, "id = " + String.valueOf(buildersEntryId));
                }
            }
        }));

        // Clearing the retained adapter before adding keeps one toggle when the view is recreated.
        adapter.clear();
        adapter.addItems(items);
        this.list.setAdapter(adapter);

        return view;
    }
}
