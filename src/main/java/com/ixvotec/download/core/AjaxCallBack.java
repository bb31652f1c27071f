/*
 * Empty default bodies let a subclass override only the callbacks it needs; FinalHttp calls
 * onStart first, then onLoading any number of times, then exactly one of onSuccess or onFailure.
 */
package com.ixvotec.download.core;

/**
 * Callbacks of one request, all on the main thread.
 */
public abstract class AjaxCallBack<T> {

    public void onStart() {
    }

    /**
     * @param count   the whole size in bytes
     * @param current the bytes received so far
     */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /**
     * @param errorNo the HTTP status, or 0 when the request failed without one
     */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
