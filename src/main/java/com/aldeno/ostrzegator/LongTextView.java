package com.aldeno.ostrzegator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Shows a text too long for a TextView, such as the log, as a list with one row per line, so
 * getCount() is the line count.
 */
public class LongTextView extends ListView {

	public LongTextView(Context context) {
		super(context);
	}

	public LongTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setText(String text) {
		setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, text.split("\n")));
	}
}
