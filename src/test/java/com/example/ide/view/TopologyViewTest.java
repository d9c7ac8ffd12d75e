package com.example.ide.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.example.ide.model.PoleTower;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 11: both topology views draw the transformer and the poles from their coordinates (263000
 * px per degree around the transformer, which sits in the view centre), react to pan, pinch and
 * double tap, and TopologyView exports an A4 image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopologyViewTest {
    private static final double LAT = 30.5728;
    private static final double LNG = 104.0668;
    private static final int IVORY = 0xFFFFF8DC; // 变压器填充
    private static final int STRAIGHT = 0xFF3498DB; // 直线杆
    private static final int TENSION = 0xFFE74C3C; // 耐张杆
    private static final int WHITE = 0xFFFFFFFF;
    private static final int LINE_1 = 0xFF2196F3; // 01号出线的线路颜色

    private PoleTower transformer;
    private List<PoleTower> poles;

    @Before
    public void setUp() {
        transformer = new PoleTower("东街变压器", LAT, LNG);
        transformer.setTransformer(true);
        poles = new ArrayList<>();
        // main line east (x 331.5) then south; branch 1 starts north-west (68.5, 68.5)
        poles.add(pole("东街新建01号出线01号杆", 0, 0.0005, 0, 1, "DZ01G001"));
        // 0.0005° south of the first pole, this pole lands at (331.5, 331.5).
        poles.add(pole("东街新建01号出线02号杆", -0.0005, 0.0005, 0, 2, "DZ01G002"));
        poles.add(pole("东街新建01号出线01分支线01号杆", 0.0005, -0.0005, 1, 1, "DZ01001G001"));
        // At −0.001° of longitude this pole falls at x = 200 − 263 = −63, outside the 400 px view,
        // so only the export shows it.
        poles.add(pole("东街新建01号出线01分支线02号杆", 0.0005, -0.001, 1, 2, "DZ01001G002"));
        // The second main-line pole becomes a tension pole, so (331, 331) must show the TENSION
        // colour.
        poles.get(1).setPoleType("耐张杆");
    }

    private PoleTower pole(String name, double dLat, double dLng, int branch, int number, String id) {
        // Offsets are in degrees, each multiplied by 263000 px/° in the view: 0.0005° gives 131.5
        // px.
        PoleTower pole = new PoleTower(name, LAT + dLat, LNG + dLng);
        pole.setLineNumber(1);
        pole.setBranchNumber(branch);
        pole.setPoleNumber(number);
        pole.setPoleType("直线杆");
        pole.setPoleId(id);
        return pole;
    }

    private TopologyView topology(List<PoleTower> list) {
        TopologyView view = new TopologyView(RuntimeEnvironment.getApplication());
        view.setTransformer(transformer);
        view.setPoles(list);
        return view;
    }

    private static Bitmap render(View view) {
        // An exact 400 × 400 size puts the view centre, and so the transformer, at (200, 200).
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * xy holds one x, y pair per pointer; pointer i gets id i, and every event shares down time 0.
     */
    private static void touch(View view, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments pass zero meta and button state, precision 1, and zero device,
        // edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void drawsTransformerPolesAndTiesTheBranchToItsMainLine() {
        TopologyView view = topology(poles);
        Bitmap bitmap = render(view);

        // The transformer fill is sampled at (200, 205), 5 px below the centre.
        assertEquals(IVORY, bitmap.getPixel(200, 205));
        assertEquals(STRAIGHT, bitmap.getPixel(331, 200));
        assertEquals(TENSION, bitmap.getPixel(331, 331));
        // Branch 1's first pole is at (68.5, 68.5); the tie-in checked next runs from it to
        // (331.5, 200) and crosses x = 200 at y ≈ 134.25.
        assertEquals(STRAIGHT, bitmap.getPixel(68, 68));
        // the tie-in from the branch's first pole to the nearest main-line pole (01号杆)
        assertNotEquals(WHITE, bitmap.getPixel(200, 134));
    }

    @Test
    public void panPinchAndDoubleTapMoveAndResetTheDrawing() {
        TopologyView view = topology(poles);
        // The first render lays the view out before any touch arrives.
        render(view);

        // A 60 px drag to the right in two moves shifts the first pole from x 331 to 391.
        touch(view, 0, MotionEvent.ACTION_DOWN, 100, 300);
        touch(view, 20, MotionEvent.ACTION_MOVE, 130, 300);
        touch(view, 40, MotionEvent.ACTION_MOVE, 160, 300);
        touch(view, 60, MotionEvent.ACTION_UP, 160, 300);
        assertEquals(STRAIGHT, render(view).getPixel(391, 200));

        // Two taps at the same point, the second down 100 ms after the first up, reset the pan, so
        // the pole returns to x 331.
        touch(view, 400, MotionEvent.ACTION_DOWN, 200, 300);
        touch(view, 450, MotionEvent.ACTION_UP, 200, 300);
        touch(view, 550, MotionEvent.ACTION_DOWN, 200, 300);
        touch(view, 600, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(STRAIGHT, render(view).getPixel(331, 200));

        // fingers spread about the centre; the detector starts past its slop, at 240 px: 300/240
        touch(view, 1000, MotionEvent.ACTION_DOWN, 100, 200);
        // The pointer index shifted into the action marks pointer 1 as the one going down.
        touch(view, 1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 200, 300, 200);
        // Each step moves both fingers 10 px outwards, widening the span from 200 px through 220,
        // 240 and so on to 300.
        for (int step = 1; step <= 5; step++) {
            touch(view, 1010 + 20 * step, MotionEvent.ACTION_MOVE,
                    100 - 10 * step, 200, 300 + 10 * step, 200);
        }
        Bitmap zoomed = render(view);
        // A factor of 300/240 = 1.25 turns 131.5 px into about 164 px, so the pole moves to x 364;
        // the focus is the centre, so the transformer stays put.
        assertEquals(STRAIGHT, zoomed.getPixel(364, 200));
        assertEquals(IVORY, zoomed.getPixel(200, 205));
    }

    @Test
    public void quickViewDrawsTransformerAndPoles() {
        // The quick view takes the same setters, and here the transformer is checked at the exact
        // centre.
        TopologyQuickView view = new TopologyQuickView(RuntimeEnvironment.getApplication());
        view.setTransformer(transformer);
        view.setPoles(poles);
        Bitmap bitmap = render(view);

        assertEquals(IVORY, bitmap.getPixel(200, 200));
        assertEquals(STRAIGHT, bitmap.getPixel(331, 200));
        assertEquals(TENSION, bitmap.getPixel(331, 331));
    }

    @Test
    public void polesWithoutALineNumberTakeTheFirstLinesColourOnScreenAndInTheExport() {
        for (PoleTower pole : poles) {
            pole.setLineNumber(0);
            pole.setPoleId(pole.getPoleId().replace("DZ01", "DZ00"));
        }
        TopologyView view = topology(poles);

        // (265, 200) lies between the transformer and the first pole, on the line drawn to it.
        assertEquals(LINE_1, render(view).getPixel(265, 200));
        // count matches exact colours, so more than 100 pixels means solid line-1 strokes on the
        // page.
        assertTrue(count(view.exportToA4Image("东街"), LINE_1) > 100);
    }

    @Test
    public void exportKeepsTheMetreScaleEastWest() {
        // at 60° north 0.004° of longitude is about 223 m, 111 m each side of the centre:
        // 111 × 2.362 px/m ≈ 263 px from the page centre (1753, 1240)
        transformer = new PoleTower("北街变压器", 60, LNG);
        transformer.setTransformer(true);
        PoleTower pole = pole("北街新建01号出线01号杆", 0, 0.004, 0, 1, "DZ01G001");
        // The helper adds LAT to the latitude, so it is set back to 60 to sit level with the
        // transformer.
        pole.setLatitude(60);
        TopologyView view = topology(List.of(pole));

        Bitmap page = view.exportToA4Image("北街");

        assertEquals(STRAIGHT, page.getPixel(1753 + 263, 1240));
    }

    @Test
    public void exportTotalLengthDoesNotDependOnTheOrderPolesWereAdded() {
        TopologyView view = topology(poles);
        Bitmap inOrder = view.exportToA4Image("东街");
        // Only the two main-line poles swap places.
        view.setPoles(List.of(poles.get(1), poles.get(0), poles.get(2), poles.get(3)));
        Bitmap outOfOrder = view.exportToA4Image("东街");

        // the total is written in the top right corner
        int[] expected = new int[1750 * 120];
        int[] actual = new int[1750 * 120];
        // The strip runs from x 1757 to 3507, the page's right edge, over the top 120 rows; a
        // stride equal to its width fills the array row by row.
        inOrder.getPixels(expected, 0, 1750, 1757, 0, 1750, 120);
        outOfOrder.getPixels(actual, 0, 1750, 1757, 0, 1750, 120);
        // Requiring a non-white pixel keeps two blank strips from passing as equal.
        assertTrue(Arrays.stream(expected).anyMatch(pixel -> pixel != WHITE));
        assertArrayEquals(expected, actual);
    }

    /**
     * Only exact ARGB matches count, so anti-aliased edge pixels of blended colour are left out.
     */
    private static int count(Bitmap page, int colour) {
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        int n = 0;
        for (int pixel : pixels) {
            if (pixel == colour) n++;
        }
        return n;
    }

    @Test
    public void exportIsAnA4PageThatShowsThePolesAndTheirLines() {
        TopologyView view = topology(poles);

        Bitmap page = view.exportToA4Image("东街");

        // 3507 × 2480 px is A4 landscape at 300 dpi, 297 × 210 mm; its centre is the (1753, 1240)
        // used in the scale test.
        assertEquals(3507, page.getWidth());
        assertEquals(2480, page.getHeight());
        assertTrue(count(page, STRAIGHT) > 100);
        assertTrue(count(page, TENSION) > 100);
        assertTrue(count(page, LINE_1) > 100);
    }
}
