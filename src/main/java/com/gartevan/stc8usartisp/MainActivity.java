/*
 * Runs a firmware upgrade over a USB serial port. It watches the selected port and the USB
 * permission to switch the authorize and start buttons on and off. On start it asks the client
 * service to begin a task, fetches the firmware bytes and confirms with the user. It then runs the
 * ISP steps on a background thread: invite, chip info, baud switch, erase, then an asynchronous
 * write. On success, toEnd reports the chip UID and hex id and shows the result. Tapping the title
 * ten times sets a test state that skips the write and goes straight to toEnd.
 */
package com.gartevan.stc8usartisp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.gartevan.stc8usartisp.managers.HexManager;
import com.gartevan.stc8usartisp.managers.LoadingManager;
import com.gartevan.stc8usartisp.managers.LogManager;
import com.gartevan.stc8usartisp.managers.SerialPortManager;
import com.gartevan.stc8usartisp.managers.UsbDeviceManager;
import com.gartevan.stc8usartisp.services.ClientService;
import com.gartevan.stc8usartisp.services.DeviceService;
import com.gartevan.stc8usartisp.stc8.ChipInfo;
import com.gartevan.stc8usartisp.stc8.HexFile;
import com.gartevan.stc8usartisp.stc8.STC8UsartIsp;
import com.gartevan.stc8usartisp.ui.ChipInfoPanel;
import com.gartevan.stc8usartisp.ui.MoreMenuHelper;
import com.gartevan.stc8usartisp.ui.ProgressPanel;
import com.gartevan.stc8usartisp.ui.SerialDeviceSelector;
import com.gartevan.stc8usartisp.ui.UIHelper;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private SerialDeviceSelector serialDeviceSelector;
    /**
     * Two status rows whose visibility is always set as a pair, one VISIBLE and the other GONE:
     * one row while a port is selected, the other when none is.
     */
    LinearLayout ll_state_on, ll_state_close;

    private UsbManager usbManager;
    private UsbDeviceManager usbReceiverManager;

    private SerialPortManager serialPortManager;

    private ProgressPanel progressPanel;
    private ChipInfoPanel chipInfoPanel;
    ScrollView pageScrollView, logsScrollView;
    private LogManager logManager;

    Button btnStartUpgrade;
    /**
     * Both ids come from the launching intent and default to -1 when absent. They are passed back
     * to SystemUpgradeActivity on back navigation and used to fetch the firmware and report the
     * upgrade.
     */
    private int currentDeviceTypeId, currentHexId;
    private DeviceService deviceService;
    private ClientService clientService;
    /**
     * Remaining count from clientService.getCount, set to -1 when that call fails. testState shows
     * it in the title.
     */
    private int lastCount=0;

    /**
     * isTestState is set only by testState, after ten title taps. While true, the start button
     * runs without USB permission and RunTask skips writing to the device.
     */
    boolean isTestState = false;
    int testStateIndex = 0;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);//启用 Edge-to-Edge
        setContentView(R.layout.activity_main);
// 初始化加载管理器
        LoadingManager.getInstance().init(this);
        // getIntExtra returns -1 when the extra is missing, so later lookups receive -1 rather
        // than failing here.
        currentDeviceTypeId = getIntent().getIntExtra("deviceTypeId", -1);
        currentHexId = getIntent().getIntExtra("hexId", -1);
        deviceService = new DeviceService(this);
        clientService = new ClientService(this);
        // HexManager is a singleton, so the service is attached before initView asks it for the
        // hex file.
        HexManager.getInstance().setDeviceService(deviceService);
        initView();
        // 初始化UI组件
        ll_state_on = findViewById(R.id.ll_state_on);
        ll_state_close = findViewById(R.id.ll_state_close);
        Button btnAuthUsb = findViewById(R.id.btn_authUsb);//授权USB设备按钮
        btnStartUpgrade = findViewById(R.id.btn_start_upgrade);
        // Both buttons start disabled; they are enabled below only once a port is listed, a device
        // attaches or the user selects a port.
        UIHelper.setButtonEnabled(btnAuthUsb, false);
        UIHelper.setButtonEnabled(btnStartUpgrade, false);

        // 获取ScrollView引用
        pageScrollView = findViewById(R.id.page_scrollview);
        logsScrollView = findViewById(R.id.logsView);

        // 日志区域触摸事件处理
        View logScrollView = findViewById(R.id.logsView);
        View logText = findViewById(R.id.log_text);
        View clearButton = findViewById(R.id.btn_clear);
        View copyButton = findViewById(R.id.btn_copy);

        // 统一的滚动事件处理逻辑
        View.OnTouchListener scrollTouchListener = (v, event) -> {
            // 内容scrollview直接处理触摸事件
            if (logsScrollView != null) {
                logsScrollView.dispatchTouchEvent(event);
                // 处理外部ScrollView的滚动拦截
                handleOuterScroll(event);
            }
            return false;
        };

        // 为logsView设置专门的滚动处理逻辑
        logScrollView.setOnTouchListener((v, event) -> {
            // 根据滚动状态动态控制外部ScrollView是否拦截触摸事件
            handleOuterScroll(event);
            return false; // 不消耗事件，让ScrollView自己处理滚动
        });

        logText.setOnTouchListener(scrollTouchListener);
        // LogText上的事件转给logsScrollView处理

        //进度区域触摸事件处理
        progressPanel = findViewById(R.id.progressPanel);
        chipInfoPanel = findViewById(R.id.chipInfoPanel);
        serialDeviceSelector = findViewById(R.id.serialDeviceSelector);
// 初始化日志管理器
        logManager = new LogManager(this,
                findViewById(R.id.logsView),
                findViewById(R.id.log_text));

        // 设置日志清除按钮
        clearButton.setOnClickListener(v -> logManager.clear());
        // 设置日志复制按钮
        copyButton.setOnClickListener(v -> logManager.copy());


        // 初始化串口管理器
        // 初始化USB管理器
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The selector view is handed to the manager, which reports the chosen port through the
        // listener set next.
        serialPortManager = new SerialPortManager(this, usbManager, logManager, serialDeviceSelector);

        serialPortManager.setOnSerialPortItemSelectedListener(usbSerialPort -> {

                    if (usbSerialPort != null) {
                        // The device manager is told which port is current, so its hasPermission
                        // check on the next line is about that port's device.
                        usbReceiverManager.setUsbSerialPort(usbSerialPort);
                        ll_state_on.setVisibility(View.VISIBLE);
                        ll_state_close.setVisibility(View.GONE);
                        if (usbReceiverManager.hasPermission()) {
                            btnAuthUsb.setText("已授权-USB权限");
                            UIHelper.setButtonEnabled(btnAuthUsb, false);
                            UIHelper.setButtonColor(btnAuthUsb, "#22c55e");
                            UIHelper.setButtonEnabled(btnStartUpgrade, true);
                        } else {
                            btnAuthUsb.setText(R.string.btn_auth_usb_permission);
                            UIHelper.setButtonEnabled(btnAuthUsb, true);
                            UIHelper.setButtonColor(btnAuthUsb, "#2196F3");
                        }
                    }else {
                        ll_state_on.setVisibility(View.GONE);
                        ll_state_close.setVisibility(View.VISIBLE);

                        UIHelper.setButtonEnabled(btnAuthUsb, false);
                    }

                }
        );

        // 初始化USB设备管理器
        List<String> portDescriptions = serialPortManager.checkUsbDevices();
        if (portDescriptions != null && !portDescriptions.isEmpty()) {
            // 启用相关按钮
            UIHelper.setButtonEnabled(btnAuthUsb, true);
            UIHelper.setButtonEnabled(btnStartUpgrade, true);
        }
        usbReceiverManager = new UsbDeviceManager(this, usbManager, logManager);
        // Each callback brings the authorize and start buttons back in line with the current
        // device and permission state.
        usbReceiverManager.setOnUsbDeviceListener(new UsbDeviceManager.OnUsbDeviceListener() {
            @Override
            public void onDeviceAttached(UsbDevice device) {
                // The rescan runs before the buttons change. The start button is enabled even
                // without permission, since its click handler checks permission again.
                serialPortManager.checkUsbDevices();
                UIHelper.setButtonEnabled(btnAuthUsb, true);
                UIHelper.setButtonEnabled(btnStartUpgrade, true);
                if (usbReceiverManager.hasPermission()) {
                    btnAuthUsb.setText("已授权-USB权限");
                    UIHelper.setButtonEnabled(btnAuthUsb, false);
                    UIHelper.setButtonColor(btnAuthUsb, "#22c55e");
                    UIHelper.setButtonEnabled(btnStartUpgrade, true);
                } else {
                    btnAuthUsb.setText(R.string.btn_auth_usb_permission);
                    UIHelper.setButtonEnabled(btnAuthUsb, true);
                    UIHelper.setButtonColor(btnAuthUsb, "#2196F3");
                }
            }

            @Override
            public void onDeviceDisconnected(UsbDevice device) {
                // After a disconnect the list is rescanned and both buttons are disabled. The
                // authorize label and color are reset, so a later attach starts from the
                // unauthorized look.
                serialPortManager.checkUsbDevices();
                btnAuthUsb.setText(R.string.btn_auth_usb_permission);
                UIHelper.setButtonColor(btnAuthUsb, "#2196F3");
                UIHelper.setButtonEnabled(btnAuthUsb, false);
                UIHelper.setButtonEnabled(btnStartUpgrade, false);
                ll_state_on.setVisibility(View.GONE);
                ll_state_close.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPermissionGranted(UsbDevice device) {
                if (usbReceiverManager.hasPermission()) {
                    btnAuthUsb.setText("已授权-USB权限");
                    UIHelper.setButtonEnabled(btnAuthUsb, false);
                    UIHelper.setButtonColor(btnAuthUsb, "#22c55e");
                    UIHelper.setButtonEnabled(btnStartUpgrade, true);
                } else {
                    btnAuthUsb.setText(R.string.btn_auth_usb_permission);
                    UIHelper.setButtonEnabled(btnAuthUsb, true);
                    UIHelper.setButtonColor(btnAuthUsb, "#2196F3");
                }
            }

            @Override
            public void onPermissionDenied() {
                // Checks the real permission state rather than assuming denial, so this branch can
                // still show the granted look.
                if (usbReceiverManager.hasPermission()) {
                    btnAuthUsb.setText("已授权-USB权限");
                    UIHelper.setButtonEnabled(btnAuthUsb, false);
                    UIHelper.setButtonColor(btnAuthUsb, "#22c55e");
                    UIHelper.setButtonEnabled(btnStartUpgrade, true);
                } else {
                    btnAuthUsb.setText(R.string.btn_auth_usb_permission);
                    UIHelper.setButtonEnabled(btnAuthUsb, true);
                    UIHelper.setButtonColor(btnAuthUsb, "#2196F3");
                }
            }

            @Override
            public void onNoDeviceFound() {
                UIHelper.showToast(MainActivity.this, "未连接设备");
            }
        });
        btnAuthUsb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a current port there is nothing to request permission for, so the button
                // disables itself until a port shows up.
                if (serialPortManager.currentUsbSerialPort() == null) {
                    //按钮要先失效（）
                    UIHelper.showToast(MainActivity.this, "未连接设备");
                    UIHelper.setButtonEnabled(btnAuthUsb, false);
                    return;
                }
                usbReceiverManager.checkAndRequestUsbPermission();
            }
        });


        btnStartUpgrade.setOnClickListener(view -> {
            // Permission is read once and used both to refresh the authorize button and to decide
            // whether to run.
            boolean hasPermission = usbReceiverManager.hasPermission();
            if (hasPermission) {
                btnAuthUsb.setText("已授权-USB权限");
                UIHelper.setButtonEnabled(btnAuthUsb, false);
                UIHelper.setButtonColor(btnAuthUsb, "#22c55e");
                UIHelper.setButtonEnabled(btnStartUpgrade, true);
            } else {
                btnAuthUsb.setText(R.string.btn_auth_usb_permission);
                UIHelper.setButtonEnabled(btnAuthUsb, true);
                UIHelper.setButtonColor(btnAuthUsb, "#2196F3");
            }
            // Test state lets RunTask start without permission. The try only catches exceptions
            // thrown while RunTask runs on this call, not ones inside its later callbacks.
            if (isTestState || hasPermission) {
                try {
                    RunTask();
                } catch (Exception e) {
                    UIHelper.showToast(MainActivity.this, e.toString());
                }
            } else {
                UIHelper.showToast(MainActivity.this, "请先授权USB设备的访问"
                );
            }
        });

        loadCount();

    }

    /**
     * Fills lastCount from clientService, and warns by toast when the count is zero or negative.
     * On failure lastCount becomes -1 and no toast is shown.
     */
    private void loadCount() {

      clientService.getCount((success,count)-> {
            if (success) {
                lastCount = count;
                if(lastCount<=0){
                    UIHelper.showToast(MainActivity.this,"提醒：升级次数不足");
                }
            } else {
                lastCount = -1;
            }
        });
    }



    /**
     * Wires the menu, back and guide buttons and the logo/title display. It also fills both title
     * views from the hex file's version. Tapping either title view counts toward test state.
     */
    private void initView() {

        MoreMenuHelper moreMenuHelper=new MoreMenuHelper(this);
        ImageButton morebtn = findViewById(R.id.btn_more);
        morebtn.setOnClickListener(v -> {
            moreMenuHelper.showMoreMenu(v);
        });

        View button = findViewById(R.id.btn_back);
        // Goes back to SystemUpgradeActivity with the same ids this activity received, then
        // finishes so this screen is not left on the back stack.
        button.setOnClickListener(view -> {

            Intent intent = new Intent(this, SystemUpgradeActivity.class);
            intent.putExtra("deviceTypeId", currentDeviceTypeId);
            intent.putExtra("hexId", currentHexId);
            startActivity(intent);
            finish();
        });
        TextView textView = findViewById(R.id.logoTitle);
        TextView titleText = findViewById(R.id.title);
        UIHelper.updateLogoVisibility(this, findViewById(R.id.logo), textView, titleText);
        // 设置窗口颜色
        UIHelper.setWindowColor(getWindow());
        // The callback builds "v" + version + a fixed suffix and shows it in both title views. It
        // does not check hexFile for null.
        HexManager.getInstance().getHexFileById(currentDeviceTypeId, currentHexId, hexFile -> {
            String vt="v"+hexFile.getVersion()+"固件升级";
            textView.setText(vt);
            titleText.setText(vt);
        });
        testStateIndex = 0;
        textView.setOnClickListener((view) -> {
            testState();
        });
        titleText.setOnClickListener((view) -> {
            testState();
        });
        TextView otgButton = findViewById(R.id.btn_otg);
        otgButton.setOnClickListener(view -> moreMenuHelper.openUrl("https://h5.vendor.example/#guide"));
    }

   /**
    * Each tap adds one to the counter and clears isTestState, so the test state lasts only until
    * the next tap. From the fourth tap on, the last digit in the title is replaced by lastCount.
    * For example, "v1.2" with lastCount 5 becomes "v1.5". Taps 4 to 9 each reapply this to the
    * already changed text, so lastCount 12 gives "v1.12", then "v1.112". On the tenth tap the
    * counter resets to 0, the test state is set and start is enabled. The eleventh tap then clears
    * the test state again.
    */
   void testState(){
        testStateIndex++;
        isTestState = false;
        //调试状态
        if (testStateIndex > 3) {
            TextView textView = findViewById(R.id.logoTitle);
            TextView titleText = findViewById(R.id.title);
            String v= replaceLastVersionDigit(textView.getText().toString(),lastCount);
            textView.setText(v);
            titleText.setText(v);
        }

        if (testStateIndex >= 10) {
            testStateIndex = 0;
            isTestState = true;
            UIHelper.setButtonEnabled(btnStartUpgrade, true);
        }
    }

    /**
     * Scans from the end and replaces only the first digit found, which is the rightmost digit in
     * the string. newDigit is inserted as its decimal text, so it may be several characters or
     * carry a minus sign: "v2" with -1 gives "v-1". A string without digits comes back unchanged.
     */
    private String replaceLastVersionDigit(String input, int newDigit) {
        // 从后向前遍历字符串
        for (int i = input.length() - 1; i >= 0; i--) {
            char currentChar = input.charAt(i);
            // 如果当前字符是数字
            if (Character.isDigit(currentChar)) {
                // 替换这个数字
                String newString = input.substring(0, i) + newDigit + input.substring(i + 1);
                return newString;
            }
        }
        return input; // 如果没有找到数字，返回原字符串
    }


    /**
     * The fields are copied into finals so the nested callbacks use the values current at the time
     * of the click. The loading overlay is hidden as soon as beginTask answers. If that call
     * reports failure, nothing else happens and the progress stays at 0.
     */
    private void RunTask() {
        final UsbManager mUsbManager = usbManager;
        final UsbSerialPort mSelectedPort = serialPortManager.currentUsbSerialPort();
        final LogManager mLogManager = logManager;
        final ChipInfoPanel mChipInfoPanel = chipInfoPanel;
        final ProgressPanel mProgressPanel = progressPanel;

        mProgressPanel.setProgress(0);
        // 显示加载动画

        LoadingManager.getInstance().showLoading();
        clientService.beginTask((success,keystr)->{
            LoadingManager.getInstance().hideLoading();
            if (success) {

                // 次数用尽时提示并可复制密钥
                if (!TextUtils.isEmpty(keystr)) {
                    UIHelper.showAlertDialog(this, "操作错误", "已经超出了使用次数；若有需要，请联系客服把密钥 " + keystr + " 给客服处理。\n点击“确定”按钮复制密钥到粘贴板。", () -> {
                        logManager.copyToClipboard("密钥", keystr);
                        UIHelper.showToast(this, "密钥已复制到剪贴板");
                    });
                    return ;
                }
                 HexManager.getInstance().getHexBytesById(currentHexId, (hexBytes) -> {
                     // In test state the device is never touched. toEnd reports using whatever UID
                     // the chip panel already holds.
                     if (isTestState) {
                         toEnd();
                         return ;
                     }
                     // Null bytes mean no firmware for currentHexId. The dialog's confirm action
                     // ends the whole process with System.exit(0).
                     if(hexBytes==null){
                         UIHelper.showAlertDialog(this, "系统错误", "系统未找到可以更新的固件，确认后退出程序", () -> {
                             System.exit(0);
                         });
                         return ;
                     }
                     // The write starts only after this confirmation, since the MCU has to be
                     // restarted to answer the handshake that WriteDevice sends.
                     UIHelper.showAlertDialog(this, "提醒", "从 MCU（微控制器）获取响应，需要重启设备。\n点击确定按钮后，重启设备...", ()->{
                         WriteDevice(mUsbManager, mSelectedPort, mLogManager, hexBytes, mChipInfoPanel, mProgressPanel);//写入成功后回调中调用toEnd()
                     });

                 });

            }
             });
            }

        /**
         * openDevice and HexFile.Load run on the calling thread. Load's return value is the byte
         * count later passed to the write, and the write reads from HexFile.memory. Each ISP step
         * returns 0 on success. Any other result, or an exception, logs a message and gives back
         * the start button with its label.
         */
        private void WriteDevice(final UsbManager mUsbManager,final UsbSerialPort mSelectedPort, final LogManager mLogManager, byte[] databs,ChipInfoPanel mChipInfoPanel, ProgressPanel mProgressPanel) {
            final UsbDevice mUsbDevice = mSelectedPort.getDriver().getDevice();
            final UsbDeviceConnection mConnection = mUsbManager.openDevice(mUsbDevice);
            int size = HexFile.Load(databs);
            // The start button stays disabled until the transfer ends, where its text is reset.
            UIHelper.setButtonEnabled(btnStartUpgrade, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An already open port is closed first, so open(mConnection) always starts
                        // from a fresh connection.
                        if (mSelectedPort.isOpen()) {
                            mSelectedPort.close();
                        }
                        mSelectedPort.open(mConnection);
                        // The handshake runs at 2400 baud, 8 data bits, 1 stop bit and even
                        // parity. The baud switch below keeps the same framing.
                        mSelectedPort.setParameters(2400, 8, 1, UsbSerialPort.PARITY_EVEN);
                        mLogManager.add("串口连接成功: " + mUsbDevice.getDeviceName());
                        
                        // 在UI线程中更新按钮文字
                        runOnUiThread(() -> btnStartUpgrade.setText("传输中..."));
                        // 创建ISP操作实例
                        STC8UsartIsp stc8usartIsp = new STC8UsartIsp(mSelectedPort, mLogManager);
                        // 进入MCU
                        if (stc8usartIsp.InviteMCU() == 0) {
                            ChipInfo chipInfo=stc8usartIsp.readChipInfo();
                            runOnUiThread(() -> {
                                mChipInfoPanel.setChipCode(chipInfo.getChipCode());
                                mChipInfoPanel.setMcuType("ACME-F48");


                                mChipInfoPanel.setFosc(chipInfo.getChipFosc());
                                mChipInfoPanel.setProtocol("ACME");
                                mChipInfoPanel.setFwVersion(chipInfo.getFWVersion());
                            });
                            
                            // 进入MCU成功，获取设备信息成功
                            mLogManager.add("获得设备信息成功");

                            // Target rate after the switch. The MCU is told first through
                            // baudrateSet. Only then is the local port changed, and baudrateCheck
                            // confirms both ends talk at the new rate. In any other order the
                            // check would run at mismatched rates.
                            int baudrate = 115200;
                            
                            // 设置波特率
                            if (stc8usartIsp.baudrateSet() == 0) {
                                try {
                                    // 切换串口到新的波特率
                                    mSelectedPort.setParameters(baudrate, 8, 1, UsbSerialPort.PARITY_EVEN);
                                    mLogManager.add("设置波特率成功");
                                } catch (Exception ex) {
                                    // On failure the thread returns, so erase and write never run
                                    // at an unknown baud rate.
                                    ex.printStackTrace();
                                    mLogManager.add("设置波特率参数时发生异常: " + ex.getMessage());
                                    // 在UI线程中恢复按钮文字
                                    runOnUiThread(() -> { btnStartUpgrade.setText("开始升级"); UIHelper.setButtonEnabled(btnStartUpgrade, true); });
                                    return;
                                }
                                
                                // 检查波特率
                                if (stc8usartIsp.baudrateCheck() == 0) {
                                    mLogManager.add("检查波特率成功");
                                    
                                    if (stc8usartIsp.flashErase() == 0) {
                                        // The UID is put on the panel at this point, on the UI
                                        // thread before toEnd, which later reads it from the
                                        // panel to report the upgrade.
                                        runOnUiThread(() -> mChipInfoPanel.setUid(stc8usartIsp.getUID()));
                                        // 擦除成功
                                        mLogManager.add("擦除旧固件成功");
                                        
                                        // 在线程中执行Flash写入操作
                                        stc8usartIsp.flashWriteAsync(HexFile.memory, size, progress -> {
                                                    mProgressPanel.setProgress(progress);
                                                },
                                                result -> {
                                                    if (result != 0) {
                                                        // 写入错误
                                                        mLogManager.add("写入新固件发生错误");
                                                        // 在UI线程中恢复按钮文字
                                                        runOnUiThread(() -> { btnStartUpgrade.setText("开始升级"); UIHelper.setButtonEnabled(btnStartUpgrade, true); });
                                                    } else {
                                                        // 写入成功，上报升级结果
                                                        runOnUiThread(() -> {
                                                            toEnd();
                                                        });
                                                    }
                                                });
                                    } else {
                                        // 擦除错误
                                        mLogManager.add("擦除旧固件发生错误");
                                        // 在UI线程中恢复按钮文字
                                        runOnUiThread(() -> { btnStartUpgrade.setText("开始升级"); UIHelper.setButtonEnabled(btnStartUpgrade, true); });
                                    }
                                } else {
                                    // 检查波特率错误
                                    mLogManager.add("检查波特率发生错误");
                                    // 在UI线程中恢复按钮文字
                                    runOnUiThread(() -> { btnStartUpgrade.setText("开始升级"); UIHelper.setButtonEnabled(btnStartUpgrade, true); });
                                }
                            } else {
                                // 设置波特率错误
                                mLogManager.add("设置波特率发生错误");
                                // 在UI线程中恢复按钮文字
                                runOnUiThread(() -> { btnStartUpgrade.setText("开始升级"); UIHelper.setButtonEnabled(btnStartUpgrade, true); });
                            }
                        } else {
                            // 进入MCU错误
                            mLogManager.add("进入MCU发生错误");
                            // 在UI线程中恢复按钮文字
                            runOnUiThread(() -> { btnStartUpgrade.setText("开始升级"); UIHelper.setButtonEnabled(btnStartUpgrade, true); });
                        }
                    } catch (Exception e) {
                        // 记录串口升级过程中的错误
                        mLogManager.add("错误: 串口连接失败 - " + e.getMessage());
                        // 在UI线程中恢复按钮文字
                        runOnUiThread(() -> { btnStartUpgrade.setText("开始升级"); UIHelper.setButtonEnabled(btnStartUpgrade, true); });
                        // 打印异常堆栈信息用于调试
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Reports the chip UID and currentHexId to the client service, with the loading overlay
         * shown. The callback always restores the start button and hides the overlay. A dialog
         * appears only when the call succeeds with a non-null response. It uses the version-change
         * text only for a known device whose old and new hex ids differ; otherwise it uses the
         * plain success text.
         */
        private void toEnd() {
            LoadingManager.getInstance().showLoading();
            String uid = chipInfoPanel.getUid();
            clientService.updateHex(uid,currentHexId,(success, response)->{
                this.runOnUiThread(()->{
                    btnStartUpgrade.setText("开始升级");
                    UIHelper.setButtonEnabled(btnStartUpgrade, true);
                    LoadingManager.getInstance().hideLoading();
                    if(success&&response!=null){
                        String tipmsg = "新固件写入成功，请稍后断开设备。";
                        if(!response.isNewDevice()&&response.getOldHexId()!=response.getNowHexId()){
                            tipmsg="新固件写入成功，版本"+response.getOldHexVersion()+"升级至"+response.getNowHexVersion()+"，请稍后断开设备。";
                        }
                        UIHelper.showAlertDialog(this, "升级完成", tipmsg , ()->{
                        });
                    }
                });
            });

        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Releases the USB device manager created in onCreate.
            usbReceiverManager.destroy();
        }

        @SuppressLint("ClickableViewAccessibility")
        private void handleOuterScroll (MotionEvent event){
            if (pageScrollView != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 手指按下时，禁止外部ScrollView拦截触摸事件
                        pageScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 手指移动时，禁止外部ScrollView拦截触摸事件
                        pageScrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 手指抬起或取消时，允许外部ScrollView重新拦截触摸事件
                        pageScrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
        }

        /**
         * 重写返回键事件
         */
        @Override
        public void onBackPressed () {
            // Does the same as the back button: it returns to SystemUpgradeActivity with the same
            // ids. It does not call super, so this code alone decides where back leads.
            finish();
            Intent intent = new Intent(this, SystemUpgradeActivity.class);
            intent.putExtra("deviceTypeId", currentDeviceTypeId);
            intent.putExtra("hexId", currentHexId);
            startActivity(intent);
        }

    }
