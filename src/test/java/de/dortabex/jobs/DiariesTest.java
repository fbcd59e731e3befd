package de.dortabex.jobs;

import android.widget.ListView;

import org.junit.Test;

import java.io.File;

import de.dortabex.AppContext;
import de.dortabex.AppRobolectricBase;
import de.dortabex.activities.MainActivity;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.persistence.SqlManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A: builders diaries, one .bb2 SQLite file each. */
public class DiariesTest extends AppRobolectricBase {

    @Test
    public void createDiaryOnFirstStartOpensItsReportList() {
        MainActivity main = startWithNewDiary("Site");

        assertTrue(new File(DeviceHelper.getDiariesDirectoryPath(), "Site.bb2").isFile());
        assertEquals("Site.bb2", AppContext.getInstance().getCurrentBuildersDiaryFileName());
        assertEquals("Site", SqlManager.getInstance().getBuildersDiaryTitle());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment"));
        BuilderReportsListFragment list = (BuilderReportsListFragment) main.getSupportFragmentManager().findFragmentByTag("BuilderReportsListFragment");
        ListView rows = list.getView().findViewById(android.R.id.list);
        waitUntil("the report list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
    }
}
