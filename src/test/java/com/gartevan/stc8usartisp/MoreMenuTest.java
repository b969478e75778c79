/*
 * Robolectric tests of the more menu opened by btn_more, run on SystemUpgradeActivity with no
 * extras, and of the title views that follow the signed-in user. tap opens the popup, clicks one
 * item and checks that the popup has closed. The tests cover the help item, the app version check
 * in both outcomes, sign-out with its confirmation, and which title views two users see.
 */
package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gartevan.stc8usartisp.services.SessionManager;
import com.gartevan.stc8usartisp.ui.MoreMenuHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The more menu that every screen's more button opens, and the title branding of the screens. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    /** The firmware screen with no device type: it asks the server nothing. */
    private static Activity screen() {
        return Robolectric.buildActivity(SystemUpgradeActivity.class).setup().get();
    }

    /** Opens the more menu and taps one of its items. */
    private static void tap(Activity activity, int item) {
        // The more button shows a PopupWindow, and Robolectric's application shadow returns the
        // latest one shown.
        activity.findViewById(R.id.btn_more).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(item).performClick();
        // Every item tapped through this helper must dismiss the menu, or this check fails.
        assertFalse(menu.isShowing());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        ServerSession.fresh();
        Activity activity = screen();
        tap(activity, R.id.menu_help);
        // Help starts a plain ACTION_VIEW whose data is MoreMenuHelper.HELP_URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MoreMenuHelper.HELP_URL, view.getDataString());
    }

    @Test
    public void versionCheckComparesTheInstalledVersionWithTheServers() throws Exception {
        ServerSession.fresh();
        Activity activity = screen();
        tap(activity, R.id.menu_version);
        // With the installed version matching the server's, the check ends in a toast and opens no
        // dialog.
        ServerSession.await(() -> "当前版本为最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());

        // Lowers the versionName in Robolectric's package info so that the server's version counts
        // as newer on the next check.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .versionName = "0.9.0";
        tap(activity, R.id.menu_version);
        ServerSession.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本去官网下载",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download page is started from the dialog's positive button, possibly after a server
        // answer, so the test waits before reading the intent.
        ServerSession.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://h5.ispvendor.example/#android", view.getDataString());
    }

    @Test
    public void signOutGoesBackToSignInWithTheSessionCleared() throws Exception {
        ServerSession.signIn("tester", "secret123");
        Activity activity = screen();
        tap(activity, R.id.menu_logout);
        // Sign-out first asks for confirmation; nothing is cleared until the positive button is
        // pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerSession.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK together with NEW_TASK starts the sign-in screen in a new task with the old
        // screens removed, and the test checks that exactly these two flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
        assertFalse(SessionManager.isAuthenticated());
        // Sign-out clears the token and the password but keeps the user name, so the sign-in
        // screen can fill the name in again.
        assertEquals("", SessionManager.getSavedToken());
        String[] saved = SessionManager.getSavedUser(activity);
        assertEquals("tester", saved[0]);
        assertEquals("", saved[1]);
    }

    @Test
    public void titleShowsTheLogoOnlyForUsersWhoWantIt() throws Exception {
        // Going by the test's name, this user's login answer asks for the logo, so logo and title
        // show and logoTitle is gone.
        ServerSession.signIn("solo", "solo456");
        Activity branded = screen();
        assertEquals(View.VISIBLE, branded.findViewById(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, branded.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, branded.findViewById(R.id.logoTitle).getVisibility());

        // signIn starts a fresh session, so the next screen reads the second user, who gets only
        // logoTitle.
        ServerSession.signIn("tester", "secret123");
        Activity plain = screen();
        assertEquals(View.GONE, plain.findViewById(R.id.logo).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.logoTitle).getVisibility());
    }
}
