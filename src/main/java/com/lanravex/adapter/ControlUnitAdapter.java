/*
 * Backs a list of control units. Each row shows the unit's name, an enabled or disabled icon, a
 * clock mark when the unit has a schedule, and a highlight when the row is selected. On/off flags
 * come in through setStatus and schedule flags through update. Both are indexed by list position,
 * so callers must keep them in the same order as the data list.
 */
package com.lanravex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravex.entity.ControlUnitInfo;
import com.lanravex.protocol.command.ReadCrontabAbleResult;
import com.lanravex.protocol.command.ReadCrontabResult;
import com.lanravex.radish.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ControlUnitAdapter extends BaseAdapter {
	private static final String TAG = ControlUnitAdapter.class.getSimpleName();

	private Context context = null;
	private ArrayList<ControlUnitInfo> data = null;
	/**
	 * Sixteen flags, all off until setStatus replaces the array; getView and getItemStatus index
	 * it by row position.
	 */
	private boolean[] statusList = new boolean[16];
	/**
	 * Keyed by position; a second result with the same position replaces the first.
	 */
	private HashMap<Integer, ReadCrontabResult> crontabs = new HashMap<Integer, ReadCrontabResult>();
	/**
	 * -1 matches no row, so nothing is highlighted until setSelectedItem is called.
	 */
	private int selectedItem = -1;

	public ControlUnitAdapter(Context c, ArrayList<ControlUnitInfo> data) {
		this.context = c;
		this.data = data;
	}

	public void setData(ArrayList<ControlUnitInfo> data) {
		this.data = data;
	}

	public Integer[] getAllPositions() {
		// Returns 0 through 15, one for each of the 0x10 unit slots.
		Integer[] result = new Integer[0x10];

		for (int i = 0; i < 0x10; i++)
			result[i] = i;

		return result;
	}

	public void setStatus(boolean[] value) {
		this.statusList = value;
	}

	public boolean getItemStatus(int position) {
		return this.statusList[position];
	}

	public void setCrontab(ReadCrontabResult data) {
		crontabs.put((int) data.getPosition(), data);
	}

	public void update(ReadCrontabAbleResult data) {
		// Copies flags pairwise up to the shorter of the two lengths, so any extra units keep
		// their earlier value.
		for (int i = 0; i < this.data.size() && i < data.getStatus().length; i++) {
			ControlUnitInfo info = this.data.get(i);

			info.setHaveCrontab(data.getStatus()[i]);
			this.data.set(i, info);
		}
	}

	@Override
	public ControlUnitInfo getItem(int i) {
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

	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ControlUnitInfo info = this.getItem(position);
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);

			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.listitem_control_unit, null);

			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.clock = (ImageView) convertView.findViewById(R.id.img_clock);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(info.getName());

		String filename = "";
		// For icon 3, an enabled unit uses "controllunit_03" and a disabled one uses
		// "controllunit_03_disabled"; %02d pads to two digits.
		if (this.statusList[position])
			filename = String.format("controllunit_%02d", info.getIcon());
		else
			filename = String.format("controllunit_%02d_disabled", info.getIcon());

		// The drawable is found by name at run time, so each icon number needs both variants among
		// the drawable resources.
		int resID = context.getResources().getIdentifier(filename, "drawable",
				context.getPackageName());
		Drawable drawable = context.getResources().getDrawable(resID);

		holder.icon.setImageDrawable(drawable);

		if(info.getHaveCrontab())
			holder.clock.setVisibility(View.VISIBLE);
		else
			holder.clock.setVisibility(View.INVISIBLE);

		// Both branches set a color because a recycled row may still carry another row's
		// highlight.
		if (position == selectedItem)
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.listview_selected));
		else
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.listview_normal));

		return convertView;
	}

	public class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView clock;
	}

}
