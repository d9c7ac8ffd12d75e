/*
 * Builds a transformer and a list of poles from the bundled asset test_locations.json, for use as
 * sample data. loadTestData reads the whole asset into one string and takes the transformer
 * coordinates from the "transformer" object. It then turns each entry of the "poles" array into a
 * PoleTower with a generated pole ID and returns both in a TestData holder. Any read or parse
 * failure yields null rather than partial data.
 */
package com.example.ide.utils;

import android.content.Context;
import android.util.Log;

import com.example.ide.model.PoleTower;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestDataLoader {
    private static final String TAG = "TestDataLoader";

    /**
     * Static and stateless: each call rereads and reparses the asset, so callers wanting one copy
     * should keep the returned TestData. A missing required key such as name or poleType throws
     * JSONException, and the whole call then returns null.
     */
    public static TestData loadTestData(Context context) {
        try {
            // Read JSON file from assets
            InputStream is = context.getAssets().open("test_locations.json");
            // Lines are appended without separators, which is harmless for JSON because whitespace
            // between its tokens carries no meaning.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            // Parse JSON
            JSONObject jsonObject = new JSONObject(sb.toString());

            // Extract transformer location
            JSONObject transformerJson = jsonObject.getJSONObject("transformer");
            double transLat = transformerJson.getDouble("latitude");
            double transLng = transformerJson.getDouble("longitude");

            // Create transformer PoleTower
            PoleTower transformer = new PoleTower();
            transformer.setName("变压器");
            transformer.setLatitude(transLat);
            transformer.setLongitude(transLng);
            transformer.setPoleNumber(0);
            transformer.setPoleType("变压器");
            // The transformer gets a fixed name, type, number 0 and ID instead of values from the
            // file, and its line and branch numbers are left unset.
            transformer.setPoleId("DZB"); // Default transformer ID

            // Extract poles
            JSONArray polesJson = jsonObject.getJSONArray("poles");
            List<PoleTower> poles = new ArrayList<>();

            for (int i = 0; i < polesJson.length(); i++) {
                JSONObject poleJson = polesJson.getJSONObject(i);

                String name = poleJson.getString("name");
                double lat = poleJson.getDouble("latitude");
                double lng = poleJson.getDouble("longitude");
                int poleNumber = poleJson.getInt("poleNumber");
                String poleType = poleJson.getString("poleType");

                // Get hierarchical fields, with defaults when absent
                int lineNumber = 1;
                int branchNumber = 0;
                int subBranchNumber = 0;

                if (poleJson.has("lineNumber")) {
                    lineNumber = poleJson.getInt("lineNumber");
                }
                if (poleJson.has("branchNumber")) {
                    branchNumber = poleJson.getInt("branchNumber");
                }
                if (poleJson.has("subBranchNumber")) {
                    subBranchNumber = poleJson.getInt("subBranchNumber");
                }

                // Generate Pole ID
                String poleId;
                if (subBranchNumber > 0) {
                    // Format: DZ + Line(2) + Branch(3) + SubBranch(3) + "G" + Pole(3)
                    String lineNumStr = String.format("%02d", lineNumber);
                    String branchNumStr = String.format("%03d", branchNumber);
                    String subBranchNumStr = String.format("%03d", subBranchNumber);
                    String poleNumStr = String.format("%03d", poleNumber);
                    poleId = "DZ" + lineNumStr + branchNumStr + subBranchNumStr + "G" + poleNumStr;
                } else if (branchNumber > 0) {
                    // Format: DZ + Line(2) + Branch(3) + "G" + Pole(3)
                    String lineNumStr = String.format("%02d", lineNumber);
                    String branchNumStr = String.format("%03d", branchNumber);
                    String poleNumStr = String.format("%03d", poleNumber);
                    poleId = "DZ" + lineNumStr + branchNumStr + "G" + poleNumStr;
                } else {
                    // Format: DZ + Line(2) + "G" + Pole(3)
                    // Example: DZ01G001 (Line 01, Pole 001)
                    String lineNumStr = String.format("%02d", lineNumber);
                    String poleNumStr = String.format("%03d", poleNumber);
                    poleId = "DZ" + lineNumStr + "G" + poleNumStr;
                }

                PoleTower pole = new PoleTower();
                pole.setName(name);
                pole.setLatitude(lat);
                pole.setLongitude(lng);
                pole.setPoleNumber(poleNumber);
                pole.setPoleType(poleType);
                pole.setLineNumber(lineNumber);
                pole.setBranchNumber(branchNumber);
                pole.setSubBranchNumber(subBranchNumber);
                pole.setPoleId(poleId);

                poles.add(pole);
            }

            Log.d(TAG, "Loaded test data: " + poles.size() + " poles");
            // The poles list keeps the order of the file's array; nothing is sorted or
            // deduplicated here.
            return new TestData(transformer, poles);

        } catch (IOException | JSONException e) {
            Log.e(TAG, "Error loading test data", e);
            return null;
        }
    }

    /**
     * A plain holder with public mutable fields; it stores the given list reference as it is.
     */
    public static class TestData {
        public PoleTower transformer;
        public List<PoleTower> poles;

        public TestData(PoleTower transformer, List<PoleTower> poles) {
            this.transformer = transformer;
            this.poles = poles;
        }
    }
}
