/*
 * Shows the saved filters in a RecyclerView, runs the configured swipe actions on them, and tells
 * the caller whether any filter changed. onCreate first loads the repository, then the filters. It
 * gives the filters their category names, sorts them and binds the adapter. It then creates the
 * swipe callback, caches the gesture actions and configures the callback. A swipe passes through
 * actionForGesture, which reads the cached action, and actionDo, which runs it. The action either
 * opens Activity_Filter for a result or deletes the filter, saves the list and refreshes the
 * screen. filterChanged is set by a deletion or by a changed child result, and finish returns it.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class Activity_FilterList extends Activity {

	RecyclerView recyclerView;
	FilterList_RecyclerViewAdapter recyclerViewAdapter;
	private boolean filterChanged;
	private final Filters filters;
	private final Repository repository;
	private final int[] gestureActionCache;
	private SwipeCallback swipeCallback;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Tools.setTheme(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filterlist);

		// The repository must be loaded before setCategoryNames below, which takes it as its
		// source of categories.
		repository.loadFromFiles(this, false, true, false, true);

		Settings.ensureLanguageLoaded(this);
		filters.loadFromFile(this);
		filters.setCategoryNames(repository, getString(R.string.dowolna));
		filters.sort();

		setSubtitleAndEmptyText();

		recyclerView = (RecyclerView) findViewById(R.id.FilterList_RecyclerView);
		recyclerViewAdapter = new FilterList_RecyclerViewAdapter(this, filters);
		recyclerView.setAdapter(recyclerViewAdapter);

		// Starts clean on each creation, so only a deletion or a child result reporting a change
		// can set it.
		filterChanged = false;

		// enableSwipe must run before setupSwipe, because setupSwipe dereferences swipeCallback,
		// which enableSwipe creates. It also runs after recyclerView is assigned, because it
		// attaches the touch helper to recyclerView.
		enableSwipe();

		cacheActions();

		setupSwipe();
	}

	{
		// The instance initializer runs before onCreate, so the final fields already exist when
		// onCreate uses them.
		filters = new Filters();
		repository = new Repository();
		// actionForGesture reads slot gesture minus one. A gesture id of 1 therefore reads slot 0,
		// which cacheActions fills with the left-swipe action.
		gestureActionCache = new int[4];
	}

	/**
	 * Every way out, including the back button, returns RESULT_OK with the flag, so the caller
	 * must test filterChanged and not the result code.
	 */
	@Override
	public void finish() {

		// Return "changes" flag.
		Intent intent = new Intent();
		intent.putExtra("filterChanged", filterChanged);
		setResult(RESULT_OK, intent);

		super.finish();
	}

	void cacheActions() {

		// The settings are read once, from onCreate, so later changes are not seen while this
		// activity lives.
		gestureActionCache[2] = Settings.getInt(this, Settings.OPT_GESTURE_CLICK);
		gestureActionCache[3] = Settings.getInt(this, Settings.OPT_GESTURE_LONG_CLICK);
		gestureActionCache[0] = Settings.getInt(this, Settings.OPT_GESTURE_LEFT);
		gestureActionCache[1] = Settings.getInt(this, Settings.OPT_GESTURE_RIGHT);
	}

	private void setupSwipe() {

		int actionLeft = Settings.getInt(this, Settings.OPT_GESTURE_LEFT);
		int actionRight = Settings.getInt(this, Settings.OPT_GESTURE_RIGHT);

		// A direction can be swiped only when its action is delete or show. Any other action
		// leaves that direction disabled.
		boolean swipeableLeft = (actionLeft == Settings.GESTURE_DELETE || actionLeft == Settings.GESTURE_SHOW);
		boolean swipeableRight = (actionRight == Settings.GESTURE_DELETE || actionRight == Settings.GESTURE_SHOW);
		swipeCallback.setMoveLeftRight(swipeableLeft, swipeableRight);

		// The icons get the raw action values, whether or not the direction is swipeable.
		swipeCallback.setIconLeftRight(actionLeft, actionRight);
	}

	boolean actionForGesture(int gesture, int filterIndex) {

		// There is no bounds check, so gesture must be 1 to 4.
		int action = gestureActionCache[gesture - 1];
		return actionDo(action, filterIndex);
	}

	/**
	 * The result tells onSwiped whether to redraw the row. Only show returns true, so its swiped
	 * row is drawn again. Delete returns false because actionRemoveFilter has already notified the
	 * adapter.
	 */
	boolean actionDo(int action, int filterIndex) {

		// ACTION: SHOW_FILTER, #1
		// ACTION: REMOVE_FILTER, #2

		switch (action) {
			case Settings.GESTURE_NOTHING:
				return false;

			case Settings.GESTURE_SHOW:
				actionShowFilter(filterIndex);
				return true;

			case Settings.GESTURE_DELETE:
				actionRemoveFilter(filterIndex);
				return false;

			default:
				return false;
		}
	}

	void actionShowFilter(int filterIndex) {

		Intent intent = new Intent(this, Activity_Filter.class);
		intent.putExtra("filterIndex", filterIndex);
		// Request code 1 is the one onActivityResult checks for.
		startActivityForResult(intent, 1);
	}

	void actionRemoveFilter(int index) {

		// The filter is removed, saved, and then the adapter is notified with the same index, so
		// adapter positions stay in step with the list.
		filters.filters.remove(index);
		filters.saveToFile(this);

		recyclerViewAdapter.notifyItemRemoved(index);

		filterChanged = true;
		setSubtitleAndEmptyText();
		// Widgets are refreshed because the filter set they may depend on has changed.
		Receiver_Widget.updateWidgets(getApplication());
	}

	void setSubtitleAndEmptyText() {

		runOnUiThread(() -> {

			TextView tv = (TextView) findViewById(R.id.FilterList_HeaderSubtitle);
			if (filters.filters.size() > 0) {
				// Tools.pluralName picks one of three string resources from the count, and that
				// word fills the count template.
				tv.setText(Tools.fromHtml(getString(R.string.Wzorce_ignorowania_nr, filters.filters.size(), getString(Tools.pluralName(filters.filters.size(), R.string.wzorzec1, R.string.wzorzec2, R.string.wzorzec5)))));
			} else {
				tv.setText(Tools.fromHtml(getString(R.string.Wzorce_ignorowania)));
			}

			tv = (TextView) findViewById(R.id.FilterList_EmptyInfo);
			// An empty list swaps the RecyclerView for the empty-info layout. The else branch
			// reverses the swap when filters come back.
			if (filters.filters.size() == 0) {
				tv.setText(Tools.fromHtml(getString(R.string.Możesz_zdefiniować_wzorce)));
				findViewById(R.id.FilterList_EmptyInfoLayout).setVisibility(View.VISIBLE);
				findViewById(R.id.FilterList_RecyclerView).setVisibility(View.GONE);
			} else {
				findViewById(R.id.FilterList_EmptyInfoLayout).setVisibility(View.GONE);
				findViewById(R.id.FilterList_RecyclerView).setVisibility(View.VISIBLE);
			}
		});
	}

	public void onBackClick(View view) {

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {

				if (data.getBooleanExtra("filterChanged", false)) {

					filterChanged = true;

					runOnUiThread(() -> {

						// The child activity saved its changes to file, so the list is reloaded,
						// sorted and renamed. The whole data set is then notified, because sorting
						// can move any entry.
						filters.loadFromFile(this);
						filters.sort();

						filters.setCategoryNames(repository, getString(R.string.dowolna));

						recyclerViewAdapter.notifyDataSetChanged();

						// The default is 0 when the extra is absent. A negative index skips the
						// scroll.
						int filterIndex = data.getIntExtra("filterIndex", 0);
						if (filterIndex >= 0) {
							recyclerView.smoothScrollToPosition(filterIndex);
						}

						setSubtitleAndEmptyText();
					});
				}
			}
		}
	}


	private void enableSwipe() {

		swipeCallback = new SwipeCallback(this) {

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

				// The position is read before the action runs, because a deletion changes the
				// adapter.
				int position = viewHolder.getAdapterPosition();
				// If the direction is neither LEFT nor RIGHT, changed stays true and the row is
				// redrawn.
				boolean changed = true;

				if (direction == ItemTouchHelper.LEFT) { // MOVE LEFT

					changed = actionForGesture(Settings.GESTURE_LEFT_ID, position);
				} else if (direction == ItemTouchHelper.RIGHT) { // MOVE RIGHT

					changed = actionForGesture(Settings.GESTURE_RIGHT_ID, position);
				}

				if (changed) {
					recyclerViewAdapter.notifyItemChanged(position);
				}
			}
		};

		new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
	}
}
