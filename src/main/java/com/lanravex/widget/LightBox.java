/*
 * Draws a titled overlay with two buttons over the hosting Activity's content. The view never adds
 * itself: init inflates a frame layout, attaches it full screen to the Activity, puts the content
 * layout given to the constructor into the frame's body and sets the title. The overlay starts
 * hidden. show runs init on first use, reveals the overlay and returns the inflated body so
 * callers can fill it in, and dismiss hides it again. The context must be an Activity, since init
 * casts it to add the view.
 */
package com.lanravex.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravex.radish.R;

public class LightBox extends RelativeLayout
{
	private View mView;
	private View mViewBody;
	private Context mContext;
	private int mContentLayout = 0;
	private String mTitle;
	private boolean mInited = false;

	public LightBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
	}

	/**
	 * The title and content layout stored here are used only later, by init.
	 */
	public LightBox(Context context, String title, int layout)
	{
		super(context);

		mContext = context;
		mContentLayout = layout;
		mTitle = title;
	}

	public void init()
	{
		// The guard stops a second overlay from being attached to the Activity when init or show
		// is called again.
		if (mInited) {
			return;
		}

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		LayoutInflater lInflater = (LayoutInflater) (getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		mView = lInflater.inflate(R.layout.lightbox, null);
		((Activity) mContext).addContentView(mView, param);

		mViewBody = lInflater.inflate(mContentLayout, null);
		RelativeLayout container = (RelativeLayout) mView
				.findViewById(R.id.lightbox_body);
		container.addView(mViewBody);

		TextView txtTitle = (TextView) mView.findViewById(R.id.lightbox_title);
		txtTitle.setText(mTitle);

		// The overlay is attached but hidden, so the button setters can work on it before it is
		// shown.
		mView.setVisibility(View.GONE);

		mInited = true;
	}

	/**
	 * This reads mView, so init() or show() must have run first; the same holds for setButtonRight
	 * and dismiss.
	 */
	public void setButtonLeft(String title, OnClickListener oncl)
	{
		Button btn = (Button) mView.findViewById(R.id.btn_lightbox_left);
		btn.setText(title);
		btn.setOnClickListener(oncl);
	}

	public void setButtonRight(String title, OnClickListener oncl)
	{
		Button btn = (Button) mView.findViewById(R.id.btn_lightbox_right);
		btn.setText(title);
		btn.setOnClickListener(oncl);
	}

	public View show()
	{
		if (!mInited) {
			init();
		}

		mView.setVisibility(View.VISIBLE);

		// The same body view is returned on every call, so changes made to it persist across show
		// and dismiss.
		return mViewBody;
	}

	public void dismiss()
	{
		mView.setVisibility(View.GONE);
	}

	private class OnCloseButtonClicked implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			mView.setVisibility(View.GONE);
		}
	}
}
