/*
 * Draws a transformer and its poles, placed by latitude and longitude and joined by colored lines,
 * both as a zoomable Android view and as a printable bitmap. The setters store the transformer and
 * pole list and call invalidate; onDraw then groups poles by a key parsed from their names, joins
 * each group in pole-number order to the transformer or to the nearest main-line pole, and draws
 * the pole icons last. Pinch and drag gestures change the shared scale and translation that onDraw
 * applies. exportToA4Image follows a separate path: meters at 300 DPI, a paper size chosen from
 * the spread of points, links picked from poleId patterns, then labels, title, total length and
 * legend.
 */
package com.example.ide.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.example.ide.model.PoleTower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拓扑图视图
 */
public class TopologyView extends View {

    // 地理坐标（度）到屏幕像素的转换比例
    private static final float SCALE_FACTOR_LAT = 263000f;  // 纬度转换比例
    /**
     * Both axes share one pixels-per-degree factor, so a point 0.001° east or north of the
     * transformer lands 263 px from the view center before zoom. Only the on-screen view uses it;
     * export converts through meters instead.
     */
    private static final float SCALE_FACTOR_LNG = 263000f;  // 经度转换比例

    // 杆塔绘制参数
    private static final float POLE_SIZE = 24f; // 杆塔图标大小
    /**
     * Sizes are in screen pixels. On screen they are divided by scale, so icons keep this size at
     * any zoom. In export they are multiplied by poleScale, so POLE_SIZE 24 becomes 3 mm at 300
     * DPI.
     */
    private static final float TRANSFORMER_RADIUS = 20f; // 变压器半径
    
    // 线路颜色
    private static final int[] LINE_COLORS = {
        Color.parseColor("#2196F3"), // 蓝色
        Color.parseColor("#E91E63"), // 粉色
        Color.parseColor("#00BCD4"), // 青色
        Color.parseColor("#8BC34A"), // 浅绿色
        Color.parseColor("#FF5722"), // 深橙色
        Color.parseColor("#9C27B0"), // 紫色
        Color.parseColor("#795548"), // 棕色
        Color.parseColor("#607D8B")  // 蓝灰色
    };

    /**
     * Origin of the on-screen layout. getScreenX/Y measure every point from it, so it is always
     * drawn at the view center. While it is null, onDraw draws only the background and the
     * coordinate helpers return 0, and export returns a blank page.
     */
    private PoleTower transformer;
    /**
     * Holds the list passed to setAllPoles or setPoles by reference. addPole and clear therefore
     * change the caller's list, and later changes by the caller show on the next redraw.
     */
    private List<PoleTower> allPoles;

    // 绘制相关
    private Paint transformerPaint;
    private Paint transformerFillPaint; // 变压器填充画笔
    /**
     * getPolePaint picks one of the four pole paints from poleType. The export path builds its own
     * Paint objects with the same colors, so a color change must be made there, in drawLegend and
     * here.
     */
    private Paint tensionPolePaint;
    private Paint straightPolePaint;
    private Paint cornerPolePaint;
    private Paint terminalPolePaint;
    private Paint linePaint;
    private Paint branchLinePaint;
    /**
     * drawTransformer and drawPole share this paint, and each resets its size and color before
     * drawing because the other one changed them.
     */
    private Paint textPaint;
    private Paint backgroundPaint;

    // 缩放和平移相关
    private float scale = 1.0f;
    /**
     * Pan offset in screen pixels, applied before the zoom in onDraw. onScroll changes it, and
     * resetZoom or clear set it back to zero.
     */
    private float translateX = 0.0f;
    private float translateY = 0.0f;
    /**
     * Zoom limits checked by ScaleListener, which drops a pinch step that would leave this range
     * instead of clamping it.
     */
    private float minScale = 0.2f;
    private float maxScale = 5.0f;

    // 手势检测器
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Receives the same events as scaleGestureDetector; only onScroll and onDoubleTap are handled.
     */
    private GestureDetector gestureDetector;
    private Matrix matrix;

    /**
     * Each constructor calls init, so the paints, the pole list and the gesture detectors exist
     * however the view is created, in code or from a layout.
     */
    public TopologyView(Context context) {
        super(context);
        init();
    }

    public TopologyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopologyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Starts with an empty pole list so addPole and onDraw work before any setter runs. The
     * gesture detectors use getContext, which is set once super has run in the constructor.
     */
    private void init() {
        allPoles = new ArrayList<>();
        matrix = new Matrix();

        // 初始化画笔
        transformerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transformerPaint.setColor(Color.parseColor("#FFD700")); // 金色轮廓
        transformerPaint.setStyle(Paint.Style.STROKE);
        transformerPaint.setStrokeWidth(3.0f); // 轮廓线宽度

        transformerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transformerFillPaint.setColor(Color.parseColor("#FFF8DC")); // 象牙色填充
        transformerFillPaint.setStyle(Paint.Style.FILL);

        tensionPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tensionPolePaint.setColor(Color.parseColor("#E74C3C"));
        tensionPolePaint.setStyle(Paint.Style.FILL);

        straightPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        straightPolePaint.setColor(Color.parseColor("#3498DB"));
        straightPolePaint.setStyle(Paint.Style.FILL);

        cornerPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPolePaint.setColor(Color.parseColor("#27AE60"));
        cornerPolePaint.setStyle(Paint.Style.FILL);

        terminalPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        terminalPolePaint.setColor(Color.parseColor("#9B59B6"));
        terminalPolePaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.parseColor("#2196F3")); // 默认颜色
        linePaint.setStrokeWidth(3.0f);
        linePaint.setStyle(Paint.Style.STROKE);

        branchLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        branchLinePaint.setColor(Color.parseColor("#FF9800")); // 分支线颜色
        branchLinePaint.setStrokeWidth(3.0f);
        branchLinePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        // 初始化手势检测器
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * 设置变压器
     */
    public void setTransformer(PoleTower transformer) {
        // Changing the transformer moves the origin of every on-screen coordinate and the start of
        // each main line's first segment; null hides the whole drawing.
        this.transformer = transformer;
        invalidate();
    }

    /**
     * 设置所有杆塔
     */
    public void setAllPoles(List<PoleTower> poles) {
        // Null becomes a new empty list so the loops in onDraw and export never see null. A
        // non-null list is stored as given, not copied.
        this.allPoles = poles != null ? poles : new ArrayList<>();
        invalidate();
    }

    /**
     * 设置杆塔列表（向下兼容）
     */
    public void setPoles(List<PoleTower> poles) {
        // Same result as setAllPoles: null becomes an empty list and any other list is stored by
        // reference.
        this.allPoles = poles != null ? poles : new ArrayList<>();
        invalidate();
    }

    /**
     * 添加杆塔
     */
    public void addPole(PoleTower pole) {
        // Appends to the held list, which may be the caller's own, and redraws with the new pole.
        allPoles.add(pole);
        invalidate();
    }

    /**
     * 使用哈弗辛公式计算两点间距离（米）
     */
    private double calculateDistance(PoleTower p1, PoleTower p2) {
        // Delegates to the coordinate form, reading latitude and longitude from both poles.
        return calculateDistance(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }

    /**
     * 使用哈弗辛公式计算两点间距离（米）
     */
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine great-circle distance on a sphere of radius 6,371 km. Example: two points
        // 0.001° of latitude apart give dLat ≈ 1.745e-5 rad, a ≈ 7.6e-11, c ≈ 1.745e-5 and a
        // result of about 111.2 m.
        final double R = 6371000; // 地球半径（米）
        double lat1Rad = Math.toRadians(lat1);
        double lon1Rad = Math.toRadians(lon1);
        double lat2Rad = Math.toRadians(lat2);
        double lon2Rad = Math.toRadians(lon2);

        double dLat = lat2Rad - lat1Rad;
        double dLon = lon2Rad - lon1Rad;

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1Rad) * Math.cos(lat2Rad) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians. The atan2 form stays stable for very short distances,
        // and identical points give a = 0 and a distance of 0.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch and a drag can update scale and translation
        // within the same gesture. Returning true keeps the move and up events of the gesture
        // coming to this view.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * 重置缩放和平移
     */
    public void resetZoom() {
        // Restores the default zoom and pan and leaves the data alone; a double tap also calls
        // this.
        scale = 1.0f;
        translateX = 0.0f;
        translateY = 0.0f;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制背景
        canvas.drawPaint(backgroundPaint);

        // The background is painted before save and translate, so it covers the whole view
        // whatever the pan or zoom. With no transformer there is no origin, so nothing else is
        // drawn.
        if (transformer == null) {
            return;
        }

        // 应用变换
        canvas.save();
        // Translate comes before scale, so pan distances stay in screen pixels, and the scale
        // pivots on the view center, where the transformer sits. Example: at scale 2 with no pan,
        // a pole 100 px right of the center is drawn 200 px right of it.
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);

        // 绘制变压器
        drawTransformer(canvas);

        // 分类杆塔：主线杆塔和分支线杆塔
        Map<String, List<PoleTower>> mainLines = new HashMap<>();  // 主线杆塔
        // Both maps are rebuilt every frame from allPoles, so they always match the current list;
        // the keys come from getLineKey.
        Map<String, List<PoleTower>> branchLines = new HashMap<>(); // 分支线杆塔

        for (PoleTower pole : allPoles) {
            String lineKey = getLineKey(pole);
            // 判断是否为分支线杆塔
            if (isBranchLine(pole)) {
                // Branch poles are detected by name, the same test getLineKey applies first. Every
                // branch group's key therefore ends with the branch marker, and
                // getMainLineKeyFromBranch can trace it back to its main line.
                if (!branchLines.containsKey(lineKey)) {
                    branchLines.put(lineKey, new ArrayList<>());
                }
                branchLines.get(lineKey).add(pole);
            } else {
                if (!mainLines.containsKey(lineKey)) {
                    mainLines.put(lineKey, new ArrayList<>());
                }
                mainLines.get(lineKey).add(pole);
            }
        }

        // 先绘制主线连线
        for (Map.Entry<String, List<PoleTower>> entry : mainLines.entrySet()) {
            // Main lines are drawn before branches. The complete mainLines map is passed to
            // drawBranchLine so each branch can link to the nearest pole of its parent line.
            // HashMap iteration leaves the order between groups unspecified.
            drawMainLine(canvas, entry.getValue(), entry.getKey());
        }

        // 绘制分支线连线
        for (Map.Entry<String, List<PoleTower>> entry : branchLines.entrySet()) {
            drawBranchLine(canvas, entry.getValue(), entry.getKey(), mainLines);
        }

        // 绘制杆塔
        for (PoleTower pole : allPoles) {
            // Poles are drawn after all lines so their icons cover the line ends. Every pole in
            // the list is drawn, whatever group it fell into.
            drawPole(canvas, pole);
        }

        // Pairs with the save above, so the next frame starts without this frame's translate and
        // scale.
        canvas.restore();
    }

    /**
     * 判断是否为分支线杆塔（名称中包含"分支线"）
     */
    private boolean isBranchLine(PoleTower pole) {
        // Plain substring test on the name: a pole whose name contains the marker anywhere counts
        // as a branch pole.
        return pole.getName().contains("分支线");
    }

    /**
     * 根据分支线key获取对应的主线key
     */
    private String getMainLineKeyFromBranch(String branchKey) {
        // 取到第一个"出线"为止，与getLineKey给同一出线主线杆塔的key相同
        if (branchKey.contains("分支线") && branchKey.contains("出线")) {
            // The line marker is two characters, so index + 2 keeps it. Example: "02出线1分支线" has it
            // at index 2 and returns "02出线", the same key getLineKey gives main poles named
            // "02出线…". A key missing either marker yields null, mainLines.get(null) then finds
            // nothing, and no link is drawn.
            int index = branchKey.indexOf("出线");
            return branchKey.substring(0, index + 2);
        }
        return null;
    }

    /**
     * 绘制主线连线
     */
    private void drawMainLine(Canvas canvas, List<PoleTower> poles, String lineKey) {
        // An empty group draws nothing. The sort works on a copy, so the grouped list keeps its
        // order.
        if (poles.isEmpty()) return;

        // 按序号排序
        List<PoleTower> sortedPoles = new ArrayList<>(poles);
        sortedPoles.sort((p1, p2) -> Integer.compare(p1.getPoleNumber(), p2.getPoleNumber()));

        // Transformer position, the start of the segment to pole 1.
        float transX = getScreenX(transformer.getLongitude());
        float transY = getScreenY(transformer.getLatitude());

        // 根据线路号选择颜色
        int lineNumber = 0;
        if (!sortedPoles.isEmpty()) {
            lineNumber = sortedPoles.get(0).getLineNumber();
            if (lineNumber <= 0) lineNumber = 1;
        }
        
        // 为每个线路创建独立的画笔
        Paint linePaintToUse = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaintToUse.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
        // Dividing by scale cancels the canvas zoom, so the line is 3 px wide on screen at every
        // zoom. At scale 0.5 the stroke is 6 units, which shows as 3 px.
        linePaintToUse.setStrokeWidth(3.0f / scale); // 线条宽度也需要根据缩放调整
        linePaintToUse.setStyle(Paint.Style.STROKE);

        // 只有当第一个杆塔序号为1时，才从变压器连接到第一个杆塔
        if (sortedPoles.get(0).getPoleNumber() == 1) {
            // Reached only when the lowest pole number is 1. A group whose lowest pole is 3 is
            // drawn with no link to the transformer.
            float firstX = getScreenX(sortedPoles.get(0).getLongitude());
            float firstY = getScreenY(sortedPoles.get(0).getLatitude());
            canvas.drawLine(transX, transY, firstX, firstY, linePaintToUse);
        }

        // 按排序后的顺序依次连接主线杆塔
        for (int i = 0; i < sortedPoles.size() - 1; i++) {
            // Adjacent pairs in sorted order are joined whatever the gap, so poles 2 and 5 are
            // linked when 3 and 4 are absent. Poles with duplicate numbers are joined in turn as
            // well.
            PoleTower current = sortedPoles.get(i);
            PoleTower next = sortedPoles.get(i + 1);

            float x1 = getScreenX(current.getLongitude());
            float y1 = getScreenY(current.getLatitude());
            float x2 = getScreenX(next.getLongitude());
            float y2 = getScreenY(next.getLatitude());

            canvas.drawLine(x1, y1, x2, y2, linePaintToUse);
        }
    }

    /**
     * 绘制分支线连线
     */
    private void drawBranchLine(Canvas canvas, List<PoleTower> poles, String branchKey,
                                Map<String, List<PoleTower>> mainLines) {
        // Follows drawMainLine: an empty group draws nothing and the sort works on a copy.
        if (poles.isEmpty()) return;

        // 按序号排序
        List<PoleTower> sortedPoles = new ArrayList<>(poles);
        sortedPoles.sort((p1, p2) -> Integer.compare(p1.getPoleNumber(), p2.getPoleNumber()));
        
        // 根据线路号选择颜色
        int lineNumber = 0;
        if (!sortedPoles.isEmpty()) {
            lineNumber = sortedPoles.get(0).getLineNumber();
            // Same color rule as drawMainLine, based on the lowest-numbered branch pole's line
            // number.
            if (lineNumber <= 0) lineNumber = 1;
        }
        
        // 为每个分支线创建独立的画笔
        Paint linePaintToUse = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaintToUse.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
        linePaintToUse.setStrokeWidth(3.0f / scale); // 线条宽度也需要根据缩放调整
        linePaintToUse.setStyle(Paint.Style.STROKE);

        // 找到对应的主线
        PoleTower firstBranchPole = sortedPoles.get(0);
        // Parent main-line key parsed from the branch key; it is null when the key lacks the
        // expected markers.
        String mainLineKey = getMainLineKeyFromBranch(branchKey);
        List<PoleTower> mainLinePoles = mainLines.get(mainLineKey);

        // 只有当第一个杆塔序号为1时，才连接到与第一个杆塔距离最近的主线杆塔
        if (mainLinePoles != null && !mainLinePoles.isEmpty() && sortedPoles.get(0).getPoleNumber() == 1) {
            // Reached only when the parent group exists and is non-empty and the branch starts at
            // pole 1. The nearest parent pole is chosen by haversine distance over the whole
            // parent group, not by pole number.
            PoleTower nearestMainPole = findNearestPole(firstBranchPole, mainLinePoles);
            if (nearestMainPole != null) {
                float branchX = getScreenX(firstBranchPole.getLongitude());
                float branchY = getScreenY(firstBranchPole.getLatitude());
                float mainX = getScreenX(nearestMainPole.getLongitude());
                float mainY = getScreenY(nearestMainPole.getLatitude());
                canvas.drawLine(branchX, branchY, mainX, mainY, linePaintToUse);
            }
        }

        // 按排序后的顺序依次连接分支线上的杆塔
        for (int i = 0; i < sortedPoles.size() - 1; i++) {
            // Joins every adjacent sorted pair, as drawMainLine does; the link to the main line
            // touches only the first branch pole.
            PoleTower current = sortedPoles.get(i);
            PoleTower next = sortedPoles.get(i + 1);

            float x1 = getScreenX(current.getLongitude());
            float y1 = getScreenY(current.getLatitude());
            float x2 = getScreenX(next.getLongitude());
            float y2 = getScreenY(next.getLatitude());

            canvas.drawLine(x1, y1, x2, y2, linePaintToUse);
        }
    }

    /**
     * 找到距离目标杆塔最近的杆塔
     */
    private PoleTower findNearestPole(PoleTower targetPole, List<PoleTower> poles) {
        // Linear scan by haversine distance. The strict comparison keeps the earliest of equally
        // distant poles. An empty list returns null, and every caller checks for that.
        PoleTower nearest = null;
        double minDistance = Double.MAX_VALUE;

        for (PoleTower pole : poles) {
            double distance = calculateDistance(targetPole, pole);
            if (distance < minDistance) {
                minDistance = distance;
                nearest = pole;
            }
        }

        return nearest;
    }

    /**
     * 将经度转换为屏幕X坐标
     */
    private float getScreenX(double longitude) {
        // Before layout the width is 0, so the center falls back to 400 from an assumed width of
        // 800. Without a transformer every point maps to 0.
        if (transformer == null) return 0;

        // 以变压器为中心点，计算相对距离
        float centerX = (getWidth() > 0 ? getWidth() : 800f) / 2f; // 默认宽度800
        double deltaLng = longitude - transformer.getLongitude();

        // 地图表示中，西侧为负，东侧为正，所以直接相加
        float offset = (float) (deltaLng * SCALE_FACTOR_LNG);

        // Example: with width 1080 the center is 540. A pole 0.001° east of the transformer gets
        // an offset of 263 and x = 803; one 0.001° west gets x = 277.
        return centerX + offset;
    }

    /**
     * 将纬度转换为屏幕Y坐标
     */
    private float getScreenY(double latitude) {
        if (transformer == null) return 0;

        // 以变压器为中心点，计算相对距离
        float centerY = (getHeight() > 0 ? getHeight() : 600f) / 2f; // 默认高度600
        double deltaLat = latitude - transformer.getLatitude();

        // 地图表示中，北为正，南为负，由于屏幕坐标系Y轴向下为正，所以需要取负
        float offset = (float) (deltaLat * SCALE_FACTOR_LAT);

        // Screen y grows downward, so the north offset is subtracted. Example: height 1920 gives a
        // center of 960. A pole 0.001° north lands at y = 697, and one 0.001° south at 1223.
        return centerY - offset; // 南侧在下，北侧在上
    }

    /**
     * 绘制变压器（两个相交的圆，象牙色填充、金色轮廓）
     */
    private void drawTransformer(Canvas canvas) {
        // The transformer is the origin, so x and y always equal the view center, or 400 and 300
        // before layout.
        float x = getScreenX(transformer.getLongitude());
        float y = getScreenY(transformer.getLatitude());

        // 根据当前缩放比例调整变压器半径
        float radius = TRANSFORMER_RADIUS / scale;

        // 两个圆部分重叠
        float overlap = radius * 0.25f; // 重叠比例25%
        // radius = 20/scale keeps the circles 20 px on screen. The centers sit 0.75 r each side of
        // the point, 1.5 r apart, so the circles overlap by 0.5 r. At scale 1 the centers are at x
        // ± 15 with a 10 px overlap.
        float centerOffset = radius - overlap;

        // 绘制第一个变压器（左侧）
        canvas.drawCircle(x - centerOffset, y, radius, transformerFillPaint);  // 先填充
        // Each circle is filled and then outlined. Because the right circle's fill comes after the
        // left outline, the left outline is hidden inside the overlap while the right outline
        // shows across it.
        canvas.drawCircle(x - centerOffset, y, radius, transformerPaint);      // 再绘制轮廓

        // 绘制第二个变压器（右侧）
        canvas.drawCircle(x + centerOffset, y, radius, transformerFillPaint);  // 先填充
        canvas.drawCircle(x + centerOffset, y, radius, transformerPaint);      // 再绘制轮廓

        // 绘制变压器标识
        textPaint.setTextSize(16f / scale);
        // Size and color are reset because drawPole changes the shared textPaint. The label
        // baseline sits 20 screen px below the lowest point of the circles.
        textPaint.setColor(Color.BLACK);
        canvas.drawText("变压器", x, y + radius + 20 / scale, textPaint);
    }

    /**
     * 绘制杆塔 - 同类型杆塔图标形状大小完全统一
     */
    private void drawPole(Canvas canvas, PoleTower pole) {
        // Uses the same mapping as the line endpoints, so icons sit exactly on the line ends.
        float x = getScreenX(pole.getLongitude());
        float y = getScreenY(pole.getLatitude());

        // 根据杆塔类型设置颜色
        Paint paint = getPolePaint(pole);

        // 根据杆塔类型绘制不同形状（同类型杆塔形状完全统一）
        String poleType = pole.getPoleType() != null ? pole.getPoleType() : "直线杆";
        // A null type counts as straight, and any unrecognized string falls to the default case,
        // so every pole gets an icon. This switch must stay in step with getPolePaint, which maps
        // the same strings to paints.
        switch (poleType) {
            case "耐张杆":
                // 耐张杆：统一的三角形
                drawTensionPole(canvas, x, y, paint);
                break;
            case "转角杆":
                // 转角杆：统一的正方形
                drawCornerPole(canvas, x, y, paint);
                break;
            case "终端杆":
                // 终端杆：统一的菱形（使用POLE_SIZE参数）
                drawTerminalPole(canvas, x, y, paint);
                break;
            case "直线杆":
            default:
                // 直线杆：统一的实心圆（使用POLE_SIZE参数）
                drawStraightPole(canvas, x, y, paint);
                break;
        }

        // 在杆塔上方绘制简短名称
        textPaint.setTextSize(14f / scale);
        // The font is 14 screen px at any zoom. The baseline is 32 screen px above the pole
        // center, about 20 px above the top of a 24 px icon.
        textPaint.setColor(Color.BLACK);
        String shortName = getShortPoleName(pole.getName());
        float textY = y - POLE_SIZE / scale - 8 / scale;
        canvas.drawText(shortName, x, textY, textPaint);
    }

    /**
     * 获取杆塔画笔
     */
    private Paint getPolePaint(PoleTower pole) {
        // Same type-to-case mapping as the switch in drawPole, so each shape gets its own fill
        // color; null and unknown types get the straight paint.
        String poleType = pole.getPoleType() != null ? pole.getPoleType() : "直线杆";
        switch (poleType) {
            case "耐张杆":
                return tensionPolePaint;
            case "转角杆":
                return cornerPolePaint;
            case "终端杆":
                return terminalPolePaint;
            case "直线杆":
            default:
                return straightPolePaint;
        }
    }

    /**
     * 绘制直线杆（实心圆） - 统一的圆圈图标形状和大小
     */
    private void drawStraightPole(Canvas canvas, float x, float y, Paint paint) {
        // The radius is 12/scale, half of POLE_SIZE, so the circle spans 24 screen px.
        float size = POLE_SIZE / scale; // 使用统一的杆塔大小
        canvas.drawCircle(x, y, size / 2, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f / scale);
        strokePaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, size / 2, strokePaint);
    }

    /**
     * 绘制耐张杆（三角形）
     */
    private void drawTensionPole(Canvas canvas, float x, float y, Paint paint) {
        // The apex is at top center and the base runs along the bottom edge of a size-by-size box
        // centered on the pole.
        float size = POLE_SIZE / scale;
        Path path = new Path();
        path.moveTo(x, y - size / 2);                        // 顶点
        path.lineTo(x + size / 2, y + size / 2);            // 右下角
        path.lineTo(x - size / 2, y + size / 2);            // 左下角
        path.close();                                        // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f / scale);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * 绘制转角杆（正方形）
     */
    private void drawCornerPole(Canvas canvas, float x, float y, Paint paint) {
        // Square of side size centered on the pole.
        float size = POLE_SIZE / scale;
        Path path = new Path();
        path.moveTo(x - size / 2, y - size / 2);            // 左上角
        path.lineTo(x + size / 2, y - size / 2);            // 右上角
        path.lineTo(x + size / 2, y + size / 2);            // 右下角
        path.lineTo(x - size / 2, y + size / 2);            // 左下角
        path.close();                                        // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f / scale);
        strokePaint.setColor(Color.WHITE);
        // The same white stroke paint then draws a diagonal from top-left to bottom-right, which
        // marks the corner icon apart from a plain square.
        canvas.drawPath(path, strokePaint);

        // 添加交叉线以区分
        canvas.drawLine(
                x - size / 2,
                y - size / 2,
                x + size / 2,
                y + size / 2,
                strokePaint
        );
    }

    /**
     * 绘制终端杆（菱形） - 使用统一的POLE_SIZE参数
     */
    private void drawTerminalPole(Canvas canvas, float x, float y, Paint paint) {
        // A diamond whose corners lie size/2 from the center along the axes, so it fits the same
        // 24 px box as the other icons.
        float size = POLE_SIZE / scale; // 使用统一的杆塔大小
        Path path = new Path();
        path.moveTo(x, y - size / 2);                        // 顶点
        path.lineTo(x + size / 2, y);                        // 右顶点
        path.lineTo(x, y + size / 2);                        // 底部顶点
        path.lineTo(x - size / 2, y);                        // 左顶点
        path.close();                                        // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f / scale);
        strokePaint.setColor(Color.WHITE);
        // The white inner circle has radius size/5, which is 4.8 screen px at any zoom.
        canvas.drawPath(path, strokePaint);
        
        // 在菱形中心添加一个小圆圈以区分终端杆
        canvas.drawCircle(x, y, size / 5, strokePaint);
    }

    /**
     * 获取简短的杆塔名称（取"号杆"前的最多两个字符）
     */
    private String getShortPoleName(String fullName) {
        // Example: "02出线15号杆" has the marker at index 6, so start is 4 and the result is "15".
        // "3号杆" gives start max(0, -1) = 0 and the result "3". At most two characters are kept.
        if (fullName.contains("号杆")) {
            int index = fullName.indexOf("号杆");
            int start = Math.max(0, index - 2); // 从"号杆"前2个字符开始
            return fullName.substring(start, index);
        }
        // Names without the marker are shown in full.
        return fullName;
    }

    /**
     * 获取线路key
     */
    private String getLineKey(PoleTower pole) {
        // 从杆塔名称中提取线路信息
        // 示例: "01号线1分支线2号杆" -> "01号线1分支线"
        String name = pole.getName();
        // The branch marker is tested first, so a branch name keeps everything up to and including
        // the three-character marker. Otherwise the prefix through the two-character line marker
        // is kept, e.g. "02出线3号杆" → "02出线". Names with neither marker all share one fixed default
        // key and so form one group.
        if (name.contains("分支线")) {
            int index = name.indexOf("分支线");
            return name.substring(0, index + 3);
        } else if (name.contains("出线")) {
            int index = name.indexOf("出线");
            return name.substring(0, index + 2);
        }
        return "01出线"; // 默认线路
    }

    /**
     * 导出图像（根据范围选择A4、A3或A2纸张）
     */
    public Bitmap exportToA4Image(String stationName) {
        // 设置纸张参数
        final float MARGIN_SIZE_CM = 2f;  // 边距2cm
        // All export sizes derive from this value: 300 px per 25.4 mm, so 1 mm is about 11.81 px.
        final float DPI = 300f;           // 300 DPI

        // 计算当前杆塔的实际距离范围（米）
        double maxRangeMeters = 0;

        // 计算中心点（变压器和所有杆塔位置的平均值）
        double centerLat = 0;
        // The center is the plain average of the latitudes and longitudes of the transformer and
        // all poles. The export is laid out around this point, not around the transformer.
        double centerLng = 0;
        int locationCount = 0;

        if (transformer != null) {
            centerLat += transformer.getLatitude();
            centerLng += transformer.getLongitude();
            locationCount++;
        }

        for (PoleTower pole : allPoles) {
            centerLat += pole.getLatitude();
            centerLng += pole.getLongitude();
            locationCount++;
        }

        // Guards the division when there is no transformer and there are no poles; the center then
        // stays at 0, 0.
        if (locationCount > 0) {
            centerLat /= locationCount;
            centerLng /= locationCount;
        }

        // 计算所有点与中心点的最大距离
        if (transformer != null) {
            // maxRangeMeters ends as the haversine distance from the center to the farthest point,
            // which is the radius the page must fit.
            double distance = calculateDistance(centerLat, centerLng, transformer.getLatitude(), transformer.getLongitude());
            maxRangeMeters = Math.max(maxRangeMeters, distance);
        }

        for (PoleTower pole : allPoles) {
            double distance = calculateDistance(centerLat, centerLng, pole.getLatitude(), pole.getLongitude());
            maxRangeMeters = Math.max(maxRangeMeters, distance);
        }

        // 确定合适的纸张尺寸 (A2, A3 或 A4)
        float paperWidthMM, paperHeightMM;

        // 计算图纸需要的尺寸（以像素为单位）
        // 每米实际距离对应图纸上0.02厘米
        float scaleForExport = DPI / 2.54f * 0.02f; // 每米对应的像素数
        // scaleForExport is 300 / 2.54 × 0.02 ≈ 2.362 px per meter, a 1:5000 scale on paper. Width
        // and height are the same diameter plus 200 px. Example: a 500 m radius needs 500 × 2 ×
        // 2.362 + 200 ≈ 2562 px.
        float requiredWidthPX = (float) (maxRangeMeters * 2 * scaleForExport) + 200; // 添加边距
        float requiredHeightPX = (float) (maxRangeMeters * 2 * scaleForExport) + 200; // 添加边距

        // 根据需要的尺寸选择合适的纸张
        if (requiredWidthPX > (297 * DPI / 25.4f) * 0.9 || requiredHeightPX > (420 * DPI / 25.4f) * 0.9) {
            // 使用A2纸
            paperWidthMM = 594f;
            // Each threshold is 90% of a sheet side in pixels. A3's 297 mm is about 3508 px, so
            // 90% ≈ 3157; A4's 210 mm is about 2480 px, so 90% ≈ 2232. Because width equals
            // height, the width tests decide: above 3157 px gives A2 and above 2232 px gives A3,
            // so the 2562 px example gets A3.
            paperHeightMM = 420f;
        } else if (requiredWidthPX > (210 * DPI / 25.4f) * 0.9 || requiredHeightPX > (297 * DPI / 25.4f) * 0.9) {
            // 使用A3纸
            paperWidthMM = 420f;
            // Every choice is landscape, with the width as the longer side.
            paperHeightMM = 297f;
        } else {
            // 使用A4纸（默认）
            paperWidthMM = 297f;
            paperHeightMM = 210f;
        }

        // 计算纸张的像素尺寸
        int paperWidthPixels = (int) (paperWidthMM * DPI / 25.4f);
        int paperHeightPixels = (int) (paperHeightMM * DPI / 25.4f);

        // 计算边距的像素尺寸
        int marginPixels = (int) (MARGIN_SIZE_CM * DPI / 2.54f);

        // 创建位图（纸张大小）
        Bitmap bitmap = Bitmap.createBitmap(paperWidthPixels, paperHeightPixels, Bitmap.Config.ARGB_8888);
        // ARGB_8888 uses 4 bytes per pixel, so an A2 page takes about 139 MB and an A4 page about
        // 35 MB.
        Canvas canvas = new Canvas(bitmap);

        // 设置白色背景（纸张为白色）
        canvas.drawColor(Color.WHITE);

        // The page size is computed before this check, so a call with no transformer or no poles
        // still returns a white page of the chosen size. The drawing code below relies on
        // transformer being non-null.
        if (transformer == null || allPoles.isEmpty()) {
            return bitmap;
        }

        // 杆塔图标缩放比例，使图标大小为3mm
        float desiredPoleSizeMM = 3f;
        // poleScale turns POLE_SIZE into 3 mm: 3 × 300 / 25.4 ≈ 35.43 px, and divided by 24 that
        // is ≈ 1.476.
        float poleScale = desiredPoleSizeMM * DPI / 25.4f / POLE_SIZE;

        // 以画布中心为原点绘制
        int canvasCenterX = paperWidthPixels / 2;
        int canvasCenterY = paperHeightPixels / 2;
        
        // 保存画布状态
        canvas.save();
        // After this translate, (0, 0) is the paper center. The export coordinate helpers return
        // offsets from the mean center, so that point lands mid-page.
        canvas.translate(canvasCenterX, canvasCenterY);

        // 分类杆塔：主线杆塔和分支线杆塔
        Map<String, List<PoleTower>> mainLines = new HashMap<>();  // 主线杆塔
        Map<String, List<PoleTower>> branchLines = new HashMap<>(); // 分支线杆塔

        // These maps are built only for drawTotalLength. The export's own line drawing works from
        // poleId through the five connection-drawing methods.
        for (PoleTower pole : allPoles) {
            // Same name-based grouping as onDraw, using getLineKey and isBranchLine.
            String lineKey = getLineKey(pole);
            // 判断是否为分支线杆塔
            if (isBranchLine(pole)) {
                if (!branchLines.containsKey(lineKey)) {
                    branchLines.put(lineKey, new ArrayList<>());
                }
                branchLines.get(lineKey).add(pole);
            } else {
                if (!mainLines.containsKey(lineKey)) {
                    mainLines.put(lineKey, new ArrayList<>());
                }
                mainLines.get(lineKey).add(pole);
            }
        }

        // 字体大小（磅值换算为像素）
        float sixFontSize = 6f * DPI / 72f;
        // Points become pixels at 300 DPI: 6 pt is 25 px and 5 pt is about 20.8 px.
        float fiveFontSize = 5f * DPI / 72f;

        // 绘制变压器
        drawTransformerForExport(canvas, centerLat, centerLng, scaleForExport, poleScale, fiveFontSize);

        // 绘制各类连接线
        drawTransformerConnections(canvas, allPoles, centerLat, centerLng, scaleForExport, sixFontSize);
        // Each of the five passes scans allPoles and picks its segments from poleId patterns and
        // branch numbers, not from names. A pole without a poleId is skipped by all five passes
        // but is still drawn as an icon below.
        drawMainLineConnections(canvas, allPoles, centerLat, centerLng, scaleForExport, sixFontSize);
        drawBranchStartConnections(canvas, allPoles, centerLat, centerLng, scaleForExport, sixFontSize);
        drawBranchLineConnections(canvas, allPoles, centerLat, centerLng, scaleForExport, sixFontSize);
        drawSubBranchStartConnections(canvas, allPoles, centerLat, centerLng, scaleForExport, sixFontSize);

        // 绘制杆塔
        for (PoleTower pole : allPoles) {
            // Icons are drawn after every line so they cover the line ends.
            drawPoleForExport(canvas, pole, centerLat, centerLng, scaleForExport, poleScale, fiveFontSize);
        }
        
        // 恢复画布状态
        canvas.restore();

        // 11 pt × 1.5 at 300 DPI is about 68.75 px, used for both the title and the total length;
        // drawLegend computes the same size itself.
        float legendFontSize = 11f * DPI / 72f * 1.5f;

        // 在纸张左上角绘制图纸名称
        drawStationName(canvas, stationName, paperWidthPixels, paperHeightPixels, DPI, legendFontSize);

        // 在纸张右上角绘制总长度
        drawTotalLength(canvas, paperWidthPixels, paperHeightPixels, DPI, mainLines, branchLines, legendFontSize);

        // 在纸张左下角绘制图例
        drawLegend(canvas, paperWidthPixels, paperHeightPixels, DPI);

        return bitmap;
    }

    /**
     * 在纸张右上角绘制总长度
     */
    private void drawTotalLength(Canvas canvas, int paperWidthPixels, int paperHeightPixels,
                               float DPI, Map<String, List<PoleTower>> mainLines,
                               Map<String, List<PoleTower>> branchLines, float fontSize) {
        // 计算总长度
        double totalLength = 0;

        // 计算主线总长度
        for (Map.Entry<String, List<PoleTower>> entry : mainLines.entrySet()) {
            // Sorted by pole number, as drawMainLine joins them, for both the pole-1 check and
            // the adjacent pairs.
            List<PoleTower> poles = new ArrayList<>(entry.getValue());
            poles.sort((p1, p2) -> Integer.compare(p1.getPoleNumber(), p2.getPoleNumber()));
            if (poles.isEmpty()) continue;
            
            // 只有当第一个杆塔序号为1时，才计入变压器到第一个杆塔的距离
            if (poles.get(0).getPoleNumber() == 1) {
                // transformer is non-null here because exportToA4Image returns before this call
                // when it is null. The segment to pole 1 is counted only when the lowest pole
                // number is 1, the same condition under which drawMainLine draws it.
                totalLength += calculateDistance(transformer.getLatitude(), transformer.getLongitude(),
                                               poles.get(0).getLatitude(), poles.get(0).getLongitude());
            }
            
            // 累加相邻杆塔间的距离
            for (int i = 0; i < poles.size() - 1; i++) {
                PoleTower current = poles.get(i);
                PoleTower next = poles.get(i + 1);
                // Every adjacent sorted pair adds its distance whatever the gap in numbers, as in
                // drawMainLine.
                totalLength += calculateDistance(current, next);
            }
        }

        // 计算分支线总长度
        for (Map.Entry<String, List<PoleTower>> entry : branchLines.entrySet()) {
            // Branch poles are summed in their list order, which follows their order in allPoles.
            List<PoleTower> poles = entry.getValue();
            if (poles.isEmpty()) continue;

            // 累加相邻杆塔间的距离
            for (int i = 0; i < poles.size() - 1; i++) {
                PoleTower current = poles.get(i);
                PoleTower next = poles.get(i + 1);
                totalLength += calculateDistance(current, next);
            }

            // 只有当第一个杆塔序号为1时，才计入到最近主线杆塔的距离
            if (poles.get(0).getPoleNumber() == 1) {
                // Adds the link from the branch's first pole in list order to the nearest pole of
                // its parent main line. If the parent key is null or has no group, only the branch
                // segments count.
                String mainLineKey = getMainLineKeyFromBranch(entry.getKey());
                List<PoleTower> mainLinePoles = mainLines.get(mainLineKey);
                if (mainLinePoles != null && !mainLinePoles.isEmpty()) {
                    PoleTower nearestMainPole = findNearestPole(poles.get(0), mainLinePoles);
                    if (nearestMainPole != null) {
                        totalLength += calculateDistance(poles.get(0), nearestMainPole);
                    }
                }
            }
        }

        // 设置文本画笔
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTypeface(Typeface.DEFAULT);
        
        // 计算文字位置（右上角，边距2mm）
        float margin = 2f * DPI / 25.4f;
        // The right-aligned text ends 2 mm (≈23.6 px) from the right edge. Placing the baseline
        // one text size below the top margin keeps the glyphs on the page.
        float startX = paperWidthPixels - margin;
        float startY = margin + textPaint.getTextSize();

        // %.0f rounds to whole meters, e.g. 1234.6 gives "总长度: 1235米".
        String totalLengthText = String.format("总长度: %.0f米", totalLength);
        
        canvas.drawText(totalLengthText, startX, startY, textPaint);
    }

    /**
     * 将经度转换为导出图像的X坐标
     */
    private float getScreenXForExport(double longitude, double exportCenterLng, float actualScale) {
        // 以中心点为原点，计算相对距离（单位：米），然后转换为像素
        // 使用哈弗辛公式计算两点间距离，考虑地球曲率；东西向距离沿变压器所在纬线计算
        double distance = calculateDistance(transformer.getLatitude(), exportCenterLng, transformer.getLatitude(), longitude);
        
        // 如果目标点在中心点西侧，距离应为负值
        if (longitude < exportCenterLng) {
            // Haversine gives only a magnitude, so the sign comes from comparing longitudes, and
            // west of the center becomes negative x. At 30° latitude, 0.001° of longitude is about
            // 96.3 m, or about 227 px at 2.362 px/m.
            distance = -distance;
        }
        
        // actualScale is pixels per meter, so the result is a pixel offset from the paper center.
        return (float) (distance * actualScale);
    }

    /**
     * 将纬度转换为导出图像的Y坐标
     */
    private float getScreenYForExport(double latitude, double exportCenterLat, float actualScale) {
        // 以中心点为原点，计算相对距离（单位：米），然后转换为像素
        // 使用哈弗辛公式计算两点间距离，考虑地球曲率
        double distance = calculateDistance(exportCenterLat, 0, latitude, 0);
        
        // 如果目标点在中心点北侧，距离取负值（Y坐标向下）
        if (latitude > exportCenterLat) {
            // The distance is measured along the meridian at longitude 0, so it depends only on
            // the latitude difference. North becomes negative because y grows downward. Example:
            // 0.001° north is about 111.2 m, giving y ≈ -262.7 px.
            distance = -distance;
        }
        
        return (float) (distance * actualScale);
    }

    /**
     * 在导出图像中绘制变压器
     */
    private void drawTransformerForExport(Canvas canvas, double exportCenterLat, double exportCenterLng, float actualScale, float transformerScale, float fontSize) {
        // The transformer is placed relative to the mean center, so it lies off the page center
        // unless it coincides with that mean.
        float x = getScreenXForExport(transformer.getLongitude(), exportCenterLng, actualScale);
        float y = getScreenYForExport(transformer.getLatitude(), exportCenterLat, actualScale);

        // 根据图标缩放比例调整变压器半径
        float radius = TRANSFORMER_RADIUS * transformerScale * 0.6f; // 缩小为0.6倍

        // 两个圆部分重叠
        float overlap = radius * 0.25f; // 重叠比例25%
        // radius = 20 × 1.476 × 0.6 ≈ 17.7 px. The overlap is about 4.4 px and the centers sit
        // about 13.3 px each side, the same 0.75 r layout as on screen.
        float centerOffset = radius - overlap;

        // 创建变压器填充画笔
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.parseColor("#FFF8DC")); // 象牙色填充
        fillPaint.setStyle(Paint.Style.FILL);

        // 创建变压器外框画笔
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.parseColor("#FFD700")); // 金色轮廓
        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline width is 3 × 1.476 ≈ 4.4 px, so it scales with the icons.
        strokePaint.setStrokeWidth(3.0f * transformerScale);

        // 绘制第一个变压器（左侧）
        canvas.drawCircle(x - centerOffset, y, radius, fillPaint);  // 先填充
        canvas.drawCircle(x - centerOffset, y, radius, strokePaint);      // 再绘制轮廓

        // 绘制第二个变压器（右侧）
        canvas.drawCircle(x + centerOffset, y, radius, fillPaint);  // 先填充
        canvas.drawCircle(x + centerOffset, y, radius, strokePaint);      // 再绘制轮廓

        // 绘制变压器标识
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize); // 使用指定的字体大小
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        // The baseline sits below the circles by one font size plus 10 × transformerScale (≈14.8
        // px), so the top of the label clears the circles.
        canvas.drawText("变压器", x, y + radius + fontSize + 10 * transformerScale, textPaint);
    }

    /**
     * 在导出图像中绘制主线连线
     */
    private void drawMainLineForExport(Canvas canvas, List<PoleTower> poles, String lineKey, double exportCenterLat, double exportCenterLng, float actualScale, float fontSize) {
        // Works on the same groups as drawMainLine but measures in meters from the export center
        // and labels each drawn segment with its distance.
        if (poles.isEmpty()) return;

        // 按序号排序
        List<PoleTower> sortedPoles = new ArrayList<>(poles);
        sortedPoles.sort((p1, p2) -> Integer.compare(p1.getPoleNumber(), p2.getPoleNumber()));

        // 根据线路号选择颜色
        int lineNumber = 1;
        if (!sortedPoles.isEmpty()) {
            lineNumber = sortedPoles.get(0).getLineNumber();
            if (lineNumber <= 0) lineNumber = 1;
        }
        
        // 为每个线路创建独立的画笔
        Paint linePaintToUse = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaintToUse.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
        // actualScale is pixels per meter (≈2.362), so the stroke is about 7.1 px.
        linePaintToUse.setStrokeWidth(3.0f * actualScale);
        linePaintToUse.setStyle(Paint.Style.STROKE);

        // 只有当第一个杆塔序号为1时，才从变压器连接到第一个杆塔
        if (sortedPoles.get(0).getPoleNumber() == 1) {
            // Runs only when the lowest pole number is 1. It draws and labels the transformer
            // segment, then the segment from 1 to 2 when the second sorted pole is number 2.
            float transX = getScreenXForExport(transformer.getLongitude(), exportCenterLng, actualScale);
            float transY = getScreenYForExport(transformer.getLatitude(), exportCenterLat, actualScale);
            float firstX = getScreenXForExport(sortedPoles.get(0).getLongitude(), exportCenterLng, actualScale);
            float firstY = getScreenYForExport(sortedPoles.get(0).getLatitude(), exportCenterLat, actualScale);
            canvas.drawLine(transX, transY, firstX, firstY, linePaintToUse);
            
            // 绘制距离标注
            double distance = calculateDistance(transformer.getLatitude(), transformer.getLongitude(),
                                               sortedPoles.get(0).getLatitude(), sortedPoles.get(0).getLongitude());
            drawDistanceLabel(canvas, transX, transY, firstX, firstY, distance, fontSize, actualScale);

            // 添加杆号为1，2的连接线
            if (sortedPoles.size() > 1) {
                PoleTower secondPole = sortedPoles.get(1);
                // 检查是否是杆号为2的连接
                if (secondPole.getPoleNumber() == 2) {
                    float secondX = getScreenXForExport(secondPole.getLongitude(), exportCenterLng, actualScale);
                    float secondY = getScreenYForExport(secondPole.getLatitude(), exportCenterLat, actualScale);
                    canvas.drawLine(firstX, firstY, secondX, secondY, linePaintToUse);
                    
                    // 绘制距离标注
                    double distance1 = calculateDistance(sortedPoles.get(0).getLatitude(), sortedPoles.get(0).getLongitude(),
                                                         secondPole.getLatitude(), secondPole.getLongitude());
                    drawDistanceLabel(canvas, firstX, firstY, secondX, secondY, distance1, fontSize, actualScale);
                }
            }
        }

        // 连接主线杆塔（相邻且序号为N和N+1的杆塔才连接）
        for (int i = 1; i < sortedPoles.size() - 1; i++) {  // 从1开始，因为0已经处理过了
            // The loop starts at index 1, so the pair at indexes 0 and 1 is drawn only in the
            // pole-1 block above. Later pairs are joined only when their numbers are consecutive,
            // so poles 4 and 6 stay apart.
            PoleTower current = sortedPoles.get(i);
            PoleTower next = sortedPoles.get(i + 1);
            
            // 检查杆塔序号是否连续
            if (next.getPoleNumber() == current.getPoleNumber() + 1) {
                float x1 = getScreenXForExport(current.getLongitude(), exportCenterLng, actualScale);
                float y1 = getScreenYForExport(current.getLatitude(), exportCenterLat, actualScale);
                float x2 = getScreenXForExport(next.getLongitude(), exportCenterLng, actualScale);
                float y2 = getScreenYForExport(next.getLatitude(), exportCenterLat, actualScale);

                canvas.drawLine(x1, y1, x2, y2, linePaintToUse);
                
                // 绘制距离标注
                double distance = calculateDistance(current.getLatitude(), current.getLongitude(),
                                                    next.getLatitude(), next.getLongitude());
                drawDistanceLabel(canvas, x1, y1, x2, y2, distance, fontSize, actualScale);
            }
        }
    }

    /**
     * 在导出图像中绘制分支线连线
     */
    private void drawBranchLineForExport(Canvas canvas, List<PoleTower> poles, String branchKey,
                                     Map<String, List<PoleTower>> mainLines, double exportCenterLat, double exportCenterLng, float actualScale, float fontSize) {
        // Sorted copy as in drawMainLineForExport; the color comes from the lowest-numbered pole's
        // line number.
        if (poles.isEmpty()) return;

        // 按序号排序
        List<PoleTower> sortedPoles = new ArrayList<>(poles);
        sortedPoles.sort((p1, p2) -> Integer.compare(p1.getPoleNumber(), p2.getPoleNumber()));

        // 根据线路号选择颜色
        int lineNumber = 1;
        if (!sortedPoles.isEmpty()) {
            lineNumber = sortedPoles.get(0).getLineNumber();
            if (lineNumber <= 0) lineNumber = 1;
        }
        
        // 为每个分支线创建独立的画笔
        Paint linePaintToUse = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaintToUse.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
        linePaintToUse.setStrokeWidth(3.0f * actualScale);
        linePaintToUse.setStyle(Paint.Style.STROKE);

        // 找到对应的主线
        PoleTower firstBranchPole = sortedPoles.get(0);
        // The parent main line is found by key, as in drawBranchLine.
        String mainLineKey = getMainLineKeyFromBranch(branchKey);
        List<PoleTower> mainLinePoles = mainLines.get(mainLineKey);

        // 只有当第一个杆塔序号为1时，才连接到与第一个杆塔距离最近的主线杆塔
        if (mainLinePoles != null && !mainLinePoles.isEmpty() && sortedPoles.get(0).getPoleNumber() == 1) {
            // A link is considered only when the branch starts at pole 1 and the parent group is
            // non-empty.
            PoleTower nearestMainPole = findNearestPole(firstBranchPole, mainLinePoles);
            if (nearestMainPole != null) {
                // 检查最近的主线杆塔是否在同一条线路上，如果不是则不连接
                if (nearestMainPole.getLineNumber() == firstBranchPole.getLineNumber()) {
                    // Reached only when the nearest main pole has the same line number as the
                    // first branch pole; otherwise neither a link nor a label is drawn.
                    float branchX = getScreenXForExport(firstBranchPole.getLongitude(), exportCenterLng, actualScale);
                    float branchY = getScreenYForExport(firstBranchPole.getLatitude(), exportCenterLat, actualScale);
                    float mainX = getScreenXForExport(nearestMainPole.getLongitude(), exportCenterLng, actualScale);
                    float mainY = getScreenYForExport(nearestMainPole.getLatitude(), exportCenterLat, actualScale);
                    canvas.drawLine(branchX, branchY, mainX, mainY, linePaintToUse);
                    
                    // 绘制距离标注
                    double distance = calculateDistance(firstBranchPole.getLatitude(), firstBranchPole.getLongitude(),
                                                        nearestMainPole.getLatitude(), nearestMainPole.getLongitude());
                    drawDistanceLabel(canvas, branchX, branchY, mainX, mainY, distance, fontSize, actualScale);
                }
            }
        }

        // 同一个分支线的杆塔连接线，只在杆塔序号大于等于2时连接
        for (int i = 0; i < sortedPoles.size() - 1; i++) {
            // Pairs are joined only when the current pole is number 2 or higher and the next is
            // exactly one more. The segment from 1 to 2 is therefore never drawn here, and a gap
            // such as 3 to 5 breaks the line.
            PoleTower current = sortedPoles.get(i);
            PoleTower next = sortedPoles.get(i + 1);
            
            // 只有当当前杆塔序号大于等于2且连接的下一个杆塔序号也连续时才连接
            if (current.getPoleNumber() >= 2 && next.getPoleNumber() == current.getPoleNumber() + 1) {
                float x1 = getScreenXForExport(current.getLongitude(), exportCenterLng, actualScale);
                float y1 = getScreenYForExport(current.getLatitude(), exportCenterLat, actualScale);
                float x2 = getScreenXForExport(next.getLongitude(), exportCenterLng, actualScale);
                float y2 = getScreenYForExport(next.getLatitude(), exportCenterLat, actualScale);

                canvas.drawLine(x1, y1, x2, y2, linePaintToUse);
                
                // 绘制距离标注
                double distance = calculateDistance(current.getLatitude(), current.getLongitude(),
                                                    next.getLatitude(), next.getLongitude());
                drawDistanceLabel(canvas, x1, y1, x2, y2, distance, fontSize, actualScale);
            }
        }
    }

    /**
     * 绘制联络线类型1：杆号1连接线 (DZxxG001)
     */
    private void drawTransformerConnections(Canvas canvas, List<PoleTower> allPoles, double exportCenterLat, double exportCenterLng, float actualScale, float fontSize) {
        // 类型1:杆号1连接线 (DZxxG001)，与变压器相连
        for (PoleTower pole : allPoles) {
            // Each pole whose poleId matches the main pole-1 pattern gets its own segment to the
            // transformer, independent of any grouping.
            String poleId = pole.getPoleId();
            // Poles without a poleId take no part in the poleId-based passes.
            if (poleId == null) continue;

            // 检查是否为主线杆号1的连接线 DZxxG001
            if (poleId.matches("DZ\\d{2}G001")) {
                // 从poleId中提取线路号
                int lineNumber = Integer.parseInt(poleId.substring(2, 4));
                if (lineNumber <= 0) lineNumber = 1;

                // 为每个线路创建独立的画笔
                Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                linePaint.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
                linePaint.setStrokeWidth(3.0f * actualScale);
                linePaint.setStyle(Paint.Style.STROKE);

                // 获取变压器位置
                float transX = getScreenXForExport(transformer.getLongitude(), exportCenterLng, actualScale);
                float transY = getScreenYForExport(transformer.getLatitude(), exportCenterLat, actualScale);

                // 获取杆号为1的杆塔位置
                float poleX = getScreenXForExport(pole.getLongitude(), exportCenterLng, actualScale);
                float poleY = getScreenYForExport(pole.getLatitude(), exportCenterLat, actualScale);

                // Every matching id draws its own segment, so two poles with pole-1 ids both link
                // to the transformer.
                canvas.drawLine(transX, transY, poleX, poleY, linePaint);
                
                // 绘制距离标注
                double distance = calculateDistance(transformer.getLatitude(), transformer.getLongitude(),
                                                    pole.getLatitude(), pole.getLongitude());
                drawDistanceLabel(canvas, transX, transY, poleX, poleY, distance, fontSize, actualScale);
                // Debug log with the pole name, its id and the distance to two decimals.
                Log.d("TopologyView", "连接线类型1: " + pole.getName() + " (" + poleId + ") 与变压器连接，距离: " + String.format("%.2f", distance) + "米");
            }
        }
    }

    /**
     * 绘制联络线类型2：直接杆号连接线 (DZxxGxxx)
     */
    private void drawMainLineConnections(Canvas canvas, List<PoleTower> allPoles, double exportCenterLat, double exportCenterLng, float actualScale, float fontSize) {
        // 类型2:直接杆号连接线 (DZxxGxxx)
        // 按线路分组，同一线路内相邻杆塔序号连续的进行连接
        Map<String, List<PoleTower>> mainLineMap = new HashMap<>();

        // 分组主线杆塔
        for (PoleTower pole : allPoles) {
            String poleId = pole.getPoleId();
            if (poleId == null) continue;

            // 检查是否为主线杆塔 DZxxGxxx
            if (poleId.matches("DZ\\d{2}G\\d{3}") && pole.getBranchNumber() == 0) {
                // DZxxGxxx 形式，提取线路键
                String lineKey = poleId.substring(0, 4); // DZxx
                // Groups are keyed by the first four characters. The branchNumber check keeps out
                // any pole with a non-zero branch number, even when its id fits the pattern.
                if (!mainLineMap.containsKey(lineKey)) {
                    mainLineMap.put(lineKey, new ArrayList<>());
                }
                mainLineMap.get(lineKey).add(pole);
            }
        }

        // 对每条线路内的杆塔按序号排序并连接
        for (Map.Entry<String, List<PoleTower>> entry : mainLineMap.entrySet()) {
            // The lists belong to this local map, so sorting them in place leaves allPoles in its
            // order.
            List<PoleTower> linePoles = entry.getValue();
            // 按杆号排序
            linePoles.sort((p1, p2) -> Integer.compare(p1.getPoleNumber(), p2.getPoleNumber()));

            // 提取线路号用于颜色选择
            int lineNumber = Integer.parseInt(entry.getKey().substring(2, 4)); // 从DZxx中提取线路号
            if (lineNumber <= 0) lineNumber = 1;

            // 为每个线路创建独立的画笔
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
            linePaint.setStrokeWidth(3.0f * actualScale);
            linePaint.setStyle(Paint.Style.STROKE);

            // 连接线路中序号相邻的杆塔
            for (int i = 0; i < linePoles.size() - 1; i++) {
                PoleTower current = linePoles.get(i);
                PoleTower next = linePoles.get(i + 1);

                // 检查杆塔序号是否连续
                if (next.getPoleNumber() == current.getPoleNumber() + 1) {
                    // Only consecutive numbers are joined here; drawTransformerConnections draws
                    // the segment from the transformer to pole 1.
                    float x1 = getScreenXForExport(current.getLongitude(), exportCenterLng, actualScale);
                    float y1 = getScreenYForExport(current.getLatitude(), exportCenterLat, actualScale);
                    float x2 = getScreenXForExport(next.getLongitude(), exportCenterLng, actualScale);
                    float y2 = getScreenYForExport(next.getLatitude(), exportCenterLat, actualScale);
                    canvas.drawLine(x1, y1, x2, y2, linePaint);
                    
                    // 绘制距离标注
                    double distance = calculateDistance(current.getLatitude(), current.getLongitude(),
                                                        next.getLatitude(), next.getLongitude());
                    drawDistanceLabel(canvas, x1, y1, x2, y2, distance, fontSize, actualScale);
                    Log.d("TopologyView", "连接线类型2: " + current.getName() + " (" + current.getPoleId() + 
                          ") 与 " + next.getName() + " (" + next.getPoleId() + ") 连接，距离: " + String.format("%.2f", distance) + "米");
                }
            }
        }
    }

    /**
     * 绘制联络线类型3：支线最近距离连接线 (DZxx{3位}G001)
     */
    private void drawBranchStartConnections(Canvas canvas, List<PoleTower> allPoles, double exportCenterLat, double exportCenterLng, float actualScale, float fontSize) {
        // 找出所有分支线的起始杆塔，并连接到同线路主线中距离最近的杆塔
        // 按主线分组
        Map<String, List<PoleTower>> mainLineMap = new HashMap<>();
        // 分支线杆塔列表
        List<PoleTower> branchLinePoles = new ArrayList<>();

        // 分组主线和分支线杆塔
        for (PoleTower pole : allPoles) {
            String poleId = pole.getPoleId();
            if (poleId == null) continue;

            // 主线杆塔
            if (pole.getBranchNumber() == 0) {
                // Every pole with branch number 0 and an id joins its line group here, without the
                // pattern check of drawMainLineConnections, so all of them are candidates for the
                // nearest pole.
                String lineKey = poleId.substring(0, 4); // DZxx
                if (!mainLineMap.containsKey(lineKey)) {
                    mainLineMap.put(lineKey, new ArrayList<>());
                }
                mainLineMap.get(lineKey).add(pole);
            }
            // 分支线杆塔
            else {
                // Branch poles are collected first and filtered by pattern in the next loop.
                branchLinePoles.add(pole);
            }
        }

        // 处理分支线杆塔
        for (PoleTower branchPole : branchLinePoles) {
            String poleId = branchPole.getPoleId();
            if (poleId == null) continue;

            // 只处理分支线起始杆塔 DZxx{3位}G001
            if (poleId.matches("DZ\\d{2}\\d{3}G001")) {
                // 找到对应主线
                String lineKey = poleId.substring(0, 4); // DZxx
                // Five digits after DZ followed by G001 mark a first-level branch start. Its
                // parent group is the one sharing the first four characters, e.g. "DZ03002G001"
                // looks in group "DZ03".
                List<PoleTower> mainLinePoles = mainLineMap.get(lineKey);

                if (mainLinePoles != null && !mainLinePoles.isEmpty()) {
                    // 找到距离最近的主线杆塔
                    PoleTower nearestMainPole = findNearestPole(branchPole, mainLinePoles);
                    if (nearestMainPole != null) {
                        // 提取线路号用于颜色选择
                        int lineNumber = Integer.parseInt(lineKey.substring(2, 4));
                        // The color comes from the parent key's two line digits, so the link
                        // matches its main line.
                        if (lineNumber <= 0) lineNumber = 1;

                        // 为每个线路创建独立的画笔
                        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        linePaint.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
                        linePaint.setStrokeWidth(3.0f * actualScale);
                        linePaint.setStyle(Paint.Style.STROKE);

                        // 绘制连接线
                        float branchX = getScreenXForExport(branchPole.getLongitude(), exportCenterLng, actualScale);
                        float branchY = getScreenYForExport(branchPole.getLatitude(), exportCenterLat, actualScale);
                        float mainX = getScreenXForExport(nearestMainPole.getLongitude(), exportCenterLng, actualScale);
                        float mainY = getScreenYForExport(nearestMainPole.getLatitude(), exportCenterLat, actualScale);

                        // One segment from the branch start to the nearest main pole by haversine
                        // distance, with its distance label.
                        canvas.drawLine(branchX, branchY, mainX, mainY, linePaint);
                        
                        // 绘制距离标注
                        double distance = calculateDistance(branchPole.getLatitude(), branchPole.getLongitude(),
                                                            nearestMainPole.getLatitude(), nearestMainPole.getLongitude());
                        drawDistanceLabel(canvas, branchX, branchY, mainX, mainY, distance, fontSize, actualScale);
                        Log.d("TopologyView", "连接线类型3: " + branchPole.getName() + " (" + branchPole.getPoleId() + 
                              ") 与主线最近杆塔 " + nearestMainPole.getName() + " (" + nearestMainPole.getPoleId() + ") 连接，距离: " + String.format("%.2f", distance) + "米");
                    }
                }
            }
        }
    }

    /**
     * 绘制联络线类型4：分支线直接连接线 (DZxxxxxGxxx)
     */
    private void drawBranchLineConnections(Canvas canvas, List<PoleTower> allPoles, double exportCenterLat, double exportCenterLng, float actualScale, float fontSize) {
        // 类型4:分支线直接连接线 (DZxxxxxGxxx)
        // 按分支线分组，同一分支线内相邻杆塔序号连续的进行连接
        Map<String, List<PoleTower>> branchLineMap = new HashMap<>();

        // 分组分支线杆塔
        for (PoleTower pole : allPoles) {
            String poleId = pole.getPoleId();
            if (poleId == null) continue;

            // 分支线杆塔
            if (pole.getBranchNumber() > 0) {
                // 提取分支线标识（"G"之前的部分）
                String branchKey;
                // Any pole with a branch number above 0 is grouped, including second-level ones;
                // their longer prefix puts them in groups of their own.
                if (poleId.contains("G")) {
                    int gIndex = poleId.indexOf("G");
                    // The key is the prefix before the first G, e.g. "DZ03002G005" → "DZ03002" and
                    // "DZ03002001G004" → "DZ03002001".
                    branchKey = poleId.substring(0, gIndex);
                } else {
                    // 如果没有G，使用前7位作为分支线标识
                    branchKey = poleId.substring(0, 7); // DZxx{3位}
                }
                if (!branchLineMap.containsKey(branchKey)) {
                    branchLineMap.put(branchKey, new ArrayList<>());
                }
                branchLineMap.get(branchKey).add(pole);
            }
        }

        // 对每条分支线内的杆塔按序号排序并连接
        for (Map.Entry<String, List<PoleTower>> entry : branchLineMap.entrySet()) {
            // The sort runs in place on lists owned by this map, so allPoles keeps its order.
            List<PoleTower> branchPoles = entry.getValue();
            // 按杆号排序
            branchPoles.sort((p1, p2) -> Integer.compare(p1.getPoleNumber(), p2.getPoleNumber()));

            // 提取线路号用于颜色选择
            int lineNumber = Integer.parseInt(entry.getKey().substring(2, 4)); // 从DZxx中提取线路号
            // Characters 2–4 of the key give the line number used for the color.
            if (lineNumber <= 0) lineNumber = 1;

            // 为每个线路创建独立的画笔
            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
            linePaint.setStrokeWidth(3.0f * actualScale);
            linePaint.setStyle(Paint.Style.STROKE);

            // 连接分支线中序号相邻的杆塔
            for (int i = 0; i < branchPoles.size() - 1; i++) {
                PoleTower current = branchPoles.get(i);
                PoleTower next = branchPoles.get(i + 1);

                // 检查杆塔序号是否连续
                if (next.getPoleNumber() == current.getPoleNumber() + 1) {
                    // Only consecutive numbers are joined here; drawBranchStartConnections draws
                    // the branch's link to the main line.
                    float x1 = getScreenXForExport(current.getLongitude(), exportCenterLng, actualScale);
                    float y1 = getScreenYForExport(current.getLatitude(), exportCenterLat, actualScale);
                    float x2 = getScreenXForExport(next.getLongitude(), exportCenterLng, actualScale);
                    float y2 = getScreenYForExport(next.getLatitude(), exportCenterLat, actualScale);
                    canvas.drawLine(x1, y1, x2, y2, linePaint);
                    
                    // 绘制距离标注
                    double distance = calculateDistance(current.getLatitude(), current.getLongitude(),
                                                        next.getLatitude(), next.getLongitude());
                    drawDistanceLabel(canvas, x1, y1, x2, y2, distance, fontSize, actualScale);
                    Log.d("TopologyView", "连接线类型4: " + current.getName() + " (" + current.getPoleId() + 
                          ") 与 " + next.getName() + " (" + next.getPoleId() + ") 连接，距离: " + String.format("%.2f", distance) + "米");
                }
            }
        }
    }

    /**
     * 绘制联络线类型5：二级分支线连接线 (DZxxxxxxxxG001)
     */
    private void drawSubBranchStartConnections(Canvas canvas, List<PoleTower> allPoles, double exportCenterLat, double exportCenterLng, float actualScale, float fontSize) {
        // 二级分支线起始杆塔连接到最近的一级分支线杆塔
        Map<String, List<PoleTower>> branchLineMap = new HashMap<>();
        // 二级分支线杆塔列表
        List<PoleTower> subBranchLinePoles = new ArrayList<>();

        // 分组一级分支线杆塔
        for (PoleTower pole : allPoles) {
            String poleId = pole.getPoleId();
            if (poleId == null) continue;

            // 一级分支线杆塔 (subBranchNumber=0且属于分支线)
            if (pole.getSubBranchNumber() == 0 && pole.getBranchNumber() > 0) {
                // First-level branch poles (sub-branch 0) are grouped by their first seven
                // characters: DZ, two line digits and three branch digits.
                String branchKey = poleId.substring(0, 7); // DZxx{3位}
                if (!branchLineMap.containsKey(branchKey)) {
                    branchLineMap.put(branchKey, new ArrayList<>());
                }
                branchLineMap.get(branchKey).add(pole);
            }
            // 二级分支线杆塔
            else if (pole.getSubBranchNumber() > 0) {
                // Any pole with a sub-branch number above 0 is a candidate; the start pattern is
                // checked in the next loop.
                subBranchLinePoles.add(pole);
            }
        }

        // 处理二级分支线杆塔
        for (PoleTower subBranchPole : subBranchLinePoles) {
            String poleId = subBranchPole.getPoleId();
            if (poleId == null) continue;

            // 只处理二级分支线起始杆塔 DZxx{3位}{3位}G001
            if (poleId.matches("DZ\\d{2}\\d{3}\\d{3}G001")) {
                // 找到对应的一级分支线
                String branchKey = poleId.substring(0, 7); // DZxx{3位}
                // A second-level start such as "DZ03002001G001" looks up group "DZ03002", its
                // parent branch.
                List<PoleTower> branchPoles = branchLineMap.get(branchKey);

                if (branchPoles != null && !branchPoles.isEmpty()) {
                    // 找到距离最近的一级分支线杆塔
                    PoleTower nearestBranchPole = findNearestPole(subBranchPole, branchPoles);
                    // Links to the nearest parent-branch pole by haversine distance, colored by
                    // the id's two line digits.
                    if (nearestBranchPole != null) {
                        // 提取线路号用于颜色选择
                        int lineNumber = Integer.parseInt(poleId.substring(2, 4)); // 从DZxx中提取线路号
                        if (lineNumber <= 0) lineNumber = 1;

                        // 为每个线路创建独立的画笔
                        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        linePaint.setColor(LINE_COLORS[(lineNumber - 1) % LINE_COLORS.length]);
                        linePaint.setStrokeWidth(3.0f * actualScale);
                        linePaint.setStyle(Paint.Style.STROKE);

                        // 绘制连接线
                        float subBranchX = getScreenXForExport(subBranchPole.getLongitude(), exportCenterLng, actualScale);
                        float subBranchY = getScreenYForExport(subBranchPole.getLatitude(), exportCenterLat, actualScale);
                        float branchX = getScreenXForExport(nearestBranchPole.getLongitude(), exportCenterLng, actualScale);
                        float branchY = getScreenYForExport(nearestBranchPole.getLatitude(), exportCenterLat, actualScale);

                        canvas.drawLine(subBranchX, subBranchY, branchX, branchY, linePaint);
                        
                        // 绘制距离标注
                        double distance = calculateDistance(subBranchPole.getLatitude(), subBranchPole.getLongitude(),
                                                            nearestBranchPole.getLatitude(), nearestBranchPole.getLongitude());
                        drawDistanceLabel(canvas, subBranchX, subBranchY, branchX, branchY, distance, fontSize, actualScale);
                        Log.d("TopologyView", "连接线类型5: " + subBranchPole.getName() + " (" + subBranchPole.getPoleId() + 
                              ") 与分支线最近杆塔 " + nearestBranchPole.getName() + " (" + nearestBranchPole.getPoleId() + ") 连接，距离: " + String.format("%.2f", distance) + "米");
                    }
                }
            }
        }
    }

    /**
     * 在导出图像中绘制杆塔
     */
    private void drawPoleForExport(Canvas canvas, PoleTower pole, double exportCenterLat, double exportCenterLng, float actualScale, float poleScale, float fontSize) {
        // Pole position in pixels relative to the export center, using the same helpers as the
        // lines so icons sit on the line ends.
        float x = getScreenXForExport(pole.getLongitude(), exportCenterLng, actualScale);
        float y = getScreenYForExport(pole.getLatitude(), exportCenterLat, actualScale);

        // 根据杆塔类型绘制不同形状（同类型杆塔形状完全统一）
        String poleType = pole.getPoleType() != null ? pole.getPoleType() : "直线杆";
        // Same type switch as drawPole; null or unknown types are drawn as straight poles.
        switch (poleType) {
            case "耐张杆":
                // 耐张杆：统一的三角形
                drawTensionPoleForExport(canvas, x, y, poleScale);
                break;
            case "转角杆":
                // 转角杆：统一的正方形
                drawCornerPoleForExport(canvas, x, y, poleScale);
                break;
            case "终端杆":
                // 终端杆：统一的菱形（使用POLE_SIZE参数）
                drawTerminalPoleForExport(canvas, x, y, poleScale);
                break;
            case "直线杆":
            default:
                // 直线杆：统一的实心圆（使用POLE_SIZE参数）
                drawStraightPoleForExport(canvas, x, y, poleScale);
                break;
        }

        // 在杆塔上方绘制简短名称
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        // fontSize arrives as 5 pt (≈20.8 px), so the labels are about 31.25 px.
        textPaint.setTextSize(fontSize * 1.5f); // 字体放大1.5倍
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        String shortName = getShortPoleName(pole.getName());
        // The icon half height is 24 × 1.476 / 2 ≈ 17.7 px, plus a 2 × 1.476 ≈ 3 px gap, so the
        // baseline is about 20.7 px above the pole center.
        float textY = y - POLE_SIZE * poleScale / 2 - 2 * poleScale; // 文字位于符号上方，避免重叠
        canvas.drawText(shortName, x, textY, textPaint);
    }

    /**
     * 在导出图像中绘制距离标注
     */
    private void drawDistanceLabel(Canvas canvas, float startX, float startY, float endX, float endY, double distance, float fontSize, float actualScale) {
        // 创建距离标注画笔
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The label size is 0.8 × fontSize; callers pass 6 pt, so labels are about 20 px.
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize * 0.8f); // 稍微小一点的字体
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        
        // 格式化距离文本
        String distanceText = String.format("%.0f", distance);
        
        // 计算线段中点
        float midX = (startX + endX) / 2;
        // The label is anchored at the midpoint of the segment.
        float midY = (startY + endY) / 2;
        
        // 计算线段方向
        float dx = endX - startX;
        float dy = endY - startY;
        // angle is the segment direction in degrees in screen coordinates, where y grows downward.
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        
        // 沿线段垂直方向偏移标注文本位置，避免与线段重叠
        float offset = 10 * actualScale;
        // Adding 90° gives the perpendicular direction, and the offset is 10 × 2.362 ≈ 23.6 px.
        // Example: a segment running right has angle 0, so its label moves 23.6 px down; a segment
        // running down has angle 90, so its label moves 23.6 px left.
        float offsetX = (float) (offset * Math.cos(Math.toRadians(angle + 90)));
        // The text is then drawn in a translated frame with its baseline 0.8 × fontSize / 2 − 1 px
        // below the anchor, 9 px for a 25 px font, to roughly center the digits vertically. save
        // and restore leave the translation set by exportToA4Image in place.
        float offsetY = (float) (offset * Math.sin(Math.toRadians(angle + 90)));
        
        // 保存当前画布状态
        canvas.save();
        
        // 平移到标注位置
        canvas.translate(midX + offsetX, midY + offsetY);
        
        // 固定的垂直偏移量，使文字大致居中
        float yOffset = 0.8f * fontSize / 2 - 1;
        
        // 绘制文本
        canvas.drawText(distanceText, 0, yOffset, textPaint);
        
        // 恢复画布状态
        canvas.restore();
    }

    /**
     * 在导出图像中绘制直线杆
     */
    private void drawStraightPoleForExport(Canvas canvas, float x, float y, float poleScale) {
        // Same icon as drawStraightPole, but multiplied by poleScale: a diameter of about 35.4 px
        // (3 mm) and a white outline of about 3 px. The paints are created on each call.
        float size = POLE_SIZE * poleScale; // 使用统一的杆塔大小
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#3498DB"));
        paint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(x, y, size / 2, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f * poleScale);
        strokePaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, size / 2, strokePaint);
    }

    /**
     * 在导出图像中绘制耐张杆
     */
    private void drawTensionPoleForExport(Canvas canvas, float x, float y, float poleScale) {
        // Triangle in the same box as drawTensionPole, about 35.4 px wide at 300 DPI.
        float size = POLE_SIZE * poleScale;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#E74C3C"));
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(x, y - size / 2);                        // 顶点
        path.lineTo(x + size / 2, y + size / 2);            // 右下角
        path.lineTo(x - size / 2, y + size / 2);            // 左下角
        path.close();                                        // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f * poleScale);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * 在导出图像中绘制转角杆
     */
    private void drawCornerPoleForExport(Canvas canvas, float x, float y, float poleScale) {
        // Square with the same diagonal as on screen, in a 35.4 px box.
        float size = POLE_SIZE * poleScale;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#27AE60"));
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(x - size / 2, y - size / 2);            // 左上角
        path.lineTo(x + size / 2, y - size / 2);            // 右上角
        path.lineTo(x + size / 2, y + size / 2);            // 右下角
        path.lineTo(x - size / 2, y + size / 2);            // 左下角
        path.close();                                        // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f * poleScale);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(path, strokePaint);

        // 添加交叉线以区分
        canvas.drawLine(
                x - size / 2,
                y - size / 2,
                x + size / 2,
                y + size / 2,
                strokePaint
        );
    }

    /**
     * 在导出图像中绘制终端杆
     */
    private void drawTerminalPoleForExport(Canvas canvas, float x, float y, float poleScale) {
        // Diamond with a white inner circle of radius size/5, about 7.1 px.
        float size = POLE_SIZE * poleScale; // 使用统一的杆塔大小
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#9B59B6"));
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(x, y - size / 2);                        // 顶点
        path.lineTo(x + size / 2, y);                        // 右顶点
        path.lineTo(x, y + size / 2);                        // 底部顶点
        path.lineTo(x - size / 2, y);                        // 左顶点
        path.close();                                        // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f * poleScale);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(path, strokePaint);
        
        // 在菱形中心添加一个小圆圈以区分终端杆
        canvas.drawCircle(x, y, size / 5, strokePaint);
    }

    /**
     * 绘制图纸名称
     */
    private void drawStationName(Canvas canvas, String name, int width, int height, float DPI, float fontSize) {
        // Bold, left-aligned title in the top-left corner. The baseline is one text size below the
        // 2 mm (≈23.6 px) margin, so the glyphs stay on the page.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        float margin = 2f * DPI / 25.4f; // 边距2mm
        float startX = margin;
        float startY = margin + textPaint.getTextSize();
        
        canvas.drawText(name, startX, startY, textPaint);
    }

    /**
     * 绘制图例
     */
    private void drawLegend(Canvas canvas, int width, int height, float DPI) {
        // Same size as legendFontSize in exportToA4Image, about 68.75 px at 300 DPI.
        float fontSize = 11 * DPI / 72f * 1.5f; // 11号字体的1.5倍
        float margin = DPI * 2f / 25.4f; // 边距2mm
        // Each entry is 1.5 font sizes tall, about 103 px.
        float lineHeight = fontSize * 1.5f;
        // The icon size and the gap are fixed pixel values, not scaled by DPI.
        float iconSize = 30f; // 图标大小
        float iconTextGap = 15f; // 图标和文字的间距
        
        // 创建画笔
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT);
        
        // 图例起始位置（左下角）
        float startX = margin;
        // 额外留出50像素的间距
        float startY = height - margin - 5 * lineHeight - 50;
        
        // 绘制每个图例项
        // 变压器
        float transformerCenterX = startX + iconSize / 2;
        // The five entries fit above the bottom margin. On A4 (2480 px high) the first starts near
        // 2480 − 23.6 − 5 × 103.1 − 50 ≈ 1891. Icons are centered half a font size below each
        // entry's top, and text baselines sit a full font size below it.
        float transformerCenterY = startY + fontSize / 2;
        float transRadius = iconSize / 2;
        // 创建填充画笔
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.parseColor("#FFF8DC")); // 象牙色填充
        fillPaint.setStyle(Paint.Style.FILL);

        // 创建描边画笔
        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.parseColor("#FFD700")); // 金色轮廓
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2f);

        // 两个圆部分重叠
        float overlap = transRadius * 0.25f; // 重叠比例25%
        // Same 0.75 r layout as the drawn transformer: r = 15, with the centers 11.25 px each
        // side.
        float centerOffset = transRadius - overlap;

        // 绘制第一个变压器（左侧）
        canvas.drawCircle(transformerCenterX - centerOffset, transformerCenterY, transRadius, fillPaint);  // 先填充
        canvas.drawCircle(transformerCenterX - centerOffset, transformerCenterY, transRadius, strokePaint);      // 再绘制轮廓

        // 绘制第二个变压器（右侧）
        canvas.drawCircle(transformerCenterX + centerOffset, transformerCenterY, transRadius, fillPaint);  // 先填充
        canvas.drawCircle(transformerCenterX + centerOffset, transformerCenterY, transRadius, strokePaint);      // 再绘制轮廓

        // 绘制变压器标识
        canvas.drawText("变压器", startX + iconSize + iconTextGap, startY + fontSize, textPaint);
        // Each entry advances startY by one lineHeight.
        startY += lineHeight;
        
        // 直线杆
        float straightPoleX = startX + iconSize / 2;
        // Straight-pole circle with a 1.5 px white outline, as in the drawing but at legend size.
        float straightPoleY = startY + fontSize / 2;
        Paint straightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        straightPaint.setColor(Color.parseColor("#3498DB"));
        straightPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(straightPoleX, straightPoleY, iconSize / 2, straightPaint);
        Paint straightStrokePaint = new Paint(straightPaint);
        straightStrokePaint.setStyle(Paint.Style.STROKE);
        straightStrokePaint.setStrokeWidth(1.5f);
        straightStrokePaint.setColor(Color.WHITE);
        canvas.drawCircle(straightPoleX, straightPoleY, iconSize / 2, straightStrokePaint);
        canvas.drawText("直线杆", startX + iconSize + iconTextGap, startY + fontSize, textPaint);
        startY += lineHeight;
        
        // 耐张杆
        float tensionPoleX = startX + iconSize / 2;
        // The triangle's apex is at the top and its base at the bottom of a 30 px box.
        float tensionPoleY = startY + fontSize / 2;
        Paint tensionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tensionPaint.setColor(Color.parseColor("#E74C3C"));
        tensionPaint.setStyle(Paint.Style.FILL);
        Path tensionPath = new Path();
        tensionPath.moveTo(tensionPoleX, tensionPoleY - iconSize / 2);                  // 顶点
        tensionPath.lineTo(tensionPoleX + iconSize / 2, tensionPoleY + iconSize / 2);   // 右下角
        tensionPath.lineTo(tensionPoleX - iconSize / 2, tensionPoleY + iconSize / 2);   // 左下角
        tensionPath.close();
        canvas.drawPath(tensionPath, tensionPaint);
        Paint tensionStrokePaint = new Paint(tensionPaint);
        tensionStrokePaint.setStyle(Paint.Style.STROKE);
        tensionStrokePaint.setStrokeWidth(1.5f);
        tensionStrokePaint.setColor(Color.WHITE);
        canvas.drawPath(tensionPath, tensionStrokePaint);
        canvas.drawText("耐张杆", startX + iconSize + iconTextGap, startY + fontSize, textPaint);
        startY += lineHeight;
        
        // 转角杆
        float cornerPoleX = startX + iconSize / 2;
        // Square with the same white diagonal that marks corner poles in the drawing.
        float cornerPoleY = startY + fontSize / 2;
        Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setColor(Color.parseColor("#27AE60"));
        cornerPaint.setStyle(Paint.Style.FILL);
        Path cornerPath = new Path();
        cornerPath.moveTo(cornerPoleX - iconSize / 2, cornerPoleY - iconSize / 2);     // 左上角
        cornerPath.lineTo(cornerPoleX + iconSize / 2, cornerPoleY - iconSize / 2);     // 右上角
        cornerPath.lineTo(cornerPoleX + iconSize / 2, cornerPoleY + iconSize / 2);     // 右下角
        cornerPath.lineTo(cornerPoleX - iconSize / 2, cornerPoleY + iconSize / 2);     // 左下角
        cornerPath.close();
        canvas.drawPath(cornerPath, cornerPaint);
        Paint cornerStrokePaint = new Paint(cornerPaint);
        cornerStrokePaint.setStyle(Paint.Style.STROKE);
        cornerStrokePaint.setStrokeWidth(1.5f);
        cornerStrokePaint.setColor(Color.WHITE);
        canvas.drawPath(cornerPath, cornerStrokePaint);
        // 添加交叉线以区分
        canvas.drawLine(
                cornerPoleX - iconSize / 2,
                cornerPoleY - iconSize / 2,
                cornerPoleX + iconSize / 2,
                cornerPoleY + iconSize / 2,
                cornerStrokePaint
        );
        canvas.drawText("转角杆", startX + iconSize + iconTextGap, startY + fontSize, textPaint);
        startY += lineHeight;
        
        // 终端杆
        float terminalPoleX = startX + iconSize / 2;
        // Diamond with an inner circle of radius iconSize / 6 = 5 px, where the drawing uses size
        // / 5.
        float terminalPoleY = startY + fontSize / 2;
        Paint terminalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        terminalPaint.setColor(Color.parseColor("#9B59B6"));
        terminalPaint.setStyle(Paint.Style.FILL);
        Path terminalPath = new Path();
        terminalPath.moveTo(terminalPoleX, terminalPoleY - iconSize / 2);   // 顶点
        terminalPath.lineTo(terminalPoleX + iconSize / 2, terminalPoleY);   // 右顶点
        terminalPath.lineTo(terminalPoleX, terminalPoleY + iconSize / 2);   // 底部顶点
        terminalPath.lineTo(terminalPoleX - iconSize / 2, terminalPoleY);   // 左顶点
        terminalPath.close();
        canvas.drawPath(terminalPath, terminalPaint);
        Paint terminalStrokePaint = new Paint(terminalPaint);
        terminalStrokePaint.setStyle(Paint.Style.STROKE);
        terminalStrokePaint.setStrokeWidth(1.5f);
        terminalStrokePaint.setColor(Color.WHITE);
        canvas.drawPath(terminalPath, terminalStrokePaint);
        // 在菱形中心添加一个小圆圈以区分终端杆
        canvas.drawCircle(terminalPoleX, terminalPoleY, iconSize / 6, terminalStrokePaint);
        canvas.drawText("终端杆", startX + iconSize + iconTextGap, startY + fontSize, textPaint);
    }

    /**
     * 绘制图例中的直线杆
     */
    private void drawLegendStraightPole(Canvas canvas, float x, float y, float size) {
        // Draws the straight-pole legend icon at (x, y) with radius size / 3; size 30 gives 10.
        float halfSize = size / 3;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#3498DB"));
        paint.setStyle(Paint.Style.FILL);

        canvas.drawCircle(x, y, halfSize, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);
        strokePaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, halfSize, strokePaint);
    }

    /**
     * 绘制图例中的耐张杆
     */
    private void drawLegendTensionPole(Canvas canvas, float x, float y, float size) {
        // Triangle whose half-width and half-height are size / 3 around (x, y).
        float halfSize = size / 3;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#E74C3C"));
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(x, y - halfSize);                       // 顶点
        path.lineTo(x + halfSize, y + halfSize);            // 右下角
        path.lineTo(x - halfSize, y + halfSize);            // 左下角
        path.close();                                       // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * 绘制图例中的转角杆
     */
    private void drawLegendCornerPole(Canvas canvas, float x, float y, float size) {
        // Square with half-side size / 3, plus the white diagonal.
        float halfSize = size / 3;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#27AE60"));
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(x - halfSize, y - halfSize);           // 左上角
        path.lineTo(x + halfSize, y - halfSize);           // 右上角
        path.lineTo(x + halfSize, y + halfSize);           // 右下角
        path.lineTo(x - halfSize, y + halfSize);           // 左下角
        path.close();                                      // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(path, strokePaint);

        // 添加交叉线以区分
        canvas.drawLine(
                x - halfSize,
                y - halfSize,
                x + halfSize,
                y + halfSize,
                strokePaint
        );
    }

    /**
     * 绘制图例中的终端杆
     */
    private void drawLegendTerminalPole(Canvas canvas, float x, float y, float size) {
        // Diamond with half-diagonal size / 3 and an inner circle one third of that.
        float halfSize = size / 3;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#9B59B6"));
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(x, y - halfSize);                        // 顶点
        path.lineTo(x + halfSize, y);                        // 右顶点
        path.lineTo(x, y + halfSize);                        // 底部顶点
        path.lineTo(x - halfSize, y);                        // 左顶点
        path.close();                                        // 闭合路径

        canvas.drawPath(path, paint);

        // 添加边框
        Paint strokePaint = new Paint(paint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.5f);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(path, strokePaint);
        
        // 在菱形中心添加一个小圆圈以区分终端杆
        canvas.drawCircle(x, y, halfSize / 3, strokePaint);
    }

    /**
     * 清除所有数据（用于重置布局）
     */
    public void clear() {
        // Empties the held list itself, which may be the list the caller passed to setAllPoles.
        // The transformer is dropped as well, so the next draw shows only the background.
        allPoles.clear();
        transformer = null;
        scale = 1.0f;
        translateX = 0.0f;
        translateY = 0.0f;
        invalidate();
    }

    /**
     * 缩放监听器
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // getScaleFactor is the span ratio since the previous scale event, so multiplying it
            // in accumulates the pinch.
            float scaleFactor = detector.getScaleFactor();
            // Example: scale 4.8 × 1.1 = 5.28 is above maxScale, so the step is dropped and scale
            // stays at 4.8 instead of reaching 5.0.
            float newScale = scale * scaleFactor;
            // 超出缩放范围时忽略本次缩放
            if (newScale >= minScale && newScale <= maxScale) {
                scale = newScale;
                invalidate();
            }
            // Returning true marks the event as consumed, so the next factor is measured from this
            // event even when the step was dropped.
            return true;
        }
    }

    /**
     * 手势监听器
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX/Y are the previous position minus the current one, so subtracting them
            // moves the drawing with the finger.
            translateX -= distanceX;
            translateY -= distanceY;
            invalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap undoes zoom and pan but keeps the data.
            resetZoom();
            return true;
        }
    }
}
