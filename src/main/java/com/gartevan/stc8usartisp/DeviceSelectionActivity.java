/*
 * Shows a list of device types fetched through DeviceService and opens SystemUpgradeActivity for
 * the tapped row, passing that row's id as the "deviceTypeId" extra. onCreate wires the views,
 * binds the adapter to the shared mDeviceList and then calls initDeviceList. The fetch callback
 * replaces the contents of that same list and asks the adapter to redraw. When the fetch fails or
 * returns nothing, two placeholder rows with id -1 take the data's place. The back button and the
 * system back key both return to LoginActivity and finish this screen.
 */
package com.gartevan.stc8usartisp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gartevan.stc8usartisp.managers.LoadingManager;
import com.gartevan.stc8usartisp.managers.ToastManager;
import com.gartevan.stc8usartisp.models.UserDeviceTypeListItem;
import com.gartevan.stc8usartisp.services.DeviceService;
import com.gartevan.stc8usartisp.ui.DeviceListAdapter;
import com.gartevan.stc8usartisp.ui.MoreMenuHelper;
import com.gartevan.stc8usartisp.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectionActivity extends AppCompatActivity {

    TextView logoTitle;
    ImageView logo;
    private ListView mDeviceListView;
    private DeviceListAdapter mAdapter;
    private List<UserDeviceTypeListItem> mDeviceList;
    private DeviceService deviceService;
    private MoreMenuHelper moreMenuHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or the lookups return null.
        setContentView(R.layout.activity_device_selection);
        UIHelper.setWindowColor(getWindow());
        //初始化loading管理器
        LoadingManager.getInstance().init(this);
        deviceService = new DeviceService(this);
        moreMenuHelper = new MoreMenuHelper(this);
        logo = findViewById(R.id.logo);
        logoTitle = findViewById(R.id.logoTitle);
        UIHelper.updateLogoVisibility(this, logo, logoTitle, null);
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        });
        ImageButton btnMore = findViewById(R.id.btn_more);
        btnMore.setOnClickListener(v -> moreMenuHelper.showMoreMenu(v));
        mDeviceListView =  findViewById(R.id.listView_devices);

        // 初始化设备列表
        mDeviceList = new ArrayList<>();
        // The adapter holds mDeviceList itself, so later clear and addAll calls on that list
        // become visible once notifyDataSetChanged runs.
        mAdapter = new DeviceListAdapter(this, mDeviceList);
        mDeviceListView.setAdapter(mAdapter);

        // 设置点击事件
        mDeviceListView.setOnItemClickListener((parent, view, position, id) -> {

            // Placeholder rows can be tapped too; tapping one sends -1 as the device type id.
            UserDeviceTypeListItem device = mDeviceList.get(position);

            // 获取设备类型ID
            int deviceTypeId = device.getId();

            // 创建Intent并传递设备类型ID
            Intent intent = new Intent(this, SystemUpgradeActivity.class);
            intent.putExtra("deviceTypeId", deviceTypeId); // 传递整型参数
            startActivity(intent);
        });

        // 加载设备列表
        initDeviceList();
    }

    private void initDeviceList() {

        // 检查是否有缓存的设备列表
        boolean hasCachedDeviceList = deviceService.hasDeviceListCache();

        // 如果没有缓存的设备列表，显示loading并提示用户
        if (!hasCachedDeviceList) {
            ToastManager.getInstance().showToast(this, "正在加载设备列表...");
            LoadingManager.getInstance().showLoading();
        }

        try {
            // 从服务获取设备列表
            deviceService.getDeviceList((success, devices) -> {

                // Hidden on every outcome, including when the cache check skipped showing it.
                LoadingManager.getInstance().hideLoading();

                // A successful call that returns an empty list falls through to the placeholder
                // branch.
                if (success && devices != null && !devices.isEmpty()) {
                    // 加载成功，更新UI
                    mDeviceList.clear();
                    mDeviceList.addAll(devices);
                    runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                } else {
                    // 加载失败或列表为空，显示提示信息
                    mDeviceList.clear();

                    // 创建提示项
                    UserDeviceTypeListItem tipItem1 = new UserDeviceTypeListItem();
                    tipItem1.setId(-1);
                    tipItem1.setName("暂无设备数据");

                    UserDeviceTypeListItem tipItem2 = new UserDeviceTypeListItem();
                    tipItem2.setId(-1);
                    tipItem2.setName("请检查网络");

                    mDeviceList.add(tipItem1);
                    mDeviceList.add(tipItem2);

                    runOnUiThread(() -> {
                        mAdapter.notifyDataSetChanged();
                        ToastManager.getInstance().showToast(this, "设备列表加载失败");
                    });
                }
            });
        } catch (Exception e) {
            UIHelper.showToast(this, e.toString());
            LoadingManager.getInstance().hideLoading();
        }
    }

    @Override
    public void onBackPressed() {
        // 直接跳转到登录页面
        Intent intent = new Intent(DeviceSelectionActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
}
