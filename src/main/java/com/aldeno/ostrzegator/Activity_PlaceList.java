/*
 * Shows the user's saved places as a sorted list, opens Activity_Place to view or add one, and
 * deletes a place only after a yes/no overlay confirms it. Places are loaded from file and sorted
 * on create, and reloaded whenever a child activity reports a change; the placesChanged flag
 * collects these changes and is handed back to the caller in finish. Swipe and click gestures map
 * to actions through settings copied into gestureActionCache. Deleting takes two steps:
 * actionRemovePlace remembers the position and shows the overlay, and onYesClick performs the
 * removal.
 */
package com.aldeno.ostrzegator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class Activity_PlaceList extends Activity {
    /**
     * Adapter position picked by a delete gesture, kept until the user answers the overlay;
     * cancelling leaves the old value in place.
     */
    int positionToRemove;
    RecyclerView recyclerView;
    PlacesList_RecyclerViewAdapter recyclerViewAdapter;
    private final Places places = new Places();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tools.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placelist);
        places.loadFromFile(this);
        places.sort();

        setSubtitleAndEmptyText();
        showHideYesNo(false);
        recyclerView = findViewById(R.id.PlaceList_RecyclerView);
        recyclerViewAdapter = new PlacesList_RecyclerViewAdapter(this, places);
        recyclerView.setAdapter(recyclerViewAdapter);
        placesChanged = false;
        // Order matters: enableSwipe needs recyclerView already assigned to attach the helper, and
        // setupSwipe dereferences the swipeCallback that enableSwipe creates.
        enableSwipe();
        cacheActions();
        setupSwipe();
    }

    @Override
    public void finish() {
        // Every exit reports RESULT_OK, so the caller always learns whether places were edited
        // here or in a child activity.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("placesChanged", placesChanged);
        setResult(RESULT_OK, returnIntent);
        super.finish();
    }

    private boolean placesChanged;
    private SwipeCallback swipeCallback;

    /**
     * Slot layout is 0 left, 1 right, 2 click, 3 long click; actionForGesture subtracts one, so
     * gesture id 1 reads slot 0 and an id outside 1..4 throws ArrayIndexOutOfBoundsException.
     */
    void cacheActions() {
        gestureActionCache[2] = Settings.getInt(this, Settings.OPT_GESTURE_CLICK);
        gestureActionCache[3] = Settings.getInt(this, Settings.OPT_GESTURE_LONG_CLICK);
        gestureActionCache[0] = Settings.getInt(this, Settings.OPT_GESTURE_LEFT);
        gestureActionCache[1] = Settings.getInt(this, Settings.OPT_GESTURE_RIGHT);
    }

    private void setupSwipe(){
        int swipeLeftAction = Settings.getInt(this, Settings.OPT_GESTURE_LEFT);
        int swipeRightAction = Settings.getInt(this, Settings.OPT_GESTURE_RIGHT);
        // A direction becomes swipeable only when its action is show or delete; any other setting
        // leaves that side fixed.
        boolean swipeLeft = swipeLeftAction == Settings.GESTURE_DELETE || swipeLeftAction == Settings.GESTURE_SHOW;
        boolean swipeRight = swipeRightAction == Settings.GESTURE_DELETE || swipeRightAction == Settings.GESTURE_SHOW;
        swipeCallback.setMoveLeftRight(swipeLeft, swipeRight);
        swipeCallback.setIconLeftRight(swipeLeftAction, swipeRightAction);
    }

    /**
     * Returns true when the cached action was one this screen handles, false for anything else.
     */
    boolean actionForGesture(int gesture, int position) {
        int action = gestureActionCache[gesture - 1];
        return actionDo(action, position);
    }

    boolean actionDo(int action, int position) {
        switch (action) {
            case Settings.GESTURE_SHOW://open
                actionShowPlace(position);
                return true;
            case Settings.GESTURE_DELETE://delete
                actionRemovePlace(position);
                return true;
            default:
                return false;
        }
    }

    void actionShowPlace(int position) {
        Intent intent = new Intent(this, Activity_Place.class);
        // The index refers to the sorted list shown here; onAddClick passes -1 instead to request
        // a new place.
        intent.putExtra("placeIndex", position);
        startActivityForResult(intent, 1);
    }

    void actionRemovePlace(int position) {
        positionToRemove = position;
        showHideYesNo(true);
    }

    void setSubtitleAndEmptyText() {
        runOnUiThread(() -> {
            {
                TextView tv = findViewById(R.id.PlaceList_HeaderSubtitle);
                // The count picks one of three plural string forms through Tools.pluralName, e.g.
                // 1, 2 or 5 places each get their own wording.
                if (places.places.size() > 0)
                    tv.setText(Tools.fromHtml(getString(R.string.Twoje_miejsca_nr, places.places.size(), getString(Tools.pluralName(places.places.size(), R.string.miejsce1, R.string.miejsce2, R.string.miejsce5)))));
                else
                    tv.setText(Tools.fromHtml(getString(R.string.Twoje_miejsca)));
            }
            {
                TextView tv = findViewById(R.id.PlaceList_EmptyInfo);
                // With no places the list is hidden and an explanatory layout takes its place;
                // otherwise the reverse.
                if (places.places.size() == 0) {
                    tv.setText(Tools.fromHtml(getString(R.string.Możesz_zdefiniować_miejsca)));
                    findViewById(R.id.PlaceList_EmptyInfoLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.PlaceList_RecyclerView).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.PlaceList_RecyclerView).setVisibility(View.VISIBLE);
                    findViewById(R.id.PlaceList_EmptyInfoLayout).setVisibility(View.GONE);
                }
            }
        });
    }

    public void onBackClick(View view) {
        finish();
    }

    public void onAddClick(View view) {
        Intent intent = new Intent(this, Activity_Place.class);
        intent.putExtra("placeIndex", -1);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("placesChanged", false)) {
                placesChanged = true;
                runOnUiThread(() -> {
                    // The child activity saved its edits to the file, so the list is reloaded and
                    // re-sorted from disk rather than patched in memory.
                    places.loadFromFile(this);
                    places.sort();
                    recyclerViewAdapter.notifyDataSetChanged();
                    // Scrolls to the index the child returns, 0 if absent; a negative index skips
                    // scrolling.
                    int position = data.getIntExtra("placeIndex", 0);
                    if (position >= 0)
                        recyclerView.smoothScrollToPosition(position);
                    setSubtitleAndEmptyText();
                });
            }
        }
    }

    private final int[] gestureActionCache = new int[4];

    private void enableSwipe() {
        swipeCallback = new SwipeCallback(this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // After a swipe the row stays slid out; notifyItemChanged rebinds it so it returns
                // to place, which happens when an action ran or the direction was neither left nor
                // right.
                int position = viewHolder.getAdapterPosition();
                boolean changed;
                if (direction == ItemTouchHelper.LEFT)
                    changed = actionForGesture(Settings.GESTURE_LEFT_ID, position);
                else if (direction == ItemTouchHelper.RIGHT)
                    changed = actionForGesture(Settings.GESTURE_RIGHT_ID, position);
                else
                    changed = true;
                if (changed)
                    recyclerViewAdapter.notifyItemChanged(position);

            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void showHideYesNo(boolean show) {
        // Returning early when nothing changes avoids repeating the accessibility announcement for
        // an overlay already on screen.
        boolean isVisible = ((ConstraintLayout) findViewById(R.id.PlaceList_YesNoDialog)).getVisibility() == View.VISIBLE;
        if (isVisible == show)
            return;
        ConstraintLayout layout = findViewById(R.id.PlaceList_YesNoDialog);
        layout.setVisibility(show ? View.VISIBLE : View.GONE);
        // Screen readers hear the confirmation question because the overlay is a layout, not a
        // system dialog.
        if (show)
            layout.announceForAccessibility(getString(R.string.Czy_na_pewno_chcesz_usunąć_to_miejsce));
    }

    /**
     * Tapping outside the dialog cancels exactly like No.
     */
    public void onDialogYesNoCurtainClick(View view) {
        showHideYesNo(false);
    }

    public void onNoClick(View view) {
        showHideYesNo(false);
    }

    public void onYesClick(View view) {
        showHideYesNo(false);
        // Subtitle and empty view are refreshed afterwards since this removal may have emptied the
        // list.
        recyclerViewAdapter.removeItem(positionToRemove);
        placesChanged = true;
        setSubtitleAndEmptyText();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open confirmation overlay; only a second press leaves the
        // screen.
        if (findViewById(R.id.PlaceList_YesNoDialog).getVisibility() == View.VISIBLE)
            showHideYesNo(false);
        else
            super.onBackPressed();
    }
}
