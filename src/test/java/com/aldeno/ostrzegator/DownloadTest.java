package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.FeedServer;

/** The feed, partial feed, full body, image and report exchanges with the server's stand-in. */
public class DownloadTest extends AppTest {

    private FeedServer srv;

    @Before
    public void startServer() throws Exception {
        srv = feedServer();
        Settings.setInt(app, Settings.OPT_MSG_LANGUAGE, Settings.LANGUAGE_PL);
        Settings.saveSettings(app);
    }

    @Test
    public void startDownloadsFeedOncePerDayUnlessForced() {
        Tools.saveStringToFile(app, "config/introPhase", "1000", false);

        Activity_MessageList list = startList();
        until(() -> !Settings.getBool(app, 36));

        assertEquals(1, srv.requests().size());
        assertTrue(srv.requests().get(0), srv.requests().get(0).matches("feed\\?v=12&l=pl&z=1&x=04000402AO\\w{32}&c=ALL&i="));
        Repository repo = new Repository();
        repo.loadFromFiles(app, true, true, true, false);
        assertEquals(List.of(1, 2, 3, 4), new ArrayList<>(repo.categories.keySet()));
        assertEquals(List.of(13, 21), new ArrayList<>(repo.reportCategories.keySet()));
        assertEquals(List.of(101, 102, 103, 104, 105), new ArrayList<>(repo.messages.keySet()));
        assertEquals(List.of("Silny wiatr", "Zagrożenie powodziowe", "Burze z gradem"), titles(list));

        startList();
        idleFor(500);
        assertEquals(1, srv.requests().size());

        srv.addMessage("pl", message(106, 2, 60, "Objazd przez Kąty", 1));
        Robolectric.buildActivity(Activity_Settings.class).setup().get().onFeedClick(null);
        until(() -> !Settings.getBool(app, 36));

        assertEquals(2, srv.requests().size());
        assertTrue(srv.requests().get(1), srv.requests().get(1).contains("&c=:1:2:3:4:&"));
        assertTrue(titles(startList()).contains("Objazd przez Kąty"));
    }

    @Test
    public void feedOfAnotherVersionOrLanguageChangesNothing() throws Exception {
        installed(message(1, 1, 600, "Nasz", 2));
        String messages = Tools.loadStringFromFile(app, "repository/messages");
        String lastFeed = Tools.loadStringFromFile(app, "config/lastFeed");

        srv.setVersion("13");
        Robolectric.buildActivity(Activity_Settings.class).setup().get().onFeedClick(null);
        until(() -> !Settings.getBool(app, 36));
        srv.setVersion(FeedServer.FEED_VERSION);

        TaskRunner<String> runner = new TaskRunner<>();
        CountDownLatch busy = new CountDownLatch(1);
        runner.executeAsync(0, () -> { busy.await(); return ""; }, null, 0);
        Exception[] refused = new Exception[1];
        Repository.feedDownload(app, true, runner, (id, result, e) -> refused[0] = e);
        Settings.setInt(app, Settings.OPT_MSG_LANGUAGE, Settings.LANGUAGE_EN);
        Settings.forceLanguageReload(app);
        busy.countDown();
        until(() -> refused[0] != null);

        assertEquals(2, srv.requests().size());
        assertTrue(srv.requests().get(1).contains("&l=pl&"));
        assertTrue(refused[0].getMessage(), refused[0].getMessage().contains("language"));
        assertEquals(messages, Tools.loadStringFromFile(app, "repository/messages"));
        assertEquals(lastFeed, Tools.loadStringFromFile(app, "config/lastFeed"));
        assertEquals("", Tools.loadStringFromFile(app, "repository/reportCategories"));
    }

    @Test
    public void countersPushAppendsMissedMessagesToList() {
        installed(message(1, 1, 7200, "Wcześniejszy", 2));

        push("v", "1|pl|2|" + System.currentTimeMillis() / 1000 + "|");
        until(() -> {
            Repository repo = new Repository();
            repo.loadFromFiles(app, true, false, false, true);
            return repo.getMessageById(105) != null;
        });
        idleFor(300);

        assertTrue(srv.requests().get(0), srv.requests().get(0).matches("pfeed\\?v=12&l=pl&z=1&x=04000402AO\\w{32}&c=1\\|1"));
        assertEquals(List.of("Silny wiatr", "Burze z gradem", "Wcześniejszy"), titles(startList()));
    }

    @Test
    public void croppedMessageFetchesFullBodyAndImages() {
        Tools.saveStringToFile(app, "config/introPhase", "1000", false);
        Settings.setBool(app, 45, true);
        Settings.saveSettings(app);
        Activity_MessageList list = startList();
        until(() -> !Settings.getBool(app, 36));
        rows(list).get(titles(list).indexOf("Burze z gradem")).performClick();
        Intent tap = shadowOf(list).getNextStartedActivityForResult().intent;
        assertTrue(tap.getStringExtra("message").contains("cm.\u0003|"));

        Activity_Message screen = Robolectric.buildActivity(Activity_Message.class, tap).setup().get();
        ImageView image = screen.findViewById(R.id.Message_Image5);
        until(() -> image.getVisibility() == View.VISIBLE);

        String full = "Prognozuje się burze z opadami deszczu do 40 mm i gradem do 3 cm.\nPorywy wiatru do 80 km/h.\nOstrzeżenie obowiązuje do jutra do godziny 6:00.";
        assertEquals(full, text(screen, R.id.Message_body));
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.GONE, screen.findViewById(R.id.Message_Image4).getVisibility());
        assertTrue(srv.requests().contains("img/burza.png?"));

        screen.onBackClick(null);
        shadowOf(list).receiveResult(tap, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Repository repo = new Repository();
        repo.loadFromFiles(app, true, false, false, false);
        Message stored = repo.getMessageById(101);
        assertEquals(full + "\n[https://" + srv.address() + "/img/burza.png]", stored.body);
        assertFalse(stored.bodyCropped);
        rows(list).get(titles(list).indexOf("Burze z gradem")).performClick();
        assertTrue(shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("message").contains("Porywy wiatru"));
    }

    private Activity_Report report(String category, String body) {
        Activity_Report screen = report(category);
        ((EditText) screen.findViewById(R.id.Report_Input)).setText(body);
        return screen;
    }

    @Test
    public void reportReachesServerOrWaitsForResend() {
        installed();
        deviceAt(51.1079, 17.0385);
        System.setProperty("ostrzegator.server", "127.0.0.1:9");
        Activity_Report unsent = report("13|1|Problem z aplikacją|Zgłoś błąd|PL|pl||0|0|0|1|0|", "Aplikacja się zamyka");
        ((CheckBox) unsent.findViewById(R.id.Report_AppendEmail_CheckBox)).setChecked(true);
        ((EditText) unsent.findViewById(R.id.Report_AppendEmail_Input)).setText("jan@example.com");
        ((CheckBox) unsent.findViewById(R.id.Report_AppendDiag_CheckBox)).setChecked(true);
        unsent.onSendClick(null);
        until(unsent::isFinishing);
        String kept = Tools.loadStringFromFile(app, "repository/reportError");
        assertTrue(kept, kept.startsWith("13|"));

        System.setProperty("ostrzegator.server", srv.address());
        Activity_Report sent = report("21|1|Awaria wodociągowa|Zgłoś brak wody|PL|pl|994|12000|1|511079|170385|1|0|1|", "Brak wody | ciśnienie = 0 & 50% + wyciek");
        ((CheckBox) sent.findViewById(R.id.Report_AppendPhone_CheckBox)).setChecked(true);
        ((EditText) sent.findViewById(R.id.Report_AppendPhone_Input)).setText("+48 600 100 200");
        ((CheckBox) sent.findViewById(R.id.Report_AppendLocation_CheckBox)).setChecked(true);
        CheckBox photo = sent.findViewById(R.id.Report_AppendPhoto_CheckBox);
        photo.setChecked(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        sent.onPhotoClick(photo);
        shadowOf(sent).receiveResult(shadowOf(sent).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("returnImagePresent", true).putExtra("returnImage", new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff}));
        idleFor(100);
        sent.onSendClick(null);
        until(() -> srv.reports().size() == 1 && sent.isFinishing());

        String[] f = srv.reports().get(0).split("\\|", -1);
        assertEquals("21", f[0]);
        assertTrue(f[2].matches("04000402AO\\w{32}"));
        assertEquals(List.of("Brak wody \u0001 ciśnienie = 0 & 50% + wyciek", "+48 600 100 200", "", "51.107900", "17.038500", "H", "89504e4700ff", ""),
                List.of(f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10]));
        assertEquals(kept, Tools.loadStringFromFile(app, "repository/reportError"));

        push("m", "*D|99|");
        until(() -> srv.reports().size() == 2);

        assertEquals(kept.trim(), srv.reports().get(1));
        f = srv.reports().get(1).split("\\|", -1);
        assertEquals(List.of("Aplikacja się zamyka", "", "jan@example.com", "0", "0", "H", ""), List.of(f[3], f[4], f[5], f[6], f[7], f[8], f[9]));
        assertTrue(new String(Base64.decode(f[10], Base64.DEFAULT)).contains("appVersion=4.0.4.2|"));
        idleFor(200);
        assertEquals("", Tools.loadStringFromFile(app, "repository/reportError"));
    }
}
