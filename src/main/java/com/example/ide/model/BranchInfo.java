/*
 * Holds one branch of a line: its number, an optional name, the poles placed directly on it and
 * its sub-branches, each of which keeps its own pole list. Both lists are created empty in the
 * constructor, so addPole and addSubBranch work at once. The getters return the live lists, so a
 * caller that edits them changes this object.
 */
package com.example.ide.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BranchInfo implements Serializable {
    private int branchNumber; // 支线编号
    private String branchName; // 支线名称
    private List<PoleTower> poles; // 杆塔列表
    private List<SubBranchInfo> subBranches; // 子支线列表

    public BranchInfo(int branchNumber) {
        this.branchNumber = branchNumber;
        this.poles = new ArrayList<>();
        this.subBranches = new ArrayList<>();
    }

    public int getBranchNumber() {
        return branchNumber;
    }

    public void setBranchNumber(int branchNumber) {
        this.branchNumber = branchNumber;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public List<PoleTower> getPoles() {
        return poles;
    }

    /**
     * Replaces the list outright; passing null makes later addPole calls throw
     * NullPointerException.
     */
    public void setPoles(List<PoleTower> poles) {
        this.poles = poles;
    }

    public List<SubBranchInfo> getSubBranches() {
        return subBranches;
    }

    public void setSubBranches(List<SubBranchInfo> subBranches) {
        this.subBranches = subBranches;
    }

    public void addPole(PoleTower pole) {
        this.poles.add(pole);
    }

    public void addSubBranch(SubBranchInfo subBranch) {
        this.subBranches.add(subBranch);
    }
}
