/*
 * Checks the session rules that sign-in and the device list build on: what SessionManager saves
 * for a remembered account, which states count as authenticated, and that DeviceManager answers
 * getDeviceList only from what setDeviceList cached. The first test signs in twice through
 * AuthService, once without and once with remember, then signs out, reading the saved user after
 * each step.
 */
package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gartevan.stc8usartisp.managers.DeviceManager;
import com.gartevan.stc8usartisp.models.User;
import com.gartevan.stc8usartisp.models.UserDeviceTypeListItem;
import com.gartevan.stc8usartisp.services.AuthService;
import com.gartevan.stc8usartisp.services.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules that sign-in and the device list rest on: the session and the caches. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /**
     * Signs in as tester and waits only until the callback has run, whatever success it reports,
     * so the assertions that follow see a finished login.
     */
    private static void login(Activity activity, boolean remember) {
        boolean[] done = {false};
        new AuthService(activity).login("tester", "secret123", remember, (success, isAuth) -> done[0] = true);
        ServerSession.await(() -> done[0]);
    }

    @Test
    public void rememberedAccountKeepsPasswordOnlyWhenTickedAndLosesItOnSignOut() throws Exception {
        ServerSession.fresh();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        login(activity, false);
        // The saved user is a two-element array of name and password; without remember the
        // password is stored as an empty string.
        assertArrayEquals(new String[]{"tester", ""}, SessionManager.getSavedUser(activity));
        assertTrue(SessionManager.isAuthenticated());
        login(activity, true);
        assertArrayEquals(new String[]{"tester", "secret123"}, SessionManager.getSavedUser(activity));

        // Logout keeps the remembered name but clears the password and ends authentication.
        new AuthService(activity).logout();
        assertArrayEquals(new String[]{"tester", ""}, SessionManager.getSavedUser(activity));
        assertFalse(SessionManager.isAuthenticated());
    }

    @Test
    public void authenticatedNeedsBothTokenAndUser() {
        // A user with an empty token is not authenticated, and a token alone isn't enough once the
        // user is set to null.
        SessionManager.setCurrentUser(new User());
        SessionManager.saveToken("");
        assertFalse(SessionManager.isAuthenticated());
        SessionManager.saveToken("t");
        assertTrue(SessionManager.isAuthenticated());
        SessionManager.setCurrentUser(null);
        assertFalse(SessionManager.isAuthenticated());
    }

    @Test
    public void deviceManagerAnswersOnlyFromItsCache() {
        DeviceManager manager = new DeviceManager();
        List<UserDeviceTypeListItem> list = new ArrayList<>();
        manager.setDeviceList(7, list);
        List<List<UserDeviceTypeListItem>> answers = new ArrayList<>();
        // Id 8 was never cached, so its callback never runs; only id 7 answers, and with the very
        // list instance that was stored.
        manager.getDeviceList(7, answers::add);
        manager.getDeviceList(8, answers::add);
        assertEquals(1, answers.size());
        assertSame(list, answers.get(0));
    }
}
