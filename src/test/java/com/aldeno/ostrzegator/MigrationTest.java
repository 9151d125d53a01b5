/*
 * Checks the first start over data left by version 3.x in the old preferences file. The old values
 * are written with commit() so they are stored before the list screen starts; the start then moves
 * each one to its new store and empties the old file. Coordinates change from degree strings to
 * integers of degrees times 10,000, so 50.0614 becomes 500614.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

/** The first start of this version over the data of version 3.x, kept in its SharedPreferences. */
public class MigrationTest extends AppTest {

    @Test
    public void firstStartMovesOldVersionData() {
        SharedPreferences old = app.getSharedPreferences("com.aldeno.ostrzegator.PREFS", Context.MODE_PRIVATE);
        old.edit()
                .putString("komunikatyUUID", "0123456789abcdef0123456789abcdef")
                .putInt("komunikatyIntroPhase", 1000)
                .putInt("komunikatyOptionsLang", 2)
                .putBoolean("komunikatyOptionsOnlyGeoplaces", true)
                .putString("komunikatyGeoplaces", "Dom|52.2297|21.0122|15.0|Działka|50.0614|19.9366|12.0|")
                .putString("komunikatyViewedIds", "4:7:")
                .putString("komunikatyCategories", "1:3:")
                .putString("komunikatyCategoriesData", "8|1700000000\n1|1|pl|Pogoda|x|en|Weather|x|\n3|1|pl|Woda|y|en|Water|y|")
                .putString("komunikatyLastLoc", "52.2297:21.0122")
                .commit();

        // Starting the list is what runs the move, and the screen must stay open afterwards.
        Activity_MessageList list = startList();

        assertFalse(list.isFinishing());
        // The old file is emptied, not only copied from.
        assertTrue(old.getAll().isEmpty());
        assertEquals("0123456789abcdef0123456789abcdef", saved(0));
        assertEquals("1", saved(5));
        assertEquals("1", saved(14));
        Places places = new Places(app);
        assertEquals(2, places.places.size());
        assertEquals("Działka", places.places.get(1).name);
        assertEquals(500614, places.places.get(1).lat);
        assertEquals(199366, places.places.get(1).lng);
        // From the viewed ids '4:7:', id 7 must end up in the read set; both old category ids fill
        // both the selected and the full category sets.
        assertTrue(new IdSet(app, "messagesRead", true).contains(7));
        assertEquals("1:3:", new IdSet(app, "categoriesSelected", true).asString(true));
        assertEquals("1:3:", new IdSet(app, "categoriesAll", true).asString(true));
        GeoPoint device = new GeoPoint();
        // The old last location '52.2297:21.0122' becomes the device position 522297, 210122.
        Receiver_Location.getDevLocation(app, device);
        assertEquals(522297, device.lat);
        assertEquals(210122, device.lng);
    }
}
