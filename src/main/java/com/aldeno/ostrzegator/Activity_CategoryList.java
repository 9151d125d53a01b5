/*
 * Shows the repository's categories in a list so the user can choose which ones to follow. The
 * chosen ids live in idSet, which the adapter receives, and idSetOrg keeps a copy from the time
 * the screen opened. On finish the two sets are compared: topics are subscribed or unsubscribed,
 * the set is saved, a feed download starts if anything new was added, and the caller gets a
 * categoriesChanged flag.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public class Activity_CategoryList extends Activity implements TaskRunner.TaskFinishedListener<String>
{
	private final Repository                          repository 		= new Repository();
	private final TaskRunner<String>                  taskRunner        = new TaskRunner<>();
	private final ArrayList<Category>                 categories        = new ArrayList<>();
	IdSet idSet, idSetOrg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categorylist);
		Settings.ensureLanguageLoaded(this);

		repository.loadFromFiles(this, false, true, false, true);

		idSet    = new IdSet(this, "categoriesSelected", true);
		// This copy is the baseline that finish compares against to find additions and removals.
		idSetOrg = new IdSet(idSet);

		setCategories();

		RecyclerView recyclerView = findViewById(R.id.CategoryList_RecyclerView);
		CategoryList_RecyclerViewAdapter adapter = new CategoryList_RecyclerViewAdapter(this, categories, idSet);
		recyclerView.setAdapter(adapter);

		setSubtitle();
	}

	@Override
	public void finish()
	{
		// subscribe / unsubscribe topics
		boolean somethingChanged = false;
		boolean newSubscribed    = false;
		// Example: an original set {1,2} and a current set {2,3} subscribe 3 and unsubscribe 1,
		// and set both flags to true.
		for (Integer id : idSet.getSet())
			if (!idSetOrg.contains(id))
			{
				Tools.subscribeTopic(this, id);
				somethingChanged = true;
				newSubscribed    = true;
			}
		for (Integer id : idSetOrg.getSet())
			if (!idSet.contains(id))
			{
				Tools.unsubscribeTopic(this, id);
				somethingChanged = true;
			}
		if (somethingChanged)
			idSet.save(true);
		// download messages for newly subscribed categories
		if (newSubscribed)
			Repository.feedDownload(this, true, taskRunner, this);

		Intent intent = new Intent();
		intent.putExtra("categoriesChanged", somethingChanged);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	public void callback_onTaskFinished(int taskId, String result, Exception e)
	{
		// Only the feed-download task clears the flag, whether or not it failed; other task ids
		// are ignored.
		if (taskId == Const.TASK_DOWNLOAD_FEED)
			Settings.setBool(this, Settings.OPT_FULL_DOWNLOAD_IN_PROGRESS, false);
	}

	private void setCategories()
	{
		categories.clear();
		for (Map.Entry<Integer, Category> entry : repository.categories.entrySet())
		{
			Category cat = entry.getValue();
			int catId    = cat.categoryId;
			// Unhideable categories are always selected and forced into idSet, so if the saved set
			// lacked them, finish subscribes them.
			cat.selected = !cat.hideable || idSet.contains(catId);
			categories.add(cat);
			// add unhideable categories to idSet
			if (!cat.hideable)
				idSet.add(catId);
		}

		Collections.sort(categories, new CategoryComparator());
	}

	void setSubtitle()
	{
		runOnUiThread(() -> {
			TextView tv     = findViewById(R.id.CategoryList_HeaderSubtitle);
			int cntSelected = 0;
			for (Category cat : categories)
				if (cat.selected)
					cntSelected++;
			tv.setText(Tools.fromHtml(
				getString(R.string.Liczba_kategorii, categories.size(), 
				getString(Tools.pluralName(categories.size(), R.string.kategoria1, R.string.kategoria2, R.string.kategoria5)),
				cntSelected, 
				getString(Tools.pluralName(cntSelected, R.string.obserwowana1, R.string.obserwowana2, R.string.obserwowana5))
				)));
		});
	}

	// event listeners
	public void onBackClick(View v)
	{
		finish();
	}

	// comparator which puts unhideable categories first and sorts them alphabetically (Polish collation)
	static class CategoryComparator implements Comparator<Category>
	{
		static final Collator collator = Collator.getInstance(new Locale("pl"));
		@Override
		public int compare(Category cat1, Category cat2)
		{
			if(cat1.hideable != cat2.hideable)
				return (cat1.hideable ? 1 : 0) - (cat2.hideable ? 1 : 0);
			return collator.compare(cat1.getName().toUpperCase(), cat2.getName().toUpperCase());
		}
	}
}
