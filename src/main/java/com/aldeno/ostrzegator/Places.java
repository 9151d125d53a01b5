/*
 * Keeps the user's named map places in memory and persists them to config/places, one line per
 * place as name|lat|lng|zoom|. Coordinates are stored as integers in ten-thousandths of a degree
 * and converted to degrees by Place on read. Loading and saving both hold the in-process
 * "filePlaces" lock, and loading also takes a file lock on the channel. The list is visible to the
 * package, so adapters edit it directly and call saveToFile afterwards.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

class Places
{
	private static final String			whereLog = "P";


    final 	ArrayList<Place>			places      = new ArrayList<>();






//region ███████ Konstruktory ███████████████████████████████████████████████████████████████████████████████████████████████████████████████

	Places() { }

	/**
	 * Reads the file at once; a missing or unreadable file leaves the list empty.
	 */
	Places(Context context)
	{
		loadFromFile(context);
	}

//endregion


//region ███████ Obiekt private ███████████████████████████████████████████████████████████████████████████████████████████████████████████

	void sort()
	{
		Collections.sort(places, new Place.PlaceComparator());
	}

	/**
	 * The list is cleared first, so a missing file, refused lock or read error yields an empty
	 * list rather than stale entries.
	 */
	void loadFromFile(Context context)
	{

        Locks.lock(context, "filePlaces");
        FileLock lock = null;
		try
		{
			places.clear();
			final File file = new File(context.getFilesDir() + "/config/places");
			if(!file.exists()) return;
			final FileInputStream fis = new FileInputStream(file);
            // If the file lock cannot be taken, the stream is closed and the list stays empty.
            lock = Tools.lockFile(context, "config/places", fis.getChannel(), true);
            if(lock == null)
            {
                fis.close();
                return;
            }

            try
            {
                final BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // split drops the empty field after the trailing '|', so a well-formed line
                    // gives four parts; other lines are skipped. Unparseable numbers become 0, or
                    // 5.0 for zoom.
                    final String[] parts = line.split("\\|");
                    if ( parts.length == 4 ) addPlace(Tools.unescapeFcmStr(parts[0]), Tools.s2i(parts[1], 0), Tools.s2i(parts[2], 0), (float)Tools.s2d(parts[3], 5.0));
                }
                // Zwolnienie blokady przed zamknięciem kanału
                lock.release();
                lock = null;
                reader.close();
            } finally
            {
                if (lock != null)   lock.release();
                fis.close();
            }
		}
		catch(Exception ex)
		{
			Tools.ERR(context, whereLog, "Cannot read file [config/places]", ex);
        }
        finally
        {
            Locks.unlock(context, "filePlaces");
        }
	}

    void saveToFile(Context context)
	{
		// The text is built before the lock is taken, so the lock covers only the write.
		final StringBuilder sb = new StringBuilder();
		for(Place place : places)
		{
			place.appendToStringBuilder(sb);
			sb.append("\n");
		}

        Locks.lock(context, "filePlaces");
        try
        {
            Tools.saveStringToFile(context, "config/places", sb.toString(), false);
        } finally
        {
            Locks.unlock(context, "filePlaces");
        }
	}

	void addPlace(final String name, final int lat, final int lng, final float zoom)
	{
		places.add(new Place(name, lat, lng, zoom));
	}

	void delPlace(final int idx)
	{
		if(idx >= 0 && idx < places.size()) places.remove(idx);
	}

	/**
	 * Returns the first index whose name equals name exactly (case-sensitive), skipping idToSkip
	 * so a place being renamed does not match itself, or -1 when none matches.
	 */
	int getPlaceByName(final String name, final int idToSkip)
	{
		int i;
		for(i = 0; i < places.size(); i++)
		{
			if(i == idToSkip) continue;
			if(places.get(i).name.equals(name)) return i;
		}
		return -1;
	}

//endregion



	String asString()
	{

		final StringBuilder buff = new StringBuilder();
		boolean first = true;
		for(Place place : places)
		{
			if(!first) buff.append("; ");
			buff.append('[').append(place.name).append(": ");

			// Stored units are divided by 10000 and printed to five decimals with an English
			// locale so the separator is a dot; lat 521234 gives 52.12340.
			buff.append("(https://www.google.pl/maps/place/")
					.append(String.format(Locale.ENGLISH, "%.5f", place.lat / 10000d))
					.append(",")
					.append(String.format(Locale.ENGLISH, "%.5f", place.lng / 10000d))
					.append(")]");
			first = false;
		}
		return buff.toString();
	}


	static class Place
	{
		String name;
		int lat;
		int lng;
		float zoom;

		Place(String name, int lat, int lng, float zoom)
		{
			this.name = name;
			this.lat = lat;
			this.lng = lng;
			this.zoom = zoom;
		}

		String toHuman()
		{
			// Multiplying by 0.0001 turns stored units into degrees, so 521234 becomes 52.1234.
			return Tools.geo2s(lat * 0.0001, true) + "," + Tools.geo2s(lng * 0.0001, false);
		}

		void appendToStringBuilder(final StringBuilder sb)
		{
			// Writes name|lat|lng|zoom| in the field order loadFromFile parses, with the name
			// escaped.
			sb.append(Tools.escapeFcmStr(name)).append('|').append(lat).append('|').append(lng).append('|').append(zoom).append('|');
		}

		double getLat() { return lat * 0.0001; }
		double getLng() { return lng * 0.0001; }
		LatLng getLatLng()  { return new LatLng(getLat(), getLng()); }

		static class PlaceComparator implements Comparator<Place>
		{
			/**
			 * Names are upper-cased and compared with a Polish collator, so Polish letters sort in
			 * alphabet order rather than by char code.
			 */
			static final Collator collator = Collator.getInstance(new Locale("pl"));

			@Override
			public int compare(Place o1, Place o2)
			{
				String string1 = o1.name.toUpperCase();
				String string2 = o2.name.toUpperCase();
				return collator.compare(string1, string2);
			}
		}
	}


}
