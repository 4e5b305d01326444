/*
 * Shows the control units of the currently selected device in a grid and lets the user switch one
 * unit, open or close all of them, run stored scenes, and edit, schedule or delete units through
 * popup menus. onCreate loads units and scenes from the local database, registers the activity as
 * the protocol manager's event listener and connects; once connected it reads all unit status and
 * the crontab flags. Commands run as tasks whose replies come back through the EventListener
 * callbacks, which update the adapter, close the loading indicator and set mIdle. mIdle and mPause
 * together gate the periodic status refresh so it never overlaps a pending request or runs in the
 * background.
 */
package com.lanravex.radish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravex.MyApplication;
import com.lanravex.adapter.ControlUnitAdapter;
import com.lanravex.database.Device;
import com.lanravex.database.Scene;
import com.lanravex.entity.ControlUnitInfo;
import com.lanravex.entity.SceneInfo;
import com.lanravex.protocol.EventListener;
import com.lanravex.protocol.Factory;
import com.lanravex.protocol.command.GroupActionResult;
import com.lanravex.protocol.command.ReadAllStatusResult;
import com.lanravex.protocol.command.ReadClockResult;
import com.lanravex.protocol.command.ReadCrontabAbleResult;
import com.lanravex.protocol.command.ReadCrontabResult;
import com.lanravex.protocol.command.SingleActionResult;
import com.lanravex.protocol.command.WriteClockResult;
import com.lanravex.task.ConnectDeviceTask;
import com.lanravex.task.ExecGroupActionTask;
import com.lanravex.task.ExecSingleActionTask;
import com.lanravex.task.ReadAllStatusTask;
import com.lanravex.task.ReadCrontabStatusTask;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskAdapter;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ControlUnitActivity extends BaseActivity implements EventListener {
	
	private GridView mGridView;
	private ControlUnitAdapter mGridAdapter;
	/**
	 * Unit from the last long press; the edit, crontab and remove menu actions act on it.
	 */
	private ControlUnitInfo mCurrentCU = null;
	/**
	 * Null until ConnectDeviceTask succeeds; each later task and disconnectHost in onDestroy use
	 * it.
	 */
	private String mConnectionId = null;
	/**
	 * One window shared by the unit menu and the scene menu, created on first show; its content
	 * view is swapped on each show.
	 */
	private PopupWindow mPopupWindow;
	/**
	 * Grid index of the last long-pressed item, -1 before any long press; passed as "position" to
	 * the edit and crontab screens.
	 */
	private int mPosition = -1;
	/**
	 * Sixteen crontab flags indexed by unit position, seeded from the database in onCreate and
	 * replaced by onReadCrontabAbleFinished.
	 */
	private boolean[] mCrontabStatus = null;
	View mSceneView = null;
	/**
	 * Bound in onCreate to the ids scene0 to scene5 of the scene popup; a null tag marks a slot
	 * with no scene.
	 */
	Button[] mSceneButtons = new Button[6];
	ArrayList<SceneInfo> mScenes = null;
	/**
	 * Runs mTimerTask on its own thread; cancelled in onDestroy.
	 */
	Timer mTimer = new Timer();
	/**
	 * True between onPause and onResume, so timer ticks are skipped while the activity is in the
	 * background.
	 */
	boolean mPause = false;
	/**
	 * True only while a timer-driven fetchAllStatus starts, so that read shows no loading
	 * indicator.
	 */
	boolean mAutoRefresh = false;
	/**
	 * False while a request is outstanding: the status and action tasks clear it in onPreExecute,
	 * and the result callbacks, onError and onTimeout set it. It starts false, so the timer does
	 * nothing until the first reply.
	 */
	boolean mIdle = false;
	
	// Periodically triggers a status refresh while idle and in the foreground
	private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
        	// Runs on the timer thread; a tick that finds a request in flight is dropped, not
        	// queued.
        	if(!mIdle) {
        		return;
        	}
        	if(mPause) return;
        	
            // Handed to mTimerHandler, which was created with the activity, so the task starts on
            // that handler's thread rather than the timer thread.
            Message msg = new Message();
            msg.what = 1;
        	mTimerHandler.sendMessage(msg);
        }
    };
	
	private Handler mTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what) {
        	case 1:
        		mAutoRefresh = true;
        		fetchAllStatus();
        		// Read in onPreExecute, which has run by now; reads the user starts show it again.
        		mAutoRefresh = false;
        		break;
        	}
            super.handleMessage(msg);
        }
    };
    
    private OnClickListener mSceneButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// refresh sets the tag to a SceneInfo; an empty slot opens EditSceneActivity to create
			// a scene instead.
			Object tag = v.getTag();
			if(tag != null) {
				SceneInfo scene = (SceneInfo)tag;
				// Action 1 opens just the positions the scene lists, as a single group command.
				doAction(1, scene.getOpenPositions());
			} else {
				Intent intent = new Intent(ControlUnitActivity.this, EditSceneActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("device_id", MyApplication.getInstance().getCurrentDevice().getId());
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
			mPopupWindow.dismiss();
		}
	};
	
    private OnLongClickListener mSceneButtonLongClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			// Long press edits: the scene is passed when the slot has one, otherwise this acts
			// like creating a new scene.
			Intent intent = new Intent(ControlUnitActivity.this, EditSceneActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("device_id", MyApplication.getInstance().getCurrentDevice().getId());
			Object tag = v.getTag();
			if(tag != null) {
				SceneInfo scene = (SceneInfo)tag;
				bundle.putSerializable("scene", scene);
			}
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			mPopupWindow.dismiss();
			// Consumed, so the press does not also run the scene as a click.
			return true;
		}
	};
    
    private OnItemClickListener mListItemClickListener = new OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Toggles one unit: the action sent is the inverse of its current status. The delay
			// applies only when mode is above 0, e.g. mode 1 with delay 5 sends 5, mode 0 sends 0.
			mGridAdapter.setSelectedItem(position);
			ExecSingleActionTask task = new ExecSingleActionTask(ControlUnitActivity.this);
			task.setListener(new TaskAdapter() {
				@Override
				public void onPreExecute(GenericTask task)
				{
					super.onPreExecute(task);
					mIdle = false;
					// Stays visible until onSingleResultFinished, onError or onTimeout calls done.
					mLoading.start(getString(R.string.handling));
				}
				@Override
				public void onPostExecute(GenericTask task, TaskResult result) {
					super.onPostExecute(task, result);
					ExecSingleActionTask myTask = (ExecSingleActionTask)task;
					if(result != TaskResult.OK) {
						Toast.makeText(ControlUnitActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
			TaskParams params = new TaskParams();
			params.put("connection_id", mConnectionId);
			params.put("action", !mGridAdapter.getItemStatus(position));
			// The grid index is sent as the position.
			params.put("position", position);
			params.put("delay", mGridAdapter.getItem(position).getMode()>0?mGridAdapter.getItem(position).getDelay():0);
			params.put("password", "");
			task.execute(params);
		}
    	
    };
    private OnItemLongClickListener mListItemLongClickListener = new OnItemLongClickListener()
    {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			mGridAdapter.setSelectedItem(position);
			// Invalidation redraws the grid so the selection highlight shows.
			mGridAdapter.notifyDataSetInvalidated();
			mCurrentCU = mGridAdapter.getItem(position);
			mPosition = position;
			showPopMenu();
			// Consumed, so the press does not also switch the unit as a click.
			return true;
		}
    };
    
    private OnClickListener mCancelMenuClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
		}
	};
	
	private OnClickListener mMenuClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Edit, crontab and remove all use mCurrentCU and mPosition from the long press that
			// opened this menu.
			switch(v.getId()) {
			case R.id.menuEdit:
				Intent intent = new Intent(ControlUnitActivity.this, EditControllUnitActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("position", mPosition);
				bundle.putSerializable("device", MyApplication.getInstance().getCurrentDevice());
				bundle.putSerializable("control_unit", mCurrentCU);
				intent.putExtras(bundle);
				// Request codes 100 and 101 are not told apart; onActivityResult reloads on any
				// RESULT_OK.
				startActivityForResult(intent, 100);
				break;
			case R.id.menuCrontab:
				Intent crontab_intent = new Intent(ControlUnitActivity.this, CrontabActivity.class);
				Bundle crontab_bundle = new Bundle();
				crontab_bundle.putInt("device_id", MyApplication.getInstance().getCurrentDevice().getId());
				crontab_bundle.putInt("cu_id", mCurrentCU.getId());
				crontab_bundle.putInt("position", mPosition);
				crontab_bundle.putString("connection_id", mConnectionId);
				crontab_bundle.putBooleanArray("crontab_status", mCrontabStatus);
				crontab_intent.putExtras(crontab_bundle);
				startActivityForResult(crontab_intent, 101);
				break;
			case R.id.menuRemove:
				removeCU();
				break;
			}
			mPopupWindow.dismiss();
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_unit);
        mLoading.init();
        
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(MyApplication.getInstance().getCurrentDevice().getName());
        
        Device db = new Device(this);
        ArrayList<ControlUnitInfo> cu_list = db.fetchCUs(MyApplication.getInstance().getCurrentDevice().getId());
        // Sixteen slots match the unit limit in addCU; a stored position outside 0 to 15 would
        // throw ArrayIndexOutOfBoundsException here.
        mCrontabStatus = new boolean[16];
        for(int index=0; index<cu_list.size(); ++index) {
        	ControlUnitInfo cu = cu_list.get(index);
        	mCrontabStatus[cu.getPosition()] = cu.getHaveCrontab();
        }
        mGridView = (GridView) findViewById(R.id.gridView);
        mGridAdapter = new ControlUnitAdapter(this, cu_list);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(mListItemClickListener);
        mGridView.setOnItemLongClickListener(mListItemLongClickListener);
        // Inflated once and reused; refresh fills in its buttons.
        mSceneView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scene_popup_menu,null);
        for(int index=0; index<mSceneButtons.length; ++index) {
        	String resourceName = String.format("scene%d", index);
        	// Ids are looked up by name, so the layout must define scene0 through scene5 or
        	// findViewById returns null.
        	int resId = getResources().getIdentifier(resourceName, "id", getPackageName());
        	mSceneButtons[index] = (Button)mSceneView.findViewById(resId);
        	mSceneButtons[index].setFocusable(true);
        	mSceneButtons[index].setClickable(true); 
        	mSceneButtons[index].setOnClickListener(mSceneButtonClickListener);
        	mSceneButtons[index].setOnLongClickListener(mSceneButtonLongClickListener);
        }
        Button cancelMenuButton = (Button) mSceneView.findViewById(R.id.menuCancel);
        cancelMenuButton.setOnClickListener(mCancelMenuClickListener);
        // Registered before connecting so the replies to the tasks started below come to this
        // activity.
        Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode()).setEventListener(this);
        connect();
        // mIdle is still false, so this only loads database data; the status read starts after the
        // connection succeeds.
        refresh(null);
        // Interval in milliseconds; e.g. 3000 gives a first tick after 3 s, then one every 3 s,
        // while 1000 or less turns auto-refresh off.
        if(MyApplication.getInstance().getRealTimeInterval() > 1000) {
        	mTimer.schedule(mTimerTask, MyApplication.getInstance().getRealTimeInterval(), MyApplication.getInstance().getRealTimeInterval());
        }
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Registering again on each resume points the manager's callbacks back at this activity.
    	Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode()).setEventListener(this);
        mPause = false;
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
        mPause = true;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops further ticks before the connection is released.
        mTimer.cancel();
        Factory.getManager(MyApplication.getInstance().getCurrentDevice().getMode()).disconnectHost(mConnectionId);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	// Any request code with RESULT_OK reloads units and scenes from the database.
    	if(resultCode == RESULT_OK) {
    		refresh(null); 
    	}
	}
    
    public void addCU(View view) {
		// Sixteen units per device, the size of the position arrays.
		if(mGridAdapter.getCount() >= 16) {
			Toast.makeText(this, getString(R.string.cu_count_limit), Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, EditControllUnitActivity.class);
			Bundle bundle = new Bundle();
			// The new unit takes the lowest position that no unit holds.
			boolean[] taken = new boolean[16];
			for (int i = 0; i < mGridAdapter.getCount(); i++) {
				taken[mGridAdapter.getItem(i).getPosition()] = true;
			}
			// E.g. units at 0, 1 and 3 give position 2. Fewer than 16 units mark fewer than 16
			// slots, so the loop stops inside the array.
			int position = 0;
			while (taken[position]) {
				position++;
			}
			bundle.putInt("position", position);
	        bundle.putInt("device_id", MyApplication.getInstance().getCurrentDevice().getId());
	        bundle.putString("device_name", MyApplication.getInstance().getCurrentDevice().getName());
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
    }
	
	/**
	 * Builds a fresh menu view on each call but reuses the one popup window.
	 */
	private void showPopMenu() {
		View menuView = View.inflate(getApplicationContext(), R.layout.cu_popup_menu, null);
		
		Button menuEdit = (Button) menuView.findViewById(R.id.menuEdit);
		Button menuTask = (Button) menuView.findViewById(R.id.menuCrontab);
		Button menuRemove = (Button) menuView.findViewById(R.id.menuRemove);
		Button menuCancel = (Button) menuView.findViewById(R.id.menuCancel);
		
		menuEdit.setOnClickListener(mMenuClickListener);
		menuTask.setOnClickListener(mMenuClickListener);
		menuRemove.setOnClickListener(mMenuClickListener);
		menuCancel.setOnClickListener(mCancelMenuClickListener);

		LinearLayout menuLayout = (LinearLayout) menuView.findViewById(R.id.menuLayout);
		menuLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in));
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(this);
			mPopupWindow.setWidth(LayoutParams.FILL_PARENT);
			mPopupWindow.setHeight(LayoutParams.FILL_PARENT);
			// A background drawable with outside touch enabled lets a touch outside the menu
			// dismiss the window.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
		}
		mPopupWindow.setContentView(menuView);
		// Fills the screen anchored at the bottom; the slide-in animation runs on the inner
		// layout.
		mPopupWindow.showAtLocation(mGridView, Gravity.BOTTOM, 0, 0);
		mPopupWindow.update();
	}
	
	private void removeCU() {
		// Nothing changes unless the user confirms; the negative button only closes the dialog.
		new AlertDialog.Builder(this)
		.setMessage(String.format(getString(R.string.delete_confirm), mCurrentCU.getName()))
		.setNegativeButton(getString(R.string.cancel), new
				DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Device db = new Device(ControlUnitActivity.this);
				// After deletion the grid is reloaded from the database for the unit's device;
				// unit status is not read again.
				db.removeCU(mCurrentCU.getId());
				ArrayList<ControlUnitInfo> cu_list = db.fetchCUs(mCurrentCU.getDeviceId());
				mGridAdapter.setData(cu_list);
				mGridAdapter.notifyDataSetChanged();
			}
		})
		.show();
	}
    
    /**
     * On failure the error is shown and the activity finishes; on success the connection id is
     * stored and both reads start.
     */
    private void connect() {
    	ConnectDeviceTask task = new ConnectDeviceTask(this);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
				mLoading.start(getString(R.string.connect_device));
			}
			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				super.onPostExecute(task, result);
				ConnectDeviceTask myTask = (ConnectDeviceTask)task;
				if(result != TaskResult.OK) {
					Toast.makeText(ControlUnitActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
					ControlUnitActivity.this.finish();
				} else {
					mConnectionId = myTask.getConnectionId();
					// Both reads start back to back, each with its own task and listener.
					fetchAllStatus();
					fetchCrontabStatus();
				}
			}
		});
		
		TaskParams params = new TaskParams();
		// Connection settings all come from the current device.
		params.put("mode", MyApplication.getInstance().getCurrentDevice().getMode());
		params.put("host", MyApplication.getInstance().getCurrentDevice().getHost());
		params.put("port", MyApplication.getInstance().getCurrentDevice().getPort());
		params.put("local_port", MyApplication.getInstance().getCurrentDevice().getLocalPort());
		params.put("password", MyApplication.getInstance().getCurrentDevice().getPassword());
		task.execute(params);
    }
    
    /**
     * Status replies go to onReadAllStatusFinished; on failure the indicator is closed here with a
     * toast.
     */
    private void fetchAllStatus() {
    	ReadAllStatusTask task = new ReadAllStatusTask(this);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
				mIdle = false;
				// Timer refreshes stay silent; refreshes the user starts show the indicator.
				if(!mAutoRefresh) {
					mLoading.start(getString(R.string.status_loading));
				}
			}
			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				super.onPostExecute(task, result);
				ReadAllStatusTask myTask = (ReadAllStatusTask)task;
				if(result != TaskResult.OK) {
					Toast.makeText(ControlUnitActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
					mLoading.done();
				}
			}
		});
		
		TaskParams params = new TaskParams();
		params.put("connection_id", mConnectionId);
		task.execute(params);
    }
    
    /**
     * Reads which units have a crontab; a failed task only shows a toast.
     */
    public void fetchCrontabStatus() {
    	ReadCrontabStatusTask task = new ReadCrontabStatusTask(this);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
				mIdle = false;
				mLoading.start(getString(R.string.status_loading));
			}
			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				super.onPostExecute(task, result);
				ReadCrontabStatusTask myTask = (ReadCrontabStatusTask)task;
				if(result != TaskResult.OK) {
					Toast.makeText(ControlUnitActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		TaskParams params = new TaskParams();
		params.put("connection_id", mConnectionId);
		params.put("password", "");
		task.execute(params);
    }
    
    /**
     * Reloads units and scenes from the database, then re-reads status only when idle so it does
     * not overlap a pending request.
     */
    public void refresh(View view) {
    	Device db = new Device(this);
    	ArrayList<ControlUnitInfo> cu_list = db.fetchCUs(MyApplication.getInstance().getCurrentDevice().getId());
		mGridAdapter.setData(cu_list);
		mGridAdapter.notifyDataSetChanged();
		
		Scene scene_db = new Scene(this);
		mScenes = scene_db.fetchList(MyApplication.getInstance().getCurrentDevice().getId());
		// At most six scenes are shown; buttons past the scene count keep whatever text and tag
		// they had before.
		for(int i=0; i<mScenes.size() && i<mSceneButtons.length; ++i) {
			SceneInfo scene = mScenes.get(i);
			// The icon number is padded to two digits, e.g. icon 3 gives scene_03.
			String imageName = String.format("scene_%02d", scene.getIcon());
			int resId = getResources().getIdentifier(imageName, "drawable", getPackageName());
			Drawable drawable = getResources().getDrawable(resId);
			mSceneButtons[i].setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			mSceneButtons[i].setText(scene.getName());
			mSceneButtons[i].setTag(scene);
		}
		
		if(mIdle) {
			fetchAllStatus();
		}
    }
    
    public void scene(View view) {
    	// Reuses the shared popup window with the scene view as its content.
    	RelativeLayout menuLayout = (RelativeLayout) mSceneView;
		menuLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in));
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(this);
			mPopupWindow.setWidth(LayoutParams.FILL_PARENT);
			mPopupWindow.setHeight(LayoutParams.FILL_PARENT);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
		}
		mPopupWindow.setContentView(mSceneView);
		mPopupWindow.showAtLocation(mGridView, Gravity.BOTTOM, 0, 0);
		mPopupWindow.update();
    }
    
    /**
     * The open button sends 1; any other view sends 0 (close), applied to every position in the
     * grid.
     */
    public void action(View view) {
    	int id = view.getId();
    	int action;
    	if(id == R.id.open_button) {
    		action = 1;
    	} else {
    		action = 0;
    	}
    	doAction(action, mGridAdapter.getAllPositions());
    }
    
    /**
     * Group command with no delay; replies arrive in onGroupResultFinished.
     */
    private void doAction(int action, Integer[] positions) {
    	ExecGroupActionTask task = new ExecGroupActionTask(this);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
				mIdle = false;
				mLoading.start(getString(R.string.handling));
			}
			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				super.onPostExecute(task, result);
				ExecGroupActionTask myTask = (ExecGroupActionTask)task;
				if(result != TaskResult.OK) {
					Toast.makeText(ControlUnitActivity.this, myTask.getErrorMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		TaskParams params = new TaskParams();
		params.put("connection_id", mConnectionId);
		params.put("action", action);
		params.put("positions", positions);
		params.put("delay", 0);
		params.put("password", "");
		task.execute(params);
    }
	
	@Override
	public void onReadClockFinished(ReadClockResult result) {
		// Only marks the activity idle again.
		mIdle = true;
	}

	@Override
	public void onWriteClockFinished(WriteClockResult result) {
		
	}

	@Override
	public void onReadCrontabAbleFinished(ReadCrontabAbleResult result) {
		// Replaces the flags passed on to CrontabActivity and updates the grid icons.
		mCrontabStatus = result.getStatus();
		mGridAdapter.update(result);
		mGridAdapter.notifyDataSetChanged();		
		mLoading.done();
		mIdle = true;
	}

	@Override
	public void onReadAllStatusFinished(ReadAllStatusResult status) {
		// Outputs replace the displayed status of all units at once.
		mGridAdapter.setStatus(status.getControlUnitOutputs());
		mGridAdapter.notifyDataSetChanged();
		mLoading.done();
		mIdle = true;
	}
	
	@Override
	public void onSingleResultFinished(SingleActionResult result) {
		if(MyApplication.getInstance().getVibrate()) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrator pattern: wait 100 ms, vibrate 400 ms; -1 plays it once without repeating.
			long[] pattern = { 100, 400};
			vibrator.vibrate(pattern, -1);
		}
		// The reply carries the status to show after the command.
		mGridAdapter.setStatus(result.getStatus());
		mGridAdapter.notifyDataSetChanged();
		mIdle = true;
		mLoading.done();
		
	}

	@Override
	public void onGroupResultFinished(GroupActionResult result) {
		if(MyApplication.getInstance().getVibrate()) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = { 100, 400};
			vibrator.vibrate(pattern, -1);
		}
		mGridAdapter.setStatus(result.getStatus());
		mGridAdapter.notifyDataSetChanged();
		mIdle = true;
		mLoading.done();		
	}

	@Override
	public void onReadCrontabResultFinished(ReadCrontabResult result) {
		
	}

	@Override
	public void onError() {
		// Closes the indicator and allows the next refresh without a message; onTimeout does the
		// same with a toast.
		mLoading.done();
		mIdle = true;
	}

	@Override
	public void onTimeout() {
		mLoading.done();
		Toast.makeText(this, getString(R.string.timeout), Toast.LENGTH_LONG).show();
		mIdle = true;
	}
}
