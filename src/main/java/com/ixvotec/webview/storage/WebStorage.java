/*
 * Places downloaded apks in a folder under the app's external files directory.
 */
package com.ixvotec.webview.storage;

import com.ixvotec.tile2.GameApp;

import java.io.File;

public class WebStorage {

    /**
     * The folder for downloaded apks, on external storage so that the installer can read them.
     * Ends with a separator.
     */
    public static String getDownloadDir() {
        File dir = new File(GameApp.context.getExternalFilesDir(null), "download");
        // Makes the folder, with any missing parents, before the path is used.
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly, as in dir + msgId +
        // ".apk".
        return dir.getAbsolutePath() + File.separator;
    }
}
