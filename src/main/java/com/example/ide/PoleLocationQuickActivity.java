package com.example.ide;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.ide.model.LineInfo;
import com.example.ide.model.PoleTower;
import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;
import com.example.ide.utils.JsonExportManager;
import com.example.ide.utils.LocationManagerHelper;
import com.example.ide.view.TopologyQuickView;

import java.util.ArrayList;
import java.util.List;

public class PoleLocationQuickActivity extends AppCompatActivity {
    private static final String TAG = "PoleLocationQuickActivity";
    
    // UI组件
    private TextView tvPoleCount;
    private TextView tvStationName;
    private TopologyQuickView topologyQuickView;
    private Button btnLocatePole;
    private Button btnBack;
    private Button btnExportAll;
    
    // 对话框组件
    private AlertDialog loadingDialog;
    /**
     * Accuracy label inside the loading dialog; it is reassigned each time showLoadingDialog
     * inflates a new layout, and the accuracy callback writes to it.
     */
    private TextView tvLoadingAccuracy;
    
    // 管理工具
    private DataCacheManager cacheManager;
    private LocationManagerHelper locationHelper;
    /**
     * Holds the poles the user works on; every save, back-out and export writes to this object.
     */
    private ProjectData projectData;
    
    // 数据
    private PoleTower currentPole;
    private int currentPoleNumber = 0;
    private List<PoleTower> allPoles = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pole_location_quick);
        
        Log.d(TAG, "PoleLocationQuickActivity onCreate");
        
        // 初始化管理器
        cacheManager = new DataCacheManager(this);
        locationHelper = new LocationManagerHelper(this);
        
        // 加载项目数据
        projectData = (ProjectData) getIntent().getSerializableExtra("project_data");
        if (projectData == null) {
            projectData = cacheManager.getProjectData();
        }
        
        if (projectData == null) {
            Log.e(TAG, "projectData is null, cannot proceed");
            Toast.makeText(this, "项目数据加载失败，请重新开始", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        // 续作时接上第一条线路已有的杆塔，编号、计数、回退和导出都从这里继续
        if (!projectData.getLines().isEmpty()) {
            // This is a separate list holding the same PoleTower objects, so later adds and
            // removes have to be done on both lists.
            allPoles.addAll(projectData.getLines().get(0).getPoles());
        }
        
        initViews();
        setupUI();
        setupListeners();
        updateTopologyView();
        updatePoleCount();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "PoleLocationQuickActivity onResume");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "PoleLocationQuickActivity onPause");
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
            hideLoadingDialog();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "PoleLocationQuickActivity onStop");
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "PoleLocationQuickActivity onDestroy");
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        // This runs even when locationHelper is null; hideLoadingDialog checks for itself whether
        // a dialog is showing.
        hideLoadingDialog();
    }
    
    private void initViews() {
        tvPoleCount = findViewById(R.id.tv_pole_count);
        tvStationName = findViewById(R.id.tv_station_name);
        topologyQuickView = findViewById(R.id.topology_quick_view);
        btnLocatePole = findViewById(R.id.btn_locate_pole);
        btnBack = findViewById(R.id.btn_back);
        btnExportAll = findViewById(R.id.btn_export_all);
    }
    
    private void setupUI() {
        tvStationName.setText(projectData.getStationName());
    }
    
    private void setupListeners() {
        btnLocatePole.setOnClickListener(v -> {
            Log.d(TAG, "Locate pole button clicked");
            startLocatePole();
        });
        
        btnBack.setOnClickListener(v -> {
            Log.d(TAG, "Back button clicked");
            backToPreviousPole();
        });
        
        btnExportAll.setOnClickListener(v -> {
            Log.d(TAG, "Export button clicked");
            exportData();
        });
    }
    
    /**
     * Does nothing beyond a toast when location services are off, so no dialog is opened and no
     * callback is registered.
     */
    private void startLocatePole() {
        if (!locationHelper.isLocationEnabled()) {
            Toast.makeText(this, "请开启定位服务", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示Loading弹窗
        showLoadingDialog();
        
        // The callback is set before getHighAccuracyLocation is called, so the first update
        // already finds a listener; each click registers a fresh one.
        locationHelper.setAccuracyCallback(new LocationManagerHelper.AccuracyCallback() {
            @Override
            public void onAccuracyUpdate(float accuracy) {
                // Each callback body goes through runOnUiThread, so dialogs, views and toasts are
                // touched on the UI thread whichever thread the helper calls from.
                runOnUiThread(() -> {
                    if (tvLoadingAccuracy != null) {
                        tvLoadingAccuracy.setText(String.format("当前精度: %.1f米", accuracy));
                    }
                });
            }
            
            @Override
            public void onLocationReady(double latitude, double longitude, float accuracy) {
                runOnUiThread(() -> {
                    hideLoadingDialog();
                    
                    // 检查精度是否达标
                    if (accuracy <= 15.0f) {
                        // Qualified with the outer class because this anonymous method has the
                        // same name and parameters, so an unqualified call would recurse into
                        // itself.
                        PoleLocationQuickActivity.this.onLocationReady(latitude, longitude, accuracy);
                    } else {
                        Toast.makeText(PoleLocationQuickActivity.this, 
                                "精度不足，请到开阔地带重试", Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            @Override
            public void onTimeout() {
                runOnUiThread(() -> {
                    hideLoadingDialog();
                    Toast.makeText(PoleLocationQuickActivity.this, 
                            "定位超时，请检查GPS信号", Toast.LENGTH_LONG).show();
                });
            }
        });
        
        locationHelper.getHighAccuracyLocation();
    }

    private void onLocationReady(double latitude, double longitude, float accuracy) {
        Log.d(TAG, "onLocationReady: lat=" + latitude + ", lon=" + longitude);
        
        try {
            // 计算当前杆塔编号（基于已有杆塔数量）
            currentPoleNumber = allPoles.size() + 1;
            
            // 生成默认杆塔名称
            String poleName = generatePoleName();
            
            // 创建杆塔对象
            currentPole = new PoleTower();
            currentPole.setName(poleName);
            currentPole.setLatitude(latitude);
            currentPole.setLongitude(longitude);
            currentPole.setLineNumber(1);
            currentPole.setBranchNumber(0);
            currentPole.setSubBranchNumber(0);
            currentPole.setPoleNumber(currentPoleNumber);
            currentPole.setMainLine(true);

            Log.d(TAG, "Showing confirm dialog for pole: " + poleName);
            
            // 显示确认杆塔弹窗
            showConfirmPoleDialog(poleName, latitude, longitude, accuracy);
        } catch (Exception e) {
            Log.e(TAG, "Error in onLocationReady", e);
            Toast.makeText(this, "定位数据处理失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Pads the number to at least two digits: pole 4 of a station named S gives "S04号杆", and pole
     * 100 gives "S100号杆" with nothing cut off.
     */
    private String generatePoleName() {
        return String.format("%s%02d号杆", projectData.getStationName(), currentPoleNumber);
    }
    
    private void showConfirmPoleDialog(String poleName, double latitude, double longitude, float accuracy) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_pole, null);
        
        TextView tvPoleName = dialogView.findViewById(R.id.tv_pole_name);
        TextView tvPoleLocation = dialogView.findViewById(R.id.tv_pole_location);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        
        tvPoleName.setText(poleName);
        // Shows latitude and longitude to six decimals and accuracy to one decimal, e.g. 4.26 m
        // appears as 4.3.
        tvPoleLocation.setText(String.format(
                "纬度: %.6f°\n" +
                "经度: %.6f°\n" +
                "精度: %.1f米",
                latitude, longitude, accuracy
        ));
        
        AlertDialog dialog = builder.setView(dialogView).create();
        
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        
        // Only the confirm button moves the flow on to the attribute dialog; cancel only
        // dismisses, and currentPole stays unsaved until the next fix replaces it.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            
            // 显示属性采集弹窗
            showPoleAttributesDialog();
        });
        
        dialog.show();
    }
    
    private void showPoleAttributesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_pole_attributes, null);
        
        TextView tvPoleNameDisplay = dialogView.findViewById(R.id.tv_pole_name_display);
        Spinner spinnerPoleType = dialogView.findViewById(R.id.spinner_pole_type);
        Spinner spinnerPoleHeight = dialogView.findViewById(R.id.spinner_pole_height);
        Spinner spinnerWireType = dialogView.findViewById(R.id.spinner_wire_type);
        Spinner spinnerSmallDiameter = dialogView.findViewById(R.id.spinner_small_diameter);
        Spinner spinnerLargeDiameter = dialogView.findViewById(R.id.spinner_large_diameter);
        TextView tvLargeDiameterLabel = dialogView.findViewById(R.id.tv_large_diameter_label);
        LinearLayout layoutWireInfo = dialogView.findViewById(R.id.layout_wire_info);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel_attributes);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_attributes);
        
        // 设置杆塔名称
        tvPoleNameDisplay.setText(currentPole.getName());
        
        // 设置下拉框数据
        String[] poleTypes = {"直线杆", "耐张杆", "终端杆"};
        String[] poleHeights = {"12米", "10米", "15米", "18米"};
        String[] wireTypes = {"绝缘导线", "裸导线", "电缆"};
        String[] diameters = {"70", "120", "150", "240", "300"};
        
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, poleTypes);
        
        ArrayAdapter<String> heightAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, poleHeights);
        
        ArrayAdapter<String> wireAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, wireTypes);
        
        ArrayAdapter<String> diameterAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, diameters);
        
        spinnerPoleType.setAdapter(typeAdapter);
        spinnerPoleHeight.setAdapter(heightAdapter);
        spinnerWireType.setAdapter(wireAdapter);
        spinnerSmallDiameter.setAdapter(diameterAdapter);
        // The large-diameter spinner gets its own adapter instance over the same diameter values.
        spinnerLargeDiameter.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, diameters));
        
        // 监听杆塔类型选择
        spinnerPoleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index into poleTypes works because the spinner's adapter was built from this
                // same array in the same order.
                String selectedType = poleTypes[position];
                
                // 耐张杆或终端杆显示线径信息
                if (selectedType.equals("耐张杆") || selectedType.equals("终端杆")) {
                    layoutWireInfo.setVisibility(View.VISIBLE);
                    
                    // 终端杆只显示1个线径
                    if (selectedType.equals("终端杆")) {
                        tvLargeDiameterLabel.setVisibility(View.GONE);
                        spinnerLargeDiameter.setVisibility(View.GONE);
                    } else {
                        tvLargeDiameterLabel.setVisibility(View.VISIBLE);
                        spinnerLargeDiameter.setVisibility(View.VISIBLE);
                    }
                } else {
                    layoutWireInfo.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 不需要处理
            }
        });
        
        AlertDialog dialog = builder.setView(dialogView).create();
        
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        
        btnConfirm.setOnClickListener(v -> {
            // 保存属性
            String poleType = spinnerPoleType.getSelectedItem().toString();
            currentPole.setPoleType(poleType);
            currentPole.setPoleHeight(spinnerPoleHeight.getSelectedItem().toString());
            
            // Wire type and both diameters are written only for tension and terminal poles; a
            // straight pole keeps whatever wire values PoleTower starts with.
            if (poleType.equals("耐张杆") || poleType.equals("终端杆")) {
                currentPole.setWireType(spinnerWireType.getSelectedItem().toString());
                currentPole.setSmallSideDiameter(spinnerSmallDiameter.getSelectedItem().toString());
                currentPole.setLargeSideDiameter(spinnerLargeDiameter.getSelectedItem().toString());
            }
            
            // 保存杆塔数据
            savePole(currentPole);
            
            dialog.dismiss();
            
            // 显示继续定位弹窗
            showContinueDialog();
        });
        
        dialog.show();
    }
    
    private void savePole(PoleTower pole) {
        // 添加到列表
        allPoles.add(pole);
        
        // 确保有线路对象
        if (projectData.getLines().isEmpty()) {
            LineInfo line = new LineInfo(1);
            line.setLineName("快速定位线路");
            projectData.addLine(line);
        }
        
        // 添加到项目数据
        LineInfo line = projectData.getLines().get(0);
        line.addPole(pole);
        
        // 保存到缓存
        cacheManager.saveProjectData(projectData);
        
        // 更新UI
        updatePoleCount();
        updateTopologyView();
    }
    
    /**
     * Builds a transformer node, numbered 0 and placed at the project's transformer coordinates,
     * on every refresh, then passes it together with allPoles to the topology view.
     */
    private void updateTopologyView() {
        // 创建变压器对象
        PoleTower transformer = new PoleTower();
        transformer.setName(projectData.getStationName() + "变压器");
        transformer.setLatitude(projectData.getTransformerLatitude());
        transformer.setLongitude(projectData.getTransformerLongitude());
        transformer.setTransformer(true);
        transformer.setPoleNumber(0);

        // 设置变压器和杆塔列表
        topologyQuickView.setTransformer(transformer);
        topologyQuickView.setPoles(allPoles);
    }
    
    private void updatePoleCount() {
        tvPoleCount.setText(String.valueOf(allPoles.size()));
    }
    
    /**
     * Only an acknowledgement: confirming just closes it, and the next pole starts when the locate
     * button is pressed again.
     */
    private void showContinueDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_continue_location, null);
        
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm_continue);
        
        AlertDialog dialog = builder.setView(dialogView).create();
        
        btnConfirm.setOnClickListener(v -> dialog.dismiss());
        
        dialog.show();
    }
    
    /**
     * Asks for confirmation first; on confirm it drops the last pole from both lists, rewrites the
     * cache and refreshes the count and topology view.
     */
    private void backToPreviousPole() {
        if (allPoles.isEmpty()) {
            Toast.makeText(this, "没有可回退的杆塔", Toast.LENGTH_SHORT).show();
            return;
        }
        
        new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle("确认回退")
                .setMessage("确定要回退最后一个杆塔吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    // Safe to index here because the empty check ran before the dialog opened and
                    // only this handler removes from the list.
                    PoleTower removedPole = allPoles.remove(allPoles.size() - 1);
                    
                    // 从项目数据中移除
                    if (!projectData.getLines().isEmpty()) {
                        LineInfo line = projectData.getLines().get(0);
                        if (!line.getPoles().isEmpty()) {
                            line.getPoles().remove(line.getPoles().size() - 1);
                        }
                    }
                    
                    // 保存到缓存
                    cacheManager.saveProjectData(projectData);
                    
                    updatePoleCount();
                    updateTopologyView();
                    
                    Toast.makeText(this, "已回退: " + removedPole.getName(), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }
    
    /**
     * Refuses to export with no poles; otherwise it marks the project completed, stamps IDs,
     * copies the JSON to the clipboard and clears the cache before showing the success dialog.
     */
    private void exportData() {
        if (allPoles.isEmpty()) {
            Toast.makeText(this, "没有可导出的杆塔数据", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 标记完成
        projectData.setCompleted(true);
        
        // 为所有杆塔生成ID
        for (LineInfo line : projectData.getLines()) {
            for (PoleTower pole : line.getPoles()) {
                String poleId = "DZ" + String.format("%02d", pole.getLineNumber()) + 
                        "G" + String.format("%03d", pole.getPoleNumber());
                pole.setPoleId(poleId);
            }
        }
        
        // 导出JSON
        String json = JsonExportManager.exportToJson(projectData);
        JsonExportManager.copyToClipboard(this, json);
        
        // 清空缓存数据
        cacheManager.clearProjectData();
        
        // 显示导出成功弹窗
        showExportSuccessDialog();
    }
    
    private void showExportSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_export_success, null);
        
        Button btnIKnow = dialogView.findViewById(R.id.btn_i_know);
        
        AlertDialog dialog = builder.setView(dialogView).create();
        
        btnIKnow.setOnClickListener(v -> {
            dialog.dismiss();
            // 跳转到主界面
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with finish() means pressing back from MainActivity does not
            // return to this finished survey.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        
        dialog.show();
    }
    
    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_loading, null);
        
        tvLoadingAccuracy = dialogView.findViewById(R.id.tv_accuracy);
        
        builder.setView(dialogView);
        // Not cancelable, so the dialog closes only through a location callback or the lifecycle
        // methods that call hideLoadingDialog.
        builder.setCancelable(false);
        
        loadingDialog = builder.create();
        loadingDialog.show();
    }
    
    private void hideLoadingDialog() {
        // The isShowing check makes repeated calls harmless, as happens when onPause and onDestroy
        // both hide the dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
