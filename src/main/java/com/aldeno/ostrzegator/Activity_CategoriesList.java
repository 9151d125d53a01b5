/*
 * Lists categories and lets the user toggle the hideable ones, either by tapping a row or by
 * tapping its checkbox. Each toggle saves the selection, rebuilds the shared index list and its
 * subtitle count, and notifies the adapter. onCreate records the selection as a string, and
 * onPause compares it with the current one. If they differ, the main list is refreshed, a new data
 * download is requested and messaging topics are resubscribed.
 */
package com.aldeno.ostrzegator;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class Activity_CategoriesList extends AppCompatActivity {

   /**
    * Static, so it is shared by every instance; the same list object is given to the adapter and
    * to makeCategoryIndices, so notifyDataSetChanged sees the rebuilt contents.
    */
   private static final ArrayList<Integer> categoryIndeces = new ArrayList<>();
   private CategoriesArrayAdapter adapter;
   /**
    * Snapshot compared in onPause to detect a changed selection.
    */
   private String categories_str; // original string with categories

   // if a checkbox in a row is clicked
   public void checkbox_onClick(View view) {
      // The checkbox view's id is the category id.
      int id = view.getId(); // category Id
      int index = OstrzegatorData.findCategoryIndexById(id);
      // Acts only for an index above 0 and only on a hideable category.
      if (index>0) {
         Category c = OstrzegatorData.getCategory(index);
         if (c!=null&&c.hideable) {
            c.selected = !c.selected;

            // Save the selected categories:
            OstrzegatorApplication.saveSelectedCategoriesToRepository();
            // Rebuilds the index list and subtitle after saving, then redraws the rows.
            makeCategoryIndeces();
            adapter.notifyDataSetChanged();
         }
      }
   }

   private void makeCategoryIndeces() {
      // Fill the list with category indexes:
      OstrzegatorData.makeCategoryIndices(categoryIndeces);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(R.string.app_name);
         // Three string forms are passed so pluralName can pick one by the count.
         actionBar.setSubtitle(Tools.pluralName("%d %s", categoryIndeces.size(),
               getString(R.string.CatListAvalCategory1), getString(R.string.CatListAvalCategory2),
               getString(R.string.CatListAvalCategory5)));
      }
   }

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_categories_list);
      OstrzegatorApplication.init(this);

      ActionBar actionBar = getSupportActionBar();
      if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);

      makeCategoryIndeces();
      // Snapshot of the selection before any toggle on this screen.
      categories_str = OstrzegatorData.getSelectedCategoriesAsStr();

      // Custom list:
      adapter = new CategoriesArrayAdapter(this,categoryIndeces);

      ListView listView = (ListView) findViewById(R.id.categorieslist_listView);
      if (listView!=null) {
         listView.setAdapter(adapter);
         listView.setClickable(true);
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
               // The row position maps through categoryIndeces to the category's index.
               Category c = OstrzegatorData.getCategory(categoryIndeces.get(position));
               if (c != null && c.hideable) {
                  c.selected = !c.selected;
                  OstrzegatorApplication.saveSelectedCategoriesToRepository();
                  makeCategoryIndeces();
                  adapter.notifyDataSetChanged();
               }
            }
         });
      }
   }

   @Override protected void onResume() {
      super.onResume();
      OstrzegatorApplication.stateChange(appState.resumed,this);
   }

   // Ask for getting the data from the Ostrzegator server again --
   // if categories have changed
   @Override protected void onPause() {
      super.onPause();
      // Strings are compared, so toggling a category twice restores an equal string and triggers
      // no download.
      if (!categories_str.equals(OstrzegatorData.getSelectedCategoriesAsStr())) {
         // Refresh list in Main activity:
         Activity_Main am = (Activity_Main) OstrzegatorApplication.getActivity("Main");
         if (am!=null) am.refreshList();

         OstrzegatorApplication.dataRetriever.downloadDataFromServer(this);

         // Resubscribe messaging topics:
         OstrzegatorApplication.resubscribeTopics();
      }
      OstrzegatorApplication.stateChange(appState.paused,this);
   }

   @Override public boolean onCreateOptionsMenu(Menu menu) {
      return true;
   }

   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            handled = true;
            break;
         default:
            handled = super.onOptionsItemSelected(item);
            break;
      }
      return handled;
   }
}
