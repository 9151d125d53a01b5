/*
 * Shows the places held by a Places object as RecyclerView rows with the name and readable
 * coordinates, reading places.places directly so the adapter and its owner share one list. Taps
 * and long presses pass the row position to the activity's gesture handler. removeItem deletes a
 * place, saves the file, and keeps the related setting and the widgets in step.
 */
package com.aldeno.ostrzegator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class PlacesList_RecyclerViewAdapter extends RecyclerView.Adapter<PlacesList_RecyclerViewAdapter.MyViewHolder> {
	private final Activity_PlaceList context;
	private final Places places;
	
	public PlacesList_RecyclerViewAdapter(Activity_PlaceList context, Places places) {
		this.context = context;
		this.places = places;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_placelist_card, parent, false);
		return new MyViewHolder(v);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) 
	{
		holder.name.setText(places.places.get(position).name);
		holder.location.setText(places.places.get(position).toHuman());
	}

	@Override
	public int getItemCount() {
		return places.places.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		private final TextView name;
		private final TextView location;

		public MyViewHolder(View itemView) 
		{
			super(itemView);
			itemView.setOnClickListener(this); // Ustalenie ze jest obsluga onClick w tej widokowej klasie
			itemView.setOnLongClickListener(this); // Ustalenie ze jest obsluga LongClick w tej widokowej klasie
			name = itemView.findViewById(R.id.PlaceListCard_Name);
			location = itemView.findViewById(R.id.PlaceListCard_Location);


		}

		@Override
		public void onClick(View v)
		{
			// getLayoutPosition is passed as is; it is -1 when the row is no longer laid out.
			context.actionForGesture(Settings.GESTURE_CLICK_ID, getLayoutPosition());
		}
		
		@Override
		public boolean onLongClick(View v)
		{
      		context.actionForGesture(Settings.GESTURE_LONG_CLICK_ID, getLayoutPosition());
			return true;
		}
	}

	public void removeItem(int position)
	{
		// The removal is saved before the view is notified, so the file already matches what the
		// list will show.
		places.places.remove(position);
		places.saveToFile(context);
		notifyItemRemoved(position);
		// When the last place is gone, OPT_ONLY_PLACES is turned off and settings are saved;
		// widgets are refreshed after every removal.
		if(places.places.size() == 0)
		{
			Settings.setBool(context, Settings.OPT_ONLY_PLACES, false);
			Settings.saveSettings(context);
		}
		Receiver_Widget.updateWidgets(context.getApplication());
	}
	
}
