/*
 * Lists the schedules of one control unit on one connection. Each row shows open and close times,
 * the weekdays the schedule runs, whether today's open and close times have passed, and a toggle.
 * Flipping the toggle writes to the device through the protocol manager chosen by the current
 * device's mode, then records the new state in the local Crontab database. The unit's position
 * picks its flag out of the array from setCrontabStatus. That array sets every row's toggle and is
 * sent back when a toggle is turned off.
 */
package com.lanravex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lanravex.MyApplication;
import com.lanravex.database.Crontab;
import com.lanravex.entity.CrontabInfo;
import com.lanravex.protocol.Factory;
import com.lanravex.protocol.command.ReadCrontabResult;
import com.lanravex.radish.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CrontabAdapter extends BaseAdapter {
	private static final String TAG = CrontabAdapter.class.getSimpleName();

	private Context context = null;
	/**
	 * Identifies the device connection that every write from a toggle goes through.
	 */
	private String connectionId = null;
	private int controlUnitPosition;
	private ArrayList<CrontabInfo> data = new ArrayList<CrontabInfo>();
	/**
	 * One enable flag per control unit, indexed by controlUnitPosition; null until
	 * setCrontabStatus is called.
	 */
	private boolean[] crontabStatus = null;

	public CrontabAdapter(Context c, String connectionId, int cuPosition) {
		context = c;
		this.connectionId = connectionId;
		this.controlUnitPosition = cuPosition;
	}

	public void setData(ArrayList<CrontabInfo> data) {
		this.data = data;
	}

	public void setCrontabStatus(boolean[] value) {
		crontabStatus = value;
	}

	public void addItem(CrontabInfo info) {
		data.add(info);
	}

	public void clearData() {
		data.clear();
	}

	/**
	 * Marks enabled every listed schedule whose position matches the result; nothing is disabled
	 * here.
	 */
	public void update(ReadCrontabResult data) {
		for (int i = 0; i < this.data.size(); i++) {
			CrontabInfo info = this.data.get(i);

			if (info.getPosition() == data.getPosition()) {
				info.setEnable(true);
			}

			this.data.set(i, info);
		}
	}

	@Override
	public CrontabInfo getItem(int i) {
		// Returns null past the end instead of throwing.
		return data != null && i < data.size() ? data.get(i) : null;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CrontabInfo info = this.getItem(position);
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.listitem_crontab, null);

			holder.openTime = (TextView) convertView.findViewById(R.id.opentime);
			holder.closeTime = (TextView) convertView.findViewById(R.id.closetime);
			holder.opened = (TextView) convertView.findViewById(R.id.opened);
			holder.closed = (TextView) convertView.findViewById(R.id.closed);

			holder.weeks = new TextView[7];
			holder.weeks[0] = (TextView) convertView.findViewById(R.id.week_0);
			holder.weeks[1] = (TextView) convertView.findViewById(R.id.week_1);
			holder.weeks[2] = (TextView) convertView.findViewById(R.id.week_2);
			holder.weeks[3] = (TextView) convertView.findViewById(R.id.week_3);
			holder.weeks[4] = (TextView) convertView.findViewById(R.id.week_4);
			holder.weeks[5] = (TextView) convertView.findViewById(R.id.week_5);
			holder.weeks[6] = (TextView) convertView.findViewById(R.id.week_6);

			holder.enable = (ToggleButton) convertView.findViewById(R.id.enable);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.openTime.setText(info.getOpenTime());
		holder.closeTime.setText(info.getCloseTime());
		// The listener left on a recycled row belongs to another schedule: drop it before the
		// state changes.
		holder.enable.setOnCheckedChangeListener(null);
		// The schedule's own flag is applied first; the unit flag further down replaces it once a
		// status array is present.
		holder.enable.setChecked(info.getEnable());

		boolean[] weekData = info.getWeek();
		// The labels tell whether today's opening and closing have run; day 0 is Sunday.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// Both labels restart as not executed on every bind, so a recycled row keeps no earlier
		// state. Calendar numbers Sunday 1 to Saturday 7, so on a Wednesday today is 4 - 1 = 3.
		holder.opened.setText(context.getString(R.string.not_execute));
		holder.closed.setText(context.getString(R.string.not_execute));

		for (int i = 0; i < 7; i++) {
			if (weekData[i]) {
				holder.weeks[i].setBackgroundResource(R.color.week_normal);
				
				DateFormat df = new SimpleDateFormat("HH:mm:ss");
				String currentTime = df.format(new Date());
				
				// Times are compared as text, which follows clock order only for zero-padded
				// 24-hour values. At "14:05:00", an open time of "08:30:00" is smaller, so today's
				// opening shows as executed.
				if (i == today && currentTime.compareTo(info.getOpenTime()) > 0) {
					holder.opened.setText(context.getString(R.string.executed));
				}
				if (i == today && currentTime.compareTo(info.getCloseTime()) > 0) {
					holder.closed.setText(context.getString(R.string.executed));
				}
			} else {
				holder.weeks[i].setBackgroundResource(R.color.week_selected);
			}
		}

		// This pass sets each weekday's color again from the week flags, so these are the colors
		// that end up shown.
		for (int i = 0; i < info.getWeek().length; i++) {
			if (info.getWeek()[i])
				holder.weeks[i].setBackgroundResource(R.color.week_selected);
			else
				holder.weeks[i].setBackgroundResource(R.color.week_normal);
		}

		// With a status array present, every row of this unit shows the same unit flag. The
		// listener is still null at this point, so this does not trigger a write.
		if (crontabStatus != null)
			holder.enable.setChecked(crontabStatus[this.controlUnitPosition]);

		// A new listener is attached on every bind, once the row shows this schedule.
		holder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Checking sends this schedule to the device. Unchecking clears this unit's flag
				// and sends the full flag array. A failed send is told and nothing is stored.
				if (isChecked) {
					try {
						// The manager is picked by the current device's mode, so a device must be
						// chosen in MyApplication before any toggle is used.
						Factory.getManager(MyApplication.getInstance()
								.getCurrentDevice().getMode()).writeCrontab(connectionId, info);
					} catch (Exception ex) {
						Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					// The flag is cleared in the shared array before sending, so both the array
					// sent and later binds show this unit as off.
					crontabStatus[controlUnitPosition] = false;

					try {
						Factory.getManager(MyApplication.getInstance()
								.getCurrentDevice().getMode()).writeCrontabAble(connectionId, crontabStatus);
					} catch (Exception ex) {
						Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
						return;
					}
				}

				// The local status is stored by schedule id once the device write is sent.
				Crontab db = new Crontab(context);
				db.storeStatus(info.getId(), isChecked);
			}
		});

		return convertView;
	}

	class ViewHolder {
		TextView openTime;
		TextView closeTime;
		TextView opened;
		TextView closed;

		TextView[] weeks;
		ToggleButton enable;
	}
}
