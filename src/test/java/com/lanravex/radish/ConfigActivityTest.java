/*
 * Drives the settings screen under Robolectric and checks that each choice lands both in the
 * "config" shared preferences and in the MyApplication singleton. Each test builds a fresh
 * ConfigActivity in setUp, clicks rows of its two UITableViews through row, and reads dialogs,
 * toasts and started activities from Robolectric's shadows. The language, root-address, vibrate
 * and interval rows sit in tableView1 at indexes 0 to 3, while tableView2 holds the gesture lock
 * rows, which go from one row to two once a pattern is stored. The lock test drives
 * LockSetupActivity and LockActivity through the draw helper.
 */
package com.lanravex.radish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.lanravex.MyApplication;

import br.com.dina.ui.widget.UITableView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings and the gesture lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
	private ConfigActivity mActivity;
	private SharedPreferences mConfig;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		// Reads the same preferences file the screen writes, so each assertion sees the stored
		// value rather than the screen's text.
		mConfig = mActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Clicks the row, then drains the main looper so that posted work such as the dialog and the
	 * row's refreshed text is done, and returns the text as it reads after the click; tests check
	 * only its suffix, the enabled or disabled word.
	 */
	private String row(int table, int index) {
		UITableView view = (UITableView) mActivity.findViewById(table);
		view.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) view.getChildAt(index)).getText().toString();
	}

	/**
	 * Reads a row's text without clicking it, for checks after a dialog button or an activity
	 * result has already updated it.
	 */
	private String rowText(int table, int index) {
		return ((TextView) ((UITableView) mActivity.findViewById(table)).getChildAt(index)).getText().toString();
	}

	/**
	 * Opens the interval dialog from row 3, types value into its EditText and presses the given
	 * button; positive saves the typed number and neutral turns polling off.
	 */
	private void interval(String value, int button) {
		row(R.id.tableView1, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the pattern cells in the given order, then confirms; the indexes become the stored
	 * string, so cells 0, 4, 8 give "048". LockSetupActivity is passed here too, so it has
	 * LockActivity's grid and confirm button.
	 */
	static void draw(LockActivity lock, int... cells) {
		GridLayout grid = (GridLayout) lock.findViewById(R.id.pattern);
		for (int cell : cells) grid.getChildAt(cell).performClick();
		lock.findViewById(R.id.btn_sure).performClick();
	}

	@Test
	public void languageChoiceShowsOnTheNextScreen() {
		// List item 2 is stored as local_key 2, and only a screen built after the choice shows the
		// English label.
		row(R.id.tableView1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, mConfig.getInt("local_key", -1));
		EditDeviceActivity english = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
		assertEquals("Add units automatically", ((TextView) english.findViewById(R.id.auto)).getText().toString());

		// Item 1 switches to the other language, whose label is asserted below on a newly built
		// screen.
		row(R.id.tableView1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		EditDeviceActivity traditional = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
		assertEquals("自動添加控制單元", ((TextView) traditional.findViewById(R.id.auto)).getText().toString());
	}

	@Test
	public void rootAddressAndVibrateToggleAndPersist() {
		// Root address starts on and vibrate off, so one click on each row flips them; each
		// preference is read with the opposite default, so a missing key would fail the check.
		assertTrue(MyApplication.getInstance().getUseRootAddress());
		assertTrue(row(R.id.tableView1, 1).endsWith(mActivity.getString(R.string.disabled)));
		assertFalse(mConfig.getBoolean("use_root_address_key", true));
		assertFalse(MyApplication.getInstance().getVibrate());
		assertTrue(row(R.id.tableView1, 2).endsWith(mActivity.getString(R.string.enabled)));
		assertTrue(mConfig.getBoolean("vibrate_key", false));
	}

	@Test
	public void intervalBelow2000IsRefusedAndDisableStoresZero() {
		// 1500 is under the 2000 minimum: a range toast appears and nothing is stored, so the key
		// still reads its default 0.
		interval("1500", AlertDialog.BUTTON_POSITIVE);
		assertEquals(mActivity.getString(R.string.err_time_range), ShadowToast.getTextOfLatestToast());
		assertEquals(0, mConfig.getInt("realtime_interval_key", 0));
		interval("", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, MyApplication.getInstance().getRealTimeInterval());

		// 3000 passes, is stored, and the row text ends with interval_refresh formatted with 3000.
		interval("3000", AlertDialog.BUTTON_POSITIVE);
		assertEquals(3000, mConfig.getInt("realtime_interval_key", 0));
		assertTrue(rowText(R.id.tableView1, 3).endsWith(String.format(mActivity.getString(R.string.interval_refresh), 3000)));
		// The neutral button writes 0 whatever was typed; reading with default -1 proves the key
		// was written, not merely absent.
		interval("3000", AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, mConfig.getInt("realtime_interval_key", -1));
	}

	@Test
	public void gestureLockEnableChangeAndDisable() {
		// With no lock stored, row 0 starts LockSetupActivity for request code 101.
		row(R.id.tableView2, 0);
		IntentForResult setup = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(101, setup.requestCode);
		LockSetupActivity record = Robolectric.buildActivity(LockSetupActivity.class, setup.intent).setup().get();
		draw(record, 0, 4, 8);
		assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
		assertEquals("048", mConfig.getString("lock_key", null));
		// Handing back RESULT_OK adds the second row, for changing the pattern, and marks row 0
		// enabled.
		shadowOf(mActivity).receiveResult(setup.intent, Activity.RESULT_OK, null);
		assertEquals(2, ((UITableView) mActivity.findViewById(R.id.tableView2)).getChildCount());
		assertTrue(rowText(R.id.tableView2, 0).endsWith(mActivity.getString(R.string.enabled)));

		// The change row starts LockSetupActivity directly, not for a result.
		row(R.id.tableView2, 1);
		assertEquals(LockSetupActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		// With a lock stored, row 0 first asks for the current pattern, under request code 999.
		row(R.id.tableView2, 0);
		IntentForResult ask = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(999, ask.requestCode);
		LockActivity lock = Robolectric.buildActivity(LockActivity.class, ask.intent).setup().get();
		// The wrong pattern 0, 4 shows lock_wrong and keeps the lock screen open; only the stored
		// 0, 4, 8 returns RESULT_OK.
		draw(lock, 0, 4);
		assertEquals(lock.getString(R.string.lock_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		draw(lock, 0, 4, 8);
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		// Only after that result does the screen clear the pattern from the application and the
		// preferences and drop the change row, leaving one.
		shadowOf(mActivity).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertNull(MyApplication.getInstance().getLockPatternString());
		assertNull(mConfig.getString("lock_key", null));
		assertEquals(1, ((UITableView) mActivity.findViewById(R.id.tableView2)).getChildCount());
	}
}
