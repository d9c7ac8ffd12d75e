/*
 * Builds a small survey tree and checks three things: it comes back whole from DataCacheManager
 * and from Java serialization, the cache flags an unfinished project only in the right cases, and
 * JsonExportManager writes the expected JSON for it. The tree has one line with a main-line pole,
 * one branch with a tension pole and one sub-branch with a terminal pole. project() builds a new
 * tree on each call, and assertSameTree reads one value from each level of it by index 0. Both
 * rely on every level holding exactly one element. Robolectric supplies the application context
 * that DataCacheManager needs.
 */
package com.example.ide.utils;

import static org.junit.Assert.*;

import com.example.ide.model.BranchInfo;
import com.example.ide.model.LineInfo;
import com.example.ide.model.PoleTower;
import com.example.ide.model.ProjectData;
import com.example.ide.model.SubBranchInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** The survey tree as DataCacheManager keeps it and JsonExportManager exports it. */
@RunWith(RobolectricTestRunner.class)
public class SurveyDataTest {

    /**
     * Spreads poles apart by adding 0.0001° of latitude per pole number and 0.0001° of longitude
     * per branch number: branch 1, pole 1 lands at 30.5701, 104.0601. Every pole gets the same
     * height, so poles differ only in tree position, name and type.
     */
    private static PoleTower pole(String name, int line, int branch, int subBranch, int number, String type) {
        PoleTower pole = new PoleTower(name, 30.57 + number * 0.0001, 104.06 + branch * 0.0001);
        pole.setLineNumber(line);
        pole.setBranchNumber(branch);
        pole.setSubBranchNumber(subBranch);
        pole.setPoleNumber(number);
        pole.setPoleType(type);
        pole.setPoleHeight("12米");
        return pole;
    }

    /** Line 1 with a main-line pole, branch 1 with a 耐张杆, and sub-branch 1 with a pole. */
    private static ProjectData project() {
        ProjectData project = new ProjectData();
        project.setPowerSupplyStation("");
        project.setUserName("张三");
        project.setStationName("东街");
        project.setTransformerLatitude(30.57);
        project.setTransformerLongitude(104.06);
        project.setLineCount(2);
        LineInfo line = new LineInfo(1);
        line.setLineName("新建01号出线");
        PoleTower main = pole("东街新建01号出线01号杆", 1, 0, 0, 1, "直线杆");
        // The main-line pole gets an explicit id and main-line flag, and both are expected back
        // from the cache and in the export.
        main.setPoleId("DZ01G001");
        main.setMainLine(true);
        line.addPole(main);
        BranchInfo branch = new BranchInfo(1);
        branch.setBranchName("01分支线");
        PoleTower tension = pole("东街新建01号出线01分支线01号杆", 1, 1, 0, 1, "耐张杆");
        tension.setWireType("绝缘导线");
        tension.setSmallSideDiameter("70");
        tension.setLargeSideDiameter("120");
        branch.addPole(tension);
        SubBranchInfo subBranch = new SubBranchInfo(1);
        subBranch.setSubBranchName("01次分支线");
        PoleTower terminal = pole("东街新建01号出线01分支线01次分支线01号杆", 1, 1, 1, 1, "终端杆");
        // This diameter is set on the terminal pole, yet the export test asserts the exported
        // sub-branch pole has no smallSideDiameter key.
        terminal.setSmallSideDiameter("150");
        subBranch.addPole(terminal);
        branch.addSubBranch(subBranch);
        line.addBranch(branch);
        project.addLine(line);
        return project;
    }

    /**
     * Checks one value per level instead of comparing whole trees, so a field left out here can be
     * lost in a round trip without failing either test that uses this.
     */
    private static void assertSameTree(ProjectData read) {
        assertEquals("东街", read.getStationName());
        assertEquals(30.57, read.getTransformerLatitude(), 0);
        assertEquals(2, read.getLineCount());
        LineInfo line = read.getCurrentLine(1);
        assertEquals("新建01号出线", line.getLineName());
        assertNull(read.getCurrentLine(2));
        BranchInfo branch = line.getBranches().get(0);
        assertEquals("01分支线", branch.getBranchName());
        assertEquals("120", branch.getPoles().get(0).getLargeSideDiameter());
        SubBranchInfo subBranch = branch.getSubBranches().get(0);
        assertEquals(1, subBranch.getSubBranchNumber());
        assertEquals("东街新建01号出线01分支线01次分支线01号杆", subBranch.getPoles().get(0).getName());
        assertEquals("DZ01G001", line.getPoles().get(0).getPoleId());
    }

    @Test
    public void projectSurvivesTheCacheAndTheIntentWhole() throws Exception {
        DataCacheManager cache = new DataCacheManager(RuntimeEnvironment.getApplication());
        // Each project() call builds a separate tree, so the cache check and the serialization
        // check never share an instance.
        cache.saveProjectData(project());
        assertSameTree(cache.getProjectData());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the whole tree with Java serialization, the mechanism a Serializable Intent extra
        // uses; writeObject throws NotSerializableException if ProjectData or any type nested in
        // it is not Serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(project());
        }
        // The try-with-resources above has already closed the writer, which flushes its buffer, so
        // toByteArray holds the complete stream.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertSameTree((ProjectData) in.readObject());
        }
    }

    @Test
    public void unfinishedProjectNeedsAnOpenProjectWithAPoleAnywhere() {
        DataCacheManager cache = new DataCacheManager(RuntimeEnvironment.getApplication());
        // Nothing is saved yet, so the cache reports no unfinished project; this relies on
        // Robolectric giving each test a fresh application.
        assertFalse(cache.hasUnfinishedProject());

        ProjectData completed = project();
        completed.setCompleted(true);
        cache.saveProjectData(completed);
        // A completed project reports false even though it holds three poles.
        assertFalse(cache.hasUnfinishedProject());

        // A line with one branch and no poles anywhere; the final assertTrue also shows that a new
        // ProjectData starts out not completed.
        ProjectData noPoles = new ProjectData();
        LineInfo line = new LineInfo(1);
        line.addBranch(new BranchInfo(1));
        noPoles.addLine(line);
        cache.saveProjectData(noPoles);
        assertFalse(cache.hasUnfinishedProject());

        // The only pole sits at sub-branch level, so the true result shows the check searches down
        // through branches into sub-branches.
        SubBranchInfo subBranch = new SubBranchInfo(1);
        subBranch.addPole(pole("子支线杆", 1, 1, 1, 1, "直线杆"));
        line.getBranches().get(0).addSubBranch(subBranch);
        // The same instance is saved again after the change and before the cache is asked.
        cache.saveProjectData(noPoles);
        assertTrue(cache.hasUnfinishedProject());
    }

    @Test
    public void clearingTheProjectKeepsTheUserInfo() {
        DataCacheManager cache = new DataCacheManager(RuntimeEnvironment.getApplication());
        cache.saveUserInfo("", "张三");
        cache.saveProjectData(project());

        cache.clearProjectData();

        assertNull(cache.getProjectData());
        // The user name is kept apart from the project, so clearing the project leaves it
        // readable.
        assertEquals("张三", cache.getUserName());
    }

    @Test
    public void exportListsTheTransformerThenEveryPoleWithItsPlaceInTheTree() {
        ProjectData project = project();
        project.setCompleted(true);

        JsonObject root = JsonParser.parseString(JsonExportManager.exportToJson(project)).getAsJsonObject();

        assertTrue(root.get("completed").getAsBoolean());
        JsonArray towers = root.getAsJsonArray("towers");
        // Four entries: the transformer first, then the three poles in the order line, branch,
        // sub-branch.
        assertEquals(4, towers.size());
        JsonObject transformer = towers.get(0).getAsJsonObject();
        assertEquals("transformer", transformer.get("type").getAsString());
        // The transformer entry is named from the station name followed by 变压器.
        assertEquals("东街变压器", transformer.get("name").getAsString());

        JsonObject main = towers.get(1).getAsJsonObject();
        assertEquals("DZ01G001", main.get("poleId").getAsString());
        assertEquals("新建01号出线", main.get("lineName").getAsString());
        // Main-line poles carry branch number 0, matching how pole() was called for them.
        assertEquals(0, main.get("branchNumber").getAsInt());
        assertTrue(main.get("isMainLine").getAsBoolean());

        JsonObject tension = towers.get(2).getAsJsonObject();
        assertEquals(1, tension.get("branchNumber").getAsInt());
        assertFalse(tension.get("isMainLine").getAsBoolean());
        assertEquals("70", tension.get("smallSideDiameter").getAsString());
        assertEquals("120", tension.get("largeSideDiameter").getAsString());

        JsonObject subBranchPole = towers.get(3).getAsJsonObject();
        assertEquals("东街新建01号出线01分支线01次分支线01号杆", subBranchPole.get("name").getAsString());
        // The sub-branch pole reports its branch number, 1, under branchNumber.
        assertEquals(1, subBranchPole.get("branchNumber").getAsInt());
        assertFalse(subBranchPole.has("smallSideDiameter"));
    }
}
