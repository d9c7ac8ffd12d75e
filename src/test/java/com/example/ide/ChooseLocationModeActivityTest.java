/*
 * Robolectric tests that open ChooseLocationModeActivity with a bare intent after saving a project
 * to DataCacheManager, then check which survey screen each mode button starts and with which
 * extras. Each test also starts the next activity from the captured intent to see that it shows
 * the project it was given. Before each test, setUp grants location permission and reports GPS as
 * on.
 */
package com.example.ide;

import static com.example.ide.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: choosing the survey mode, started as StationConfigActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseLocationModeActivityTest {

    @Before
    public void setUp() {
        grantLocation();
        gpsEnabled(true);
    }

    private static Activity open() {
        return start(new Intent(app(), ChooseLocationModeActivity.class));
    }

    /**
     * The cache is the screen's only source of the project, since open() passes no extras.
     */
    private static void saveProject() {
        ProjectData project = new ProjectData();
        project.setUserName("李四");
        project.setStationName("东街");
        project.setTransformerLatitude(30.1);
        project.setTransformerLongitude(104.1);
        project.setLineCount(2);
        new DataCacheManager(app()).saveProjectData(project);
    }

    @Test
    public void quickModeOpensQuickSurveyWithTheProject() {
        saveProject();
        Activity activity = open();

        click(activity, R.id.btn_quick_location);

        Intent next = nextStarted();
        assertEquals(PoleLocationQuickActivity.class.getName(), next.getComponent().getClassName());
        ProjectData carried = (ProjectData) next.getSerializableExtra("project_data");
        assertEquals("东街", carried.getStationName());
        assertEquals(2, carried.getLineCount());
        assertTrue(activity.isFinishing());
        // Starting the captured intent checks that the quick survey can render from the carried
        // extra alone.
        Activity quick = start(next);
        assertEquals("东街", ((TextView) quick.findViewById(R.id.tv_station_name)).getText().toString());
    }

    @Test
    public void detailedModeOpensLineOneMainLine() {
        saveProject();
        Activity activity = open();

        click(activity, R.id.btn_detailed_location);

        Intent next = nextStarted();
        assertEquals(PoleLocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("东街", ((ProjectData) next.getSerializableExtra("project_data")).getStationName());
        assertEquals(1, next.getIntExtra("current_line", -1));
        assertTrue(next.getBooleanExtra("is_main_line", false));
        assertTrue(activity.isFinishing());
        Activity detailed = start(next);
        assertEquals("1/2", ((TextView) detailed.findViewById(R.id.tv_current_line)).getText().toString());
    }

    @Test
    public void withoutCachedProjectTheScreenCloses() {
        // No project was saved, so the screen finishes on its own and starts nothing.
        Activity activity = open();

        assertTrue(activity.isFinishing());
        assertNull(nextStarted());
    }
}
