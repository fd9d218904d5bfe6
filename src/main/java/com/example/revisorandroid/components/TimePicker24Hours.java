package com.example.revisorandroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/** A TimePicker that shows the 24-hour clock. */
public class TimePicker24Hours extends TimePicker {

	public TimePicker24Hours(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIs24HourView(true);
	}
}
