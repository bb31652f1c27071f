/*
 * Starts the app the way the launcher does and checks that GameApp and AppActivity publish and
 * clear their static references.
 */
package com.ixvotec.tile2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.ixvotec.tile2.ui.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does: GameApp from the manifest, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAppActivityThroughGameApp() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must name GameApp as the application class, and its onCreate must have set
        // GameApp.context to it.
        assertEquals(GameApp.class, app.getClass());
        assertSame(app, GameApp.context);

        // The manifest's launcher entry must resolve to AppActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        assertSame(controller.get(), AppActivity.getCurrentActivity());

        // Running the activity through destroy must leave no current activity behind.
        controller.pause().stop().destroy();
        assertNull(AppActivity.getCurrentActivity());
    }
}
