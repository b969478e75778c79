/*
 * Lists the firmware versions for one device type and shows the update notes of whichever version
 * is selected. onCreate reads the ids, then calls initViews, initListView and loadVersionData in
 * that order. The load callback fills the adapter and log views, so both must already exist when
 * it runs. The adapter's selection listener refreshes the notes. Its upgrade listener opens
 * SystemUpgradeActivity for the chosen file. Back returns to SystemUpgradeActivity with the ids
 * this screen received.
 */
package com.gartevan.stc8usartisp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevan.stc8usartisp.managers.HexManager;
import com.gartevan.stc8usartisp.managers.LoadingManager;
import com.gartevan.stc8usartisp.managers.ToastManager;
import com.gartevan.stc8usartisp.models.HexFile;
import com.gartevan.stc8usartisp.services.DeviceService;
import com.gartevan.stc8usartisp.ui.MoreMenuHelper;
import com.gartevan.stc8usartisp.ui.UIHelper;
import com.gartevan.stc8usartisp.ui.VersionAdapter;

import java.util.List;

public class VersionSelectionActivity extends AppCompatActivity {

    TextView title;
    TextView logoTitle;
    ImageView logo;
    private ImageButton btnBack, btnMore;
    private ListView lvVersions;
    private TextView logTitle;
    private LinearLayout llUpdateLogs;

    private int currentDeviceTypeId;
    private int currentHexId;
    private DeviceService deviceService;
    private MoreMenuHelper moreMenuHelper;
    private List<HexFile> hexFileList;

    private VersionAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_selection);
        LoadingManager.getInstance().init(this);
        // 获取传递过来的设备ID和固件ID
        currentDeviceTypeId = getIntent().getIntExtra("deviceTypeId", -1);
        currentHexId = getIntent().getIntExtra("hexId", -1);
        deviceService = new DeviceService(this);
        HexManager.getInstance().setDeviceService(deviceService);
        moreMenuHelper = new MoreMenuHelper(this);
        UIHelper.setWindowColor(this.getWindow());
        initViews();
        initListView();
        loadVersionData();
    }

    private void loadVersionData() {
        // Only the -1 default is rejected here; every other id, including zero or negative ones,
        // goes to HexManager.
        if (currentDeviceTypeId == -1) {
            ToastManager.getInstance().showToast(this, "设备信息获取失败");
            return;
        }

        LoadingManager.getInstance().showLoading();
        HexManager.getInstance().getHexFileList(currentDeviceTypeId, hexFiles -> {
            LoadingManager.getInstance().hideLoading();
            // On an empty list the adapter and the log area are left as they were.
            if (hexFiles.size() == 0) {
                ToastManager.getInstance().showToast(this, "暂无可用版本数据");
                return;
            }
            hexFileList = hexFiles;
            adapter.updateData(hexFiles, currentHexId);
            // The notes start on the list's first entry even when currentHexId names another
            // version.
            updateLogs(hexFiles.get(0));
        });
    }

    // 更新日志显示
    private void updateLogs(HexFile hexFile) {
        // 更新日志标题和版本号
        logTitle.setText("更新日志 V" + hexFile.getVersion());

        // 清空日志容器
        llUpdateLogs.removeAllViews();

        // 获取并显示日志内容
        List<String> notes = hexFile.getReleaseNotes();
        if (notes == null || notes.isEmpty()) {
            // 如果没有日志，显示提示信息
            TextView emptyTip = new TextView(this);
            emptyTip.setText("暂无更新日志");
            emptyTip.setTextColor(getResources().getColor(R.color.txtColor));
            emptyTip.setTextSize(14);
            llUpdateLogs.addView(emptyTip);
            // Returning here keeps the placeholder from being followed by note rows.
            return;
        }

        // 显示日志条目
        for (String note : notes) {
            // Uses item_log and tv_log_content, a different row layout from the one
            // SystemUpgradeActivity uses.
            View logItem = LayoutInflater.from(this).inflate(R.layout.item_log, llUpdateLogs, false);
            TextView tvLogContent = logItem.findViewById(R.id.tv_log_content);
            tvLogContent.setText(note);
            llUpdateLogs.addView(logItem);
        }
    }

    private void initListView() {
        adapter = new VersionAdapter(this);
        lvVersions.setAdapter(adapter);
        adapter.setOnUpgradeClickListener(hexFile -> {
            // Both ids come from the chosen file, so its own deviceTypeId is sent rather than
            // currentDeviceTypeId.
            Intent intent = new Intent(this, SystemUpgradeActivity.class);
            intent.putExtra("hexId", hexFile.getId());
            intent.putExtra("deviceTypeId", hexFile.getDeviceTypeId());
            startActivity(intent);
        });
        // 在选择变化时更新日志显示
        adapter.setOnSelectionChangeListener(hexFile -> {
            // A null selection is ignored and the previously shown notes stay.
            if (hexFile != null) {
                updateLogs(hexFile);
            }
        });
    }

    private void initViews() {
        logo = findViewById(R.id.logo);
        title = findViewById(R.id.title);
        logoTitle = findViewById(R.id.logoTitle);
        btnBack = findViewById(R.id.btn_back);
        btnMore = findViewById(R.id.btn_more);
        lvVersions = findViewById(R.id.lv_versions);
        logTitle = findViewById(R.id.log_title);         // 日志标题TextView
        llUpdateLogs = findViewById(R.id.ll_update_logs); // 日志容器
        UIHelper.updateLogoVisibility(this, logo, logoTitle, title);
        // 设置返回按钮点击事件
        btnBack.setOnClickListener(v -> {
            // Sends back the ids this screen received, so the upgrade screen reloads the version
            // it showed before. finish() removes this screen.
            Intent intent = new Intent(VersionSelectionActivity.this, SystemUpgradeActivity.class);
            intent.putExtra("deviceTypeId", currentDeviceTypeId);
            intent.putExtra("hexId", currentHexId);
            startActivity(intent);
            finish();
        });
        btnMore.setOnClickListener(v -> {
            moreMenuHelper.showMoreMenu(v);
        });
    }

    /**
     * Same behaviour as the back button.
     */
    @Override
    public void onBackPressed() {
        // 处理系统的返回键，与返回按钮点击事件保持一致
        Intent intent = new Intent(VersionSelectionActivity.this, SystemUpgradeActivity.class);
        intent.putExtra("deviceTypeId", currentDeviceTypeId);
        intent.putExtra("hexId", currentHexId);
        startActivity(intent);
        finish();
    }
}
