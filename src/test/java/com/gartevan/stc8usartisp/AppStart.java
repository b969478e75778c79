package com.gartevan.stc8usartisp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import board.ShadowBoardConnection;
import board.Stc8Board;
import server.FirmwareServer;

/**
 * The app's start, not a test (its name keeps it out of the test run): with the firmware server
 * stand-in running and the board stand-in plugged in, Robolectric launches the activity that the
 * manifest names as the launcher and saves the screen it shows to target/start-screen.png.
 * Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBoardConnection.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        FirmwareServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        new Stc8Board().plugIn(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The launcher screen " + launcher.getSimpleName() + " is in target/start-screen.png");
    }
}
