/*
 * Shows one message, passed as a pipe-separated string in the "message" extra. It fills the
 * header, category, times, text fields, up to five contacts and the detected-places line. If the
 * body is cropped, the full body is downloaded asynchronously and appended to
 * repository/messagesUpdates under a file lock. Trailing [url] image tags are then stripped from
 * the body and loaded into image views. If the body is not cropped, the images are extracted at
 * once. Delete, map, filter and share actions are offered. finish always returns RESULT_OK with
 * the upgraded body, the filterChanged and messageDeleted flags and the message id, so the caller
 * can update its own list.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

public class Activity_Message extends Activity implements TaskRunner.TaskFinishedListener<String> {

	/**
	 * Request code for Activity_Filter, checked in onActivityResult.
	 */
	private static final int ACTIVITY_RESULT_FILTER = 1;

	private boolean bodyUpgraded;
	private Message message;
	private boolean messageDeleted;
	private boolean filterChanged;

	private final TaskRunner<String> taskRunner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Tools.setTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message);

		Intent intent = getIntent();
		String messageStr = intent.getStringExtra("message");

		String placesDetectedStr = intent.getStringExtra("placesDetected");

		message = new Message();
		// The pipe is escaped because split takes a regex.
		message.parse(this, messageStr.split("\\|"), false);

		bodyUpgraded = false;
		messageDeleted = false;
		filterChanged = false;

		// A local repository is loaded only to look up the message's category.
		Repository repository = new Repository();
		repository.loadFromFiles(this, false, true, false, true);
		Category category = repository.getCategoryById(message.categoryId);

		setSubtitle();

		Settings.ensureLanguageLoaded(this);

		// A null category passes an empty string.
		Tools.setTextOrGone((TextView) findViewById(R.id.Message_category), category == null ? "" : category.getName());
		Tools.setTextOrGone((TextView) findViewById(R.id.Message_timeStart), message.getTimeStartStrUser(this));

		String timeExpiryStr = message.getTimeExpiresStrUser(this,false);

		// The label text depends on whether an expiry time exists.
		if (timeExpiryStr.length() > 0)
		{
			((TextView) findViewById(R.id.Message_timeStartLabel)).setText(R.string.data_publikacji_od_);
		}
		else
		{
			((TextView) findViewById(R.id.Message_timeStartLabel)).setText(R.string.data_publikacji_);
		}

		Tools.setTextOrGone(findViewById(R.id.Message_timeExpiresLayout), (TextView) findViewById(R.id.Message_timeExpires), timeExpiryStr);

		Tools.setTextOrGone((TextView) findViewById(R.id.Message_title), message.title);
		Tools.setTextOrGone((TextView) findViewById(R.id.Message_subtitle), message.subtitle);
		Tools.setTextOrGone((TextView) findViewById(R.id.Message_placeName), message.placeName);

		// The address line is hidden when it only repeats placeName.
		if (message.placeName.equals(message.address)) {
			findViewById(R.id.Message_address).setVisibility(View.GONE);
		} else {
			Tools.setTextOrGone((TextView) findViewById(R.id.Message_address), message.address);
		}

		// Runs of blank lines, even with spaces in them, collapse to one blank line. For example,
		// "a\n \n\n b" becomes "a\n\n b".
		Tools.setTextOrGone((TextView) findViewById(R.id.Message_body), message.body.replaceAll("\\n\\s*\\n", "\n\n"));

		Tools.setTextOrGone((TextView) findViewById(R.id.Message_advice), message.advice);
		Tools.setTextOrGone((TextView) findViewById(R.id.Message_signature), message.signature);

		((TextView) findViewById(R.id.Message_placesDetected)).setText(getPlacesDetected(placesDetectedStr));

		if (message.contactsCnt == 0) {
			findViewById(R.id.Message_contactsLayout).setVisibility(View.GONE);
		} else {

			// There are only five contact views, so contacts beyond the fifth are not shown.
			int contactIds[] = new int[]{R.id.Message_contacts0, R.id.Message_contacts1, R.id.Message_contacts2, R.id.Message_contacts3, R.id.Message_contacts4};

			findViewById(R.id.Message_contactsLayout).setVisibility(View.VISIBLE);

			for (int idx = 0; idx < message.contactsCnt && idx < contactIds.length; idx++) {

				TextView tv = (TextView) findViewById(contactIds[idx]);

				String contactStr = message.contacts[idx].typ + ": " + message.contacts[idx].contact;

				tv.setVisibility(View.VISIBLE);
				if (message.contacts[idx].typ.equals("tel") || message.contacts[idx].typ.equals("phone")) {
					// The auto-link mask is cleared before setText, so only the phone pattern
					// added by Linkify below makes links.
					tv.setAutoLinkMask(0);
					tv.setText(contactStr);
					Linkify.addLinks(tv, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					tv.setAutoLinkMask(Linkify.ALL);
					tv.setText(contactStr);
				}
			}
		}

		if (message.bodyCropped) {

			taskRunner.executeAsync(Const.TASK_DOWNLOAD_FULL_BODY, new Downloader_FullBody(this, true, true, message.messageId), this, 0);

		} else {

			downloadImages();
		}
	}

	{
		taskRunner = new TaskRunner<>();
	}

	Spannable getPlacesDetected(String placesDetectedStr) {

		// The entries " *", " -" and " +" are markers. Any other entry is an escaped place name.
		String[] places = placesDetectedStr.split("\\|");
		StringBuilder sb = new StringBuilder();

		boolean first = true;
		boolean here = false;
		boolean history = false;

		for (String place : places) {

			if (!first) {
				sb.append("; ");
			}

			switch (place) {
				case " *":

					sb.append(getString(R.string.cała_planeta));
					break;

				case " -":

					sb.append(getString(R.string.miejsce_w_którym_byłaś));
					history = true;
					break;

				case " +":

					sb.append(getString(R.string.miejsce_w_którym_jesteś));
					here = true;
					break;

				default:

					sb.append(Tools.unescapeFcmStr(place));
					break;
			}

			first = false;
		}

		Spannable out = Spannable.Factory.getInstance().newSpannable(sb.toString());

		// ADD AN ICON
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Each step of OPT_FONT_SCALE adds 10 percent. Scale 2 gives 1.2, so at density 1 the 10
		// by 16 place icon becomes 12 by 19 pixels after truncation.
		float fontMult = 1 + Settings.getInt(this, Settings.OPT_FONT_SCALE) * 0.1f;

		// "here" takes precedence over "history". The icon is drawn as a span over the first
		// character of the text.
		if (here) {

			Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_place_full, null);
			if (icon != null) {

				icon.setBounds(0, 0, (int) (10 * fontMult * metrics.density), (int) (16 * fontMult * metrics.density));
				int color = Tools.getAttrColor(this, R.attr.colorTextSecondary);
				icon.setTint(color);
				out.setSpan(new ImageSpan(icon), 0, 1, 0);
			}
		} else if (history) {

			Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history_full, null);
			if (icon != null) {

				icon.setBounds(0, 0, (int) (17 * fontMult * metrics.density), (int) (16 * fontMult * metrics.density));
				int color = Tools.getAttrColor(this, R.attr.colorTextSecondary);
				icon.setTint(color);
				out.setSpan(new ImageSpan(icon), 0, 1, 0);
			}
		}

		return out;
	}

	void setSubtitle() {

		runOnUiThread(() -> {

			TextView tv = (TextView) findViewById(R.id.Message_HeaderSubtitle);
			String nrStr = Tools.l2sNice(message.messageId);
			tv.setText(Tools.fromHtml(getString(R.string.Komunikat_nr, nrStr)));
		});
	}

	void downloadImages() {

		// The views are listed last-first because tags are peeled from the end of the body.
		int imageViewIds[] = new int[]{R.id.Message_Image5, R.id.Message_Image4, R.id.Message_Image3, R.id.Message_Image2, R.id.Message_Image1}; // NOTE: REVERSE ORDER - FROM LAST.
		String body = message.body.trim();

		int imageCnt = 0;
		// Tags are peeled from the end. For "text [a] [b]", b goes to Image5, a goes to Image4,
		// and the body becomes "text".
		while (body.endsWith("]") == true) {

			int idxBracket = body.lastIndexOf("[");
			if (idxBracket == -1) {
				break;
			}

			String imageUrl = body.substring(idxBracket + 1, body.length() - 1);
			body = body.substring(0, idxBracket).trim();

			// Tags beyond five, or any tags when image loading is off, are still stripped and
			// counted.
			if (imageCnt < imageViewIds.length && Settings.getBool(this, Settings.OPT_LOAD_IMAGES)) {

				ImageView iv = (ImageView) findViewById(imageViewIds[imageCnt]);
				taskRunner.executeAsync(Const.TASK_DOWNLOAD_IMAGE, new Downloader_Image(this, imageUrl, iv), this, 0);
			}

			imageCnt++;
		}

		// The shown body is replaced only when at least one tag was removed.
		if (imageCnt > 0) {

			// This copy is effectively final, so the lambda may capture it.
			String finalBody = body;

			runOnUiThread(() -> {

				TextView tv = (TextView) findViewById(R.id.Message_body);
				tv.setText(finalBody);
			});
		}
	}

	@Override
	public void callback_onTaskFinished(int taskId, String result, Exception e) {

		if (taskId == Const.TASK_DOWNLOAD_FULL_BODY) {

			// On failure the cropped body stays on screen and bodyUpgraded stays false.
			if (e == null) {

				message.body = result;
				Tools.setTextOrGone((TextView) findViewById(R.id.Message_body), message.body);

				bodyUpgraded = true;

				// The lock named "fileRepository" serializes this append with other users of that
				// lock.
				Locks.lock(this, "fileRepository");
				try {
					// Each record is "F|id|body|" with the body escaped by escapeFcmStr, and it is
					// appended with append set to true.
					String line = "F|" + message.messageId + "|" + Tools.escapeFcmStr(message.body) + "|" + "\n";
					Tools.saveStringToFile(this, "repository/messagesUpdates", line, true);
				} finally {
					Locks.unlock(this, "fileRepository");
				}

				// The image extraction now runs on the full body that replaced the cropped one.
				downloadImages();
			}
		}
	}

	@Override
	public void finish() {

		// Return "fullBodyDownloaded" flag.
		Intent intent = new Intent();
		intent.putExtra("messageFullBodyDownloaded", bodyUpgraded);
		// The full body is added only when it was downloaded here.
		if (bodyUpgraded) intent.putExtra("fullBody", message.body);

		// Return "filterChanged" flag too.
		intent.putExtra("filterChanged", filterChanged);

		// Return "messageDeleted" flag too.
		intent.putExtra("messageDeleted", messageDeleted);
		intent.putExtra("messageId", message.messageId);

		setResult(RESULT_OK, intent);

		super.finish();
	}

	public void onBackClick(View v) {

		finish();
	}

	public void onDelClick(View v) {

		// The id is recorded in the messagesDeleted set before finish, which reports
		// messageDeleted to the caller.
		IdSet.add_atomic(this, "messagesDeleted", message.messageId);
		messageDeleted = true;

		Tools.toast(this, getString(R.string.Komunikat_usunięty), Toast.LENGTH_SHORT);

		finish();
	}

	public void onMapClick(View v) {

		Intent intent = new Intent(this, Activity_MessageMap.class);

		StringBuilder messageStr = new StringBuilder();
		// The message is serialized to a string for the map activity, in the same way as for the
		// filter activity below.
		message.appendToStringBuilder(messageStr);
		intent.putExtra("message", messageStr.toString());

		startActivity(intent);
	}

	public void onFilterClick(View v) {

		Intent intent = new Intent(this, Activity_Filter.class);

		StringBuilder messageStr = new StringBuilder();
		message.appendToStringBuilder(messageStr);
		intent.putExtra("message", messageStr.toString());

		startActivityForResult(intent, ACTIVITY_RESULT_FILTER);
	}

	public void onShareClick(View v) {

		message.shareToApp(this);
	}

	@Override
	protected synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_RESULT_FILTER) {

			if (resultCode == RESULT_OK) {

				// Only a positive change sets the flag, so an earlier change is never cleared by a
				// later unchanged result.
				if (data.getBooleanExtra("filterChanged", false)) {

					filterChanged = true;
				}
			}
		}
	}
}
