/*
 * Keeps an in-memory list of message filters and saves it as one pipe-separated line per filter.
 * Each filter matches messages by category, signature and level, on chosen weekdays and hours.
 * loadFromFile and saveToFile both hold the "messageFilters" lock from Locks, and loading also
 * takes a file lock and rebuilds the list from scratch. Callers edit the list through addFilter,
 * replaceFilter and deleteFilter. getActiveFiltersList reports positions in that list, so sorting
 * or editing changes what earlier positions refer to. Filter.testMessage is the per-message check,
 * built on isActive.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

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

public class Filters {

    /**
     * Tag passed to Tools.ERR when reading the file fails.
     */
    private static final String whereLog = "F";
    /**
     * Order matters: getActiveFiltersList returns positions in this list, and deleteFilter and
     * replaceFilter take them.
     */
    final ArrayList<Filter> filters = new ArrayList<>();

    Filters() {
    }

    Filters(final Context context) {
        loadFromFile(context);
    }

    void sort() {
        // Sorts by category id, then by signature case-insensitively with Polish collation, so
        // positions from an earlier getActiveFiltersList call no longer hold.
        Collections.sort(filters, new Filter.FilterComparator());
    }

    /**
     * Returns the positions of filters active at the current weekday and hour, each followed by
     * '|'. With filters 0 and 2 active the result is "0|2|", and with none it is an empty string.
     */
    String getActiveFiltersList() {
        int dd = Tools.getWeekDay();
        int ss = Tools.getHour();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            if (filter.isActive(dd, ss)) {
                sb.append(i);
                sb.append('|');
            }
        }
        return sb.toString();
    }

    void loadFromFile(final Context context) {
        Locks.lock(context, "messageFilters");
        try {
            // Clearing first means a missing file or a refused file lock leaves the list empty. A
            // read failure leaves only the lines parsed before it.
            filters.clear();
            File f = new File(context.getFilesDir() + "/config/messageFilters");
            if (!f.exists())
                return;
            FileInputStream fis = new FileInputStream(f);
            // When Tools.lockFile gives null, the stream is closed and the method returns with the
            // list still empty.
            FileLock lock = Tools.lockFile(context, "config/messageFilters", fis.getChannel(), true);
            if (lock == null) {
                fis.close();
                return;
            }
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String line;
                // These arrays are reused for every line; the Filter constructor copies their
                // elements, so later lines do not alter earlier filters.
                boolean dayTime[] = new boolean[7];
                int dayTimeFrom[] = new int[7];
                int dayTimeTo[] = new int[7];
                while ((line = br.readLine()) != null) {
                    // split drops trailing empty strings, so the trailing '|' written by
                    // appendToStringBuilder still yields exactly 29 fields; lines with any other
                    // count are skipped without notice.
                    String[] s = line.split("\\|");
                    // 8 header fields followed by 7 days x (enabled|from|to)
                    if (s.length == 29) {
                        for (int i = 0; i < 7; i++) {
                            dayTime[i] = s[8 + (3 * i)].equals("1");
                            // Unparsable hours fall back to 0 for the start and 24 for the end,
                            // which is the whole-day range.
                            dayTimeFrom[i] = Tools.s2i(s[9 + (3 * i)], 0);
                            dayTimeTo[i] = Tools.s2i(s[10 + (3 * i)], 24);
                        }
                        // Field order mirrors appendToStringBuilder: id, signature, the five level
                        // flags, then the alwaysIgnore flag.
                        addFilter(Tools.s2i(s[0], 0), Tools.unescapeFcmStr(s[1]), s[2].equals("1"), s[3].equals("1"), s[4].equals("1"), s[5].equals("1"), s[6].equals("1"), s[7].equals("1"), dayTime, dayTimeFrom, dayTimeTo);
                    }
                }
                lock.release();
                // Nulled so the catch block does not release the lock a second time if br.close
                // throws.
                lock = null;
                br.close();
            } catch (Throwable t) {
                if (lock != null)
                    lock.release();
                fis.close();
                // Rethrown to the outer catch, which logs it, while the finally block still
                // releases the "messageFilters" lock.
                throw t;
            }
            fis.close();
        } catch (Exception e) {
            Tools.ERR(context, whereLog, "Cannot read file [config/messageFilters]", e);
        } finally {
            Locks.unlock(context, "messageFilters");
        }
    }

    void setCategoryNames(final Repository repository, final String all) {
        for (Filter filter : filters) {
            // testMessage skips the category check for a negative id, so such filters get the
            // caller's label for all categories. An id the repository does not know is shown as
            // "?".
            if (filter.categoryId < 0)
                filter.categoryName = all;
            else {
                Category cat = repository.getCategoryById(filter.categoryId);
                if (cat != null)
                    filter.categoryName = cat.getName();
                else
                    filter.categoryName = "?";
            }
        }
    }

    void saveToFile(final Context context) {
        // The text is built before taking the lock, so the lock covers only the write.
        StringBuilder sb = new StringBuilder();
        for (Filter filter : filters) {
            filter.appendToStringBuilder(sb);
            sb.append('\n');
        }
        Locks.lock(context, "messageFilters");
        try {
            Tools.saveStringToFile(context, "config/messageFilters", sb.toString(), false);
        } finally {
            Locks.unlock(context, "messageFilters");
        }
    }

    private void addFilter(final int categoryId, final String signature, boolean nic, boolean male, boolean duze, boolean drogowe, boolean komunikaty, final boolean always, final boolean[] dayTime, final int[] dayTimeFrom, final int[] dayTimeTo) {
        filters.add(new Filter(categoryId, signature, nic, male, duze, drogowe, komunikaty, always, dayTime, dayTimeFrom, dayTimeTo));
    }

    /**
     * Returns false when an identical filter already exists. If a filter has the same category,
     * signature and times but different levels, the new filter takes the union of both level sets
     * and replaces it in place: existing levels 1 and 2 plus new level 3 give 1, 2 and 3.
     * Otherwise the filter is appended.
     */
    boolean addFilter(final Filter filter) {
        for (int i = 0; i < filters.size(); i++)
            if (filters.get(i).equals(filter))
                return false;
            else if (filters.get(i).equalsCatAndSign(filter) && filters.get(i).equalsTimes(filter)) {
                for (int j = 0; j < filter.levels.length; j++)
                    filter.levels[j] = filter.levels[j] || filters.get(i).levels[j];
                filters.set(i, filter);
                return true;
            }
        filters.add(filter);
        return true;
    }

    void deleteFilter(final int index) {
        // Out-of-range indexes are ignored without notice.
        if (index >= 0 && index < filters.size())
            filters.remove(index);
    }

    boolean replaceFilter(final int index, final Filter filter) {
        if (index < 0 || index >= filters.size())
            return false;
        // False covers both a bad index and a filter equal to the stored one, so true means the
        // list actually changed.
        if (filters.get(index).equals(filter))
            return false;
        filters.set(index, filter);
        return true;
    }

    String asString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Filter filter : filters) {
            if (!first) sb.append("; ");
            sb.append('[');
            sb.append("categoryId=").append(filter.categoryId).append(", ");
            sb.append("signature=").append(filter.signature).append(", ");
            sb.append("levels=(").append(filter.levels[1] ? 1 : 0).append(filter.levels[2] ? 1 : 0).append(filter.levels[3] ? 1 : 0).append(filter.levels[4] ? 1 : 0).append(filter.levels[5] ? 1 : 0).append(')');
            sb.append("alwaysIgnore=").append(filter.alwaysIgnore ? 1 : 0).append(", ");
            sb.append("days=(");
            for (int i = 0; i < 7; i++) {
                sb.append("day").append(i + 1).append("=(").append(filter.dayTime[i] ? 1 : 0).append(':').append(filter.dayTimeFrom[i]).append(':').append(filter.dayTimeTo[i]).append(")");
            }
            sb.append(")]");
            first = false;
        }
        return sb.toString();
    }

    static class Filter {
        String categoryName;
        final int categoryId;
        final String signature;
        /**
         * Indexed directly by message level. Only indexes 1 to 5 are ever set to true, so index 0
         * stays false and testMessage never matches level 0.
         */
        final boolean levels[] = new boolean[6];
        final boolean alwaysIgnore;
        /**
         * Per weekday 0 to 6: whether the filter applies that day, together with the hour range
         * from the matching dayTimeFrom and dayTimeTo entries.
         */
        final boolean dayTime[] = new boolean[7];
        final int dayTimeFrom[] = new int[7];
        final int dayTimeTo[] = new int[7];

        Filter(final int categoryId, final String signature, boolean nic, boolean male, boolean duze, boolean drogowe, boolean komunikaty, boolean always, final boolean[] dayTime, final int[] dayTimeFrom, final int[] dayTimeTo) {
            this.categoryId = categoryId;
            this.signature = signature;
            this.levels[1] = nic;
            this.levels[2] = male;
            this.levels[3] = duze;
            this.levels[4] = drogowe;
            this.levels[5] = komunikaty;
            // A schedule with every day on and every range 0 to 24 is stored with alwaysIgnore
            // true whatever always says, so equalsTimes treats it like any always-on filter.
            boolean all = true;
            for (int dd = 0; dd < 7; dd++) {
                this.dayTime[dd] = dayTime[dd];
                this.dayTimeFrom[dd] = dayTimeFrom[dd];
                this.dayTimeTo[dd] = dayTimeTo[dd];
                if (!dayTime[dd])
                    all = false;
                if (dayTimeFrom[dd] != 0)
                    all = false;
                if (dayTimeTo[dd] != 24)
                    all = false;
            }
            if (all)
                alwaysIgnore = true;
            else
                alwaysIgnore = always;
        }

        /**
         * Overload called by Filters; compares category, signature, schedule and levels 1 to 5,
         * but not categoryName.
         */
        boolean equals(final Filter f) {
            return equalsCatAndSign(f)
                    && equalsTimes(f)
                    && levels[1] == f.levels[1]
                    && levels[2] == f.levels[2]
                    && levels[3] == f.levels[3]
                    && levels[4] == f.levels[4]
                    && levels[5] == f.levels[5];
        }

        /**
         * Builds HTML-marked text listing the enabled days with their optional hour bounds; it is
         * empty when alwaysIgnore is set.
         */
        String getTimeDescription(final Context context) {
            final int[] wd = {R.string.w_poniedziałek, R.string.w_wtorek, R.string.w_środa, R.string.w_czwartek, R.string.w_piątek, R.string.w_sobota, R.string.w_niedziela};
            StringBuilder sb = new StringBuilder();
            int cnt = 0;
            if (!alwaysIgnore) {
                sb.append(context.getString(R.string.Ignorowane_tylko)).append(' ');
                for (int dd = 0; dd < 7; dd++) {
                    if (dayTime[dd]) {
                        // numbered separator placeholders, replaced below
                        sb.append("###").append(cnt++).append("###");
                        sb.append("<b>").append(context.getString(wd[dd]));
                        if (dayTimeFrom[dd] != 0)
                            sb.append(' ').append(context.getString(R.string.od__, dayTimeFrom[dd] + ":00"));
                        if (dayTimeTo[dd] != 24)
                            sb.append(' ').append(context.getString(R.string.do__, dayTimeTo[dd] + ":00"));
                        sb.append("</b>");
                    }
                }
            }
            String s = sb.toString();
            // With three days the text holds ###0###, ###1### and ###2###. The first is removed,
            // the last becomes " oraz ", and the loop turns ###1### into ", ", giving "A, B oraz
            // C". With one day only ###0### exists, and with none cnt is 0 and nothing matches.
            s = s.replace("###0###", "");
            s = s.replace("###" + (cnt - 1) + "###", " oraz ");
            for (cnt--; cnt > 1; cnt--) {
                s = s.replace("###" + (cnt - 1) + "###", ", ");
            }
            return s;
        }

        boolean equalsTimes(final Filter f) {
            // Two always-on filters are equal regardless of their per-day arrays; one always-on
            // and one scheduled filter never are.
            if (alwaysIgnore && f.alwaysIgnore)
                return true;
            else if (alwaysIgnore != f.alwaysIgnore)
                return false;
            for (int dd = 0; dd < 7; dd++) {
                if (dayTime[dd] != f.dayTime[dd])
                    return false;
                if (dayTimeFrom[dd] != f.dayTimeFrom[dd])
                    return false;
                if (dayTimeTo[dd] != f.dayTimeTo[dd])
                    return false;
            }
            return true;
        }

        boolean equalsCatAndSign(final Filter f) {
            // signature must be non-null here, or equals throws.
            return categoryId == f.categoryId && signature.equals(f.signature);
        }

        /**
         * Writes the 29-field line that loadFromFile reads back, ending in '|'. It adds no
         * newline; saveToFile appends one.
         */
        void appendToStringBuilder(StringBuilder sb) {
            sb.append(categoryId).append('|');
            sb.append(Tools.escapeFcmStr(signature)).append('|');
            sb.append((levels[1] ? '1' : '0')).append('|');
            sb.append((levels[2] ? '1' : '0')).append('|');
            sb.append((levels[3] ? '1' : '0')).append('|');
            sb.append((levels[4] ? '1' : '0')).append('|');
            sb.append((levels[5] ? '1' : '0')).append('|');
            sb.append((alwaysIgnore ? '1' : '0')).append('|');
            for (int dd = 0; dd < 7; dd++) {
                sb.append((dayTime[dd] ? '1' : '0')).append('|');
                sb.append(dayTimeFrom[dd]).append('|');
                sb.append(dayTimeTo[dd]).append('|');
            }
        }

        int getLevelCnt() {
            return (levels[1] ? 1 : 0) + (levels[2] ? 1 : 0) + (levels[3] ? 1 : 0) + (levels[4] ? 1 : 0) + (levels[5] ? 1 : 0);
        }

        String getLevelNames(final String lMale, final String lDuze, final String lDrog, final String lKom, final String lInne) {
            final String lMaleSl = levels[1] ? lMale : "";
            final String lDuzeSl = levels[2] ? lDuze : "";
            final String lDrogSl = levels[3] ? lDrog : "";
            final String lKomSl = levels[4] ? lKom : "";
            final String lInneSl = levels[5] ? lInne : "";
            String ret = lMaleSl + lDuzeSl + lDrogSl + lKomSl + lInneSl;
            // Drops the first two characters of the joined labels; a result of two characters or
            // fewer gives an empty string.
            if (ret.length() > 2)
                return ret.substring(2);
            else return "";
        }

        boolean isActive(final int dd, final int ss) {
            // Hour ss counts when from <= ss < to, so a range 22 to 24 covers 22 and 23, and a
            // range with from >= to never matches. dd must lie in 0..6 or the array access throws.
            return alwaysIgnore || (dayTime[dd] && ss >= dayTimeFrom[dd] && ss < dayTimeTo[dd]);
        }

        boolean testMessage(final int dd, final int ss, final Message message) {
            if (!isActive(dd, ss))
                return false;
            // A negative category id and an empty signature each match any message.
            if (categoryId >= 0) {
                if (message.categoryId != categoryId)
                    return false;
            }
            if (signature.length() > 0) {
                if (!message.signature.equals(signature))
                    return false;
            }
            // Levels outside 0..5 are rejected before they are used as an index into levels.
            return message.level >= 0 && message.level < 6 && levels[message.level];
        }

        static class FilterComparator implements Comparator<Filter> {
            static final Collator collator = Collator.getInstance(new Locale("pl"));

            @Override
            public int compare(Filter o1, Filter o2) {
                // Ids compare by subtraction, so -1 sorts before every non-negative id.
                if (o1.categoryId != o2.categoryId)
                    return o1.categoryId - o2.categoryId;
                else {
                    String s1 = o1.signature.toUpperCase();
                    String s2 = o2.signature.toUpperCase();
                    return collator.compare(s1, s2);
                }
            }
        }
    }
}
