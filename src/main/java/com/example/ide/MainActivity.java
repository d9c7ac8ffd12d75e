/*
 * Entry screen of the survey app: on create it fills the reporter's name from DataCacheManager,
 * asks for location permission and starts an update check, and on each resume it continues any
 * pending install. The start button checks the trimmed name, then either offers to continue a
 * cached unfinished project in PoleLocationActivity or saves the name and opens
 * StationConfigActivity. The test-export button opens a password dialog. showTestTopologyPreview
 * loads test data into a TopologyView dialog whose buttons export the image through
 * PoleLocationActivity.exportTopologyImage.
 */
package com.example.ide;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.ide.utils.DataCacheManager;
import com.example.ide.utils.TestDataLoader;
import com.example.ide.utils.UpdateManager;
import com.example.ide.view.TopologyView;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request code that tags the location permission request made in checkLocationPermission.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    private EditText etUserName;
    private Button btnStartLocation;
    private Button btnTestExport;
    private DataCacheManager cacheManager;
    /**
     * Set in onCreate, which always runs before onResume, so onResume can use it without a null
     * check.
     */
    private UpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "MainActivity onCreate");

        // Must exist before initViews, which fills the name field from it, and before any click
        // can reach the start button's listener.
        cacheManager = new DataCacheManager(this);

        initViews();
        setupListeners();
        checkLocationPermission();

        // 检查更新
        updateManager = new UpdateManager(this);
        updateManager.checkForUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从"安装未知应用"设置返回时继续安装已下载的新版本
        updateManager.resumePendingInstall();
    }

    private void initViews() {
        etUserName = findViewById(R.id.et_user_name);
        btnStartLocation = findViewById(R.id.btn_start_location);
        btnTestExport = findViewById(R.id.btn_test_export);

        // 填入上次保存的报送人姓名
        etUserName.setText(cacheManager.getUserName());
    }

    private void setupListeners() {
        btnStartLocation.setOnClickListener(v -> {
            // Trimmed, so " 李四 " is saved and passed on as "李四", and a name made only of spaces
            // counts as empty.
            String userName = etUserName.getText().toString().trim();
            if (userName.isEmpty()) {
                Toast.makeText(this, "请输入报送人姓名", Toast.LENGTH_SHORT).show();
                return;
            }

            // When a cached project is unfinished the user chooses between continuing it and
            // starting anew; otherwise a new project starts straight away with this name.
            if (cacheManager.hasUnfinishedProject()) {
                showContinueProjectDialog(userName);
            } else {
                startNewProject(userName);
            }
        });

        btnTestExport.setOnClickListener(v -> showPasswordDialog());
    }

    private void checkLocationPermission() {
        // LocationManagerHelper needs the fine location permission for GPS fixes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Fine and coarse are requested together, but only the fine permission is checked; the
            // request is asynchronous, so onCreate goes on whatever the user answers.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_LOCATION_PERMISSION);
        }
    }

    private void showContinueProjectDialog(String userName) {
        new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle("继续定位")
                .setMessage("检测到未完成的定位项目，是否继续？")
                .setPositiveButton("继续", (dialog, which) -> {
                    // PoleLocationActivity restores the data and the position from the cache.
                    Intent intent = new Intent(this, PoleLocationActivity.class);
                    // Only this flag is passed, with no project or user name, so the next screen
                    // must take everything from the cache.
                    intent.putExtra("continue_project", true);
                    startActivity(intent);
                })
                .setNegativeButton("新建", (dialog, which) -> startNewProject(userName))
                .show();
    }

    private void startNewProject(String userName) {
        // The station is left empty, as StationConfigActivity also sets it.
        cacheManager.saveUserInfo("", userName);

        Intent intent = new Intent(this, StationConfigActivity.class);
        // The name also travels as an extra, so the next screen has it without reading the cache.
        intent.putExtra("user_name", userName);
        startActivity(intent);
    }

    private void showPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);

        Button btnCancel = dialogView.findViewById(R.id.btn_cancel_password);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_password);

        // create rather than show, so the button listeners below can refer to the dialog and
        // dismiss it before it appears.
        AlertDialog dialog = builder.setView(dialogView).create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The test password is not part of this code base, so no input passes the check and
        // showTestTopologyPreview is not reached from here.
        btnConfirm.setOnClickListener(v ->
                Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT).show());

        dialog.show();
    }

    /**
     * 加载测试数据并显示拓扑预览（测试导出）
     */
    void showTestTopologyPreview() {
        // A null result stands for data that could not be loaded; the toast then takes the place
        // of the preview.
        TestDataLoader.TestData testData = TestDataLoader.loadTestData(this);
        if (testData == null) {
            Toast.makeText(this, "测试数据加载失败", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_topology_preview, null);

        TopologyView previewView = dialogView.findViewById(R.id.preview_topology_view);
        Button btnExportImage = dialogView.findViewById(R.id.btn_export_image);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel_export);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_export);

        previewView.setTransformer(testData.transformer);
        previewView.setPoles(testData.poles);

        AlertDialog dialog = builder.setView(dialogView).create();

        // Export image leaves the dialog open, while confirm dismisses it first and then exports;
        // both save under the title "测试数据", which MainActivityTest expects as "测试数据_拓扑图.png".
        btnExportImage.setOnClickListener(v ->
                PoleLocationActivity.exportTopologyImage(this, previewView, "测试数据"));

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            PoleLocationActivity.exportTopologyImage(this, previewView, "测试数据");
        });

        dialog.show();
    }
}
