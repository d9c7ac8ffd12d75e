/*
 * Drives the quick pole survey screen end to end under Robolectric. Each test starts the screen
 * from the choose screen with a one-line project already in the cache, then checks what each flow
 * leaves on screen, in the drawn topology and in the cache. Every pole passes through the locate
 * button, a confirm dialog for the fix, an attributes dialog and a continue dialog, in that order;
 * addPole repeats that path with default attributes. The tests cover numbering poles from the
 * station name, accepting or refusing fixes by accuracy, strain-pole wire fields, undoing the last
 * pole, and export to the clipboard, which empties the cache and returns to the main screen.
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
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 6: the quick survey, started as ChooseLocationModeActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PoleLocationQuickActivityTest {

    /**
     * The quick screen under test; openFromChooseScreen replaces it, so after a reopen it points
     * at the new instance.
     */
    private PoleLocationQuickActivity activity;

    @Before
    public void setUp() {
        // Location permission and an enabled GPS provider are in place before any screen starts;
        // noGoodFixGivesNoPole later turns GPS off on its own.
        grantLocation();
        gpsEnabled(true);
        ProjectData project = new ProjectData();
        project.setUserName("李四");
        project.setStationName("东街");
        project.setTransformerLatitude(30.1);
        project.setTransformerLongitude(104.1);
        project.setLineCount(1);
        // Saved before the choose screen starts, because that screen takes the project from the
        // cache; pole names are built from the station name set here, for example the station name
        // followed by 01 for the first pole.
        new DataCacheManager(app()).saveProjectData(project);
        openFromChooseScreen();
    }

    /** The choose screen passes the cached project on to the quick screen. */
    private void openFromChooseScreen() {
        ChooseLocationModeActivity choose = (ChooseLocationModeActivity) start(
                new Intent(app(), ChooseLocationModeActivity.class));
        // The button only queues an intent, and start() builds the quick screen from that queued
        // intent, so the quick screen receives exactly what the choose screen sent.
        click(choose, R.id.btn_quick_location);
        activity = (PoleLocationQuickActivity) start(nextStarted());
    }

    /** A GPS fix one second after the last one: the app asks for at most one fix a second. */
    private static void choose(int spinnerId, int position) {
        ((Spinner) latestDialog().findViewById(spinnerId)).setSelection(position);
        // Drains the main looper so the spinner's selection has taken effect in the dialog before
        // the next assertion.
        idle();
    }

    /** Locates a pole with a good fix and confirms it with the default attributes. */
    private void addPole(double latitude, double longitude) {
        click(activity, R.id.btn_locate_pole);
        // A 5 m fix passes the accuracy check: the first test shows 15 m accepted, and
        // noGoodFixGivesNoPole shows 16 m refused.
        fix(latitude, longitude, 5f);
        // Each click acts on whichever dialog is latest, so the three clicks must come in this
        // order: accept the fix, keep the default attributes, continue.
        clickInDialog(R.id.btn_confirm);
        clickInDialog(R.id.btn_confirm_attributes);
        clickInDialog(R.id.btn_confirm_continue);
    }

    private String poleCount() {
        return ((TextView) activity.findViewById(R.id.tv_pole_count)).getText().toString();
    }

    private static List<PoleTower> cachedPoles() {
        ProjectData saved = new DataCacheManager(app()).getProjectData();
        // Gives an empty list while no line is cached; otherwise it reads only the first line's
        // poles, the one line this project has.
        return saved.getLines().isEmpty() ? List.of() : saved.getLines().get(0).getPoles();
    }

    @Test
    public void goodFixIsConfirmedGivenAttributesAndSaved() {
        click(activity, R.id.btn_locate_pole);
        // A 30 m fix is shown in the locate dialog but opens no confirm dialog, and the request
        // keeps waiting.
        fix(30.2, 104.2, 30f);
        assertEquals("当前精度: 30.0米",
                ((TextView) latestDialog().findViewById(R.id.tv_accuracy)).getText().toString());
        // A 15 m fix is accepted, so the confirm dialog shows the first pole's name.
        fix(30.123456, 104.654321, 15f);

        Dialog confirm = latestDialog();
        assertEquals("东街01号杆", ((TextView) confirm.findViewById(R.id.tv_pole_name)).getText().toString());
        fix(31.0, 105.0, 3f); // the request has ended: no second pole, no late timeout
        // Waiting past the limit proves the ended request posts nothing: the same dialog stays
        // latest and no toast appears.
        waitPastLimit();
        assertSame(confirm, latestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        clickInDialog(R.id.btn_confirm);
        // Confirming closes the fix dialog and opens the attributes dialog, which repeats the pole
        // name.
        assertFalse(confirm.isShowing());

        assertEquals("东街01号杆",
                ((TextView) latestDialog().findViewById(R.id.tv_pole_name_display)).getText().toString());
        // Height position 2 is stored as 15 m; the default straight pole type keeps the wire
        // section hidden, so the wire type is saved as null.
        choose(R.id.spinner_pole_height, 2);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.layout_wire_info).getVisibility());
        clickInDialog(R.id.btn_confirm_attributes);
        clickInDialog(R.id.btn_confirm_continue);

        assertEquals("1", poleCount());
        PoleTower pole = cachedPoles().get(0);
        assertEquals("东街01号杆", pole.getName());
        // The cached pole keeps the coordinates of the accepted 15 m fix, not those of the later 3
        // m fix.
        assertEquals(30.123456, pole.getLatitude(), 1e-9);
        assertEquals(104.654321, pole.getLongitude(), 1e-9);
        assertEquals("直线杆", pole.getPoleType());
        assertEquals("15米", pole.getPoleHeight());
        assertNull(pole.getWireType());
        // allPoles is read from the topology view by reflection; its single entry shows the
        // drawing was refreshed with the new pole.
        List<PoleTower> drawn = ReflectionHelpers.getField(
                activity.findViewById(R.id.topology_quick_view), "allPoles");
        assertEquals(1, drawn.size());
        assertEquals("东街01号杆", drawn.get(0).getName());

        // The second pole is numbered 02.
        addPole(30.2, 104.2);
        assertEquals("2", poleCount());
        assertEquals("东街02号杆", cachedPoles().get(1).getName());
    }

    @Test
    public void reopenedProjectGoesOnFromItsCachedPoles() {
        addPole(30.2, 104.2);
        addPole(30.3, 104.3);
        // Reopening through the choose screen builds a fresh quick screen whose count comes from
        // the two cached poles, so the next pole becomes 03 rather than starting again at 01.
        activity.finish();

        openFromChooseScreen();
        assertEquals("2", poleCount());
        addPole(30.4, 104.4);
        assertEquals("3", poleCount());
        assertEquals(3, cachedPoles().size());
        assertEquals("东街03号杆", cachedPoles().get(2).getName());
    }

    @Test
    public void noGoodFixGivesNoPole() {
        click(activity, R.id.btn_locate_pole);
        // Only 40 m and 16 m fixes arrive, so at the limit the request ends with the accuracy
        // toast and closes its dialog instead of keeping the better fix.
        fix(30.2, 104.2, 40f);
        fix(30.3, 104.3, 16f);
        waitPastLimit();
        assertEquals("精度不足，请到开阔地带重试", ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());

        // A request that gets no fix at all within the limit gives the timeout toast instead.
        click(activity, R.id.btn_locate_pole);
        waitPastLimit();
        assertEquals("定位超时，请检查GPS信号", ShadowToast.getTextOfLatestToast());
        assertFalse(latestDialog().isShowing());

        gpsEnabled(false);
        Dialog before = latestDialog();
        // With GPS off, the button only shows a toast, so the latest dialog is still the one from
        // before.
        click(activity, R.id.btn_locate_pole);
        assertEquals("请开启定位服务", ShadowToast.getTextOfLatestToast());
        assertSame(before, latestDialog());

        // None of the three attempts added a pole to the screen or to the cache.
        assertEquals("0", poleCount());
        assertTrue(cachedPoles().isEmpty());
    }

    @Test
    public void strainPoleKeepsItsWireData() {
        click(activity, R.id.btn_locate_pole);
        fix(30.2, 104.2, 5f);
        clickInDialog(R.id.btn_confirm);

        // Pole type position 1 is the strain pole, which reveals the wire section, including the
        // large-side diameter spinner.
        choose(R.id.spinner_pole_type, 1);
        Dialog attributes = latestDialog();
        assertEquals(View.VISIBLE, attributes.findViewById(R.id.layout_wire_info).getVisibility());
        assertEquals(View.VISIBLE, attributes.findViewById(R.id.spinner_large_diameter).getVisibility());
        // Positions 1, 1 and 3 give the wire type, 120 and 240 checked below; the height stays at
        // its default of 12 m.
        choose(R.id.spinner_wire_type, 1);
        choose(R.id.spinner_small_diameter, 1);
        choose(R.id.spinner_large_diameter, 3);
        clickInDialog(R.id.btn_confirm_attributes);

        // Read straight after the attributes click, with no continue step, so the pole is cached
        // as soon as its attributes are confirmed.
        PoleTower pole = cachedPoles().get(0);
        assertEquals("耐张杆", pole.getPoleType());
        assertEquals("12米", pole.getPoleHeight());
        assertEquals("裸导线", pole.getWireType());
        assertEquals("120", pole.getSmallSideDiameter());
        assertEquals("240", pole.getLargeSideDiameter());
    }

    @Test
    public void backRemovesTheLastPoleAfterConfirm() {
        // Back with no poles only shows a toast.
        click(activity, R.id.btn_back);
        assertEquals("没有可回退的杆塔", ShadowToast.getTextOfLatestToast());

        addPole(30.2, 104.2);
        addPole(30.3, 104.3);
        // Each back asks in an AlertDialog; its negative button leaves both poles in place.
        click(activity, R.id.btn_back);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("2", poleCount());

        // The positive button removes the last pole, names it in the toast, and updates the count,
        // the cache and the drawing together.
        click(activity, R.id.btn_back);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("已回退: 东街02号杆", ShadowToast.getTextOfLatestToast());
        assertEquals("1", poleCount());
        assertEquals(1, cachedPoles().size());
        assertEquals("东街01号杆", cachedPoles().get(0).getName());
        List<PoleTower> drawn = ReflectionHelpers.getField(
                activity.findViewById(R.id.topology_quick_view), "allPoles");
        assertEquals(1, drawn.size());

        // The freed number 02 goes to the next pole, which carries its own new coordinates.
        addPole(30.4, 104.4);
        assertEquals("东街02号杆", cachedPoles().get(1).getName());
        assertEquals(30.4, cachedPoles().get(1).getLatitude(), 1e-9);
    }

    @Test
    public void exportCopiesJsonClearsCacheAndReturnsToMain() {
        // Exporting with no poles shows a toast and leaves the cached project in place.
        click(activity, R.id.btn_export_all);
        assertEquals("没有可导出的杆塔数据", ShadowToast.getTextOfLatestToast());
        assertNotNull(new DataCacheManager(app()).getProjectData());

        addPole(30.2, 104.2);
        addPole(30.3, 104.3);
        click(activity, R.id.btn_export_all);

        // The export is read back as JSON from the clipboard's first item.
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        JsonObject json = JsonParser.parseString(
                clipboard.getPrimaryClip().getItemAt(0).getText().toString()).getAsJsonObject();
        assertEquals("李四", json.get("userName").getAsString());
        assertTrue(json.get("completed").getAsBoolean());
        JsonArray towers = json.getAsJsonArray("towers");
        // The transformer comes first, from the project's coordinates, then the poles in order, so
        // two poles give three towers.
        assertEquals(3, towers.size());
        assertEquals("transformer", towers.get(0).getAsJsonObject().get("type").getAsString());
        assertEquals(30.1, towers.get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        assertEquals("DZ01G001", towers.get(1).getAsJsonObject().get("poleId").getAsString());
        assertEquals("东街01号杆", towers.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("DZ01G002", towers.get(2).getAsJsonObject().get("poleId").getAsString());
        assertEquals(30.3, towers.get(2).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        // The cache is already empty once the export is copied, before the dialog is dismissed.
        assertNull(new DataCacheManager(app()).getProjectData());

        // Acknowledging the export dialog starts MainActivity with NEW_TASK and CLEAR_TOP and
        // finishes the quick screen.
        clickInDialog(R.id.btn_i_know);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(activity.isFinishing());
    }
}
