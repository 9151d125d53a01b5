/*
 * A report category record read from '|'-separated tokens by parse and written back in the same
 * field order by appendToStringBuilder. It can be copied with its range points, compared for list
 * redraws, and checked as active: enabled and either exempt by id or covering the device location.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

class ReportCategory
{
	private static final String whereLog = "R";

	/**
	 * Stays -1 when unparsed; parse also keeps the current value if the id token is not a number.
	 */
	int reportCategoryId = -1;
	boolean active = true;
	boolean location_required = false;
	boolean contact_required = false;
	boolean photo_required = false;
	String title = "";
	String body = "";
	String phone = "";

	/**
	 * The radius, points and point count are passed together to Tools.coversPoint.
	 */
	int placeRangeRadius = -1;
	GeoPoint[] placeRange = null;
	/**
	 * Number of entries of placeRange that are used; serialization and coverage both rely on it.
	 */
	int placeRangeCnt = 0;


	ReportCategory()
	{
	}



	/**
	 * Strings are shared, but range points are rebuilt one by one with GeoPoint's copy constructor
	 * across the whole source array.
	 */
	ReportCategory(ReportCategory original)
	{
		reportCategoryId = original.reportCategoryId;
		active = original.active;
		location_required = original.location_required;
		contact_required = original.contact_required;
		photo_required = original.photo_required;
		title = original.title;
		body = original.body;
		phone = original.phone;

		placeRangeRadius = original.placeRangeRadius;
		placeRangeCnt = original.placeRangeCnt;
		if (original.placeRange != null)
		{
			placeRange = new GeoPoint[original.placeRange.length];
			for (int i=0; i<original.placeRange.length; i++)
				placeRange[i] = new GeoPoint(original.placeRange[i]);
		}
	}



	/**
	 * hasVersion skips a leading token. Any exception, such as too few tokens, makes it log and
	 * return false, and fields read before the failure keep their new values. For example, a range
	 * count of 2 consumes four coordinate tokens.
	 */
	boolean parse(Context context, String[] tok, boolean hasVersion)
	{
		// report_category_id|active|name|body|language_country|language_iso2|phone|range_radius|range_size|[range_point1_lat|range_point1_lng|]+[location_required|contact_required|photo_required]
		//
		int idx = (hasVersion) ? 1 : 0;
		try
		{
			reportCategoryId = Tools.s2i(tok[idx++], reportCategoryId);
			active = Tools.s2i(tok[idx++], 0) == 1;
			title = Tools.unescapeFcmStr(tok[idx++]);
			body = Tools.unescapeFcmStr(tok[idx++]);
			// language_country
			// language_iso2
			idx += 2;

			phone = Tools.unescapeFcmStr(tok[idx++]);

			placeRangeRadius = Tools.s2i(tok[idx++], placeRangeRadius);
			placeRangeCnt = Tools.s2i(tok[idx++], 0);
			if (placeRangeCnt > 0)
			{
				placeRange = new GeoPoint[placeRangeCnt];
				for (int i=0; i<placeRangeCnt; i++)
				{
					// Each point reads lat then lng, each defaulting to 0 when not a number.
					placeRange[i] = new GeoPoint(Tools.s2i(tok[idx++], 0), Tools.s2i(tok[idx++], 0));
				}
			}
			// The three trailing flags are optional; if they are absent the fields keep their
			// values, and if only one or two are present, the missing index throws and parse
			// returns false.
			if (tok.length > idx)
			{
				location_required = Tools.s2i(tok[idx++], 0) == 1;
				contact_required = Tools.s2i(tok[idx++], 0) == 1;
				photo_required = Tools.s2i(tok[idx++], 0) == 1;
			}
			return true;
		}
		catch (Exception ex)
		{
			Tools.ERR(context, whereLog, "parse()", ex);
		}
		return false;
	}



	void appendToStringBuilder(StringBuilder sb)
	{
		//placeRangeRadius|placeRangeCnt|[placeRange1lat placeRange1lng]+
		sb.append(reportCategoryId).append('|').append(active ? 1 : 0).append('|');
		sb.append(Tools.escapeFcmStr(title)).append('|').append(Tools.escapeFcmStr(body)).append('|');
		// Two empty fields fill the two language positions that parse skips with idx += 2.
		sb.append("||");
		sb.append(Tools.escapeFcmStr(phone)).append('|').append(placeRangeRadius).append('|').append(placeRangeCnt).append('|');
		for (int i=0; i<placeRangeCnt; i++)
		{
			sb.append(placeRange[i].lat).append('|').append(placeRange[i].lng).append('|');
		}
		sb.append(location_required ? 1 : 0).append('|').append(contact_required ? 1 : 0).append('|').append(photo_required ? 1 : 0).append('|');
	}



	private boolean isGeoActive(GeoPoint devLocation)
	{
		// category 13 is not bound to a place
		if (reportCategoryId == Const.O_REPORT_CATEGORY_ID)
			return true;
		if (placeRangeCnt > 0 && devLocation != null)
			return Tools.coversPoint(placeRange, placeRangeCnt, placeRangeRadius, devLocation.lat, devLocation.lng);
		// Without range points or a device location, a category is not active.
		return false;
	}



	boolean isActive(GeoPoint devLocation)
	{
		return active && isGeoActive(devLocation);
	}



	// Adapter do listy zawiadomienia
	//
	boolean isDifferentForList(ReportCategory compareTo)
	{
		// Only id, active flag, title and body are compared; phone, range and required flags do
		// not trigger a redraw.
		return reportCategoryId != compareTo.reportCategoryId || active != compareTo.active || !title.equals(compareTo.title) || !body.equals(compareTo.body);
	}
}
