/*
 * Lists the timer entries stored locally for one output position of the current device, and keeps
 * their enabled flags in step with the device. onCreate reads the device id, position, connection
 * id and flag array from the launching extras, fills the adapter from the local Crontab store, and
 * registers this activity as event listener on the protocol manager for the device's mode.
 * Background tasks only send requests. The device's replies arrive through the EventListener
 * callbacks, which update the adapter and close the loading indicator. mCrontabStatus is shared
 * with the adapter, is replaced whenever the device reports flags, and is written back whole when
 * an entry is deleted.
 */
package com.lanravex.radish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanravex.MyApplication;
import com.lanravex.adapter.CrontabAdapter;
import com.lanravex.database.Crontab;
import com.lanravex.entity.CrontabInfo;
import com.lanravex.protocol.EventListener;
import com.lanravex.protocol.Factory;
import com.lanravex.protocol.command.GroupActionResult;
import com.lanravex.protocol.command.ReadAllStatusResult;
import com.lanravex.protocol.command.ReadClockResult;
import com.lanravex.protocol.command.ReadCrontabAbleResult;
import com.lanravex.protocol.command.ReadCrontabResult;
import com.lanravex.protocol.command.SingleActionResult;
import com.lanravex.protocol.command.WriteClockResult;
import com.lanravex.task.ReadClockTask;
import com.lanravex.task.ReadCrontabStatusTask;
import com.lanravex.task.ReadCrontabTask;
import com.lanravex.task.WriteClockTask;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskAdapter;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

import java.util.ArrayList;

public class CrontabActivity extends BaseActivity implements EventListener {
  private int mDeviceId;
  private String mConnectionId;
  private ListView mListView;
  /**
   * Output position this screen shows; also used as the index into mCrontabStatus.
   */
  private int mPosition;
  /**
   * One enabled flag per position, first from the extras and later from the device; written to the
   * device as a whole array.
   */
  private boolean[] mCrontabStatus;
  private CrontabAdapter mCrontabAdapter;

  /**
   * Asks for confirmation, then deletes the entry from the local store, reloads the list, clears
   * this position's flag and writes the flag array to the device.
   */
  private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
    public boolean onItemLongClick(final AdapterView<?> parent, final View view,
        final int position, long id) {
      AlertDialog.Builder delete = new AlertDialog.Builder(CrontabActivity.this)
          .setMessage(getString(R.string.delete_crontab))
          .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          })
          .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              Crontab db = new Crontab(CrontabActivity.this);
              // position is the tapped row of the list, while mPosition is the output position;
              // the row's entry id selects the record to delete.
              db.remove(mCrontabAdapter.getItem(position).getId());
              // The list is reloaded from the store rather than edited in place, so it shows
              // exactly what the store now holds.
              ArrayList<CrontabInfo> crontabs = db.fetchCrontabs(mDeviceId, mPosition);

              mCrontabAdapter.setData(crontabs);
              mCrontabAdapter.notifyDataSetChanged();

              // The flag is cleared for the whole position, not for the deleted row; the other
              // positions' flags are sent back as last known here.
              mCrontabStatus[mPosition] = false;
              // A failure here only shows a toast; the local record is already gone at this point.
              try {
                Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
                    .writeCrontabAble(mConnectionId, mCrontabStatus);
              } catch (Exception e) {
                Toast.makeText(CrontabActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
              }
            }
          });
      delete.show();
      // Returning false leaves the long-click unconsumed.
      return false;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crontab);

    Bundle bundle = this.getIntent().getExtras();
    // Without extras the activity closes before any field or view is set up.
    if (bundle == null) {
      finish();
    } else {
      mPosition = bundle.getInt("position");
      mDeviceId = bundle.getInt("device_id");
      mConnectionId = bundle.getString("connection_id");
      mCrontabStatus = bundle.getBooleanArray("crontab_status");

      mLoading.init();
      // Replies to requests sent from this screen are routed to this activity's callbacks;
      // fetchCrontabs, readClock and syncClock register it again before each request.
      Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
          .setEventListener(this);

      Crontab db = new Crontab(this);
      ArrayList<CrontabInfo> crontabs = db.fetchCrontabs(mDeviceId, mPosition);
      mListView = (ListView) findViewById(R.id.listView);
      mCrontabAdapter = new CrontabAdapter(this, mConnectionId, mPosition);
      mCrontabAdapter.setData(crontabs);
      mCrontabAdapter.setCrontabStatus(mCrontabStatus);
      mListView.setAdapter(mCrontabAdapter);
      mListView.setOnItemLongClickListener(mItemLongClickListener);
      // Runs after the adapter exists, because the reply handler onReadCrontabAbleFinished writes
      // into mCrontabAdapter.
      fetchCrontabStatus();
    }
  }

  /**
   * Requests the enabled flags from the device; the flags themselves arrive later in
   * onReadCrontabAbleFinished.
   */
  public void fetchCrontabStatus() {
    ReadCrontabStatusTask task = new ReadCrontabStatusTask(this);
    task.setListener(new TaskAdapter() {
      @Override
      public void onPreExecute(GenericTask task) {
        super.onPreExecute(task);
        mLoading.start(getString(R.string.status_loading));
      }

      @Override
      public void onPostExecute(GenericTask task, TaskResult result) {
        super.onPostExecute(task, result);
        ReadCrontabStatusTask myTask = (ReadCrontabStatusTask) task;
        if (result != TaskResult.OK) {
          Toast.makeText(CrontabActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
          // On success onReadCrontabAbleFinished closes the loading indicator instead.
          mLoading.done();
        }
      }
    });

    TaskParams params = new TaskParams();
    params.put("connection_id", mConnectionId);
    params.put("password", "");
    task.execute(params);
  }

  /**
   * Requests this position's timer entries from the device; each reply is merged by
   * onReadCrontabResultFinished, while the indicator is closed here whether or not the task
   * succeeded.
   */
  public void fetchCrontabs() {
    ReadCrontabTask task = new ReadCrontabTask(this);
    task.setListener(new TaskAdapter() {
      @Override
      public void onPreExecute(GenericTask task) {
        super.onPreExecute(task);
        mLoading.start(getString(R.string.loading));
      }

      @Override
      public void onPostExecute(GenericTask task, TaskResult result) {
        super.onPostExecute(task, result);
        ReadCrontabTask myTask = (ReadCrontabTask) task;
        if (result != TaskResult.OK) {
          Toast.makeText(CrontabActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
        mLoading.done();
      }
    });

    Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
        .setEventListener(this);
    TaskParams params = new TaskParams();
    params.put("connection_id", mConnectionId);
    // Selects which output position's entries the device returns.
    params.put("position", mPosition);
    params.put("password", "");
    task.execute(params);
  }

  /**
   * Asks the device for its clock; the time is shown by onReadClockFinished.
   */
  public void readClock(View v) {
    ReadClockTask task = new ReadClockTask(this);
    task.setListener(new TaskAdapter() {
      @Override
      public void onPreExecute(GenericTask task) {
        super.onPreExecute(task);
        mLoading.start(getString(R.string.loading));
      }

      @Override
      public void onPostExecute(GenericTask task, TaskResult result) {
        super.onPostExecute(task, result);
        ReadClockTask myTask = (ReadClockTask) task;
        if (result != TaskResult.OK) {
          Toast.makeText(CrontabActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
        mLoading.done();
      }
    });

    Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
        .setEventListener(this);
    TaskParams params = new TaskParams();
    params.put("connection_id", mConnectionId);
    task.execute(params);
  }

  /**
   * Runs the clock write task; onWriteClockFinished shows the confirmation when the device
   * answers.
   */
  public void syncClock(View v) {
    WriteClockTask task = new WriteClockTask(this);
    task.setListener(new TaskAdapter() {
      @Override
      public void onPreExecute(GenericTask task) {
        super.onPreExecute(task);
        mLoading.start(getString(R.string.handling));
      }

      @Override
      public void onPostExecute(GenericTask task, TaskResult result) {
        super.onPostExecute(task, result);
        WriteClockTask myTask = (WriteClockTask) task;
        if (result != TaskResult.OK) {
          Toast.makeText(CrontabActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
        mLoading.done();
      }
    });

    Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode())
        .setEventListener(this);
    TaskParams params = new TaskParams();
    params.put("connection_id", mConnectionId);
    task.execute(params);
  }

  public void addCrontab(View v) {
    Intent intent = new Intent(this, AddCrontabActivity.class);
    Bundle b = new Bundle();
    b.putInt("device_id", mDeviceId);
    b.putInt("position", mPosition);
    // Hands over the same identifying extras this screen received, so the new entry is tied to
    // this device and position.
    b.putString("connection_id", mConnectionId);
    intent.putExtras(b);
    startActivityForResult(intent, 1);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any RESULT_OK reloads the list from the store whatever the request code; the flags are left
    // as they are.
    if (resultCode == Activity.RESULT_OK) {
      Crontab db = new Crontab(this);
      ArrayList<CrontabInfo> crontabs = db.fetchCrontabs(mDeviceId, mPosition);
      mCrontabAdapter.setData(crontabs);
      mCrontabAdapter.notifyDataSetChanged();
    }
  }

  public void refresh(View v) {
    fetchCrontabs();
  }

  @Override
  public void onReadClockFinished(ReadClockResult result) {
    // The device time is put into the device_clock format string.
    Toast.makeText(this, String.format(getString(R.string.device_clock), result.getTime()),
        Toast.LENGTH_LONG).show();
  }

  @Override
  public void onWriteClockFinished(WriteClockResult result) {
    Toast.makeText(this, getString(R.string.device_clock_synced), Toast.LENGTH_LONG).show();
  }

  /**
   * Not used on this screen.
   */
  @Override
  public void onReadAllStatusFinished(ReadAllStatusResult status) {

  }

  /**
   * Not used on this screen.
   */
  @Override
  public void onSingleResultFinished(SingleActionResult result) {

  }

  /**
   * Not used on this screen.
   */
  @Override
  public void onGroupResultFinished(GroupActionResult result) {

  }

  @Override
  public void onReadCrontabAbleFinished(ReadCrontabAbleResult result) {
    Log.d("----onReadCrontabAbleFinished----", "");
    // From here on, a delete writes back the flags the device reported rather than those from the
    // extras.
    mCrontabStatus = result.getStatus();
    mCrontabAdapter.setCrontabStatus(mCrontabStatus);
    mCrontabAdapter.notifyDataSetChanged();
    // Closes the indicator left open by fetchCrontabStatus on success.
    mLoading.done();
  }

  @Override
  public void onReadCrontabResultFinished(ReadCrontabResult result) {
    // Replies for other positions leave the list untouched; with mPosition 2, a reply for position
    // 0 is ignored.
    if (result.getPosition() == mPosition) {
      mCrontabAdapter.update(result);
      mCrontabAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onError() {
    // Unlike onTimeout, no message is shown.
    mLoading.done();
  }

  @Override
  public void onTimeout() {
    mLoading.done();
    Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_LONG).show();
  }

  @Override
  protected void back() {
    // Reports RESULT_OK to the caller on every back press.
    setResult(Activity.RESULT_OK, null);
    super.back();
  }
}
