/*
 * Lets the user build one schedule entry for a device slot and send it. The launching intent
 * supplies the device id, slot position and connection id. The seven weekday views and the
 * every-day checkbox both edit the shared status array, and selectTime fills the open and close
 * text views. submitCrontab turns that state into a CrontabInfo, checks it and writes it to the
 * device; only when the write does not throw does it store the entry locally and return RESULT_OK.
 */
package com.lanravex.radish;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanravex.MyApplication;
import com.lanravex.database.Crontab;
import com.lanravex.entity.CrontabInfo;
import com.lanravex.protocol.Factory;

import java.util.Calendar;

public class AddCrontabActivity extends BaseActivity {
	int mDeviceId = 0;
	/**
	 * Holds -1 only until onCreate reads the extras; if the "position" key is missing, getInt
	 * gives 0.
	 */
	int mPosition = -1;
	
	String mConnectionId = null;
	
	TextView[] weekViews = new TextView[7];
	/**
	 * Index i matches view week_i; this same array is handed to the CrontabInfo on submit.
	 */
	boolean[] status = new boolean[7];
	
	CheckBox everydayCheckbox;
	
	TextView openTimeView, closeTimeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_crontab);
		
		Bundle bundle = getIntent().getExtras();
		// Without extras the screen closes before any view is bound, leaving the view fields null.
		if ( bundle == null ){
			finish();
		}else{
			mDeviceId = bundle.getInt("device_id");
			mPosition = bundle.getInt("position");
			mConnectionId = bundle.getString("connection_id");
			
			weekViews[0] = (TextView) findViewById(R.id.week_0);
			weekViews[1] = (TextView) findViewById(R.id.week_1);
			weekViews[2] = (TextView) findViewById(R.id.week_2);
			weekViews[3] = (TextView) findViewById(R.id.week_3);
			weekViews[4] = (TextView) findViewById(R.id.week_4);
			weekViews[5] = (TextView) findViewById(R.id.week_5);
			weekViews[6] = (TextView) findViewById(R.id.week_6);
			
			everydayCheckbox = (CheckBox)findViewById(R.id.everyday);

			openTimeView = (TextView) findViewById(R.id.opentime);
			closeTimeView = (TextView) findViewById(R.id.closetime);
			
			// Checking selects all seven days and unchecking clears all seven, including days that
			// were picked one by one.
			everydayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean everyday) {
					for ( int i=0; i<weekViews.length; i++ ){
						if ( everyday ){
							weekViews[i].setBackgroundResource(R.color.week_selected);
						}else{
							weekViews[i].setBackgroundResource(R.color.week_normal);
						}
						status[i] = everyday;
					}
				}
			});
		}
	}
	
	/**
	 * Toggles the tapped day and repaints that view from its new value; the every-day checkbox is
	 * left as it is. An id outside week_0 to week_6 leaves change false, so the view is painted as
	 * unselected.
	 */
	public void weekClick(View view){
		boolean change = false;
		switch (view.getId()) {
		case R.id.week_0:
			status[0] = ( status[0] == true ? false : true );
			change = status[0];
			break;
		case R.id.week_1:
			status[1] = ( status[1] == true ? false : true );
			change = status[1];
			break;
		case R.id.week_2:
			status[2] = ( status[2] == true ? false : true );
			change = status[2];
			break;
		case R.id.week_3:
			status[3] = ( status[3] == true ? false : true );
			change = status[3];
			break;
		case R.id.week_4:
			status[4] = ( status[4] == true ? false : true );
			change = status[4];
			break;
		case R.id.week_5:
			status[5] = ( status[5] == true ? false : true );
			change = status[5];
			break;
		case R.id.week_6:
			status[6] = ( status[6] == true ? false : true );
			change = status[6];
			break;
		default:
			break;
		}
		if ( change == false ){
			view.setBackgroundResource(R.color.week_normal);	
		}else{
			view.setBackgroundResource(R.color.week_selected);
		}
	}
	
	/**
	 * The dialog opens at the current time in 24-hour mode; picking 7:05 writes "07:05:00", the
	 * three-field form that WriteCrontab splits on ':'.
	 */
	public void selectTime(View view){
		final TextView textView = (TextView) view;
		
		final Calendar c = Calendar.getInstance();
		
		TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timerPicker, int hourOfDay, int minute) {
				textView.setText(String.format("%02d:%02d:00", hourOfDay, minute));
			}
		};
		
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, timeListener,
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
		timePickerDialog.show();
	}
	
	public void submitCrontab(View view){
		/* create CrontabInfo */
		CrontabInfo crontab = new CrontabInfo();
		crontab.setWeek(status);
		crontab.setOpenTime(openTimeView.getText().toString().trim());
		crontab.setCloseTime(closeTimeView.getText().toString().trim());
		crontab.setDeviceId(mDeviceId);
		crontab.setPosition(mPosition);
		crontab.setEnable(true);
		
		// The checks run in order (weekdays, then open time, then close time), and the first
		// failure shows its message and stops; open and close times are not compared with each
		// other.
		if ( !crontab.getWeekStr().contains("1") ){
			Toast.makeText(this, getString(R.string.err_choice_week), Toast.LENGTH_LONG).show();
			return;
		}else if ( crontab.getOpenTime().length() == 0 ){
			Toast.makeText(this, getString(R.string.err_choice_opentime), Toast.LENGTH_LONG).show();
			return;
		}else if ( crontab.getCloseTime().length() == 0 ){
			Toast.makeText(this, getString(R.string.err_choice_closetme), Toast.LENGTH_LONG).show();
			return;
		}
		
		// The manager is chosen by the current device's mode, and any exception from the write
		// ends up in the catch below.
		try {
			Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
					.writeCrontab(mConnectionId, crontab);
		} catch (Exception e) {
			// Not sent: the user is told, and nothing is stored.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		
		Crontab db = new Crontab(this);
		db.store(crontab);
		
		// RESULT_OK is returned with no intent, so the caller learns only that an entry was sent
		// and stored.
		setResult(RESULT_OK, null);
		finish();
	}

}
