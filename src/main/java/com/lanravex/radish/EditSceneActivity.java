/*
 * Lets the user name a scene, pick an icon and switch each of 16 lines on or off, then stores the
 * scene. A scene passed in the intent is edited in place. Otherwise a new scene is tied to the
 * `device_id` extra, and the screen closes at once if no extras exist. The line buttons and icon
 * listeners change the shared `mScene` directly, and `submitScene` checks and saves it.
 */
package com.lanravex.radish;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.database.Scene;
import com.lanravex.entity.SceneInfo;

import java.io.Serializable;

public class EditSceneActivity extends BaseActivity {

	private static final int ICON_COUNT = 7;
	
	private EditText mNameView;
	
	/**
	 * Filled in `onCreate` so the icon listener can clear every highlight before marking the
	 * tapped icon.
	 */
	private ImageView[] mIcons = new ImageView[ICON_COUNT];
	private LinearLayout mIconsLayout;
	
	private SceneInfo mScene = null;
	
	// toggles the status of the tapped line
	private View.OnClickListener mLineClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Integer index = (Integer) view.getTag();
			mScene.setStatusByIndex(index, !mScene.getStatusByIndex(index));
			
			int res = R.drawable.ico_off;
			if (mScene.getStatus()[index]) {
				res = R.drawable.ico_on;
			}
			((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getResources().getDrawable(res), null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_scene);
		
		mNameView = (EditText) findViewById(R.id.name);
		
		TextView titleView = (TextView) findViewById(R.id.title);
		
		Serializable obj = getIntent().getSerializableExtra("scene");
		if (obj == null) {
			mScene = new SceneInfo();
			
			// A new scene cannot be built without a device id. The screen closes before any icon
			// or line views are set up.
			Bundle bundle = getIntent().getExtras();
			if (bundle == null) {
				finish();
				
				return;
			}
			titleView.setText(String.format(getString(R.string.edit_scene), 
					getString(R.string.undefine)));
			// A bundle that lacks `device_id` still passes here, and `getInt` gives 0.
			mScene.setDeviceId(bundle.getInt("device_id"));
		} else {
			mScene = (SceneInfo) obj;
			titleView.setText(String.format(getString(R.string.edit_scene), 
					mScene.getName()));
			mNameView.setText(mScene.getName());
		}
		
		// the icons
		mIconsLayout = (LinearLayout) findViewById(R.id.iconsLayout);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int j = 0; j < mIcons.length; j++) {
					mIcons[j].setBackgroundResource(0);
				}
				view.setBackgroundResource(R.drawable.icon_selected);
				mScene.setIcon((Integer) view.getTag());
			}
		};
		for (int i = 0; i < ICON_COUNT; i++) {
			ImageView icon = new ImageView(this);
			
			// For example, i = 0 looks up the drawable "scene_00". `ICON_COUNT` must match the
			// number of such drawables.
			String key = String.format("scene_%02d", i);
			int resID = getResources().getIdentifier(key, "drawable", getPackageName());
		    Drawable drawable = getResources().getDrawable(resID);
			icon.setImageDrawable(drawable);
			icon.setPadding(5, 5, 5, 5);
			icon.setTag(i);
			
			if (mScene != null && mScene.getIcon() == i) {
				icon.setBackgroundResource(R.drawable.icon_selected);
			}
			
			mIconsLayout.addView(icon);
			mIcons[i] = icon;
			
			icon.setOnClickListener(onClickListener);
		}
		
		// Binds buttons `line_1` to `line_16` by name. The tag is the zero-based index, so
		// `line_1` gets tag 0. The scene's status array is indexed by that tag.
		for (int i = 0; i < 16; i++) {
			String key = String.format("line_%d", i + 1);
			int resID = getResources().getIdentifier(key, "id", getPackageName());
			Button b = (Button) findViewById(resID);
			
			int res = R.drawable.ico_off;
			if (mScene.getStatus()[i]) {
				res = R.drawable.ico_on;
			}
			b.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					getResources().getDrawable(res), null);
			
			b.setOnClickListener(mLineClickListener);
			b.setTag(i);
		}
	}
	
	/**
	 * Only the name and icon are checked, because the line states have been written into `mScene`
	 * already by the button listener.
	 */
	public void submitScene(View view) {
		mScene.setName(mNameView.getText().toString().trim());
		if (mScene.getName().length() == 0) {
			Toast.makeText(this, getString(R.string.err_name_required), Toast.LENGTH_LONG).show();
			return;
		}
		if (mScene.getIcon() == -1) {
			Toast.makeText(this, getResources().getString(R.string.err_icon_required), Toast.LENGTH_LONG).show();
			return;
		}
		
		Scene db = new Scene(this);
		db.store(mScene);
		
		// set result and finish myself
		setResult(RESULT_OK, null);
		finish();
	}

}
