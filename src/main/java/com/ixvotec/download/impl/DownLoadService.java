/*
 * A started service that downloads one APK at a time and shows its progress in a custom
 * notification. onStartCommand reads the DownLoadInfo extra, and setDownLoadInfo derives the save
 * path and requests the icon. It then runs initButtonReceiver and initNotify, and initNotify calls
 * startDownload. The FinalHttp callbacks report start, success and failure through GameReporter,
 * feed showNotify a percentage, and call installApk when done. While isDownLoading is set, new
 * requests only show a toast; once it clears, a tap on the notification reaches
 * TitleBroadcastReceiver, which installs the APK.
 */
package com.ixvotec.download.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.ixvotec.download.bean.DownLoadInfo;
import com.ixvotec.download.core.AjaxCallBack;
import com.ixvotec.download.core.FinalHttp;
import com.ixvotec.report.GameReporter;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.ixvotec.webview.storage.WebStorage;

import java.io.File;

public class DownLoadService extends Service {

    /**
     * Status codes passed as errCode to GameReporter, which narrows them to a byte; 101 to 103 fit
     * within a byte.
     */
    private final int DOWNLOAD_START = 101;
    private final int DOWNLOAD_SUCCESS = 102;
    private final int DOWNLOAD_NET_ERROR = 103;
    private final int DOWNLOAD_UN_DOWNLOAD = 100004;

    /**
     * True from the download's onStart callback until success, failure or installApk; while true,
     * setDownLoadInfo refuses new requests and notification taps are ignored.
     */
    private boolean isDownLoading =false;

    private String appName ;
    /**
     * Full path of the APK being downloaded, built from the download directory and msg_id;
     * installApk returns early while it is null.
     */
    private String apkSaveTarget ;

    private DownLoadInfo downLoadInfo;
    private TitleBroadcastReceiver bReceiver;

    private Bitmap bitmap;
    private RequestQueue requestQueue;
    private Notification notification;
    public NotificationManager mNotificationManager;
    private RemoteViews mRemoteViews;
    private final int NOTIFY_ID = 1;
    /**
     * Broadcast action that the notification's PendingIntent sends and TitleBroadcastReceiver
     * listens for.
     */
    public static final String ACTION_TITLE = "com.notifications.intent.action.TitleClick";

    public DownLoadService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // A null intent, or a missing extra that makes setDownLoadInfo throw
            // NullPointerException, is caught and printed here.
            downLoadInfo = (DownLoadInfo) intent.getSerializableExtra("downLoadInfo");
            setDownLoadInfo(downLoadInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void setDownLoadInfo(DownLoadInfo info){
        // A request arriving while a download runs only shows a toast, and its info is dropped.
        if(isDownLoading){
            Toast.makeText(GameApp.context,getResources().getString(R.string.download_ing2),Toast.LENGTH_LONG).show();
            return;
        }
            Log.i("lx","setDownLoadInfo");
            downLoadInfo = info;
            appName = (downLoadInfo.app_name == null) ? "" : downLoadInfo.app_name;
            // All four fields must be present and msg_id must be a bare file name; otherwise no
            // download starts and no notification is shown.
            if (downLoadInfo.msg_id != null && isPlainFileName(downLoadInfo.msg_id) && downLoadInfo.app_icon_url != null && downLoadInfo.app_download_url != null) {
                apkSaveTarget = WebStorage.getDownloadDir() +downLoadInfo.msg_id+".apk";
                Log.i("lx", "apkSaveTarget:--->" + apkSaveTarget);
                String string = getResources().getString(R.string.download_ing1)+appName;
                Toast.makeText(GameApp.context,string,Toast.LENGTH_SHORT).show();
                // The icon arrives asynchronously, so this returns whatever the field holds now,
                // often null; the callback fills the field before later progress updates use it.
                bitmap = getBitmap();
                // cancelAll removes any notification from an earlier download before the new one
                // is built.
                if (mNotificationManager != null) {  //删除原来的Notification
                    mNotificationManager.cancelAll();
                }
                initButtonReceiver();
                initNotify();
            }
    }

    private Bitmap getBitmap(){
        String url = downLoadInfo.app_icon_url;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(GameApp.context);
        }
        // Width and height 0 request the image at its decoded size; on error the app logo resource
        // is used instead.
        requestQueue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        bitmap = response;
                    }
                },0,0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565,new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Resources res = GameApp.context.getResources();
                        bitmap = BitmapFactory.decodeResource(res, R.drawable.app_logo);
                    }
                }));
        return bitmap;
    }

	private void cancelNotify() {
        if(mNotificationManager != null){
			mNotificationManager.cancel(NOTIFY_ID);
        }
		unRegisterReceivers();
	}

    private void initNotify() {
        Log.i("lx","initNotify");
        notification = new Notification();
        notification.icon = R.drawable.app_logo;  //这里设置图标
        mNotificationManager= (NotificationManager)GameApp.context.getSystemService(Context.NOTIFICATION_SERVICE);
        mRemoteViews = new RemoteViews(GameApp.context.getPackageName(), R.layout.notifycation_view);
        Intent intent = new Intent(ACTION_TITLE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(GameApp.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Both the custom view and the notification's contentIntent send the same broadcast, so a
        // tap anywhere on it reaches TitleBroadcastReceiver.
        mRemoteViews.setOnClickPendingIntent(R.id.notifycation_views, pendingIntent);
        notification.contentIntent= pendingIntent;
        // The download starts only after the notification and views exist, since onLoading writes
        // to mRemoteViews and mNotificationManager.
        startDownload();
    }

    public void startDownload(){
        Log.i("lx","startDownload");
        if (!isDownLoading){
            FinalHttp finalHttp = new FinalHttp();
            finalHttp.download(downLoadInfo.app_download_url, apkSaveTarget, true, new AjaxCallBack<File>() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.i("lx","onStart");
                    isDownLoading = true;
                    try {
                        GameReporter.report(30, downLoadInfo.msg_id, downLoadInfo.app_name, DOWNLOAD_START);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoading(long count, long current) {
                    super.onLoading(count, current);
                    // Multiplying before dividing, in long arithmetic, keeps whole percentages;
                    // current 512 of count 2048 gives 51200/2048 = 25.
                    int pro = (int) (current * 100 / count);
                    showNotify(pro);
                    Log.i("lx", "onLoading:-->"+pro+"  count:--->"+count+"  current:--->"+current);
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    Log.i("lx", "onFailure:  errorCode--->" + errorNo + "msg:--->" + strMsg);
                    // HTTP 416 means the requested range lies past the end of the file; it is
                    // taken here as the file already being complete, so the APK is installed
                    // instead of a failure being reported.
                    if( errorNo == 416){
                        Log.i("lx", "Code: --->"+errorNo + "msg:--->已经下载成功可直接安装");
                        installApk();
                    }else {
                        Toast.makeText(GameApp.context, getResources().getString(R.string.download_error1),Toast.LENGTH_SHORT).show();
                        try {
                            GameReporter.reportAsync(30, downLoadInfo.msg_id, downLoadInfo.app_name, DOWNLOAD_NET_ERROR, strMsg);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Failure also clears the notification and unregisters the receiver; success
                    // leaves both in place so the finished notification can still be tapped.
                    isDownLoading =false;
                    cancelNotify();
                }

                @Override
                public void onSuccess(File file) {
                    super.onSuccess(file);
                    Log.i("lx", "onSuccess:---执行安装逻辑");
                    try {
                        GameReporter.report(30, downLoadInfo.msg_id, downLoadInfo.app_name, DOWNLOAD_SUCCESS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    installApk();
                    isDownLoading =false;
                }
            });
        }

    }

	//这个是显示在通知栏中的数据，进度条之类的。
    public void showNotify(int mProgress) {
        try {
            // At 100 the title switches from the in-progress text to the app name followed by the
            // finished text.
            if (mProgress==100) {
                mRemoteViews.setTextViewText(R.id.title_tv, appName+getResources().getString(R.string.download_title));
            } else {
                mRemoteViews.setTextViewText(R.id.title_tv, getResources().getString(R.string.download_ing1)+appName);
            }
            mRemoteViews.setImageViewBitmap(R.id.icon_iv, bitmap);
            mRemoteViews.setProgressBar(R.id.progressBar, 100, mProgress, false);
            notification.contentView = mRemoteViews;
            // Reposting under the same NOTIFY_ID replaces the existing notification instead of
            // adding another.
            mNotificationManager.notify(NOTIFY_ID, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void installApk() {
        if (apkSaveTarget==null) {
            return;
        }
        File file = new File(apkSaveTarget);
        if (file.exists() && file.isFile()) {
            Log.i("lx", "本地有这个包");
            PackageInfo localApkInfo = getPackageManager().getPackageArchiveInfo(apkSaveTarget,0);
            // A file that exists but fails to parse as a package is deleted so the next request
            // downloads it again; this path returns before the flag is cleared and the icon is
            // released.
            if (localApkInfo==null) {
                boolean isSuccess = file.delete();
                Log.i("lx", "无效的本地安装包，重新下载" + isSuccess);
                Toast.makeText(GameApp.context,getResources().getString(R.string.download_error3),Toast.LENGTH_SHORT).show();
                return;
            }
        }

        //安装APK;
        try {
            if (isPlainFileName(downLoadInfo.msg_id)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File( WebStorage.getDownloadDir()+File.separator+downLoadInfo.msg_id+".apk")),
                        "application/vnd.android.package-archive");
                GameApp.context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The icon is recycled and dropped once installation is launched, so the next request
        // fetches it again.
        isDownLoading = false;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

    }

    /**
     * Same check as in DownLoadPrepare: true for null or for a name with no directory part.
     */
    private static boolean isPlainFileName(String name) {
        return name == null || name.equals(new File(name).getName());
    }

    public void initButtonReceiver() {
        // Unregistering first keeps only one receiver registered when a new download replaces an
        // old one.
        unRegisterReceivers();
        bReceiver = new TitleBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACTION_TITLE);
        registerReceiver(bReceiver, mFilter);
    }

    public void unRegisterReceivers(){
        try {
            if (bReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and the catch absorbs it.
                unregisterReceiver(bReceiver);
                bReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class TitleBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("lx","onReceive");
            // Taps during a download are ignored; afterwards a tap installs the APK and removes
            // the notification.
            if(!isDownLoading){
               installApk();
                cancelNotify();
            }
        }
    }
}
