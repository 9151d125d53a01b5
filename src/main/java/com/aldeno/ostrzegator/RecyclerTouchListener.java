/*
 * Turns touches on the main alert list into actions: a single tap opens the alert's detail, and a
 * long press opens a dialog of actions for that alert. Row positions map to alerts through
 * Activity_Main's parallel alertIndeces and alertIds lists. The index is rechecked against the id
 * in OstrzegatorData before use. Each action dismisses the dialog, updates the alert and its saved
 * id lists, and tells the adapter or the activity what changed.
 */
package com.aldeno.ostrzegator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
  /**
   * The detector reports a tap as handled and opens the menu on a long press;
   * onInterceptTouchEvent feeds it every event.
   */
  private GestureDetector gestureDetector;
  private final Activity_Main am;

  RecyclerTouchListener(Activity_Main am, RecyclerView recyclerView) {
    this.am = am;
    gestureDetector = new GestureDetector(am, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        // Returning true makes gestureDetector.onTouchEvent return true for the up event that ends
        // a tap, and that return opens the detail in onInterceptTouchEvent.
        return true;
      }
      @Override
      public void onLongPress(MotionEvent e) {
        // A press over empty space finds no child, so no menu opens.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null) {
          showMenu(child,recyclerView.getChildLayoutPosition(child));
        }
      }
    });
  }

  private void showMenu(View v, final int position) {

    // A position outside the lists returns without a dialog.
    if (Activity_Main.alertIndeces == null || position < 0 || position >= Activity_Main.alertIndeces.size())
      return;
    int a_index = Activity_Main.alertIndeces.get(position);
    int a_id = Activity_Main.alertIds.get(position);

    // The stored index may be stale; the id lookup corrects it, and validAlertIndex rejects the
    // case where the alert is gone.
    a_index = OstrzegatorData.fixAlertIndex(a_index,a_id);
    if (!OstrzegatorData.validAlertIndex(a_index))   // alert mogl juz zginac
      return;

    final Alert alert = OstrzegatorData.getAlert(a_index);
    if (alert == null)
      return;

    //instantiate custom view
    float scale = am.getResources().getDisplayMetrics().density;
    // Converts dp to pixels with rounding: at density 2.0, 10 dp gives (int) 20.5 = 20 px, and 15
    // dp gives 30 px.
    int m_top = (int) (10 * scale + 0.5);
    int m_left = (int) (15 * scale + 0.5);
    int m_right = (int) (10 * scale + 0.5);

    LinearLayout popup_layout = new LinearLayout(am);
    popup_layout.setOrientation(LinearLayout.VERTICAL);

    TextView b_header = new TextView(am);
    b_header.setText(String.format(am.getString(R.string.MainMessageHeader), Tools.l2sNice(alert.id)));

    b_header.setTextSize(13);
    b_header.setPadding(m_left, m_top, m_right, 0);
    popup_layout.addView(b_header);

    TextView b_subheader = new TextView(am);
    b_subheader.setText(alert.title);
    b_subheader.setTextSize(14);
    b_subheader.setTextColor(OstrzegatorApplication.colorBlue);
    b_subheader.setPadding(m_left, 0, m_right, m_top);
    popup_layout.addView(b_subheader);

    View v_bar = new View(am);
    v_bar.setBackgroundColor(OstrzegatorApplication.colorBlue);
    // A 2-pixel blue line separates the header from the action rows.
    v_bar.setLayoutParams(new LinearLayout.LayoutParams(5000, 2));
    popup_layout.addView(v_bar);

    // usun
    TextView b_usun = new TextView(am);
    b_usun.setText(am.getString(R.string.MsgListRemove));
    b_usun.setTextSize(16);
    b_usun.setPadding(m_left, m_top, m_right, m_top);
    b_usun.setBackgroundColor(OstrzegatorApplication.colorMenuBg);
    popup_layout.addView(b_usun);

    // pokaz
    TextView b_show = new TextView(am);
    b_show.setText(am.getString(R.string.MsgListShow));
    b_show.setTextSize(16);
    b_show.setPadding(m_left, m_top, m_right, m_top);
    b_show.setBackgroundColor(OstrzegatorApplication.colorMenuBg);
    popup_layout.addView(b_show);

    // show on the map
    TextView b_map = new TextView(am);
    b_map.setText(am.getString(R.string.MsgListShowMap));
    b_map.setTextSize(16);
    // The map row is disabled, and so ignores taps, when the alert has no place or event
    // geopoints.
    b_map.setEnabled(alert.place_geopoints_cnt > 0 || alert.event_geopoints_cnt > 0);
    b_map.setPadding(m_left, m_top, m_right, m_top);
    b_map.setBackgroundColor(OstrzegatorApplication.colorMenuBg);
    popup_layout.addView(b_map);

    // oznacz przeczytane / nieprzeczytane
    TextView b_mark = new TextView(am);
    b_mark.setPadding(m_left, m_top, m_right, m_top);
    // The label shows the opposite of the current state, so tapping the row toggles it.
    if (alert.viewed)
      b_mark.setText(am.getString(R.string.MsgListMarkUnRead));
    else
      b_mark.setText(am.getString(R.string.MsgListMarkRead));
    b_mark.setTextSize(16);
    b_mark.setBackgroundColor(OstrzegatorApplication.colorMenuBg);
    popup_layout.addView(b_mark);

    // kopiuj
    TextView b_copy = new TextView(am);
    b_copy.setText(am.getString(R.string.MsgListCopyToClipboard));
    b_copy.setPadding(m_left, m_top, m_right, m_top);
    b_copy.setTextSize(16);
    b_copy.setBackgroundColor(OstrzegatorApplication.colorMenuBg);
    popup_layout.addView(b_copy);

    AlertDialog.Builder b = new AlertDialog.Builder(am);
    b.setView(popup_layout);
    final Dialog d = b.create();
    // Touching outside the dialog closes it without an action.
    d.setCanceledOnTouchOutside(true);

    b_usun.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        d.dismiss();
        // Delete keeps the alert object but flags it and records its id in the saved deleted list.
        // Both position lists drop the same entry, so they stay aligned. The unread counter falls
        // by one only when the alert was unread.
        OstrzegatorApplication.addAndSave(OstrzegatorApplication.l_deleted,alert.id);
        alert.deleted = true;
        Activity_Main.alertIndeces.remove(position);
        Activity_Main.alertIds.remove(position);
        am.adapter.notifyItemRemoved(position);
        am.updateNewMessages(alert.viewed ? 0 : -1);

        Toast t = Toast.makeText(am, am.getString(R.string.MsgDeleted), Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
      }
    });
    b_mark.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        d.dismiss();

        // Toggles read state: the id moves into or out of the saved viewed list, and the unread
        // counter moves the opposite way, -1 when marking read and +1 when marking unread.
        if (alert.viewed) {
          OstrzegatorApplication.removeAndSave(OstrzegatorApplication.l_viewed, alert.id);
          alert.viewed = false;
          am.updateNewMessages(+1);
          am.adapter.notifyItemChanged(position);
        } else {
          OstrzegatorApplication.addAndSave(OstrzegatorApplication.l_viewed, alert.id);
          alert.viewed = true;
          am.updateNewMessages(-1);
          am.adapter.notifyItemChanged(position);
        }
      }
    });

    b_show.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        d.dismiss();
        // Uses the list position captured at the long press, not the alert index.
        am.showDetail(position);
      }
    });

    b_copy.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        // The main activity is fetched again from the application registry and shadows the
        // captured field; if none is registered, nothing is copied. The clip label is the alert id
        // as text.
        Activity_Main am = (Activity_Main) OstrzegatorApplication.getActivity("Main");
        if (am != null) {
          ClipboardManager clipboard = (ClipboardManager) am.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText(alert.id + "", alert.toClipboard());
          clipboard.setPrimaryClip(clip);
        }
        d.dismiss();
      }
    });

    b_map.setOnClickListener (new View.OnClickListener() {
        public void onClick(View view) {
            d.dismiss();

            boolean refresh_list = false;
            // Opening the map counts as reading the alert, and refresh_list tells the map activity
            // whether the read state changed.
            if (!alert.viewed) {
                alert.viewed = true;
                refresh_list = true;
                OstrzegatorApplication.addAndSave(OstrzegatorApplication.l_viewed, alert.id);
            }

            Intent intent = new Intent(am,Activity_AlertMap.class);
            intent.putExtra("com.aldeno.ostrzegator.MESSAGE.1", alert.index);
            intent.putExtra("com.aldeno.ostrzegator.MESSAGE.2", alert.id);
            intent.putExtra("com.aldeno.ostrzegator.MESSAGE.3", refresh_list);
            // The app state is set to starting before the map activity is launched.
            OstrzegatorApplication.stateChange(appState.starting,am);
            am.startActivity(intent);
        }
    });

    d.show();
  }

  @Override
  public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
    View child = rv.findChildViewUnder(e.getX(), e.getY());

    if (child != null) {
      // Any event the detector reports as a tap over a row opens that row's detail. This uses
      // getChildAdapterPosition, while the long press uses getChildLayoutPosition.
      if (gestureDetector.onTouchEvent(e)) {
        if (am != null)
          am.showDetail(rv.getChildAdapterPosition(child));
      }
    }
    // Returning false leaves every event to the RecyclerView, so scrolling still works and
    // onTouchEvent below is never sent a stream.
    return false;
  }

  @Override
  public void onTouchEvent(RecyclerView rv, MotionEvent e) {
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
  }
}
