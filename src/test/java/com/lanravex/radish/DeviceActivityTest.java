/*
 * Covers DeviceActivity's device list and the screens it starts: the lock prompt,
 * EditDeviceActivity for adding and editing, deletion after a confirm dialog, and
 * DeviceConfigActivity's web page. Each test starts from a fresh DeviceActivity whose list holds
 * one seeded device, acts through buttons, the long-press menu and dialogs, and reads results
 * through Robolectric's shadows. The next helper checks which activity was started under which
 * request code and builds it from that same intent, so form values arrive the way the launcher
 * sent them. Results go back through receiveResult, after which the list must match the database.
 */
package com.lanravex.radish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravex.MyApplication;
import com.lanravex.database.Device;
import com.lanravex.entity.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The launcher's list and what it starts: the lock, adding, editing, deleting, web set-up and back.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
	private DeviceActivity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
	}

	/**
	 * Measures and lays out the list at 480 by 800, then asks the adapter for a fresh row view and
	 * reads its name text.
	 */
	static String rowName(ListView list, int row) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.name)).getText().toString();
	}

	private ListView list() {
		return (ListView) mActivity.findViewById(R.id.listView);
	}

	/**
	 * Fires the list's long-click listener on row and picks item from the dialog it opens; the
	 * tests use item 0 to edit, 1 for web set-up and 2 to delete.
	 */
	private void longPress(int row, int item) {
		list().getOnItemLongClickListener().onItemLongClick(list(), null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Builds the activity the launcher started, hands it the intent, and returns it. */
	static <T extends Activity> T next(Activity from, Class<T> type, int requestCode) {
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	@Test
	public void startShowsTheSeededDevice() {
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("默认控制器", rowName(list(), 0));
	}

	@Test
	public void storedLockIsAskedAtStartAndClosesTheAppWhenLeft() {
		// A stored pattern makes a fresh launcher start LockActivity first, and a cancelled result
		// finishes the launcher.
		MyApplication.getInstance().writeLockPatternString("012");
		DeviceActivity locked = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		IntentForResult started = shadowOf(locked).getNextStartedActivityForResult();
		assertEquals(LockActivity.class.getName(), started.intent.getComponent().getClassName());
		shadowOf(locked).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(locked.isFinishing());
	}

	@Test
	public void addDeviceStoresItAndRefreshesTheList() {
		// The add button starts EditDeviceActivity for request 2, titled new_device.
		mActivity.findViewById(R.id.btn_add).performClick();
		EditDeviceActivity edit = next(mActivity, EditDeviceActivity.class, 2);
		assertEquals(edit.getString(R.string.new_device), ((TextView) edit.findViewById(R.id.title)).getText().toString());
		((EditText) edit.findViewById(R.id.code)).setText("1A2B3C4D");
		((EditText) edit.findViewById(R.id.host)).setText("127.0.0.1");
		((EditText) edit.findViewById(R.id.port)).setText("6000");
		((EditText) edit.findViewById(R.id.password)).setText("admin");
		((LinearLayout) edit.findViewById(R.id.iconsLayout)).getChildAt(2).performClick();
		// Submitting without a name fails first with err_name_required; then a port of
		// 99999999999, beyond both 65535 and the int range, fails with err_invalid_port.
		edit.submitDevice(null);
		assertEquals(edit.getString(R.string.err_name_required), ShadowToast.getTextOfLatestToast());
		assertTrue(!edit.isFinishing());
		((EditText) edit.findViewById(R.id.name)).setText("Garage");
		((EditText) edit.findViewById(R.id.port)).setText("99999999999");
		edit.submitDevice(null);
		assertEquals(edit.getString(R.string.err_invalid_port), ShadowToast.getTextOfLatestToast());

		((EditText) edit.findViewById(R.id.port)).setText("6000");
		edit.submitDevice(null);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The result intent carries no data; the list then shows the new device as row 1, stored
		// with 8 units and 8 unit rows.
		shadowOf(mActivity).receiveResult(new Intent(mActivity, EditDeviceActivity.class), Activity.RESULT_OK, null);
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("Garage", rowName(list(), 1));
		DeviceInfo stored = new Device(mActivity).fetchDevices().get(1);
		assertEquals(2, stored.getIcon());
		assertEquals(8, stored.getUnitCount());
		assertEquals(8, new Device(mActivity).fetchCUs(stored.getId()).size());
	}

	@Test
	public void editDeviceFillsTheFormAndUpdatesIt() {
		DeviceInfo udp = new Device(mActivity).fetchDevices().get(0);
		// The seeded device is switched to mode 1 with local port 6100 and the launcher is
		// rebuilt, so the edit form shows the local port filled in.
		udp.setMode(1);
		udp.setLocalPort(6100);
		new Device(mActivity).store(udp, false);
		mActivity = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		longPress(0, 0);
		EditDeviceActivity edit = next(mActivity, EditDeviceActivity.class, 2);
		assertEquals("默认控制器", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		assertEquals("6000", ((EditText) edit.findViewById(R.id.port)).getText().toString());
		assertEquals("6100", ((EditText) edit.findViewById(R.id.local_port)).getText().toString());
		((EditText) edit.findViewById(R.id.code)).setText("01");
		((EditText) edit.findViewById(R.id.name)).setText("Hall");
		((EditText) edit.findViewById(R.id.local_port)).setText("99999999999");
		edit.submitDevice(null);
		assertEquals(edit.getString(R.string.err_invalid_local_port), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.local_port)).setText("6100");
		edit.submitDevice(null);
		shadowOf(mActivity).receiveResult(new Intent(mActivity, EditDeviceActivity.class), Activity.RESULT_OK, null);
		// Editing replaces the row instead of adding one: there is still one row, now named Hall.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Hall", rowName(list(), 0));
	}

	@Test
	public void deleteDeviceAfterConfirming() {
		// Item 2 asks for confirmation; only after the positive button and idling is the device
		// gone from both list and database.
		longPress(0, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(0, new Device(mActivity).fetchDevices().size());
	}

	@Test
	public void webSetupLoadsTheDevicePage() {
		DeviceInfo device = new DeviceInfo();
		device.setCode("01");
		device.setName("Local");
		device.setHost("127.0.0.1:8080");
		device.setPassword("admin");
		device.setIcon(1);
		new Device(mActivity).store(device, false);
		mActivity = Robolectric.buildActivity(DeviceActivity.class).setup().get();

		longPress(1, 1);
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		DeviceConfigActivity config = Robolectric.buildActivity(DeviceConfigActivity.class, started).setup().get();
		assertEquals("http://127.0.0.1:8080/", shadowOf(config.webView).getLastLoadedUrl());
	}

	@Test
	public void titleBarNamesTheScreenAndItsBackButtonClosesIt() {
		// Both screens carry the title and btn_back ids: the title names the screen and the back
		// button finishes it.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals(feedback.getString(R.string.feedback), ((TextView) feedback.findViewById(R.id.title)).getText().toString());
		feedback.findViewById(R.id.btn_back).performClick();
		assertTrue(feedback.isFinishing());
		ConfigActivity settings = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		settings.findViewById(R.id.btn_back).performClick();
		assertTrue(settings.isFinishing());
	}
}
