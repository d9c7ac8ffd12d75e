/*
 * Robolectric tests that drive PoleLocationActivity through its dialogs as a user would: naming
 * lines and branches, locating poles with simulated GPS fixes, stepping back, resuming from the
 * cache and exporting. Helpers read views of the latest dialog and click its buttons; pole() takes
 * one pole from locating to saving and returns the name proposed for it. Exports are checked
 * through the JSON on the clipboard and the content resolver's inserts. The assertions pin down
 * the naming and numbering rules, such as the id "DZ01G001".
 */
package com.example.ide;

import static com.example.ide.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.ide.model.BranchInfo;
import com.example.ide.model.LineInfo;
import com.example.ide.model.PoleTower;
import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the detailed survey, started as ChooseLocationModeActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PoleLocationActivityTest {

    /**
     * Counts the fixes of one test so that each pole gets its own position; JUnit makes a new
     * instance for each test, so it starts at 0 every time.
     */
    private int fixes;

    @Before
    public void setUp() {
        grantLocation();
        gpsEnabled(true);
    }

    private static ProjectData project(int lineCount) {
        ProjectData project = new ProjectData();
        project.setStationName("东街");
        project.setTransformerLatitude(30.0);
        project.setTransformerLongitude(104.0);
        project.setLineCount(lineCount);
        return project;
    }

    /**
     * Saved to the cache as well as passed as an extra, matching the state the earlier screens
     * leave behind.
     */
    private static PoleLocationActivity startSurvey(ProjectData project) {
        new DataCacheManager(app()).saveProjectData(project);
        return (PoleLocationActivity) start(new Intent(app(), PoleLocationActivity.class)
                .putExtra("project_data", project).putExtra("current_line", 1).putExtra("is_main_line", true));
    }

    /** Resumes from the cache on the given position, as MainActivity's continue does. */
    private static PoleLocationActivity resume(ProjectData project, int line, int branch, boolean mainLine) {
        DataCacheManager cache = new DataCacheManager(app());
        cache.saveProjectData(project);
        cache.saveCurrentState(line, branch, 0, mainLine, false);
        // Only the continue flag is passed, so the project and position are read from the cache
        // saved just above.
        return (PoleLocationActivity) start(
                new Intent(app(), PoleLocationActivity.class).putExtra("continue_project", true));
    }

    private static String title() {
        return text(latestDialog(), R.id.tv_line_name_title);
    }

    private static void name(String name) {
        ((EditText) latestDialog().findViewById(R.id.et_line_name_input)).setText(name);
        // A blank name is refused with a toast and the dialog stays open, so a later call to
        // name() can still fill it.
        clickInDialog(R.id.btn_confirm_line_name_dialog);
    }

    /** Locates, confirms and saves one pole of the given type (0 直线杆, 2 终端杆); returns its name. */
    private String pole(PoleLocationActivity activity, int type) {
        click(activity, R.id.btn_locate_pole);
        fixes++;
        // The position grows with the counter: the first fix of a test is at 30.0005, 104.0003 and
        // the second at 30.001, 104.0006.
        fix(30.0 + fixes * 0.0005, 104.0 + fixes * 0.0003, 5f);
        // Read before confirming, so it is the name the activity proposes for this pole.
        String poleName = text(latestDialog(), R.id.tv_pole_name);
        clickInDialog(R.id.btn_confirm);
        ((Spinner) latestDialog().findViewById(R.id.spinner_pole_type)).setSelection(type);
        // After a terminal pole (type 2) the completion choices open instead of the continue
        // prompt, so only other types press continue.
        clickInDialog(R.id.btn_confirm_attributes);
        if (type != 2) {
            clickInDialog(R.id.btn_confirm_continue);
        }
        return poleName;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(PoleLocationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Button button(int id) {
        return (Button) latestDialog().findViewById(id);
    }

    private static String label(int id) {
        return button(id).getText().toString();
    }

    private static void answer(int which) {
        // idle first so the dialog is showing and its buttons exist, then again so the click's
        // effects have run.
        idle();
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    private static JsonArray exportedTowers() {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The export puts its JSON on the clipboard, and the first clip item holds it.
        String json = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Every export checked here must mark the project as completed.
        assertTrue(root.get("completed").getAsBoolean());
        return root.getAsJsonArray("towers");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void surveyNamesLineRecordsPolesAndExports() {
        PoleLocationActivity activity = startSurvey(project(2));
        // Starting a survey on an unnamed line opens the name dialog at once.
        assertEquals("请填写01号出线名称", title());
        name(" ");
        assertEquals("请输入线路名称", ShadowToast.getTextOfLatestToast());
        name("新建01号出线");
        assertEquals("东街 - 新建01号出线", text(activity, R.id.tv_current_line_branch));

        // Pole names join the station, the line name and a two-digit pole number, so pole 1 ends
        // in "01号杆".
        assertEquals("东街新建01号出线01号杆", pole(activity, 0));
        assertEquals("东街新建01号出线02号杆", pole(activity, 0));
        click(activity, R.id.btn_line_complete);
        assertEquals("定位02出线", label(R.id.btn_next_line));
        clickInDialog(R.id.btn_next_line);
        assertEquals("请填写02号出线名称", title());
        name("新建02号出线");
        assertEquals("2/2", text(activity, R.id.tv_current_line));
        assertEquals("东街新建02号出线01号杆", pole(activity, 0));
        assertEquals("3", text(activity, R.id.tv_pole_count));

        click(activity, R.id.btn_line_complete);
        // On the last line the next-line button is hidden, which leaves export.
        assertEquals(View.GONE, button(R.id.btn_next_line).getVisibility());
        clickInDialog(R.id.btn_export_all);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        clickInDialog(R.id.btn_export_image);
        // The image button inserts one image; confirming the export inserts a second one below.
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals("拓扑图已保存到相册", ShadowToast.getTextOfLatestToast());
        clickInDialog(R.id.btn_confirm_export);

        assertEquals(2, resolver.getInsertStatements().size());
        assertEquals("东街_拓扑图.png", resolver.getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        JsonArray towers = exportedTowers();
        // Four entries for three poles: one more entry comes at index 0, before the surveyed
        // poles.
        assertEquals(4, towers.size());
        JsonObject last = towers.get(3).getAsJsonObject();
        assertEquals("东街新建02号出线01号杆", last.get("name").getAsString());
        assertEquals("DZ02G001", last.get("poleId").getAsString());
        // A finished export clears the cached project.
        assertNull(new DataCacheManager(app()).getProjectData());

        clickInDialog(R.id.btn_i_know);
        // Acknowledging goes back to MainActivity and closes this screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void branchesAndSubBranchesAreNamedNumberedAndGivenPreviewIds() {
        PoleLocationActivity activity = startSurvey(project(2));
        name("新建01号出线");
        pole(activity, 0);
        // The second pole is a terminal pole, type 2, which opens the completion choices at once.
        assertEquals("东街新建01号出线02号杆", pole(activity, 2));

        // 终端杆 on the main line of a line that is not the last: branch and next line offered
        assertEquals("开始定位01号出线的分支线", label(R.id.btn_next_branch));
        assertEquals(View.VISIBLE, button(R.id.btn_next_line).getVisibility());
        clickInDialog(R.id.btn_next_branch);
        assertEquals("请填写01号出线的01分支线名称", title());
        name("01分支线");
        assertEquals("东街 - 新建01号出线-01分支线", text(activity, R.id.tv_current_line_branch));
        // Branch poles restart at 01 and put the branch name after the line name.
        assertEquals("东街新建01号出线01分支线01号杆", pole(activity, 0));
        assertEquals("东街新建01号出线01分支线02号杆", pole(activity, 0));
        DataCacheManager cache = new DataCacheManager(app());
        // The position on branch 1, off the main line, is held in the cache while poles are being
        // saved.
        assertEquals(1, cache.getCurrentBranch());
        assertFalse(cache.isMainLine());

        click(activity, R.id.btn_line_complete);
        // Completing a branch offers a sub-branch of it and the line's next branch, each numbered
        // after the ones that exist.
        assertEquals("开始定位01分支线的01次分支线", label(R.id.btn_start_sub_branch));
        assertEquals("开始定位01出线的02分支线", label(R.id.btn_next_branch));
        clickInDialog(R.id.btn_start_sub_branch);
        assertEquals("请填写01号出线的01分支线的01次分支线名称", title());
        name("甲次分支线");
        // Sub-branch pole names stack the line, branch and sub-branch names before the pole
        // number.
        assertEquals("东街新建01号出线01分支线甲次分支线01号杆", pole(activity, 0));

        click(activity, R.id.btn_line_complete);
        // The sub-branch number moves to 02 because 01 now exists; the next branch is still 02
        // because only branch 01 exists.
        assertEquals("开始定位01分支线的02次分支线", label(R.id.btn_start_sub_branch));
        assertEquals("开始定位01出线的02分支线", label(R.id.btn_next_branch));
        // a branch left unnamed is not created; cancelling its name returns to the main line
        clickInDialog(R.id.btn_next_branch);
        assertEquals("请填写01号出线的02分支线名称", title());
        // Cancelling instead of naming; the labels below show that the branch count did not
        // change.
        latestDialog().cancel();
        idle();
        assertEquals("开始定位01出线的02分支线", label(R.id.btn_next_branch));
        // Back on the main line there is no branch to hang a sub-branch on, so that button is
        // hidden.
        assertEquals(View.GONE, button(R.id.btn_start_sub_branch).getVisibility());

        clickInDialog(R.id.btn_export_all);
        clickInDialog(R.id.btn_confirm_export);
        JsonArray towers = exportedTowers();
        String[] ids = {"DZB", "DZ01G001", "DZ01G002", "DZ01001G001", "DZ01001G002", "DZ01001001G001"};
        assertEquals(ids.length, towers.size());
        for (int i = 1; i < ids.length; i++) {
            assertEquals(ids[i], towers.get(i).getAsJsonObject().get("poleId").getAsString());
        }
    }

    @Test
    public void terminalPoleOnLastLineOffersOnlyABranchAndOnItsBranchOnlyAToast() {
        ProjectData project = branchProject();
        // With only one line there is no next line to offer.
        project.setLineCount(1);

        PoleLocationActivity onMain = resume(project, 1, 0, true);
        pole(onMain, 2);
        // The dialog still opens, because a branch can be started from the main line.
        assertTrue(latestDialog().isShowing());
        assertEquals(View.VISIBLE, button(R.id.btn_next_branch).getVisibility());
        assertEquals(View.GONE, button(R.id.btn_next_line).getVisibility());

        PoleLocationActivity onBranch = resume(project, 1, 1, false);
        // Branch 1 already holds one pole, so this one is numbered 02.
        assertEquals("东街新建01号出线01分支线02号杆", pole(onBranch, 2));
        // On a branch of the last line there is no next line, so only the toast appears and the
        // dialog has no line choice.
        assertEquals("当前已是最后一条线路", ShadowToast.getTextOfLatestToast());
        assertNull(latestDialog().findViewById(R.id.btn_next_line));
    }

    @Test
    public void backRemovesLastPoleOrReturnsToLineName() {
        PoleLocationActivity activity = startSurvey(project(2));
        name("新建01号出线");
        pole(activity, 0);
        pole(activity, 0);

        click(activity, R.id.btn_back);
        clickInDialog(R.id.btn_back_previous_pole);
        assertEquals("已回退到上一级杆塔", ShadowToast.getTextOfLatestToast());
        // Back removed the second pole, so the next located pole takes its name, 02, again.
        assertEquals("1", text(activity, R.id.tv_pole_count));
        assertEquals("东街新建01号出线02号杆", pole(activity, 0));

        click(activity, R.id.btn_back);
        clickInDialog(R.id.btn_back_line);
        // Going back to the line name clears the line's poles and opens its name dialog again.
        clickInDialog(R.id.btn_confirm_back);
        assertEquals("0", text(activity, R.id.tv_pole_count));
        assertEquals("请填写01号出线名称", title());
        name("新建01号出线");

        click(activity, R.id.btn_back);
        clickInDialog(R.id.btn_back_previous_pole);
        // With no poles left, going back to the previous pole only shows a toast.
        assertEquals("当前线路没有杆塔可回退", ShadowToast.getTextOfLatestToast());

        // on a branch, going back to the name input renames the branch and restarts its poles
        PoleLocationActivity onBranch = resume(branchProject(), 1, 1, false);
        click(onBranch, R.id.btn_back);
        clickInDialog(R.id.btn_back_line);
        clickInDialog(R.id.btn_confirm_back);
        assertEquals("请填写01号出线的01分支线名称", title());
        name("东分支线");
        assertEquals("东街 - 新建01号出线-东分支线", text(onBranch, R.id.tv_current_line_branch));
        assertEquals("东街新建01号出线东分支线01号杆", pole(onBranch, 0));
    }

    /** Line 1 with one main-line pole and branch 1 with one pole. */
    private static ProjectData branchProject() {
        ProjectData project = project(2);
        LineInfo line = new LineInfo(1);
        line.setLineName("新建01号出线");
        line.addPole(new PoleTower("东街新建01号出线01号杆", 30.001, 104.001));
        BranchInfo branch = new BranchInfo(1);
        branch.setBranchName("01分支线");
        branch.addPole(new PoleTower("东街新建01号出线01分支线01号杆", 30.002, 104.001));
        line.addBranch(branch);
        project.addLine(line);
        return project;
    }

    @Test
    public void continueResumesOnCachedBranch() {
        PoleLocationActivity activity = resume(branchProject(), 1, 1, false);

        // A branch that already has a name opens straight into surveying, with no name dialog.
        assertNull(latestDialog());
        assertEquals("东街 - 新建01号出线-01分支线", text(activity, R.id.tv_current_line_branch));
        assertEquals("2", text(activity, R.id.tv_pole_count));
        assertEquals("东街新建01号出线01分支线02号杆", pole(activity, 0));
    }

    @Test
    public void backAsksBeforeLeaving() {
        PoleLocationActivity activity = startSurvey(project(1));
        name("新建01号出线");

        activity.onBackPressed();
        // The negative answer keeps the screen open; the positive one leaves it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Leaving keeps the cached project, whereas a completed export clears it.
        assertEquals("新建01号出线", new DataCacheManager(app()).getProjectData().getLines().get(0).getLineName());
    }
}
