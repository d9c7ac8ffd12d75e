/*
 * Draws a white, pannable and zoomable plan of one transformer and its poles, placing each pole by
 * its longitude and latitude offset from the transformer, which sits at the view's center. The
 * setters store data and call invalidate. onDraw translates the canvas, scales it about the view
 * center, draws the transformer, then draws each pole with a shape and color picked from its type
 * string plus a short label. Touch events feed a pinch detector that changes scale and a gesture
 * detector that adds scroll distance to the pan and resets it on double tap. Shape, stroke and
 * text sizes are divided by scale so they keep a steady on-screen size.
 */
package com.example.ide.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.example.ide.model.PoleTower;

import java.util.ArrayList;
import java.util.List;

/**
 * 快速查看模式下的拓扑图自定义 View
 * 显示变压器起始点和所有杆塔，支持自由移动和缩放，无边界限制
 * 所有杆塔位置都会自动标绘在平面图中
 */
public class TopologyQuickView extends View {

    // 样式定义
    private Paint transformerPaint;      // 变压器样式（金色圆圈）
    private Paint transformerFillPaint;  // 变压器填充样式
    private Paint tensionPolePaint;      // 耐张杆样式（红色三角形）
    private Paint straightPolePaint;     // 直线杆样式（蓝色圆形）
    private Paint cornerPolePaint;       // 转角杆样式（绿色方形）
    private Paint terminalPolePaint;     // 终端杆样式（紫色菱形）
    private Paint textPaint;             // 文本样式
    private Paint backgroundPaint;       // 背景样式

    // 数据
    private PoleTower transformer;
    /**
     * Holds the list object passed to setAllPoles or setPoles itself, so addPole and clear()
     * change that caller's list; it is never null after init or either setter.
     */
    private List<PoleTower> allPoles;    // 所有杆塔（包括普通杆塔）

    // 缩放和移动
    private float scale = 1.0f;
    /**
     * Pan offset in screen pixels; onDraw applies it before the zoom, so panning is not multiplied
     * by scale.
     */
    private float translateX = 0;
    private float translateY = 0;
    
    /**
     * Base sizes in on-screen pixels; the draw methods divide them by scale so shapes appear the
     * same size at any zoom.
     */
    private static final float TRANSFORMER_RADIUS = 20f;
    private static final float POLE_SIZE = 24f;
    
    // 经纬度转换系数（经纬度差值乘以该系数得到屏幕像素偏移）
    private static final float SCALE_FACTOR_LAT = 263000f;   // 纬度转换系数
    /**
     * At scale 1 and no pan, a difference of 0.001 degrees maps to 263 px: a pole 0.001 degrees
     * east of the transformer lands 263 px right of center, and one 0.001 degrees north lands 263
     * px above it.
     */
    private static final float SCALE_FACTOR_LNG = 263000f;   // 经度转换系数

    private Matrix matrix;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    /**
     * ScaleListener enforces this range by dropping any pinch step that would leave it.
     */
    private float minScale = 0.2f;
    private float maxScale = 5.0f;

    public TopologyQuickView(Context context) {
        super(context);
        init();
    }

    public TopologyQuickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopologyQuickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors; the paints are built once and reused on every draw, but
     * textPaint's size and color are overwritten by each label draw.
     */
    private void init() {
        allPoles = new ArrayList<>();
        matrix = new Matrix();

        // 初始化变压器样式
        transformerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transformerPaint.setColor(Color.parseColor("#FFD700"));  // 金色（边框）
        transformerPaint.setStyle(Paint.Style.STROKE);
        transformerPaint.setStrokeWidth(3);

        // 变压器填充
        transformerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transformerFillPaint.setColor(Color.parseColor("#FFF8DC"));  // 淡黄色（填充）
        transformerFillPaint.setStyle(Paint.Style.FILL);

        // 初始化耐张杆样式（红色三角形）
        tensionPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tensionPolePaint.setColor(Color.parseColor("#E74C3C"));  // 红色
        tensionPolePaint.setStyle(Paint.Style.FILL);

        // 初始化直线杆样式（蓝色圆形）
        straightPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        straightPolePaint.setColor(Color.parseColor("#3498DB"));  // 蓝色
        straightPolePaint.setStyle(Paint.Style.FILL);

        // 初始化转角杆样式（绿色方形）
        cornerPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPolePaint.setColor(Color.parseColor("#27AE60"));  // 绿色
        cornerPolePaint.setStyle(Paint.Style.FILL);

        // 初始化终端杆样式（紫色菱形）
        terminalPolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        terminalPolePaint.setColor(Color.parseColor("#9B59B6"));  // 紫色
        terminalPolePaint.setStyle(Paint.Style.FILL);

        // 初始化文本样式
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // 初始化背景样式
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        // 初始化手势识别器
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * 设置变压器（起始点）
     */
    public void setTransformer(PoleTower transformer) {
        // Null is accepted and makes onDraw paint only the background.
        this.transformer = transformer;
        invalidate();
    }

    /**
     * 设置所有杆塔（包括普通杆塔）
     */
    public void setAllPoles(List<PoleTower> allPoles) {
        // A null argument becomes a new empty list so onDraw, addPole and clear() can use the list
        // without checks.
        this.allPoles = allPoles != null ? allPoles : new ArrayList<>();
        invalidate();
    }

    /**
     * 设置所有杆塔（包括普通杆塔）- setAllPoles 的别名
     */
    public void setPoles(List<PoleTower> poles) {
        this.allPoles = poles != null ? poles : new ArrayList<>();
        invalidate();
    }

    /**
     * 添加单个杆塔
     */
    public void addPole(PoleTower pole) {
        // Appends to whatever list was last stored, which may be the caller's own list.
        this.allPoles.add(pole);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true claims the gesture from its first down
        // event, so later move and up events keep arriving.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * 重置缩放和平移
     */
    public void resetZoom() {
        // Resets only the view transform; the transformer and poles stay.
        scale = 1.0f;
        translateX = 0;
        translateY = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制背景
        canvas.drawPaint(backgroundPaint);

        // Every position is measured relative to the transformer, so without one nothing can be
        // placed.
        if (transformer == null) {
            return;
        }

        // Save and restore keep the pan and zoom from building up across frames.
        canvas.save();

        // 应用平移和缩放
        canvas.translate(translateX, translateY);
        // The zoom pivots on the view center, where the transformer sits when unpanned; at scale 2
        // a pole 100 px right of center appears 200 px right, then the pan is added.
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);

        // 绘制变压器
        drawTransformer(canvas);

        // 绘制所有杆塔（按实际位置）
        for (PoleTower pole : allPoles) {
            // Poles are drawn after the transformer, so where they overlap the pole shape lies on
            // top.
            drawPole(canvas, pole);
        }

        canvas.restore();
    }

    /**
     * 将经纬度转换为屏幕坐标（相对于变压器）
     */
    private float getScreenX(double longitude) {
        // Returns 0 without a transformer; onDraw already returns early in that case.
        if (transformer == null) return 0;
        
        // 变压器在屏幕中心
        float centerScreenX = getWidth() > 0 ? getWidth() / 2f : 400f;
        
        // 相对于变压器的经度差值
        double longDiff = longitude - transformer.getLongitude();
        
        // 转换为屏幕像素
        float screenOffsetX = (float) (longDiff * SCALE_FACTOR_LNG);
        
        // Before layout the width is 0, so 400 is used as the center. Example: width 800 and a
        // longitude 0.002 degrees greater than the transformer's give 400 + 526 = 926.
        return centerScreenX + screenOffsetX;
    }

    /**
     * 将经纬度转换为屏幕坐标（相对于变压器）
     */
    private float getScreenY(double latitude) {
        if (transformer == null) return 0;
        
        // 变压器在屏幕中心
        float centerScreenY = getHeight() > 0 ? getHeight() / 2f : 300f;
        
        // 相对于变压器的纬度差值
        double latDiff = latitude - transformer.getLatitude();
        
        // 转换为屏幕像素（纬度增加时Y值减小，所以是减号）
        float screenOffsetY = (float) (latDiff * SCALE_FACTOR_LAT);
        
        // Screen y grows downward, so a northward offset is subtracted. Example: height 600 and a
        // latitude 0.001 degrees lower give 300 + 263 = 563; 300 is the center used before layout.
        return centerScreenY - screenOffsetY;
    }

    /**
     * 绘制变压器（两个圆圈）
     */
    private void drawTransformer(Canvas canvas) {
        float centerX = getScreenX(transformer.getLongitude());
        float centerY = getScreenY(transformer.getLatitude());
        
        // Dividing by scale undoes the canvas zoom: at scale 2 the radius is 10 canvas units,
        // which shows as 20 px.
        float radius = TRANSFORMER_RADIUS / scale;

        // 绘制左边圆圈
        float leftCircleX = centerX - radius * 0.75f;
        // Each circle sits 0.75 radius from the center, so the pair overlaps by half a radius, 10
        // px at scale 1. The fill is drawn before the gold stroke so the border stays visible.
        canvas.drawCircle(leftCircleX, centerY, radius, transformerFillPaint);
        canvas.drawCircle(leftCircleX, centerY, radius, transformerPaint);  // 边框

        // 绘制右边圆圈
        float rightCircleX = centerX + radius * 0.75f;
        canvas.drawCircle(rightCircleX, centerY, radius, transformerFillPaint);
        canvas.drawCircle(rightCircleX, centerY, radius, transformerPaint);  // 边框

        // 绘制标签
        textPaint.setTextSize(16 / scale);
        textPaint.setColor(Color.BLACK);
        // The label baseline sits 20 px below the bottom of the circles at any zoom.
        canvas.drawText("变压器", centerX, centerY + radius + 20 / scale, textPaint);
    }

    /**
     * 绘制杆塔（根据类型绘制不同形状）
     */
    private void drawPole(Canvas canvas, PoleTower pole) {
        float x = getScreenX(pole.getLongitude());
        float y = getScreenY(pole.getLatitude());
        
        // getPolePaint repeats the switch below, so shape and color stay matched only while both
        // switches list the same type strings.
        Paint paint = getPolePaint(pole);

        // 根据杆塔类型绘制不同形状
        String type = pole.getPoleType() != null ? pole.getPoleType() : "直线杆";
        switch (type) {
            case "耐张杆":
                drawTensionPole(canvas, x, y, paint);
                break;
            case "转角杆":
                drawCornerPole(canvas, x, y, paint);
                break;
            case "终端杆":
                drawTerminalPole(canvas, x, y, paint);
                break;
            default:
                drawStraightPole(canvas, x, y, paint);
                break;
        }

        // 绘制标签（只显示"号杆"前的编号）
        textPaint.setTextSize(14 / scale);
        textPaint.setColor(Color.BLACK);
        String shortName = getShortPoleName(pole.getName());
        // The baseline sits 32 px above the pole center on screen, which clears the shape's top
        // edge at 12 px.
        canvas.drawText(shortName, x, y - POLE_SIZE / scale - 8 / scale, textPaint);
    }

    /**
     * 获取杆塔对应的画笔
     */
    private Paint getPolePaint(PoleTower pole) {
        String type = pole.getPoleType() != null ? pole.getPoleType() : "直线杆";
        switch (type) {
            case "耐张杆":
                return tensionPolePaint;
            case "转角杆":
                return cornerPolePaint;
            case "终端杆":
                return terminalPolePaint;
            default:
                return straightPolePaint;
        }
    }

    /**
     * 绘制直线杆（圆形）
     */
    private void drawStraightPole(Canvas canvas, float x, float y, Paint paint) {
        float size = POLE_SIZE / scale;
        // Radius is half the base size, 12 px on screen.
        canvas.drawCircle(x, y, size / 2, paint);

        // 绘制边框
        Paint borderPaint = new Paint(paint);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 / scale);
        borderPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, size / 2, borderPaint);
    }

    /**
     * 绘制耐张杆（三角形）
     */
    private void drawTensionPole(Canvas canvas, float x, float y, Paint paint) {
        float size = POLE_SIZE / scale;

        Path path = new Path();
        // The apex is at the top and the base at the bottom, both half the base size from center.
        path.moveTo(x, y - size / 2);  // 顶点
        path.lineTo(x + size / 2, y + size / 2);  // 右下
        path.lineTo(x - size / 2, y + size / 2);  // 左下
        path.close();

        canvas.drawPath(path, paint);

        // 绘制边框
        Paint borderPaint = new Paint(paint);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 / scale);
        borderPaint.setColor(Color.WHITE);
        canvas.drawPath(path, borderPaint);
    }

    /**
     * 绘制转角杆（带对角线的方形）
     */
    private void drawCornerPole(Canvas canvas, float x, float y, Paint paint) {
        float size = POLE_SIZE / scale;

        Path path = new Path();
        path.moveTo(x - size / 2, y - size / 2);  // 左上
        path.lineTo(x + size / 2, y - size / 2);  // 右上
        path.lineTo(x + size / 2, y + size / 2);  // 右下
        path.lineTo(x - size / 2, y + size / 2);  // 左下
        path.close();

        canvas.drawPath(path, paint);

        // 绘制边框
        Paint borderPaint = new Paint(paint);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 / scale);
        borderPaint.setColor(Color.WHITE);
        canvas.drawPath(path, borderPaint);

        // 绘制内部分割线
        canvas.drawLine(x - size / 2, y - size / 2, x + size / 2, y + size / 2, borderPaint);
    }

    /**
     * 绘制终端杆（菱形）
     */
    private void drawTerminalPole(Canvas canvas, float x, float y, Paint paint) {
        float size = POLE_SIZE / scale;

        Path path = new Path();
        path.moveTo(x, y - size / 2);  // 顶点
        path.lineTo(x + size / 2, y);  // 右
        path.lineTo(x, y + size / 2);  // 底点
        path.lineTo(x - size / 2, y);  // 左
        path.close();

        canvas.drawPath(path, paint);

        // 绘制边框
        Paint borderPaint = new Paint(paint);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 / scale);
        borderPaint.setColor(Color.WHITE);
        canvas.drawPath(path, borderPaint);

        // 绘制中心标记
        canvas.drawCircle(x, y, size / 5, borderPaint);
    }

    /**
     * 获取简短的杆塔名称
     */
    private String getShortPoleName(String fullName) {
        // Keeps at most two characters before the first marker. Example: "A12号杆" has the marker at
        // index 3, so start is 1 and the result is "12"; "5号杆" gives "5". A name without the
        // marker is returned unchanged.
        if (fullName.contains("号杆")) {
            int index = fullName.indexOf("号杆");
            int start = Math.max(0, index - 2);
            return fullName.substring(start, index);
        }
        return fullName;
    }

    /**
     * 清除所有数据
     */
    public void clear() {
        // Empties the stored list in place, so a list passed to setAllPoles is emptied too, and
        // the pan and zoom are reset as well.
        allPoles.clear();
        transformer = null;
        scale = 1.0f;
        translateX = 0;
        translateY = 0;
        invalidate();
    }

    /**
     * 缩放手势监听器
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float newScale = scale * scaleFactor;

            // Steps that would cross a limit are dropped, not clamped: at scale 4.8 a factor of
            // 1.1 gives 5.28, so scale stays 4.8 and does not become 5.0.
            if (newScale >= minScale && newScale <= maxScale) {
                scale = newScale;
                invalidate();
            }
            return true;
        }
    }

    /**
     * 通用手势监听器 - 支持平移和双击
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // 允许自由移动，无边界限制
            translateX -= distanceX;
            // The distances are the previous position minus the current one, so subtracting them
            // moves the content with the finger; there are no bounds.
            translateY -= distanceY;
            invalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // 双击重置
            resetZoom();
            return true;
        }
    }
}
