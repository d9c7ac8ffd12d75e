/*
 * Holds one sub-branch: its number, an optional name and a pole list created empty in the
 * constructor. It has no child list, so it is the deepest level under a branch. getPoles returns
 * the live list and setPoles replaces it, so setting null makes addPole throw.
 */
package com.example.ide.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubBranchInfo implements Serializable {
    private int subBranchNumber; // 子支线编号
    private String subBranchName; // 子支线名称
    private List<PoleTower> poles; // 杆塔列表（子支线没有子支线）

    public SubBranchInfo(int subBranchNumber) {
        this.subBranchNumber = subBranchNumber;
        this.poles = new ArrayList<>();
    }

    public int getSubBranchNumber() {
        return subBranchNumber;
    }

    public void setSubBranchNumber(int subBranchNumber) {
        this.subBranchNumber = subBranchNumber;
    }

    public String getSubBranchName() {
        return subBranchName;
    }

    public void setSubBranchName(String subBranchName) {
        this.subBranchName = subBranchName;
    }

    public List<PoleTower> getPoles() {
        return poles;
    }

    public void setPoles(List<PoleTower> poles) {
        this.poles = poles;
    }

    public void addPole(PoleTower pole) {
        this.poles.add(pole);
    }
}
