/*
 * Hands pushes to the app as Firebase would, through push(type, data). It then checks messages,
 * notifications, categories, report categories and the topic operations recorded by
 * topicOperations. It also checks partial downloads from a local FeedServer. Payloads come in two
 * forms that the tests mix: gzip then Base64 through gzipBase64, or plain text starting with "*".
 * The types used are "m" for messages, "c" for categories, "r" for report categories and "v" for
 * wake-ups.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import server.FeedServer;

/** Pushes as Firebase hands them to Receiver_FCM, and the topics the app subscribes. */
public class PushTest extends AppTest {

    /**
     * Builds the compressed form of a payload: UTF-8 bytes, gzipped, then Base64 with default
     * flags, which inserts line breaks.
     */
    static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray; closing writes the gzip
        // trailer, so reading the bytes earlier would give a truncated stream.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(text.getBytes(StandardCharsets.UTF_8)); }
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void messagePushIsNotifiedUnlessListOnTopAndTapBringsListBack() throws Exception {
        installed(message(1, 1, 3000, "Stary", 2));
        Settings.setBool(app, 3, true);
        Settings.saveSettings(app);
        ActivityController<Activity_MessageList> list = Robolectric.buildActivity(Activity_MessageList.class).setup();

        push("m", gzipBase64("A|" + message(5, 1, 60, "Przy liście", 3)));

        // While the list is resumed, no notification is posted, but the id is still recorded in
        // currentNotifications.
        assertEquals(0, notifications().size());
        assertTrue(new IdSet(app, "currentNotifications", true).contains(5));

        // Pausing the list makes the next message push post a notification on the "komunikaty"
        // channel.
        list.pause();
        push("m", "*A|" + message(6, 1, 30, "W tle", 4));

        Notification posted = notifications().getNotification(6);
        assertNotNull(posted);
        assertEquals("komunikaty", posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // The tap opens Activity_NotificationFake rather than the list itself.
        assertEquals(Activity_NotificationFake.class.getName(), tap.getComponent().getClassName());

        Activity_NotificationFake fake = Robolectric.buildActivity(Activity_NotificationFake.class, tap).setup().get();

        Intent back = shadowOf(fake).getNextStartedActivity();
        assertEquals(Activity_MessageList.class.getName(), back.getComponent().getClassName());
        // The fake screen brings the existing list forward with REORDER_TO_FRONT and finishes, so
        // no second list is created.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(fake.isFinishing());
        assertFalse(list.get().isFinishing());
        // Opening through the notification clears all posted notifications.
        assertEquals(0, notifications().size());
        list.resume();
        // Once resumed, the list holds both pushed messages together with the installed one.
        assertEquals(List.of("W tle", "Przy liście", "Stary"), titles(list.get()));
    }

    @Test
    public void deletePushRemovesMessageAndItsNotification() throws Exception {
        installed(message(1, 1, 3000, "Zostaje", 2));
        Settings.setBool(app, 3, true);
        Settings.saveSettings(app);
        push("m", "*A|" + message(7, 1, 30, "Odwołany", 4));
        assertNotNull(notifications().getNotification(7));

        // The delete record for id 7 removes the message and also cancels its posted notification.
        push("m", gzipBase64("D|7|"));

        assertNull(notifications().getNotification(7));
        Activity_MessageList list = startList();
        assertEquals(List.of("Zostaje"), titles(list));
    }

    @Test
    public void categoryAndReportCategoryPushes() throws Exception {
        installed();

        // Adds category 7 with Polish and English texts; it goes into both categoriesAll and
        // categoriesSelected.
        push("c", gzipBase64("A|7|1|pl|Powódź|Stany wód|en|Flood|Water levels|"));

        assertTrue(new IdSet(app, "categoriesAll", true).contains(7));
        assertTrue(new IdSet(app, "categoriesSelected", true).contains(7));
        // Adding a category records a subscribe operation, "S!", for its English topic. The
        // assertion message prints the whole comma-separated string.
        assertTrue(topicOperations(), List.of(topicOperations().split(",")).contains("S!ostrzegator-en-7"));
        Repository repo = new Repository();
        repo.loadFromFiles(app, false, true, false, false);
        // The repository, loaded with only the categories flag set, names the category with its
        // English text.
        assertEquals("Flood", repo.getCategoryById(7).getName());

        // The plain-text delete unselects the category, records an unsubscribe, "U!", and removes
        // it from the repository.
        push("c", "*D|7|");

        assertFalse(new IdSet(app, "categoriesSelected", true).contains(7));
        assertTrue(topicOperations(), List.of(topicOperations().split(",")).contains("U!ostrzegator-en-7"));
        repo = new Repository();
        repo.loadFromFiles(app, false, true, false, false);
        assertNull(repo.getCategoryById(7));

        // Adds report category 4 in plain form; the gzipped delete below removes it again.
        push("r", "*A|4|1|Dziura w jezdni|Zgłoś|PL|pl|112|0|0|0|0|0|");
        repo = new Repository();
        repo.loadFromFiles(app, false, false, true, false);
        assertNotNull(repo.reportCategories.get(4));

        push("r", gzipBase64("D|4|"));
        repo = new Repository();
        repo.loadFromFiles(app, false, false, true, false);
        assertNull(repo.reportCategories.get(4));
    }

    @Test
    public void pushedMessagesStayWhenTheirMergeCannotBeWritten() throws Exception {
        installed(message(1, 1, 3000, "Stary", 2));
        // Pushes 25 messages, ids 2 to 26; with the installed id 1 that makes 26.
        for (int i = 2; i <= 26; i++)
            push("m", "*A|" + message(i, 1, 60, "Nowy " + i, 1));
        Repository merging = new Repository();

        // Holds repository/messages busy while this repository merges the pushed messages, so the
        // merge cannot write the file.
        whileFileIsRead("repository/messages", () -> merging.loadFromFiles(app, true, false, false, true));

        Repository repo = new Repository();
        repo.loadFromFiles(app, true, false, false, true);
        // All 26 messages still load afterwards, so no pushed message was lost.
        assertEquals(26, repo.messages.size());
    }

    @Test
    public void wakeUpPushStartsPartialDownloadOnlyWhenAPushWasMissed() throws Exception {
        FeedServer srv = feedServer("c|1|1|pl|Pogoda|Ostrzeżenia|en|Weather|Warnings|\n");
        String first = message(11, 1, 300, "Odebrany", 2);
        installed(first);
        srv.addMessage("en", first);
        // A push-queue record stamped one hour in the past.
        Tools.saveStringToFile(app, "repository/pushQueue_1", "1|" + (System.currentTimeMillis() - 3600_000L) + "|", false);
        long now = System.currentTimeMillis() / 1000L;

        // These wake-up counts cause no download: no request reaches the server within 300 ms.
        push("v", "0|en|9|" + now + "|\n1|en|1|" + now + "|pl|5|" + now + "|");
        idleFor(300);
        assertTrue(srv.requests().isEmpty());

        srv.addMessage("en", message(12, 1, 200, "Przegapiony", 3));
        srv.addMessage("en", message(13, 1, 100, "Też przegapiony", 1));
        // A wake-up with a different count for "en" starts a partial download of the two messages
        // added just before.
        push("v", "1|en|3|" + now + "|");
        Repository repo = new Repository();
        // Polls up to 100 times, 50 ms apart (about 5 s), until message 13 has been written.
        for (int i = 0; i < 100 && repo.getMessageById(13) == null; i++) {
            idleFor(50);
            repo.loadFromFiles(app, true, false, false, true);
        }

        assertEquals(1, srv.requests().size());
        // Exactly one request was made, a "pfeed?" call carrying "&c=1|2"; the assertion message
        // prints it.
        assertTrue(srv.requests().get(0), srv.requests().get(0).startsWith("pfeed?") && srv.requests().get(0).contains("&c=1|2"));
        assertEquals("Też przegapiony", repo.getMessageById(13).title);
        assertNotNull(repo.getMessageById(12));
    }

    @Test
    public void firstFeedSubscribesTopicsOfSelectedCategories() throws Exception {
        FeedServer srv = feedServer();
        String[] result = new String[1];
        // as Activity_Intro.onCreate starts it
        assertTrue(Repository.feedDownload(app, false, new TaskRunner<>(), (task, r, e) -> result[0] = r));
        // Waits for the callback, which runs when the download has finished.
        until(() -> result[0] != null);

        assertEquals("ok", result[0]);
        IdSet selected = new IdSet(app, "categoriesSelected", true);
        // More than one category ends up selected, and each selected id must have a subscribe
        // operation.
        assertTrue(selected.size() > 1);
        for (int id : selected.getSet())
            assertTrue(id + " in " + topicOperations(), List.of(topicOperations().split(",")).contains("S!ostrzegator-en-" + id));
    }
}
