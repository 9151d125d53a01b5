package com.aldeno.ostrzegator;

import android.location.Location;

import java.util.ArrayList;

/**
 * Report that can be stored as one '|'-separated line and shown only where its geographic area
 * covers the device location.
 */
class Report {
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


    byte geo_cache=0;
    private final ArrayList<Integer> geoplaces_active = new ArrayList<>();


    /**
     * Resets the count, so exactly cnt calls to addPlaceGeopoint may follow; one more overruns the
     * array.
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
     * or more points form a polygon.
     */
    private boolean isInside(double lat, double lng){
        if (place_geopoints_cnt==0) return false;
        if (place_geopoints_cnt==1) {
            if (place_radius_range>0) {
                double lat2=place_geopoints[0].lat*Math.PI/180;
                double lng2=place_geopoints[0].lng*Math.PI/180;
                lat=lat*Math.PI/180;
                lng=lng*Math.PI/180;
                double dlat=lat2-lat;
                double dlng=lng2-lng;
                // Haversine great-circle distance. The 6373 km radius times 1000 gives metres, the
                // same unit as place_radius_range.
                double a=Math.sin(dlat/2)*Math.sin(dlat/2)+Math.cos(lat2)*Math.cos(lat)*Math.sin(dlng/2)*Math.sin(dlng/2);
                // Rounding can push a just outside 0..1, and asin would then return NaN.
                if (a<0) a=0;
                else if (a>1) a=1;
                double c=2*Math.asin(Math.sqrt(a));
                double dist=6373*c*1000;
                return (dist<=place_radius_range);
            } else return ((lat==place_geopoints[0].lat)&&(lng==place_geopoints[0].lng));
        } else {
            boolean inside=false;
            // Even-odd ray casting: each polygon edge crossed at the point's longitude flips
            // inside. j trails i, so the closing edge from the last point back to the first is
            // included.
            for (int i=0, j=place_geopoints_cnt-1; i<place_geopoints_cnt; j=i++) {
                if ((place_geopoints[i].lng>lng)!=(place_geopoints[j].lng>lng)) {
                    // The enclosing test guarantees the two longitudes differ, so this division is
                    // never by zero.
                    if (lat < (place_geopoints[j].lat-place_geopoints[i].lat)*(lng-place_geopoints[i].lng)/(place_geopoints[j].lng-place_geopoints[i].lng)+place_geopoints[i].lat) {
                        inside=!inside;
                    }
                }
            }
            return inside;
        }
    }

    private void addUniqueGeoPlace(int index){
        synchronized(geoplaces_active) {
            if (geoplaces_active.indexOf(index)<=0) geoplaces_active.add(index);
        }
    }

    /**
     * Fields in the order parseRepository reads them. Coordinates are stored as degrees times
     * 10000, rounded, so 52.2297 is written as 522297.
     */
    String toRepositoryString(){
        String output="";
        output+=""+id+"|";
        output+=(active?1:0)+"|";
        output+=Tools.escStr(title)+"|";
        output+=Tools.escStr(body)+"|";
        output+=Tools.escStr(signature)+"|";
        output+=Tools.escStr(address)+"|";
        output+=Tools.escStr(phone)+"|";
        output+=place_radius_range+"|";
        String output2="";
        for (int i=0; i<place_geopoints_cnt; i++) output2+=Math.round(place_geopoints[i].lat*10000)+"|"+Math.round(place_geopoints[i].lng*10000)+"|";
        output+=place_geopoints_cnt+"|";
        output+=output2;
        return output;
    }

    /**
     * Returns false on a short or malformed line; fields assigned before that point keep their new
     * values.
     */
    boolean parseRepository(LineScanner ls){
        String[] elems=ls.nextLine().split("\\|");
        int i=0, ecnt=elems.length;

        // Needs at least the eight fixed fields.
        if (ecnt<3+5) return false;
        place_geopoints=null;
        place_geopoints_cnt=0;
        id=Tools.str2int(elems[i++],-1);
        active=(Tools.str2int(elems[i++],0)==1);
        title=Tools.unEscStr(elems[i++]);
        body=Tools.unEscStr(elems[i++]);
        signature=Tools.unEscStr(elems[i++]);
        address=Tools.unEscStr(elems[i++]);
        phone=Tools.unEscStr(elems[i++]);
        place_radius_range=Tools.str2double(elems[i++]);
        if (i>=ecnt) return false;

        int cnt=Tools.str2int(elems[i++],0);
        // Each point takes two fields, so cnt may not exceed half of the fields that remain.
        if ((cnt<0)||(cnt>(ecnt-i)/2)) return false;
        allocPlaceGeopoints(cnt);
        for (int j=0; j<cnt; j++){
            if (i>=ecnt-1) return false;
            double lat=Tools.str2double(elems[i++]);
            double lng=Tools.str2double(elems[i++]);
            // Values outside ±180 cannot be plain degrees, so they are read as scaled by 10000:
            // 522297 becomes 52.2297.
            if (Math.abs(lat)>180) lat=lat/10000;
            if (Math.abs(lng)>180) lng=lng/10000;
            addPlaceGeopoint(lat, lng);
        }
        return true;
    }

    /**
     * elems[0] is the action and version field the caller has already read, so parsing starts at
     * index 1. The ten fields needed are that header, eight fixed fields and the point count.
     */
    boolean parseGCM(String elems[]){
        int i=1, ecnt=elems.length;
        if (ecnt<10) return false;

        place_geopoints=null;
        place_geopoints_cnt=0;
        id=Tools.str2int(elems[i++],-1);
        // Any nonzero value means active, including the -1 returned for an unparsable field.
        active=Tools.str2int(elems[i++],-1)!=0;
        title=Tools.unEscStr(elems[i++]);
        body=Tools.unEscStr(elems[i++]);
        signature=Tools.unEscStr(elems[i++]);
        address=Tools.unEscStr(elems[i++]);
        phone=Tools.unEscStr(elems[i++]);
        place_radius_range=Tools.str2double(elems[i++]);
        int cnt=Tools.str2int(elems[i++],0);
        if ((cnt<0)||(cnt>(ecnt-i)/2)) return false;
        allocPlaceGeopoints(cnt);
        for (int j=0; j<cnt; j++){
            // Pushed coordinates are always scaled by 10000.
            double lat=Tools.str2double(elems[i++])/10000;
            double lng=Tools.str2double(elems[i++])/10000;
            addPlaceGeopoint(lat, lng);
        }
        return true;
    }

    boolean isActive(){
        return this.active && isGeoActive();
    }

    /**
     * geo_cache: 0 means not yet computed, 1 means inside, anything else means outside. Only
     * ReportSet.invalidateGeoCache resets it to 0.
     */
    private boolean isGeoActive(){
        // A report without points is active everywhere.
        if (this.place_geopoints_cnt==0) return true;
        switch (geo_cache) {
            case 0: {
                geoplaces_active.clear();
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
            // The cached inside result is reused without recomputing.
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
