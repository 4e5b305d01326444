package com.lanravex.radish;

import android.os.Bundle;
import android.widget.TextView;

import com.lanravex.MyApplication;

/**
 * Records a new lock pattern on the grid of LockActivity and stores it; returns RESULT_OK.
 */
public class LockSetupActivity extends LockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title)).setText(getString(R.string.lock_setup_title));
	}

	@Override
	protected void onPattern(String pattern) {
		if (pattern.length() == 0) {
			return;
		}
		MyApplication.getInstance().writeLockPatternString(pattern);
		setResult(RESULT_OK, null);
		finish();
	}
}
