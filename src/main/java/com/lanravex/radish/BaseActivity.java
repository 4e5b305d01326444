/*
 * Common base for the app's screens. onCreate applies the language stored in MyApplication to the
 * shared Resources and creates the Loading widget. onStart wires an optional back button to the
 * overridable back(). onResume and onPause lock the screen to portrait and report to the analytics
 * agent.
 */
package com.lanravex.radish;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import com.lanravex.MyApplication;
import com.lanravex.widget.Loading;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class BaseActivity extends Activity {
	protected Button mBtnBack = null;
	protected Loading mLoading = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// Stored values 0, 1 and 2 select simplified Chinese, traditional Chinese and US English;
		// any other value leaves the current locale unchanged.
		switch (MyApplication.getInstance().getLocale()) {
			case 0:
				config.locale = Locale.SIMPLIFIED_CHINESE;
				break;
			case 1:
				config.locale = Locale.TRADITIONAL_CHINESE;
				break;
			case 2:
				config.locale = Locale.US;
			default:
				break;
		}
		DisplayMetrics dm = resources.getDisplayMetrics();
		resources.updateConfiguration(config, dm);
		mLoading = new Loading(this);
	}
	
	@Override
	protected void onStart() {
		// This is done here rather than in onCreate because subclasses call setContentView after
		// super.onCreate; a layout without btn_back gets no handler.
		if (mBtnBack == null) {
			View backView = findViewById(R.id.btn_back);
			if (backView != null) {
				mBtnBack = (Button) backView;
				mBtnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						back();
					}
				});
			}
		}
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Subclasses can override this to change what the back button does; by default it only closes
	 * the screen.
	 */
	protected void back() {
		finish();
	}
}
