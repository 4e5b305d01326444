/*
 * Lets the user create or edit a device record, check its fields, and either save it or first push
 * a new code to the hardware before saving. When a device arrives in the intent extras, its
 * current connection is closed and its values fill the form; otherwise a blank `DeviceInfo` is
 * edited. The radio group, icon row and `valid()` all write into the shared `mDevice`, which
 * `submitDevice` or the two chained tasks then persist. `resetCode` runs a connect task whose
 * connection id is stored in `mConnectionId` and then used by `doWrite`, so the write step only
 * runs after a successful connect.
 */
package com.lanravex.radish;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.database.Device;
import com.lanravex.entity.DeviceInfo;
import com.lanravex.protocol.Factory;
import com.lanravex.task.ConnectDeviceTask;
import com.lanravex.task.WriteAddressTask;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskAdapter;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class EditDeviceActivity extends BaseActivity {
	
	/**
	 * Must match the number of `device_NN` drawables, because `onCreate` looks up one drawable for
	 * each index from 0 to `ICON_COUNT - 1`.
	 */
	private static final int ICON_COUNT = 7;

	private EditText mCodeView;
	private EditText mNameView;
	private EditText mHostView;
	private EditText mPortView;
	private EditText mPasswordView;
	private EditText mLocalPortView;
	
	private Spinner mUnitCountView;
	private ArrayAdapter mUnitCountAdapter;
	
	/**
	 * Filled in `onCreate`, so that the shared click listener can clear the highlight on every
	 * icon before marking the tapped one.
	 */
	private ImageView[] mIcons = new ImageView[ICON_COUNT];
	private LinearLayout mIconsLayout;
	
	private RadioGroup mMode;
	private LinearLayout mLocalPortLayout;
	private RadioButton mModeTcp;
	private RadioButton mModeUdp;
	
	private CheckBox mAuto;

	/**
	 * The single record that the listeners, `valid()` and both tasks read and write; whatever is
	 * saved is this object.
	 */
	private DeviceInfo mDevice = null;
	
	/**
	 * Set only by a successful `ConnectDeviceTask` in `resetCode`, and read by `doWrite` to
	 * address that connection.
	 */
	private String mConnectionId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_device);
		
		mLoading.init();
		
		mCodeView = (EditText) findViewById(R.id.code);
		mNameView = (EditText) findViewById(R.id.name);
		mHostView = (EditText) findViewById(R.id.host);
		mPortView = (EditText) findViewById(R.id.port);
		mPasswordView = (EditText) findViewById(R.id.password);
		mAuto = (CheckBox) findViewById(R.id.auto);
		
		mMode = (RadioGroup) findViewById(R.id.mode);
		mLocalPortView = (EditText) findViewById(R.id.local_port);
		mLocalPortLayout = (LinearLayout) findViewById(R.id.lay_local_port);
		mModeTcp = (RadioButton) findViewById(R.id.rb_tcp);
		mModeUdp = (RadioButton) findViewById(R.id.rb_udp);
		mMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				// mode 0: TCP, mode 1: UDP (needs a local port)
				if (id == mModeTcp.getId()) {
					mDevice.setMode(0);
					mLocalPortLayout.setVisibility(View.GONE);
				} else if (id == mModeUdp.getId()) {
					mDevice.setMode(1);
					mLocalPortLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		mUnitCountView = (Spinner) findViewById(R.id.unit_count);
		mUnitCountAdapter = ArrayAdapter.createFromResource(this, R.array.lines, 
				android.R.layout.simple_spinner_item);
		mUnitCountAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mUnitCountView.setAdapter(mUnitCountAdapter);
		mUnitCountView.setSelection(3);
		mUnitCountView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Serializable obj = getIntent().getSerializableExtra("device");
		if (obj == null) {
			mDevice = new DeviceInfo();
		} else {
			// Closes any open link to the device's host and port under its current mode, so that
			// the edit does not run against a live connection.
			mDevice = (DeviceInfo) obj;
			// disconnect the device
			Factory.getManager(mDevice.getMode()).disconnectHost(
					mDevice.getHost(), mDevice.getPort());
			
			TextView titleView = (TextView) findViewById(R.id.title);
			titleView.setText(getString(R.string.edit_device));
			
			mCodeView.setText(mDevice.getCode());
			mNameView.setText(mDevice.getName());
			mHostView.setText(mDevice.getHost());
			mPortView.setText(String.valueOf(mDevice.getPort()));
			mPasswordView.setText(mDevice.getPassword());
			mLocalPortView.setText(String.valueOf(mDevice.getLocalPort()));
			
			// set the lines value
			List<String> counts = Arrays.asList(getResources().getStringArray(R.array.lines));
			// Finds the row by comparing the stored unit count as text with the `lines` array
			// entries. For example, a count of 8 matches the entry "8".
			int pos = counts.indexOf(String.valueOf(mDevice.getUnitCount()));
			mUnitCountView.setSelection(pos);
			
			// Modes other than 0 and 1 leave both radios unchecked and leave the local-port row as
			// the layout defines it.
			switch(mDevice.getMode()) {
			case 0:
				mModeTcp.setChecked(true);
				
				mLocalPortLayout.setVisibility(View.GONE);
				break;
			case 1:
				mModeUdp.setChecked(true);
				
				mLocalPortLayout.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		// the icons
		mIconsLayout = (LinearLayout) findViewById(R.id.iconsLayout);
		// Shared by all icons. Each icon's tag holds its index, which becomes the device's icon
		// value.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (int j = 0; j < mIcons.length; j++) {
					mIcons[j].setBackgroundResource(0);
				}
				view.setBackgroundResource(R.drawable.icon_selected);
				mDevice.setIcon((Integer) view.getTag());
			}
		};
		for (int i = 0; i < ICON_COUNT; i++) {
			ImageView icon = new ImageView(this);
			
			// Builds the drawable name from the zero-padded index. For example, i = 3 gives
			// "device_03".
			String key = String.format("device_%02d", i);
			int resID = getResources().getIdentifier(key, "drawable", getPackageName());
		    Drawable drawable = getResources().getDrawable(resID);
			icon.setImageDrawable(drawable);
			icon.setPadding(5, 5, 5, 5);
			icon.setTag(i);
			
			// Highlights the icon that was saved earlier. A new `DeviceInfo` matches only if its
			// default icon value falls within 0 to 6.
			if (mDevice != null && mDevice.getIcon() == i) {
				icon.setBackgroundResource(R.drawable.icon_selected);
			}
			
			mIconsLayout.addView(icon);
			mIcons[i] = icon;
			
			icon.setOnClickListener(onClickListener);
		}	
	}
	
	/**
	 * Copies the trimmed form values into `mDevice` before any check. As a result, `mDevice` holds
	 * the edited text even when this returns false. Checks run in the order code, name, icon,
	 * mode, local port, host, port and password. The first failure shows its toast and stops.
	 */
	private boolean valid() {
		mDevice.setCode(mCodeView.getText().toString().trim());
		mDevice.setName(mNameView.getText().toString().trim());
		mDevice.setHost(mHostView.getText().toString().trim());
		mDevice.setPassword(mPasswordView.getText().toString().trim());
		// The unit count always comes from the spinner's selected text, parsed as an int.
		mDevice.setUnitCount(Integer.parseInt((String) mUnitCountView.getSelectedItem()));
		
		if (mDevice.getCode().length() == 0) {
			Toast.makeText(this, getString(R.string.err_code_required), Toast.LENGTH_LONG).show();
			return false;
		}
		if (mDevice.getName().length() == 0) {
			Toast.makeText(this, getString(R.string.err_name_required), Toast.LENGTH_LONG).show();
			return false;
		}
		
		if (mDevice.getIcon() == -1) {
			Toast.makeText(this, getResources().getString(R.string.err_icon_required), Toast.LENGTH_LONG).show();
			return false;
		}
		if (mDevice.getMode() == -1) {
			Toast.makeText(this, getString(R.string.err_work_mode_required), Toast.LENGTH_LONG).show();
			return false;
		}
		// The local port is read and checked only in mode 1. In mode 0 the device keeps whatever
		// local port it had before.
		if (mDevice.getMode() == 1) {
			String localPort = mLocalPortView.getText().toString().trim();
			if (localPort.length() == 0) {
				Toast.makeText(this, getString(R.string.err_local_port_required), Toast.LENGTH_LONG).show();
				return false;
			} else {
				// Text that is not a decimal int counts as out of range.
				try {
					mDevice.setLocalPort(Integer.valueOf(localPort));
				} catch (NumberFormatException e) {
					mDevice.setLocalPort(0);
				}
				// For example, "70000" parses but is above 65535, and "abc" becomes 0. Both are
				// rejected.
				if (mDevice.getLocalPort() < 1
						|| mDevice.getLocalPort() > 65535) {
					Toast.makeText(this, getString(R.string.err_invalid_local_port),
							Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		if (mDevice.getHost().length() == 0) {
			Toast.makeText(this, getString(R.string.err_host_required), Toast.LENGTH_LONG).show();
			return false;
		}
		String port = mPortView.getText().toString().trim();
		if (port.length() == 0) {
			Toast.makeText(this, getString(R.string.err_port_required), Toast.LENGTH_LONG).show();
			return false;
		} else {
			// Text that is not a decimal int counts as out of range.
			try {
				mDevice.setPort(Integer.valueOf(port));
			} catch (NumberFormatException e) {
				mDevice.setPort(0);
			}
			// Same 1–65535 range as the local port. For example, "0" or "65536" shows the
			// invalid-port message.
			if (mDevice.getPort() < 1 || mDevice.getPort() > 65535) {
				Toast.makeText(this, getString(R.string.err_invalid_port),
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		if (mDevice.getPassword().length() == 0) {
			Toast.makeText(this, getString(R.string.err_password_required), Toast.LENGTH_LONG)
					.show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Saves the checked device together with the auto checkbox state, and reports `RESULT_OK` to
	 * the caller before closing.
	 */
	public void submitDevice(View view) {
		if (!valid()) {
			return;
		}
		
		Device db = new Device(this);
		db.store(mDevice, mAuto.isChecked());
		
		// set result and finish myself
		setResult(RESULT_OK, null);
		finish();
	}
	
	/**
	 * Connects first and, only on success, writes the code. The loading indicator started here
	 * stays up into `doWrite` when the connect succeeds, and is cleared here only on failure.
	 */
	public void resetCode(View view) {
		if (!valid()) {
			return;
		}
		
		ConnectDeviceTask task = new ConnectDeviceTask(this);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
				
				// loading
				mLoading.start(getString(R.string.connect_device));
			}
			@Override
			public void onPostExecute(GenericTask task,
					TaskResult result) {
				super.onPostExecute(task, result);
				
				ConnectDeviceTask myTask = (ConnectDeviceTask) task;
				if (result != TaskResult.OK) {
					Toast.makeText(EditDeviceActivity.this, myTask.getErrorMessage(), 
							Toast.LENGTH_LONG).show();
					
					// loading
					mLoading.done();
				} else {
					// Must be stored before `doWrite`, which puts it into the write task's params.
					mConnectionId = myTask.getConnectionId();
					doWrite();
				}
			}
		});
		
		TaskParams params = new TaskParams();
		params.put("mode", mDevice.getMode());
		params.put("host", mDevice.getHost());
		params.put("port", mDevice.getPort());
		params.put("local_port", mDevice.getLocalPort());
		params.put("password", mDevice.getPassword());
		task.execute(params);
	}
	
	/**
	 * Sends the form's code as the address over the open connection. The device is saved and the
	 * screen closed only when the write succeeds. On either outcome the loading indicator is
	 * cleared.
	 */
	private void doWrite() {
		WriteAddressTask task = new WriteAddressTask(this);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
				
				// loading
				mLoading.start(getString(R.string.handling));
			}
			@Override
			public void onPostExecute(GenericTask task,
					TaskResult result) {
				super.onPostExecute(task, result);
				
				WriteAddressTask myTask = (WriteAddressTask) task;
				if (result != TaskResult.OK) {
					Toast.makeText(EditDeviceActivity.this, myTask.getErrorMessage(), 
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(EditDeviceActivity.this, getString(R.string.reset_code_success), 
							Toast.LENGTH_LONG).show();
					
					mDevice.setCode(mCodeView.getText().toString().trim());
					Device db = new Device(EditDeviceActivity.this);
					db.store(mDevice, mAuto.isChecked());
					
					// set result and finish myself
					setResult(RESULT_OK, null);
					finish();
				}
				// loading
				mLoading.done();
			}
		});
		
		TaskParams params = new TaskParams();
		params.put("mode", mDevice.getMode());
		params.put("connection_id", mConnectionId);
		params.put("address", mDevice.getCode());
		task.execute(params);
	}
	
}
