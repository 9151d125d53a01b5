package com.aldeno.ostrzegator;

import android.annotation.SuppressLint;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

class Alert
{
  int index = -1;
  int category_index = -1;        // In category array
  int id = -1;                    // Id in repository
  int category_id = -1;           // Category id
  long time_start = -1;
  long time_expires = -1;
  String title = "";
  String subtitle = "";
  String abstr = "";
  String body = "";
  boolean body_cropped = false;
  String advice = "";
  String signature = "";
  String place_name = "";
  String address = "";
  double place_radius_range = 0;
  double place_radius_event = 0;
  int importance = 0;
  String app_version = "";
  boolean mobile = true;
  // Parsed message
  ArrayList<String> contact_fields = new ArrayList<>();
  ArrayList<String> contact_values = new ArrayList<>();
  GeoPoint[] place_geopoints = null;
  GeoPoint[] event_geopoints = null;
  int place_geopoints_cnt = 0;
  int event_geopoints_cnt = 0;
  // Flags
  boolean deleted = false;                   // Marked for deletion
  boolean viewed = false;                    // Already viewed
  boolean located = false;                   // Was matched with my device location
  byte geo_cache = 0;                        // Geo verify cache (0-not yet, 1-true, 2-false)
  private final ArrayList<Integer> geoplaces_active = new ArrayList<>(); // List of 'my locations' and geoplaces where this alert is active

  void allocPlaceGeopoints(int cnt) {
    place_geopoints = new GeoPoint[cnt];
    place_geopoints_cnt = 0;
  }

  void allocEventGeopoints(int cnt) {
    event_geopoints = new GeoPoint[cnt];
    event_geopoints_cnt = 0;
  }

  void addPlaceGeopoint(double lat, double lng) {
    place_geopoints[place_geopoints_cnt++] = new GeoPoint(lat, lng);
  }

  void addEventGeopoint(double lat, double lng) {
    event_geopoints[event_geopoints_cnt++] = new GeoPoint(lat, lng);
  }

  boolean hasMap() {
    return (place_geopoints_cnt > 0) || (event_geopoints_cnt > 0);
  }

  // Set data to display in these text views
  @SuppressLint("SetTextI18n")
  void setTextViews(TextView label, TextView place, TextView geoplaces,
                            final String whole_planet, final String your_location,
                            final String your_past_location) {
    boolean label_needed = false;

    // Name of the place
    if (this.place_name.length() > 0) {
      place.setText(this.place_name);
      place.setVisibility(View.VISIBLE);
      label_needed = true;
    } else {
      place.setVisibility(View.GONE);
    }

    // Name of the geoplace(s) where event is active
    if (place_geopoints_cnt == 0) { // Planet-wide event
      geoplaces.setVisibility(View.VISIBLE);
      geoplaces.setText("(" + whole_planet + ")");
      label_needed = true;
    } else {
      String s = "";
      if (geoplaces_active.size() == 0 && located) {
        s += s.equals("") ? "" : "<br/>";
        s += "(" + Tools.htmlColor(OstrzegatorApplication.colorRed, your_past_location) + ")";
      } else if (geoplaces_active.size() == 0) {
        s += s.equals("") ? "" : "<br/>";
        s += "(" + Tools.htmlColor(OstrzegatorApplication.colorRed, "?") + ")";
      } else {
        for (int i : geoplaces_active) {
          if (i < 0) {
            s += s.equals("")?"":"<br/>";
            s += "(" + Tools.htmlColor(OstrzegatorApplication.colorRed, your_location) + ")";
          } else {
            s += s.equals("")?"":"<br/>";
            s += "(" + Tools.htmlColor(OstrzegatorApplication.colorBlue, OstrzegatorApplication.geoplaceSet.get(i).name) + ")";
          }
        }
      }
      if (s.length() > 0) {
        geoplaces.setVisibility(View.VISIBLE);
        geoplaces.setText(Tools.fromHtml(s));
        label_needed = true;
      } else {
        geoplaces.setVisibility(View.GONE);
      }
    }

    label.setVisibility(label_needed ? View.VISIBLE : View.GONE);
  }

  // Check if alert is active by app version
  private boolean isVerActive() {
    boolean active = true;
    if (app_version.length()!=0) {
      long cv = Tools.version2long(Consts.APP_VERSION);
      String[] parts = app_version.split(",");
      for (int i = 0; i < parts.length; i++) {
        parts[i] = parts[i].trim();
        if (parts[i].startsWith("=")) {
          if (cv != Tools.version2long(parts[i].substring(1))) {
            active = false;
            break;
          }
        } else if (parts[i].startsWith("-")) {
          if (cv >= Tools.version2long(parts[i].substring(1))) {
            active = false;
            break;
          }
        } else if (parts[i].startsWith("+")) {
          if (cv < Tools.version2long(parts[i].substring(1))) {
            active = false;
            break;
          }
        } else if ((parts[i].indexOf('a')<0) && (parts[i].indexOf('A')<0)) { // Other entries must contain 'a' or 'A'
          active = false;
          break;
        }
      }
    }
    return active;
  }

  // Check if a location is inside the event geopoints
  // The geopoints hold 1/10000 degree, so the location in degrees is brought to that unit.
  boolean isInside(double lat, double lng) {
    return Tools.coversPoint(place_geopoints, place_geopoints_cnt, (int) place_radius_range,
            (int) Math.round(lat * 10000), (int) Math.round(lng * 10000));
  }

  private void addUniqueGeoPlace(int index) {
    synchronized (geoplaces_active) {
      if (geoplaces_active.indexOf(index) < 0) {
        geoplaces_active.add(index);
      }
    }
  }

  // Verify with geoplaces
  private boolean isGeoActive() {
    Location device_location;
    boolean active = true;
    if (place_geopoints_cnt==0) { // Event active in whole planet
      return true;
    } else if (geo_cache!=0) {
      if (geo_cache==1) {
        return true;
      } else {
        return false;
      }
    } else { // First usage
      geoplaces_active.clear();
      device_location = OstrzegatorApplication.geoplaceSet.device_location;
      if (!mobile && !OstrzegatorApplication.optShowMobile) located = false;
      if (device_location!=null) {
        // My device location - not within lock!
        if (isInside(device_location.getLatitude(), device_location.getLongitude())) {
          addUniqueGeoPlace(-1);
          OstrzegatorApplication.addAndSave(OstrzegatorApplication.l_located, id);
          located = true;
        }
      }
      synchronized (OstrzegatorApplication.geoplaceLock) {
        // Given places
        for (int i = 0; i < OstrzegatorApplication.geoplaceSet.size(); i++) {
          Geoplace g = OstrzegatorApplication.geoplaceSet.get(i);
          if (isInside(g.lat, g.lon)) {
            addUniqueGeoPlace(g.index);
          }
        }
      }
    }
    if (geoplaces_active.size() > 0) {
      active = true;
      geo_cache = 1;
    } else {
      active = false;
      geo_cache = 2;
    }
    return active;
  }

  // Active status of this alert (default category, hidden category and date/time)
  boolean isActive(boolean showpast, int category_idx, long now) {
    Category c = OstrzegatorData.getCategory(category_index);
    return (c != null) && (!deleted) &&
            isVerActive() &&                           // Verify version-dependent syntax
            ((category_idx==0)||(category_index==category_idx)) &&
            ((c.selected) || !c.hideable) &&           // Hide category if category box is not selected
            // Warning - do no change order in || !
            // Time start at most 300 in future and not expired
            (time_start <= (now+Consts.CLOCK_LAG)) &&
            ((time_expires <= 0 ) || (time_expires > now)) &&
            // Verify current geolocation in case alert's place is set
            // Warning - do no change order in || !
            (isGeoActive() || (located && (showpast || !viewed)));
  }

  // Parsing/unparsing repository
  String toRepositoryString() {
    // Simple fields
    String s = "";
    s += ""+id+"|";
    s += ""+category_id+"|";
    s += ""+(mobile?1:0)+"|";
    s += ""+time_start+"|";
    s += ""+time_expires+"|";
    s += Tools.escapeFcmStr(title)+"|";
    s += Tools.escapeFcmStr(subtitle)+"|";
    s += Tools.escapeFcmStr(abstr)+"|";
    s += Tools.escapeFcmStr(body)+"|";
    s += (body_cropped?"1":"0") + "|";
    s += Tools.escapeFcmStr(advice)+"|";
    s += Tools.escapeFcmStr(signature)+"|";
    s += Tools.escapeFcmStr(place_name)+"|";
    s += Tools.escapeFcmStr(address)+"|";
    s += ""+place_radius_range+"|";
    s += ""+place_radius_event+"|";
    s += ""+importance+"|";
    s += Tools.escapeFcmStr(app_version)+"|";
    // Contact fields
    s += ""+contact_fields.size()+"|";
    for (int i=0; i<contact_fields.size(); i++) {
      s += Tools.escapeFcmStr(contact_fields.get(i)) + "|";
      s += Tools.escapeFcmStr(contact_values.get(i)) + "|";
    }
    // Place geopoints
    s += ""+place_geopoints_cnt+"|";
    for (int i=0; i<place_geopoints_cnt; i++) {
      s += ""+place_geopoints[i].lat+"|";
      s += ""+place_geopoints[i].lng+"|";
    }
    // Event geopoints
    s += ""+event_geopoints_cnt+"|";
    for (int i=0; i<event_geopoints_cnt; i++) {
      s += ""+event_geopoints[i].lat+"|";
      s += ""+event_geopoints[i].lng+"|";
    }
    return s;
  }

  boolean parseRepository(LineScanner scanner, int rep_version) {
    String s = scanner.nextLine();
    String[] fields = s.split("\\|");
    int fl = fields.length;
    if (fl<20) return false;
    // Prepare data lists
    if ((contact_fields==null) || (contact_fields.size()>0)) contact_fields = new ArrayList<>();
    if ((contact_values==null) || (contact_values.size()>0)) contact_values = new ArrayList<>();
    place_geopoints = null;
    event_geopoints = null;
    place_geopoints_cnt = 0;
    event_geopoints_cnt = 0;
    // General data
    int fld = 0;
    id = Tools.s2i(fields[fld++], -1);
    category_id = Tools.s2i(fields[fld++], -1);
    // mobile field (since version 8)
    if (rep_version>7) {
      mobile = Tools.s2i(fields[fld++], -1) == 1;
    }
    time_start = Tools.s2l(fields[fld++], -1);
    time_expires = Tools.s2l(fields[fld++], -1);
    title = Tools.unescapeFcmStr(fields[fld++]);
    subtitle = Tools.unescapeFcmStr(fields[fld++]);
    abstr = Tools.unescapeFcmStr(fields[fld++]);
    body = Tools.unescapeFcmStr(fields[fld++]);
    body_cropped = fields[fld++].equals("1");
    advice = Tools.unescapeFcmStr(fields[fld++]);
    signature = Tools.unescapeFcmStr(fields[fld++]);
    place_name = Tools.unescapeFcmStr(fields[fld++]);
    address = Tools.unescapeFcmStr(fields[fld++]);
    place_radius_range = Tools.s2d(fields[fld++], 0);
    place_radius_event = Tools.s2d(fields[fld++], 0);
    importance = Tools.s2i(fields[fld++], 0);
    app_version = Tools.unescapeFcmStr(fields[fld++]);
    if (fld>=fl) return false; // No data for contact fields
    // Parse contact fields
    int cnt = Tools.s2i(fields[fld++], 0);
    for (int i=0; i<cnt; i++) {
      if (fld>=fl-1) return false; // No data for this field
      contact_fields.add(Tools.unescapeFcmStr(fields[fld++]));
      contact_values.add(Tools.unescapeFcmStr(fields[fld++]));
    }
    if (fld>=fl) return false;; // No data for place geopoints
    // Parse place geopoints
    cnt = Tools.s2i(fields[fld++], 0);
    if (cnt < 0 || cnt > (fl - fld) / 2) return false;
    allocPlaceGeopoints(cnt);
    for (int i=0; i<cnt; i++) {
      if (fld>=fl-1) return false; // No data for this location
      double lat = Tools.s2d(fields[fld++], 0);
      double lng = Tools.s2d(fields[fld++], 0);
      if (Math.abs(lat)>180) lat = lat/10000;
      if (Math.abs(lng)>180) lng = lng/10000;
      addPlaceGeopoint(lat, lng);
    }
    if (fld>=fl) return false; // No data for event geopoints
    // Parse event geopoints
    cnt = Tools.s2i(fields[fld++], 0);
    if (cnt < 0 || cnt > (fl - fld) / 2) return false;
    allocEventGeopoints(cnt);
    for (int i=0; i<cnt; i++) {
      if (fld>=fl-1) return false; // No data for this location
      double lat = Tools.s2d(fields[fld++], 0);
      double lng = Tools.s2d(fields[fld++], 0);
      if (Math.abs(lat)>180) lat = lat/10000;
      if (Math.abs(lng)>180) lng = lng/10000;
      addEventGeopoint(lat, lng);
    }
    // If no error
    return true;
  }

  // Version for Google Cloud Messaging handling
  // Returns true if all fields were parsed, else false
  boolean parseGCM(String[] fields) {
    if(fields.length < 20) return false;
    if ((contact_fields == null) || (contact_fields.size() > 0)) contact_fields = new ArrayList<>();
    if ((contact_values == null) || (contact_values.size() > 0)) contact_values = new ArrayList<>();
    place_geopoints = null;
    event_geopoints = null;
    place_geopoints_cnt = 0;
    event_geopoints_cnt = 0;
    // General data
    int fld = 1;
    id = Tools.s2i(fields[fld++], -1);
    category_id = Tools.s2i(fields[fld++], -1);
    time_start = Tools.s2l(fields[fld++], -1);
    time_expires = Tools.s2l(fields[fld++], -1);
    title = Tools.unescapeFcmStr(fields[fld++]);
    subtitle = Tools.unescapeFcmStr(fields[fld++]);
    abstr = Tools.unescapeFcmStr(fields[fld++]);
    body = Tools.unescapeFcmStr(fields[fld++]);
    // Body ending with \u0003 marks a cropped body
    if (body.endsWith(Character.toString('\u0003'))) body_cropped = true;
    advice = Tools.unescapeFcmStr(fields[fld++]);
    signature = Tools.unescapeFcmStr(fields[fld++]);
    place_name = Tools.unescapeFcmStr(fields[fld++]);
    address = Tools.unescapeFcmStr(fields[fld++]);
    place_radius_range = Tools.s2d(fields[fld++], 0);
    place_radius_event = Tools.s2d(fields[fld++], 0);
    importance = Tools.s2i(fields[fld++], 0);
    app_version = Tools.unescapeFcmStr(fields[fld++]);
    // Parse contact fields
    int cnt = Tools.s2i(fields[fld++], 0);
    if (cnt < 0 || cnt > (fields.length - fld) / 2) return false;
    for (int i = 0; i < cnt; i++) {
      contact_fields.add(Tools.unescapeFcmStr(fields[fld++]));
      contact_values.add(Tools.unescapeFcmStr(fields[fld++]));
    }
    // Parse place geopoints
    if (fld >= fields.length) return false;
    cnt = Tools.s2i(fields[fld++], 0);
    if (cnt < 0 || cnt > (fields.length - fld) / 2) return false;
    allocPlaceGeopoints(cnt);
    for (int i = 0; i < cnt; i++) {
      double lat = Tools.s2d(fields[fld++], 0) / 10000.0;
      double lng = Tools.s2d(fields[fld++], 0) / 10000.0;
      addPlaceGeopoint(lat, lng);
    }
    // Parse event geopoints
    if (fld >= fields.length) return false;
    cnt = Tools.s2i(fields[fld++], 0);
    if (cnt < 0 || cnt > (fields.length - fld) / 2) return false;
    allocEventGeopoints(cnt);
    for (int i = 0; i < cnt; i++) {
      double lat = Tools.s2d(fields[fld++], 0) / 10000.0;
      double lng = Tools.s2d(fields[fld++], 0) / 10000.0;
      addEventGeopoint(lat, lng);
    }
    // Mobile - optional field
    if (fld < fields.length) {
      mobile = Tools.s2i(fields[fld++], 1) == 1;
    }
    return true;
  }

  // Convert to string to be copied to clipboard
  String toClipboard(){
    return (title + (subtitle.length()>0 ? ("\n"+subtitle) : "") + "\n"+
            place_name + "\n\n" +
            body + (advice.length()>0 ? ("\n\n"+advice) : "") + "\n\n" +
            signature);
  }
}
