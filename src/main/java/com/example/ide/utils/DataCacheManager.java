/*
 * Persists app state in one private SharedPreferences file: user details as two strings, the whole
 * project as a single Gson JSON string, and the current line/branch/sub-branch position as
 * separate int and boolean keys. Each write goes through an editor finished with apply(), which
 * queues the write and returns without reporting failure. getProjectData rebuilds the project from
 * that JSON, and hasUnfinishedProject walks the rebuilt tree looking for any recorded pole.
 * clearProjectData removes the project JSON and the current_state key but leaves user details and
 * the position keys; clearAllData wipes every key.
 */
package com.example.ide.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.ide.model.BranchInfo;
import com.example.ide.model.LineInfo;
import com.example.ide.model.ProjectData;
import com.example.ide.model.SubBranchInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class DataCacheManager {
    private static final String PREFS_NAME = "PoleTowerLocationPrefs";
    private static final String KEY_PROJECT_DATA = "project_data";
    private static final String KEY_CURRENT_STATE = "current_state";
    private static final String KEY_USER_INFO = "user_info";

    private SharedPreferences prefs;
    private Gson gson;

    public DataCacheManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
    }

    /**
     * 保存用户基本信息
     */
    public void saveUserInfo(String powerSupplyStation, String userName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("power_supply_station", powerSupplyStation);
        editor.putString("user_name", userName);
        editor.apply();
    }

    /**
     * 获取供电公司/所
     */
    public String getPowerSupplyStation() {
        return prefs.getString("power_supply_station", "");
    }

    /**
     * 获取报送人姓名
     */
    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    /**
     * 检查是否有用户信息
     */
    public boolean hasUserInfo() {
        // Only the user name decides this; a saved station with an empty name still counts as no
        // user info.
        return !getUserName().isEmpty();
    }

    /**
     * 保存项目数据
     */
    public void saveProjectData(ProjectData projectData) {
        SharedPreferences.Editor editor = prefs.edit();
        // The whole project tree is serialized at once, so each save rewrites the entire stored
        // JSON string.
        String json = gson.toJson(projectData);
        editor.putString(KEY_PROJECT_DATA, json);
        editor.apply();
    }

    /**
     * 获取项目数据
     */
    public ProjectData getProjectData() {
        // A missing key yields null rather than an empty project.
        String json = prefs.getString(KEY_PROJECT_DATA, null);
        if (json == null) {
            return null;
        }

        Type type = new TypeToken<ProjectData>(){}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * 检查是否有未完成的项目
     */
    public boolean hasUnfinishedProject() {
        ProjectData data = getProjectData();
        // A project that was never saved, or one that is marked completed, never counts as
        // unfinished, whatever it contains.
        if (data == null || data.isCompleted()) {
            return false;
        }

        // 检查是否有杆塔数据
        List<LineInfo> lines = data.getLines();
        if (lines == null || lines.isEmpty()) {
            return false;
        }

        // Returns true at the first pole found, checking the line's own poles, then each branch's
        // poles, then that branch's sub-branch poles. Null lines, branches, sub-branches and null
        // lists are skipped. Example: a line with no poles whose one branch holds one sub-branch
        // with one pole gives true; lines with no poles anywhere give false.
        for (LineInfo line : lines) {
            if ((line != null && line.getPoles() != null && !line.getPoles().isEmpty()) ||
                    (line != null && line.getBranches() != null)) {
                if (line != null && line.getPoles() != null && !line.getPoles().isEmpty()) {
                    return true;
                }
                if (line != null && line.getBranches() != null) {
                    for (BranchInfo branch : line.getBranches()) {
                        if (branch != null && branch.getPoles() != null && !branch.getPoles().isEmpty()) {
                            return true;
                        }
                        if (branch != null && branch.getSubBranches() != null) {
                            for (SubBranchInfo subBranch : branch.getSubBranches()) {
                                if (subBranch != null && subBranch.getPoles() != null && !subBranch.getPoles().isEmpty()) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * 清除项目数据
     */
    public void clearProjectData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_PROJECT_DATA);
        editor.remove(KEY_CURRENT_STATE);
        editor.apply();
    }

    /**
     * 保存当前状态
     */
    public void saveCurrentState(int currentLine, int currentBranch, int currentSubBranch,
                                 boolean isMainLine, boolean isSubBranch) {
        // All five values go through one editor, so they are stored together by the single
        // apply().
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("current_line", currentLine);
        editor.putInt("current_branch", currentBranch);
        editor.putInt("current_sub_branch", currentSubBranch);
        editor.putBoolean("is_main_line", isMainLine);
        editor.putBoolean("is_sub_branch", isSubBranch);
        editor.apply();
    }

    /**
     * 获取当前线路编号
     */
    public int getCurrentLine() {
        return prefs.getInt("current_line", 1);
    }

    /**
     * 获取当前支线编号
     */
    public int getCurrentBranch() {
        return prefs.getInt("current_branch", 0);
    }

    /**
     * 获取当前子支线编号
     */
    public int getCurrentSubBranch() {
        return prefs.getInt("current_sub_branch", 0);
    }

    /**
     * 是否是主线
     */
    public boolean isMainLine() {
        return prefs.getBoolean("is_main_line", true);
    }

    /**
     * 是否是子支线
     */
    public boolean isSubBranch() {
        return prefs.getBoolean("is_sub_branch", false);
    }

    /**
     * 清除所有数据（包括用户信息）
     */
    public void clearAllData() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in this preference file, user name and station included.
        editor.clear();
        editor.apply();
    }
}
