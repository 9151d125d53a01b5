/*
 * Shows one alert in full. onCreate reads an index, an alert id and a refresh flag from the
 * launching intent and reconciles them through OstrzegatorData.fixAlertIndex. It then fills the
 * layout's text views from the resulting Alert, or shows a toast and finishes if the alert can no
 * longer be found. When only part of the body is known, a download of the full body is requested.
 * reloadBody and hideLoadingMsg post their view changes to the UI thread, so they can be called
 * from a background thread. The menu opens the map, deletes, copies or opens settings, and onPause
 * asks the main activity to refresh its list when the flag was set.
 */
package com.aldeno.ostrzegator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

@SuppressWarnings("WeakerAccess")
public class Activity_Alert extends AppCompatActivity {

   /**
    * Stays null when onCreate finishes early; onCreateOptionsMenu checks for that before reading
    * it.
    */
   private Alert alert;
   /**
    * Corrected by fixAlertIndex in onCreate and passed on to the map screen together with the
    * alert id.
    */
   private int index; // index of alert in alert set
   /**
    * Read only in onPause.
    */
   private boolean refresh_list; // after changing the alert's status

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_alert);
      OstrzegatorApplication.init(this);

      // check the alert index
      Intent intent = getIntent();
      // The MESSAGE.1, .2 and .3 extras carry the index, the alert id and the refresh flag,
      // defaulting to 0, 0 and false; showMap uses the same keys.
      index = intent.getIntExtra("com.aldeno.ostrzegator.MESSAGE.1",0);
      int alert_id = intent.getIntExtra("com.aldeno.ostrzegator.MESSAGE.2",0);
      refresh_list = intent.getBooleanExtra("com.aldeno.ostrzegator.MESSAGE.3",false);
      // With no alerts loaded there is nothing to show; finishing here leaves alert null.
      if (OstrzegatorData.alertSetEmpty()) {
         finish();
         return;
      }
      // The passed index may be stale if the alert set changed since the intent was built, so the
      // id is given too and the current position comes back, with a negative value meaning not
      // found.
      index = OstrzegatorData.fixAlertIndex(index,alert_id);
      if (index < 0) {
         // Alert was removed, got expired, or does not exist
         Toast t = Toast.makeText(this,getString(R.string.MsgExpired), Toast.LENGTH_SHORT);
         t.setGravity(Gravity.CENTER, 0, 0);
         t.show();

         finish();
         return;
      }
      alert = OstrzegatorData.getAlert(index);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar!=null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setTitle(R.string.Message1upperCase);
         // Rendered as HTML so the alert number shows in bold after a non-breaking space.
         actionBar.setSubtitle(Tools.fromHtml(
               getString(R.string.MsgNr)+"&nbsp;<b>"+Tools.l2sNice(alert.id)+"</b>"));
      }

      Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_Title),alert.title);
      Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_Subtitle),alert.subtitle);

      String prefix = getString(R.string.MsgCreationTime)+": ";
      // Times are multiplied by 1000L, so they are treated as seconds and converted to
      // milliseconds in long arithmetic; 2,000,000,000 × 1000 would overflow an int.
      Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_Time),
            prefix+Tools.t2sUser(this,alert.time_start*1000L)+" ");

      // An expiry of zero or less means none, and an empty string is passed for that row.
      if (alert.time_expires>0) {
         prefix = getString(R.string.MsgExpirationTime)+": ";
         Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_ExpTime),
               prefix+Tools.t2sUser(this,alert.time_expires*1000L)+" ");
      } else {
         Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_ExpTime),"");
      }

      // The Alert fills the three place views itself; the strings are texts it may choose from.
      alert.setTextViews(
            (TextView)findViewById(R.id.alert_textView_PlaceNameLabel),
            (TextView)findViewById(R.id.alert_textView_PlaceName),
            (TextView)findViewById(R.id.alert_textView_Geoplaces),
            getString(R.string.MsgWholePlanet), getString(R.string.MsgYourLoc),
            getString(R.string.MsgYourPastLoc));

      // A cropped body gets a trailing " . . ." marker; reloadBody later replaces the text with
      // alert.body, without the marker.
      Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_Body),
            alert.body+(alert.body_cropped ? " . . ." : ""));
      TextView tl = (TextView) findViewById(R.id.alert_textView_Loading);
      if (alert.body_cropped) {
         // The loading label stays visible until reloadBody or hideLoadingMsg hides it.
         tl.setVisibility(View.VISIBLE);
         // Only part of the body is known, so the full body
         // is downloaded from the server.
         OstrzegatorApplication.dataRetriever.downloadBodyFromServer(this,alert.id);
      } else {
         tl.setVisibility(View.GONE);
      }
      // A non-empty signature gets a trailing space; an empty one stays empty.
      Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_Signature),alert.signature.isEmpty() ? "" : alert.signature+" ");
      Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_Advice),alert.advice);

      String contact = "";
      // contact_fields and contact_values are read in parallel by index, so the values list needs
      // at least as many entries as the fields list; two pairs give "Phone: 1\n\nMail: x\n\n".
      for (int i=0; i<alert.contact_fields.size(); i++) {
         contact += alert.contact_fields.get(i)+": "+alert.contact_values.get(i)+"\n\n";
      }
      Tools.setTextOrGone((TextView)findViewById(R.id.alert_textView_Contact),contact);
      // The contact label is hidden when there are no pairs.
      findViewById(R.id.alert_textView_ContactLabel).setVisibility(contact.equals("") ? View.GONE : View.VISIBLE);
   }

   @Override
   public void onPause() {
      super.onPause();
      OstrzegatorApplication.stateChange(appState.paused,this);

      // If alert status has changed, we can do this:
      if (refresh_list) {
         // getActivity returns null when the main screen is not registered; the cast assumes the
         // registered object is an Activity_Main.
         Activity_Main am = (Activity_Main) OstrzegatorApplication.getActivity("Main");
         if (am!=null) {
            am.refreshList();
            am.notifyDataSetChanged();
         }
      }
   }

   @Override public void onResume() {
      super.onResume();
      OstrzegatorApplication.stateChange(appState.resumed,this);
   }

   @Override public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      if (alert==null) finish();
      else {
         getMenuInflater().inflate(R.menu.alert, menu);
         // The map item appears only when alert.hasMap(); showMap also checks the geopoint counts.
         menu.findItem(R.id.alert_map).setVisible(alert.hasMap());
      }
      return true;
   }

   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            break;
         case R.id.alert_map:
            showMap();
            break;
         case R.id.alert_delete:
            // The id is added to the saved deleted list and the in-memory alert is marked as
            // deleted, so the main list refresh can leave it out.
            OstrzegatorApplication.addAndSave(OstrzegatorApplication.l_deleted,alert.id);
            alert.deleted = true;
            Activity_Main activity_main = (Activity_Main) OstrzegatorApplication.getActivity("Main");
            if (activity_main!=null) {
               // if main activity is/was active, we may change the list:
               activity_main.refreshList();
            }
            Toast t = Toast.makeText(this,getString(R.string.MsgDeleted), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            finish();
            break;
         case R.id.alert_copy:
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clip label is the alert id as text.
            ClipData clip = ClipData.newPlainText(""+alert.id, alert.toClipboard());
            clipboard.setPrimaryClip(clip);
            break;
         case R.id.alert_settings:
            // The settings screen:
            OstrzegatorApplication.stateChange(appState.starting,this);
            startActivity(new Intent(this, Activity_Settings.class));
            break;
         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }

      return handled;
   }

   private void showMap() {
      // Opens the map only when there is at least one place or event geopoint, which the map
      // screen needs to build its camera bounds.
      if (alert.place_geopoints_cnt>0 || alert.event_geopoints_cnt>0) {
         Intent intent = new Intent(this, Activity_AlertMap.class);
         intent.putExtra("com.aldeno.ostrzegator.MESSAGE.1", index);
         intent.putExtra("com.aldeno.ostrzegator.MESSAGE.2", alert.id);
         OstrzegatorApplication.stateChange(appState.starting, this);
         startActivity(intent);
      }
   }

   public void reloadBody() {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            TextView t = (TextView) findViewById(R.id.alert_textView_Body);
            // alert.body is read when the runnable runs, so it shows whatever body the alert holds
            // at that moment.
            t.setText(alert.body);
            t = (TextView) findViewById(R.id.alert_textView_Loading);
            t.setVisibility(View.GONE);
         }
      });
   }

   public void hideLoadingMsg() {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            TextView tl = (TextView) findViewById(R.id.alert_textView_Loading);
            tl.setVisibility(View.GONE);
         }
      });
   }
}
