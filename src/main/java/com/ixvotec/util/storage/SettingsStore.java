/*
 * Exposes one named SharedPreferences file as a KeyValueStore that works from any process of the
 * app. In the main process every get and put goes straight to SharedPreferences. Elsewhere the
 * call is packed into ContentValues by the nested IPC store and sent through IpcProvider.
 * SettingsIpcHandler unpacks it on the receiving side, runs it on a SettingsStore of the same name
 * and returns reads as strings. Both sides rely on the same field names and codes: action 1 reads
 * and 2 writes, and types 1 to 5 mean boolean, int, long, String and float.
 */
package com.ixvotec.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.ixvotec.ipc.IpcEndpoint;
import com.ixvotec.ipc.IpcProvider;
import com.ixvotec.ipc.IpcRequestHandler;
import com.ixvotec.process.AppModeUtil;
import com.ixvotec.util.KeyValueStore;

import java.util.HashMap;
import java.util.Map;

public class SettingsStore implements KeyValueStore {

	/**
	 * These column names are written by the IPC store and read back by
	 * SettingsIpcHandler.handleRequest, so changing one on only one side breaks every
	 * cross-process call.
	 */
	private static String prefNameKey = "pref_name";
	private static String actionKey = "action";
	private static String typeKey = "type";
	private static String entryKey = "key";
	private static String valueKey = "value";

	private Context context;
	private String prefName;
	/**
	 * Opened by the constructor only in the main process, otherwise null until getPreferences
	 * opens it.
	 */
	private SharedPreferences preferences;

	/**
	 * Built for every instance but used only when the calling process is not the main one.
	 */
	private IpcSettingsStore ipcStore = null;

	// 非主进程时通过 IPC 读写
	private static class IpcSettingsStore implements IpcEndpoint,
			KeyValueStore {

		private String prefName = null;

		public IpcSettingsStore(String name) {
			if (name == null) {
				throw new IllegalArgumentException();
			}
			prefName = name;
		}

		@Override
		public int getIpcId() {
			// Fixed id that this endpoint reports through IpcEndpoint.
			return 5;
		}

		@Override
		public long getLong(String key, long defaultValue) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 1);
			cv.put(typeKey, 3);
			cv.put(entryKey, key);
			// For reads the caller's default travels in the request so the handler can pass it to
			// the real store. A reply of "42" returns 42L, while any exception, such as an
			// unparsable reply, leaves the default.
			cv.put(valueKey, defaultValue);
			try {
				defaultValue = Long.valueOf(IpcProvider.sendRequest(cv, this));
			} catch (Exception ex) {
			}

			return defaultValue;
		}

		@Override
		public boolean getBoolean(String key, boolean defaultValue) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 1);
			cv.put(typeKey, 1);
			cv.put(entryKey, key);
			cv.put(valueKey, defaultValue);
			try {
				// Boolean.valueOf never throws: any reply other than "true" (ignoring case),
				// including null, gives false instead of the default.
				defaultValue = Boolean.valueOf(IpcProvider.sendRequest(cv, this));
			} catch (Exception ex) {
			}

			return defaultValue;
		}

		@Override
		public int getInt(String key, int defaultValue) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 1);
			cv.put(typeKey, 2);
			cv.put(entryKey, key);
			cv.put(valueKey, defaultValue);
			try {
				defaultValue = Integer.valueOf(IpcProvider.sendRequest(cv, this));
			} catch (Exception ex) {
			}

			return defaultValue;
		}

		@Override
		public String getString(String key, String defaultValue) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 1);
			cv.put(typeKey, 4);
			cv.put(entryKey, key);
			cv.put(valueKey, defaultValue);
			try {
				// The reply is returned unparsed, so the default survives only if sendRequest
				// throws.
				defaultValue = IpcProvider.sendRequest(cv, this);
			} catch (Exception ex) {
			}

			return defaultValue;
		}

		@Override
		public float getFloat(String key, float defaultValue) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 1);
			cv.put(typeKey, 5);
			cv.put(entryKey, key);
			cv.put(valueKey, defaultValue);
			try {
				defaultValue = Float.valueOf(IpcProvider.sendRequest(cv, this));
			} catch (Exception ex) {
			}

			return defaultValue;
		}

		@Override
		public void putBoolean(String key, boolean value) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 2);
			cv.put(typeKey, 1);
			cv.put(entryKey, key);
			cv.put(valueKey, value);
			// Writes send action 2 and ignore the reply, which the handler always sends as null
			// for them.
			IpcProvider.sendRequest(cv, this);

		}

		@Override
		public void putLong(String key, long value) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 2);
			cv.put(typeKey, 3);
			cv.put(entryKey, key);
			cv.put(valueKey, value);
			IpcProvider.sendRequest(cv, this);

		}

		@Override
		public void putInt(String key, int value) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 2);
			cv.put(typeKey, 2);
			cv.put(entryKey, key);
			cv.put(valueKey, value);
			IpcProvider.sendRequest(cv, this);

		}

		@Override
		public void putString(String key, String value) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 2);
			cv.put(typeKey, 4);
			cv.put(entryKey, key);
			cv.put(valueKey, value);
			IpcProvider.sendRequest(cv, this);

		}

		@Override
		public void putFloat(String key, float value) {
			ContentValues cv = new ContentValues();
			cv.put(prefNameKey, prefName);
			cv.put(actionKey, 2);
			cv.put(typeKey, 5);
			cv.put(entryKey, key);
			cv.put(valueKey, value);
			IpcProvider.sendRequest(cv, this);

		}

	}

	public SettingsStore(Context context, String prefName) {
		// A null or empty name is rejected, as the nested store also refuses null.
		if (TextUtils.isEmpty(prefName)) {
			throw new IllegalArgumentException();
		}
		// Keeps only the application context, so a passed Activity is not held by this store.
		this.context = context.getApplicationContext();

		this.prefName = prefName;

		ipcStore = new IpcSettingsStore(this.prefName);

		// Outside the main process the file is not opened here, since calls go through ipcStore
		// instead.
		if (AppModeUtil.isMainProcess()) {

			this.preferences = this.context.getSharedPreferences(this.prefName,
					Context.MODE_PRIVATE);
		}
	}

	/**
	 * Opens the preferences on first use when the constructor did not open them.
	 */
	private SharedPreferences getPreferences() {
		// Reached from every main-process get and put; the file is opened here when the
		// constructor skipped it.
		AppModeUtil.ensureInitialized();
		if (preferences == null) {
			preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		}
		return preferences;
	}

	@Override
	public long getLong(String key, long defaultValue) {

		// The process is checked on each call, so the same instance routes to SharedPreferences or
		// to ipcStore depending on where it runs.
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				defaultValue = pre.getLong(key, defaultValue);
			}
		} else {

			defaultValue = ipcStore.getLong(key, defaultValue);
		}
		return defaultValue;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				defaultValue = pre.getBoolean(key, defaultValue);
			}
		} else {
			
			defaultValue = ipcStore.getBoolean(key, defaultValue);
		}

		return defaultValue;
	}

	@Override
	public int getInt(String key, int defaultValue) {
		
		

		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				defaultValue = pre.getInt(key, defaultValue);
			}
		} else {

			defaultValue = ipcStore.getInt(key, defaultValue);
		}
		return defaultValue;
	}

	@Override
	public String getString(String key, String defaultValue) {
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				defaultValue = pre.getString(key, defaultValue);
			}
		} else {

			defaultValue = ipcStore.getString(key, defaultValue);
		}
		return defaultValue;
	}

	@Override
	public float getFloat(String key, float defaultValue) {
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				defaultValue = pre.getFloat(key, defaultValue);
			}
		} else {

			defaultValue = ipcStore.getFloat(key, defaultValue);
		}
		return defaultValue;
	}

	@Override
	public void putBoolean(String key, boolean value) {
		
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				SharedPreferences.Editor editor = pre.edit();
				editor.putBoolean(key, value);

				// Writes go through commitEditor, so from API 9 on the value is visible in memory
				// at once but reaches disk in the background.
				commitEditor(editor);
			}
		} else {

			ipcStore.putBoolean(key, value);
		}

	}

	@Override
	public void putLong(String key, long value) {
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				SharedPreferences.Editor editor = pre.edit();
				editor.putLong(key, value);

				commitEditor(editor);
			}
		} else {

			ipcStore.putLong(key, value);
		}

	}

	@Override
	public void putInt(String key, int value) {
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				SharedPreferences.Editor editor = pre.edit();
				editor.putInt(key, value);
				commitEditor(editor);
			}
		} else {

			ipcStore.putInt(key, value);
		}

	}

	@Override
	public void putString(String key, String value) {
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				SharedPreferences.Editor editor = pre.edit();
				editor.putString(key, value);

				commitEditor(editor);
			}
		} else {

			ipcStore.putString(key, value);
		}

	}

	@Override
	public void putFloat(String key, float value) {
		if (AppModeUtil.isMainProcess()) {

			SharedPreferences pre = getPreferences();
			if (pre != null) {
				SharedPreferences.Editor editor = pre.edit();
				editor.putFloat(key, value);
				commitEditor(editor);
			}
		} else {

			ipcStore.putFloat(key, value);
		}

	}

	private void commitEditor(SharedPreferences.Editor editor) {
		// apply() writes in the background and gives no result, while commit() blocks and returns
		// success. commit() is the only choice below API 9 (GINGERBREAD).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	public static class SettingsIpcHandler extends IpcRequestHandler {

		/**
		 * One SettingsStore per preference name, created on the first request and reused
		 * afterwards.
		 */
		private Map<String, KeyValueStore> storeCache = new HashMap<String, KeyValueStore>();

		private KeyValueStore getStore(Context context, String name) {
			KeyValueStore store = null;

			// An empty or missing name gives no store, and handleRequest then answers null.
			if (TextUtils.isEmpty(name)) {
				store = null;
			} else {
				store = storeCache.get(name);
				if (store == null) {
					// The store built here runs its own process check, so in the main process it
					// reads and writes SharedPreferences directly.
					store = new SettingsStore(context, name);
					storeCache.put(name, store);
				}
			}

			return store;
		}

		@Override
		public String handleRequest(ContentValues cv) {
			// Initializes AppModeUtil before any store is created or used.
			AppModeUtil.ensureInitialized();
			String preName = cv.getAsString(prefNameKey);
			KeyValueStore store = getStore(getContext(), preName);
			if (store == null) {
				return null;
			}

			int action = cv.getAsInteger(actionKey);
			int type = cv.getAsInteger(typeKey);

			// Reads return the value as a string for the caller to parse back: an int 7 becomes
			// "7" and true becomes "true". getString returns its value as is, which may be null.
			if (action == 1) {
				if (type == 1) {
					boolean value = store.getBoolean(cv
							.getAsString(entryKey),
							cv.getAsBoolean(valueKey));

					return "" + value;
				} else if (type == 2) {
					int value = store.getInt(cv.getAsString(entryKey),
							cv.getAsInteger(valueKey));
					return "" + value;
				} else if (type == 3) {
					long value = store.getLong(cv.getAsString(entryKey),
							cv.getAsLong(valueKey));
					return "" + value;
				} else if (type == 4) {
					String value = store.getString(cv.getAsString(entryKey),
							cv.getAsString(valueKey));
					return value;
				} else if (type == 5) {
					float value = store.getFloat(cv.getAsString(entryKey),
							cv.getAsFloat(valueKey));
					return "" + value;
				}

			} else if (action == 2) {
				// Writes store the value from the request and then fall through to the null reply.
				if (type == 1) {

					store.putBoolean(cv.getAsString(entryKey),
							cv.getAsBoolean(valueKey));
				} else if (type == 2) {

					store.putInt(cv.getAsString(entryKey),
							cv.getAsInteger(valueKey));
				} else if (type == 3) {

					store.putLong(cv.getAsString(entryKey),
							cv.getAsLong(valueKey));
				} else if (type == 4) {

					store.putString(cv.getAsString(entryKey),
							cv.getAsString(valueKey));
				} else if (type == 5) {

					store.putFloat(cv.getAsString(entryKey),
							cv.getAsFloat(valueKey));
				}
			}

			// Reached for every write and for any unknown action or type.
			return null;
		}

	}

}
