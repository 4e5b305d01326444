/*
 * Robolectric tests of MyApplication's image cache and of the Loading, LightBox and
 * DateTimePickerDialog widgets. The widget tests host each widget in a LockActivity from
 * activity() and check what becomes visible or hidden. They also check which listener calls arrive
 * after clicks.
 */
package com.lanravex.radish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanravex.MyApplication;
import com.lanravex.widget.DateTimePickerDialog;
import com.lanravex.widget.LightBox;
import com.lanravex.widget.Loading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The image cache and the widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * Any running activity can host the widgets; LockActivity is used for all of them.
	 */
	private static Activity activity() {
		return Robolectric.buildActivity(LockActivity.class).setup().get();
	}

	@Test
	public void imageCacheEvictsFilesOlderThanAWeek() throws Exception {
		MyApplication app = MyApplication.getInstance();
		File old = new File(app.getCacheDir(), "old.png");
		File recent = new File(app.getCacheDir(), "recent.png");
		new FileOutputStream(old).close();
		new FileOutputStream(recent).close();
		// Eight days back is 8 × 86,400,000 = 691,200,000 ms, which is past the one-week limit;
		// six days is within it.
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		recent.setLastModified(System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);

		// Both calls must return the same cache object. Creating it is expected to delete the
		// eight-day-old file and keep the six-day-old one.
		assertSame(app.getCache(), app.getCache());
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void loadingShowsItsMessageUntilDone() {
		Activity activity = activity();
		Loading loading = new Loading(activity);
		// init runs before start, which is expected to show the message in txtMsg.
		loading.init();
		loading.start("Busy");
		TextView message = (TextView) activity.findViewById(R.id.txtMsg);
		assertEquals("Busy", message.getText().toString());
		assertTrue(message.isShown());
		// done is expected to hide the message view.
		loading.done();
		assertFalse(message.isShown());
	}

	private static View findText(Activity activity, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// The last match in tree order is taken. With no match, get(-1) throws.
		return found.get(found.size() - 1);
	}

	@Test
	public void lightBoxShowsTitleBodyAndButtons() {
		Activity activity = activity();
		LightBox box = new LightBox(activity, "Pick", R.layout.listitem_device);
		View body = box.show();
		assertTrue(body.findViewById(R.id.name).isShown());
		assertTrue(findText(activity, "Pick").isShown());
		// The listeners are anonymous classes, so they record clicks in array slots rather than in
		// local variables they cannot assign.
		final boolean[] clicked = { false, false };
		box.setButtonLeft("Yes", new View.OnClickListener() {
			public void onClick(View v) { clicked[0] = true; }
		});
		box.setButtonRight("No", new View.OnClickListener() {
			public void onClick(View v) { clicked[1] = true; }
		});
		findText(activity, "Yes").performClick();
		findText(activity, "No").performClick();
		// Both buttons must have reached their own listener.
		assertTrue(clicked[0] && clicked[1]);
		box.dismiss();
		// Dismissing is expected to take the body off screen.
		assertFalse(body.isShown());
	}

	@Test
	public void dateTimePickerReportsTheChosenValue() {
		DateTimePickerDialog dialog = new DateTimePickerDialog(activity());
		// Holds the string passed to onDatetimeSet, or null if it never fires.
		final String[] chosen = { null };
		dialog.setListener(new DateTimePickerDialog.DateTimePickerDialogListener() {
			public void onDatetimeSet(String datetime) { chosen[0] = datetime; }
		});
		dialog.show();
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2026, 11, 16);
		((TimePicker) dialog.findViewById(R.id.timepicker)).setHour(9);
		((TimePicker) dialog.findViewById(R.id.timepicker)).setMinute(5);
		// Only the positive button reports the value.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// DatePicker months are zero-based, so month index 11 is reported as 12. Hour and minute
		// appear without zero padding, so 9 and 5 are reported as "9:5".
		assertEquals("2026-12-16 9:5", chosen[0]);
		// Confirming the dialog is expected to close it.
		assertFalse(dialog.isShowing());
	}
}
