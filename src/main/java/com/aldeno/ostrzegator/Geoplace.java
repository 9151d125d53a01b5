/*
 * A named map point; toString joins the escaped name, lat, lon and zoom with '|', leaving out
 * index.
 */
package com.aldeno.ostrzegator;

class Geoplace{
    String name;
    double lat;
    double lon;
    double zoom;
    int index;
    public String toString(){
        return Tools.escapeFcmStr(name)+"|"+lat+"|"+lon+"|"+zoom;
    }
}
