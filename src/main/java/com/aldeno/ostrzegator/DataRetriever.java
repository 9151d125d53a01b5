/*
 * Downloads the alert feed and single alert bodies on AsyncTask background threads; each HTTP
 * response is a zip archive whose first entry holds UTF-8 text. downloadDataFromServer starts
 * RetrieveFeedTask, which runs getMessagesFromServer: it builds the request from the selected
 * categories and the ids in the l_sent list, then hands the decoded text to
 * OstrzegatorApplication.parseFeed. It records the outcome and, on failure, schedules a retry
 * alarm. downloadBodyFromServer starts RetrieveBodyTask, which runs getBodyFromServer to split an
 * "innerId|body" reply and store the body. The static downloadInProgress flag stops a second feed
 * download from starting while one runs.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipInputStream;

class DataRetriever {
	/**
	 * Static, so the guard covers every DataRetriever instance; getMessagesFromServer sets it on
	 * the worker thread and always clears it in its finally block.
	 */
	private static boolean downloadInProgress=false;

	private class RetrieveFeedTask extends AsyncTask<String, Void, String> {

		private final Context context;

		RetrieveFeedTask(Context context) {
			this.context=context;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// The String arguments given to execute are ignored; the request is built entirely
			// from application state.
			getMessagesFromServer(context);
			return null;
		}
	}

	private class RetrieveBodyTask extends AsyncTask<Integer, Void, Void> {

		private final Context context;

		RetrieveBodyTask(Context context) {
			this.context=context;
		}

		@Override
		protected Void doInBackground(Integer... ids) {
			// Only ids[0] is used; downloadBodyFromServer always passes exactly one id.
			getBodyFromServer(ids[0], context);
			return null;
		}
	}

	/**
	 * Progress reaches the main screen through setLoading codes: 1 at the start, 5 before parsing,
	 * 3 on success and 4 on any failure.
	 */
	private void getMessagesFromServer(Context context) {
		downloadInProgress=true;

		// The main activity may not exist, so every setLoading call below is guarded by a null
		// check.
		final Activity_Main am=
				(Activity_Main)OstrzegatorApplication.getActivity("Main");

		if(am!=null)  am.setLoading(1);

		String cat_ids;
		// On a fresh install, all categories are requested with the literal "ALL". Otherwise the
		// selected ids are prefixed with ':' (e.g. "3:7" becomes ":3:7"), falling back to the
		// stored komunikatyCategories setting; if both are empty, c= is sent empty.
		if(OstrzegatorApplication.freshInstalation){
			cat_ids="ALL";
		} else {
			cat_ids=OstrzegatorData.getSelectedCategoriesAsStr();
			if(cat_ids.length()>0) {
				cat_ids = ":" + cat_ids;
			} else {
				cat_ids=OstrzegatorApplication.settings.getString("komunikatyCategories","");
				if(cat_ids.length()>0){
					cat_ids=":"+cat_ids;
				}
			}
		}
		// For example, ids [12, 15] give "12:15"; the list is emptied once a response has been
		// downloaded.
		String seen = TextUtils.join(":",OstrzegatorApplication.idList[OstrzegatorApplication.l_sent].list);
		// The x value is the app version zero-padded to eight digits (123 gives "00000123"), then
		// "A", "O" and the app UUID.
		String request_str=
				"http://www.alerts-feed.example/feed"+
				"?v="+Consts.FEED_VERSION+
				"&z=1"+
				"&x="+String.format(Locale.ENGLISH,"%08d",Consts.APP_VERSION_INT)+
				"A"+
				"O"+OstrzegatorApplication.appUUID+
				"&c="+cat_ids+
				"&l="+OstrzegatorApplication.lang2string(OstrzegatorApplication.optLang)+
				"&i="+seen;
		// Caps the request at 2000 characters; the cut removes the end of the string, which is the
		// seen-id list.
		if(request_str.length()>2000){
			request_str=request_str.substring(0, 2000);
		}
		if(am!=null) am.setLoading(1);

		HttpURLConnection urlConnection = null;
		ZipInputStream zis = null;
		try {
			URL url;
			url = new URL(request_str);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			int rcode=urlConnection.getResponseCode();
			// Any status other than 200 goes to the catch block, where it is handled the same way
			// as a network error.
			if(rcode!=200)  throw new Exception("Bad response: "+rcode+" "+
					urlConnection.getResponseMessage());

			//download file
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			zis= new ZipInputStream(in);	

			//get stream size
			int cb_size = (int) zis.getNextEntry().getSize();
			// The buffer is sized from the declared uncompressed size of the first zip entry;
			// later entries are never read.
			byte[] cb = new byte[cb_size+1];
			int x,offset=0;
			// A read may return fewer bytes than requested, so the loop continues until the entry
			// is full or the stream ends; offset counts only the bytes actually received.
			do {
				x = zis.read(cb, offset, cb_size - offset);
				if(x==-1) break;
				else offset+=x;
			} while (cb_size - offset > 0);
			
			zis.closeEntry();

			zis.close();

			String downloadedData = new String(cb, 0, offset, "UTF-8");

			//Remove the old seen ids
			OstrzegatorApplication.idList[OstrzegatorApplication.l_sent].list.clear();
			// The cleared list is persisted before parsing, so the seen ids are dropped even when
			// parseFeed then fails.
			OstrzegatorApplication.saveList(OstrzegatorApplication.l_sent);

			if(am!=null) am.setLoading(5);
			// parseFeed returns nonzero on error; like a network failure, this schedules alarm
			// kind 2 at now plus DOWNLOAD_RETRY_AFTER and stores status 3.
			if(OstrzegatorApplication.parseFeed(downloadedData, context)!=0) {
				if(am!=null) am.setLoading(4);
				//handle parse error
				OstrzegatorApplication.setAlarm(
						context,
						Tools.getTime()+Consts.DOWNLOAD_RETRY_AFTER,
						2);
				OstrzegatorApplication.lastDownloadStatus=3;
				OstrzegatorApplication.storeOtherStuffToRepository();
			}  else {
				OstrzegatorApplication.lastFullDataDownload=Tools.getTime();
				if(am!=null) am.setLoading(3);
				OstrzegatorApplication.lastDownloadStatus=1;
				OstrzegatorApplication.lastDataDownload=Tools.getTime();

				OstrzegatorApplication.storeOtherStuffToRepository();
			}

		} catch (Exception | OutOfMemoryError e){
			// Also reached on OutOfMemoryError, for instance when the entry buffer is too large to
			// allocate.
			OstrzegatorApplication.setAlarm(
					context,
					Tools.getTime()+Consts.DOWNLOAD_RETRY_AFTER,
					2);
			OstrzegatorApplication.lastDownloadStatus=3;
			OstrzegatorApplication.storeOtherStuffToRepository();

			if(am!=null) am.setLoading(4);
		} finally{
			// Closes the stream on paths where an exception skipped the earlier close.
			if(zis!=null) try { zis.close(); } catch (Exception ignored) {}
			if(urlConnection!=null) urlConnection.disconnect();
			// Cleared whatever the outcome, so the next downloadDataFromServer call can start a
			// new download.
			downloadInProgress=false;
			// On a fresh install, the categories are saved and the topics resubscribed after every
			// attempt, successful or not.
			if(OstrzegatorApplication.freshInstalation){
				OstrzegatorApplication.saveSelectedCategoriesToRepository();
				OstrzegatorApplication.resubscribeTopics();
			}
		}
	}

	/**
	 * The reply text must have the form "<innerId>|<body>".
	 */
	private void getBodyFromServer(int alert_id, Context context) {
		String request_str=
				"http://www.alerts-feed.example/body"+
					"?m="+alert_id+
					"&l="+ OstrzegatorApplication.lang2string(OstrzegatorApplication.optLang);

		HttpURLConnection urlConnection = null;
		ZipInputStream zis = null;
		try {
			URL url;
			url = new URL(request_str);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(30000);
			int rcode=urlConnection.getResponseCode();
			if(rcode!=200)  throw new Exception("Bad response: "+rcode+" "+
					urlConnection.getResponseMessage());

			//download file
			BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			zis= new ZipInputStream(in);

			//get stream size
			int cb_size = (int) zis.getNextEntry().getSize();
			byte[] cb = new byte[cb_size+1];
			int x,offset=0;
			do {
				x = zis.read(cb, offset, cb_size - offset);
				if(x==-1) break;
				else offset+=x;
			} while (cb_size - offset > 0);
			zis.closeEntry();

			zis.close();

			//get string
			String body = new String(cb, 0, offset, "UTF-8");

			//check if there is the inner ID separator
			final char IDSEP='|';
			int i=body.indexOf(IDSEP);
			// A missing separator or an empty id prefix (i == 0) fails the download; the catch
			// block only hides the loading message.
			if(i<=0)  throw new Exception("body uszkodzone");

			//store the full body
			int inner_id=Integer.parseInt(body.substring(0,i));
			// For example, "42|Storm" gives inner_id 42 and body "Storm"; a non-numeric prefix
			// throws from parseInt and is handled by the catch block.
			body=body.substring(i+1);
			// Only when the body is stored does the open alert screen reload and alarm kind 3 get
			// scheduled at Tools.getTime()+5.
			if(OstrzegatorData.alertSetFullBody(inner_id,body)){
				Activity_Alert aa=(Activity_Alert)OstrzegatorApplication.getActivity("Alert");
				if(aa!=null) aa.reloadBody();

				OstrzegatorApplication.setAlarm(
						context,
						Tools.getTime()+5,
						3);
			}
		} catch (Exception | OutOfMemoryError e){
			Activity_Alert aa=(Activity_Alert)OstrzegatorApplication.getActivity("Alert");
			if(aa!=null) aa.hideLoadingMsg();
		} finally{
			if(zis!=null) try { zis.close(); } catch (Exception ignored) {}
			if(urlConnection!=null) urlConnection.disconnect();
		}
	}

	/**
	 * Does nothing while a feed download runs. It initialises application state and, when the
	 * category set is empty, loads it from the repository before starting, so the category string
	 * can be built; any exception is swallowed.
	 */
	void downloadDataFromServer(Context context) {
		if(!downloadInProgress){
			try{
				RetrieveFeedTask task = new RetrieveFeedTask(context);
				OstrzegatorApplication.init(context);
				if(OstrzegatorData.categorySetEmpty()){
					OstrzegatorData.loadCategoriesFromRepository();
				}
				task.execute();
			} catch (Exception ignored) {}
		}
	}

	/**
	 * There is no in-progress guard here; every call starts its own body task.
	 */
	void downloadBodyFromServer(Context context,int alert_id) {
		try{
			RetrieveBodyTask task = new RetrieveBodyTask(context);
			OstrzegatorApplication.init(context);
			task.execute(alert_id);
		} catch (Exception ignored) {}
	}
}
