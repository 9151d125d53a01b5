/*
 * Covers the start of the app and the first use of the list. On a fresh install the list finishes
 * at once, starts the intro and creates the config directory. Leaving the intro's last phase opens
 * the list and marks the intro done. A permission request that returns empty arrays still moves
 * the intro to the next phase. With option 8 set, the list shows unread messages first, and a tap
 * opens the message and marks it read.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/** The launcher on a fresh install, the intro's end, the list and a tap on it. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallLauncherHandsOverToIntro() {
        // Files go first, because File.delete fails on a directory that still holds anything; this
        // clears one level of subdirectories.
        for (File dir : app.getFilesDir().listFiles())
            for (File f : dir.listFiles()) f.delete();
        for (File dir : app.getFilesDir().listFiles()) dir.delete();

        // Android stops a screen that finishes in onCreate there
        Activity_MessageList list = Robolectric.buildActivity(Activity_MessageList.class).create().get();

        // The list finishes itself, starts the intro and has created the config directory.
        assertTrue(list.isFinishing());
        assertEquals(Activity_Intro.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(app.getFilesDir(), "config").isDirectory());
    }

    @Test
    public void finishingIntroOpensList() {
        // Phase 3 is written before the intro is built, so it opens at its last phase.
        Tools.saveStringToFile(app, "config/introPhase", "3", false);
        Activity_Intro intro = Robolectric.buildActivity(Activity_Intro.class).setup().get();

        intro.onPhase3next(null);

        assertEquals(Activity_MessageList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Leaving the last phase stores "1000" as the intro phase and turns option 3 on.
        assertEquals("1000", Tools.loadOneLineFromFile(app, "config/introPhase"));
        assertTrue(Settings.getBool(app, 3));
    }

    @Test
    public void cancelledLocationRequestGoesOnToTheLastPhase() {
        Activity_Intro intro = Robolectric.buildActivity(Activity_Intro.class).setup().get();

        // an interrupted permission request hands back empty arrays
        intro.onRequestPermissionsResult(101, new String[0], new int[0]);

        // The phase is still advanced to "2", even though no permission result came back.
        assertEquals("2", Tools.loadOneLineFromFile(app, "config/introPhase"));
    }

    @Test
    public void listShowsUnreadFirstAndTapOpensMessage() {
        installed(message(1, 1, 3000, "Starszy nowy", 2), message(2, 1, 2000, "Przeczytany", 3), message(3, 1, 1000, "Najnowszy", 1));
        IdSet.add_atomic(app, "messagesRead", 2);
        // Option 8 is the one the settings table pairs with the UnreadFirst box.
        Settings.setBool(app, 8, true);
        Settings.saveSettings(app);

        Activity_MessageList list = startList();

        // Unread messages 3 and 1 come before read message 2.
        assertEquals(List.of("Najnowszy", "Starszy nowy", "Przeczytany"), titles(list));
        // Showing the list records all three ids in messagesToSend, in id order.
        assertEquals("1:2:3:", new IdSet(app, "messagesToSend", true).asString(true));

        // Row 1 is "Starszy nowy", which is message 1, so the opened record starts with "1|1|" and
        // message 1 becomes read.
        rows(list).get(1).performClick();

        Intent shown = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_Message.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("message").startsWith("1|1|"));
        assertTrue(new IdSet(app, "messagesRead", true).contains(1));
    }
}
