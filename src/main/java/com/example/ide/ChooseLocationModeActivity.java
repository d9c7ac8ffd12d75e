/*
 * Lets the user pick between a quick and a detailed pole-location flow, using the project data
 * loaded from the local cache. onCreate loads that data first and closes the screen if none is
 * cached, so the buttons are only wired when there is data to hand on. Each button forwards the
 * data as the "project_data" extra, starts the chosen screen and closes this one.
 */
package com.example.ide;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;

public class ChooseLocationModeActivity extends AppCompatActivity {
    private static final String TAG = "ChooseLocationModeActivity";
    private Button btnQuickLocation;
    private Button btnDetailedLocation;
    private DataCacheManager cacheManager;
    private ProjectData projectData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_location_mode);
        Log.d(TAG, "ChooseLocationModeActivity onCreate");

        cacheManager = new DataCacheManager(this);
        projectData = cacheManager.getProjectData();
        // Without cached project data the next screens would receive nothing, so the activity ends
        // before any views are bound or listeners set.
        if (projectData == null) {
            Log.e(TAG, "projectData is null, cannot proceed");
            finish();
            return;
        }

        initViews();
        setupListeners();
    }

    private void initViews() {
        btnQuickLocation = findViewById(R.id.btn_quick_location);
        btnDetailedLocation = findViewById(R.id.btn_detailed_location);
    }

    private void setupListeners() {
        btnQuickLocation.setOnClickListener(v -> {
            Log.d(TAG, "Quick location clicked");
            Intent intent = new Intent(
                    ChooseLocationModeActivity.this, PoleLocationQuickActivity.class);
            intent.putExtra("project_data", projectData);
            startActivity(intent);
            finish();
        });

        btnDetailedLocation.setOnClickListener(v -> {
            Log.d(TAG, "Detailed location clicked");
            Intent intent = new Intent(
                    ChooseLocationModeActivity.this, PoleLocationActivity.class);
            intent.putExtra("project_data", projectData);
            intent.putExtra("current_line", 1);
            intent.putExtra("is_main_line", true);
            startActivity(intent);
            // Finishing after the start keeps this chooser off the back stack, so Back from the
            // next screen does not return here.
            finish();
        });
    }
}
