/*
 * Guides the user through recording the GPS position of each pole in a transformer area, one line
 * at a time, then branch by branch and sub-branch by sub-branch, and finally exports the result.
 * The current place in that hierarchy lives in currentLineNumber, currentBranchNumber,
 * currentSubBranchNumber, isMainLine and isSubBranch. Lookup, naming, numbering and save methods
 * read these fields to pick the target pole list. A pole goes through a chain of dialogs:
 * startLocatePole waits for a fix, onLocationReady numbers and names it, the confirm and attribute
 * dialogs fill it in, and savePole stores it and caches the project and position through
 * DataCacheManager. The line-complete and terminal-pole dialogs move the position forward, the
 * back dialog removes poles or whole segments, and the preview dialog assigns pole IDs, saves a
 * topology image and copies a JSON export to the clipboard.
 */
package com.example.ide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.ide.model.BranchInfo;
import com.example.ide.model.LineInfo;
import com.example.ide.model.PoleTower;
import com.example.ide.model.ProjectData;
import com.example.ide.model.SubBranchInfo;
import com.example.ide.utils.DataCacheManager;
import com.example.ide.utils.JsonExportManager;
import com.example.ide.utils.LocationManagerHelper;
import com.example.ide.view.TopologyView;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns projectData for its whole lifetime. Dialogs are built fresh on each use and change the
 * shared model objects in place, so the next lookup sees any change without reloading.
 */
public class PoleLocationActivity extends AppCompatActivity {

    private static final String TAG = "PoleLocationActivity";
    
    private TextView tvCurrentLineBranch;
    private TextView tvPoleCount;
    /**
     * Shows the current line number over the total line count, e.g. 2/5.
     */
    private TextView tvCurrentLine;
    private TopologyView topologyView;
    private Button btnBack;
    private Button btnLocatePole;
    private Button btnLineComplete;
    private Button btnExportAll;
    
    /**
     * Non-cancelable dialog shown while a fix is awaited. Each showLoadingDialog call replaces it,
     * and hideLoadingDialog dismisses it; onPause and onDestroy also call hideLoadingDialog.
     */
    private AlertDialog loadingDialog;
    /**
     * Text view inside the newest loading dialog, rewritten by the accuracy callback; null until
     * the first locate.
     */
    private TextView tvLoadingAccuracy;
    
    /**
     * Whole project tree of lines, branches, sub-branches and poles; dialogs edit it in place and
     * then write it through cacheManager.saveProjectData.
     */
    private ProjectData projectData;
    private DataCacheManager cacheManager;
    private LocationManagerHelper locationHelper;
    
    // 当前状态
    private int currentLineNumber = 1;
    private int currentBranchNumber = 0; // 0表示主线
    private int currentSubBranchNumber = 0; // 0表示主分支/次分支主线
    /**
     * True while recording the outgoing line itself; when false, isSubBranch decides between a
     * branch and one of its sub-branches.
     */
    private boolean isMainLine = true;
    private boolean isSubBranch = false; // 是否是次分支线
    /**
     * Number the next pole receives, set in onLocationReady to the current segment's pole count
     * plus one.
     */
    private int currentPoleNumber = 0;
    /**
     * Pole under construction: created in onLocationReady, given attributes in
     * showPoleAttributesDialog and stored by savePole. Cancelling either dialog leaves it unsaved,
     * and the next fix replaces it.
     */
    private PoleTower currentPole;
    
    // 所有杆塔列表（用于拓扑图显示）
    private List<PoleTower> allPoles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pole_location);

        Log.d(TAG, "PoleLocationActivity onCreate");

        // Both helpers are created before any data is loaded because the cache feeds both the
        // continue path and the fallback path below.
        cacheManager = new DataCacheManager(this);
        locationHelper = new LocationManagerHelper(this);

        // 初始化数据（正常流程或继续标记）
        boolean continueProject = getIntent().getBooleanExtra("continue_project", false);
        Log.d(TAG, "continueProject: " + continueProject);
        
        // Three sources, in order: the cache when continuing, the intent's serialized project with
        // its own position extras, or the cache again when the intent has no project. If the
        // fallback cache is empty too, the position stays at its field defaults and the null check
        // below closes the screen.
        if (continueProject) {
            // 继续标记流程
            projectData = cacheManager.getProjectData();
            currentLineNumber = cacheManager.getCurrentLine();
            currentBranchNumber = cacheManager.getCurrentBranch();
            currentSubBranchNumber = cacheManager.getCurrentSubBranch();
            isMainLine = cacheManager.isMainLine();
            isSubBranch = cacheManager.isSubBranch();
            Log.d(TAG, "Loaded from cache - Line: " + currentLineNumber + ", Branch: " + currentBranchNumber + ", SubBranch: " + currentSubBranchNumber);
        } else {
            // 正常流程：从Intent获取数据
            projectData = (ProjectData) getIntent().getSerializableExtra("project_data");
            
            // 如果从Intent获取失败，尝试从缓存加载
            if (projectData == null) {
                Log.w(TAG, "projectData from Intent is null, trying to load from cache");
                projectData = cacheManager.getProjectData();
                if (projectData != null) {
                    // 恢复状态
                    currentLineNumber = cacheManager.getCurrentLine();
                    currentBranchNumber = cacheManager.getCurrentBranch();
                    currentSubBranchNumber = cacheManager.getCurrentSubBranch();
                    isMainLine = cacheManager.isMainLine();
                    isSubBranch = cacheManager.isSubBranch();
                    Log.d(TAG, "Loaded from cache as fallback - Line: " + currentLineNumber);
                }
            } else {
                // 从Intent正常获取
                currentLineNumber = getIntent().getIntExtra("current_line", 1);
                currentBranchNumber = getIntent().getIntExtra("current_branch", 0);
                currentSubBranchNumber = getIntent().getIntExtra("current_sub_branch", 0);
                isMainLine = getIntent().getBooleanExtra("is_main_line", true);
                isSubBranch = getIntent().getBooleanExtra("is_sub_branch", false);
            }
            Log.d(TAG, "Loaded from intent - Line: " + currentLineNumber + ", hasProjectData: " + (projectData != null));
        }
        
        // 确保projectData不为null
        if (projectData == null) {
            Log.e(TAG, "projectData is still null, cannot proceed");
            Toast.makeText(this, "项目数据加载失败，请重新开始", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Views must be bound before setupUI and the listeners touch them.
        initViews();
        setupUI();
        setupListeners();

        // 检查当前线路是否需要输入名字
        LineInfo currentLine = projectData.getCurrentLine(currentLineNumber);
        // A current line that exists and has a name means work is resuming, so the diagram is
        // drawn at once. A missing or unnamed line first asks for a name, and confirming that
        // dialog draws the diagram.
        if (currentLine != null && currentLine.getLineName() != null) {
            Log.d(TAG, "Updating topology view");
            updateTopologyView();
        } else {
            Log.d(TAG, "Showing line name dialog");
            showLineNameDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "PoleLocationActivity onResume");
        
        // 页面恢复时记录定位服务状态
        if (locationHelper != null) {
            // 这里只记录日志
            Log.d(TAG, "Location service active - app is in foreground");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "PoleLocationActivity onPause");
        
        // 页面切换到后台时，关闭定位服务
        if (locationHelper != null) {
            // Stopping updates on pause ends any locate in progress, so the non-cancelable loading
            // dialog is closed with it. The user starts a new locate after returning.
            locationHelper.stopLocationUpdates();
            Log.d(TAG, "Location service stopped - app is in background");
            hideLoadingDialog();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "PoleLocationActivity onStop");
        
        // 确保定位已关闭
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "PoleLocationActivity onDestroy");
        
        // 销毁时关闭定位服务
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        
        // hideLoadingDialog checks for a null or hidden dialog itself, so this does nothing when
        // no locate was ever started.
        hideLoadingDialog();
    }

    private void initViews() {
        tvCurrentLineBranch = findViewById(R.id.tv_current_line_branch);
        tvPoleCount = findViewById(R.id.tv_pole_count);
        tvCurrentLine = findViewById(R.id.tv_current_line);
        topologyView = findViewById(R.id.topology_view);
        btnBack = findViewById(R.id.btn_back);
        btnLocatePole = findViewById(R.id.btn_locate_pole);
        btnLineComplete = findViewById(R.id.btn_line_complete);
        btnExportAll = findViewById(R.id.btn_export_all);
    }

    /**
     * Fills the header and pole count from projectData once after binding; later refreshes call
     * the two update methods directly.
     */
    private void setupUI() {
        updateLineBranchDisplay();
        updatePoleCount();
    }

    /**
     * Builds the header from the current position. Main line: station, then line name. Branch:
     * station, line name and branch name. Sub-branch adds the sub-branch name. Empty names become
     * fixed placeholder words. Branch and sub-branch names come from the first entry in the
     * current line whose number matches.
     */
    private void updateLineBranchDisplay() {
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        String lineName = "";
        if (line != null && line.getLineName() != null) {
            lineName = line.getLineName();
        }

        String displayText;
        if (isMainLine) {
            displayText = String.format("%s - %s",
                    projectData.getStationName(),
                    lineName.isEmpty() ? "未命名" : lineName);
        } else {
            if (isSubBranch) {
                // 次分支线格式：台区名称-XX号出线名称-XX分支线名称-XX次分支线名称
                String branchName = "";
                String subBranchName = "";
                // Unlike the line name above, the branch path reads line.getBranches() directly,
                // so it expects the current line to exist whenever isMainLine is false.
                for (BranchInfo branch : line.getBranches()) {
                    if (branch.getBranchNumber() == currentBranchNumber) {
                        branchName = branch.getBranchName();
                        // 查找次分支线
                        for (SubBranchInfo subBranch : branch.getSubBranches()) {
                            if (subBranch.getSubBranchNumber() == currentSubBranchNumber) {
                                subBranchName = subBranch.getSubBranchName();
                                break;
                            }
                        }
                        break;
                    }
                }
                displayText = String.format("%s - %s-%s-%s",
                        projectData.getStationName(),
                        lineName.isEmpty() ? "未命名" : lineName,
                        branchName.isEmpty() ? "分支线" : branchName,
                        subBranchName.isEmpty() ? "次分支线" : subBranchName);
            } else {
                // 分支线格式：台区名称-XX号出线名称-XX分支线名称
                String branchName = "";
                for (BranchInfo branch : line.getBranches()) {
                    if (branch.getBranchNumber() == currentBranchNumber) {
                        branchName = branch.getBranchName();
                        break;
                    }
                }
                displayText = String.format("%s - %s-%s",
                        projectData.getStationName(),
                        lineName.isEmpty() ? "未命名" : lineName,
                        branchName.isEmpty() ? "分支线" : branchName);
            }
        }

        tvCurrentLineBranch.setText(displayText);

        tvCurrentLine.setText(String.format("%d/%d", currentLineNumber, projectData.getLineCount()));
    }

    private void updatePoleCount() {
        int count = getTotalPoleCount();
        tvPoleCount.setText(String.valueOf(count));
    }

    /**
     * Counts poles across the whole project, not just the current line: each line's main poles
     * plus those of each branch and each sub-branch. E.g. one line with 4 main poles, a branch of
     * 3 and a sub-branch of 2 under it gives 9.
     */
    private int getTotalPoleCount() {
        int count = 0;
        
        // 遍历所有线路
        for (LineInfo line : projectData.getLines()) {
            // 主线杆塔
            count += line.getPoles().size();
            
            // 所有分支线杆塔
            for (BranchInfo branch : line.getBranches()) {
                count += branch.getPoles().size();
                
                // 所有次分支线杆塔
                for (SubBranchInfo subBranch : branch.getSubBranches()) {
                    count += subBranch.getPoles().size();
                }
            }
        }
        
        return count;
    }

    /**
     * Back opens the two-level undo dialog, locate starts a GPS fix, line-complete opens the
     * navigation dialog, and export opens the topology preview.
     */
    private void setupListeners() {
        btnBack.setOnClickListener(v -> {
            showBackDialog();
        });

        btnLocatePole.setOnClickListener(v -> {
            Log.d(TAG, "Locate pole button clicked");
            startLocatePole();
        });

        btnLineComplete.setOnClickListener(v -> {
            showLineCompleteDialog();
        });

        btnExportAll.setOnClickListener(v -> {
            showTopologyPreview();
        });
    }

    /**
     * Offers two undo levels: drop the last pole of the current segment, or, after a second
     * confirmation, discard the segment and enter its name again.
     */
    private void showBackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_back_operation, null);

        Button btnBackPreviousPole = view.findViewById(R.id.btn_back_previous_pole);
        Button btnBackLine = view.findViewById(R.id.btn_back_line);

        AlertDialog dialog = builder.setView(view).create();

        btnBackPreviousPole.setOnClickListener(v -> {
            dialog.dismiss();
            backToPreviousPole();
        });

        btnBackLine.setOnClickListener(v -> {
            dialog.dismiss();
            showConfirmBackLineDialog();
        });

        dialog.show();
    }

    private void showConfirmBackLineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_confirm_back_line, null);

        Button btnCancelBack = view.findViewById(R.id.btn_cancel_back);
        Button btnConfirmBack = view.findViewById(R.id.btn_confirm_back);

        AlertDialog dialog = builder.setView(view).create();

        btnCancelBack.setOnClickListener(v -> dialog.dismiss());

        btnConfirmBack.setOnClickListener(v -> {
            dialog.dismiss();
            backToLineNameInput();
        });

        dialog.show();
    }

    /**
     * Removes only the last pole of the current segment, chosen by the same main/branch/sub-branch
     * test as savePole. While the position is unchanged, this undoes the most recent savePole;
     * other segments are untouched.
     */
    private void backToPreviousPole() {
        // 回退到上一级杆塔的逻辑实现
        // 删除当前线路最后一个录入的杆塔
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        if (line != null) {
            boolean removed = false;
            
            if (isMainLine) {
                List<PoleTower> poles = line.getPoles();
                if (!poles.isEmpty()) {
                    // savePole appends, so the last index holds the most recent pole.
                    poles.remove(poles.size() - 1);
                    removed = true;
                }
            } else if (isSubBranch) {
                // Branch and sub-branch are found by number; the first match is used and both
                // loops stop there.
                for (BranchInfo branch : line.getBranches()) {
                    if (branch.getBranchNumber() == currentBranchNumber) {
                        for (SubBranchInfo subBranch : branch.getSubBranches()) {
                            if (subBranch.getSubBranchNumber() == currentSubBranchNumber) {
                                List<PoleTower> poles = subBranch.getPoles();
                                if (!poles.isEmpty()) {
                                    poles.remove(poles.size() - 1);
                                    removed = true;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                for (BranchInfo branch : line.getBranches()) {
                    if (branch.getBranchNumber() == currentBranchNumber) {
                        List<PoleTower> poles = branch.getPoles();
                        if (!poles.isEmpty()) {
                            poles.remove(poles.size() - 1);
                            removed = true;
                        }
                        break;
                    }
                }
            }
            
            // Saves and redraws only when something was removed. An empty segment, or a number
            // with no matching entry, just reports that nothing can be undone.
            if (removed) {
                cacheManager.saveProjectData(projectData);
                updatePoleCount();
                updateTopologyView();
                Toast.makeText(this, "已回退到上一级杆塔", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "当前线路没有杆塔可回退", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Undoes the current segment and reopens its name dialog. On the main line, the line's poles
     * and all its branches are dropped, but its name stays until the dialog overwrites it. A
     * sub-branch loses its poles but keeps its entry and name. A branch is removed entirely.
     */
    private void backToLineNameInput() {
        // 返回线路名录入界面
        // 清除当前线路的杆塔
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        if (line == null) {
            return;
        }
        if (isMainLine) {
            line.getPoles().clear();
            line.getBranches().clear();
        } else if (isSubBranch) {
            // 清除次分支线
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    for (SubBranchInfo subBranch : branch.getSubBranches()) {
                        if (subBranch.getSubBranchNumber() == currentSubBranchNumber) {
                            subBranch.getPoles().clear();
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            // 清除分支线
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    // Going back from a branch drops it with its poles and sub-branches: confirming
                    // the name dialog creates the branch again.
                    line.getBranches().remove(branch);
                    // Breaking right after the remove stops the for-each before its iterator steps
                    // over the changed list.
                    break;
                }
            }
        }
        
        // Saved before the dialog opens, so the cleared state is kept even if the dialog is then
        // cancelled.
        cacheManager.saveProjectData(projectData);
        updatePoleCount();
        updateTopologyView();
        showLineNameDialog();
    }

    private void showLineNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_line_name, null);

        TextView tvTitle = view.findViewById(R.id.tv_line_name_title);
        EditText etLineName = view.findViewById(R.id.et_line_name_input);
        Button btnConfirm = view.findViewById(R.id.btn_confirm_line_name_dialog);

        String title;
        if (isMainLine) {
            title = String.format("请填写%02d号出线名称", currentLineNumber);
            etLineName.setHint(String.format("例如：新建%02d号出线", currentLineNumber));
        } else {
            if (isSubBranch) {
                // 次分支线格式：请填写XX号出线的XX分支线的XX次分支线名称
                title = String.format("请填写%02d号出线的%02d分支线的%02d次分支线名称",
                        currentLineNumber, currentBranchNumber, currentSubBranchNumber);
                etLineName.setHint(String.format("例如：%02d次分支线", currentSubBranchNumber));
            } else {
                // 分支线格式：请填写XX号出线的XX分支线名称
                title = String.format("请填写%02d号出线的%02d分支线名称",
                        currentLineNumber, currentBranchNumber);
                etLineName.setHint(String.format("例如：%02d分支线", currentBranchNumber));
            }
        }

        tvTitle.setText(title);

        // Cancelable, so back or an outside tap reaches the cancel listener below, which is how
        // the user backs out of this step.
        AlertDialog dialog = builder.setView(view).setCancelable(true).create();

        btnConfirm.setOnClickListener(v -> {
            String lineName = etLineName.getText().toString().trim();
            // Blank or whitespace-only input keeps the dialog open with a prompt.
            if (lineName.isEmpty()) {
                Toast.makeText(this, "请输入线路名称", Toast.LENGTH_SHORT).show();
                return;
            }
            
            LineInfo line = projectData.getCurrentLine(currentLineNumber);
            // A line object is created the first time its name is confirmed.
            if (line == null) {
                line = new LineInfo(currentLineNumber);
                projectData.addLine(line);
            }
            
            if (isMainLine) {
                line.setLineName(lineName);
            } else if (isSubBranch) {
                // 保存次分支线名称
                for (BranchInfo branch : line.getBranches()) {
                    if (branch.getBranchNumber() == currentBranchNumber) {
                        for (SubBranchInfo subBranch : branch.getSubBranches()) {
                            if (subBranch.getSubBranchNumber() == currentSubBranchNumber) {
                                subBranch.setSubBranchName(lineName);
                                break;
                            }
                        }
                        break;
                    }
                }
            } else {
                // Unlike sub-branches, a branch entry is created only here, on confirm, with the
                // number startBranchLine picked as one past the highest existing number.
                BranchInfo branch = new BranchInfo(currentBranchNumber);
                branch.setBranchName(lineName);
                line.addBranch(branch);
            }
            
            // Saved before the header and diagram are refreshed, so the cache matches what is
            // shown.
            cacheManager.saveProjectData(projectData);
            updateLineBranchDisplay();
            updateTopologyView();
            dialog.dismiss();
        });

        // Cancel on the main line leaves the screen. Deeper down, it moves up one level: a
        // sub-branch returns to its branch, and a branch returns to the main line. The position is
        // then saved, and the line-complete dialog offers the next step. A sub-branch entry added
        // before the dialog keeps its default name.
        dialog.setOnCancelListener(d -> {
            if (isMainLine) {
                finish();
            } else {
                if (isSubBranch) {
                    // 从次分支线返回主分支
                    currentSubBranchNumber = 0;
                    isSubBranch = false;
                } else {
                    // 从分支线返回主线
                    currentBranchNumber = 0;
                    isMainLine = true;
                }
                saveCurrentState();
                showLineCompleteDialog();
            }
        });

        dialog.show();
    }

    /**
     * Starts a high-accuracy fix and shows the loading dialog until the helper reports ready or
     * timeout. With location services off, it stops at a toast and no dialog appears.
     */
    private void startLocatePole() {
        if (!locationHelper.isLocationEnabled()) {
            Toast.makeText(this, "请开启定位服务", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoadingDialog();

        locationHelper.setAccuracyCallback(new LocationManagerHelper.AccuracyCallback() {
            @Override
            public void onAccuracyUpdate(float accuracy) {
                // The callbacks post to the UI thread because they update views and dialogs.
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
                    // Only fixes within 15 metres create a pole. A coarser ready fix closes the
                    // loading dialog without creating a pole or showing a message.
                    if (accuracy <= 15) {
                        PoleLocationActivity.this.onLocationReady(latitude, longitude, accuracy);
                    }
                });
            }

            @Override
            public void onTimeout() {
                runOnUiThread(() -> {
                    hideLoadingDialog();
                    Toast.makeText(PoleLocationActivity.this, "定位超时，请检查GPS信号", Toast.LENGTH_LONG).show();
                });
            }
        });

        locationHelper.getHighAccuracyLocation();
    }

    /**
     * Numbers and names the pole and fills its position fields, then asks for confirmation;
     * nothing is stored yet. E.g. a branch holding 3 poles makes the next pole number 4; with no
     * current line the number is 1.
     */
    private void onLocationReady(double latitude, double longitude, float accuracy) {
        Log.d(TAG, "onLocationReady: lat=" + latitude + ", lon=" + longitude);
        
        try {
            // 计算当前杆号
            LineInfo line = projectData.getCurrentLine(currentLineNumber);
            if (line != null) {
                if (isMainLine) {
                    currentPoleNumber = line.getPoles().size() + 1;
                } else if (isSubBranch) {
                    // 次分支线杆号
                    int subBranchPoles = 0;
                    for (BranchInfo branch : line.getBranches()) {
                        if (branch.getBranchNumber() == currentBranchNumber) {
                            for (SubBranchInfo subBranch : branch.getSubBranches()) {
                                if (subBranch.getSubBranchNumber() == currentSubBranchNumber) {
                                    subBranchPoles = subBranch.getPoles().size();
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    currentPoleNumber = subBranchPoles + 1;
                } else {
                    // 分支线杆号
                    int branchPoles = 0;
                    for (BranchInfo branch : line.getBranches()) {
                        if (branch.getBranchNumber() == currentBranchNumber) {
                            branchPoles = branch.getPoles().size();
                            break;
                        }
                    }
                    currentPoleNumber = branchPoles + 1;
                }
            } else {
                currentPoleNumber = 1;
            }

            // 生成杆名
            String poleName = generatePoleName();
            
            // 创建杆塔
            currentPole = new PoleTower();
            // The line, branch and sub-branch numbers are copied as they stand now, so the pole
            // IDs built later in showTopologyPreview reflect the position at capture time. On the
            // main line, both branch numbers are 0.
            currentPole.setName(poleName);
            currentPole.setLatitude(latitude);
            currentPole.setLongitude(longitude);
            currentPole.setLineNumber(currentLineNumber);
            currentPole.setBranchNumber(currentBranchNumber);
            currentPole.setSubBranchNumber(currentSubBranchNumber);
            currentPole.setPoleNumber(currentPoleNumber);
            currentPole.setMainLine(isMainLine);

            Log.d(TAG, "Showing confirm dialog for pole: " + poleName);
            
            // 显示确认弹窗
            showConfirmPoleDialog(poleName, latitude, longitude, accuracy);
        } catch (Exception e) {
            // Any failure while building the pole becomes a toast with the exception message, so
            // the fix callback does not throw.
            Log.e(TAG, "Error in onLocationReady", e);
            Toast.makeText(this, "定位数据处理失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins the station name, line name, and branch and sub-branch names where present, with no
     * separators, then the two-digit pole number and a fixed suffix; pole 4 contributes 04. A
     * missing current line is replaced by a generated two-digit line label. On a branch or
     * sub-branch, however, the line's branches are read directly, so the line must exist there.
     */
    private String generatePoleName() {
        String stationName = projectData.getStationName();
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        String lineName = line != null ? line.getLineName() : String.format("%02d号出线", currentLineNumber);
        
        if (isMainLine) {
            return String.format("%s%s%02d号杆", stationName, lineName, currentPoleNumber);
        } else if (isSubBranch) {
            // 次分支线格式：台区名称-XX号出线名称-XX分支线名称-XX次分支线名称-XX号杆
            String branchName = "";
            String subBranchName = "";
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    branchName = branch.getBranchName();
                    for (SubBranchInfo subBranch : branch.getSubBranches()) {
                        if (subBranch.getSubBranchNumber() == currentSubBranchNumber) {
                            subBranchName = subBranch.getSubBranchName();
                            break;
                        }
                    }
                    break;
                }
            }
            return String.format("%s%s%s%s%02d号杆", stationName, lineName, branchName, subBranchName, currentPoleNumber);
        } else {
            // 分支线格式：台区名称-XX号出线名称-XX分支线名称-XX号杆
            String branchName = "";
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    branchName = branch.getBranchName();
                    break;
                }
            }
            return String.format("%s%s%s%02d号杆", stationName, lineName, branchName, currentPoleNumber);
        }
    }

    /**
     * Shows the fix for review, with coordinates to six decimals and accuracy to one. Confirm
     * moves on to the attributes; cancel drops this fix.
     */
    private void showConfirmPoleDialog(String poleName, double latitude, double longitude, float accuracy) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_confirm_pole, null);

        TextView tvPoleName = view.findViewById(R.id.tv_pole_name);
        TextView tvPoleLocation = view.findViewById(R.id.tv_pole_location);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);

        tvPoleName.setText(poleName);
        tvPoleLocation.setText(String.format("纬度: %.6f°\n经度: %.6f°\n精度: %.1f米", 
                latitude, longitude, accuracy));

        AlertDialog dialog = builder.setView(view).create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            showPoleAttributesDialog();
        });

        dialog.show();
    }

    /**
     * Collects pole type and height from fixed lists, and wire type and two diameters for the two
     * types that show the wire section. On confirm the pole is saved, and the next dialog depends
     * on the type: the terminal type opens the terminal options, any other opens the continue
     * notice.
     */
    private void showPoleAttributesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_pole_attributes, null);

        TextView tvPoleNameDisplay = view.findViewById(R.id.tv_pole_name_display);
        Spinner spinnerPoleType = view.findViewById(R.id.spinner_pole_type);
        Spinner spinnerPoleHeight = view.findViewById(R.id.spinner_pole_height);
        Spinner spinnerWireType = view.findViewById(R.id.spinner_wire_type);
        Spinner spinnerSmallDiameter = view.findViewById(R.id.spinner_small_diameter);
        Spinner spinnerLargeDiameter = view.findViewById(R.id.spinner_large_diameter);
        TextView tvLargeDiameterLabel = view.findViewById(R.id.tv_large_diameter_label);
        LinearLayout layoutWireInfo = view.findViewById(R.id.layout_wire_info);
        Button btnCancel = view.findViewById(R.id.btn_cancel_attributes);
        Button btnConfirm = view.findViewById(R.id.btn_confirm_attributes);

        tvPoleNameDisplay.setText(currentPole.getName());

        // 设置选项
        String[] poleTypes = {"直线杆", "耐张杆", "终端杆"};
        String[] poleHeights = {"10米", "12米", "15米", "18米"};
        String[] wireTypes = {"绝缘导线", "裸导线", "电缆"};
        String[] diameters = {"70", "120", "150", "240", "300"};

        spinnerPoleType.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, poleTypes));
        spinnerPoleHeight.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, poleHeights));
        spinnerWireType.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, wireTypes));
        spinnerSmallDiameter.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, diameters));
        spinnerLargeDiameter.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, diameters));

        // 杆型变化时更新导线信息显示
        spinnerPoleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes poleTypes directly because the adapter was built from that same
                // array.
                String selectedType = poleTypes[position];
                // The wire section appears for the second and third types. The third hides the
                // large-diameter row; the second shows it.
                if (selectedType.equals("耐张杆") || selectedType.equals("终端杆")) {
                    layoutWireInfo.setVisibility(View.VISIBLE);
                    // 终端杆不显示大边径，耐张杆显示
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
            }
        });

        AlertDialog dialog = builder.setView(view).create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Values come from the spinners' current selections; an untouched spinner reports its
        // first item.
        btnConfirm.setOnClickListener(v -> {
            String poleType = spinnerPoleType.getSelectedItem().toString();
            currentPole.setPoleType(poleType);
            currentPole.setPoleHeight(spinnerPoleHeight.getSelectedItem().toString());
            
            // Wire fields are set only for the types whose wire section is visible, so a
            // first-type pole gets no wire values from this dialog.
            if (poleType.equals("耐张杆") || poleType.equals("终端杆")) {
                currentPole.setWireType(spinnerWireType.getSelectedItem().toString());
                currentPole.setSmallSideDiameter(spinnerSmallDiameter.getSelectedItem().toString());
                currentPole.setLargeSideDiameter(spinnerLargeDiameter.getSelectedItem().toString());
            }

            // 保存杆塔
            savePole(currentPole);
            
            // savePole runs before the follow-up dialog opens, so the count and diagram are
            // already updated when it appears.
            dialog.dismiss();
            
            // 检查是否是终端杆
            if (poleType.equals("终端杆")) {
                showTerminalPoleOptions();
            } else {
                showContinueDialog();
            }
        });

        dialog.show();
    }

    private void showTerminalPoleOptions() {
        // 检查是否有后续线路
        boolean hasMoreLines = currentLineNumber < projectData.getLineCount();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_terminal_pole, null);

        Button btnNextBranch = view.findViewById(R.id.btn_next_branch);
        Button btnNextLine = view.findViewById(R.id.btn_next_line);

        // 设置按钮文字
        btnNextBranch.setText(String.format("开始定位%02d号出线的分支线", currentLineNumber));
        
        // 如果已经是分支线，不显示分支线按钮
        if (!isMainLine) {
            btnNextBranch.setVisibility(View.GONE);
        }
        
        // 没有后续线路时隐藏下一出线按钮
        if (!hasMoreLines) {
            btnNextLine.setVisibility(View.GONE);
        } else {
            btnNextLine.setText(String.format("定位%02d出线", currentLineNumber + 1));
        }

        AlertDialog dialog = builder.setView(view).create();

        btnNextBranch.setOnClickListener(v -> {
            dialog.dismiss();
            startBranchLine();
        });

        btnNextLine.setOnClickListener(v -> {
            dialog.dismiss();
            startNextLine();
        });

        // On a branch of the last line, both buttons are hidden, so a toast replaces the empty
        // dialog. The user continues from the line-complete button.
        if (!hasMoreLines && !isMainLine) {
            // 在分支线且没有后续线路，显示提示
            Toast.makeText(this, "当前已是最后一条线路", Toast.LENGTH_SHORT).show();
            return;
        }

        dialog.show();
    }

    /**
     * Moves to a new branch numbered one past the highest on this line and asks for its name; the
     * branch entry is created when the name is confirmed. The position stays in memory until the
     * next savePole or saveCurrentState writes it.
     */
    private void startBranchLine() {
        isMainLine = false;
        currentBranchNumber = getNextBranchNumber();
        isSubBranch = false;
        currentSubBranchNumber = 0;
        showLineNameDialog();
    }

    /**
     * Moves to the next line's main line and asks for its name, which also creates its line
     * object. Both callers offer this only while currentLineNumber is below the line count.
     */
    private void startNextLine() {
        currentLineNumber++;
        isMainLine = true;
        currentBranchNumber = 0;
        isSubBranch = false;
        currentSubBranchNumber = 0;
        showLineNameDialog();
    }

    /**
     * Appends the pole to the segment the position fields select, then caches both the project and
     * the position so a continued session resumes here. A missing current line returns before any
     * save. A branch or sub-branch number with no entry skips the append but still saves and
     * refreshes.
     */
    private void savePole(PoleTower pole) {
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        if (line == null) {
            return;
        }
        if (isMainLine) {
            line.addPole(pole);
        } else if (isSubBranch) {
            // 保存到次分支线
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    for (SubBranchInfo subBranch : branch.getSubBranches()) {
                        if (subBranch.getSubBranchNumber() == currentSubBranchNumber) {
                            subBranch.addPole(pole);
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            // 保存到分支线
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    branch.addPole(pole);
                    break;
                }
            }
        }
        
        // This addition is short-lived: updateTopologyView below clears allPoles and refills it
        // from projectData.
        allPoles.add(pole);
        cacheManager.saveProjectData(projectData);
        cacheManager.saveCurrentState(currentLineNumber, currentBranchNumber, 
                currentSubBranchNumber, isMainLine, isSubBranch);
        
        updatePoleCount();
        updateTopologyView();
    }

    /**
     * Rebuilds the main diagram from scratch: a transformer node at the project's coordinates with
     * pole number 0, plus the poles of each line, branch and sub-branch, in that order.
     */
    private void updateTopologyView() {
        // 创建变压器
        PoleTower transformer = new PoleTower();
        transformer.setName(projectData.getStationName() + "变压器");
        transformer.setLatitude(projectData.getTransformerLatitude());
        transformer.setLongitude(projectData.getTransformerLongitude());
        transformer.setTransformer(true);
        transformer.setPoleNumber(0);
        
        // 收集所有杆塔（包括次分支线）
        allPoles.clear();
        for (LineInfo line : projectData.getLines()) {
            allPoles.addAll(line.getPoles());
            for (BranchInfo branch : line.getBranches()) {
                allPoles.addAll(branch.getPoles());
                for (SubBranchInfo subBranch : branch.getSubBranches()) {
                    allPoles.addAll(subBranch.getPoles());
                }
            }
        }
        
        topologyView.setTransformer(transformer);
        topologyView.setPoles(allPoles);
    }

    /**
     * Plain acknowledgement after a non-terminal pole. The position is unchanged, so the next
     * locate adds to the same segment.
     */
    private void showContinueDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_continue_location, null);

        Button btnConfirm = view.findViewById(R.id.btn_confirm_continue);

        AlertDialog dialog = builder.setView(view).create();

        btnConfirm.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Adds a sub-branch to the current branch with the next free number and a default two-digit
     * name, moves the position into it, caches the position and asks for a real name. Because the
     * entry exists before the dialog opens, cancelling keeps it under its default name.
     */
    private void startSubBranchLine() {
        // 开始次分支线
        int nextSubBranchNumber = getNextSubBranchNumber();
        SubBranchInfo subBranch = new SubBranchInfo(nextSubBranchNumber);
        subBranch.setSubBranchName(String.format("%02d次分支线", nextSubBranchNumber));
        
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        if (line != null) {
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    branch.addSubBranch(subBranch);
                    break;
                }
            }
        }
        
        currentSubBranchNumber = nextSubBranchNumber;
        isSubBranch = true;
        saveCurrentState();
        
        // 显示次分支线名字输入界面
        showLineNameDialog();
    }

    /**
     * Leaves a sub-branch for its parent branch and caches the new position; the branch's poles
     * and sub-branches are untouched.
     */
    private void endSubBranchLine() {
        // 结束次分支线，返回主分支
        currentSubBranchNumber = 0;
        isSubBranch = false;
        saveCurrentState();
        Toast.makeText(this, "次分支线定位完成", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the highest sub-branch number in the current branch plus one, e.g. sub-branches 1
     * and 2 give 3. With no matching branch, or none yet, it returns 1.
     */
    private int getNextSubBranchNumber() {
        int maxSubBranch = 0;
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        if (line != null) {
            for (BranchInfo branch : line.getBranches()) {
                if (branch.getBranchNumber() == currentBranchNumber) {
                    for (SubBranchInfo subBranch : branch.getSubBranches()) {
                        if (subBranch.getSubBranchNumber() > maxSubBranch) {
                            maxSubBranch = subBranch.getSubBranchNumber();
                        }
                    }
                    break;
                }
            }
        }
        return maxSubBranch + 1;
    }

    /**
     * Writes only the position fields; the project's contents go through saveProjectData
     * separately.
     */
    private void saveCurrentState() {
        cacheManager.saveCurrentState(currentLineNumber, currentBranchNumber, 
                currentSubBranchNumber, isMainLine, isSubBranch);
    }

    private void showLineCompleteDialog() {
        boolean hasMoreLines = currentLineNumber < projectData.getLineCount();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_line_complete, null);

        Button btnNextLine = view.findViewById(R.id.btn_next_line);
        Button btnNextBranch = view.findViewById(R.id.btn_next_branch);
        Button btnStartSubBranch = view.findViewById(R.id.btn_start_sub_branch);
        Button btnExportAll = view.findViewById(R.id.btn_export_all);

        // 设置按钮可见性
        btnNextLine.setVisibility(View.GONE);
        btnNextBranch.setVisibility(View.GONE);
        btnStartSubBranch.setVisibility(View.GONE);

        // 显示下一出线按钮
        if (hasMoreLines) {
            btnNextLine.setText(String.format("定位%02d出线", currentLineNumber + 1));
            btnNextLine.setVisibility(View.VISIBLE);
        }
        
        // 根据当前状态显示按钮
        if (isMainLine) {
            // 在主线：显示分支线按钮
            btnNextBranch.setText(String.format("开始定位%02d出线的%02d分支线", currentLineNumber, getNextBranchNumber()));
            // The label's number is computed now, and startBranchLine recomputes it on press, so
            // the two match unless the branches change in between.
            btnNextBranch.setVisibility(View.VISIBLE);
        } else if (!isSubBranch) {
            // 在主分支：显示次分支线按钮和下一分支线按钮
            btnStartSubBranch.setText(String.format("开始定位%02d分支线的%02d次分支线", currentBranchNumber, getNextSubBranchNumber()));
            btnStartSubBranch.setVisibility(View.VISIBLE);
            btnNextBranch.setText(String.format("开始定位%02d出线的%02d分支线", currentLineNumber, getNextBranchNumber()));
            btnNextBranch.setVisibility(View.VISIBLE);
        } else {
            // 在次分支线：显示下一次分支线按钮和下一分支线按钮
            btnStartSubBranch.setText(String.format("开始定位%02d分支线的%02d次分支线", currentBranchNumber, getNextSubBranchNumber()));
            btnStartSubBranch.setVisibility(View.VISIBLE);
            btnNextBranch.setText(String.format("开始定位%02d出线的%02d分支线", currentLineNumber, getNextBranchNumber()));
            btnNextBranch.setVisibility(View.VISIBLE);
        }

        AlertDialog dialog = builder.setView(view).create();

        btnNextLine.setOnClickListener(v -> {
            dialog.dismiss();
            startNextLine();
        });

        btnNextBranch.setOnClickListener(v -> {
            dialog.dismiss();
            startBranchLine();
        });

        btnStartSubBranch.setOnClickListener(v -> {
            dialog.dismiss();
            startSubBranchLine();
        });

        btnExportAll.setOnClickListener(v -> {
            dialog.dismiss();
            showTopologyPreview();
        });

        dialog.show();
    }

    /**
     * Returns the highest branch number on the current line plus one, e.g. branches 1 and 3 give
     * 4. A missing line or a line with no branches gives 1.
     */
    private int getNextBranchNumber() {
        LineInfo line = projectData.getCurrentLine(currentLineNumber);
        if (line == null) return 1;
        
        int maxBranch = 0;
        for (BranchInfo branch : line.getBranches()) {
            maxBranch = Math.max(maxBranch, branch.getBranchNumber());
        }
        return maxBranch + 1;
    }

    /**
     * Builds a preview of the whole project and assigns export IDs to every pole from its own
     * stored numbers. The transformer gets a fixed ID. Export-image only saves the picture;
     * confirm saves it and then exports the data.
     */
    private void showTopologyPreview() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_topology_preview, null);

        TopologyView previewView = view.findViewById(R.id.preview_topology_view);
        Button btnExportImage = view.findViewById(R.id.btn_export_image);
        Button btnCancel = view.findViewById(R.id.btn_cancel_export);
        Button btnConfirm = view.findViewById(R.id.btn_confirm_export);

        // 设置变压器
        PoleTower transformer = new PoleTower();
        transformer.setName(projectData.getStationName() + "变压器");
        transformer.setLatitude(projectData.getTransformerLatitude());
        transformer.setLongitude(projectData.getTransformerLongitude());
        transformer.setTransformer(true);
        transformer.setPoleId("DZB");
        
        // 收集所有杆塔并生成新的Pole ID
        List<PoleTower> allPolesForPreview = new ArrayList<>();
        for (LineInfo line : projectData.getLines()) {
            for (PoleTower pole : line.getPoles()) {
                // 生成新的Pole ID: DZ[线路号]G[杆号]
                String newPoleId = String.format("DZ%02dG%03d", pole.getLineNumber(), pole.getPoleNumber());
                // setPoleId changes the pole objects held in projectData, so these IDs are carried
                // into the JSON exported afterwards.
                pole.setPoleId(newPoleId);
                allPolesForPreview.add(pole);
            }
            for (BranchInfo branch : line.getBranches()) {
                for (PoleTower pole : branch.getPoles()) {
                    // 生成新的Pole ID: DZ[线路号][分支号]G[杆号]
                    String newPoleId = String.format("DZ%02d%03dG%03d", pole.getLineNumber(), pole.getBranchNumber(), pole.getPoleNumber());
                    pole.setPoleId(newPoleId);
                    allPolesForPreview.add(pole);
                }
                // 遍历次分支线
                for (SubBranchInfo subBranch : branch.getSubBranches()) {
                    for (PoleTower pole : subBranch.getPoles()) {
                        // 生成新的Pole ID: DZ[线路号][分支号][次分支号]G[杆号]
                        String newPoleId = String.format("DZ%02d%03d%03dG%03d", 
                                pole.getLineNumber(), pole.getBranchNumber(), pole.getSubBranchNumber(), pole.getPoleNumber());
                        pole.setPoleId(newPoleId);
                        allPolesForPreview.add(pole);
                    }
                }
            }
        }
        
        previewView.setTransformer(transformer);
        previewView.setPoles(allPolesForPreview);

        AlertDialog dialog = builder.setView(view).create();

        btnExportImage.setOnClickListener(v -> {
            // The dialog stays open, so the image can be saved without finishing the export.
            exportTopologyImage(this, previewView, projectData.getStationName());
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The image is saved first, then the data: exportData clears the cache and leads away from
        // this screen.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();
            exportTopologyImage(this, previewView, projectData.getStationName());
            exportData();
        });

        dialog.show();
    }

    /**
     * Renders the view as an A4 bitmap and saves it as a PNG named after the station. It is static
     * and takes a Context, so it depends on no activity state. Any exception becomes a toast with
     * its message.
     */
    static void exportTopologyImage(Context context, TopologyView topologyView, String stationName) {
        try {
            // 导出拓扑图为Bitmap
            android.graphics.Bitmap bitmap = topologyView.exportToA4Image(stationName);
            
            // 保存到相册
            String fileName = stationName + "_拓扑图.png";
            
            // From API 29 the image goes through MediaStore into a subfolder of Pictures; older
            // versions write a file straight into the public Pictures directory.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+ 使用MediaStore API
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, 
                        android.os.Environment.DIRECTORY_PICTURES + "/台区定位");
                
                android.net.Uri uri = context.getContentResolver().insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                
                // If the insert returns no URI or no stream, nothing is written and no toast
                // appears.
                if (uri != null) {
                    java.io.OutputStream out = context.getContentResolver().openOutputStream(uri);
                    if (out != null) {
                        // PNG is lossless, so the quality value 100 does not affect the output.
                        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        Toast.makeText(context, "拓扑图已保存到相册", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Android 9及以下使用传统方式
                java.io.File pictures = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES);
                java.io.File appDir = new java.io.File(pictures, "台区定位");
                // The mkdirs result is not checked; if the folder is still missing, opening the
                // stream below throws and the catch reports it.
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                
                java.io.File file = new java.io.File(appDir, fileName);
                java.io.FileOutputStream out = new java.io.FileOutputStream(file);
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                
                // Only this branch has a file path to report; the MediaStore branch shows a
                // generic message.
                Toast.makeText(context, "拓扑图已保存到: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "保存图片失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finishes the project: marks it complete, serializes it and puts the JSON on the clipboard,
     * clears the cached project, then shows the success dialog. The complete flag is set before
     * serializing, so the JSON carries it.
     */
    private void exportData() {
        projectData.setCompleted(true);
        
        String json = JsonExportManager.exportToJson(projectData);
        JsonExportManager.copyToClipboard(this, json);
        
        cacheManager.clearProjectData();
        
        showExportSuccessDialog();
    }

    private void showExportSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_export_success, null);

        Button btnIKnow = view.findViewById(R.id.btn_i_know);

        AlertDialog dialog = builder.setView(view).create();

        btnIKnow.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(PoleLocationActivity.this, MainActivity.class);
            // NEW_TASK with CLEAR_TOP brings back an existing MainActivity and removes the screens
            // above it, and finish also ends this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        dialog.show();
    }

    /**
     * Each call builds a new dialog and rebinds tvLoadingAccuracy to it, so accuracy updates go to
     * the newest dialog.
     */
    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_loading, null);
        
        tvLoadingAccuracy = view.findViewById(R.id.tv_accuracy);

        builder.setView(view);
        // Not cancelable: it closes only through hideLoadingDialog, on ready, timeout, pause or
        // destroy.
        builder.setCancelable(false);
        loadingDialog = builder.create();
        loadingDialog.show();
    }

    private void hideLoadingDialog() {
        // The visibility check lets pause, destroy and the callbacks all call this whichever of
        // them closed the dialog first.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Saves the project before asking, so the data is kept whether the user confirms or cancels;
     * confirming runs the default back handling, which closes the screen. The position is not
     * written here; the cache keeps the last one written by savePole or saveCurrentState.
     */
    @Override
    public void onBackPressed() {
        // 保存当前数据
        cacheManager.saveProjectData(projectData);
        
        // 显示确认对话框
        new AlertDialog.Builder(this, R.style.CustomAlertDialogTheme)
                .setTitle("确认退出")
                .setMessage("确定要退出杆塔定位界面吗？当前定位数据将不会丢失。")
                .setPositiveButton("确定", (dialog, which) -> super.onBackPressed())
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
