/*
 * Collects a name for either a main outgoing line or a branch of one, records it in the project
 * data, saves that data and the current position to the cache, then opens the pole-location
 * screen. The position (line, branch and sub-branch numbers plus the main and sub-branch flags)
 * arrives in intent extras and is passed on unchanged. Project data comes from the intent when
 * present, otherwise from the cache.
 */
package com.example.ide;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.ide.model.BranchInfo;
import com.example.ide.model.LineInfo;
import com.example.ide.model.ProjectData;
import com.example.ide.utils.DataCacheManager;

public class LineConfigActivity extends AppCompatActivity {
    private TextView tvLineInfoTitle;
    private EditText etLineName;
    private Button btnConfirmLineName;
    private DataCacheManager cacheManager;
    private ProjectData projectData;
    private int currentLineNumber;
    private int currentBranchNumber;
    private int currentSubBranchNumber;
    private boolean isMainLine;
    private boolean isBranchLine;
    private boolean isSubBranch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_config);

        // 初始化缓存管理器
        cacheManager = new DataCacheManager(this);

        // 获取传递的参数
        projectData = (ProjectData) getIntent().getSerializableExtra("project_data");
        // Falls back to the cached copy when the caller did not attach project data.
        if (projectData == null) {
            projectData = cacheManager.getProjectData();
        }
        currentLineNumber = getIntent().getIntExtra("current_line", 1);
        currentBranchNumber = getIntent().getIntExtra("current_branch", 0);
        currentSubBranchNumber = getIntent().getIntExtra("current_sub_branch", 0);
        isMainLine = getIntent().getBooleanExtra("is_main_line", true);
        isBranchLine = getIntent().getBooleanExtra("is_branch_line", false);
        isSubBranch = getIntent().getBooleanExtra("is_sub_branch", false);

        // 初始化界面
        initViews();
        setupUI();
        setupListeners();
    }

    // 初始化界面组件
    private void initViews() {
        tvLineInfoTitle = findViewById(R.id.tv_line_info_title);
        etLineName = findViewById(R.id.et_line_name);
        btnConfirmLineName = findViewById(R.id.btn_confirm_line_name);
    }

    // 设置界面文本
    private void setupUI() {
        String title;
        String hint;

        if (isMainLine) {
            title = String.format("请填写%02d号出线的线路名称", currentLineNumber);
            hint = String.format("例如：新建%02d号出线", currentLineNumber);
        } else {
            title = String.format("请填写%02d号出线的分支线名称", currentLineNumber);
            hint = String.format("例如：%02d分支线", currentBranchNumber);
        }

        tvLineInfoTitle.setText(title);
        etLineName.setHint(hint);
    }

    // 设置监听器
    private void setupListeners() {
        btnConfirmLineName.setOnClickListener(v -> {
            String lineName = etLineName.getText().toString().trim();
            // Blank or whitespace-only input is rejected here before anything is stored or saved.
            if (lineName.isEmpty()) {
                Toast.makeText(this, "请输入线路名称", Toast.LENGTH_SHORT).show();
                return;
            }

            // 创建对应的 LineInfo/BranchInfo 对象
            if (isMainLine) {
                LineInfo lineInfo = new LineInfo(currentLineNumber);
                lineInfo.setLineName(lineName);
                projectData.addLine(lineInfo);
            } else {
                // A branch attaches to the existing line with this number; if getCurrentLine
                // returns null no branch is added, yet the save and navigation below still run.
                LineInfo lineInfo = projectData.getCurrentLine(currentLineNumber);
                if (lineInfo != null) {
                    BranchInfo branchInfo = new BranchInfo(currentBranchNumber);
                    branchInfo.setBranchName(lineName);
                    lineInfo.addBranch(branchInfo);
                }
            }

            // 保存数据到缓存
            cacheManager.saveProjectData(projectData);
            // Both the data and the position are written before leaving, so a later screen reading
            // the cache sees the new name and where the user is.
            cacheManager.saveCurrentState(
                    currentLineNumber,
                    currentBranchNumber,
                    currentSubBranchNumber,
                    isMainLine,
                    isSubBranch
            );

            // 跳转到电杆定位界面
            Intent intent = new Intent(LineConfigActivity.this, PoleLocationActivity.class);
            intent.putExtra("project_data", projectData);
            intent.putExtra("current_line", currentLineNumber);
            intent.putExtra("current_branch", currentBranchNumber);
            intent.putExtra("current_sub_branch", currentSubBranchNumber);
            intent.putExtra("is_main_line", isMainLine);
            intent.putExtra("is_sub_branch", isSubBranch);
            startActivity(intent);
            // Finishing removes this form from the back stack once the next screen has been
            // started.
            finish();
        });
    }
}
