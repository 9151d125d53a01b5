/*
 * Builds the rows of a home-screen widget's list. The system calls onDataSetChanged to refresh the
 * static settings and messages held by Receiver_Widget, then getCount and getViewAt to build one
 * card per message. The shared message list is read under a lock on the list itself. The display
 * options are read from Receiver_Widget's static fields without a lock.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

@SuppressWarnings("LoggingSimilarMessage")
class WidgetRemoteViewsFactory
implements RemoteViewsService.RemoteViewsFactory
{
  private final Context context;
  private final static String whereLog = "Wl";

  WidgetRemoteViewsFactory(Context context)
  {
    this.context = context;
  }

  @Override
  public void onCreate()
  { }

  @Override
  public void onDestroy()
  { }

  @Override
  public int getCount()
  {
    int result;
    // Takes the same lock that getViewAt uses when reading items.
    synchronized(Receiver_Widget.messages)  {
      result = Receiver_Widget.messages.size();
    }
    return result;
  }

  @Override
  public RemoteViews getViewAt(int position)
  {
    // One colour per message level 0 to 5; any level outside that range uses entry 0.
    final int[] circlesColorsTable = new int[]{ 0xB0808080, 0xB053B257, 0xB02A80C4, 0xB0FFC414, 0xB0D80D0D, 0xB09A0B3B };
    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_list_card);
    Message msg;
    try {
      synchronized(Receiver_Widget.messages) {
        // The list can shrink between getCount and this call, so an out-of-range position gets the
        // blank card.
        if(position < Receiver_Widget.messages.size())
          msg = Receiver_Widget.messages.get(position);
        else
          return view; //empty view if index out of range
      }

      // The circle takes the title size when the place is shown and the place size otherwise.
      view.setTextViewTextSize(R.id.Widget_list_circle, TypedValue.COMPLEX_UNIT_PT, Receiver_Widget.showPlace?Receiver_Widget.titleSize:Receiver_Widget.placeSize);
      view.setTextViewTextSize(Receiver_Widget.idPlace, TypedValue.COMPLEX_UNIT_PT, Receiver_Widget.placeSize);
      view.setTextViewTextSize(Receiver_Widget.idTitle, TypedValue.COMPLEX_UNIT_PT, Receiver_Widget.titleSize);

      // The layout holds four place and four title variants; only the ones whose ids
      // Receiver_Widget chose as idPlace and idTitle stay visible, and the rest are removed.
      view.setViewVisibility(R.id.Widget_list_placeBoldCond, Receiver_Widget.idPlace==R.id.Widget_list_placeBoldCond?View.VISIBLE:View.GONE);
      view.setViewVisibility(R.id.Widget_list_placeBold, Receiver_Widget.idPlace==R.id.Widget_list_placeBold?View.VISIBLE:View.GONE);
      view.setViewVisibility(R.id.Widget_list_placeCond, Receiver_Widget.idPlace==R.id.Widget_list_placeCond?View.VISIBLE:View.GONE);
      view.setViewVisibility(R.id.Widget_list_placeNormal, Receiver_Widget.idPlace==R.id.Widget_list_placeNormal?View.VISIBLE:View.GONE);
      view.setViewVisibility(R.id.Widget_list_titleBoldCond, Receiver_Widget.idTitle==R.id.Widget_list_titleBoldCond?View.VISIBLE:View.GONE);
      view.setViewVisibility(R.id.Widget_list_titleBold, Receiver_Widget.idTitle==R.id.Widget_list_titleBold?View.VISIBLE:View.GONE);
      view.setViewVisibility(R.id.Widget_list_titleCond, Receiver_Widget.idTitle==R.id.Widget_list_titleCond?View.VISIBLE:View.GONE);
      view.setViewVisibility(R.id.Widget_list_titleNormal, Receiver_Widget.idTitle==R.id.Widget_list_titleNormal?View.VISIBLE:View.GONE);

      if(Receiver_Widget.showLevels) {
        view.setTextColor(R.id.Widget_list_circle, msg.level>=0 && msg.level<6 ? circlesColorsTable[msg.level] : circlesColorsTable[0]);
        view.setViewVisibility(R.id.Widget_list_circle, View.VISIBLE);
      }
      else
        view.setViewVisibility(R.id.Widget_list_circle, View.GONE);

      view.setViewVisibility(Receiver_Widget.idPlace, Receiver_Widget.showPlace?View.VISIBLE:View.GONE);
      // A colon is appended to the place name.
      view.setTextViewText(Receiver_Widget.idPlace, msg.placeName+":");
      view.setTextColor(Receiver_Widget.idPlace, Receiver_Widget.colorPlace);

      if(Receiver_Widget.showAbstract)
        view.setTextViewText(Receiver_Widget.idTitle, msg.abstr);
      else
        view.setTextViewText(Receiver_Widget.idTitle, msg.title);
      view.setTextColor(Receiver_Widget.idTitle, Receiver_Widget.colorTitle);

      // A fill-in intent on the title, place and circle only takes effect together with a
      // pending-intent template set on the list collection.
      if(Receiver_Widget.openApp) {
        Intent intent = new Intent(context, Activity_NotificationFake.class);
        view.setOnClickFillInIntent(Receiver_Widget.idTitle, intent);
        view.setOnClickFillInIntent(Receiver_Widget.idPlace, intent);
        view.setOnClickFillInIntent(R.id.Widget_list_circle, intent);
      }
    } catch(Exception e) {
      // A failure is logged, and the card is still returned as far as it was filled.
      Tools.ERR(context, whereLog, "Widget error", e);
    }
    return view;
  }

  @Override
  public RemoteViews getLoadingView()
  {
    // Null makes the system use its default loading view.
    return null;
  }

  @Override
  public int getViewTypeCount()
  {
    return 1;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public boolean hasStableIds()
  {
    // The ids are positions, which do not follow a message when the list changes.
    return false;
  }

  @Override
  public void onDataSetChanged()
  {
    // Refreshes the static fields that getCount and getViewAt read; the settings are loaded before
    // the messages.
    Receiver_Widget.getSetting(context);
    Receiver_Widget.setMessages(context);
  }

}
