/*
 * Drives CrontabActivity and AddCrontabActivity for unit 3 against the inherited controller
 * mController, whose flags array the tests treat as one timer flag per unit and whose timers array
 * holds the bytes written for each unit. The timers screen is reached as a user would reach it, by
 * long-pressing unit 3 and choosing the timer item, and every test then waits for the first flags
 * read, which ends when txtMsg hides. Adding, toggling, deleting and refreshing write to the
 * controller and to the Crontab table, and the checks pair the two. Two tests cover
 * CrontabAdapter's row rendering on its own and the device clock read and sync.
 */
package com.lanravex.radish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanravex.MyApplication;
import com.lanravex.adapter.CrontabAdapter;
import com.lanravex.database.Crontab;
import com.lanravex.entity.CrontabInfo;
import com.lanravex.exception.NetworkException;
import com.lanravex.protocol.Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The timers of unit 3 and the device clock against the relay controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CrontabActivityTest extends StandInTest {
	/**
	 * The timers screen under test; reopen replaces it, and waitForFlags and toggle read whichever
	 * screen it holds.
	 */
	private CrontabActivity mTimers;

	private CrontabActivity openTimers() throws Exception {
		// Flag 0 is set first so tests can show that writes for unit 3 leave other units' flags
		// alone.
		mController.flags[0] = true;
		storeDevice(0);
		return timersOf(open());
	}

	/** Opens unit 3's timers from the unit screen's popup and waits for the flags read. */
	private CrontabActivity timersOf(ControlUnitActivity screen) throws Exception {
		GridView grid = (GridView) screen.findViewById(R.id.gridView);
		// The long press opens the popup whose timer item starts CrontabActivity for request 101;
		// that intent also carries the connection_id the screen uses.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 3, 3);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.menuCrontab).performClick();
		IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(101, started.requestCode);
		mTimers = Robolectric.buildActivity(CrontabActivity.class, started.intent).setup().get();
		waitForFlags();
		return mTimers;
	}

	/** Waits until the screen has read the device's timer flags. */
	private void waitForFlags() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// txtMsg shows while the flags are being read and hides once the read is done.
				return !mTimers.findViewById(R.id.txtMsg).isShown();
			}
		});
	}

	private static void waitForToast() throws Exception {
		// Clearing toasts first makes the wait end on a toast raised after this call, not on an
		// earlier one.
		ShadowToast.reset();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
	}

	private ToggleButton toggle(int row) {
		ListView list = (ListView) mTimers.findViewById(R.id.listView);
		// Builds the row fresh from the adapter rather than taking a ListView child, so no layout
		// is needed; a click on it still reaches the adapter's listener for that row's timer.
		return (ToggleButton) list.getAdapter().getView(row, null, list).findViewById(R.id.enable);
	}

	/** Adds a timer for Monday and Wednesday, 08:30 to 18:00, as a user would. */
	private void addTimer() throws Exception {
		mTimers.addCrontab(null);
		IntentForResult started = shadowOf(mTimers).getNextStartedActivityForResult();
		AddCrontabActivity add = Robolectric.buildActivity(AddCrontabActivity.class, started.intent).setup().get();
		// The opening time goes through the real time picker, 8:30 showing as 08:30:00, while the
		// closing time is typed directly.
		add.findViewById(R.id.opentime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(8, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("08:30:00", ((TextView) add.findViewById(R.id.opentime)).getText().toString());
		((TextView) add.findViewById(R.id.closetime)).setText("18:00:00");
		// With no weekday chosen, submitting refuses with err_choice_week and the screen stays
		// open.
		add.submitCrontab(null);
		assertEquals(add.getString(R.string.err_choice_week), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// week_1 and week_3 are Monday and Wednesday, since index 0 is Sunday, as the stored
		// "0,1,0,1,0,0,0" shows.
		add.findViewById(R.id.week_1).performClick();
		add.findViewById(R.id.week_3).performClick();
		add.submitCrontab(null);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Submitting returns RESULT_OK at once while the write to the controller completes later,
		// so unit 3's flag is awaited before the result is handed back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mController.flags[3];
			}
		});
		shadowOf(mTimers).receiveResult(started.intent, Activity.RESULT_OK, null);
	}

	/** Leaves the timers and comes back, so that the screen reads the device's flags again. */
	private void reopen() throws Exception {
		// Rebuilding from the same intent makes the screen read the flags afresh; row 0 must show
		// enabled because addTimer set flag 3.
		mTimers = Robolectric.buildActivity(CrontabActivity.class, mTimers.getIntent()).setup().get();
		waitForFlags();
		assertTrue(toggle(0).isChecked());
	}

	@Test
	public void addTimerWritesItToTheDeviceAndStoresIt() throws Exception {
		openTimers();
		addTimer();
		assertArrayEquals(new byte[] { 0x28, 0x08, 0x30, 0x00, 0x18, 0x00, 0x00 }, mController.timers[3]);
		assertEquals(1, ((ListView) mTimers.findViewById(R.id.listView)).getAdapter().getCount());
		// The stored week string has one entry per day from Sunday, so Monday and Wednesday sit at
		// positions 1 and 3.
		assertEquals("0,1,0,1,0,0,0", new Crontab(mTimers).fetchCrontabs(mDevice.getId(), 3).get(0).getWeekStr());
	}

	@Test
	public void toggleWritesTheFlagsOrTheTimer() throws Exception {
		openTimers();
		addTimer();
		reopen();
		// Turning the timer off clears only unit 3's flag, flag 0 staying set, and stores enable
		// false; turning it on sets the flag again.
		toggle(0).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mController.flags[3];
			}
		});
		assertTrue(mController.flags[0]);
		assertFalse(new Crontab(mTimers).fetchCrontabs(mDevice.getId(), 3).get(0).getEnable());
		toggle(0).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mController.flags[3];
			}
		});
		assertTrue(new Crontab(mTimers).fetchCrontabs(mDevice.getId(), 3).get(0).getEnable());
	}

	@Test
	public void deleteClearsTheUnitsFlag() throws Exception {
		openTimers();
		addTimer();
		// Flag 5 is set before reopening so deletion is seen to clear flag 3 while leaving 0 and 5
		// set.
		mController.flags[5] = true;
		reopen();
		ListView list = (ListView) mTimers.findViewById(R.id.listView);
		// Long press and confirm remove the row at once; the flag clearing on the controller
		// arrives later and is awaited.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mController.flags[3];
			}
		});
		assertTrue(mController.flags[0]);
		assertTrue(mController.flags[5]);
	}

	@Test
	public void toggleThatCannotBeSentIsToldAndNotStored() throws Exception {
		openTimers();
		addTimer();
		reopen();
		// Dropping the connection makes the toggle fail at once with NetworkException's message,
		// and the stored timer keeps enable true.
		Factory.getManager(0).disconnectHost(mTimers.getIntent().getStringExtra("connection_id"));
		toggle(0).performClick();
		assertEquals(new NetworkException().getMessage(), ShadowToast.getTextOfLatestToast());
		assertTrue(new Crontab(mTimers).fetchCrontabs(mDevice.getId(), 3).get(0).getEnable());
	}

	/**
	 * Builds an unstored timer active on one day, where index 0 is Sunday to match Calendar's
	 * DAY_OF_WEEK minus 1.
	 */
	private static CrontabInfo timer(int day, String open, String close, boolean enable) {
		CrontabInfo timer = new CrontabInfo();
		timer.getWeek()[day] = true;
		timer.setOpenTime(open);
		timer.setCloseTime(close);
		timer.setEnable(enable);
		return timer;
	}

	@Test
	public void rowsTellTodaysRunsAndARecycledRowActsForItsOwnTimer() {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives today's
		// index in the week array.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		ArrayList<CrontabInfo> timers = new ArrayList<CrontabInfo>();
		// Timer 0 spans the whole day, so its opening has passed and its closing has not; timer 1
		// opens at 23:59:59, so its opening is still ahead.
		timers.add(timer(today, "00:00:00", "23:59:59", true));
		timers.add(timer(today, "23:59:59", "23:59:59", false));
		boolean[] flags = new boolean[16];
		flags[3] = true;
		Context context = RuntimeEnvironment.getApplication();
		CrontabAdapter adapter = new CrontabAdapter(context, "none", 3);
		adapter.setData(timers);
		adapter.setCrontabStatus(flags);
		View row = adapter.getView(0, null, null);
		assertEquals(context.getString(R.string.executed), ((TextView) row.findViewById(R.id.opened)).getText().toString());
		assertEquals(context.getString(R.string.not_execute), ((TextView) row.findViewById(R.id.closed)).getText().toString());
		// Recycling row 0's view for timer 1 must redraw it for timer 1, and the flags array
		// passed in is left as it was.
		adapter.getView(1, row, null);
		assertEquals(context.getString(R.string.not_execute), ((TextView) row.findViewById(R.id.opened)).getText().toString());
		assertTrue(flags[3]);
	}

	@Test
	public void flagsReadAfterOpeningRedrawTheList() throws Exception {
		// The timer is stored before the unit screen opens, but flag 3 is set only afterwards, so
		// the checked toggle can come only from the timers screen's own read.
		CrontabInfo timer = new CrontabInfo();
		timer.setDeviceId(storeDevice(0).getId());
		timer.setPosition(3);
		timer.setWeekStr("1,1,1,1,1,1,1");
		timer.setOpenTime("08:00:00");
		timer.setCloseTime("09:00:00");
		new Crontab(MyApplication.getInstance()).store(timer);
		ControlUnitActivity screen = open();
		mController.flags[3] = true;
		ListView list = (ListView) timersOf(screen).findViewById(R.id.listView);
		// Idling lets the redraw after the flags read reach the ListView's laid-out children,
		// which are checked here rather than fresh views.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((ToggleButton) list.getChildAt(0).findViewById(R.id.enable)).isChecked());
	}

	@Test
	public void refreshReadsTheUnitsTimer() throws Exception {
		openTimers();
		addTimer();
		reopen();
		toggle(0).performClick();
		final CrontabAdapter adapter = (CrontabAdapter) ((ListView) mTimers.findViewById(R.id.listView)).getAdapter();
		// After the toggle turns the timer off, an activity result reloads the list so the row
		// reads disabled; refresh then reads the timer back from the controller, and the row is
		// awaited until it shows enabled.
		mTimers.onActivityResult(1, Activity.RESULT_OK, null);
		assertFalse(adapter.getItem(0).getEnable());
		mTimers.refresh(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getItem(0).getEnable();
			}
		});
	}

	@Test
	public void readAndSyncTheDeviceClock() throws Exception {
		openTimers();
		// Setting Robolectric's clock to real time makes the synced device clock carry today's
		// date, which the read-back toast must contain in the format built below.
		SystemClock.setCurrentTimeMillis(new Date().getTime());
		mTimers.syncClock(null);
		waitForToast();
		assertEquals(mTimers.getString(R.string.device_clock_synced), ShadowToast.getTextOfLatestToast());
		mTimers.readClock(null);
		waitForToast();
		Calendar now = Calendar.getInstance();
		String today = String.format("%d年%d月%d ", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(today));
	}
}
