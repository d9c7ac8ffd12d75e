/*
 * Drives the station setup screen under Robolectric from an intent that carries the user name. The
 * screen has three steps: locate the transformer, name the station, choose a line count. Each
 * step's layout appears only after the step before it succeeds, and the last step saves the
 * project to the cache and opens the choose screen. Further tests cover a locate that times out,
 * pausing during a fix, falling back to the best coarse fix, and GPS switched off.
 */
package com.example.ide;

import static com.example.ide.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Job 4: station setup, started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class StationConfigActivityTest {

    @Before
    public void setUp() {
        grantLocation();
        gpsEnabled(true);
    }

    private static StationConfigActivity open() {
        // The user_name extra is what the saved project later reports as its user name.
        return (StationConfigActivity) start(
                new Intent(app(), StationConfigActivity.class).putExtra("user_name", "李四"));
    }

    /** A GPS fix one second after the last one: the app asks for at most one fix a second. */
    private static String text(View root, int id) {
        // Reads a TextView under any root, so it serves both the loading dialog's decor view and
        // the activity's.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int visibility(StationConfigActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void setupLocatesNamesAndCountsThenOpensChooseMode() {
        StationConfigActivity activity = open();

        click(activity, R.id.btn_confirm_transformer);
        Dialog loading = latestDialog();
        assertTrue(loading.isShowing());
        // A 40 m fix only updates the accuracy text; the dialog stays up and step 1 stays visible.
        fix(30.5, 104.5, 40f);
        assertEquals("当前精度: 40.0米", text(loading.getWindow().getDecorView(), R.id.tv_accuracy));
        assertTrue(loading.isShowing());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step1));

        // An 8 m fix is accepted at once: the dialog closes, step 2 opens, and the location is
        // shown to six decimals.
        fix(30.123456, 104.654321, 8f);
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, visibility(activity, R.id.layout_step1));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step2));
        assertEquals("纬度: 30.123456°\n经度: 104.654321°",
                text(activity.getWindow().getDecorView(), R.id.tv_transformer_location));

        // An empty name shows a toast and keeps step 2 open.
        click(activity, R.id.btn_confirm_station_name);
        assertEquals("请输入台区名称", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step2));
        ((EditText) activity.findViewById(R.id.et_station_name)).setText(" 东街 ");
        // The name was entered with spaces around it; the saved project below holds it trimmed.
        click(activity, R.id.btn_confirm_station_name);
        assertEquals(View.GONE, visibility(activity, R.id.layout_step2));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step3));

        // The confirm button starts disabled, yet performClick still reaches its listener, which
        // shows a toast and starts no screen.
        assertFalse(activity.findViewById(R.id.btn_confirm_line_count).isEnabled());
        click(activity, R.id.btn_confirm_line_count);
        assertEquals("请选择出线数量", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // The line buttons act as a single choice: picking 3 deselects 1.
        click(activity, R.id.btn_line_1);
        click(activity, R.id.btn_line_3);
        assertTrue(activity.findViewById(R.id.btn_line_3).isSelected());
        assertFalse(activity.findViewById(R.id.btn_line_1).isSelected());
        click(activity, R.id.btn_confirm_line_count);

        // The saved project combines the intent's user name, the trimmed station name, the
        // accepted fix and the chosen line count.
        ProjectData saved = new DataCacheManager(app()).getProjectData();
        assertEquals("李四", saved.getUserName());
        assertEquals("东街", saved.getStationName());
        assertEquals(30.123456, saved.getTransformerLatitude(), 1e-9);
        assertEquals(104.654321, saved.getTransformerLongitude(), 1e-9);
        assertEquals(3, saved.getLineCount());
        assertEquals(ChooseLocationModeActivity.class.getName(),
                nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFixWithinLimitTimesOutAndKeepsStepOne() {
        StationConfigActivity activity = open();

        click(activity, R.id.btn_confirm_transformer);
        Dialog loading = latestDialog();
        // No fix arrives before the 30 s limit, so the dialog closes with the timeout toast and
        // step 2 never opens.
        waitPastLimit();

        assertFalse(loading.isShowing());
        assertEquals("定位超时，请检查GPS信号", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step1));
        assertEquals(View.GONE, visibility(activity, R.id.layout_step2));

        // the request has ended: a late fix changes nothing
        fix(30.1, 104.1, 5f);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step1));

        // leaving the app mid-fix ends the request and its dialog, so locate can be tapped again
        click(activity, R.id.btn_confirm_transformer);
        Dialog second = latestDialog();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // Pausing the activity closed the second request's dialog.
        assertFalse(second.isShowing());
    }

    @Test
    public void onlyCoarseFixesWithinLimitGiveTheBestOneAfterIt() {
        StationConfigActivity activity = open();

        click(activity, R.id.btn_confirm_transformer);
        // Three coarse fixes within the limit; none is good enough to end the request early, so
        // step 1 stays.
        fix(30.2, 104.2, 40f);
        fix(30.3, 104.3, 25f);
        fix(30.4, 104.4, 60f);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step1));
        // At the limit the fix with the smallest accuracy value is used: the 25 m fix at
        // 30.3/104.3, not the first (40 m) or the latest (60 m).
        waitPastLimit();

        assertFalse(latestDialog().isShowing());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step2));
        assertEquals("纬度: 30.300000°\n经度: 104.300000°",
                text(activity.getWindow().getDecorView(), R.id.tv_transformer_location));
    }

    @Test
    public void gpsOffAsksToEnableItWithoutDialog() {
        // GPS is turned off before the screen opens.
        gpsEnabled(false);
        StationConfigActivity activity = open();

        click(activity, R.id.btn_confirm_transformer);

        assertEquals("请开启定位服务", ShadowToast.getTextOfLatestToast());
        // No dialog of any kind was shown, unlike the timeout case, where the loading dialog opens
        // first.
        assertNull(latestDialog());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layout_step1));
    }
}
