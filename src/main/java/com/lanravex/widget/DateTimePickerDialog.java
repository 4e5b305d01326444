/*
 * Shows an alert dialog whose view, inflated from a layout, holds a date picker and a time picker,
 * with confirm and cancel buttons that share one click handler. On confirm the handler reads both
 * pickers, formats them into a text value and passes it to the listener given to setListener, if
 * one is set. Either button then closes the dialog. The listener only has to be set before confirm
 * is tapped.
 */
package com.lanravex.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lanravex.radish.R;

/**
 * 日期时间选择对话框，确定后以 "年-月-日 时:分" 字符串回调给监听器
 */
public class DateTimePickerDialog extends AlertDialog
{
	private DatePicker datepicker;
	private TimePicker timepicker;

	private DateTimePickerDialogListener mListener;

	public DateTimePickerDialog(Context context)
	{
		super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.view_datetimepiker, null);

        setView(dialogView);
        setTitle("选择日期时间");

        setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                new OnButtonClicked());
        setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new OnButtonClicked());

		// The pickers are found in the inflated view and kept in fields because the click handler
		// reads them only when a button is tapped.
		datepicker = (DatePicker) dialogView.findViewById(R.id.datepicker);
		timepicker = (TimePicker) dialogView.findViewById(R.id.timepicker);
	}

	public void setListener(DateTimePickerDialogListener mListener)
	{
		this.mListener = mListener;
	}

	private class OnButtonClicked implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which) {
			// The %d format does no zero padding. For example, a month index of 2 becomes "3", and
			// a minute of 7 prints as "7", not "07".
			case DialogInterface.BUTTON_POSITIVE:// 确定按钮
				// DatePicker 的月份从 0 开始
				String datetime = String.format("%d-%d-%d %d:%d", datepicker.getYear(), datepicker.getMonth() + 1, 
						datepicker.getDayOfMonth(), timepicker.getCurrentHour(), timepicker.getCurrentMinute());
				// With no listener, the chosen value is dropped, but the dialog still closes.
				if (mListener != null) {
					mListener.onDatetimeSet(datetime);
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:// 取消按钮
				break;
			default:
				break;
			}
			// Reached for every button, including cancel and any other value of which.
			dismiss();
		}
	}

	public interface DateTimePickerDialogListener
	{
		public void onDatetimeSet(String datetime);
	}
}
