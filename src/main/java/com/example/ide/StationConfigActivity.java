/*
 * A three-step setup screen that records a transformer's GPS position, a station name and an
 * outgoing line count of 1 to 4 into a new ProjectData, then saves it through DataCacheManager and
 * hands over to ChooseLocationModeActivity. Three step layouts are shown one at a time: a
 * successful fix hides step 1 and shows step 2, and a non-empty name hides step 2 and shows step
 * 3. Location results arrive through the LocationManagerHelper callback and are moved onto the UI
 * thread before views change. The lifecycle methods stop location updates and close the loading
 * dialog whenever the screen leaves the foreground.
 */
package com.example.ide;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;
import com.example.ide.utils.LocationManagerHelper;

public class StationConfigActivity extends AppCompatActivity {
    
    private static final String TAG = "StationConfigActivity";
    
    private EditText etStationName;
    private LinearLayout layoutStep1, layoutStep2, layoutStep3;
    private Button btnConfirmTransformer, btnConfirmStationName, btnConfirmLineCount;
    private Button btnLine1, btnLine2, btnLine3, btnLine4;
    private TextView tvTransformerLocation;
        
    
    /**
     * Both stay 0.0 until onLocationReady fires, and are written to projectData at the same
     * moment.
     */
    private double transformerLatitude = 0.0;
    private double transformerLongitude = 0.0;
    private int selectedLineCount = 0;        // 选择的出线数量
    
    // 定位辅助类和数据缓存管理器
    private LocationManagerHelper locationHelper;
    private DataCacheManager cacheManager;    // 数据缓存管理器
    private AlertDialog loadingDialog;        // 加载对话框
    private TextView tvLoadingAccuracy;       // 加载对话框中的精度文本
    
    /**
     * Built fresh in onCreate, filled in by each step, and saved only when the line count is
     * confirmed.
     */
    private ProjectData projectData;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "StationConfigActivity onCreate");
        setContentView(R.layout.activity_station_config);
        
        cacheManager = new DataCacheManager(this);
        
        locationHelper = new LocationManagerHelper(this);
        
        // getStringExtra returns null when the caller passed no "user_name" extra, and that null
        // is stored as is.
        String userName = getIntent().getStringExtra("user_name");
        Log.d(TAG, "userName: " + userName);
        
        // 存储用户名，启动时不加载缓存
        projectData = new ProjectData();
        projectData.setPowerSupplyStation("");  // 设置默认供电台区为空字符串
        projectData.setUserName(userName);
        
        initViews();
        setupListeners();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "StationConfigActivity onResume");
        if (locationHelper != null) {
            Log.d(TAG, "Location service active - app is in foreground");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "StationConfigActivity onPause");
        // 生命周期感知：应用进入后台时，停止位置定位，节省资源
        if (locationHelper != null) {
            // The loading dialog is also closed, so a fix that was in progress is dropped and the
            // user has to tap the transformer button again after returning.
            locationHelper.stopLocationUpdates();
            Log.d(TAG, "Location service stopped - app is in background");
            hideLoadingDialog();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "StationConfigActivity onStop");
        // 生命周期感知：应用完全停止时，确保定位服务停止
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "StationConfigActivity onDestroy");
        // 生命周期感知：应用销毁时，确保定位服务停止
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        hideLoadingDialog();
    }
    
    private void initViews() {
        layoutStep1 = findViewById(R.id.layout_step1);
        layoutStep2 = findViewById(R.id.layout_step2);
        layoutStep3 = findViewById(R.id.layout_step3);
        
        btnConfirmTransformer = findViewById(R.id.btn_confirm_transformer);
        btnConfirmStationName = findViewById(R.id.btn_confirm_station_name);
        btnConfirmLineCount = findViewById(R.id.btn_confirm_line_count);
        
        btnLine1 = findViewById(R.id.btn_line_1);
        btnLine2 = findViewById(R.id.btn_line_2);
        btnLine3 = findViewById(R.id.btn_line_3);
        btnLine4 = findViewById(R.id.btn_line_4);
        
        etStationName = findViewById(R.id.et_station_name);
        tvTransformerLocation = findViewById(R.id.tv_transformer_location);

    }
    
    private void setupListeners() {
        // 第1步：定位变压器（使用AlertDialog显示加载对话框）
        btnConfirmTransformer.setOnClickListener(v -> {
            // Checked before the dialog is shown, so a disabled location service never leaves a
            // non-cancelable dialog on screen.
            if (!locationHelper.isLocationEnabled()) {
                Toast.makeText(this, "请开启定位服务", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 显示加载对话框（带精度实时显示）
            showLoadingDialog();
            
            // 使用高精度定位获取变压器GPS坐标
            locationHelper.setAccuracyCallback(new LocationManagerHelper.AccuracyCallback() {
                @Override
                public void onAccuracyUpdate(float accuracy) {
                    // The callback may arrive off the main thread, and the view may be null if the
                    // dialog was never inflated, hence the post and the null check. For example,
                    // an accuracy of 4.26 is shown as "4.3米".
                    runOnUiThread(() -> {
                        if (tvLoadingAccuracy != null) {
                            tvLoadingAccuracy.setText(String.format("当前精度: %.1f米", accuracy));
                        }
                    });
                }
                
                @Override
                public void onLocationReady(double latitude, double longitude, float accuracy) {
                    runOnUiThread(() -> {
                        // 隐藏加载对话框
                        hideLoadingDialog();
                        
                        transformerLatitude = latitude;
                        transformerLongitude = longitude;
                        
                        // 保存到projectData
                        projectData.setTransformerLatitude(latitude);
                        projectData.setTransformerLongitude(longitude);
                        
                        // 显示位置信息
                        tvTransformerLocation.setText(String.format("纬度: %.6f°\n经度: %.6f°", 
                            latitude, longitude));
                        
                        // Step 1 is only hidden after a fix arrives. On timeout it stays visible,
                        // so the user can retry.
                        layoutStep1.setVisibility(View.GONE);
                        layoutStep2.setVisibility(View.VISIBLE);
                        Toast.makeText(StationConfigActivity.this, 
                            "变压器位置已记录，精度: " + String.format("%.1f米", accuracy), 
                            Toast.LENGTH_SHORT).show();
                    });
                }
                
                @Override
                public void onTimeout() {
                    runOnUiThread(() -> {
                        hideLoadingDialog();
                        Toast.makeText(StationConfigActivity.this, 
                            "定位超时，请检查GPS信号", 
                            Toast.LENGTH_LONG).show();
                    });
                }
            });
            
            // 开始高精度定位
            locationHelper.getHighAccuracyLocation();
        });
        
        // 第2步：确认台区名称
        btnConfirmStationName.setOnClickListener(v -> {
            // trim() makes a name made only of spaces count as empty, so it is rejected and step 2
            // stays visible.
            String stationName = etStationName.getText().toString().trim();
            if (stationName.isEmpty()) {
                Toast.makeText(this, "请输入台区名称", Toast.LENGTH_SHORT).show();
                return;
            }
            projectData.setStationName(stationName);
            layoutStep2.setVisibility(View.GONE);
            layoutStep3.setVisibility(View.VISIBLE);
        });
        
        // 第3步：选择出线数量
        View.OnClickListener lineClickListener = v -> {
            // Every button is cleared first, so only the tapped one looks selected even when the
            // user changes their choice.
            resetLineButtons();
            v.setSelected(true);
            updateLineButtonStyle((Button) v, true);
            
            // The identity comparison against the four fields maps the tapped view to a count of 1
            // to 4. Any other view would leave the previous value in place.
            if (v == btnLine1) {
                selectedLineCount = 1;
            } else if (v == btnLine2) {
                selectedLineCount = 2;
            } else if (v == btnLine3) {
                selectedLineCount = 3;
            } else if (v == btnLine4) {
                selectedLineCount = 4;
            }
            
            // Confirmation becomes usable only once a count is picked, but the confirm handler
            // still guards against the initial value of 0.
            btnConfirmLineCount.setEnabled(true);
            btnConfirmLineCount.setBackgroundResource(R.drawable.bg_button_primary);
            btnConfirmLineCount.setTextColor(getResources().getColor(android.R.color.white));
        };
        
        btnLine1.setOnClickListener(lineClickListener);
        btnLine2.setOnClickListener(lineClickListener);
        btnLine3.setOnClickListener(lineClickListener);
        btnLine4.setOnClickListener(lineClickListener);
        
        btnConfirmLineCount.setOnClickListener(v -> {
            // Zero means no line button has been tapped since the screen opened.
            if (selectedLineCount == 0) {
                Toast.makeText(this, "请选择出线数量", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 保存出线数量到projectData
            projectData.setLineCount(selectedLineCount);
            
            // 自动保存数据
            cacheManager.saveProjectData(projectData);
            
            // 跳转到设置位置模式
            Intent intent = new Intent(this, ChooseLocationModeActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from the next screen does
            // not return to a half-filled wizard.
            finish();
        });
    }
    
    /**
     * Resets both the drawable and the selected flag of all four line buttons to the unselected
     * gray style.
     */
    private void resetLineButtons() {
        updateLineButtonStyle(btnLine1, false);
        updateLineButtonStyle(btnLine2, false);
        updateLineButtonStyle(btnLine3, false);
        updateLineButtonStyle(btnLine4, false);
        
        btnLine1.setSelected(false);
        btnLine2.setSelected(false);
        btnLine3.setSelected(false);
        btnLine4.setSelected(false);
    }
    

    
    /**
     * Selected buttons get the highlighted circle with white text, and the others get the gray
     * circle with black text.
     */
    private void updateLineButtonStyle(Button button, boolean isSelected) {
        if (isSelected) {
            button.setBackgroundResource(R.drawable.bg_circle_button_selected);
            button.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            button.setBackgroundResource(R.drawable.bg_circle_button_gray);
            button.setTextColor(getResources().getColor(android.R.color.black));
        }
    }
    
    /**
     * 显示加载对话框（带精度显示）
     */
    private void showLoadingDialog() {
        // A new dialog and a new accuracy view are created on each call, so tvLoadingAccuracy
        // always points at the dialog currently shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        tvLoadingAccuracy = dialogView.findViewById(R.id.tv_accuracy);
        builder.setView(dialogView);
        // The user cannot dismiss the dialog with Back. It closes only through hideLoadingDialog,
        // which is called on a fix, on a timeout, in onPause and in onDestroy.
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();
    }
    
    /**
     * 隐藏加载对话框
     */
    private void hideLoadingDialog() {
        // Safe to call repeatedly or before any dialog exists: the null check covers the case
        // where no dialog was ever shown, and isShowing skips a dialog that is already dismissed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
    
}
