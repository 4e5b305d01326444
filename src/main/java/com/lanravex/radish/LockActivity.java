/*
 * Builds a 3x3 grid of numbered buttons and records taps as a string of cell indexes. submit hands
 * that string to onPattern, which finishes with RESULT_OK when it equals the application's stored
 * pattern, and otherwise shows a toast and clears the grid. LockSetupActivity overrides onPattern
 * to store the string instead of comparing it.
 */
package com.lanravex.radish;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Toast;

import com.lanravex.MyApplication;

/**
 * Asks for the stored lock pattern: the cells of a 3x3 grid touched in order. A matching pattern
 * returns RESULT_OK; leaving the screen returns RESULT_CANCELED.
 */
public class LockActivity extends BaseActivity {
	/**
	 * Tapped cell tags in tap order; e.g. cells labelled 1, 5 and 9 give "048", since each tag is
	 * the label minus one.
	 */
	private StringBuilder mPattern = new StringBuilder();
	private GridLayout mGrid;

	private View.OnClickListener mCellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each cell counts once until the pattern is cleared.
			mPattern.append(view.getTag());
			view.setEnabled(false);
			// The selected colour marks cells already in the pattern; clear restores the normal
			// colour.
			view.setBackgroundResource(R.color.week_selected);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);

		mGrid = (GridLayout) findViewById(R.id.pattern);
		for (int i = 0; i < 9; i++) {
			Button cell = new Button(this);
			cell.setText(String.valueOf(i + 1));
			// The tag, not the label, goes into the pattern, so recorded indexes run from 0 to 8.
			cell.setTag(i);
			cell.setBackgroundResource(R.color.week_normal);
			cell.setOnClickListener(mCellClickListener);
			mGrid.addView(cell, new GridLayout.LayoutParams());
		}
	}

	public void clear(View view) {
		mPattern.setLength(0);
		for (int i = 0; i < mGrid.getChildCount(); i++) {
			mGrid.getChildAt(i).setEnabled(true);
			mGrid.getChildAt(i).setBackgroundResource(R.color.week_normal);
		}
	}

	public void submit(View view) {
		onPattern(mPattern.toString());
	}

	protected void onPattern(String pattern) {
		// The recorded text alone is compared with the stored string on each submit.
		if (pattern.equals(MyApplication.getInstance().getLockPatternString())) {
			setResult(RESULT_OK, null);
			finish();
		} else {
			Toast.makeText(this, getString(R.string.lock_wrong), Toast.LENGTH_LONG).show();
			// Resets the pattern and re-enables every cell for a fresh try; clear ignores its view
			// argument, so null is accepted.
			clear(null);
		}
	}
}
