/*
 * Binds a list of Message objects to RecyclerView rows for the message-list activity, drawing each
 * row as a full or short card. Theme colours for the background and the alert levels are resolved
 * once in the constructor and reused on every bind. The nested ViewHolder routes input back to the
 * activity: the menu icon opens the per-message menu, a tap toggles selection while multiselect is
 * active and otherwise runs the click gesture, and a long press runs the long-click gesture. Row
 * highlighting reads the activity's selected-id set, so a change to that set shows only after the
 * row is rebound.
 */
package com.aldeno.ostrzegator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class MessageList_RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private final Activity_MessageList			context;
	private final ArrayList <Message>			messages;
	/**
	 * Indexed directly by Message.level in onBindViewHolder, so levels must lie in 0..5, matching
	 * colorLevel0 to colorLevel5.
	 */
	private final int[]							levelColors = new int[6];
	private final int							normalBackground;
	private final int							selectedBackground;
    private final String						planeta;





//region ███████ Konstruktor ███████████████████████████████████████████████████████████████████████████████████████████████████████████████

	public MessageList_RecyclerViewAdapter(Activity_MessageList context, ArrayList<Message> messages)
	{
		this.context  		= context;
		this.messages 		= messages;
        this.planeta        = context.getString(R.string.cała_planeta);
		this.normalBackground = Tools.getAttrColor(context, R.attr.colorBackground);
		this.selectedBackground = Tools.getAttrColor(context, R.attr.colorBackgroundSelected);
		this.levelColors[0] = Tools.getAttrColor(context, R.attr.colorLevel0);
		this.levelColors[1] = Tools.getAttrColor(context, R.attr.colorLevel1);
		this.levelColors[2] = Tools.getAttrColor(context, R.attr.colorLevel2);
		this.levelColors[3] = Tools.getAttrColor(context, R.attr.colorLevel3);
		this.levelColors[4] = Tools.getAttrColor(context, R.attr.colorLevel4);
		this.levelColors[5] = Tools.getAttrColor(context, R.attr.colorLevel5);
	}

//endregion




//region ███████ Obsługa widoku wiersza ████████████████████████████████████████████████████████████████████████████████████████████████████████

	@Override
	public int getItemViewType(int position)
	{
	    // Every row reports the same type, the activity's current listSize, so all rows share the
	    // one layout that onCreateViewHolder picks from it.
	    return Activity_MessageList.listSize;
	}

    @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// viewType 0 inflates the full card and any other value the short card; views absent from
		// the inflated layout leave the matching holder fields null.
		View v = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.activity_messagelist_card : R.layout.activity_messagelist_card_short, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
	{
		///////////////////  Pobranie zmiennych do zmiennych 		///////////////////////////////////
		final Message message = messages.get(position);
        final ViewHolder holderMy = (ViewHolder)holder;
		// Start time and expiry text are joined into one line, and each text field is trimmed
		// before display.
		Tools.setTextOrGone(holderMy.dateTime,  message.getTimeStartStrUser(context) + message.getTimeExpiresStrUser(context, true));
		Tools.setTextOrGone(holderMy.category,  message.categoryName.trim());
		Tools.setTextOrGone(holderMy.placeName, message.placeName.trim());
		Tools.setTextOrGone(holderMy.title, message.title.trim());
        Tools.setTextOrGone(holderMy.abstr, message.abstr.trim());
        Tools.setTextOrGone(holderMy.advice, message.advice.trim());

        // When the layout has no place-name view and the abstract is blank, the place name is put
        // into the abstract view so the row still shows it.
        if(holderMy.placeName == null && message.abstr.trim().length() == 0)	        Tools.setTextOrGone(holderMy.abstr, message.placeName.trim());

        ///////////////////  Informacja o tym czy rysować szarą planetę czy sprawdlonego pana	///////////////////////////////////
        if(holderMy.locNow != null)
		{
		    final boolean isLocNow = message.isDevLocated(true);
            final boolean isLocThen = message.isDevLocated(false);

            // Each icon is shown only when its isDevLocated check is true and removed from the
            // layout otherwise.
            holderMy.locNow.setVisibility(isLocNow ? View.VISIBLE : View.GONE);
            holderMy.locThen.setVisibility(isLocThen ? View.VISIBLE : View.GONE);

			Tools.setTextOrGone(holderMy.placesDetected, message.activePlaces2str(planeta));
		}

		///////////////////  Podswietlanie wiersza		///////////////////////////////////
		if(context.idSetSelected.contains(message.messageId)) holderMy.background.setBackgroundColor(selectedBackground);
		else                                            holderMy.background.setBackgroundColor(normalBackground);

		///////////////////  Dla konkretnej wiadomości ustawiamy kolor			///////////////////////////////////
			holderMy.level.setColorFilter(levelColors[message.level]);

		///////////////////	 Obsluga znacznika nieprzeczytanej wiadomosci		///////////////////////////////////
		if(holderMy.newMsg.getTag().toString().equals("short"))	holderMy.newMsg.setVisibility(!message.unread ? View.GONE : View.VISIBLE);
					else                    					holderMy.newMsg.setVisibility(!message.unread ? View.INVISIBLE : View.VISIBLE);
        // The margin copies the marker's visibility just set above while OPT_MARK_NEW_MARGIN is
        // on, and is removed otherwise.
        holderMy.newMsgMargin.setVisibility(Settings.getBool(context, Settings.OPT_MARK_NEW_MARGIN) ? holderMy.newMsg.getVisibility() : View.GONE);
	}

	@Override
	public int getItemCount()
	{
		return this.messages.size();
	}

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		private final TextView dateTime, placeName, category, title, newMsg, advice, abstr, placesDetected;
		private final ImageView locNow, locThen, level;
		private final ConstraintLayout background;
		private final View newMsgMargin;

		public ViewHolder(View itemView)
		{
			super(itemView);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			background      = itemView.findViewById(R.id.MessageListCard_Background);
			dateTime        = itemView.findViewById(R.id.MessageListCard_DateTime);
			category        = itemView.findViewById(R.id.MessageListCard_Category);
			placeName       = itemView.findViewById(R.id.MessageListCard_PlaceName);
			title           = itemView.findViewById(R.id.MessageListCard_Title);
			newMsg          = itemView.findViewById(R.id.MessageListCard_New);
			newMsgMargin    = itemView.findViewById(R.id.MessageListCard_NewMargin);
			abstr           = itemView.findViewById(R.id.MessageListCard_Abstract);
			advice          = itemView.findViewById(R.id.MessageListCard_Advice);
			level           = itemView.findViewById(R.id.MessageListCard_Level);
			placesDetected  = itemView.findViewById(R.id.MessageListCard_PlacesDetected);
			locNow          = itemView.findViewById(R.id.MessageListCard_LocNow2);
			locThen         = itemView.findViewById(R.id.MessageListCard_LocThen2);
			ImageView menu	= itemView.findViewById(R.id.MessageListCard_Menu);
			menu.setOnClickListener(this);
		}

		/**
		 * Reflects the unread flag as of the last bind, read from the marker view rather than from
		 * the message.
		 */
		boolean isUnread()
		{
			return newMsg.getVisibility() == View.VISIBLE;
		}

		@Override
		public void onClick(View v)
		{
			try
			{
				// The layout position indexes the adapter's list; any exception in this handler,
				// such as from a -1 position, is caught and the tap has no further effect.
				final int p = getLayoutPosition();

				final Message m = messages.get(p);

				// Any open menu is closed first, whichever branch follows.
				context.showHideMenu(false);

				// The menu icon shares this listener; its "menu" tag tells it apart from the row,
				// and the message id is recorded so the message menu knows its target.
				if(v.getTag() != null && v.getTag().toString().equals("menu"))
				{
					context.menuMessageId = m.messageId;
					context.showHideMessageMenu(true);
					return;
				}

                // A positive selected count means multiselect mode: the tap toggles the message
                // id, redraws only this row so its background updates, and refreshes the selection
                // menu.
                if(context.selected > 0)
                {
                    //Obsluga multiselect
                    if(context.idSetSelected.contains(m.messageId)) context.idSetSelected.remove(m.messageId);
                    else                                            context.idSetSelected.add(m.messageId);
					notifyItemChanged(p);

                    context.showHideMenuSelected();
                } else context.actionForGesture(Settings.GESTURE_CLICK_ID, m, p);
			} catch(Exception ex){}
		}

		@Override
		public boolean onLongClick(View v)
		{
			final int p = getLayoutPosition();
			// -1 while a layout is pending or after the row was removed: the press is not handled.
			if (p < 0) return false;
			final Message m = messages.get(p);

			context.actionForGesture(Settings.GESTURE_LONG_CLICK_ID, m, p);
			return true;
		}
	}

//endregion


}
