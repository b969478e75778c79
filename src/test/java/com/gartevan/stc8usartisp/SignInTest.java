/*
 * Drives the sign-in screen through its views the way a user would. It finds the launcher's
 * activity, types into the name and password fields, sets the remember box and clicks buttons. It
 * then checks the next screen, the latest toast, the saved session and whether the activity
 * finishes. Server calls answer asynchronously, so tests wait with ServerSession.await on the next
 * started activity or the latest toast. setUp calls ServerSession.fresh before every test, and the
 * first test calls it again before its second sign-in.
 */
package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gartevan.stc8usartisp.services.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        ServerSession.fresh();
    }

    /** The screen the launcher opens. */
    private LoginActivity launch() {
        // The intent is looked up from the package manager, not built by hand, so the class-name
        // assertion also proves that LoginActivity is the app's launcher entry.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    /**
     * Sets both fields and the remember box before every click, so each attempt starts from a
     * known state even when the same activity is reused.
     */
    private void signIn(LoginActivity activity, String userName, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.et_username)).setText(userName);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkBox_remember)).setChecked(remember);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void signInOpensTheUsersNextScreen() throws Exception {
        LoginActivity activity = launch();
        signIn(activity, "tester", "secret123", false);
        // peekNextStartedActivity leaves the intent in place; getNextStartedActivity below then
        // takes it.
        ServerSession.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DeviceSelectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in finishes the login screen and makes tester the current user.
        assertTrue(activity.isFinishing());
        assertEquals("tester", SessionManager.getCurrentUser().getUserName());

        // A user who skips the device list goes to the firmware of its only device type.
        ServerSession.fresh();
        // solo is expected to land on SystemUpgradeActivity with deviceTypeId 1; a result of -1
        // would mean the extra was missing.
        LoginActivity solo = launch();
        signIn(solo, "solo", "solo456", false);
        ServerSession.await(() -> shadowOf(solo).peekNextStartedActivity() != null);
        Intent next = shadowOf(solo).getNextStartedActivity();
        assertEquals(SystemUpgradeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("deviceTypeId", -1));
    }

    @Test
    public void emptyNameOrPasswordAsksForIt() {
        LoginActivity activity = launch();
        // A name of only spaces must be treated as empty, giving the toast that asks for a user
        // name.
        signIn(activity, "  ", "secret123", false);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        signIn(activity, "tester", "", false);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Neither blank attempt may start another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity activity = launch();
        signIn(activity, "tester", "wrong", false);
        // Waits on the server's rejection toast rather than a started activity, since a failed
        // login starts none and leaves the session unauthenticated.
        ServerSession.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertFalse(SessionManager.isAuthenticated());
    }

    @Test
    public void rememberedAccountFillsTheFieldsOnTheNextStart() {
        LoginActivity first = launch();
        signIn(first, "tester", "secret123", true);
        ServerSession.await(() -> shadowOf(first).peekNextStartedActivity() != null);

        // A second launch reads the remembered account back: both fields filled and the box
        // ticked.
        LoginActivity next = launch();
        assertEquals("tester", ((EditText) next.findViewById(R.id.et_username)).getText().toString());
        assertEquals("secret123", ((EditText) next.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.checkBox_remember)).isChecked());
    }

    @Test
    public void cancelClearsTheFields() {
        LoginActivity activity = launch();
        ((EditText) activity.findViewById(R.id.et_username)).setText("tester");
        ((EditText) activity.findViewById(R.id.et_password)).setText("secret123");
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.et_username)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void backTwiceExits() {
        LoginActivity activity = launch();
        // The first press only shows the toast and keeps the activity. A second press made right
        // after it finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次返回键退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideLinkOpensTheGuidePage() {
        LoginActivity activity = launch();
        activity.findViewById(R.id.tip).performClick();
        // The guide link opens an ACTION_VIEW intent for the guide page, not another screen of the
        // app.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://h5.example/#guide", view.getDataString());
    }
}
