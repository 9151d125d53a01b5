/*
 * Keeps an ordered list of geoplaces in which every element's index equals its list position. All
 * list access is serialised on the shared OstrzegatorApplication.geoplaceLock. The set is
 * serialised as one flat '|'-separated string with four fields per place, and fromString rebuilds
 * it. device_location is a plain field outside the lock.
 */
package com.aldeno.ostrzegator;

import android.location.Location;

import java.util.ArrayList;

class GeoplaceSet {
    private ArrayList<Geoplace> geoplaceList;
    Location device_location;

    /**
     * The list is null until reset or fromString runs; size and get handle that case, but add,
     * delete and toString need it to have run first.
     */
    void reset(){
        synchronized (OstrzegatorApplication.geoplaceLock) {
            geoplaceList = new ArrayList<>();
        }
    }

    public String toString(){
        synchronized (OstrzegatorApplication.geoplaceLock) {
            String ret = "";
            boolean first = true;
            for (Geoplace g : geoplaceList) {
                if (!first) ret += "|";
                ret += g.toString();
                first = false;
            }
            return ret;
        }
    }

    void add(Geoplace g){
        synchronized (OstrzegatorApplication.geoplaceLock) {
            g.index = geoplaceList.size();
            geoplaceList.add(g);
        }
    }

    void delete(int index){
        synchronized (OstrzegatorApplication.geoplaceLock) {
            geoplaceList.remove(index);
            // Renumbers after a removal so index keeps matching position; deleting position 1 of
            // three places gives the former third place index 1.
            for (int i = 0; i < geoplaceList.size(); i++) {
                geoplaceList.get(i).index = i;
            }
        }
    }

    int size(){
        synchronized (OstrzegatorApplication.geoplaceLock) {
            return geoplaceList==null ? 0 : geoplaceList.size();
        }
    }

    Geoplace get(int i){
        synchronized (OstrzegatorApplication.geoplaceLock) {
            return geoplaceList == null || (i < 0 || i >= geoplaceList.size()) ?
                    null : geoplaceList.get(i);
        }
    }

    void fromString(String gs){
        synchronized (OstrzegatorApplication.geoplaceLock) {
            reset();
            // A blank string leaves the set empty.
            if(gs.trim().equals("")) return;
            // Fields are consumed four at a time, so "Home|52.2|21.0|10.0" yields one place. reset
            // and add lock geoplaceLock again, which works because Java monitors are reentrant.
            String sa[] = gs.split("\\|");
            for (int i = 0; i < sa.length; i += 4) {
                Geoplace g = new Geoplace();
                g.name = Tools.unescapeFcmStr(sa[i]);
                g.lat = Double.parseDouble(sa[i + 1]);
                g.lon = Double.parseDouble(sa[i + 2]);
                g.zoom = Double.parseDouble(sa[i + 3]);
                add(g);
            }
        }
    }
}
