/*
 * Exercises ControlUnitActivity against the controller object mController inherited from
 * StandInTest, whose outputs and flags arrays the tests set before opening and read after acting.
 * Each test stores a device with storeDevice, opens the unit screen with open, then drives it by
 * grid taps, the all-on and all-off buttons, scene buttons and the long-press popup. Checks that
 * depend on replies from the controller go through waitFor with a Callable, and waitForOutput
 * pairs the controller's output with the grid's shown state. The last test resets the device code
 * from EditDeviceActivity and reopens the unit screen at the new address.
 */
package com.lanravex.radish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanravex.MyApplication;
import com.lanravex.database.Device;
import com.lanravex.database.Scene;
import com.lanravex.entity.ControlUnitInfo;
import com.lanravex.entity.SceneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * A device's units against the relay controller stand-in: opening, switching one, all or a scene,
 * adding and removing units, refresh and polling, and resetting the device code.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlUnitActivityTest extends StandInTest {

	/**
	 * Fires the grid's item click as a tap would; the view argument is null, so the listener has
	 * to act on position alone.
	 */
	private static void tap(ControlUnitActivity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		grid.performItemClick(null, position, position);
	}

	/**
	 * Waits until the controller's output and the grid's shown status both equal the wanted state,
	 * proving the command reached the controller and the screen updated.
	 */
	private void waitForOutput(final ControlUnitActivity screen, final int position, final boolean on) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mController.outputs[position] == on && grid(screen).getItemStatus(position) == on;
			}
		});
	}

	/**
	 * Finds a button in the latest popup window the application showed, which is the menu opened
	 * by longPress.
	 */
	private static View popupButton(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView().findViewById(id);
	}

	/**
	 * Calls the long-click listener directly and asserts it consumed the event, which is what
	 * opens the popup menu.
	 */
	private static void longPress(ControlUnitActivity screen, int position) {
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position));
	}

	@Test
	public void openShowsOutputsAndTimersOverTcp() throws Exception {
		// Output 2 and timer flag 1 are set before opening, so the screen has to read both from
		// the controller as it opens.
		mController.outputs[2] = true;
		mController.flags[1] = true;
		storeDevice(0);
		ControlUnitActivity screen = open();
		assertEquals("Stand-in", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertEquals(8, grid(screen).getCount());
		assertTrue(grid(screen).getItemStatus(2));
		assertFalse(grid(screen).getItemStatus(3));
		// An on unit is drawn with the controllunit_00 drawable and hides its clock, while unit 1,
		// whose timer flag is set, shows the clock.
		View on = grid(screen).getView(2, null, null);
		assertEquals(screen.getResources().getIdentifier("controllunit_00", "drawable", screen.getPackageName()),
				shadowOf(((ImageView) on.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, grid(screen).getView(1, null, null).findViewById(R.id.img_clock).getVisibility());
		assertEquals(View.INVISIBLE, on.findViewById(R.id.img_clock).getVisibility());
	}

	@Test
	public void wrongPortClosesAndASilentDeviceTimesOut() throws Exception {
		storeDevice(0);
		// Pointing the device at the UDP port makes the TCP connection fail, so the screen
		// finishes and shows connect_error.
		mDevice.setPort(mController.udpPort());
		new Device(MyApplication.getInstance()).store(mDevice, false);
		ControlUnitActivity screen = open();
		assertTrue(screen.isFinishing());
		assertEquals(screen.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());

		// With root addressing off, the code 0A0B0C0D gets no reply: the screen stays open and
		// reports timeout instead.
		MyApplication.getInstance().setUseRootAddress(false);
		mDevice.setPort(mController.tcpPort());
		mDevice.setCode("0A0B0C0D");
		new Device(MyApplication.getInstance()).store(mDevice, false);
		screen = open();
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapSwitchesOneUnitOverUdpAndVibrates() throws Exception {
		// With vibrate on, each tap toggles unit 3, and the vibration pattern's second entry, a
		// duration in milliseconds, is 400.
		MyApplication.getInstance().setVibrate(true);
		storeDevice(1);
		ControlUnitActivity screen = open();
		tap(screen, 3);
		waitForOutput(screen, 3, true);
		Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(400, shadowOf(vibrator).getPattern()[1]);
		tap(screen, 3);
		waitForOutput(screen, 3, false);
	}

	@Test
	public void unitInDelayModeGoesOnThenOffAfterItsDelay() throws Exception {
		storeDevice(0);
		ControlUnitInfo unit = new Device(MyApplication.getInstance()).fetchCUs(mDevice.getId()).get(4);
		// Unit 4 gets mode 1 and a delay of 1; after it switches on, output 4 must be off again
		// once the 1200 ms sleep has passed.
		unit.setMode(1);
		unit.setDelay(1);
		new Device(MyApplication.getInstance()).storeCU(unit);
		ControlUnitActivity screen = open();
		tap(screen, 4);
		waitForOutput(screen, 4, true);
		Thread.sleep(1200);
		assertFalse(mController.outputs[4]);
	}

	@Test
	public void allOnAndAllOff() throws Exception {
		storeDevice(0);
		ControlUnitActivity screen = open();
		// All-on is awaited on output 11 before statuses 0 to 11 are checked, and all-off on
		// output 0 before outputs 0 to 11 are checked.
		screen.findViewById(R.id.open_button).performClick();
		waitForOutput(screen, 11, true);
		for (int i = 0; i < 12; i++) assertTrue(grid(screen).getItemStatus(i));
		screen.findViewById(R.id.close_button).performClick();
		waitForOutput(screen, 0, false);
		for (int i = 0; i < 12; i++) assertFalse(mController.outputs[i]);
	}

	@Test
	public void scenesSwitchTheirLinesAndEditEmptySlots() throws Exception {
		storeDevice(0);
		SceneInfo lines = new SceneInfo();
		lines.setDeviceId(mDevice.getId());
		lines.setName("Lights");
		lines.setIcon(2);
		lines.setStatusByIndex(1, true);
		lines.setStatusByIndex(5, true);
		new Scene(MyApplication.getInstance()).store(lines);
		SceneInfo none = new SceneInfo();
		none.setDeviceId(mDevice.getId());
		none.setName("Nothing");
		none.setIcon(0);
		new Scene(MyApplication.getInstance()).store(none);
		ControlUnitActivity screen = open();
		screen.scene(null);
		assertEquals("Lights", screen.mSceneButtons[0].getText().toString());

		// Pressing the first button, Lights, turns outputs 1 and 5 on and leaves 2 off.
		screen.mSceneButtons[0].performClick();
		waitForOutput(screen, 5, true);
		assertTrue(mController.outputs[1]);
		assertFalse(mController.outputs[2]);

		// The empty scene must send nothing and show no toast: the test waits for mIdle, then
		// expects zero toasts and output 5 still on.
		ShadowToast.reset();
		screen.scene(null);
		screen.mSceneButtons[1].performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.mIdle;
			}
		});
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(mController.outputs[5]);

		screen.scene(null);
		// The third button is the free slot: it opens EditSceneActivity without a scene extra,
		// while a long press on a filled button passes that scene for editing.
		screen.mSceneButtons[2].performClick();
		Intent add = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditSceneActivity.class.getName(), add.getComponent().getClassName());
		assertFalse(add.hasExtra("scene"));
		assertTrue(screen.mSceneButtons[0].performLongClick());
		assertEquals("Lights", ((SceneInfo) shadowOf(screen).getNextStartedActivity().getSerializableExtra("scene")).getName());
	}

	@Test
	public void unitsAreAddedEditedAndRemoved() throws Exception {
		storeDevice(0);
		ControlUnitActivity screen = open();
		// With 8 units stored, addCU offers position 8, the next free one, with the device id.
		screen.addCU(null);
		Intent add = shadowOf(screen).getNextStartedActivity();
		assertEquals(8, add.getIntExtra("position", -1));
		assertEquals(mDevice.getId(), add.getIntExtra("device_id", -1));

		longPress(screen, 2);
		popupButton(R.id.menuEdit).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditControllUnitActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(2, ((ControlUnitInfo) edit.getSerializableExtra("control_unit")).getPosition());

		// Removing unit 2 after confirming leaves 7 in the grid and in the database, and addCU
		// then offers the freed position 2 rather than 8.
		longPress(screen, 2);
		popupButton(R.id.menuRemove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, grid(screen).getCount());
		assertEquals(7, new Device(screen).fetchCUs(mDevice.getId()).size());
		screen.addCU(null);
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("position", -1));

		// Raising the unit count to 16 and refreshing fills the grid to 16 cells, and addCU then
		// refuses with cu_count_limit.
		mDevice.setUnitCount(16);
		new Device(screen).store(mDevice, true);
		screen.refresh(null);
		assertEquals(16, grid(screen).getCount());
		screen.addCU(null);
		assertEquals(screen.getString(R.string.cu_count_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshAndPollingReadTheStates() throws Exception {
		// Polling every 2000 ms, the lowest interval the settings accept; refresh reads output 6
		// at once, while output 7, set afterwards, is picked up by polling alone.
		MyApplication.getInstance().setRealTimeInterval(2000);
		storeDevice(0);
		final ControlUnitActivity screen = open();
		mController.outputs[6] = true;
		screen.refresh(null);
		waitForOutput(screen, 6, true);

		mController.outputs[7] = true;
		waitForOutput(screen, 7, true);

		// Destroying the screen must cancel mTimer: a cancelled java.util.Timer throws
		// IllegalStateException on schedule, which the catch expects.
		mScreen.pause().stop().destroy();
		mScreen = null;
		try {
			screen.mTimer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail();
		} catch (IllegalStateException e) {
			// the polling timer is cancelled with the screen
		}
	}

	@Test
	public void resetCodeWritesTheNewAddressAndRootOffReachesIt() throws Exception {
		// Output 2 is on so that the screen reopened at the end can prove it reached the
		// controller at the new address.
		mController.outputs[2] = true;
		storeDevice(0);
		final EditDeviceActivity edit = org.robolectric.Robolectric.buildActivity(EditDeviceActivity.class,
				new Intent().putExtra("device", mDevice)).setup().get();
		((TextView) edit.findViewById(R.id.code)).setText("12");
		ShadowToast.reset();
		// Toasts are cleared first because resetCode answers asynchronously; for the short code
		// "12" the test waits for any toast, then expects connect_error, the controller's address
		// unchanged and the screen still open.
		edit.resetCode(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(edit.getString(R.string.connect_error), ShadowToast.getTextOfLatestToast());
		assertEquals("01020304", mController.address());
		assertFalse(edit.isFinishing());

		((TextView) edit.findViewById(R.id.code)).setText("C4D5E6F7");
		// An eight-digit code succeeds: the screen finishes, the controller takes the new address,
		// and the stored device, index 1 after the seeded device, holds the new code.
		edit.resetCode(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals(edit.getString(R.string.reset_code_success), ShadowToast.getTextOfLatestToast());
		assertEquals("C4D5E6F7", mController.address());
		assertEquals("C4D5E6F7", new Device(edit).fetchDevices().get(1).getCode());

		// With root addressing off, the reopened screen has to address the controller by the new
		// code, and it reads output 2 as on.
		MyApplication.getInstance().setUseRootAddress(false);
		ControlUnitActivity screen = open();
		assertTrue(grid(screen).getItemStatus(2));
	}
}
