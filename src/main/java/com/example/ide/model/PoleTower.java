/*
 * Describes a single pole point: a display name, a latitude/longitude pair, descriptive attributes
 * kept as text, integer numbers that place it within a line, branch and sub-branch, and flags for
 * main-line and transformer status. Every field is plain state reached through getters and setters
 * with no validation. The no-argument constructor leaves numbers at 0, flags false and strings
 * null.
 */
package com.example.ide.model;

import java.io.Serializable;

public class PoleTower implements Serializable {
    private String name; // 杆塔名称
    private double latitude; // 纬度
    private double longitude; // 经度

    /**
     * Height, type, wire and diameters are stored as entered text, not parsed numbers. The
     * exporter compares poleType with a literal to decide whether to write the two diameter
     * fields.
     */
    private String poleHeight; // 杆塔高度
    private String poleType; // 杆塔类型
    private String wireType; // 导线型号
    private String smallSideDiameter; // 耐张杆小头直径
    private String largeSideDiameter; // 耐张杆大头直径

    /**
     * All default to 0 until set. The exporter writes lineNumber and poleNumber from here, but it
     * takes branchNumber from the enclosing branch.
     */
    private int lineNumber; // 线路数字编号
    private int branchNumber; // 支线编号
    private int subBranchNumber; // 子支线编号
    private int poleNumber; // 杆塔级别内编号
    /**
     * The exporter does not read this flag; it writes its own main-line value based on where the
     * pole sits in the line/branch tree.
     */
    private boolean isMainLine; // 是否为主线路杆塔
    private boolean isTransformer; // 是否为变压器
    private String poleId; // 杆塔唯一ID


    public PoleTower() {
    }

    /**
     * Every other attribute stays at its default (null strings, zero numbers, false flags) until
     * the setters are called.
     */
    public PoleTower(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    // Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPoleHeight() {
        return poleHeight;
    }

    public void setPoleHeight(String poleHeight) {
        this.poleHeight = poleHeight;
    }

    public String getPoleType() {
        return poleType;
    }

    public void setPoleType(String poleType) {
        this.poleType = poleType;
    }

    public String getWireType() {
        return wireType;
    }

    public void setWireType(String wireType) {
        this.wireType = wireType;
    }

    public String getSmallSideDiameter() {
        return smallSideDiameter;
    }

    public void setSmallSideDiameter(String smallSideDiameter) {
        this.smallSideDiameter = smallSideDiameter;
    }

    public String getLargeSideDiameter() {
        return largeSideDiameter;
    }

    public void setLargeSideDiameter(String largeSideDiameter) {
        this.largeSideDiameter = largeSideDiameter;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getBranchNumber() {
        return branchNumber;
    }

    public void setBranchNumber(int branchNumber) {
        this.branchNumber = branchNumber;
    }

    public int getSubBranchNumber() {
        return subBranchNumber;
    }

    public void setSubBranchNumber(int subBranchNumber) {
        this.subBranchNumber = subBranchNumber;
    }

    public int getPoleNumber() {
        return poleNumber;
    }

    public void setPoleNumber(int poleNumber) {
        this.poleNumber = poleNumber;
    }

    public boolean isMainLine() {
        return isMainLine;
    }

    public void setMainLine(boolean mainLine) {
        isMainLine = mainLine;
    }

    public boolean isTransformer() {
        return isTransformer;
    }

    public void setTransformer(boolean transformer) {
        isTransformer = transformer;
    }

    public String getPoleId() {
        return poleId;
    }

    public void setPoleId(String poleId) {
        this.poleId = poleId;
    }
}
