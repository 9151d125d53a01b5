/*
 * Fills a list with geoplaces. values holds positions in geoplaceSet, and each row shows a place
 * name plus latitude and longitude formatted with labels supplied by the caller. Rows are
 * recycled, and their child views are cached in a ViewHolder kept in the row tag.
 */
package com.aldeno.ostrzegator;

import android.annotation.SuppressLint;
import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class GeoplaceArrayAdapter extends ArrayAdapter<Integer> {
	private final Context context;
	private final GeoplaceSet geoplaceSet;
	private final ArrayList<Integer> values;
	private final String latitude_str;
	private final String longitude_str;

	/**
	 * The caller passes the longitude label before the latitude label.
	 */
	GeoplaceArrayAdapter(Context context, GeoplaceSet geoplaceSet, ArrayList<Integer> values, String lon, String lat) {
		super(context, R.layout.geoplace_list_element, values);
		this.context=context;
		this.geoplaceSet=geoplaceSet;
		this.values=values;
		latitude_str=lat;
		longitude_str=lon;
	}

	private static class ViewHolder {
		TextView name;
		TextView xy;
	}

	@SuppressLint("SetTextI18n")
	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		ViewHolder viewHolder;
		View rowView;
		// A row is inflated only when there is no recycled view; its holder is stored as the tag
		// so that later binds skip findViewById.
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.geoplace_list_element, parent, false);
			viewHolder = new ViewHolder();
			
			viewHolder.name = (TextView) rowView.findViewById(
					R.id.geoplacelist_textView_Name);
			viewHolder.xy = (TextView) rowView.findViewById(
					R.id.geoplacelist_textView_XY);

			rowView.setTag(viewHolder);
		} 
		else {
			rowView = convertView;
			viewHolder = (ViewHolder) rowView.getTag();
		}

		// An out-of-range position returns the row untouched, so a recycled view keeps its
		// previous text.
		if(position<0 || position>=values.size()) return rowView;

		Geoplace geoplace;
		// The entry in values is an index into geoplaceSet, not a list position.
		geoplace=geoplaceSet.get(values.get(position));

		viewHolder.name.setText(geoplace.name);
		// Produces two lines, latitude first, each as "<label>: <formatted coordinate>".
		viewHolder.xy.setText(latitude_str+": "+Tools.geo2s(geoplace.lat,true)+"\n"+
						longitude_str+": "+Tools.geo2s(geoplace.lon,false));

		return rowView;
	}
}
