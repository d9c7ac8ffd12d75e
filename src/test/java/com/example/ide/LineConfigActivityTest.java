package com.example.ide;

import static com.example.ide.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ide.model.LineInfo;
import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 8: naming a line in LineConfigActivity, which then opens pole location on it. */
@RunWith(RobolectricTestRunner.class)
public class LineConfigActivityTest {

    @Before
    public void setUp() {
        grantLocation();
        gpsEnabled(true);
    }

    private static ProjectData project() {
        ProjectData project = new ProjectData();
        project.setStationName("东街");
        project.setLineCount(2);
        LineInfo first = new LineInfo(1);
        first.setLineName("新建01号出线");
        project.addLine(first);
        return project;
    }

    @Test
    public void lineNameIsSavedWithPositionAndOpensPoleLocation() {
        ProjectData project = project();
        Intent intent = new Intent(app(), LineConfigActivity.class)
                .putExtra("project_data", project)
                .putExtra("current_line", 2)
                .putExtra("is_main_line", true);
        LineConfigActivity config = (LineConfigActivity) start(intent);
        // The title shows the line number as two digits: 2 becomes 02.
        assertEquals("请填写02号出线的线路名称",
                ((TextView) config.findViewById(R.id.tv_line_info_title)).getText().toString());

        // With the name still empty, only the toast appears; nothing is cached or started.
        click(config, R.id.btn_confirm_line_name);
        assertEquals("请输入线路名称", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        ((EditText) config.findViewById(R.id.et_line_name)).setText("新建02号出线");
        click(config, R.id.btn_confirm_line_name);

        DataCacheManager cache = new DataCacheManager(app());
        assertEquals("新建02号出线", cache.getProjectData().getCurrentLine(2).getLineName());
        assertEquals(2, cache.getCurrentLine());
        assertTrue(cache.isMainLine());
        Intent next = nextStarted();
        assertEquals(PoleLocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("current_line", 0));
        assertTrue(config.isFinishing());

        PoleLocationActivity pole = (PoleLocationActivity) start(next);
        assertEquals("东街 - 新建02号出线",
                ((TextView) pole.findViewById(R.id.tv_current_line_branch)).getText().toString());
        assertEquals("2/2", ((TextView) pole.findViewById(R.id.tv_current_line)).getText().toString());
        // No dialog means the survey found the line already named and did not ask for its name.
        assertNull(latestDialog());
    }

    @Test
    public void branchNameJoinsItsLineAndPoleLocationOpensOnTheBranch() {
        Intent intent = new Intent(app(), LineConfigActivity.class)
                .putExtra("project_data", project())
                .putExtra("current_line", 1)
                .putExtra("current_branch", 1)
                .putExtra("is_main_line", false);
        LineConfigActivity config = (LineConfigActivity) start(intent);
        ((EditText) config.findViewById(R.id.et_line_name)).setText("01分支线");
        click(config, R.id.btn_confirm_line_name);

        DataCacheManager cache = new DataCacheManager(app());
        assertEquals("01分支线", cache.getProjectData().getCurrentLine(1).getBranches().get(0).getBranchName());
        assertEquals(1, cache.getCurrentBranch());
        assertFalse(cache.isMainLine());
        PoleLocationActivity pole = (PoleLocationActivity) start(nextStarted());
        // The header joins the station, then the line name and the branch name with a hyphen
        // between them.
        assertEquals("东街 - 新建01号出线-01分支线",
                ((TextView) pole.findViewById(R.id.tv_current_line_branch)).getText().toString());
        assertNull(latestDialog());
    }
}
