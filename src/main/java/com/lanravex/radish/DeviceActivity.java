/*
 * Shows the devices read from the local Device store as an icon-and-name list and sends the user
 * on to the screens that act on them. refresh replaces mDevices and the adapter together, so a
 * list position always indexes the matching DeviceInfo. A tap stores the device as the
 * application's current device before opening ControlUnitActivity, and a long press offers edit,
 * web set-up and delete. On creation a stored lock pattern is asked for first, and an update check
 * runs.
 */
package com.lanravex.radish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanravex.MyApplication;
import com.lanravex.database.Device;
import com.lanravex.entity.DeviceInfo;
import com.lanravex.task.AppUpdater;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher: the stored devices. A tap opens a device; a long press offers edit, web set-up and
 * delete. A stored lock pattern must be entered first, or the app closes.
 */
public class DeviceActivity extends BaseActivity {
	/**
	 * Request codes that let onActivityResult tell the lock screen's answer from the editor's.
	 */
	private static final int REQUEST_LOCK = 1;
	private static final int REQUEST_EDIT = 2;

	private ListView mListView;
	private ArrayList<DeviceInfo> mDevices;

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ControlUnitActivity gets its device from the application's shared current device,
			// not from the intent, so this must be set before the activity starts.
			MyApplication.getInstance().setCurrentDevice(mDevices.get(position));
			startActivity(new Intent(DeviceActivity.this, ControlUnitActivity.class));
		}
	};

	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final DeviceInfo device = mDevices.get(position);
			// The order matters: the switch below maps index 0 to edit, 1 to web set-up and 2 to
			// delete.
			String[] items = { getString(R.string.edit_device), getString(R.string.device_config), getString(R.string.delete) };
			new AlertDialog.Builder(DeviceActivity.this)
			.setTitle(device.getName())
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent intent = new Intent(DeviceActivity.this, EditDeviceActivity.class);
						// The editor gets the device in the intent; a RESULT_OK coming back under
						// REQUEST_EDIT reloads the list.
						intent.putExtra("device", device);
						startActivityForResult(intent, REQUEST_EDIT);
						break;
					case 1:
						Intent config = new Intent(DeviceActivity.this, DeviceConfigActivity.class);
						config.putExtra("host", device.getHost());
						startActivity(config);
						break;
					case 2:
						removeDevice(device);
						break;
					}
				}
			})
			.show();
			// Returning true consumes the long press, so the plain click listener does not also
			// open the device.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);

		mListView = (ListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setOnItemLongClickListener(mItemLongClickListener);
		// The list is filled before the lock screen opens and stays behind LockActivity until the
		// pattern matches.
		refresh();

		// A null pattern means no lock is set, and the list is usable at once.
		if (MyApplication.getInstance().getLockPatternString() != null) {
			startActivityForResult(new Intent(this, LockActivity.class), REQUEST_LOCK);
		}
		// Checks for a newer version at every creation; checkUpdate runs the same check with false
		// instead of true.
		new AppUpdater(this, true).versionCheck();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any lock answer other than RESULT_OK, including backing out, closes the launcher, so the
		// list is not reachable without the pattern.
		if (requestCode == REQUEST_LOCK && resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
			// Only a saved edit or addition reloads; a cancelled editor leaves the list as it is.
			refresh();
		}
	}

	private void refresh() {
		// A new Device helper reads every stored device each time; replacing mDevices keeps
		// listener positions in step with the rows built below.
		mDevices = new Device(this).fetchDevices();
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (DeviceInfo device : mDevices) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			// Icons are drawables named by a two-digit index, e.g. icon 3 gives device_03; a name
			// with no such drawable resolves to 0.
			String key = String.format("device_%02d", device.getIcon());
			row.put("icon", getResources().getIdentifier(key, "drawable", getPackageName()));
			row.put("name", device.getName());
			rows.add(row);
		}
		mListView.setAdapter(new SimpleAdapter(this, rows, R.layout.listitem_device,
				new String[] { "icon", "name" }, new int[] { R.id.icon, R.id.name }));
	}

	private void removeDevice(final DeviceInfo device) {
		new AlertDialog.Builder(this)
		.setMessage(String.format(getString(R.string.delete_confirm), device.getName()))
		.setNegativeButton(getString(R.string.cancel), null)
		.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Deletes by id in the store, then reloads so mDevices and the rows drop the
				// device together.
				new Device(DeviceActivity.this).remove(device.getId());
				refresh();
			}
		})
		.show();
	}

	/**
	 * Adding opens the same editor without a device extra and shares REQUEST_EDIT, so a saved new
	 * device also refreshes the list.
	 */
	public void addDevice(View view) {
		startActivityForResult(new Intent(this, EditDeviceActivity.class), REQUEST_EDIT);
	}

	public void config(View view) {
		startActivity(new Intent(this, ConfigActivity.class));
	}

	public void feedback(View view) {
		startActivity(new Intent(this, FeedbackActivity.class));
	}

	public void checkUpdate(View view) {
		new AppUpdater(this, false).versionCheck();
	}
}
