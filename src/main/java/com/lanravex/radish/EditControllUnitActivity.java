/*
 * A form to create or edit a control unit: its name, one of ICON_COUNT icons, and a normal or
 * delay mode with a delay value. If a serializable "control_unit" extra is present, that object is
 * edited. Otherwise a new one is built from the position and device id extras. The radio and icon
 * listeners write straight into mCU. submitControlUnit checks the fields, stores the unit through
 * Device.storeCU and returns RESULT_OK.
 */
package com.lanravex.radish;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.database.Device;
import com.lanravex.entity.ControlUnitInfo;

import java.io.Serializable;

public class EditControllUnitActivity extends BaseActivity {
  /**
   * Icons are looked up by name from controllunit_00 to controllunit_10, so a drawable must exist
   * for each index.
   */
  private static final int ICON_COUNT = 11;

  private EditText mNameView;
  private LinearLayout mIconsLayout;
  private ImageView[] mIcons = new ImageView[ICON_COUNT];
  /**
   * Holds every edit made on the form; the listeners write into it directly.
   */
  private ControlUnitInfo mCU = null;

  private RadioGroup mMode;
  private RadioButton mNormalMode;
  private RadioButton mDelayMode;
  private LinearLayout mDelayLayout;
  private TextView mDelayView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_controllunit);

    mNameView = (EditText) findViewById(R.id.name);
    mMode = (RadioGroup) findViewById(R.id.mode);
    mNormalMode = (RadioButton) findViewById(R.id.rb_normal);
    mDelayMode = (RadioButton) findViewById(R.id.rb_delay);
    mDelayLayout = (LinearLayout) findViewById(R.id.delay_layout);
    mDelayView = (TextView) findViewById(R.id.delay);
    // The delay input stays hidden until delay mode is chosen or an edited unit already uses it.
    mDelayLayout.setVisibility(View.GONE);
    mMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup arg0, int id) {
        // Mode 0 is normal and hides the delay input; mode 1 is delay and shows it.
        if (id == mNormalMode.getId()) {
          mCU.setMode(0);
          mDelayLayout.setVisibility(View.GONE);
          mCU.setMode(0);
        } else if (id == mDelayMode.getId()) {
          mCU.setMode(1);
          mDelayLayout.setVisibility(View.VISIBLE);
          mCU.setMode(1);
        }
      }

    });
    TextView titleView = (TextView) findViewById(R.id.title);

    // A unit passed in means edit mode; its absence means a new unit.
    Serializable serializableUnit = this.getIntent().getSerializableExtra("control_unit");
    if (serializableUnit == null) {
      mCU = new ControlUnitInfo();
      Bundle bundle = this.getIntent().getExtras();
      if (bundle == null) {
        finish();
        return;
      }
      // Icon and mode are not set here; submitControlUnit refuses the unit while either reads -1.
      mCU.setPosition(bundle.getInt("position"));

      titleView.setText(String.format(getString(R.string.add_controlunit),
          bundle.getString("device_name")));
      mCU.setDeviceId(bundle.getInt("device_id"));
    } else {
      titleView.setText(getString(R.string.edit_controlunit));

      mCU = (ControlUnitInfo) serializableUnit;
      mNameView.setText(mCU.getName());

      // setChecked fires the change listener, which sets the same mode again; mode values other
      // than 0 or 1 leave both buttons unchecked.
      switch (mCU.getMode()) {
        case 0:
          mNormalMode.setChecked(true);
          break;
        case 1:
          mDelayMode.setChecked(true);
          mDelayView.setText(String.valueOf(mCU.getDelay()));
          mDelayLayout.setVisibility(View.VISIBLE);
          break;
      }
    }

    mIconsLayout = (LinearLayout) findViewById(R.id.iconsLayout);
    int resID;
    for (int i = 0; i < ICON_COUNT; i++) {
      final ImageView icon = new ImageView(this);
      // The index is padded to two digits; for example i = 3 gives "controllunit_03".
      String filename = String.format("controllunit_%02d", i);
      resID = getResources().getIdentifier(filename, "drawable", getPackageName());
      Drawable drawable = getResources().getDrawable(resID);
      icon.setImageDrawable(drawable);
      icon.setPadding(5, 5, 5, 5);
      // The tag carries the icon index that the click handler stores into mCU.
      icon.setTag(i);

      if (mCU != null) {
        if (mCU.getIcon() == i) {
          icon.setBackgroundResource(R.drawable.icon_selected);
        }
      }
      mIconsLayout.addView(icon);
      mIcons[i] = icon;

      icon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clears the highlight from every icon before marking the tapped one, so only one icon
          // appears selected.
          for (int i = 0; i < mIcons.length; i++) {
            mIcons[i].setBackgroundResource(0);
          }

          v.setBackgroundResource(R.drawable.icon_selected);
          mCU.setIcon((Integer) v.getTag());
        }
      });
    }

  }

  /**
   * Checks name, icon, mode and delay in that order; the first failure shows a toast and nothing
   * is saved.
   */
  public void submitControlUnit(View v) {
    mCU.setName(mNameView.getText().toString().trim());
    if (mCU.getName().length() == 0) {
      Toast.makeText(this, getString(R.string.err_name_required), Toast.LENGTH_LONG).show();
    } else if (mCU.getIcon() == -1) {
      Toast.makeText(this, getResources().getString(R.string.err_icon_required), Toast.LENGTH_LONG)
          .show();
    } else if (mCU.getMode() == -1) {
      Toast.makeText(this, getString(R.string.err_control_mode_required), Toast.LENGTH_LONG).show();
    } else if (mCU.getMode() == 1
        && mDelayView.getText().toString().length() == 0) {
      Toast.makeText(this, getString(R.string.err_delay_required), Toast.LENGTH_LONG).show();
    } else {
      if (mCU.getMode() == 1) {
        // The delay text is parsed as a decimal integer; in mode 0 the unit keeps whatever delay
        // it had.
        mCU.setDelay(Integer.valueOf(mDelayView.getText().toString()));
      }
      Device db = new Device(this);
      // The same store call is used for new and edited units.
      db.storeCU(mCU);
      setResult(Activity.RESULT_OK, null);
      finish();
    }
  }
}
