/*
 * Robolectric tests of MainActivity launched from the launcher intent, with noUpdateServer called
 * before each one so the update check on create finds no server. They cover the restored name and
 * the permission request, the new-survey path, continuing or replacing a cached project, refusal
 * of the password, and the test-data preview's image export, checked through the content
 * resolver's recorded inserts and the toast.
 */
package com.example.ide;

import static com.example.ide.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.example.ide.model.LineInfo;
import com.example.ide.model.PoleTower;
import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 10: the main screen started from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        noUpdateServer();
    }

    @Test
    public void launchShowsSavedUserAndAsksForLocation() {
        // The station is empty, as startNewProject saves it; only the name should reach the text
        // field.
        new DataCacheManager(app()).saveUserInfo("", "张三");

        MainActivity activity = launchFromLauncher();

        assertEquals("张三", ((EditText) activity.findViewById(R.id.et_user_name)).getText().toString());
        assertNotNull(activity.findViewById(R.id.btn_start_location));
        assertNotNull(activity.findViewById(R.id.btn_test_export));
        // locationAsked, from TestSupport, holds the permissions the activity requested.
        assertTrue(java.util.Arrays.asList(locationAsked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void newSurveyNeedsNameThenSavesItAndOpensStationConfig() {
        MainActivity activity = launchFromLauncher();

        click(activity, R.id.btn_start_location);
        assertEquals("请输入报送人姓名", ShadowToast.getTextOfLatestToast());
        // An empty name must stop the listener before any screen is started.
        assertNull(nextStarted());

        ((EditText) activity.findViewById(R.id.et_user_name)).setText(" 李四 ");
        // Surrounding spaces are trimmed: " 李四 " is both passed on and cached as "李四".
        click(activity, R.id.btn_start_location);

        Intent next = nextStarted();
        assertEquals(StationConfigActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("李四", next.getStringExtra("user_name"));
        assertEquals("李四", new DataCacheManager(app()).getUserName());
    }

    @Test
    public void unfinishedSurveyCanBeContinuedOrReplaced() {
        DataCacheManager cache = new DataCacheManager(app());
        cache.saveUserInfo("", "王五");
        ProjectData project = new ProjectData();
        project.setStationName("东街");
        project.setLineCount(2);
        LineInfo line = new LineInfo(2);
        line.setLineName("新建02号出线");
        line.addPole(new PoleTower("东街新建02号出线01号杆", 30.1, 104.1));
        project.addLine(line);
        cache.saveProjectData(project);
        cache.saveCurrentState(2, 0, 0, true, false);

        MainActivity activity = launchFromLauncher();
        click(activity, R.id.btn_start_location);
        AlertDialog ask = (AlertDialog) latestDialog();
        assertTrue(ask.isShowing());
        // The positive button starts PoleLocationActivity with only the continue flag, so the line
        // name it shows can come only from the cache.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the click and the dialog's dismissal on the main looper before the started
        // intent is read.
        idle();

        Intent resume = nextStarted();
        assertTrue(resume.getBooleanExtra("continue_project", false));
        PoleLocationActivity pole = (PoleLocationActivity) start(resume);
        assertEquals("东街 - 新建02号出线",
                ((android.widget.TextView) pole.findViewById(R.id.tv_current_line_branch)).getText().toString());
        assertEquals("2/2", ((android.widget.TextView) pole.findViewById(R.id.tv_current_line)).getText().toString());

        // A second press shows a new dialog; its negative button starts a new project instead.
        click(activity, R.id.btn_start_location);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(StationConfigActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void testExportIsRefusedWithoutThePassword() {
        MainActivity activity = launchFromLauncher();

        click(activity, R.id.btn_test_export);
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_password)).setText("123456");
        // Any password is refused, because the confirm listener only shows a toast and leaves the
        // dialog open.
        clickInDialog(R.id.btn_confirm_password);

        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void testDataPreviewExportsItsImage() {
        MainActivity activity = launchFromLauncher();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Counted first, so the check below is on exactly one new insert made by this export.
        int before = resolver.getInsertStatements().size();

        // Called directly, since the password dialog never leads here.
        activity.showTestTopologyPreview();
        clickInDialog(R.id.btn_export_image);

        assertEquals(before + 1, resolver.getInsertStatements().size());
        ShadowContentResolver.InsertStatement insert =
                resolver.getInsertStatements().get(before);
        // The image goes into the shared external images collection, named from the title that
        // MainActivity passes.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("测试数据_拓扑图.png",
                insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("拓扑图已保存到相册", ShadowToast.getTextOfLatestToast());
    }
}
