/*
 * Tracks, per alert category, which numbered pushes have arrived, and detects missing ones. Each
 * queue is stored in repository/pushQueue_<id>; addPush appends a counter, sorts, and saves from
 * the end of the unbroken run at the head, so the head is the highest counter received without a
 * gap. parseCategoryCounters stores the FCM counter list for the current language, and panicCheck
 * compares it with every selected category's queue, returning category and next-counter pairs when
 * something looks missing. The static entry points hold the "pushQueue" lock; the private load and
 * save take only the file lock.
 */
package com.aldeno.ostrzegator;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 *          Kolejka odebranych numerów push dla jednej kategorii.
 *          Struktura pliku repository/pushQueue_<categoryId>, jedna linia na element:
 *              pushCnt|time|
 */

class PushQueue
{
	private static final String		whereLog = "Q";

    private final ArrayList<QueueElement>   queue = new ArrayList<>();

	private final Context					context;
	private final int						categoryId;




//region⭐─── Constructor ──────────────────────────────────────────────────────────────────────────────────────────

	PushQueue(Context context, int categoryId)
	{
		this.context = context;
		this.categoryId = categoryId;
        // The queue is read at construction, so each static call works on a fresh copy of the
        // file.
        loadNoLock();
	}

//endregion


//region⭐─── Obiekt private ──────────────────────────────────────────────────────────────────────────────────────────

    private void saveNoLock(final int fromPosition)
    {
        final String fileName = "repository/pushQueue_" + categoryId;

        try
        {
            final File f = new File(context.getFilesDir() + "/" + fileName);
            // Opened in append mode so the file is not emptied before the lock is held.
            final FileOutputStream fos = new FileOutputStream(f, true);
            final FileChannel fc = fos.getChannel();
            final FileLock lock = Tools.lockFile(context, fileName, fc, false);
            if(lock == null)
            {
                fos.close();
                return;
            }
            try
            {
                // Emptied only once the lock is held, so a refused lock leaves the queue as it was.
                fc.truncate(0);
                final StringBuilder buff = new StringBuilder();

                // Elements before fromPosition are dropped; the head run's last element and
                // everything after it are written as cnt|time|.
                for ( int i = fromPosition; i < queue.size(); i++)
                {
                    if(i > fromPosition) buff.append(", ");
                    buff.append(queue.get(i).cnt);

                    fos.write( (queue.get(i).cnt+"|"+queue.get(i).time+"|\n") .getBytes());
                }
            } finally
            {
                lock.release();
                fos.close();
            }

        } catch(Exception ex)
        {
            Tools.ERR(context, whereLog, "save() - Cannot write to file [" + fileName + "]", ex);
        }
    }

    /**
     * Each line becomes one element and an unparseable number becomes 0; a line with no second
     * field throws, which is logged and keeps only the elements read before it.
     */
    private void loadNoLock()
	{
        final String fileName = "repository/pushQueue_" + categoryId;
		queue.clear();
		try
		{
			final File f = new File(context.getFilesDir() + "/" + fileName);
			if(!f.exists()) return;
			final FileInputStream fis = new FileInputStream(f);
			final FileChannel fc = fis.getChannel();
			FileLock lock = Tools.lockFile(context, fileName, fc, true);
			if(lock == null)
			{
				fis.close();
				return;
			}
			try
			{
				final BufferedReader r = new BufferedReader(new InputStreamReader(fis));
				String line;
				while((line = r.readLine()) != null)
				{
                    final String[] parts = line.split("\\|");
                    queue.add(new QueueElement(Tools.s2i(parts[0], 0), Tools.s2l(parts[1], 0)));
				}
                // Zwolnienie blokady przed zamknięciem kanału
                lock.release();
                lock = null;
				r.close();
			} finally
			{
                if(lock != null) lock.release();
				fis.close();
			}
		}
		catch(Exception ex)
		{
			Tools.ERR(context, whereLog, "load() - Cannot read from file [" + fileName + "]", ex);
		}
	}

    /**
     * Rejects counters at or below the head, which the unbroken run already covers; an empty queue
     * accepts any counter. The arrival time is the current clock.
     */
    private boolean addPush(int pushCnt)
    {
        if(queue.size() != 0 && pushCnt <= queue.get(0).cnt)
		{
			return false;
		}
        queue.add(new QueueElement(pushCnt, System.currentTimeMillis()));
        return true;
    }

	private void sort()
	{
        Collections.sort(queue, new QueueElementComparator());
	}

	private int findFirstBeforeGap()
	{
	    // Scans the sorted, non-empty queue for the first jump of more than one and returns the
	    // index before it, or the last index when there is none: [3,4,5,7] gives 2, [3,4,5] gives
	    // 2, one element gives 0.
	    for(int i = 0; i < queue.size() - 1; i++)
        {
            if (queue.get(i).cnt < queue.get(i + 1).cnt - 1 )
			{
				return i;
			}
        }
		return queue.size() - 1;
	}

//endregion


//region⭐─── API ──────────────────────────────────────────────────────────────────────────────────────────

	static void addPush(Context context, int categoryId, int pushCnt)
	{
        Locks.lock(context, "pushQueue");
		try
		{
			// The file is rewritten only when the counter is accepted; for example, queue [5,7]
			// plus 6 sorts to [5,6,7], has no gap, and is saved as [7].
			final PushQueue pq = new PushQueue(context, categoryId); // Ta klasa obcinamy tylko do kolejki tej jednej kategorii
			if(pq.addPush(pushCnt))
			{
				pq.sort();
				pq.saveNoLock(pq.findFirstBeforeGap());
			}
		} finally
		{
			Locks.unlock(context, "pushQueue");
		}
	}

	static String parseCategoryCounters(Context context, String newCategoriesCnt) // Parsuje liste counterów z FCM, zapamiętuje tylko swoje i zwraca info o panicu
	{
		try
		{
			// Each line holds a category id followed by triples of language and two values, and
			// category 0 is skipped. For the triple matching Settings.currentLangStr, "id|x|y|" is
			// written, so "5|pl|a|b|eng|c|d|" gives "5|a|b|" under pl.
			final String[] lines = newCategoriesCnt.split("\\n");
			final StringBuilder sb = new StringBuilder();
			for(String line: lines)
			{
				/* LINIA FCM
					[0]			[1] lang	[2] range	[3] pushCnt	[4] lang		[5] range		[6] pushCnt
					0|			pl|			2|			64|			eng|		2|				64|
				 */
				final String[] parts = line.split("\\|");
				if(parts[0].equals("0")) continue; // Ta kategoria jest ogólna więc to pomijamy
				for(int j=1; j<parts.length; j+=3)
				{
					if(parts[j].equals(Settings.currentLangStr))
					{
						sb.append(parts[0]).append('|').append(parts[(j + 1)]).append('|').append(parts[(j + 2)]).append("|\n");
					}
				}
			}
			Locks.lock(context, "pushQueue");
            // The whole file is replaced by the filtered lines; panicCheck runs after this lock is
            // released and takes it again.
            Tools.saveStringToFile(context, "repository/categoriesCnt", sb.toString(), false);
		} catch(Exception ex)
		{
			Tools.ERR(context, whereLog, "parseCategoryCounters()", ex);
		}
		finally
		{
			Locks.unlock(context, "pushQueue");
		}
        return panicCheck(context, false);
	}

    static String panicCheck(Context context, boolean alwaysReturn) // Panic jest wtedy gdy kolejka dla wybranej subskrybowanej kategorii jest z dziorami a licznik w newCategoriesCnt mówi ze stan powinien wyglądać inaczej
    {
        Locks.lock(context, "pushQueue");
        boolean allOk = true;
        final StringBuilder doPush = new StringBuilder();
        final IdSet selectedSet = new IdSet(context, "categoriesSelected", true);
        try {
            final String newCategoriesCntStr = Tools.loadStringFromFile(context, "repository/categoriesCnt");

            final int tab[][];
            final long timeTab[];
            // Content of one character or less counts as no counter table, and only the queues'
            // own timing is then checked.
            if(newCategoriesCntStr.length() > 1)
            {
                final String[] lines = newCategoriesCntStr.split("\\n");
                tab = new int[lines.length][2];
                timeTab = new long[lines.length];
                for (int i = 0; i < lines.length; i++) {
                    final String[] columns = lines[i].split("\\|");
                    // Column 1 is later compared with the queue head's counter; column 2 is taken
                    // as seconds and scaled to milliseconds to match QueueElement.time.
                    tab[i][0] = Tools.s2i(columns[0], 0);
                    tab[i][1] = Tools.s2i(columns[1], 0);
                    timeTab[i] = Tools.s2l(columns[2], 0) * 1000;
                }
            }
            else
            {
                tab = null;
                timeTab = null;
            }

            final File categoriesDir = new File(context.getFilesDir() + "/repository");
            final File[] files = categoriesDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().startsWith("pushQueue_")) {
                        // substring(10) cuts the "pushQueue_" prefix, leaving the id; each
                        // selected category found is removed from the set, so the loop after this
                        // one sees only categories without a queue file.
                        final int categoryId = Tools.s2i(file.getName().substring(10), 0);
                        if (!selectedSet.contains(categoryId)) continue; // Pomijam kategorie, które nie są wybrane
                        selectedSet.remove(categoryId); // Usuwam z tej listy kategoriiwybranych kategorie dla których mam pliki
                        final PushQueue pq = new PushQueue(context, categoryId);
                        if (pq.queue.size() <= 0) continue;

                        final QueueElement qe = pq.queue.get(0);
                        // The next expected counter is recorded for every non-empty selected
                        // queue, healthy or not, so alwaysReturn can report them all.
                        doPush.append('|').append(categoryId).append('|').append(qe.cnt + 1); // FORMAT [|subscribeId|pushId|]

                        boolean ok = false;
                        // A single element means no gap; it counts as a panic only if the counter
                        // table lists this category with a different counter and the table's time
                        // is at least PUSH_QUEUE_PANIC_TIMEOUT after the head arrived.
                        if (pq.queue.size() == 1) {
                            ok = true;
                            if (tab != null) {
                                for (int i = 0; i < tab.length; i++) {
                                    if (tab[i][0] == categoryId) {
                                        if (tab[i][1] != qe.cnt) {
                                            if (timeTab[i] - qe.time >= Const.PUSH_QUEUE_PANIC_TIMEOUT) {
                                                ok = false;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            // More than one element means a gap after the head, tolerated only
                            // while the head is younger than PUSH_QUEUE_PANIC_TIMEOUT; [5,7] with
                            // an old head marks a panic and requests 6.
                            if (System.currentTimeMillis() - qe.time < Const.PUSH_QUEUE_PANIC_TIMEOUT) {
                                ok = true; // Powinnien przyjsc fcm z tej kategorii bo czas mniejszy niz 20 minut
                            }
                        }
                        if (!ok) {
                            allOk = false;
                        }
                    }
                }
            }

            // Each selected category without a queue file gets one seeded with counter 0, requests
            // counter 1, and marks the result as a panic.
            for(int id : selectedSet.getSet())
            {
                allOk = false;
                final String pushQueueFileName = "repository/pushQueue_" + id;
                Tools.saveStringToFile(context, pushQueueFileName, "0|0|", false);
                doPush.append("|").append(id).append("|").append(1); // FORMAT [|subscribeId|pushId|]
            }


            if(allOk && !alwaysReturn) return null;


        } finally
        {
            Locks.unlock(context, "pushQueue");
        }

        // Strips the leading '|', giving "id|counter|id|counter", for example "3|6|9|1"; null when
        // nothing was collected.
        return doPush.length() <= 0 ? null : doPush.substring(1);
	}

//endregion



//region⭐─── Internal class ──────────────────────────────────────────────────────────────────────────────────────────

	private static class QueueElement
	{
		final int cnt;
		final long time;

		QueueElement(int cnt, long time)
		{
			this.cnt = cnt;
			this.time = time;
		}
	}

	private static class QueueElementComparator implements Comparator<QueueElement>
	{
		@Override
		public int compare(QueueElement o1, QueueElement o2) {return o1.cnt - o2.cnt;}
	}

//endregion


}
