/*
 * Puts a full-screen loading indicator over the hosting Activity's content. init inflates the
 * indicator layout, attaches it hidden, keeps its message text view and sets a flag so it runs
 * only once. start shows the indicator, start with a message sets the text first, and done hides
 * it. init must run before these methods, since they use the views it sets, and the context must
 * be an Activity.
 */
package com.lanravex.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravex.radish.R;

public class Loading extends RelativeLayout
{	
	private View mView;
	private Context mContext;
	private boolean mInited = false;
	private TextView mTxtMsg = null;

	public Loading(Context context)
	{
		super(context);
		
		mContext = context;
	}
	
	public Loading(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mContext = context;
	}
	
	public void init()
	{
		if (mInited) {
			return;
		}
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		LayoutInflater lInflater = (LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mView = lInflater.inflate(R.layout.fullscreen_loading_indicator, null);
		((Activity)mContext).addContentView(mView, param);		
		mView.setVisibility(View.GONE);
		
		mTxtMsg = (TextView)(mView.findViewById(R.id.txtMsg));
		
		mInited = true;
	}
	
	public void start()
	{
		mView.setVisibility(View.VISIBLE);
	}
	
	public void start(String msg)
	{
		// The message stays in place, so a later start() with no argument shows the last text set.
		mTxtMsg.setText(msg);
		start();
	}
	
	public void done()
	{
		mView.setVisibility(View.GONE);
	}
}
