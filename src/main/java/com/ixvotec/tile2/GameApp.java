/*
 * Starts the application: it publishes the application Context statically, initialises the
 * Cocos2d-x helper, and registers the settings handler that IpcProvider serves.
 */
package com.ixvotec.tile2;

import android.app.Application;
import android.content.Context;

import com.ixvotec.ipc.IpcProvider;
import com.ixvotec.util.storage.SettingsStore;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameApp extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the init and registration below, and any later code, can read
        // GameApp.context.
        context = this;
        Cocos2dxHelper.init(this);
        // Registered under id 5, the id whose handler serves SettingsStore's remote requests.
        IpcProvider.registerHandler(5, new SettingsStore.SettingsIpcHandler());
    }
}
