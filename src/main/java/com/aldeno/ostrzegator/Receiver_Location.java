/*
 * Receives fused-location broadcasts and decides whether each fix becomes the new device location.
 * Coordinates are kept as degrees × 10000 rounded to integers. A fix is rejected when the
 * estimated speed exceeds a limit. It is accepted when it moved far enough or enough time has
 * passed; otherwise it is kept only as a pending check location, which `Receiver_FCM` can promote
 * later. An accepted fix is persisted, clears the check location, and re-evaluates every
 * repository message for location-based notifications. Static helpers pick one of four request
 * profiles by foreground or background and charger state, persist the chosen mode, and register or
 * remove updates through a shared `PendingIntent`.
 */
package com.aldeno.ostrzegator;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Map;

public class Receiver_Location extends BroadcastReceiver {

    private static final String whereLog = "RLoc";

    /**
     * Process-wide cache of the accepted device location, filled lazily from `config/devLocation`.
     */
    static GeoTimePoint lastLocation;
    /**
     * `-2` means the mode has not been read from `config/locationMode` yet; `-1` means updates are
     * stopped; 0 to 3 are the request profiles.
     */
    private static int locationMode = -2;

    //-----------------------------------------------------------------------------------------------

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts carrying the action set in `getPendingIntent` are handled.
        if (intent==null || !intent.getAction().equals("com.aldeno.ostrzegator.LOCATION_ACTION")) {
            return;
        }
        LocationResult result = LocationResult.extractResult(intent);
        if (result==null) {
            return;
        }
        Location loc = result.getLastLocation();
        if (loc==null) {
            return;
        }

        if (lastLocation==null) loadLastLocation(context);
        // A fix that rounds to the same 1/10000-degree grid point as the stored location is
        // ignored.
        if (lastLocation.lat == Math.round(loc.getLatitude() * 10000) && lastLocation.lng == Math.round(loc.getLongitude() * 10000)) return;

        float distTo = loc.distanceTo(lastLocation.asLocation());
        float speed = 1_000_000;
        long t = System.currentTimeMillis() - lastLocation.time;
        // Metres per millisecond times 3600 gives km/h, with twice the accuracy radius added as
        // margin. For example, (500 m + 2 × 20 m) over 60 000 ms gives 540 / 60000 × 3600 = 32.4
        // km/h. If elapsed time is not positive, the `1_000_000` default is used instead of
        // dividing.
        if (t>0) speed = (distTo + loc.getAccuracy() * 2) / t * 3600; //[km/h]

        if (speed>Const.LOCATION_SPEED_LIMIT) { //jeśli prędkość ruchu większa niż 140 km/h, to do kitu
            return;
        }
        if (distTo>Const.LOCATION_DISTANCE_O) { //aktualizuj jeśli przemieszczenie o ponad 100 metrów
            onNewLocation(context, loc);
            return;
        }
        if (t>Const.LOCATION_DISTANCE_TIMEOUT) { //aktualizuj jeśli od ostatniej aktualizacji minęło więcej niż 10 minut
            onNewLocation(context, loc);
            return;
        }

        // A small move within the timeout is only recorded as the check location; the accepted
        // location and its timestamp stay unchanged.
        GeoTimePoint checkLocation = new GeoTimePoint();
        checkLocation.setLocation(loc);
        Locks.lock(context,"devCheckLocation");
        try {
            Tools.saveStringToFile(context, "config/devCheckLocation", checkLocation.toStr(), false);
        }
        finally {
            Locks.unlock(context,"devCheckLocation");
        }
    }

    static void onNewLocation(Context context, Location loc) {
        if (lastLocation==null) lastLocation = new GeoTimePoint();
        Tools.LocLOG(context,Math.round(loc.getLatitude() * 10000),Math.round(loc.getLongitude() * 10000),loc.getProvider(),loc.getAccuracy());
        // The cache is updated before it is persisted, so later calls in this process see the new
        // fix even if the file write fails.
        lastLocation.setLocation(loc);

        Locks.lock(context,"devLocation");
        try {
            Tools.saveStringToFile(context, "config/devLocation", lastLocation.toStr(), false);
        }
        finally {
            Locks.unlock(context,"devLocation");
        }
        Locks.lock(context,"devCheckLocation");
        try {
            // An empty check file makes `loadCheckLocation` return null, so a wake-up will not
            // promote a stale fix.
            Tools.saveStringToFile(context, "config/devCheckLocation", "", false);
        }
        finally {
            Locks.unlock(context,"devCheckLocation");
        }

        // The location is still stored above when only places are used; only the message scan is
        // skipped.
        if (Settings.getBool(context,Settings.OPT_ONLY_PLACES)) return; //nie ma co szukać powiadomień

        Repository repository = new Repository();
        repository.loadFromFiles(context,true,true,false,true);
        //---
        Places places = new Places(context);
        Filters filters = new Filters(context);
        IdSet categoriesSelected = new IdSet(context, "categoriesSelected",true);
        IdSet currentLocatedMessages = new IdSet();
        IdSet messagesLocated = new IdSet(context, "messagesLocated",true);
        IdSet readMessages = new IdSet(context,"messagesRead",true);
        int showLocated = Settings.getInt(context,Settings.OPT_SHOW_MESSAGES_LOCATED);
        //---
        int weekDay = Tools.getWeekDay();
        int hour = Tools.getHour();

        Receiver_Scheduler.checkNotifications(context,places,filters,categoriesSelected,messagesLocated,lastLocation,showLocated);

        Settings.ensureLanguageLoaded(context);
        for(Map.Entry<Integer,Message> mapEntry : repository.messages.entrySet()) {
            Message message = mapEntry.getValue();
            // Each message is tested against the new location, with its read state taken from
            // `messagesRead`.
            if (message.isActive(places, filters, weekDay, hour, System.currentTimeMillis()/1000, categoriesSelected, null,-1,lastLocation, currentLocatedMessages, messagesLocated, readMessages.contains(message.messageId),showLocated)) {
                // With notifications disabled, matches are still gathered into
                // `currentLocatedMessages` and saved below.
                if (Settings.getBool(context,Settings.OPT_SHOW_NOTIFICATIONS)) {
                    Category category = repository.getCategoryById(message.categoryId);
                    Tools.showNotification(context,message,category==null ? ""+message.categoryId : category.getName());
                }
            }
        }
        if (currentLocatedMessages.size()>0) IdSet.addAll_atomic(context,"messagesLocated", currentLocatedMessages);

        Receiver_Widget.updateWidgets((Application) context.getApplicationContext());
    }

    private static void loadLastLocation(Context context) {
        // A fresh object is created before parsing, so the cache is non-null after this call
        // whatever the file holds.
        lastLocation = new GeoTimePoint();
        Locks.lock(context,"devLocation");
        try {
            String line = Tools.loadStringFromFile(context, "config/devLocation");
            lastLocation.parse(line);
        }
        finally {
            Locks.unlock(context,"devLocation");
        }
    }

    static GeoTimePoint loadCheckLocation(Context context) {
        GeoTimePoint geoTimePoint = null;
        Locks.lock(context,"devCheckLocation");
        try {
            String line = Tools.loadStringFromFile(context, "config/devCheckLocation");
            // Lines of two characters or fewer, including the empty string written by
            // `onNewLocation`, count as no check location.
            if (line.length()>2) {
                geoTimePoint = new GeoTimePoint();
                geoTimePoint.parse(line);
            }
        }
        finally {
            Locks.unlock(context,"devCheckLocation");
        }
        return geoTimePoint;
    }

    /**
     * Copies into the caller's point instead of returning the shared cache, so callers cannot
     * change `lastLocation`.
     */
    static void getDevLocation(Context context, GeoPoint devLocation) {
        if (lastLocation==null) loadLastLocation(context);
        if (lastLocation!=null) {
            devLocation.lat = lastLocation.lat;
            devLocation.lng = lastLocation.lng;
        }
        else {
            devLocation.lat = -1;
            devLocation.lng = -1;
        }
    }

    //-----------------------------------------------------------------------------------------------

    private static PendingIntent getPendingIntent(Context context)
    {
        Intent intent = new Intent(context, Receiver_Location.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.aldeno.ostrzegator.LOCATION_ACTION");
        // The fixed request code 0 and fixed action give the same `PendingIntent` on every call,
        // which lets `removeLocationUpdates` cancel what `requestLocationUpdates` registered.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static LocationRequest setLocationParameters(Context context,int mode) {
        // The mode is persisted before the request is built; a mode outside 0 to 3 is stored but
        // leaves the request at its defaults.
        setLocationMode(context,mode);
        LocationRequest locationRequest = LocationRequest.create();
        switch(mode) {
            case 0:
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setFastestInterval(Const.LOCATION_FOREGROUND_PERIOD_FAST);
                locationRequest.setInterval(Const.LOCATION_FOREGROUND_PERIOD);
                locationRequest.setSmallestDisplacement(Const.LOCATION_FOREGROUND_DISTANCE_DEVICE);
                break;
            case 1:
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setFastestInterval(Const.LOCATION_FOREGROUND_POWER_PERIOD_FAST);
                locationRequest.setInterval(Const.LOCATION_FOREGROUND_POWER_PERIOD);
                locationRequest.setSmallestDisplacement(Const.LOCATION_FOREGROUND_POWER_DISTANCE_DEVICE);
                break;
            case 2:
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                locationRequest.setFastestInterval(Const.LOCATION_BACKGROUND_PERIOD_FAST);
                locationRequest.setInterval(Const.LOCATION_BACKGROUND_PERIOD);
                locationRequest.setSmallestDisplacement(Const.LOCATION_BACKGROUND_DISTANCE_DEVICE);
                break;
            case 3:
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setFastestInterval(Const.LOCATION_BACKGROUND_POWER_PERIOD_FAST);
                locationRequest.setInterval(Const.LOCATION_BACKGROUND_POWER_PERIOD);
                locationRequest.setSmallestDisplacement(Const.LOCATION_BACKGROUND_POWER_DISTANCE_DEVICE);
                break;
        }
        return locationRequest;
    }

    static void startListeningForeground(Context context,boolean messagesTrigger) {
        int mode = 0;
        boolean powerConnected = isPowerConnected(context);
        if (powerConnected) mode = 1;
        PendingIntent intent = getPendingIntent(context.getApplicationContext());
        // When this call is triggered by messages and only places are used, updates are stopped
        // instead of started.
        if (messagesTrigger && Settings.getBool(context, Settings.OPT_ONLY_PLACES)) {
            setLocationMode(context,-1);
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.removeLocationUpdates(intent);
        } else
        if (Tools.locationForegroundGranted(context)) {
            LocationRequest locationRequest = setLocationParameters(context,mode);
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.requestLocationUpdates(locationRequest, intent);
        }
        else {
            setLocationMode(context,-1);
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.removeLocationUpdates(intent);
        }
    }

    static void startListeningBackground(Context context) {
        int mode = 2;
        boolean powerConnected = isPowerConnected(context);
        // Uses profile 2 on battery or profile 3 on charger, and needs background location
        // permission rather than foreground.
        if (powerConnected) mode = 3;
        PendingIntent intent = getPendingIntent(context.getApplicationContext());
        if (Tools.locationBackgroundGranted(context)) {
            LocationRequest locationRequest = setLocationParameters(context,mode);
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.requestLocationUpdates(locationRequest, intent);
        }
        else {
            setLocationMode(context,-1);
            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            mFusedLocationClient.removeLocationUpdates(intent);
        }
    }

    static int getLocationMode(Context context) {
        // Read from the file once per process; a missing or unparsable value becomes -1.
        if (locationMode==-2) locationMode = Tools.s2i(Tools.loadOneLineFromFile(context, "config/locationMode"),-1);
        return locationMode;
    }

    static void setLocationMode(Context context,int newMode) {
        // Writes the file only when the mode actually changes.
        if (getLocationMode(context)==newMode) return;
        locationMode = newMode;
        Tools.saveStringToFile(context, "config/locationMode",""+locationMode,false);
    }

    static boolean isPowerConnected(Context context) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, iFilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // Only AC and USB count as connected; other plug types, such as wireless, are treated as
        // on battery.
        return status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB;
    }
}
