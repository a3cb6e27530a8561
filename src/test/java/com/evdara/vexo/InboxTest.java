/*
 * Robolectric checks of the inbox list and message viewer, run against real messages that one new
 * user sends to another through SharedModel. inboxWith makes a recipient with keys, sends from a
 * fresh sender, then logs in as the recipient and updates the inbox. rows turns each list row into
 * "name|tagline|font family", so the font shows whether a message has been opened. open taps the
 * first row and builds the viewer from the intent it starts. Timed steps pair Thread.sleep, for
 * background work, with looper idling, for main-thread timers.
 */
package com.evdara.vexo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdara.vexo.messages.MessageView;
import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.messages.ViewMessageActivity;
import com.evdara.vexo.model.Contact;
import com.evdara.vexo.model.Message;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.TempMessage;
import com.parse.ParseObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowTypeface;

/** The inbox list and viewing a message. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * Font assets compared with the family name ShadowTypeface reports: BOLD marks rows not yet
     * opened, and READ marks them once a message has been viewed.
     */
    private static final String BOLD = "fonts/KlinicSlabBold.otf";
    private static final String READ = "fonts/KlinicSlabBook.otf";

    @Before
    public void setUp() throws Exception {
        Screens.freshProcess();
    }

    /**
     * One 8×8 picture per tagline; the colours array has two entries, so more than two taglines
     * throws ArrayIndexOutOfBoundsException.
     */
    private static TempMessage message(TempMessage.Destination destination, String... taglines) {
        TempMessage message = new TempMessage();
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < taglines.length; i++) {
            Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colours[i]);
            // The same bitmap serves as the source, its only layer and, below, the final picture
            // for index i, which matches the order addBitmap appends in.
            message.addBitmap(picture, Collections.singletonList(picture));
            message.setFinalBitmapAtIndex(i, picture);
            message.setTagline(i, taglines[i]);
        }
        message.setDestination(destination);
        return message;
    }

    /** A new sender sends the messages to a new recipient, who then opens the inbox and updates it. */
    private static MessagesActivity inboxWith(String sender, TempMessage... messages) throws Exception {
        // The recipient is made first, with keys; the freshProcess call below then switches to the
        // sender.
        String recipient = Screens.userWithKeys("to");
        Screens.freshProcess();
        Screens.signUp(sender, sender + "@example.com");
        List<Contact> to = new ArrayList<>();
        SharedModel.sharedModel().issueFriendQuery(recipient, to::addAll);
        // Waits until the search finds the recipient; to then holds every match, and all of them
        // become recipients.
        Screens.waitUntil(() -> !to.isEmpty());
        for (TempMessage message : messages) {
            message.setRecipients(to);
            AtomicReference<String> sent = new AtomicReference<>();
            // String.valueOf turns a null error into "null", so a non-null value means the
            // callback ran and the assertion below means there was no error.
            SharedModel.sharedModel().sendMessage(message, e -> sent.set(String.valueOf(e)));
            Screens.waitUntil(() -> sent.get() != null);
            assertEquals("null", sent.get());
        }
        Screens.freshProcess();
        Screens.logIn(recipient);
        MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        Screens.waitUntil(() -> !Screens.progressShowing());
        inbox.updateButtonPressed(null);
        Screens.waitUntil(() -> !Screens.progressShowing());
        return inbox;
    }

    /** Name, tagline and the name's font of each row the inbox shows. */
    private static List<String> rows(MessagesActivity inbox) {
        ListView list = inbox.findViewById(R.id.message_list);
        List<String> rows = new ArrayList<>();
        // Counts the child views the list has laid out, which are the rows it shows, not the
        // adapter's full count.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            Typeface font = ((TextView) row.getChildAt(0)).getTypeface();
            // Child 0 is the name and child 1 the tagline; child 2, the time, is left out of the
            // row string.
            rows.add(text(row, 0) + "|" + text(row, 1) + "|"
                    + ((ShadowTypeface) Shadow.extract(font)).getFontDescription().getFamilyName());
        }
        return rows;
    }

    /** Taps the first row; the message opens once decrypted. */
    private static ViewMessageActivity open(MessagesActivity inbox) {
        ListView list = inbox.findViewById(R.id.message_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screens.waitUntil(() -> !Screens.progressShowing());
        // The viewer is started for result, and its intent is reused to build the
        // ViewMessageActivity directly.
        Intent intent = shadowOf(inbox).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ViewMessageActivity.class, intent).setup().get();
    }

    private static String tagline(Activity viewer) {
        return ((TextView) viewer.findViewById(R.id.message_picture_tagline)).getText().toString();
    }

    private static Drawable picture(Activity viewer) {
        return ((ImageView) viewer.findViewById(R.id.message_picture_display)).getDrawable();
    }

    /** How many receivers listen for the app's local broadcasts. */
    private static int receivers() throws ReflectiveOperationException {
        // Reads the private mReceivers map of the support LocalBroadcastManager by reflection; it
        // has one entry per registered receiver.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).size();
    }

    private static String text(ViewGroup row, int child) {
        return ((TextView) row.getChildAt(child)).getText().toString();
    }

    @Test
    public void updateListsReceivedMessagesAndContextMenuDeletesAndBlocks() throws Exception {
        String sender = Screens.uniqueName("from");
        MessagesActivity inbox = inboxWith(sender, message(TempMessage.Destination.Timed, "one"),
                message(TempMessage.Destination.Timed, "two"));
        assertEquals(2, rows(inbox).size());
        for (String row : rows(inbox)) {
            // The tagline group is optional because rows can appear before their message is
            // decrypted.
            assertTrue(row, row.matches(sender + "\\|(one|two)?\\|" + BOLD));
        }
        ViewGroup firstRow = (ViewGroup) ((ListView) inbox.findViewById(R.id.message_list)).getChildAt(0);
        // The time column shows two-digit hours and minutes with a lowercase am or pm, as in
        // "09:41 pm".
        assertTrue(text(firstRow, 2).matches("\\d\\d:\\d\\d [ap]m"));
        // Side by side, the columns take the row height offered and no more; no message, no texts
        firstRow.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(100, firstRow.getMeasuredHeight());
        ((MessageView) firstRow).setMessage(null);
        assertEquals("", text(firstRow, 0) + text(firstRow, 1) + text(firstRow, 2));

        // Once decrypted, the row left after a delete shows its tagline
        List<Message> messages = SharedModel.sharedModel().inboxMessages();
        // Both must be decrypted before a tagline can be read; kept is taken from index 1 because
        // row 0 is deleted next.
        Screens.waitUntil(() -> !messages.get(0).encrypted() && !messages.get(1).encrypted());
        String kept = messages.get(1).taglineForIndex(0);
        Screens.contextItem(inbox, R.id.context_delete_message, 0);
        Screens.waitUntil(() -> rows(inbox).size() == 1);
        assertEquals(Arrays.asList(sender + "|" + kept + "|" + BOLD), rows(inbox));

        // Blocking the sender of the remaining row; after the update, that sender's messages are
        // no longer listed.
        Screens.contextItem(inbox, R.id.context_block_sender, 0);
        Screens.waitUntil(() -> SharedModel.sharedModel().blocks().size() == 1);
        inbox.updateButtonPressed(null);
        Screens.waitUntil(() -> !Screens.progressShowing());
        assertEquals(0, rows(inbox).size());

        // Once destroyed, as on rotation, the inbox stops following key pair and inbox changes
        int listening = receivers();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(inbox);
        // Destroying the activity must unregister exactly two receivers, the key-pair one and the
        // inbox one.
        assertEquals(listening - 2, receivers());
    }

    @Test
    public void tappedMessageIsReadAndItsPicturesCycleWithTheirTaglines() throws Exception {
        // A reader whose digits are not ASCII
        Locale.setDefault(new Locale("ar", "EG"));
        String sender = Screens.uniqueName("from");
        MessagesActivity inbox = inboxWith(sender, message(TempMessage.Destination.Timed, "first", "second"));

        ViewMessageActivity viewer = open(inbox);

        // Opening the message turns its row to the READ font and shows the first tagline.
        assertEquals(Arrays.asList(sender + "|first|" + READ), rows(inbox));
        List<String> shown = new ArrayList<>();
        for (int tap = 0; tap < 3; tap++) {
            // The pixel at (4, 4) sits inside the 8×8 picture, and a red or blue channel above 200
            // names its colour.
            int pixel = ((BitmapDrawable) picture(viewer)).getBitmap().getPixel(4, 4);
            shown.add(tagline(viewer) + (Color.red(pixel) > 200 ? " red" : Color.blue(pixel) > 200 ? " blue" : ""));
            viewer.findViewById(R.id.message_picture_display).performClick();
        }
        // Each tap moves on one picture, and after the last it wraps round: first, second, then
        // first again.
        assertEquals(Arrays.asList("first red", "second blue", "first red"), shown);
    }

    @Test
    public void savedInboxDecryptsInFullWhileAMessageIsDeleted() throws Exception {
        inboxWith(Screens.uniqueName("from"), message(TempMessage.Destination.Timed, "one"),
                message(TempMessage.Destination.Timed, "two"));
        // Lets pending main-thread work finish before the model is discarded.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // As at a restart, the model loads the saved inbox, still encrypted
        Field instance = SharedModel.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static mInstance makes the next sharedModel() call build a new model, which
        // loads the saved inbox.
        instance.set(null, null);
        // A copy, so the removal below doesn't change which messages the assertions refer to.
        List<Message> saved = new ArrayList<>(SharedModel.sharedModel().inboxMessages());
        AtomicBoolean done = new AtomicBoolean();

        SharedModel.sharedModel().tryToDecryptInbox(() -> done.set(true));
        // The first message's decryption has answered to the main thread
        long end = System.currentTimeMillis() + 30000;
        // A non-idle main looper means the first decryption has posted its answer; the 30-second
        // deadline keeps this from spinning forever.
        while (shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Removes a message while decryption is still running; the second message must still end
        // up decrypted.
        SharedModel.sharedModel().removeMessage(saved.get(0));
        Screens.waitUntil(done::get);

        assertFalse(saved.get(1).encrypted());
    }

    @Test
    public void timerMessageCountsDownHidesAndStoresTheUsedTime() throws Exception {
        TempMessage timed = message(TempMessage.Destination.Timed, "brief");
        // A three-second timer.
        timed.setDuration(3);
        ViewMessageActivity viewer = open(inboxWith(Screens.uniqueName("from"), timed));
        TextView timer = viewer.findViewById(R.id.message_picture_timer);
        // Paused within its first second, the message keeps that second for later
        Thread.sleep(100);
        // About 300 ms in all, short of a whole second, so pausing here must leave the stored
        // duration at 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(viewer);
        assertEquals(3, SharedModel.sharedModel().inboxMessages().get(0).duration());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(viewer);

        List<String> counted = new ArrayList<>();
        // At most 20 rounds of 250 ms real time plus 200 ms of looper time; the loop stops once
        // the tagline clears, which marks the message used up.
        for (int tick = 0; tick < 20 && !tagline(viewer).isEmpty(); tick++) {
            Thread.sleep(250);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            counted.add(timer.getText().toString());
        }

        // The first reading is 1 or 2 seconds, depending on timing, and the countdown must reach
        // "0 seconds".
        assertTrue(counted.toString(), counted.get(0).matches("[12] seconds") && counted.contains("0 seconds"));
        assertEquals("", tagline(viewer));
        assertNull(picture(viewer));
        // Fetched after the app's calls to the server, which run in order
        AtomicReference<ParseObject> stored = new AtomicReference<>();
        // Fetches the server's row for the message by id, so it reflects what the app stored.
        ParseObject.createWithoutData("Messages", SharedModel.sharedModel().inboxMessages().get(0).id())
                .fetchInBackground((object, e) -> stored.set(object));
        Screens.waitUntil(() -> stored.get() != null);
        // The used-up timer is stored as 0 seconds left, and the message as viewed.
        assertEquals(0, stored.get().getInt("duration"));
        assertTrue(stored.get().getBoolean("everViewed"));
    }

    @Test
    public void calendarMessageBeforeItsWindowShowsFutureMessage() throws Exception {
        TempMessage later = message(TempMessage.Destination.Calendar, "later");
        // The viewing window runs from one hour to two hours from now, so opening it now falls
        // before the window.
        later.setStartTime(new Date(System.currentTimeMillis() + 3600 * 1000));
        later.setEndTime(new Date(System.currentTimeMillis() + 7200 * 1000));

        ViewMessageActivity viewer = open(inboxWith(Screens.uniqueName("from"), later));

        assertEquals("Future Message", tagline(viewer));
        assertNotNull(picture(viewer));
    }
}
