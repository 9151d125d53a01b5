/*
 * Holds one alert message read from an array of text fields, and decides whether the message
 * should be shown. parse reads the fields in a fixed order, including counted lists of contacts,
 * range points and event points. appendToStringBuilder writes them back in the same order, so the
 * two methods must change together. isActive runs time, category, version, removal, filter and
 * geographic checks in turn. Its geographic step rebuilds activePlaces, which isDevLocated,
 * activePlaces2str and isDifferentForList then read. toShare and shareToApp turn the message into
 * plain text for an Android send chooser.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

class Message {

    /**
     * Tag passed to Tools.ERR so that parse failures can be traced to this class.
     */
    private static final String whereLog = "M";

    int messageId;
    int categoryId;
    /**
     * Both times are in seconds: the string getters multiply by 1000 before formatting, and
     * isActive compares them directly with timeNow, so callers must pass seconds too.
     */
    long timeStart;
    long timeExpires;
    /**
     * When parse runs, these two fields are given -1 as the fallback value; apart from that they
     * are only copied and serialized.
     */
    long timePush; int pushCnt;
    String title;
    String subtitle;
    String abstr;
    String body;
    /**
     * Set by parse when the body ends with the character of code 3, so it is derived again on each
     * parse and is never serialized.
     */
    boolean bodyCropped;
    String advice;
    String signature;
    String placeName;
    String address;
    int placeRangeRadius;
    int placeEventRadius;
    int level;
    String appVersion;
    boolean mobile;

    /**
     * Sized by parse to exactly contactsCnt, and left as it was when the count is zero.
     * appendToStringBuilder indexes by the count, while toShare walks the whole array.
     */
    MessageContact[] contacts;
    int contactsCnt;

    GeoPoint[] placeRange;
    int placeRangeCnt;

    GeoPoint[] placeEvent;
    int placeEventCnt;

    String categoryName;
    /**
     * Rebuilt by isGeoActive on each geographic check. Entries that start with a space are
     * markers: " *" for the whole Earth, " +" for the device location and " -" for an archived
     * zone. Any other entry is the name of a manually added place.
     */
    final ArrayList <String> activePlaces;
    /**
     * Starts as true and is only copied and compared here, so other code must clear it.
     */
    boolean unread;

    /**
     * Strings start empty rather than null, so equals, length and endsWith can be called without
     * null checks. Ids and radii start at -1.
     */
    Message ()
    {
        messageId = -1;
        categoryId = -1;
        timeStart = 0L;
        timeExpires = 0L;
        timePush = 0L; pushCnt = -1;
        title = "";
        subtitle = "";
        abstr = "";
        body = "";
        bodyCropped = false;
        advice = "";
        signature = "";
        placeName = "";
        address = "";
        placeRangeRadius = -1;
        placeEventRadius = -1;
        level = 0;
        appVersion = "";
        mobile = false;

        contacts = null;
        contactsCnt = 0;

        placeRange = null;
        placeRangeCnt = 0;

        placeEvent = null;
        placeEventCnt = 0;

        categoryName = "";
        activePlaces = new ArrayList <> ();
        unread = true;
    }

    /**
     * Makes a deep copy: the contact and point arrays and the place list are new objects, so
     * changing the copy leaves the source untouched. Strings are shared because they are
     * immutable.
     */
    Message (Message m)
    {
        messageId = m.messageId;
        categoryId = m.categoryId;
        timeStart = m.timeStart;
        timeExpires = m.timeExpires;
        timePush = m.timePush;
        pushCnt = m.pushCnt;
        title = m.title;
        subtitle = m.subtitle;
        abstr = m.abstr;
        body = m.body;
        bodyCropped = m.bodyCropped;
        advice = m.advice;
        signature = m.signature;
        placeName = m.placeName;
        address = m.address;
        placeRangeRadius = m.placeRangeRadius;
        placeEventRadius = m.placeEventRadius;
        level = m.level;
        appVersion = m.appVersion;
        mobile = m.mobile;

        if (m.contacts != null) {
            contacts = new MessageContact[m.contacts.length];
            for (int i = 0; i < m.contacts.length; i++) contacts[i] = new MessageContact(m.contacts[i]);
        } else contacts = null;
        contactsCnt = m.contactsCnt;

        if (m.placeRange != null) {
            placeRange = new GeoPoint[m.placeRange.length];
            for (int i = 0; i < m.placeRange.length; i++) placeRange[i] = new GeoPoint(m.placeRange[i]);
        }
        placeRangeCnt = m.placeRangeCnt;

        if (m.placeEvent != null) {
            placeEvent = new GeoPoint[m.placeEvent.length];
            for (int i = 0; i < m.placeEvent.length; i++) placeEvent[i] = new GeoPoint(m.placeEvent[i]);
        }
        placeEventCnt = m.placeEventCnt;

        categoryName = m.categoryName;
        activePlaces = new ArrayList <> ();
        activePlaces.addAll(m.activePlaces);

        unread = m.unread;
    }

    /**
     * An expiry of 0 or 1 counts as none and gives an empty string. For example, addHyphen true
     * and timeExpires 1700000000 give " - " followed by the text for 1700000000000 ms.
     */
    String getTimeExpiresStrUser (Context ctx, boolean addHyphen)
    {
        String s = "";
        if (timeExpires > 1) {
            s += (addHyphen ? " - " : "") + Tools.t2sUser(ctx, timeExpires * 1000L);
        }

        return s;
    }

    String getTimeStartStrUser (Context ctx)
    {
        return Tools.t2sUser(ctx, timeStart * 1000L);
    }

    /**
     * Returns false when the array is too short or a list allocation fails. Fields assigned before
     * the failure stay overwritten, so a failed parse can leave a half-updated object.
     */
    boolean parse(Context ctx, String[] tab, boolean action)
    {
        int idx = 0;

        // With action true, element 0 is skipped; with action false, the fields start at element
        // 0.
        if (action) idx++;      // tab [0] was command

        try {
            // Each numeric field passes its current value as the fallback argument of s2i or s2l.
            messageId = Tools.s2i(tab[idx++], messageId);
            categoryId = Tools.s2i(tab[idx++], categoryId);
            timeStart = Tools.s2l(tab[idx++], timeStart);
            timeExpires = Tools.s2l(tab[idx++], timeExpires);
            title = Tools.unescapeFcmStr(tab[idx++]);
            subtitle = Tools.unescapeFcmStr(tab[idx++]);
            abstr = Tools.unescapeFcmStr(tab[idx++]);
            body = Tools.unescapeFcmStr(tab[idx++]);
            advice = Tools.unescapeFcmStr(tab[idx++]);
            signature = Tools.unescapeFcmStr(tab[idx++]);
            placeName = Tools.unescapeFcmStr(tab[idx++]);
            address = Tools.unescapeFcmStr(tab[idx++]);
            placeRangeRadius = Tools.s2i(tab[idx++], placeRangeRadius);
            placeEventRadius = Tools.s2i(tab[idx++], placeEventRadius);
            level = Tools.s2i(tab[idx++], level);
            appVersion = Tools.unescapeFcmStr(tab[idx++]);

            // Each contact takes two elements, type and then value, and each point takes two, lat
            // and then lng. For example, a count of 2 takes the next four elements. A count of
            // zero or below reads nothing more for that list.
            contactsCnt = Tools.s2i(tab[idx++], 0);
            if (contactsCnt > 0) {
                contacts = new MessageContact[contactsCnt];
                for (int i = 0; i < contactsCnt; i++) {
                    contacts[i] = new MessageContact();
                    contacts[i].typ = Tools.unescapeFcmStr(tab[idx++]);
                    contacts[i].contact = Tools.unescapeFcmStr(tab[idx++]);
                }
            }

            placeRangeCnt = Tools.s2i(tab[idx++], 0);
            if (placeRangeCnt > 0) {
                placeRange = new GeoPoint[placeRangeCnt];
                for (int i = 0; i < placeRangeCnt; i++) {
                    placeRange[i] = new GeoPoint(Tools.s2i(tab[idx++], 0), Tools.s2i(tab[idx++], 0));
                }
            }

            placeEventCnt = Tools.s2i(tab[idx++], 0);
            if (placeEventCnt > 0) {
                placeEvent = new GeoPoint[placeEventCnt];
                for (int i = 0; i < placeEventCnt; i++) {
                    placeEvent[i] = new GeoPoint(Tools.s2i(tab[idx++], 0), Tools.s2i(tab[idx++], 0));
                }
            }

            // 1 is passed as the fallback, and only a result equal to 1 sets mobile.
            mobile = Tools.s2i(tab[idx++], 1) == 1;
            timePush = Tools.s2l(tab[idx++], -1L);
            pushCnt = Tools.s2i(tab[idx++], -1);

            bodyCropped = body.endsWith(Character.toString((char) 3));
        } catch (Exception e) {
            Tools.ERR(ctx, whereLog, "parse()", e);
            return false;
        } catch (OutOfMemoryError e) {
            Tools.ERR(ctx, whereLog, "parse() - OutOfMemory", null);
            return false;
        }
        return true;
    }

    /**
     * Writes the same fields in the same order that parse reads, with '|' after every field
     * including the last. There is no leading command element. Text passes through escapeFcmStr,
     * which parse undoes with unescapeFcmStr. The category name, unread state, places and
     * bodyCropped are not written.
     */
    void appendToStringBuilder (StringBuilder sb)
    {
        sb.append(messageId).append('|');
        sb.append(categoryId).append('|');
        sb.append(timeStart).append('|');
        sb.append(timeExpires).append('|');
        sb.append(Tools.escapeFcmStr(title)).append('|');
        sb.append(Tools.escapeFcmStr(subtitle)).append('|');
        sb.append(Tools.escapeFcmStr(abstr)).append('|');
        sb.append(Tools.escapeFcmStr(body)).append('|');
        sb.append(Tools.escapeFcmStr(advice)).append('|');
        sb.append(Tools.escapeFcmStr(signature)).append('|');
        sb.append(Tools.escapeFcmStr(placeName)).append('|');
        sb.append(Tools.escapeFcmStr(address)).append('|');
        sb.append(placeRangeRadius).append('|');
        sb.append(placeEventRadius).append('|');
        sb.append(level).append('|');
        sb.append(Tools.escapeFcmStr(appVersion)).append('|');

        sb.append(contactsCnt).append('|');
        for (int i = 0; i < contactsCnt; i++) {
            sb.append(Tools.escapeFcmStr(contacts[i].typ)).append('|');
            sb.append(Tools.escapeFcmStr(contacts[i].contact)).append('|');
        }

        sb.append(placeRangeCnt).append('|');
        for (int i = 0; i < placeRangeCnt; i++) {
            sb.append(placeRange[i].lat).append('|');
            sb.append(placeRange[i].lng).append('|');
        }

        sb.append(placeEventCnt).append('|');
        for (int i = 0; i < placeEventCnt; i++) {
            sb.append(placeEvent[i].lat).append('|');
            sb.append(placeEvent[i].lng).append('|');
        }

        sb.append(mobile ? 1 : 0).append('|');
        sb.append(timePush).append('|');
        sb.append(pushCnt).append('|');
    }

    /**
     * The order of entries matters: the same names in a different order count as different.
     */
    private boolean isDifferentPlaces (Message m)
    {
        if (activePlaces.size() != m.activePlaces.size()) return true;
        for (int i = 0; i < activePlaces.size(); i++) {
            String s = activePlaces.get(i);
            String p = m.activePlaces.get(i);
            if (!s.equals(p)) return true;
        }
        return false;
    }

    /**
     * Compares only the fields that list rows show. A change to body, advice, contacts or points
     * alone returns false.
     */
    boolean isDifferentForList (Message m)
    {
        return messageId != m.messageId ||
                categoryId != m.categoryId ||
                !categoryName.equals(m.categoryName) ||
                timeStart != m.timeStart ||
                timeExpires != m.timeExpires ||
                !title.equals(m.title) ||
                !subtitle.equals(m.subtitle) ||
                !abstr.equals(m.abstr) ||
                level != m.level ||
                unread != m.unread ||
                isDifferentPlaces(m);
    }

    /**
     * tim must be in seconds. The age limit applies even when there is no expiry time, which is
     * shown by timeExpires of 0.
     */
    boolean isExpired (long tim)
    {
        return (timeExpires > 0 && timeExpires < tim) ||
                (tim - timeStart > Const.MAX_EXPIRE_TIME);     // older than 180 days
    }

    /**
     * Reads the markers that isGeoActive adds: true looks for the device-location match and false
     * looks for the archived zone.
     */
    boolean isDevLocated (boolean match) { return activePlaces.contains(match ? " +" : " -"); }

    /**
     * Every entry is escaped and followed by '|', and markers are kept.
     */
    String activePlaces2str ()
    {
        StringBuilder b = new StringBuilder();
        for (String s : activePlaces) {
            b.append(Tools.escapeFcmStr(s)).append('|');
        }
        return b.toString();
    }

    /**
     * Skips the markers and joins the place names. For example, [" +", "Home", "Work"] gives
     * "Home, Work", and a list holding only markers gives "".
     */
    String activePlaces2str (String global)
    {
        if (activePlaces.size() == 1 && activePlaces.get(0).equals(" *")) return global;     // all Earth

        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (String s : activePlaces) {
            if (!s.startsWith(" ")) {
                if (!first) b.append(", ");
                b.append(s);
                first = false;
            }
        }
        return b.toString();
    }

    /**
     * A message with no range points covers the whole Earth. A device-location match adds the id
     * to zone. viewZone is dereferenced whenever nothing matched, so it must not be null.
     */
    private boolean isGeoActive (Places lok, GeoPoint gps, IdSet zone, IdSet viewZone, int zoneAll, boolean read)
    {
        activePlaces.clear();

        if (this.placeRangeCnt == 0) {
            activePlaces.add(" *");
            return true;
        }

        boolean active = false;

        if (gps != null) {       // check active zone of device location
            if (Tools.coversPoint(placeRange, placeRangeCnt, placeRangeRadius, gps.lat, gps.lng)) {
                activePlaces.add(" +");
                if (zone != null) zone.add(messageId);
                active = true;
            }
        }
        if (lok != null) {      // check active zones of MANUALY added locations
            for (Places.Place p : lok.places) {
                if (Tools.coversPoint(placeRange, placeRangeCnt, placeRangeRadius, p.lat, p.lng)) {
                    activePlaces.add(p.name);
                    active = true;
                }
            }
        }
        if (!active && viewZone.contains(messageId)) {  // not active anymore - check archive
            // Because && binds tighter than ||, bit 0 of zoneAll keeps read messages and bit 1
            // keeps unread ones. For example, zoneAll 2 with read false adds " -".
            if (read && (zoneAll & 1) != 0 || !read && (zoneAll & 2) != 0) {
                activePlaces.add(" -");
                active = true;
            }
        }
        return active;
    }

    /**
     * appVersion is a comma list in which every entry must pass: "=v" needs an exact match, "-v"
     * needs an older version and "+v" needs at least v. For example, "+2.0,-3.0" needs appVer to
     * be at least version2long("2.0") and below version2long("3.0"). An empty middle entry such as
     * in "x,,y" fails.
     */
    private boolean isVerActive ()
    {
        if (appVersion.length() == 0) return true;

        final long appVer = Tools.version2long(Const.APP_VERSION);
        final String[] reqTab = appVersion.split(",");
        for (int i = 0; i < reqTab.length; i++) {
            reqTab[i] = reqTab[i].trim();
            if (reqTab[i].startsWith("=")) {
                if (appVer != Tools.version2long(reqTab[i].substring(1))) return false;
            } else if (reqTab[i].startsWith("-")) {
                if (appVer >= Tools.version2long(reqTab[i].substring(1))) return false;
            } else if (reqTab[i].startsWith("+")) {
                if (appVer < Tools.version2long(reqTab[i].substring(1))) return false;
            } else if (reqTab[i].indexOf('a') < 0 && reqTab[i].indexOf('A') < 0) {    // entries containing 'a' or 'A' are skipped
                return false;
            }
        }

        return true;
    }

    boolean isFuture (long now) { return timeStart > now; }

    /**
     * A single matching filter is enough to hide the message.
     */
    boolean isFilteredOut (int currentDay, int currentHour, Filters f)
    {
        for (Filters.Filter flt : f.filters) {
            if (flt.testMessage(currentDay, currentHour, this)) return true; // message should be filtered out
        }
        return false;
    }

    /**
     * The cheap checks run first. isGeoActive runs last because it rewrites activePlaces and adds
     * to zone, so only messages that pass every other check change that state. categoryIdFilter -1
     * means the categoriesIds set decides.
     */
    boolean isActive (Places lok, Filters f, int currentDay, int currentHour,
                      long timeNow, IdSet categoriesIds, IdSet removedIds, int categoryIdFilter,
                      GeoPoint gps, IdSet zone, IdSet viewZone, boolean read, int zoneAll)
    {
        if (timeStart > timeNow) return false;
        if (timeExpires > 0L && timeExpires < timeNow) return false;

        if (categoryIdFilter != -1 && categoryId != categoryIdFilter) return false;     // globalne filtrowanie widoków
        if (categoryIdFilter == -1 && !categoriesIds.contains(categoryId)) return false; // kategorie wybiórczo zaznaczone
        if (!isVerActive()) return false;           // runtime up-version
        if (removedIds != null && removedIds.contains(messageId)) return false; // komunikat wcześniej usunięty
        if (isFilteredOut(currentDay, currentHour, f)) return false;       // komunikat filtrowany ze względu na porę doby
        if (!isGeoActive(lok, gps, zone, viewZone, zoneAll, read)) return false;    // global geo-filtering
        return true;
    }

    private String toShare (Context ctx)
    {
        StringBuilder whole = new StringBuilder();
        toShare(ctx, whole, true);
        return whole.toString();
    }

    /**
     * The contact section appears only when contactsCnt is above zero, and footnote adds the
     * closing text resource after the separator line.
     */
    void toShare (Context ctx, StringBuilder whole, boolean footnote)
    {
        whole.append("https://www.alerts-share.example/share?id=").append(messageId).append("\n\n");
        whole.append(title).append(subtitle.length() > 0 ? ("\n" + subtitle) : "").append("\n\n");
        whole.append(ctx.getString(R.string.Komunikat_opublikowano_dla_lokalizacji, placeName)).append("\n\n");
        whole.append(body).append(advice.length() > 0 ? ("\n\n" + advice) : "").append("\n\n");
        whole.append(signature);
        if (contactsCnt > 0) {
            whole.append("\n");
            for (MessageContact mc : contacts) {
                whole.append("\n").append(mc.typ).append(": ").append(mc.contact);
            }
        }
        whole.append("\n\n==========================\n\n");
        if (footnote) whole.append(ctx.getString(R.string.Bądź_dobrze_poinformowany));
    }

    /**
     * Shares the full text with the footnote, using the app name and title as the subject, through
     * a chooser.
     */
    void shareToApp (final Context ctx)
    {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, toShare(ctx));
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + ": " + title);
        ctx.startActivity(Intent.createChooser(i, ctx.getString(R.string.Udostępnij_komunikat)));
    }
}
