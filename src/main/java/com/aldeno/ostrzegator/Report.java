/*
 * Holds one report's texts and an optional area, given as geopoints and a radius, and converts it
 * to and from two pipe-separated forms. One is the stored line, read by parseRepository and
 * written by toRepositoryString; the other is the pushed message read by parseGCM. isActive
 * combines the active flag with a check of the device location against the area, and caches that
 * outcome in geo_cache until it is reset to 0. Points must be allocated with allocPlaceGeopoints
 * before addPlaceGeopoint fills them.
 */
package com.aldeno.ostrzegator;

import android.location.Location;

import java.util.ArrayList;

class Report {
    /**
     * Position of this report in its ReportSet list; it stays -1 until the set assigns it.
     */
    public int index=-1;
    int id=-1;
    boolean active=false;
    String title="";
    String body="";
    String signature="";
    String address="";
    String phone="";
    double place_radius_range=0;
    private GeoPoint[] place_geopoints=null;
    int place_geopoints_cnt=0;


    /**
     * Result of the area check: 0 means not yet checked, 1 means inside, and any other value means
     * outside. isGeoActive only recomputes the result when it is 0.
     */
    byte geo_cache=0;
    /**
     * Places found inside the area on the last check; the only value this class adds is -1, the
     * device location.
     */
    private final ArrayList<Integer> geoplaces_active = new ArrayList<>();


    /**
     * Starts an empty array of cnt slots that addPlaceGeopoint fills in order; calling
     * addPlaceGeopoint more than cnt times runs past the array.
     */
    void allocPlaceGeopoints(int cnt){
        place_geopoints=new GeoPoint[cnt];
        place_geopoints_cnt=0;
    }
    void addPlaceGeopoint(double lat, double lng){
        place_geopoints[place_geopoints_cnt++]=new GeoPoint(lat,lng);
    }

    /**
     * One point with a radius is a circle, one point with no radius must match exactly, and three
     * or more points form a polygon. The geopoints hold 1/10000 degree, so the location in degrees
     * is brought to that unit.
     */
    private boolean isInside(double lat, double lng){
        return Tools.coversPoint(place_geopoints, place_geopoints_cnt, (int) place_radius_range,
                (int) Math.round(lat*10000), (int) Math.round(lng*10000));
    }

    private void addUniqueGeoPlace(int index){
        synchronized(geoplaces_active) {
            if (geoplaces_active.indexOf(index)<=0) geoplaces_active.add(index);
        }
    }

    /**
     * Fields in the order parseRepository reads them. Coordinates are stored as degrees times
     * 10000, as the geopoints hold them, so 52.2297 is written as 522297.
     */
    String toRepositoryString(){
        String output="";
        output+=""+id+"|";
        output+=(active?1:0)+"|";
        output+=Tools.escapeFcmStr(title)+"|";
        output+=Tools.escapeFcmStr(body)+"|";
        output+=Tools.escapeFcmStr(signature)+"|";
        output+=Tools.escapeFcmStr(address)+"|";
        output+=Tools.escapeFcmStr(phone)+"|";
        output+=place_radius_range+"|";
        String points="";
        // Points are built before the count is appended, so the count comes before them in the
        // output, matching the order the parsers read.
        for (int i=0; i<place_geopoints_cnt; i++) points+=place_geopoints[i].lat+"|"+place_geopoints[i].lng+"|";
        output+=place_geopoints_cnt+"|";
        output+=points;
        return output;
    }

    boolean parseRepository(LineScanner ls){
        String[] elems=ls.nextLine().split("\\|");
        int i=0, ecnt=elems.length;

        // The eight fields up to and including the radius must be present before any field is
        // overwritten.
        if (ecnt<3+5) return false;
        place_geopoints=null;
        place_geopoints_cnt=0;
        id=Tools.s2i(elems[i++],-1);
        active=(Tools.s2i(elems[i++],0)==1);
        title=Tools.unescapeFcmStr(elems[i++]);
        body=Tools.unescapeFcmStr(elems[i++]);
        signature=Tools.unescapeFcmStr(elems[i++]);
        address=Tools.unescapeFcmStr(elems[i++]);
        phone=Tools.unescapeFcmStr(elems[i++]);
        place_radius_range=Tools.s2d(elems[i++], 0);
        // The point count field is also required.
        if (i>=ecnt) return false;

        int cnt=Tools.s2i(elems[i++],0);
        // Each point needs two remaining elements. For example, with 13 elements and i at 9, at
        // most (13-9)/2 = 2 points are accepted.
        if ((cnt<0)||(cnt>(ecnt-i)/2)) return false;
        allocPlaceGeopoints(cnt);
        for (int j=0; j<cnt; j++){
            if (i>=ecnt-1) return false;
            double lat=Tools.s2d(elems[i++], 0);
            double lng=Tools.s2d(elems[i++], 0);
            // A value beyond ±180 cannot be degrees, so it is taken as 1/10000 degree and 522297
            // becomes 52.2297; smaller values are used as degrees.
            if (Math.abs(lat)>180) lat=lat/10000;
            if (Math.abs(lng)>180) lng=lng/10000;
            addPlaceGeopoint(lat, lng);
        }
        return true;
    }

    boolean parseGCM(String elems[]){
        // Element 0 is the action and version header, so fields start at 1. The ten required
        // elements are the header, eight fields and the point count.
        int i=1, ecnt=elems.length;
        if (ecnt<10) return false;

        place_geopoints=null;
        place_geopoints_cnt=0;
        id=Tools.s2i(elems[i++],-1);
        // Any value other than 0 counts as active.
        active=Tools.s2i(elems[i++],-1)!=0;
        title=Tools.unescapeFcmStr(elems[i++]);
        body=Tools.unescapeFcmStr(elems[i++]);
        signature=Tools.unescapeFcmStr(elems[i++]);
        address=Tools.unescapeFcmStr(elems[i++]);
        phone=Tools.unescapeFcmStr(elems[i++]);
        place_radius_range=Tools.s2d(elems[i++], 0);
        int cnt=Tools.s2i(elems[i++],0);
        if ((cnt<0)||(cnt>(ecnt-i)/2)) return false;
        allocPlaceGeopoints(cnt);
        for (int j=0; j<cnt; j++){
            // Pushed coordinates always arrive in 1/10000 degree, so 522297 becomes 52.2297 before
            // it is stored.
            double lat=Tools.s2d(elems[i++], 0)/10000;
            double lng=Tools.s2d(elems[i++], 0)/10000;
            addPlaceGeopoint(lat, lng);
        }
        return true;
    }

    boolean isActive(){
        return this.active && isGeoActive();
    }

    private boolean isGeoActive(){
        // A report without points has no area, so location never limits it.
        if (this.place_geopoints_cnt==0) return true;
        switch (geo_cache) {
            case 0: {
                geoplaces_active.clear();
                // With no known location the area check fails and the cache is set to 2, so the
                // report stays inactive until the cache is reset.
                Location loc=OstrzegatorApplication.geoplaceSet.device_location;
                // -1 oznacza bieżącą lokalizację urządzenia
                if ((loc!=null)&&(isInside(loc.getLatitude(),loc.getLongitude()))) addUniqueGeoPlace(-1);

                if (geoplaces_active.size() > 0) {
                    geo_cache = 1;
                } else {
                    geo_cache = 2;
                    return false;
                }
            }
            break;
            // A cached inside result is returned without checking the location again.
            case 1: {
            }
            break;
            default: {
                return false;
            }
        }
        return true;
    }
}
