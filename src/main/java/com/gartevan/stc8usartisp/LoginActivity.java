/*
 * Collects a username and password, prefills both from SessionManager's saved values, and runs
 * AuthService.login on a new thread when the login button is tapped. Only when the callback
 * reports both success and authentication does navigateAfterLogin choose the next screen from the
 * current user's data: DeviceSelectionActivity, or SystemUpgradeActivity with a device type id
 * when the user has exactly one. The login screen finishes itself after navigating. On this
 * screen, a second back press within EXIT_DELAY closes every activity in the task.
 */
package com.gartevan.stc8usartisp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.gartevan.stc8usartisp.managers.LoadingManager;
import com.gartevan.stc8usartisp.managers.ToastManager;
import com.gartevan.stc8usartisp.services.AuthService;
import com.gartevan.stc8usartisp.services.ClientService;
import com.gartevan.stc8usartisp.services.SessionManager;
import com.gartevan.stc8usartisp.ui.MoreMenuHelper;
import com.gartevan.stc8usartisp.ui.UIHelper;

import java.util.List;

public class LoginActivity extends AppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;
    private CheckBox checkBoxRemember;
    private Button btnLogin;
    private Button btnCancel;

    private AuthService authService;
    private ClientService clientService;
    /**
     * Zero before the first press, so the first press is always far more than EXIT_DELAY after it
     * and only shows the hint.
     */
    private long lastBackPressTime = 0;

    // 双击返回键退出的时间间隔（毫秒）
    private static final long EXIT_DELAY = 2000; // 2秒

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);
        authService = new AuthService(LoginActivity.this);
        clientService = new ClientService(LoginActivity.this);
        //初始化loading管理器
        LoadingManager.getInstance().init(this);
        UIHelper.setWindowColor(getWindow(), "#ffffff");
        initViews();
        // 检查是否已有保存的账户信息
        checkSavedAccount();

    }

    private void initViews() {
        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        checkBoxRemember = findViewById(R.id.checkBox_remember);
        btnLogin = findViewById(R.id.btn_login);
        btnCancel = findViewById(R.id.btn_cancel);
        View view = findViewById(R.id.tip);

        // 设置点击监听器
        btnLogin.setOnClickListener(v -> handleLogin());
        btnCancel.setOnClickListener(v -> handleCancel());
        MoreMenuHelper moreMenuHelper = new MoreMenuHelper(this);
        // Opens the guide page through the same helper the more-menu uses.
        view.setOnClickListener(v -> moreMenuHelper.openUrl("https://h5.example/#guide"));
    }

    /**
     * Index 0 of the saved array is the username and index 1 the password. Remember-me is ticked
     * only when both are non-empty; otherwise the box keeps its layout state.
     */
    private void checkSavedAccount() {
        String[] savedCredentials = SessionManager.getSavedUser(this);
        String savedUsername = savedCredentials[0];
        String savedPassword = savedCredentials[1];

        etUsername.setText(savedUsername);
        etPassword.setText(savedPassword);
        if (!TextUtils.isEmpty(savedUsername) && !TextUtils.isEmpty(savedPassword)) {
            checkBoxRemember.setChecked(true);
        }
    }

    private void handleLogin() {
        // Both fields are trimmed, so input made only of spaces counts as empty and stops here.
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        boolean rememberMe = checkBoxRemember.isChecked();

        if (TextUtils.isEmpty(username)) {
            ToastManager.getInstance().showToast(this, "请输入用户名");
            etUsername.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastManager.getInstance().showToast(this, "请输入密码");
            etPassword.requestFocus();
            return;
        }

        ToastManager.getInstance().showToast(this, "正在登录...");

        // Stores the entered username with an empty second value before login starts, so the next
        // checkSavedAccount fills the username and leaves remember-me unticked unless this value
        // is later replaced.
        SessionManager.saveUser(LoginActivity.this, username, "");

        // The login call runs off the main thread. UI changes inside it are posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                authService.login(username, password, rememberMe, (success, isAuth) -> {
                    runOnUiThread(() -> {
                        // 隐藏加载对话框
                        LoadingManager.getInstance().hideLoading();
                    });

                    // A failed or unauthenticated result gets no message from this callback.
                    if (success && isAuth) {
                        ToastManager.getInstance().showToast(LoginActivity.this, "登录成功");
                        // 登录成功后跳转页面
                        navigateAfterLogin();
                    }
                } );
            } catch (Exception e) {
                // The catch covers exceptions thrown while login is called on this thread and
                // reports them with a generic toast.
                e.printStackTrace();
                runOnUiThread(() -> ToastManager.getInstance().showToast(LoginActivity.this, "登录过程出错"));
            }
        }).start();
    }

    private void handleCancel() {
        // 清空输入框
        etUsername.setText("");
        etPassword.setText("");
        // 聚焦到用户名输入框
        etUsername.requestFocus();
    }

    /**
     * Relies on SessionManager already holding the authenticated user that login set.
     */
    private void navigateAfterLogin() {
        // 检查是否已认证
        if (SessionManager.isAuthenticated()) {
            // 检查是否需要跳转到设备选择页面
            if (SessionManager.getCurrentUser().isToDeviceSelectionPage()) {
                Intent intent = new Intent(this, DeviceSelectionActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SystemUpgradeActivity.class);
                // 获取用户的设备类型ID列表
                List<Integer> deviceTypeIds = SessionManager.getCurrentUser().getDeviceTypeIds();
                // 如果只有一个设备类型ID，则传递给下一个Activity，否则不传递ID
                if (deviceTypeIds.size() == 1) {
                    intent.putExtra("deviceTypeId", deviceTypeIds.get(0));
                }
                startActivity(intent);
            }
            // Runs on both branches so that back from the next screen does not return to login; it
            // is skipped when SessionManager reports the user as unauthenticated.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // For example, a press at 10000 ms stores that time; another at 11500 ms gives 1500 < 2000
        // and exits, while one at 12500 ms shows the hint again and resets the time.
        if (currentTime - lastBackPressTime < EXIT_DELAY) {
            // 两次按返回键间隔小于2秒，退出应用
            finishAffinity();
        } else {
            // 第一次按返回键，显示提示
            ToastManager.getInstance().showToast(this, "再按一次返回键退出应用");
            lastBackPressTime = currentTime;
        }
    }
}
