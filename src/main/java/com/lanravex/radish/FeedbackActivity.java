/*
 * Collects a feedback category and text, then sends them with `SubmitFeedbackTask` while a loading
 * indicator is shown. The radio listener keeps `mSelectedType` as the checked button's position
 * plus one, so 0 means that no category is chosen. `submitFeedback` rejects a missing category or
 * empty text with a toast before building the `FeedbackInfo`.
 */
package com.lanravex.radish;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lanravex.entity.FeedbackInfo;
import com.lanravex.task.SubmitFeedbackTask;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskAdapter;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;

public class FeedbackActivity extends BaseActivity {
	
	/**
	 * 0 until a category radio is checked; otherwise it is the 1-based position of that radio
	 * within the group.
	 */
	private int mSelectedType = 0;
	private EditText mContentView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		mLoading.init();
		
		mContentView = (EditText) findViewById(R.id.content);
		
		RadioGroup type = (RadioGroup) findViewById(R.id.type);
		type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				// Stores the checked button's position in the group plus one. A cleared group
				// reports -1, which maps back to 0.
				mSelectedType = group.indexOfChild(group.findViewById(id)) + 1;
			}
		});
	}
	
	/**
	 * Checks run in order: category first, then the trimmed content. Each failure shows a toast
	 * and stops without starting the task.
	 */
	public void submitFeedback(View view) {
		if (mSelectedType == 0) {
			Toast.makeText(this, "请选择类别！", Toast.LENGTH_LONG).show();
			return;
		}
		
		String content = mContentView.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, "请输入反馈内容！", Toast.LENGTH_LONG).show();
			return;
		}
		
		FeedbackInfo info = new FeedbackInfo();
		info.setType(mSelectedType);
		info.setContent(content);
		
		SubmitFeedbackTask task = new SubmitFeedbackTask(this);
		TaskParams params = new TaskParams();
		params.put("data", info);
		task.setListener(new TaskAdapter() {
			@Override
			public void onPreExecute(GenericTask task) {
				super.onPreExecute(task);
				
				mLoading.start("正在提交...");
			}
			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				super.onPostExecute(task, result);
				
				SubmitFeedbackTask myTask = (SubmitFeedbackTask) task;
				// On success the screen closes. On failure the task's error message is shown and
				// the form stays open so the user can try again.
				if (result == TaskResult.OK) {
					Toast.makeText(FeedbackActivity.this, "建议反馈成功！", Toast.LENGTH_LONG).show();
					FeedbackActivity.this.finish();
				} else {
					Toast.makeText(FeedbackActivity.this, myTask.getErrorMessage(), 
							Toast.LENGTH_LONG).show();
				}
				
				// Runs for both outcomes, so the indicator started in `onPreExecute` is always
				// dismissed.
				mLoading.done();
			}
		});
		task.execute(params);
	}
	
}
