/*
 * Keeps a sorted set of integer ids in memory and stores it as one line in a file under "lists/",
 * with each id followed by '|'. Instance methods edit the set and raise a changed flag, so save
 * writes only after a real change, while load replaces the contents from disk and clears the flag.
 * Each static *_atomic method takes the file's lock from Locks, loads a fresh copy with lock
 * false, applies one change, saves and unlocks in a finally block, so its read-modify-write cannot
 * interleave with another holder of that lock name. For "messagesDeleted", several of them also
 * log the ids affected.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

import java.util.TreeSet;

/**
 * Represents set-type list of MsgIds.
 * In-memory changes are not stored into storage until save() method is called.
 */
class IdSet {

    /**
     * A TreeSet keeps ids unique and ascending, so output is sorted; adding 5, 2, 5 leaves {2, 5}.
     */
    private final TreeSet<Integer> set = new TreeSet<>();
    /**
     * Raised only when a mutator really altered membership; save does nothing while it is false.
     */
    private boolean changed = false;
    private final Context context;
    private final String fileName;

    /**
     * Has no context and an empty file name, so it suits a pure in-memory operand for addAll,
     * removeAll or retainAll.
     */
    IdSet() {
        this.context = null;
        this.fileName = "";
    }

    IdSet(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    /**
     * Pass lock false when the caller already holds the lock for fileName, as the static methods
     * do; otherwise lock would find its own directory present and keep retrying.
     */
    IdSet(Context context, String fileName, boolean lock) {
        this.context = context;
        this.fileName = fileName;
        load(lock);
    }

    /**
     * Copies the ids into this object's own TreeSet together with the changed flag, so later edits
     * to one set leave the other unchanged.
     */
    IdSet(IdSet s) {
        this.context = s.context;
        this.fileName = s.fileName;
        this.changed = s.changed;
        this.set.addAll(s.set);
    }

    int size() {
        return set.size();
    }

    /**
     * This is the live set: changes made through it do not raise changed, so save would skip them.
     */
    TreeSet<Integer> getSet() {
        return set;
    }


    /**
     * With finalColon every id is followed by ':', so {3, 7} gives "3:7:"; without it ids are
     * joined, giving "3:7". An empty set gives "" either way.
     */
    String asString(boolean finalColon) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        if (finalColon) {
            for (Integer i : set) {
                sb.append(i);
                sb.append(':');
            }
        } else {
            for (Integer i : set) {
                if (first) {
                    sb.append(i);
                    first = false;
                } else {
                    sb.append(':');
                    sb.append(i);
                }
            }
        }
        return sb.toString();
    }

    void load(boolean lock) {
        if (lock) {
            Locks.lock(context, fileName);
        }
        try {
            String text = Tools.loadOneLineFromFile(context, "lists/" + fileName);
            // Empty file text leaves the current contents in place instead of clearing them, yet
            // changed is still reset below.
            if (text.length() > 0) {
                // The saved form "2|5|" splits into "2" and "5", because String.split drops
                // trailing empty strings.
                String[] tab = text.split("\\|");
                set.clear();
                for (String s : tab) {
                    set.add(Tools.s2i(s, 0));
                }
            }
            // The memory now matches the file, so an immediate save writes nothing.
            changed = false;
        } finally {
            if (lock) {
                Locks.unlock(context, fileName);
            }
        }
    }

    /**
     * A changed empty set writes "", which load later reads back as no ids.
     */
    void save(boolean lock) {
        if (changed) {
            if (lock) {
                Locks.lock(context, fileName);
            }
            try {
                StringBuilder sb = new StringBuilder();
                for (Integer i : set) {
                    sb.append(i);
                    sb.append('|');
                }

                Tools.saveStringToFile(context, "lists/" + fileName, sb.toString(), false);
                changed = false;
            } finally {
                if (lock) {
                    Locks.unlock(context, fileName);
                }
            }
        }
    }

    /**
     * Returns true only for a new id; add and remove raise changed only in that case.
     */
    boolean add(int id) {
        if (set.add(id)) {
            changed = true;
            return true;
        } else {
            return false;
        }
    }

    boolean remove(int id) {
        if (set.remove(id)) {
            changed = true;
            return true;
        } else {
            return false;
        }
    }

    void removeAll(IdSet all) {
        if (set.removeAll(all.set)) {
            changed = true;
        }
    }

    void retainAll(IdSet zatrzymac) {
        if (set.retainAll(zatrzymac.set)) {
            changed = true;
        }
    }

    void addAll(IdSet doDodania) {
        if (set.addAll(doDodania.set)) {
            changed = true;
        }
    }

    boolean contains(int id) {
        return set.contains(id);
    }

    /**
     * Returns whether id was newly added; save rewrites the file only in that case.
     */
    static boolean add_atomic(Context context, String fileName, int id) {
        boolean isNow = false;
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);
            isNow = set.add(id);
            set.save(false);
            if (isNow && fileName.equals("messagesDeleted")) {
                Tools.LOG(context, "AA", "msg del " + id);
            }
        } finally {
            Locks.unlock(context, fileName);
        }
        return isNow;
    }

    static void add_atomic(Context context, String fileName, String listString) {
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);
            // Parses the colon format from asString; "3:7:" yields 3 and 7, and any value not
            // above zero is skipped.
            String[] ids = listString.split(":");
            for (String s : ids) {
                int x = Tools.s2i(s, 0);
                if (x > 0) {
                    set.add(x);
                }
            }
            set.save(false);
        } finally {
            Locks.unlock(context, fileName);
        }
    }

    static void remove_atomic(Context context, String fileName, int id) {
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);
            boolean isNow = set.remove(id);
            set.save(false);
            if (isNow && fileName.equals("messagesDeleted")) {
                Tools.LOG(context, "RA", "msg rst " + id);
            }
        } finally {
            Locks.unlock(context, fileName);
        }
    }

    static void removeAll_atomic(Context context, String fileName, IdSet usunac) {
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);
            set.removeAll(usunac);
            set.save(false);
        } finally {
            Locks.unlock(context, fileName);
        }
    }

    /**
     * Logs every id in usunac, including ids the file did not contain.
     */
    static void removeAll_atomic_LOG(Context context, String fileName, IdSet usunac) {
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);
            set.removeAll(usunac);
            set.save(false);
            if (fileName.equals("messagesDeleted")) {
                for (int id : usunac.set) {
                    Tools.LOG(context, "RAA", "msg rst " + id);
                }
            }
        } finally {
            Locks.unlock(context, fileName);
        }
    }

    static void addAll_atomic(Context context, String fileName, IdSet dodac) {
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);
            set.addAll(dodac);
            set.save(false);
        } finally {
            Locks.unlock(context, fileName);
        }
    }

    /**
     * Reading and clearing under one lock means no id can be added between the read and the clear
     * and then be lost. The clear writes "" directly, without the changed check.
     */
    static String getAsStringAndClear_atomic(Context context, String fileName, boolean finalColon, boolean clear) {
        String listString;
        Locks.lock(context, fileName);
        try {
            listString = new IdSet(context, fileName, false).asString(finalColon);
            if (clear) {
                Tools.saveStringToFile(context, "lists/" + fileName, "", false);
            }
        } finally {
            Locks.unlock(context, fileName);
        }
        return listString;
    }

    static void clear_atomic(Context context, String fileName) {
        Locks.lock(context, fileName);
        try {
            Tools.saveStringToFile(context, "lists/" + fileName, "", false);
        } finally {
            Locks.unlock(context, fileName);
        }
        // Logging happens after the lock is released.
        if (fileName.equals("messagesDeleted")) {
            Tools.LOG(context, "CL", "ALL msg restored");
        }
    }

    static void validate_atomic(Context context, String fileName, IdSet setGlobal) {
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);
            // Keeps only ids also in setGlobal; storing retainAll's result as changed means the
            // file is rewritten only if something was dropped.
            set.changed = set.set.retainAll(setGlobal.set);
            set.save(false);
        } finally {
            Locks.unlock(context, fileName);
        }
    }

    static void validate_atomic_LOG(Context context, String fileName, IdSet setGlobal) {
        Locks.lock(context, fileName);
        try {
            IdSet set = new IdSet(context, fileName, false);

            // A second copy loaded from disk and reduced to the ids missing from setGlobal, so
            // they can be logged as purged before the retain.
            IdSet diff = new IdSet(context, fileName, false);
            diff.removeAll(setGlobal);
            if (fileName.equals("messagesDeleted")) {
                for (int id : diff.set) {
                    Tools.LOG(context, "VA", "msg purged " + id);
                }
            }

            set.changed = set.set.retainAll(setGlobal.set);
            set.save(false);
        } finally {
            Locks.unlock(context, fileName);
        }
    }

    static void validate_atomicAndRemoveNotificationInfo(Context context, IdSet setGlobal) {
        Locks.lock(context, "currentNotifications");
        try {
            IdSet set = new IdSet(context, "currentNotifications", false);
            // Each tracked notification id absent from setGlobal has its notification hidden and
            // its file under "notifications/" removed. The set is pruned only after the loop,
            // because removing ids while iterating the TreeSet would throw
            // ConcurrentModificationException.
            for (int id : set.set) {
                if (!setGlobal.contains(id)) {
                    Tools.hideNotifications(context, id);
                    Tools.removeFile(context, "notifications/" + id);
                }
            }
            set.changed = set.set.retainAll(setGlobal.set);
            set.save(false);
        } finally {
            Locks.unlock(context, "currentNotifications");
        }
    }
}
