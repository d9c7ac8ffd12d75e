/*
 * Turns a ProjectData tree into a pretty-printed JSON string and copies text to the system
 * clipboard. exportToJson writes the project-level fields, then flattens every point into one
 * towers array. The order is the transformer first, then for each line its own poles, then each
 * branch's poles followed by that branch's sub-branch poles. createPoleJsonObject builds each pole
 * entry, so all poles share one field layout. The lines list, each line's pole and branch lists,
 * and each branch's pole and sub-branch lists are iterated without null checks, so they must be
 * non-null.
 */
package com.example.ide.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.example.ide.model.BranchInfo;
import com.example.ide.model.LineInfo;
import com.example.ide.model.PoleTower;
import com.example.ide.model.ProjectData;
import com.example.ide.model.SubBranchInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

public class JsonExportManager {

    /**
     * 将项目数据导出为JSON字符串
     */
    public static String exportToJson(ProjectData projectData) {
        JsonObject root = new JsonObject();

        // 基本信息
        root.addProperty("powerSupplyStation", projectData.getPowerSupplyStation());
        root.addProperty("userName", projectData.getUserName());
        root.addProperty("stationName", projectData.getStationName());
        root.addProperty("transformerLatitude", projectData.getTransformerLatitude());
        root.addProperty("transformerLongitude", projectData.getTransformerLongitude());
        root.addProperty("lineCount", projectData.getLineCount());
        root.addProperty("completed", projectData.isCompleted());

        // 收集所有杆塔
        JsonArray towersArray = new JsonArray();

        // 添加变压器
        JsonObject transformerObj = new JsonObject();
        // The transformer entry is built from project fields and has a type field but no poleId,
        // unlike pole entries. Its name is the station name with a suffix; a null stationName
        // concatenates as the text "null".
        transformerObj.addProperty("name", projectData.getStationName() + "变压器");
        transformerObj.addProperty("latitude", projectData.getTransformerLatitude());
        transformerObj.addProperty("longitude", projectData.getTransformerLongitude());
        transformerObj.addProperty("type", "transformer");
        towersArray.add(transformerObj);

        // 添加所有线路和杆塔
        List<LineInfo> lines = projectData.getLines();
        for (LineInfo line : lines) {
            String lineName = line.getLineName();

            // 添加主线路杆塔
            for (PoleTower tower : line.getPoles()) {
                // Main-line poles always get branchNumber 0 and isMainLine true, regardless of the
                // values stored on the pole.
                JsonObject poleObj = createPoleJsonObject(tower, lineName, 0, true);
                towersArray.add(poleObj);
            }

            // 添加支线杆塔
            for (BranchInfo branch : line.getBranches()) {
                for (PoleTower pole : branch.getPoles()) {
                    JsonObject poleObj = createPoleJsonObject(pole, lineName, branch.getBranchNumber(), false);
                    towersArray.add(poleObj);
                }

                // 添加次分支线杆塔
                for (SubBranchInfo subBranch : branch.getSubBranches()) {
                    for (PoleTower pole : subBranch.getPoles()) {
                        // Sub-branch poles get the parent branch's number and isMainLine false,
                        // the same tags as the branch's own poles; no sub-branch number is
                        // written.
                        towersArray.add(createPoleJsonObject(pole, lineName, branch.getBranchNumber(), false));
                    }
                }
            }
        }

        root.add("towers", towersArray);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(root);
    }

    /**
     * 创建杆塔的JSON对象
     */
    private static JsonObject createPoleJsonObject(PoleTower pole, String lineName, int branchNumber, boolean isMainLine) {
        JsonObject poleObj = new JsonObject();
        poleObj.addProperty("poleId", pole.getPoleId());
        poleObj.addProperty("name", pole.getName());
        poleObj.addProperty("latitude", pole.getLatitude());
        poleObj.addProperty("longitude", pole.getLongitude());
        poleObj.addProperty("lineName", lineName);
        poleObj.addProperty("lineNumber", pole.getLineNumber());
        poleObj.addProperty("branchNumber", branchNumber);
        poleObj.addProperty("poleNumber", pole.getPoleNumber());
        poleObj.addProperty("isMainLine", isMainLine);
        poleObj.addProperty("poleHeight", pole.getPoleHeight());
        poleObj.addProperty("poleType", pole.getPoleType());
        poleObj.addProperty("wireType", pole.getWireType());

        // 如果是耐张杆，添加直径信息
        if ("耐张杆".equals(pole.getPoleType())) {
            poleObj.addProperty("smallSideDiameter", pole.getSmallSideDiameter());
            poleObj.addProperty("largeSideDiameter", pole.getLargeSideDiameter());
        }

        return poleObj;
    }

    /**
     * 复制文本到剪贴板
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is the clip's label; the second is the text, which replaces the
        // current primary clip.
        ClipData clip = ClipData.newPlainText("杆塔定位数据", text);
        clipboard.setPrimaryClip(clip);
    }
}
