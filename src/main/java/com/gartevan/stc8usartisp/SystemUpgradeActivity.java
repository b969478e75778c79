/*
 * Shows the firmware version chosen for one device type, with its release date and update notes,
 * and lets the user start an upgrade or open the version list. onCreate reads deviceTypeId and
 * hexId from the intent (-1 when absent) and gives a DeviceService to the shared HexManager. It
 * then runs initViews before loadHexInfo, because the load callback writes into the views and
 * toggles the buttons that initViews looks up. loadHexInfo picks one HexFile from the list and
 * writes its id back into currentHexId. The update and other-versions buttons pass that id on to
 * MainActivity and VersionSelectionActivity.
 */
package com.gartevan.stc8usartisp;

import android.content.Intent;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevan.stc8usartisp.managers.HexManager;
import com.gartevan.stc8usartisp.managers.LoadingManager;
import com.gartevan.stc8usartisp.managers.ToastManager;
import com.gartevan.stc8usartisp.models.HexFile;
import com.gartevan.stc8usartisp.services.DeviceService;
import com.gartevan.stc8usartisp.services.SessionManager;
import com.gartevan.stc8usartisp.ui.MoreMenuHelper;
import com.gartevan.stc8usartisp.ui.UIHelper;

import java.util.List;
import java.util.Locale;

public class SystemUpgradeActivity extends AppCompatActivity {
    TextView title;
    TextView logoTitle;
    ImageView logo;
    private ImageButton btnBack, btnMore;

    private TextView tvVersionName;
    private TextView tvReleaseDate;
    private LinearLayout llUpdateLogs;
    private Button btnUpdateNow;
    private Button btnOtherVersions;

    /**
     * Defaults to -1 when the intent has no deviceTypeId, and loadHexInfo only loads for values
     * above zero.
     */
    private int currentDeviceTypeId;
    /**
     * Starts as the intent's hexId and is replaced by the id of the file actually shown once the
     * list loads.
     */
    private int currentHexId;

    /**
     * The file whose details are on screen, which is the selected version when one was passed in,
     * not necessarily the newest.
     */
    private HexFile latestHexFile;

    private DeviceService deviceService;

    private MoreMenuHelper moreMenuHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_upgrade);
        UIHelper.setWindowColor(this.getWindow());
        // Must run before loadHexInfo and the update button call showLoading.
        LoadingManager.getInstance().init(this);
        // 获取传递过来的设备ID
        currentDeviceTypeId = getIntent().getIntExtra("deviceTypeId", -1);
        currentHexId = getIntent().getIntExtra("hexId", -1);

        // 初始化设备服务
        deviceService = new DeviceService(this);
        // Set here before any getHexFileList or getHexBytesById call on the shared instance.
        HexManager.getInstance().setDeviceService(deviceService);
        moreMenuHelper = new MoreMenuHelper(this);

        // 初始化视图
        initViews();
        // 加载固件信息
        loadHexInfo();
    }




    private void initViews() {
        logo = findViewById(R.id.logo);
        title = findViewById(R.id.title);
        logoTitle = findViewById(R.id.logoTitle);
        btnBack = findViewById(R.id.btn_back);
        btnMore = findViewById(R.id.btn_more);
        // 初始化UI元素
        tvVersionName = findViewById(R.id.version_name);
        tvReleaseDate = findViewById(R.id.release_date);
        llUpdateLogs = findViewById(R.id.ll_update_logs);
        btnUpdateNow = findViewById(R.id.btn_update);
        btnOtherVersions = findViewById(R.id.btn_other_versions);
        UIHelper.updateLogoVisibility(this, logo, logoTitle, title);
        // The destination depends on the current user's flag. finish() keeps this screen from
        // staying under the new one.
        btnBack.setOnClickListener(v -> {
            if (SessionManager.getCurrentUser() != null &&
                    SessionManager.getCurrentUser().isToDeviceSelectionPage()) {
                startActivity(new Intent(this, DeviceSelectionActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
            finish();
        });

        btnMore.setOnClickListener(v -> {
            moreMenuHelper.showMoreMenu(v);
        });
        // 设置更新按钮点击事件
        btnUpdateNow.setOnClickListener(v -> {
            // Non-positive ids, including the -1 default, are rejected with a toast, so no
            // download is attempted.
            if (currentHexId > 0) {
                LoadingManager.getInstance().showLoading();
                HexManager.getInstance().getHexBytesById(currentHexId, new HexManager.HexBytesCallback() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Switching to the UI thread makes the overlay, toast and activity start
                        // work whatever thread delivers the callback.
                        runOnUiThread(() -> {
                            LoadingManager.getInstance().hideLoading();
                            // Null or zero-length bytes count as a failed download. Only the two
                            // ids are forwarded, not the bytes.
                            if (data != null && data.length > 0) {
                                Intent intent = new Intent(SystemUpgradeActivity.this, MainActivity.class);
                                intent.putExtra("deviceTypeId", currentDeviceTypeId);
                                intent.putExtra("hexId", currentHexId);
                                startActivity(intent);
                            } else {
                                ToastManager.getInstance().showToast(SystemUpgradeActivity.this, "下载固件时出错");
                            }
                        });
                    }

                });
            } else {
                ToastManager.getInstance().showToast(this, "无效操作");
            }
        });
        
        // 设置其他版本按钮点击事件
        btnOtherVersions.setOnClickListener(v -> {
            Intent intent = new Intent(this, VersionSelectionActivity.class);
            intent.putExtra("deviceTypeId", currentDeviceTypeId);
            intent.putExtra("hexId", currentHexId);
            startActivity(intent);
        });
    }

    private void loadHexInfo() {
        if (currentDeviceTypeId > 0) {
            // 使用HexManager加载固件数据
            LoadingManager.getInstance().showLoading();
            HexManager.getInstance().getHexFileList(currentDeviceTypeId, hexFiles -> {
                LoadingManager.getInstance().hideLoading();
                if (hexFiles != null && !hexFiles.isEmpty()) {
                    // A positive id is looked up in the list. Without one, or when the list no
                    // longer holds it, the list order decides the version and index 0 is used.
                    if (currentHexId > 0) {
                        latestHexFile = hexFiles.get(0);
                        // 如果当前已经选择了版本，找到对应的版本信息
                        for (HexFile hex : hexFiles) {
                            if (hex.getId() == currentHexId) {
                                latestHexFile = hex;
                                break;
                            }
                        }
                    } else {
                        // 否则使用最新版本
                        latestHexFile = hexFiles.get(0);
                    }
                    // Keeps the buttons in step with what is displayed. For example, if the
                    // intent's hexId is 7, the list no longer holds it and its first entry has id
                    // 3, then 3 is stored.
                    currentHexId = latestHexFile.getId();

                    // 更新UI
                    updateUIWithHexInfo(latestHexFile);
                    setButtonsEnabled(true);
                } else {
                    // A null or empty list shows a placeholder and disables both buttons, so
                    // neither can act on an id for a version that isn't listed.
                    UIHelper.showAlertDialog(this, "提示", 
                        "该设备暂无可升级的固件", () -> {});
                    clearHexInfoUI();
                    setButtonsEnabled(false);
                }
            });
        } else {
            // Reached for any non-positive device type id, including the -1 default.
            ToastManager.getInstance().showToast(this, "获取固件信息失败");
            setButtonsEnabled(false);
        }
    }

    // 设置按钮启用状态
    private void setButtonsEnabled(boolean enabled) {
        UIHelper.setButtonEnabled(btnUpdateNow, enabled);
        UIHelper.setButtonEnabled(btnOtherVersions, enabled);
    }

    // 清空固件信息UI，并显示提示文本
    private void clearHexInfoUI() {
        tvVersionName.setText("暂无可用固件版本");
        tvReleaseDate.setText("");
        llUpdateLogs.removeAllViews();
        
        // 添加提示文本
        TextView emptyTip = new TextView(this);
        emptyTip.setText("暂无固件更新信息");
        emptyTip.setTextColor(getResources().getColor(R.color.txtColor));
        emptyTip.setTextSize(14);
        llUpdateLogs.addView(emptyTip);
    }

    private void updateUIWithHexInfo(HexFile hexFile) {
        // 设置版本号
        tvVersionName.setText("发现固件新版本: " + hexFile.getVersion());

        // 设置日期格式
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // 设置发布日期
        if (hexFile.getReleaseDate() != null) {
            String formattedDate = displayFormat.format(hexFile.getReleaseDate());
            tvReleaseDate.setText("发布时间: " + formattedDate);
        }

        // 获取并显示更新日志
        llUpdateLogs.removeAllViews();
        List<String> notes = hexFile.getReleaseNotes();
        
        // 检查 notes 是否为空
        if (notes == null || notes.isEmpty()) {
            // 如果为空，添加一个提示文本
            TextView emptyTip = new TextView(this);
            emptyTip.setText("暂无更新日志");
            emptyTip.setTextColor(getResources().getColor(R.color.txtColor));
            emptyTip.setTextSize(14);
            llUpdateLogs.addView(emptyTip);
        } else {
            // 如果不为空，正常显示日志
            for (String note : notes) {
                // Passing the container with attachToRoot false applies its layout params, and the
                // row is attached once by addView.
                View logItem = getLayoutInflater().inflate(R.layout.item_update_log, llUpdateLogs, false);
                TextView tvLogNote = logItem.findViewById(R.id.tv_log_note);
                tvLogNote.setText(note);
                llUpdateLogs.addView(logItem);
            }
        }
    }

    /**
     * Mirrors the back button but calls finish() before choosing the destination.
     */
    @Override
    public void onBackPressed() {
        // 结束当前Activity，并返回设备选择界面或登录界面
        finish();
        if (SessionManager.getCurrentUser() != null &&
                SessionManager.getCurrentUser().isToDeviceSelectionPage()) {
            startActivity(new Intent(this, DeviceSelectionActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
