/*
 * Base for Robolectric tests that talk to a RelayController on 127.0.0.1. Before each test, a
 * controller starts on free ports. storeDevice writes a device row that points at the controller.
 * open goes through the launcher to that row's ControlUnitActivity and waits until the activity
 * has read the device. storeDevice must run before open, because open clicks the last launcher
 * row. After each test, the screen is taken down before the controller stops.
 */
package com.lanravex.radish;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lanravex.MyApplication;
import com.lanravex.adapter.ControlUnitAdapter;
import com.lanravex.database.Device;
import com.lanravex.entity.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.RelayController;

/**
 * Starts the relay controller stand-in on 127.0.0.1 and stores a device row that points at it.
 */
public abstract class StandInTest {
	/**
	 * Recreated for each test by startController.
	 */
	RelayController mController;
	/**
	 * Set by storeDevice to the row read back from the database.
	 */
	DeviceInfo mDevice;
	/**
	 * Set only by open, so it stays null in tests that never open a screen.
	 */
	ActivityController<ControlUnitActivity> mScreen;

	@Before
	public void startController() throws Exception {
		// The password and address match what storeDevice puts on the device row.
		mController = new RelayController("admin", "01020304");
		// Port 0 for both lets the system pick free TCP and UDP ports.
		mController.start(0, 0);
	}

	@After
	public void stopController() throws Exception {
		// Pause, stop and destroy run only if open created a screen.
		if (mScreen != null) mScreen.pause().stop().destroy();
		mController.stop();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 8000 ms. Each round idles the main looper first, so
		// callbacks posted from network threads run before the check.
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
		}
		fail("timed out");
	}

	/** Stores the stand-in's device (8 units) over TCP (mode 0) or UDP (mode 1). */
	DeviceInfo storeDevice(int mode) throws Exception {
		DeviceInfo device = new DeviceInfo();
		device.setCode("01020304");
		device.setName("Stand-in");
		device.setHost("127.0.0.1");
		// Mode 0 points the device at the controller's TCP port; any other mode points it at the
		// UDP port.
		device.setPort(mode == 0 ? mController.tcpPort() : mController.udpPort());
		// A free local port is found by binding to port 0 and releasing it at once. The port is
		// only known to be free at that moment.
		DatagramSocket free = new DatagramSocket(0);
		device.setLocalPort(free.getLocalPort());
		free.close();
		device.setMode(mode);
		device.setPassword("admin");
		device.setIcon(1);
		device.setUnitCount(8);
		Device db = new Device(MyApplication.getInstance());
		db.store(device, true);
		ArrayList<DeviceInfo> devices = db.fetchDevices();
		// The newest row is assumed to be last in fetchDevices.
		return mDevice = devices.get(devices.size() - 1);
	}

	/** Taps the device's row in the launcher and waits until its screen has read the device. */
	ControlUnitActivity open() throws Exception {
		DeviceActivity launcher = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.listView);
		// The last row is the device just stored.
		list.performItemClick(null, list.getCount() - 1, 0);
		// Robolectric records the intent instead of starting the activity, so the next line builds
		// the activity from it by hand.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		mScreen = Robolectric.buildActivity(ControlUnitActivity.class, intent).setup();
		final ControlUnitActivity screen = mScreen.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait also ends when the screen finishes, so a failed connection does not
				// wait for the whole timeout.
				return screen.isFinishing() || screen.mIdle;
			}
		});
		// The timer flags' reply follows the states' one.
		Thread.sleep(500);
		// Idling after the sleep delivers the reply that arrived meanwhile.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static ControlUnitAdapter grid(ControlUnitActivity screen) {
		// The grid's adapter holds the units the screen shows.
		return (ControlUnitAdapter) ((android.widget.GridView) screen.findViewById(R.id.gridView)).getAdapter();
	}
}
