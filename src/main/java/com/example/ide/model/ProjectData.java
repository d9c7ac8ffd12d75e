package com.example.ide.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole survey of one station: who recorded it, the transformer position and the lines. It
 * travels between screens as an Intent extra and is cached as Gson JSON.
 */
public class ProjectData implements Serializable {
    /**
     * Strings stay null and numbers stay 0 until they are set.
     */
    private String powerSupplyStation; // 供电公司/所
    private String userName; // 报送人姓名
    private String stationName; // 台区名称
    /**
     * There is no flag for an unset position, so an unset transformer reads as 0.0, 0.0.
     */
    private double transformerLatitude; // 变压器纬度
    private double transformerLongitude; // 变压器经度
    private int lineCount; // 出线数量
    private boolean completed; // 是否已完成导出
    private List<LineInfo> lines; // 线路列表

    public ProjectData() {
        this.lines = new ArrayList<>();
    }

    public String getPowerSupplyStation() {
        return powerSupplyStation;
    }

    public void setPowerSupplyStation(String powerSupplyStation) {
        this.powerSupplyStation = powerSupplyStation;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public double getTransformerLatitude() {
        return transformerLatitude;
    }

    public void setTransformerLatitude(double transformerLatitude) {
        this.transformerLatitude = transformerLatitude;
    }

    public double getTransformerLongitude() {
        return transformerLongitude;
    }

    public void setTransformerLongitude(double transformerLongitude) {
        this.transformerLongitude = transformerLongitude;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Returns the live list of lines.
     */
    public List<LineInfo> getLines() {
        return lines;
    }

    public void addLine(LineInfo line) {
        this.lines.add(line);
    }

    /**
     * The line with this number, or null when it has not been named yet.
     */
    public LineInfo getCurrentLine(int lineNumber) {
        for (LineInfo line : lines) {
            if (line.getLineNumber() == lineNumber) {
                return line;
            }
        }
        return null;
    }
}
