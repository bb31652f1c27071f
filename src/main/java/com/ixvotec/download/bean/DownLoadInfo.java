/*
 * Carries one promoted app's download url, icon url, name and message id.
 */
package com.ixvotec.download.bean;

import java.io.Serializable;

public class DownLoadInfo implements Serializable {
    public String app_download_url;
    public String app_icon_url;
    public String app_name;
    public String msg_id;
}
