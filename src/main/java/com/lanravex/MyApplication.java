/*
 * Holds app-wide state for the process: settings read from the private "config" preferences file,
 * the device currently chosen, a web image cache built on first use, and the message bus that
 * cache shares. onCreate publishes the instance through getInstance and loads each setting into a
 * field once. Getters return those fields. Each setter updates its field and commits to
 * preferences at once, so the stored file and the in-memory copy stay in step.
 */
package com.lanravex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.commonsware.cwac.bus.SimpleBus;
import com.lanravex.entity.DeviceInfo;
import com.lanravex.radish.R;
import com.lanravex.util.cwac.CacheBase;
import com.lanravex.util.cwac.WebImageCache;

import java.io.File;

public class MyApplication extends Application {
	private static final String KEY_LOCK = "lock_key";
	private static final String KEY_LOCALE = "local_key";
	private static final String KEY_USE_ROOT_ADDRESS = "use_root_address_key";
	private static final String KEY_VIBRATE = "vibrate_key";
	private static final String KEY_REALTIME_INTERVAL = "realtime_interval_key";

	private SharedPreferences mConfig = null;
	private String mLockPatternString = null;
	private int mLocale = 0;
	private boolean mUseRootAddress = false;
	private boolean mVibrate = false;
	private int mRealTimeInterval = 0;

	private DeviceInfo mCurrentDevice = null;

	public static final String SERVICE_HOST = "http://localhost:18765";
	/**
	 * Set in onCreate; getInstance returns null before that runs.
	 */
	private static MyApplication mInstance = null;

	private WebImageCache mCache = null;
	private SimpleBus mBus = new SimpleBus();
	private Drawable mPlaceHolder = null;

	// Cached files older than one week are evicted.
	private CacheBase.DiskCachePolicy mPolicy = new CacheBase.DiskCachePolicy() {
		public boolean eject(File file) {
			// The limit is 604,800,000 ms, which still fits in an int, so the product does not
			// overflow.
			return (System.currentTimeMillis() - file.lastModified()) > (7 * 24 * 60 * 60 * 1000);
		}
	};

	public static MyApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		mInstance = this;

		mConfig = mInstance.getSharedPreferences("config", MODE_PRIVATE);
		// A missing key yields null, meaning no lock pattern is stored.
		mLockPatternString = mConfig.getString(KEY_LOCK, null);
		mLocale = mConfig.getInt(KEY_LOCALE, 0);
		// With nothing stored, the root address is on by default, unlike the field's false.
		mUseRootAddress = mConfig.getBoolean(KEY_USE_ROOT_ADDRESS, true);
		mVibrate = mConfig.getBoolean(KEY_VIBRATE, false);
		mRealTimeInterval = mConfig.getInt(KEY_REALTIME_INTERVAL, 0);
	}

	public DeviceInfo getCurrentDevice() {
		return mCurrentDevice;
	}

	public void setCurrentDevice(DeviceInfo value) {
		this.mCurrentDevice = value;
	}

	public String getLockPatternString() {
		return mLockPatternString;
	}

	public void clearLockPatternString() {
		mLockPatternString = null;
		// Removing the key rather than storing a value makes the next onCreate read null again;
		// commit writes before returning.
		mConfig.edit().remove(KEY_LOCK).commit();
	}

	public int getLocale() {
		return mLocale;
	}

	public void setLocale(int value) {
		this.mLocale = value;
		// Locale and lock pattern each commit only their own key; the other three settings go
		// through saveConfig.
		mConfig.edit().putInt(KEY_LOCALE, mLocale).commit();
	}

	public void writeLockPatternString(String value) {
		mLockPatternString = value;
		mConfig.edit().putString(KEY_LOCK, mLockPatternString).commit();
	}

	public boolean getUseRootAddress() {
		return this.mUseRootAddress;
	}

	public void setUseRootAddress(boolean value) {
		this.mUseRootAddress = value;
		this.saveConfig();
	}

	public boolean getVibrate() {
		return this.mVibrate;
	}

	public void setVibrate(boolean value) {
		this.mVibrate = value;
		this.saveConfig();
	}

	public int getRealTimeInterval() {
		return this.mRealTimeInterval;
	}

	public void setRealTimeInterval(int value) {
		this.mRealTimeInterval = value;
		this.saveConfig();
	}

	/**
	 * Writes the interval, root address and vibrate values in one commit, so any of the three
	 * setters also rewrites the other two with their current values.
	 */
	public void saveConfig() {
		mConfig.edit().putInt(KEY_REALTIME_INTERVAL, mRealTimeInterval).putBoolean(KEY_USE_ROOT_ADDRESS, mUseRootAddress)
				.putBoolean(KEY_VIBRATE, mVibrate).commit();
	}

	public boolean isNetworkEnabled() {
		ConnectivityManager conMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo gprs = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Only the Wi-Fi and mobile networks are checked. Any other network type, or one the
		// device has no radio for (null), counts as offline.
		return (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)
				|| (gprs != null && gprs.getState() == NetworkInfo.State.CONNECTED);
	}

	/**
	 * Synchronized so concurrent first calls build only one cache. The placeholder drawable is
	 * loaded in the same step and handed to the cache, which is what isPlaceholder later compares
	 * against.
	 */
	public synchronized WebImageCache getCache() {
		if (mCache == null) {
			mPlaceHolder = getResources().getDrawable(R.drawable.default_picture);

			// Images go under the app cache directory, each file is checked against mPolicy for
			// eviction, and the cache shares the bus returned by getBus.
			mCache = new WebImageCache(getCacheDir(), mBus, mPolicy, 101, mPlaceHolder);
		}

		return mCache;
	}

	boolean isPlaceholder(Drawable drawable) {
		// Compares by identity, not equality: only the exact Drawable instance created in getCache
		// matches.
		return (drawable == mPlaceHolder);
	}

	SimpleBus getBus() {
		return mBus;
	}
}
