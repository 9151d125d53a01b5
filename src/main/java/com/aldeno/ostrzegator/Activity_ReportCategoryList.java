/*
 * Shows the report categories from the repository that are active at the device location, sorted,
 * in a RecyclerView, and keeps that list current while the screen is visible. onCreate loads the
 * repository and location, fills the staging list reportCategoriesNew, copies it into
 * reportCategories (the list the adapter is given) and sets the header and empty view. While
 * resumed, a TimerUpdater calls back with id 1. Each callback starts a thread that reloads data
 * when the repository or location changed, rebuilds the staging list and, if it differs, applies
 * it on the UI thread through a DiffUtil diff.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Activity_ReportCategoryList extends Activity  implements TimerUpdater.TimerUpdateListener{
	/**
	 * Reloaded in place by the background check whenever the stored repository update time differs
	 * from its lastUpdateTime.
	 */
	private final Repository repository=new Repository();
	private TimerUpdater timerCheckListUpdate;
	/**
	 * Location the shown list was built for; set in onCreate and later updated field by field by
	 * the background check, so the same object is kept.
	 */
	private GeoPoint lastDevLocation=null;
	private final ArrayList<ReportCategory> reportCategories=new ArrayList<>();
	/**
	 * Staging list: filled by setReportCategoriesNew and compared with reportCategories, then
	 * emptied either by setReportCategoriesFromNew or when no difference is found.
	 */
	private final ArrayList<ReportCategory> reportCategoriesNew=new ArrayList<>();
	private ReportCategoryList_RecyclerViewAdapter recyclerViewAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reportcategorylist);
		// load repository
		repository.loadFromFiles(this, false, false, true, true);
		// load dev location
		Receiver_Location.getDevLocation(this, lastDevLocation=new GeoPoint());
		// create report categories list
		setReportCategoriesNew(lastDevLocation);
		setReportCategoriesFromNew();
		// setup RecyclerView
		RecyclerView recyclerView=findViewById(R.id.ReportCategoryList_RecyclerView);
		recyclerView.setAdapter(recyclerViewAdapter=new ReportCategoryList_RecyclerViewAdapter(this, reportCategories));
		// set empty info (also header subtitle)
		setSubtitleAndEmptyInfo();
	}

	@Override
	protected void onPause() {
		if (timerCheckListUpdate!=null)
			timerCheckListUpdate.askToStop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new timer is made on each resume, and onPause asks the current one to stop, so checks
		// run only while the screen is in front; callback_onTimerUpdate reacts only to id 1.
		timerCheckListUpdate =new TimerUpdater(this, 5000, 1);
	}

	/**
	 * Can be called from any thread because the view work is posted with runOnUiThread. The
	 * subtitle shows the count with the word form chosen by Tools.pluralName; when nothing is
	 * shown, the empty panel replaces the list, its text telling apart a repository with no
	 * categories from one whose categories are all inactive here.
	 */
	void setSubtitleAndEmptyInfo() {
		// reportCategories and everything that updates it is synchronized ONLY for such purpose
		synchronized (reportCategories) {
			runOnUiThread(() -> {
				// subtitle
				TextView lblSubtitle = findViewById(R.id.ReportCategoryList_HeaderSubtitle);
				lblSubtitle.setText(Tools.fromHtml(getString(R.string.Liczba_kategorii_zgłoszeń, reportCategories.size(),
					getString(Tools.pluralName(reportCategories.size(), R.string.kategoria1, R.string.kategoria2, R.string.kategoria5)))));
				// empty info
				if (reportCategories.size() == 0) {
					TextView lblEmpty = findViewById(R.id.ReportCategoryList_EmptyInfo);
					if (repository.reportCategories.size() == 0)
						lblEmpty.setText(Tools.fromHtml(getString(R.string.Brak_kategorii_raportów_pusta_baza)));
					else
						lblEmpty.setText(Tools.fromHtml(getString(R.string.Brak_kategorii_raportów)));
					findViewById(R.id.ReportCategoryList_RecyclerView).setVisibility(View.GONE);
					findViewById(R.id.ReportCategoryList_EmptyInfoLayout).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ReportCategoryList_RecyclerView).setVisibility(View.VISIBLE);
					findViewById(R.id.ReportCategoryList_EmptyInfoLayout).setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Keeps only categories for which isActive(devLocation) is true and adds a new ReportCategory
	 * built from each, so the list holds objects other than those in repository.reportCategories.
	 * The sort gives the fixed order that areReportCategoriesNewDifferent relies on when it
	 * compares by index.
	 */
	private void setReportCategoriesNew(GeoPoint devLocation) {
		reportCategoriesNew.clear();
		// fill list of active report categories
		for (Map.Entry<Integer, ReportCategory> entry : repository.reportCategories.entrySet()) {
			ReportCategory reportCategory=entry.getValue();
			if (reportCategory.isActive(devLocation))
				reportCategoriesNew.add(new ReportCategory(reportCategory));
		}
		// sort all
		Collections.sort(reportCategoriesNew, new ReportCategoryComparator());
	}

	/**
	 * Contents are replaced in place because the adapter holds this same list object; the staging
	 * list is left empty, so it must be refilled by setReportCategoriesNew before the next call.
	 */
	private void setReportCategoriesFromNew() {
		// reportCategories and everything that updates it is synchronized ONLY for such purpose
		synchronized (reportCategories) {
			// copy new collection to real one
			reportCategories.clear();
			reportCategories.addAll(reportCategoriesNew);
			// clear new collection
			reportCategoriesNew.clear();
		}
	}

	@Override
	public void callback_onTimerUpdate(int updateId) {
		if (updateId==1)
			checkForUpdates(this);
	}

	/**
	 * Runs off the UI thread. Either trigger sets the flag: a repository update time unlike
	 * repository.lastUpdateTime, or a latitude or longitude not exactly equal to the last one.
	 * With neither, reportCategoriesNew is not touched.
	 */
	private void checkForUpdates(final Context context) {
		new Thread() {
			@Override
			public void run() {
				boolean reportCategoriesChanged=false;
				// check repository update
				long repoUpdateTime=Repository.loadRepositoryUpdateTime(context);
				if (repoUpdateTime!= repository.lastUpdateTime) {
					// update repository
					repository.loadFromFiles(context, false, false, true, true);
					// set flag
					reportCategoriesChanged=true;
				}
				// check for location update
				GeoPoint currDevLocation=new GeoPoint();
				Receiver_Location.getDevLocation(context, currDevLocation);
				if (!(currDevLocation.lat== lastDevLocation.lat&&currDevLocation.lng== lastDevLocation.lng)) {
					// set flag
					reportCategoriesChanged=true;
					// update dev location
					lastDevLocation.lat=currDevLocation.lat;
					lastDevLocation.lng=currDevLocation.lng;
				}
				// if report categories changed
				if (reportCategoriesChanged) {
					// refresh reportCategoriesNew
					setReportCategoriesNew(currDevLocation);
					// test report categories change
					testReportCategoriesChange();
				}
			}
		}.start();
	}

	/**
	 * Called on the checking thread. On a difference, the UI-thread work snapshots both lists
	 * before setReportCategoriesFromNew, because that call overwrites reportCategories and clears
	 * reportCategoriesNew; the diff runs on the snapshots and is dispatched once the adapter's
	 * list already holds the new items.
	 */
	private void testReportCategoriesChange() {
		if (areReportCategoriesNewDifferent()) {
			runOnUiThread(() -> {
				// set diff callback
				DiffUtilCallback diffUtilCallback=new DiffUtilCallback();
				diffUtilCallback.reportCategoriesOld_callback=new ArrayList<>(reportCategories);
				diffUtilCallback.reportCategoriesNew_callback=new ArrayList<>(reportCategoriesNew);
				// copy new collection to real one
				setReportCategoriesFromNew();
				// set diff
				DiffUtil.calculateDiff(diffUtilCallback).dispatchUpdatesTo(recyclerViewAdapter);
				// clear diff callback
				diffUtilCallback.reportCategoriesOld_callback=null;
				diffUtilCallback.reportCategoriesNew_callback=null;
				// update subtitle and empty info
				setSubtitleAndEmptyInfo();
			});
		} else
			reportCategoriesNew.clear();
	}

	/**
	 * Both lists use the same sort, so an index-by-index check is enough: a size change means
	 * different; otherwise, for example, old [A, B] and new [A, C] give true at index 1 when
	 * C.isDifferentForList(B).
	 */
	private boolean areReportCategoriesNewDifferent() {
		// reportCategories and everything that updates it is synchronized ONLY for such purpose
		synchronized (reportCategories) {
			if (reportCategories.size()!=reportCategoriesNew.size())
				return true;
			for (int i=0; i<reportCategoriesNew.size(); i++)
				if (reportCategoriesNew.get(i).isDifferentForList(reportCategories.get(i)))
					return true;
		}
		return false;
	}

	public void onBackClick(View view) {
		finish();
	}


	// ***********************************************************************************************************************
	// *** nested classes ****************************************************************************************************
	// ***********************************************************************************************************************

	static class ReportCategoryComparator implements Comparator<ReportCategory> {
		static final Collator collator = Collator.getInstance(new Locale("pl"));
		/**
		 * The category whose id equals Const.O_REPORT_CATEGORY_ID comes before every other; all
		 * other pairs, and two with that id, are ordered by uppercased title using a Polish-locale
		 * Collator.
		 */
		@Override
		public int compare(ReportCategory rc1, ReportCategory rc2) {
			// category 13 first
			if (rc1.reportCategoryId==Const.O_REPORT_CATEGORY_ID&&rc2.reportCategoryId!=Const.O_REPORT_CATEGORY_ID)
				return -1;
			if (rc1.reportCategoryId!=Const.O_REPORT_CATEGORY_ID&&rc2.reportCategoryId==Const.O_REPORT_CATEGORY_ID)
				return 1;
			// sort as normal title
			return collator.compare(rc1.title.toUpperCase(), rc2.title.toUpperCase());
		}
	}

	/**
	 * Items match by reportCategoryId, so a category whose list fields changed is updated rather
	 * than removed and added; contents count as equal only when isDifferentForList finds no
	 * difference. Both lists must be set before calculateDiff runs.
	 */
	private static class DiffUtilCallback extends DiffUtil.Callback {
		private List<ReportCategory> reportCategoriesOld_callback;
		private List<ReportCategory> reportCategoriesNew_callback;
		@Override
		public int getOldListSize() {
			return reportCategoriesOld_callback.size();
		}
		@Override
		public int getNewListSize() {
			return reportCategoriesNew_callback.size();
		}
		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			return reportCategoriesOld_callback.get(oldItemPosition).reportCategoryId==reportCategoriesNew_callback.get(newItemPosition).reportCategoryId;
		}
		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			return !reportCategoriesOld_callback.get(oldItemPosition).isDifferentForList(reportCategoriesNew_callback.get(newItemPosition));
		}
	}
}
