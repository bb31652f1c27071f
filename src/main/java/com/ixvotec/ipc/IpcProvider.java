/*
 * Carries requests from any of the app's processes to handlers that run in the process hosting
 * this provider. A caller wraps ContentValues in a Bundle and calls the provider through
 * ContentResolver.call with the handler id as the method name; call looks the id up, runs the
 * handler and wraps its String reply. Handlers must be registered before requests for their id
 * arrive, or the request gets a null reply.
 */
package com.ixvotec.ipc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.ixvotec.tile2.GameApp;

/**
 * Runs in the main process and hands each request to the handler registered for its endpoint's id.
 */
public class IpcProvider extends ContentProvider {

    private static final String REQUEST = "request";
    private static final String REPLY = "reply";

    /**
     * Static, so registrations are shared by every provider instance; all access synchronizes on
     * the array itself, since registration and serving can happen on different threads.
     */
    private static final SparseArray<IpcRequestHandler> handlers = new SparseArray<IpcRequestHandler>();

    /**
     * A second registration under the same id replaces the first.
     */
    public static void registerHandler(int id, IpcRequestHandler handler) {
        synchronized (handlers) {
            handlers.put(id, handler);
        }
    }

    /**
     * Sends cv to the handler of endpoint's id in the main process and returns its reply.
     */
    public static String sendRequest(ContentValues cv, IpcEndpoint endpoint) {
        Bundle extras = new Bundle();
        extras.putParcelable(REQUEST, cv);
        // ContentResolver finds the provider by this authority, the package name followed by
        // ".ipc".
        Uri uri = Uri.parse("content://" + GameApp.context.getPackageName() + ".ipc");
        Bundle reply = GameApp.context.getContentResolver().call(uri,
                String.valueOf(endpoint.getIpcId()), null, extras);
        // A null Bundle, as returned for an id with no handler, becomes a null reply.
        return reply == null ? null : reply.getString(REPLY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        IpcRequestHandler handler;
        synchronized (handlers) {
            // The lock is held only for the lookup, so a slow handler does not block registration
            // or other lookups.
            handler = handlers.get(Integer.parseInt(method));
        }
        if (handler == null) {
            // No handler under this id; the caller's sendRequest then returns null.
            return null;
        }
        // Set on every request before handleRequest, so the handler's getContext returns this
        // provider's Context while it serves.
        handler.context = getContext();
        Bundle reply = new Bundle();
        reply.putString(REPLY, handler.handleRequest((ContentValues) extras.getParcelable(REQUEST)));
        return reply;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: handlers are registered from outside through registerHandler.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
