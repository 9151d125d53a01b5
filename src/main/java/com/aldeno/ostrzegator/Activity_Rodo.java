/*
 * Shows the privacy notice, read as HTML from a raw resource and rendered into one text view, on a
 * themed screen that its back button closes.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * The privacy notice, opened from Activity_About.
 */
public class Activity_Rodo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, so the inflated views
		// take its colours.
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rodo);

		TextView tv = findViewById(R.id.Rodo_Text);
		tv.setText(Tools.fromHtml(Tools.getStringResource(this, R.raw.rodo)));
		// makes the links in the notice tappable
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void onBackClick(View view) {
		finish();
	}
}
