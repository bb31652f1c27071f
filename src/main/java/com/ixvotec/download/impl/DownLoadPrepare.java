/*
 * Parses a JSON download request into a DownLoadInfo, then either installs an APK already in the
 * download directory or starts DownLoadService to fetch it. The file path is built from msg_id, so
 * msg_id must first pass the bare-file-name check. An existing file is probed with the package
 * manager: if it parses as a package the installer is launched, otherwise the service downloads it
 * again. Every failure, including malformed JSON, is only logged.
 */
package com.ixvotec.download.impl;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;

import com.ixvotec.download.bean.DownLoadInfo;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tile2.ui.AppActivity;
import com.ixvotec.webview.storage.WebStorage;

import java.io.File;

import org.json.JSONObject;

public class DownLoadPrepare {

    public void prepare(String jsonData){
        JSONObject json;
        try {
            final DownLoadInfo info = new DownLoadInfo();
            json = new JSONObject(jsonData);
            // optString falls back to the key name itself when a field is absent, so a missing
            // msg_id yields the file name "msg_id.apk".
            info.app_download_url = json.optString("app_download_url","app_download_url");
            info.app_icon_url = json.optString("app_icon_url","app_icon_url");
            info.app_name = json.optString("app_name","app_name");
            info.msg_id = json.optString("msg_id","msg_id");
            // Values such as "../x", whose File name part differs from the whole string, are
            // rejected so the built path cannot leave the download directory.
            if (!isPlainFileName(info.msg_id)) {
                Log.i("lx","msg_id is not a plain file name");
                return;
            }
            final String filePath = WebStorage.getDownloadDir()+info.msg_id+".apk";
            File file = new File(filePath);
            // When no activity is current, nothing happens after parsing.
            final AppActivity activity = (AppActivity) AppActivity.getCurrentActivity();
            if (activity != null) {
                if(file.exists()&&file.isFile()){
                    Log.i("lx","本地有这个包");
                    PackageInfo localApkInfo = activity.getPackageManager().getPackageArchiveInfo(filePath,0);
            		// getPackageArchiveInfo returns null when the file cannot be read as a
            		// package, so the service is started to download it again.
            		if(localApkInfo == null) {
            			activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent0 = new Intent(activity,DownLoadService.class);
                                intent0.putExtra("downLoadInfo",info);
                                activity.startService(intent0);
                            }
                        });
            		}else {
            			//直接安装
            			Log.i("lx", "开始执行安装");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.parse("file://"+filePath),
                                "application/vnd.android.package-archive");
                        // The application context is used, and FLAG_ACTIVITY_NEW_TASK is required
                        // when starting an activity from a non-activity context.
                        GameApp.context.startActivity(intent);
            		}
                }else {
                    Log.i("lx","本地没有安装包，直接下载");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent0 = new Intent(activity,DownLoadService.class);
                            intent0.putExtra("downLoadInfo",info);
                            activity.startService(intent0);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("lx",e.toString());
        }
    }

    /**
     * Null counts as plain here; for example, "123" passes, while "a/b" fails because getName
     * gives "b".
     */
    private static boolean isPlainFileName(String name) {
        return name == null || name.equals(new File(name).getName());
    }
}
