/*
 * Shows a date label between messages. createView inflates the separator layout with the
 * application context and sets the text from the date field, which the caller fills. The row takes
 * no part in sending, parsing or broadcasts.
 */
package com.misator.android.message;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.misator.android.WttApp;

import mobi.zeeya.android.R;

public class DateSeparatorMessage extends Message {
	public String date;
	
	public DateSeparatorMessage(FragmentActivity activity) {
		super(activity);
	}

	@Override
	public View createView() {
		View view = LayoutInflater.from(WttApp.getInstance().getApplicationContext()).inflate(
				R.layout.inc_message_date_separator, null, false);
		
		TextView date = (TextView)view.findViewById(R.id.datetext);
		date.setText(this.date);
		
		return view;
	}

}
