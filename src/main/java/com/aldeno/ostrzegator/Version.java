/*
 * Migrates settings and data from the old 3.x preferences into the current storage. Plain options
 * are copied through Settings setters, and id lists are merged into IdSet storage. Location,
 * places, filters and categories are parsed from delimited strings and written to config files.
 * Each parsing block has its own try, so a malformed block is logged and skipped without stopping
 * the rest. The old preferences are wiped at the end, so a later run would read only defaults.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.content.SharedPreferences;

class Version
{
  /**
   * `from` is the previously installed version code; values outside the open range checked below
   * do nothing.
   */
  static void upgrade(Context context, int from)
  {
    SharedPreferences s;
    String[] tab, tab2;
    if(from > 3000000 && from < 4000000) //version 3.x
    {
      Settings.setBool(context, Settings.OPT_MIGRATION_FROM_3, true);

      s = context.getSharedPreferences("com.aldeno.ostrzegator.PREFS", Context.MODE_PRIVATE);

      Tools.saveStringToFile(context, "config/introPhase", ""+s.getInt("komunikatyIntroPhase",0), false);
      // An old language value of 2 maps to English; any other value, including the default 0, maps
      // to Polish.
      Settings.setInt(context, Settings.OPT_MSG_LANGUAGE, s.getInt("komunikatyOptionsLang",0)==2 ? Settings.LANGUAGE_EN : Settings.LANGUAGE_PL);
      // An old theme of 2 becomes 1; anything else, including the default 1, becomes 0.
      Settings.setInt(context, Settings.OPT_COLOR_THEME, s.getInt("komunikatyOptionsTheme",1)==2 ? 1 : 0);
      Settings.setBool(context, Settings.OPT_NOTIFICATION_USE_SOUND, s.getBoolean("komunikatyOptionsUseSoundVibr",true));
      Settings.setBool(context, Settings.OPT_NIGHT_QUIET, s.getBoolean("komunikatyOptionsNightQuiet",true));
      Settings.setInt(context, Settings.OPT_NIGHT_FROM, s.getInt("komunikatyOptionsNightFrom",2200));
      Settings.setInt(context, Settings.OPT_NIGHT_TO, s.getInt("komunikatyOptionsNightTo",1000));
      Settings.setString(context, Settings.OPT_NOTIFICATION_SOUND, s.getString("komunikatySound","unset"));

      Settings.setBool(context, Settings.OPT_SHOW_UNREAD_FIRST, s.getBoolean("komunikatyOptionsNotViewedFirst",true));
      // Two old booleans are packed into bits: ShowPast adds 1 and ShowPastNotSeen adds 2, so the
      // defaults (both true) store 3.
      Settings.setInt(context, Settings.OPT_SHOW_MESSAGES_LOCATED, (s.getBoolean("komunikatyOptionsShowPast",true)?1:0) + (s.getBoolean("komunikatyOptionsShowPastNotSeen",true)?2:0));
      Settings.setBool(context, Settings.OPT_SHOW_SHORT_LIST, s.getBoolean("komunikatyOptionsShortList", false));
      Settings.setBool(context, Settings.OPT_ALLOW_BACKGROUND_LOC, s.getBoolean("komunikatyAllowBackgroundLocation", true));
      Settings.setInt(context, Settings.OPT_GESTURE_RIGHT, s.getBoolean("komunikatySwipeRemove", true)?Settings.GESTURE_DELETE:Settings.GESTURE_NOTHING);
      // The left gesture marks messages as read if either old swipe option is on.
      Settings.setInt(context, Settings.OPT_GESTURE_LEFT, s.getBoolean("komunikatySwipeUnmark", true) || s.getBoolean("komunikatySwipeMark", true)?Settings.GESTURE_MARK_AS_READ:Settings.GESTURE_NOTHING);
      Settings.setBool(context, Settings.OPT_ONLY_PLACES, s.getBoolean("komunikatyOptionsOnlyGeoplaces", false));
      // The old text size is shifted down by 2, so the old default 2 gives scale 0 and 4 gives 2.
      Settings.setInt(context, Settings.OPT_FONT_SCALE, s.getInt("komunikatyTextSize",2)-2);
      Settings.setBool(context, Settings.OPT_WIDGET_SHOW_LEVEL, s.getBoolean("komunikatyWidgImpShow", true));
      Settings.setBool(context, Settings.OPT_WIDGET_SHOW_PLACE, s.getBoolean("komunikatyWidgPlaceShow", true));
      Settings.setBool(context, Settings.OPT_WIDGET_SHOW_ABSTRACT, s.getBoolean("komunikatyWidgUseAbstract", false));
      Settings.setBool(context, Settings.OPT_WIDGET_OPEN_APP, s.getBoolean("komunikatyWidgCallApp", true));
      Settings.setBool(context, Settings.OPT_WIDGET_SHOW_LOGO, s.getBoolean("komunikatyWidgShowLogo", true));
      Settings.setInt(context, Settings.OPT_WIDGET_HEADER_SIZE, s.getInt("komunikatyWidgHedarSize", 9));
      Settings.setInt(context, Settings.OPT_WIDGET_PLACE_SIZE, s.getInt("komunikatyWidgPlaceSize", 9));
      Settings.setInt(context, Settings.OPT_WIDGET_TITLE_SIZE, s.getInt("komunikatyWidgTitleSize", 9));
      Settings.setInt(context, Settings.OPT_WIDGET_COLOR_BACKGROUND, s.getInt("komunikatyWidgBackColor", 0x80000000));
      Settings.setInt(context, Settings.OPT_WIDGET_COLOR_HEADER, s.getInt("komunikatyWidgHeaderColor", 0xFFD0D0D0));
      Settings.setInt(context, Settings.OPT_WIDGET_COLOR_PLACE, s.getInt("komunikatyWidgPlaceColor", 0xFFE0E0E0));
      Settings.setInt(context, Settings.OPT_WIDGET_COLOR_TITLE, s.getInt("komunikatyWidgTitlsColor", 0xFFFFFFFF));
      Settings.setInt(context, Settings.OPT_WIDGET_COLOR_FRAME, s.getInt("komunikatyWidgBorderColor", 0));

      String uuid = s.getString("komunikatyUUID","");
      // An empty old UUID leaves the current one untouched; settings are saved here only when a
      // UUID was copied.
      if(uuid.length() > 0) {
        Settings.setString(context, Settings.OPT_APP_UUID, uuid);
        Settings.saveSettings(context);
      }

      // Each old id-list string is handed to IdSet unchanged and merged into the set of that name.
      IdSet.add_atomic(context, "messagesRead", s.getString("komunikatyViewedIds", ""));
      IdSet.add_atomic(context, "messagesLocated", s.getString("komunikatyLocatedIds", ""));
      IdSet.add_atomic(context, "messagesDeleted", s.getString("komunikatyDelIds", ""));
      IdSet.add_atomic(context, "messagesNotified", s.getString("komunikatyNotifiedIds", ""));
      IdSet.add_atomic(context, "messagesListed", s.getString("komunikatyListedIds", ""));
      // The last location is split on ':' and needs at least two parts; an empty string gives one
      // part and is skipped. Both values are scaled by 10^4 and rounded, e.g. 52.2297:21.0122
      // becomes "522297|210122|". The lock is released in finally even when parsing fails.
      tab = s.getString("komunikatyLastLoc", "").split(":");
      if(tab.length>=2) {
        Locks.lock(context, "devLocation");
        try {
          Tools.saveStringToFile(context, "config/devLocation", Math.round(Float.parseFloat(tab[0]) * 1E4f) + "|" + Math.round(Float.parseFloat(tab[1]) * 1E4f) + "|", false);
        } catch(Exception e) {
          Tools.DBG("MIGRATION {"+e.toString()+"}");
        } finally {
          Locks.unlock(context, "devLocation");
        }
      }

      // Places are flat groups of four '|' fields. In each group the first field is copied as is,
      // the next two are scaled by 10^4 and rounded, and the fourth is only rounded. Each group is
      // appended as one line. Leftover fields that do not fill a group are ignored, and a bad
      // number ends the loop, keeping the lines already written.
      tab = s.getString("komunikatyGeoplaces", "").split("\\|");
      Locks.lock(context, "filePlaces");
      try {
        for(int i=0; i<tab.length/4; i++)
          Tools.saveStringToFile(context, "config/places", tab[i * 4] + "|" + Math.round(Float.parseFloat(tab[i * 4 + 1]) * 1E4f) + "|" + Math.round(Float.parseFloat(tab[i * 4 + 2]) * 1E4f) + "|" + Math.round(Float.parseFloat(tab[i * 4 + 3])) + "|\n", true);
      }catch(Exception e) {
        Tools.DBG("MIGRATION {"+e.toString()+"}");
      } finally {
        Locks.unlock(context, "filePlaces");
      }

      tab = s.getString("komunikatyIgnoreData", "").split("\\n");
      try {
        Filters filters = new Filters(context);
        // The same three arrays are shared by every filter: all seven days enabled, hours 0 to 24.
        boolean[] all = new boolean[7];
        int[] hourFrom = new int[7];
        int[] hourTo = new int[7];
        for(int i=0; i<7; i++) {
          all[i] = true;
          hourFrom[i] = 0;
          hourTo[i] = 24;
        }
        // Starts at index 1, so the first line of the data is skipped.
        for(int id,type,i=1; i<tab.length; i++)
        {
          tab2 = tab[i].split("\\|");
          id = Tools.s2i(tab2[0], -1);
          type = Tools.s2i(tab2[1], -1);
          String name = tab2[2];
          // A line reads "id|type|rest"; type 0 to 4 sets exactly one of five flags, and a type
          // above 4 sets none. A line with fewer than three fields throws, which ends the block
          // before saveToFile, so no filters are saved.
          if(id>0 && type>=0)
            filters.addFilter(new Filters.Filter(id, name, type == 0, type == 1, type == 2, type == 3, type == 4, true, all, hourFrom, hourTo));
        }
        filters.saveToFile(context);
      }catch(Exception e) {
        Tools.DBG("MIGRATION {"+e.toString()+"}");
      }

      // Selected category ids are ':'-separated; non-positive or unparseable ids are dropped.
      tab = s.getString("komunikatyCategories", "").split(":");
      try {
        IdSet selected = new IdSet(context, "categoriesSelected", false);
        for(String idStr : tab)
        {
          int id = Tools.s2i(idStr, -1);
          if(id>0)
            selected.add(id);
        }
        selected.save(false);
      }catch(Exception e) {
        Tools.DBG("MIGRATION {"+e.toString()+"}");
      }

      tab = s.getString("komunikatyCategoriesData", "").split("\\n");
      try {
        IdSet existing = new IdSet(context, "categoriesAll", false);
        // Lines after the first carry the category id before their first '|'.
        for(int i=1; i<tab.length; i++)
        {
          int id = Tools.s2i(tab[i].split("\\|")[0], -1);
          if(id>0)
            existing.add(id);
        }
        existing.save(false);
      }catch(Exception e) {
        Tools.DBG("MIGRATION {"+e.toString()+"}");
      }

      // Wiped only after every block has run, so all the old values stay readable for the whole
      // migration.
      s.edit().clear().apply();
    }
  }
}
