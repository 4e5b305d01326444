package br.com.dina.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Replacement for the table view library, which no registry serves: a vertical list of rows, each
 * an optional icon, a title and a summary, that reports clicks by row index. Rows show once
 * commit() has run; later changes show at once.
 */
public class UITableView extends LinearLayout {

	public interface ClickListener {
		void onClick(int index);
	}

	private final ArrayList<Object[]> mItems = new ArrayList<Object[]>();
	private ClickListener mClickListener;
	private boolean mCommitted = false;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addBasicItem(int icon, String title, String summary) {
		appendBasicItem(mItems.size(), icon, title, summary);
	}

	public void addBasicItem(String title, String summary) {
		addBasicItem(0, title, summary);
	}

	public void addBasicItem(String title) {
		addBasicItem(0, title, null);
	}

	public void appendBasicItem(int index, String title, String summary) {
		appendBasicItem(index, 0, title, summary);
	}

	private void appendBasicItem(int index, int icon, String title, String summary) {
		mItems.add(index, new Object[] { icon, title, summary });
		refresh();
	}

	/**
	 * A null title keeps the row's title.
	 */
	public void updateBasicItem(int index, String title, String summary) {
		Object[] item = mItems.get(index);
		if (title != null) item[1] = title;
		item[2] = summary;
		refresh();
	}

	public void removeItem(int index) {
		mItems.remove(index);
		refresh();
	}

	public void setClickListener(ClickListener listener) {
		mClickListener = listener;
	}

	public void commit() {
		mCommitted = true;
		refresh();
	}

	private void refresh() {
		if (!mCommitted) return;
		removeAllViews();
		for (int i = 0; i < mItems.size(); i++) {
			final int index = i;
			Object[] item = mItems.get(i);
			TextView row = new TextView(getContext());
			row.setPadding(24, 24, 24, 24);
			row.setTextSize(18);
			row.setCompoundDrawablesWithIntrinsicBounds((Integer) item[0], 0, 0, 0);
			row.setCompoundDrawablePadding(16);
			row.setText(item[2] == null ? (String) item[1] : item[1] + "    " + item[2]);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mClickListener != null) mClickListener.onClick(index);
				}
			});
			addView(row);
		}
	}
}
