/*
 * Base of the handlers IpcProvider runs; each turns one ContentValues request into a String reply,
 * or null.
 */
package com.ixvotec.ipc;

import android.content.ContentValues;
import android.content.Context;

/**
 * Serves the requests sent through IpcProvider to the id it is registered under.
 */
public abstract class IpcRequestHandler {

    /**
     * Package-private so IpcProvider can set it; it stays null until the handler has served its
     * first request.
     */
    Context context;

    public abstract String handleRequest(ContentValues cv);

    /**
     * The Context of the serving side.
     */
    public Context getContext() {
        return context;
    }
}
