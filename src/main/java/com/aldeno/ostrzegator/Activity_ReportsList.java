/*
 * Shows the active reports held in OstrzegatorData and opens one when it is tapped.
 * makeReportIndeces fills two parallel static lists of report indices and ids under a read lock,
 * sets the action bar subtitle and shows or hides the empty-list message. onCreate builds these
 * lists before creating the adapter over them. refreshList rebuilds them on the UI thread and
 * tells the adapter the data changed. A tap looks up the stored entry by id and starts the report
 * activity.
 */
package com.aldeno.ostrzegator;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Activity_ReportsList extends AppCompatActivity
{
  // List data
  private ReportArrayAdapter adapter;    // Array adapter
  /**
   * Position i in this list and in reportIds describes the same report. The adapter is given these
   * same list objects, so they are cleared and refilled in place rather than replaced.
   */
  private static final ArrayList<Integer> reportIndeces = new ArrayList<>();
  private static final ArrayList<Integer> reportIds = new ArrayList<>();

  // Create list of active reports' titles
  private void makeReportIndeces() {
    boolean loc_blocked = false;
    // The finally block pairs this with endRead so the lock is released even if the scan throws;
    // the action bar and message steps run after the release.
    OstrzegatorData.startRead();
    try {
      ArrayList<Integer> reportIndecesNew = new ArrayList<>();
      reportIndecesNew.clear();
      ArrayList<Integer> reportIdsNew = new ArrayList<>();
      reportIdsNew.clear();
      // Without location permission or an enabled provider, both lists stay empty and loc_blocked
      // switches the info text to the no-localization message.
      if (!testLocalizationOptions()) {
        loc_blocked = true;
      } else if (!OstrzegatorData.reportSetEmpty()) {
        // Only runs of the same title are collapsed, because last_title changes only when a report
        // is kept: active titles A, A, B, A give three entries.
        String last_title = "---";
        for (int i = 0; i<OstrzegatorData.reportSet.size(); i++) {
          Report report = OstrzegatorData.reportSet.get(i);
          if (!report.title.equals(last_title) && report.isActive()) {
            reportIndecesNew.add(report.index);
            reportIdsNew.add(report.id);
            last_title = report.title;
          }
        }
      }
      // Important: use these lists while generating adapter,
      // to make sure every following change in data does not affect adapter's data
      reportIndeces.clear();
      for (int i : reportIndecesNew) {
        reportIndeces.add(i);
      }
      reportIds.clear();
      for (int i : reportIdsNew) {
        reportIds.add(i);
      }
    } finally {
      OstrzegatorData.endRead();
    }
    // Bar title and subtitle
    ActionBar actionBar = this.getSupportActionBar();
    if (actionBar!=null) {
      actionBar.setDisplayHomeAsUpEnabled(true); // add a Home/Up button to the actionbar.
      actionBar.setTitle(R.string.ReportsAllReports);
      // The count comes from the freshly rebuilt reportIndeces, so the subtitle matches what the
      // adapter shows.
      String subtitle = Tools.pluralName(
                                          getString(R.string.ReportsSubtitleMsg),
                                          reportIndeces.size(),
                                          getString(R.string.Report1),
                                          getString(R.string.Report2),
                                          getString(R.string.Report5));
      actionBar.setSubtitle(Tools.fromHtml(subtitle));
    }
    // Info message
    TextView t = findViewById(R.id.Reports_Info);
    t.setText(loc_blocked ? R.string.ReportsNoLocalization : R.string.ReportsNoReports);
    // The message is hidden whenever at least one report is listed, so either text appears only
    // with an empty list.
    t.setVisibility((reportIndeces.size() > 0) ? View.GONE : View.VISIBLE);
  }

  private boolean testLocalizationOptions() {
    boolean result = false;
    // Returns true only when foreground location is granted and either the GPS or the network
    // provider is enabled. A disabled provider counts as blocked even with permission granted.
    if (Tools.locationForegroundGranted(this)) {
      LocationManager location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
          location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        result = true;
      }
    }
    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reports_list);
    OstrzegatorApplication.init(this); // Check if allocated
    // Runs after setContentView because it looks up Reports_Info, and before the adapter is
    // created so the lists already hold this pass's entries.
    makeReportIndeces();

    // Setup list of reports
    adapter = new ReportArrayAdapter(this, OstrzegatorData.reportSet, reportIndeces, reportIds);
    ListView listView =  findViewById(R.id.reportslist_listView);
    if (listView!=null) {
      listView.setAdapter(adapter);
      listView.setClickable(true);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The row position indexes reportIndeces and reportIds directly.
          makeReport(position);
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    OstrzegatorApplication.stateChange(appState.resumed, this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    OstrzegatorApplication.stateChange(appState.paused, this);
  }

  private void makeReport(int  position) {
    Intent intent = new Intent(this, Activity_Report.class);
    // Position indexes reportIndeces and reportIds; the stored index may have gone stale since the
    // list was built, so fixReportIndex re-resolves it by the id.
    int index = OstrzegatorData.fixReportIndex(reportIndeces.get(position), reportIds.get(position));
    Report report = OstrzegatorData.getReport(index);
    // If the report can no longer be resolved, nothing is opened.
    if (report == null) return;
    intent.putExtra("com.aldeno.ostrzegator.MESSAGE.1", index);
    intent.putExtra("com.aldeno.ostrzegator.MESSAGE.2", report.id);
    // Activity_Report reads its report from this record; a Report line has ReportCategory's field order.
    intent.putExtra("reportCategory", report.toRepositoryString());
    OstrzegatorApplication.stateChange(appState.starting, this);
    startActivity(intent);
  }

  public void refreshList() {
    // The rebuild touches views and the adapter, so it is posted to the UI thread whichever thread
    // calls refreshList.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        makeReportIndeces(); // Recreate list of reports titles
        adapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.reportlist, menu);
    MenuItem item = menu.findItem(R.id.reportlist_menu_mylocation);
    // The location item is visible only in developer mode. onPrepareOptionsMenu applies the flag
    // again each time the menu is prepared, so a later change to it takes effect.
    item.setVisible(OstrzegatorApplication.developer);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.reportlist_menu_mylocation);
    item.setVisible(OstrzegatorApplication.developer);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The Up button simply closes this activity.
        finish();
        break;
      case R.id.reportlist_menu_mylocation: // Only in developer mode!
        OstrzegatorApplication.stateChange(appState.starting, this);
        startActivity(new Intent(this, Activity_MyLocation.class));
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }
}
