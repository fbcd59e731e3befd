/*
 * Shows the builders diaries returned by DeviceHelper.getDiaries() and lets the user pick, create
 * or delete one. Picking a diary stores its file name in AppContext, starts a company sync when
 * SqlManager reports a user id, and switches MainActivity to the reports list. Creating a diary
 * opens NewBuildersDiaryActivity. The list is rebuilt with a fresh adapter on every resume and
 * after a successful result. Delete mode swaps the adapter's row layout while the action mode is
 * open and updates the empty text as rows are removed.
 */
package de.dortabex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.ListFragment;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.activities.NewBuildersDiaryActivity;
import de.dortabex.adapters.BuildersDiaryListAdapter;
import de.dortabex.controller.SyncModusController;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.persistence.SqlManager;

/**
 * Klasse zur Anzeige der Bautagebuchliste
 */
public class BuildersDiaryListFragment extends ListFragment {
    private BuildersDiaryListAdapter adapter;
    private ActionMode actionMode;
    /**
     * True while delete mode is open, and retained with the instance.
     */
    private boolean actionModeEnabled;
    private ListView list;
    private TextView textEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps actionModeEnabled across recreation, which onResume checks.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // An adapter is created here so onCreateView has one to attach. onResume later replaces it
        // with a fresh one.
        adapter = new BuildersDiaryListAdapter(getActivity(), DeviceHelper.getDiaries());
        setListAdapter(adapter);

        actionModeEnabled = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionModeEnabled) {
            // Finishing the mode runs onDestroyActionMode, which restores the normal row layout.
            actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on each resume picks up any change in DeviceHelper.getDiaries() since the
        // last load.
        adapter = new BuildersDiaryListAdapter(getActivity(), DeviceHelper.getDiaries());
        setListAdapter(adapter);
        // The retained flag restores delete mode after the activity is recreated. It comes after
        // the reload, so the delete rows are set on the adapter that the list shows.
        if (actionModeEnabled) {
            showActionModeDelete();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.builderdiaries);
        View rootView = inflater.inflate(R.layout.fragment_buildersdiarylist, container, false);

        // The layout supplies the android.R.id.list id that ListFragment looks for, and the
        // adapter is also set on that list directly.
        list = rootView.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        textEmpty = rootView.findViewById(android.R.id.empty);
        // The empty text reflects the adapter at view creation, and delete mode updates it
        // afterwards.
        if (adapter != null && adapter.getCount() > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row view's tag holds the diary's file name.
        String fileName = (String) v.getTag();
        AppContext.getInstance().setCurrentBuildersDiaryFileName(fileName);
        adapter.notifyDataSetChanged();
        SqlManager.getInstance();
        // The company sync with Dropbox runs only when SqlManager has a user id. The switch to the
        // reports list that follows happens either way.
        if (SqlManager.hasUserId()) {
            // The diary id is the file name with ".bb2" removed, so "site.bb2" gives "site".
            String diaryId = AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".bb2", "");
            SyncModusController.getInstance(getActivity()).syncCompaniesWithDropbox(diaryId, getActivity());
        }
        ((MainActivity) getActivity()).switchFragment("BuilderReportsListFragment", null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_buildersdiarylist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            Intent intent = new Intent(getActivity(), NewBuildersDiaryActivity.class);
            intent.putExtra("showCancelButton", true);
            // The list reloads in onActivityResult, only on RESULT_OK.
            startActivityForResult(intent, MainActivity.REQUEST_CODE_NEW_BUILDERSDIARY);
            return true;
        } else if (item.getItemId() == R.id.action_delete) {
            showActionModeDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled new-diary screen, leaves the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MainActivity.REQUEST_CODE_NEW_BUILDERSDIARY) {
                adapter = new BuildersDiaryListAdapter(getActivity(), DeviceHelper.getDiaries());
                setListAdapter(adapter);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showActionModeDelete() {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_fragment_buildersdiarylist_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;
                // The delete layout applies only while the mode is open, and onDestroyActionMode
                // switches back.
                adapter.changeLayout(R.layout.adapter_buildersdiarylist_item_delete);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete_actionmode) {
                    adapter.removeSelectedItems();
                    // With no diaries left, the mode closes itself.
                    if (adapter.getCount() == 0 && mode != null) {
                        mode.finish();
                    }
                    if (adapter.getCount() > 0) {
                        textEmpty.setVisibility(View.GONE);
                    } else {
                        textEmpty.setVisibility(View.VISIBLE);
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.changeLayout(R.layout.adapter_buildersdiarylist_item);
                actionModeEnabled = false;
                // The empty text is refreshed here too, because the mode can also close without
                // any delete.
                if (adapter.getCount() > 0) {
                    textEmpty.setVisibility(View.GONE);
                } else {
                    textEmpty.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
