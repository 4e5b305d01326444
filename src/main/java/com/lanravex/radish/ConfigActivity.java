/*
 * Settings screen built from two UITableView lists. The first list shows language, root-address
 * use, vibration and the live-refresh interval. The second shows the gesture lock state, plus a
 * setup row that is added only while a lock is set. Each change is written straight to the
 * MyApplication singleton and the matching row text is updated in place. onActivityResult adds or
 * removes the setup row when the lock screens return, and a second back press within two seconds
 * ends the process.
 */
package com.lanravex.radish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.dina.ui.widget.UITableView;

import com.lanravex.MyApplication;

public class ConfigActivity extends Activity {
	UITableView tableView1, tableView2;
	
	/**
	 * Must stay in step with row 1 of tableView2; the row 0 click reads it to choose between setup
	 * and the lock screen.
	 */
	boolean mLockRowInserted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		// This screen is not a BaseActivity, so its back button is wired here.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tableView1 = (UITableView)findViewById(R.id.tableView1);
		tableView2 = (UITableView)findViewById(R.id.tableView2);
		createList();
		// Rows are added in createList, and each list is committed once afterwards.
		tableView1.commit();
		tableView2.commit();
	}
	
	private String getLocaleText(){
		String localeDesc;
		
		// Case 2 falls through to default, so 2 and any unknown value both show the US label.
		switch ( MyApplication.getInstance().getLocale() ) {
			case 0:
				localeDesc = getString(R.string.cn);
				break;
			case 1:
				localeDesc = getString(R.string.tw);
				break;
			case 2:
				localeDesc = getString(R.string.us);
			default:
				localeDesc = getString(R.string.us);
				break;
		}
		
		return localeDesc;
	}
	
	private String getRealTimeText(){
		// A positive interval is formatted into the refresh label, e.g. 3000 into
		// interval_refresh; zero shows the disabled text.
		return MyApplication.getInstance().getRealTimeInterval()>0 ? String.format(getString(R.string.interval_refresh), MyApplication.getInstance().getRealTimeInterval()) : getString(R.string.disabled);
	}
	
	private void createList() {
		String enabledString = getString(R.string.enabled);
		String disabledString = getString(R.string.disabled);

		tableView1.addBasicItem(R.drawable.ico_local, getString(R.string.current_language), getLocaleText());
		tableView1.addBasicItem(R.drawable.ico_root, getString(R.string.super_address), MyApplication.getInstance().getUseRootAddress()?enabledString:disabledString);
		tableView1.addBasicItem(R.drawable.ico_vibrate, getString(R.string.toggle_vibrate), MyApplication.getInstance().getVibrate()?enabledString:disabledString);
		tableView1.addBasicItem(R.drawable.ico_timer, getString(R.string.real_status), getRealTimeText());
		TableView1Listener listener1 = new TableView1Listener();
		tableView1.setClickListener(listener1);
		
		boolean lockEnabled = false;
		// The lock counts as enabled whenever a pattern string exists, whatever its content.
		if ( MyApplication.getInstance().getLockPatternString() != null ){
			lockEnabled = true;
		}
		tableView2.addBasicItem(getString(R.string.gesture_lock), lockEnabled ? enabledString : disabledString);
		if ( lockEnabled ){
			tableView2.addBasicItem(getString(R.string.gesture_lock_setup));
			mLockRowInserted = true;
		}
		TableView2Listener listener2 = new TableView2Listener();
		tableView2.setClickListener(listener2);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 comes from LockSetupActivity and 999 from LockActivity; results other than
		// RESULT_OK change nothing.
		if ( resultCode == RESULT_OK ){
			if ( requestCode == 101){
				mLockRowInserted = true;
				tableView2.appendBasicItem(1, getString(R.string.gesture_lock_setup), null);
				tableView2.updateBasicItem(0, null, getString(R.string.enabled));
			}else if ( requestCode == 999 ){
				MyApplication.getInstance().clearLockPatternString();
				tableView2.updateBasicItem(0, null, getString(R.string.disabled));
				// Removing the setup row and clearing the flag means a later row 0 click with no
				// pattern starts setup again.
				tableView2.removeItem(1);
				mLockRowInserted = false;
			}
		}
	}
	
	private class TableView2Listener implements UITableView.ClickListener {
		@Override
		public void onClick(int index) {
			switch (index){
				case 0:
					// There are three cases. With no pattern and no setup row, setup starts with
					// request 101. With no pattern but the row still flagged, or with a pattern
					// present, LockActivity opens with request 999, and its OK result clears the
					// lock.
					if ( MyApplication.getInstance().getLockPatternString() == null ){
						if ( !mLockRowInserted ){
							Intent intent = new Intent(ConfigActivity.this, LockSetupActivity.class);
							startActivityForResult(intent, 101);
						}else{
							Intent intent = new Intent();
							intent.setClass(getApplication(), LockActivity.class);
							startActivityForResult(intent, 999);
						}
					}else{
						Intent intent = new Intent();
						intent.setClass(getApplication(), LockActivity.class);
						startActivityForResult(intent, 999);
					}
					break;
				case 1:
					// Started without a request code, so nothing here reacts when it returns.
					Intent intent = new Intent(ConfigActivity.this, LockSetupActivity.class);
					startActivity(intent);
					break;
		}

		}
	}
	
	private class TableView1Listener implements UITableView.ClickListener {
		@Override
		public void onClick(final int index) {
			switch ( index ){
				case 0:
					AlertDialog.Builder localeBuilder = new AlertDialog.Builder(ConfigActivity.this);
					// The checked item is the stored locale and the picked index is stored as it
					// is, so the array order must match the 0, 1, 2 numbering read by
					// getLocaleText and BaseActivity. Only this row's text changes; screens
					// extending BaseActivity apply the new locale on their next onCreate.
					localeBuilder.setSingleChoiceItems(R.array.languages, MyApplication.getInstance().getLocale(), new DialogInterface.OnClickListener(){
		                @Override
						public void onClick(DialogInterface dialogInterface, int choice) {
							MyApplication.getInstance().setLocale(choice);
							tableView1.updateBasicItem(0, null, getLocaleText());
							dialogInterface.dismiss();
		                }
					});
					AlertDialog dialog = localeBuilder.create();
					dialog.show();
					break;
				case 1:
					// Flips the stored flag, then reads it back for the row text.
					MyApplication.getInstance().setUseRootAddress(MyApplication.getInstance().getUseRootAddress() ? false : true);
					tableView1.updateBasicItem(index, null, MyApplication.getInstance().getUseRootAddress() ? getString(R.string.enabled) : getString(R.string.disabled));
					break;
				case 2:
					MyApplication.getInstance().setVibrate(MyApplication.getInstance().getVibrate() ? false : true);
					tableView1.updateBasicItem(index, null, MyApplication.getInstance().getVibrate() ? getString(R.string.enabled) : getString(R.string.disabled));
					break;
				case 3:
					int time = MyApplication.getInstance().getRealTimeInterval();
					// A disabled interval (0) is pre-filled as 2000, the smallest value the dialog
					// accepts.
					if ( time == 0 ){
						time = 2000;
					}
					final EditText et = new EditText(ConfigActivity.this);
					et.setText(String.valueOf(time));
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
					new AlertDialog.Builder(ConfigActivity.this)
						.setTitle(getString(R.string.msg_realtime))
						.setView(et)
						.setPositiveButton(getString(R.string.realtime_sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								int val;
								try {
									val = Integer.valueOf(et.getText().toString());
								} catch (NumberFormatException e) {
									// empty or too long input counts as out of range
									val = 0;
								}
								// Values below 2000 are rejected with a message and the stored
								// interval stays as it was; "1500" fails, while "2000" is stored
								// and the row is relabelled.
								if ( val < 2000 ){
									Toast.makeText(ConfigActivity.this, getString(R.string.err_time_range), Toast.LENGTH_LONG).show();
								}else{
									MyApplication.getInstance().setRealTimeInterval(val);
									tableView1.updateBasicItem(index, null, getRealTimeText());
								}
							}
						})
						.setNeutralButton(getString(R.string.realtime_disabled), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Zero is the disabled value, which getRealTimeText shows as the
								// disabled text.
								MyApplication.getInstance().setRealTimeInterval(0);
								tableView1.updateBasicItem(index, null, getRealTimeText());
							}
						})
						.setNegativeButton(getString(R.string.realtime_cancel), null)
						.show();
					break;
			}
		}
	}
	
	/**
	 * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
	 * toast.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
			// Presses at 0 and 1500 ms exit; presses at 0 and 2500 ms only show the toast again
			// and restart the window.
			if ((System.currentTimeMillis()-exitTime) > 2000){
				Toast.makeText(getApplicationContext(), getString(R.string.exit_confirm), Toast.LENGTH_SHORT).show();                                
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Returning true consumes the back key, so the first press does not close the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
