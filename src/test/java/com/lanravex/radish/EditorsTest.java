/*
 * Drives EditSceneActivity, EditControllUnitActivity and EditDeviceActivity through their views
 * under Robolectric. Each test fills the form one field at a time and calls the submit method with
 * a null view. After each step it checks that the first rule still broken shows its toast and that
 * the activity stays open. When the form is complete, it reads the stored row back through Scene
 * or Device. The four helpers set up those steps: start an activity with one int extra, set a
 * field's text, click an icon by index, and check a refusal.
 */
package com.lanravex.radish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravex.database.Device;
import com.lanravex.database.Scene;
import com.lanravex.entity.ControlUnitInfo;
import com.lanravex.entity.SceneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The scene and unit editors, and the validation rules of the device, scene and unit forms.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	/**
	 * setup() runs the activity through create, start and resume until it is visible, so its views
	 * exist when the helpers look them up.
	 */
	private static <T extends Activity> T start(Class<T> type, String key, int value) {
		Intent intent = new Intent().putExtra(key, value);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void text(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/**
	 * Clicks the child at this index of iconsLayout; the tests expect the stored icon to equal the
	 * index, for example child 3 gives icon 3.
	 */
	private static void icon(Activity activity, int index) {
		((LinearLayout) activity.findViewById(R.id.iconsLayout)).getChildAt(index).performClick();
	}

	/**
	 * A refusal is a toast with the expected string while the activity keeps running; an accepted
	 * submit would instead set a result and finish.
	 */
	private static void assertToast(Activity activity, int message) {
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void editSceneStoresNameIconAndLines() {
		EditSceneActivity edit = start(EditSceneActivity.class, "device_id", 1);
		// On an empty form the name is checked before the icon, so the name error comes first.
		edit.submitScene(null);
		assertToast(edit, R.string.err_name_required);
		text(edit, R.id.name, "Evening");
		edit.submitScene(null);
		assertToast(edit, R.string.err_icon_required);

		icon(edit, 3);
		edit.findViewById(R.id.line_1).performClick();
		edit.findViewById(R.id.line_3).performClick();
		// Clicking line_16 twice turns it back off, so only line_1 and line_3 stay selected.
		edit.findViewById(R.id.line_16).performClick();
		edit.findViewById(R.id.line_16).performClick();
		edit.submitScene(null);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		SceneInfo scene = new Scene(edit).fetchList(1).get(0);
		assertEquals("Evening", scene.getName());
		assertEquals(3, scene.getIcon());
		// Open positions are zero-based: line_1 is stored as 0 and line_3 as 2.
		assertArrayEquals(new Integer[] { 0, 2 }, scene.getOpenPositions());
	}

	@Test
	public void editUnitStoresNameIconAndDelayMode() {
		// The title is built from the add_controlunit format with the device name, which gives
		// "Hall" here.
		Intent intent = new Intent().putExtra("position", 4).putExtra("device_id", 1).putExtra("device_name", "Hall");
		EditControllUnitActivity edit = Robolectric.buildActivity(EditControllUnitActivity.class, intent).setup().get();
		assertEquals(String.format(edit.getString(R.string.add_controlunit), "Hall"),
				((TextView) edit.findViewById(R.id.title)).getText().toString());
		edit.submitControlUnit(null);
		assertToast(edit, R.string.err_name_required);
		text(edit, R.id.name, "Lamp");
		edit.submitControlUnit(null);
		assertToast(edit, R.string.err_icon_required);
		icon(edit, 10);
		// The delay only becomes required once delay mode is chosen, after the name and icon
		// checks have passed.
		edit.findViewById(R.id.rb_delay).performClick();
		edit.submitControlUnit(null);
		assertToast(edit, R.string.err_delay_required);

		text(edit, R.id.delay, "5");
		edit.submitControlUnit(null);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		ControlUnitInfo unit = new Device(edit).fetchCUs(1).get(0);
		assertEquals("Lamp", unit.getName());
		assertEquals(4, unit.getPosition());
		assertEquals(10, unit.getIcon());
		// Delay mode is stored as mode 1, together with the 5 typed into the delay field.
		assertEquals(1, unit.getMode());
		assertEquals(5, unit.getDelay());

		// Editing it back to normal mode keeps its row.
		EditControllUnitActivity again = Robolectric.buildActivity(EditControllUnitActivity.class,
				new Intent().putExtra("control_unit", unit)).setup().get();
		// Opened with an existing unit, the form is filled from it, including the delay.
		assertEquals("5", ((TextView) again.findViewById(R.id.delay)).getText().toString());
		again.findViewById(R.id.rb_normal).performClick();
		again.submitControlUnit(null);
		assertEquals(0, new Device(edit).fetchCUs(1).get(0).getMode());
		assertEquals(1, new Device(edit).fetchCUs(1).size());
	}

	@Test
	public void deviceFormRefusesEachMissingOrBadField() {
		// Each row gives a field, a bad value and the toast it should cause. A port of 70000 is
		// above 65535, the largest port number, and a port of 0 is also expected to be refused.
		Object[][] cases = {
				{ R.id.code, "", R.string.err_code_required },
				{ R.id.name, "", R.string.err_name_required },
				{ R.id.local_port, "", R.string.err_local_port_required },
				{ R.id.local_port, "70000", R.string.err_invalid_local_port },
				{ R.id.host, "", R.string.err_host_required },
				{ R.id.port, "", R.string.err_port_required },
				{ R.id.port, "0", R.string.err_invalid_port },
				{ R.id.password, "", R.string.err_password_required },
		};
		for (Object[] bad : cases) {
			EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
			// Choosing UDP shows the local port field, so its required and range checks apply.
			edit.findViewById(R.id.rb_udp).performClick();
			assertTrue(edit.findViewById(R.id.lay_local_port).isShown());
			text(edit, R.id.code, "01");
			text(edit, R.id.name, "Shed");
			text(edit, R.id.local_port, "6100");
			text(edit, R.id.host, "127.0.0.1");
			text(edit, R.id.port, "6000");
			text(edit, R.id.password, "admin");
			icon(edit, 0);
			// The bad value is written last, over an otherwise complete form, so only that field
			// breaks a rule.
			text(edit, (Integer) bad[0], (String) bad[1]);
			edit.submitDevice(null);
			assertToast(edit, (Integer) bad[2]);
		}
		// Without choosing UDP and without an icon, a form with only code and name is expected to
		// be refused for the missing icon.
		EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
		text(edit, R.id.code, "01");
		text(edit, R.id.name, "Shed");
		edit.submitDevice(null);
		assertToast(edit, R.string.err_icon_required);
		// None of the refused submits may change the device count, which is expected to be exactly
		// one.
		assertEquals(1, new Device(edit).fetchDevices().size());
	}
}
