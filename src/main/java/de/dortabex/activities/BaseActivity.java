package de.dortabex.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.adapters.MenuDrawerAdapter;
import de.dortabex.models.MenuDrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Activity with the side drawer menu. The drawer wraps the whole window, and its content container
 * holds the fragments of the subclass. Items 0 and 1 are the diary list and the report list.
 */
public abstract class BaseActivity extends AppCompatActivity implements MenuDrawerAdapter.MenuListener {

    protected MenuDrawer menuDrawer;
    protected MenuDrawerAdapter adapter;
    private int activePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, getDrawerPosition(), getDragMode());

        List<Object> items = new ArrayList<Object>();
        items.add(new MenuDrawerItem(getString(R.string.menu_builderdiaries), R.drawable.slidemenu_buildersdiary, "BuildersDiaryListFragment"));
        items.add(new MenuDrawerItem(getString(R.string.menu_builderreports), R.drawable.slidemenu_buildersentries, "BuilderReportsListFragment"));
        items.add(new MenuDrawerItem(getString(R.string.menu_companylist), R.drawable.slidemenu_companies, "TabCompanyListFragment"));
        items.add(new MenuDrawerItem(getString(R.string.menu_synchronization), R.drawable.slidemenu_synchronisation, "TabSynchronizationFragment"));
        items.add(new MenuDrawerItem(getString(R.string.menu_settings), R.drawable.slidemenu_settings, "SettingsFragment"));
        items.add(new MenuDrawerItem(getString(R.string.menu_about), R.drawable.slidemenu_about, "AboutFragment"));

        adapter = new MenuDrawerAdapter(this, items);
        adapter.setListener(this);

        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activePosition = position;
                menuDrawer.setActiveView(view, position);
                adapter.setActivePosition(position);
                onMenuItemClicked(position, (MenuDrawerItem) adapter.getItem(position));
            }
        });
        menuDrawer.setMenuView(list);
    }

    @Override
    public void onActiveViewChanged(View activeView) {
        menuDrawer.setActiveView(activeView, activePosition);
    }

    /**
     * One of MenuDrawer.MENU_DRAG_CONTENT or MENU_DRAG_WINDOW.
     */
    protected abstract int getDragMode();

    protected abstract Position getDrawerPosition();

    protected abstract void onMenuItemClicked(int position, MenuDrawerItem item);

    /**
     * Folder for temporary and shared files (photos, exports). It is the app's folder on the
     * external storage, or its internal files folder when no external storage is mounted.
     */
    public static String getExternalStorage() {
        File dir = AppContext.getContext().getExternalFilesDir(null);
        if (dir == null) {
            dir = AppContext.getContext().getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Turns stored HTML into plain text. The head (title, styles) is dropped first.
     */
    public static String stripHtml(String html) {
        return Html.fromHtml(html.replaceAll("(?is)<head[\\s>].*?</head>", "")).toString().trim();
    }
}
