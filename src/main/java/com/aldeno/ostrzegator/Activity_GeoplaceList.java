/*
 * Shows the saved places in a list and opens the place editor for a tapped row, or for a new place
 * from the menu. makeGeoplaceIndeces copies each place's index field into a static list under
 * geoplaceLock and updates the empty-list hint and the count subtitle. The adapter reads that same
 * list, so refreshList refills it in place and notifies the adapter. The editor calls refreshList
 * after adding, changing or deleting a place, and a row's stored index is what reaches the editor
 * in the intent.
 */
package com.aldeno.ostrzegator;

import android.content.Intent;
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

public class Activity_GeoplaceList extends AppCompatActivity {

    private GeoplaceArrayAdapter adapter;
    /**
     * Static and final, so it is always the same list object; the adapter holds this exact list,
     * and refills clear it and add to it rather than replace it.
     */
    private static final ArrayList<Integer> geoplaceIndeces = new ArrayList<>();

    /**
     * Each place contributes its own index field, not its position; e.g. places whose index fields
     * are 3 and 7 give the list [3, 7].
     */
    private void makeGeoplaceIndeces() {
        geoplaceIndeces.clear();
        synchronized (OstrzegatorApplication.geoplaceLock) {
            for (int i = 0; i < OstrzegatorApplication.geoplaceSet.size(); i++) {
                geoplaceIndeces.add(OstrzegatorApplication.geoplaceSet.get(i).index);
            }
        }
        // The hint text appears only when there are no places.
        TextView tvInfo = (TextView) findViewById(R.id.geoplaceslist_textView_Info);
        if (geoplaceIndeces.size() == 0) {
            tvInfo.setVisibility(View.VISIBLE);
            tvInfo.setText(R.string.GeoplaceListNoDefinedInfo);
        } else {
            tvInfo.setVisibility(View.GONE);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.app_name);
            // The subtitle shows the count with one of three word forms, chosen by
            // Tools.pluralName.
            ab.setSubtitle(Tools.pluralName("%d %s", geoplaceIndeces.size(), getString(R.string.Place1), getString(R.string.Place2), getString(R.string.Place5)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geoplace_list);
        OstrzegatorApplication.init(this);
        makeGeoplaceIndeces();
        // Longitude and latitude labels are passed to the adapter in this order.
        adapter = new GeoplaceArrayAdapter(this, OstrzegatorApplication.geoplaceSet, geoplaceIndeces, getString(R.string.Longitute), getString(R.string.Latitude));
        ListView listView = (ListView) findViewById(R.id.geoplaceslist_listView);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setClickable(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's position in geoplaceIndeces is passed on to showDetail.
                    showDetail(position);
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

    private void showDetail(int index) {
        Intent intent = new Intent(this, Activity_Geoplace.class);
        // The stored index at the tapped row, not the row position, goes to the editor, which
        // passes it to geoplaceSet.get.
        intent.putExtra("com.aldeno.ostrzegator.MESSAGE.1", geoplaceIndeces.get(index));
        // The start is reported before the launch, as the add menu item also does.
        OstrzegatorApplication.stateChange(appState.starting, this);
        startActivity(intent);
    }

    public void refreshList() {
        makeGeoplaceIndeces();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.geoplace_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.geoplacelist_add:
                // No index extra is added, so the editor reads -1 and opens for a new place.
                OstrzegatorApplication.stateChange(appState.starting, this);
                Intent intent = new Intent(this, Activity_Geoplace.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
