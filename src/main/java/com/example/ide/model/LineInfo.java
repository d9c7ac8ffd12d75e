package com.example.ide.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One outgoing line of the station: its main-line poles plus branches. Lists start empty, never
 * null.
 */
public class LineInfo implements Serializable {
    /**
     * The line number is set only by the constructor. ProjectData.getCurrentLine matches on it, so
     * a second line with the same number would never be found.
     */
    private int lineNumber; // 出线编号
    /**
     * This stays null until setLineName is called.
     */
    private String lineName; // 线路名称
    private List<PoleTower> poles; // 主线杆塔列表
    private List<BranchInfo> branches; // 分支线列表

    public LineInfo(int lineNumber) {
        this.lineNumber = lineNumber;
        this.poles = new ArrayList<>();
        this.branches = new ArrayList<>();
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    /**
     * Returns the live list, so callers that add or remove change this line directly.
     */
    public List<PoleTower> getPoles() {
        return poles;
    }

    /**
     * This is the live list too, and it starts empty.
     */
    public List<BranchInfo> getBranches() {
        return branches;
    }

    public void addPole(PoleTower pole) {
        this.poles.add(pole);
    }

    public void addBranch(BranchInfo branch) {
        this.branches.add(branch);
    }
}
