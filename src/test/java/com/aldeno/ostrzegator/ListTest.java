/*
 * Checks how taps and long presses on message rows act under options 12 and 13, how
 * multi-selection shares and deletes, and how the list drops a message whose end time passes while
 * it is shown. The helper installs two messages, the newer at row 0, and saves both options before
 * the activity starts. Read and deleted state is checked through the IdSet stores the list writes.
 */
package com.aldeno.ostrzegator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** The list's gestures (options 10-13), its selection mode, and its timer. */
public class ListTest extends AppTest {

    private Activity_MessageList startList(int clickAction, int longClickAction) {
        installed(message(1, 1, 2000, "Burza", 3), message(2, 1, 1000, "Wiatr", 1));
        Settings.setInt(app, 12, clickAction);
        Settings.setInt(app, 13, longClickAction);
        Settings.saveSettings(app);
        return startList();
    }

    private static View row(Activity_MessageList list, int position) {
        // Lets half a second of posted work run before the rows are read.
        idleFor(500);
        return rows(list).get(position);
    }

    @Test
    public void clickTogglesReadAndLongClickDeletes() {
        Activity_MessageList list = startList(Settings.GESTURE_MARK_AS_READ, Settings.GESTURE_DELETE);

        // Row 1 is the older message, id 1; each click flips its read state.
        row(list, 1).performClick();
        assertTrue(new IdSet(app, "messagesRead", true).contains(1));
        row(list, 1).performClick();
        assertFalse(new IdSet(app, "messagesRead", true).contains(1));

        View first = row(list, 0);
        // Row 0 is the newer message, id 2.
        first.performLongClick();
        assertTrue(new IdSet(app, "messagesDeleted", true).contains(2));
        // a second press on the row while it fades out of the laid-out list
        laidOut(list, R.id.MessageList_RecyclerView);
        // A long press on the row being removed does nothing: no second delete, no activity
        // started, one item left.
        assertFalse(first.performLongClick());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.MessageList_RecyclerView)).getAdapter().getItemCount());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void selectedMessagesAreSharedAsOneTextAndDeleted() {
        Activity_MessageList list = startList(Settings.GESTURE_SHOW, Settings.GESTURE_MARK);

        // With GESTURE_MARK a long press starts selection; while selecting, a plain click adds the
        // row instead of showing it.
        row(list, 0).performLongClick();
        row(list, 1).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.MessageList_MenuSelected).getVisibility());
        assertEquals(list.getString(R.string.MessageList_Zaznaczono, 2), ((TextView) list.findViewById(R.id.MessageList_MenuSelectedCount)).getText().toString());

        list.onSelectedShareClick(null);
        String text = shadowOf(list).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text keeps the order the rows were selected in and ends with the footnote
        // exactly once, not once per message.
        assertTrue(text.indexOf("Wiatr") < text.indexOf("Burza"));
        String footnote = list.getString(R.string.Bądź_dobrze_poinformowany);
        assertEquals(text.indexOf(footnote), text.lastIndexOf(footnote));
        assertTrue(text.endsWith(footnote));
        assertEquals(View.GONE, list.findViewById(R.id.MessageList_MenuSelected).getVisibility());

        row(list, 0).performLongClick();
        row(list, 1).performClick();
        list.onSelectedDeleteClick(null);
        // Both ids end up in the deleted set and the empty hint replaces the list.
        assertEquals("1:2:", new IdSet(app, "messagesDeleted", true).asString(true));
        assertEquals(View.VISIBLE, list.findViewById(R.id.MessageList_EmptyInfo).getVisibility());
    }

    @Test
    public void messageThatEndsWhileShownLeavesTheListOnTheTimer() {
        Message ending = activeMessage(2, 1, 1000, "Wiatr", 1);
        // Expires two seconds from now, so the list's timer has to remove it with no user action.
        ending.timeExpires = System.currentTimeMillis() / 1000L + 2;
        installed(message(1, 1, 2000, "Burza", 3), record(ending));
        Activity_MessageList list = startList();
        assertEquals("2 komunikaty, nowe: 2", text(list, R.id.MessageList_HeaderSubtitle));

        until(() -> titles(list).size() == 1);
        assertEquals("Burza", titles(list).get(0));
        assertEquals("1 komunikat, nowe: 1", text(list, R.id.MessageList_HeaderSubtitle));
    }
}
