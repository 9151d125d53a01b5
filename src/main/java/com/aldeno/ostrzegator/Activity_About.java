package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Activity_About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so that it is in effect when the window and
		// layout are built.
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		Settings.ensureLanguageLoaded(this);

		TextView tv = findViewById(R.id.About_version);
		tv.setText(Tools.fromHtml("Wersja: <b>" + Const.APP_VERSION + "</b>"));

		tv = findViewById(R.id.About_android);
		tv.setText(Tools.fromHtml("Android: <b>" + Build.VERSION.RELEASE + "</b>"));

		tv = findViewById(R.id.About_contact);
		tv.setText(Tools.fromHtml("<a href=\"mailto:kontakt@mail.example\">kontakt@mail.example</a>"));
		// LinkMovementMethod makes the mailto anchor respond to taps; without it the link is drawn
		// but does nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		tv = findViewById(R.id.About_contactPhone);
		tv.setText(Tools.fromHtml("<a href=\"tel:+48555010000\">+48 555 010 000</a>"));
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		tv = findViewById(R.id.About_rodoLocal);
		tv.setText(Tools.fromHtml("<u>" + getString(R.string.Ochrona_danych_osobowych) + "</u>"));

		tv = findViewById(R.id.About_recommend);
		tv.setText(Tools.fromHtml("<u>Poleć aplikację znajomym</u>"));

		tv = findViewById(R.id.About_copyright);
		String year   = new SimpleDateFormat("yyyy").format(new Date());
		tv.setText(Tools.fromHtml(getString(R.string.Copyright, year)));
	}


	public void onBackClick(View v)
	{
		finish();
	}

	public void onRodoClick(View v)
	{
		startActivity(new Intent(this, Activity_Rodo.class));
	}

	public void onRecommendClick(View v)
	{
		// A plain-text ACTION_SEND intent carries the recommendation text and subject, and
		// createChooser lets the user pick the app that sends it.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		String shareBody = getString(R.string.Polecenie_aplikacji);

		sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

		String title = getString(R.string.tytuł);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.Poleć_aplikację_znajomym)));
	}
}
