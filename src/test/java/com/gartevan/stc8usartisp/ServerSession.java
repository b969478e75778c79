package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.gartevan.stc8usartisp.managers.HexManager;
import com.gartevan.stc8usartisp.services.AuthService;
import com.gartevan.stc8usartisp.services.DeviceService;
import com.gartevan.stc8usartisp.services.SessionManager;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;

import server.FirmwareServer;

/**
 * Test helper: starts the firmware server stand-in, signs in on it through AuthService as the
 * sign-in screen does, drops the app's cached answers, and waits for answers on the main looper.
 */
final class ServerSession {
    private ServerSession() {
    }

    /** Starts the stand-in, forgets the session and the app's cached device types and firmware. */
    static FirmwareServer fresh() throws Exception {
        FirmwareServer server = FirmwareServer.shared();
        SessionManager.saveToken("");
        SessionManager.setCurrentUser(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceService deviceService = new DeviceService(activity);
        if (deviceService.hasDeviceListCache()) {
            deviceService.getDeviceList((success, items) -> { });
        }
        Field hexManager = HexManager.class.getDeclaredField("instance");
        hexManager.setAccessible(true);
        hexManager.set(null, null);
        return server;
    }

    /** A fresh session of that user, signed in on the stand-in. */
    static FirmwareServer signIn(String userName, String password) throws Exception {
        FirmwareServer server = fresh();
        logIn(userName, password);
        return server;
    }

    /** Signs that user in as the sign-in screen does, keeping what the app has cached. */
    static void logIn(String userName, String password) {
        boolean[] answered = {false};
        new AuthService(Robolectric.buildActivity(Activity.class).setup().get())
                .login(userName, password, false, (success, isAuth) -> answered[0] = true);
        await(() -> answered[0]);
        assertTrue(SessionManager.isAuthenticated());
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    static void await(BooleanSupplier done) {
        await(done::getAsBoolean, 10);
    }

    /** Idles the main looper until condition gives something other than null or false. */
    static <T> T await(Supplier<T> condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000L);
        }
    }
}
