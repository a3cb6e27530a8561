/*
 * Runs end-to-end Robolectric tests over the compose flow, chaining screens the way a user would.
 * inbox signs up and reaches an inbox that has a key. edit answers the camera or gallery request
 * with a generated blue PNG and opens the editor. sendTo adds, ticks and sends to a friend, and
 * friendsInbox reloads the friend's messages in a fresh process. next and answerPicture always pop
 * the started and started-for-result records together, so the following lookup sees the following
 * start. Photo widths of 64 and 40 serve as markers for which picture arrived where.
 */
package com.evdara.vexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdara.vexo.duration.DateView;
import com.evdara.vexo.filterpicker.SlideshowView;
import com.evdara.vexo.login.LoginActivity;
import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.messages.ViewMessageActivity;
import com.evdara.vexo.model.Message;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.TempMessage;
import com.evdara.vexo.model.crypto.CryptoHelper;
import com.evdara.vexo.model.stickers.StickerManager;
import com.evdara.vexo.people.AddFriendActivity;
import com.evdara.vexo.pictureedit.FilterPickerActivity;
import com.evdara.vexo.pictureedit.PictureEditActivity;
import com.evdara.vexo.recipients.RecipientsActivity;
import com.evdara.vexo.sendmessage.SendMessageActivity;
import com.sun.net.httpserver.HttpServer;

import example.imagehost.ImageHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Picture edit, delivery choice, recipients, encrypted send and receive, and web
 * send. Robolectric's legacy canvas draws no pixels, so the sticker composites that the encrypted
 * send and the save carry are told apart by size; the web send posts the filtered photo, colours
 * and all.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshProcess();
    }

    @After
    public void tearDown() {
        // The web-send test sets http.proxyPort. Both proxy properties are cleared after every
        // test so later tests' HTTP is not sent to its stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Signs up and starts the app as its launcher does, on to the inbox, which makes and publishes a key pair. */
    private static MessagesActivity inbox(String username) {
        Screens.signUp(username, username + "@example.com");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a user already signed up, the login screen moves on to the inbox by itself, and
        // next then picks that start up.
        Screens.waitUntil(() -> !Screens.progressShowing());
        MessagesActivity inbox = next(login, MessagesActivity.class);
        // Waits for the private key to exist as well as for the progress indicator to clear, so a
        // test never sends before this user's key has been made.
        Screens.waitUntil(() -> CryptoHelper.privateKeyExists(inbox) && !Screens.progressShowing());
        return inbox;
    }

    /**
     * Answers the picture request the activity started, as the camera does (writing where it was
     * told, with a result intent that has no data) or as the gallery does (handing back a file:
     * Robolectric decodes no content Uri through MediaStore), with a blue picture width x 48.
     */
    private static void answerPicture(Activity activity, int width) throws IOException {
        // Polls because the picture request may be started only after the button's click handler
        // has returned.
        Screens.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Pops the plain started record as well, keeping the two lists in step for the next call
        // to next.
        shadowOf(activity).getNextStartedActivity();
        // A chooser wraps the real request in EXTRA_INTENT. Unwrapping it is what finds the
        // camera's EXTRA_OUTPUT.
        Intent request = Intent.ACTION_CHOOSER.equals(started.intent.getAction())
                ? started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // With an output Uri, the picture is written there, as the camera does. Without one, it
        // goes to the cache directory as, for example, "64.png", and its file Uri is returned as
        // the data, as the gallery does.
        File file = output != null ? new File(output.getPath()) : new File(activity.getCacheDir(), width + ".png");
        // Creates the target's folder, since the camera's output path may point into a folder that
        // does not exist yet.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered against the intent that was actually started (the chooser, if
        // there was one), because the activity's pending request matches that intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                output != null ? new Intent() : new Intent().setData(Uri.fromFile(file)));
        Screens.waitUntil(() -> !Screens.progressShowing());
    }

    /** The inbox's camera or library button, on to the edit screen once it has filtered the photo. */
    private static PictureEditActivity edit(MessagesActivity inbox, int button, int width) throws IOException {
        press(inbox, button);
        answerPicture(inbox, width);
        PictureEditActivity edit = next(inbox, PictureEditActivity.class);
        // Waits again so the edit screen has finished filtering the photo before the test touches
        // it.
        Screens.waitUntil(() -> !Screens.progressShowing());
        return edit;
    }

    private static void tagline(PictureEditActivity edit, String text) {
        press(edit, R.string.button_tagline);
        // The latest dialog is the tagline prompt that the button opened. Its positive button
        // applies the text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The friend's first visit publishes their key; then the sender, in a fresh process, edits a library photo. */
    private static PictureEditActivity editForFriend(String friend) throws IOException, ReflectiveOperationException {
        inbox(friend);
        Screens.freshProcess();
        // The sender edits a 64-wide photo, and the friend's inbox later checks for that width.
        return edit(inbox(Screens.uniqueName("sender")), R.string.button_library, 64);
    }

    /** Adds the friend from the recipients screen, ticks them and sends, on to the inbox. */
    private static void sendTo(RecipientsActivity recipients, String friend) {
        press(recipients, R.string.button_add_friends);
        // Pops both records for the add-friend start, then builds that screen by hand from the
        // popped intent.
        IntentForResult add = shadowOf(recipients).getNextStartedActivityForResult();
        shadowOf(recipients).getNextStartedActivity();
        AddFriendActivity search = Robolectric.buildActivity(AddFriendActivity.class, add.intent).setup().get();
        ((EditText) search.findViewById(R.id.add_friend_search)).setText(friend);
        // Advances the main looper by a second, so a search posted with a delay of up to that long
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView found = search.findViewById(R.id.add_friend_list);
        // The search is expected to list two rows, and row 1 is tapped. The confirmation dialog's
        // positive button then adds the friend.
        Screens.waitUntil(() -> found.getAdapter().getCount() == 2);
        shadowOf(found).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(search::isFinishing);
        // The add screen's result is delivered by hand as cancelled with no data. The recipients
        // list is still expected to show the friend at row 0, which is ticked next.
        shadowOf(recipients).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        Screens.waitUntil(() -> true);
        shadowOf((ListView) recipients.findViewById(R.id.listView)).performItemClick(0);
        press(recipients, R.string.button_send);
        // Sending passes through SendMessageActivity, which must in turn open the inbox; both hops
        // are asserted.
        next(next(recipients, SendMessageActivity.class), MessagesActivity.class);
    }

    /** Logs in as the friend, as a fresh process would, and updates their inbox on its screen. */
    private static MessagesActivity friendsInbox(String friend) throws Exception {
        Screens.freshProcess();
        Screens.logIn(friend);
        MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // A freshly built inbox has to be updated to fetch the message just sent.
        press(inbox, R.string.button_update);
        Screens.waitUntil(() -> !Screens.progressShowing());
        return inbox;
    }

    private static void press(Activity activity, int text) {
        // Buttons are found by their visible text. The assertion message names that text if no
        // such button exists.
        View button = find(activity.getWindow().getDecorView(), Button.class, activity.getString(text));
        assertNotNull(activity.getString(text), button);
        button.performClick();
        // An always-true condition means only whatever Screens.waitUntil does before checking
        // takes place after the click. The same pattern follows other clicks below.
        Screens.waitUntil(() -> true);
    }

    /** The first view of the type, with the text if one is given. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A depth-first, pre-order walk, so the first match in child order wins. The text is
        // compared only when one is given.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Bitmap shown(View view) {
        // Expects the ImageView to hold a BitmapDrawable and returns its bitmap, whose width is
        // what the tests compare.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    /**
     * Opens the activity started last. Robolectric records every start both as started and as
     * started for a result, so both lists are popped together here and where results are answered.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void libraryPhotoOpensEditorWithThreeFilterVariants() throws IOException {
        PictureEditActivity edit = edit(inbox(Screens.uniqueName("pic")), R.string.button_library, 64);

        press(edit, R.string.button_filter);
        // The picker is built from the for-result intent the filter button started.
        FilterPickerActivity picker = Robolectric.buildActivity(FilterPickerActivity.class,
                shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
        // All four previews must keep the photo's 64-pixel width and read blue at (10, 10).
        for (int id : new int[] {R.id.image1, R.id.image2, R.id.image3, R.id.image4}) {
            Bitmap choice = shown(picker.findViewById(id));
            assertEquals(64, choice.getWidth());
            assertEquals(Color.BLUE, choice.getPixel(10, 10));
        }
        picker.findViewById(R.id.image3).performClick();
        // image1 is filter 0, so tapping image3 must record filter 2 for slot 0.
        assertEquals(2, TempMessage.sTempMessage.getFilterIndex(0));
    }

    @Test
    public void chosenStickerIsPlacedMovedAndSavedWithThePicture() throws IOException {
        PictureEditActivity edit = edit(inbox(Screens.uniqueName("stick")), R.string.button_library, 64);

        press(edit, R.string.button_stickers);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Position 0 of the grid is the first sticker of the first pack, because the grid opens on
        // the first pack.
        find(picker.getWindow().getDecorView(), GridView.class, null).performItemClick(null, 0, 0);
        Screens.waitUntil(() -> !picker.isShowing());
        // Child 0 of the picture view is the layer that holds the placed stickers.
        ViewGroup adder = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.userImage)).getChildAt(0);
        View sticker = adder.findViewById(R.id.rotator_image);
        // Compared by width, since the legacy canvas draws no pixels to compare.
        assertEquals(StickerManager.sharedManager().stickerPacks().get(0).sticker(0).getWidth(), shown(sticker).getWidth());

        View rotator = (View) sticker.getParent();
        float x = rotator.getLeft() + rotator.getWidth() / 2f;
        float y = rotator.getTop() + rotator.getHeight() / 2f;
        // A drag from the sticker's centre by (+30, +20) must move it by 30 and 20, give or take
        // half a pixel.
        adder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        adder.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 30, y + 20, 0));
        adder.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 30, y + 20, 0));
        assertEquals(30, rotator.getTranslationX(), 0.5);
        assertEquals(20, rotator.getTranslationY(), 0.5);

        press(edit, R.string.button_download);
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Picture Saved", ShadowToast.getTextOfLatestToast());
        // Saves land in the Vexo folder under public Pictures. Exactly one file must exist, and
        // its 64-pixel width shows the photo's size was kept.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Vexo").listFiles();
        assertEquals(1, saved.length);
        assertEquals(64, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());

        // Sticker files that no longer decode show blank cells that add nothing when picked
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The second folder under bstick is corrupted here, and it is reached below through the
        // pack row's second thumbnail.
        for (File file : new File(new File(edit.getFilesDir(), "bstick").listFiles()[1], "stickers").listFiles()) {
            Files.write(file.toPath(), new byte[] {1});
        }
        int placed = adder.getChildCount();
        press(edit, R.string.button_stickers);
        GridView grid = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class, null);
        ((ViewGroup) ((ViewGroup) grid.getParent()).getChildAt(0)).getChildAt(1).performClick();
        Screens.waitUntil(() -> true);
        grid.performItemClick(null, 0, 0);
        // Picking a blank cell must not add a view to the sticker layer.
        assertEquals(placed, adder.getChildCount());

        File folder = saved[0].getParentFile();
        // Replaces the Vexo folder with a plain file of the same name, so the next save cannot
        // write into it and must report failure.
        assertTrue(saved[0].delete() && folder.delete() && folder.createNewFile());
        press(edit, R.string.button_download);
        // Waits for the second toast, because the first one is still the earlier success.
        Screens.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Unable to Save Picture", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timedMessageWithTwoPhotosDecryptsInFriendsInbox() throws Exception {
        String friend = Screens.uniqueName("timedpal");
        PictureEditActivity edit = editForFriend(friend);
        tagline(edit, "first");
        press(edit, R.string.button_slideshow);
        ((SlideshowView) edit.findViewById(R.id.slideshowPickerView)).getImageViewAtIndex(1).performClick();
        edit.onContextItemSelected(new RoboMenuItem(R.id.context_capture));
        answerPicture(edit, 40);
        tagline(edit, "second");
        press(edit, R.string.button_duration);
        // The "30" button sets the duration that the friend's copy must carry.
        find(edit.getWindow().getDecorView(), Button.class, "30").performClick();
        press(edit, R.string.button_send);
        sendTo(next(edit, RecipientsActivity.class), friend);
        // Sent again directly: the answer comes on the main thread, where its screen moves on
        AtomicReference<Object> answer = new AtomicReference<>();
        SharedModel.sharedModel().sendMessage(TempMessage.sTempMessage,
                e -> answer.set(Looper.myLooper() == Looper.getMainLooper() ? String.valueOf(e) : "off the main thread"));
        Screens.waitUntil(() -> answer.get() != null);
        // A null error prints as "null", meaning the resend succeeded on the main thread.
        assertEquals("null", answer.get());

        MessagesActivity inbox = friendsInbox(friend);
        assertEquals(30, SharedModel.sharedModel().inboxMessages().get(0).duration());
        shadowOf((ListView) inbox.findViewById(R.id.message_list)).performItemClick(0);
        ViewMessageActivity message = next(inbox, ViewMessageActivity.class);
        View picture = message.findViewById(R.id.message_picture_display);
        TextView tagline = message.findViewById(R.id.message_picture_tagline);
        // The first slide must be the 64-wide photo with "first"; after next picture, the 40-wide
        // one with "second".
        assertEquals(64, shown(picture).getWidth());
        assertEquals("first", tagline.getText().toString());
        press(message, R.string.button_next_picture);
        assertEquals(40, shown(picture).getWidth());
        assertEquals("second", tagline.getText().toString());
    }

    @Test
    public void calendarMessageCarriesItsWindow() throws Exception {
        String friend = Screens.uniqueName("calpal");
        PictureEditActivity edit = editForFriend(friend);
        press(edit, R.string.button_duration);
        press(edit, R.string.button_date);
        DateView window = find(edit.getWindow().getDecorView(), DateView.class, null);
        // Start is tomorrow at 09:15 and end is in three days at 17:40.
        Calendar start = at(1, 9, 15);
        Calendar end = at(3, 17, 40);
        choose(window, "Start Date", at(1, 23, 59));
        // Setting the start to 23:59 tomorrow must push the end to the following midnight. Times
        // are compared in whole minutes, because seconds and milliseconds come from the current
        // time.
        assertEquals(at(2, 0, 0).getTimeInMillis() / 60000, window.getEndDate().getTime() / 60000);
        assertNotNull(find(window, TextView.class, "11:59 PM"));
        assertNotNull(find(window, TextView.class, "12:00 AM"));
        choose(window, "End Date", at(1, 0, 0));
        // Setting the end to midnight tomorrow, before the start, must pull the start back to
        // 23:59 today.
        assertEquals(at(0, 23, 59).getTimeInMillis() / 60000, window.getStartDate().getTime() / 60000);
        choose(window, "Start Date", start);
        choose(window, "End Date", end);
        // The labels use 12-hour times with a leading zero and AM or PM.
        assertNotNull(find(window, TextView.class, "09:15 AM"));
        assertNotNull(find(window, TextView.class, "05:40 PM"));
        press(edit, R.string.button_send);
        sendTo(next(edit, RecipientsActivity.class), friend);

        friendsInbox(friend);
        Message message = SharedModel.sharedModel().inboxMessages().get(0);
        // The window must survive the send as a Calendar message with the same start and end
        // minutes.
        assertEquals(Message.MessageType.Calendar, message.messageType());
        assertEquals(start.getTimeInMillis() / 60000, message.startTime().getTime() / 60000);
        assertEquals(end.getTimeInMillis() / 60000, message.endTime().getTime() / 60000);
    }

    private static Calendar at(int days, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        // Only the day, hour and minute are set, so seconds and milliseconds stay those of now.
        when.add(Calendar.DAY_OF_MONTH, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    /** Taps the column's title and answers its date picker, whose answer is posted, then its time picker. */
    private static void choose(DateView window, String title, Calendar when) {
        find(window, TextView.class, title).performClick();
        // The date picker is the dialog shown last, and the time picker is the one shown just
        // before it, under it.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The date picker's answer is posted, so it is allowed to run before the time picker is
        // answered.
        Screens.waitUntil(() -> true);
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> true);
    }

    @Test
    public void webSendPostsThePictureWithItsTaglineAndReportsAFailedPost() throws Exception {
        MessagesActivity inbox = inbox(Screens.uniqueName("web"));
        PictureEditActivity edit = edit(inbox, R.string.button_camera, 64);
        // A camera photo must leave no "original.jpg" behind in external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "original.jpg").exists());
        tagline(edit, "on the web");
        press(edit, R.string.button_duration);
        press(edit, R.string.button_web);
        // The host is started after web delivery is chosen and before send, so it receives the one
        // upload.
        ImageHost host = ImageHost.start();
        press(edit, R.string.button_send);
        next(next(edit, SendMessageActivity.class), MessagesActivity.class);
        host.stop();

        // The upload must be named by the tagline and be 64 wide. The colour thresholds allow the
        // filter to shift the blue a little.
        assertEquals(1, host.images().size());
        ImageHost.Image image = host.images().get(0);
        assertEquals("on the web", image.name);
        Bitmap posted = BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        assertEquals(64, posted.getWidth());
        assertTrue(Color.blue(posted.getPixel(10, 10)) > 200 && Color.red(posted.getPixel(10, 10)) < 50);

        // Port 0 takes any free port. The handler reads the whole request, then answers 500 with
        // the two-byte body "{}".
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        failing.start();
        // Points http.proxyPort at the failing server; tearDown clears it after the test.
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        // A new send screen must send again, hit the 500, finish without opening the inbox, and
        // show a toast containing the status code.
        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        Screens.waitUntil(send::isFinishing);
        failing.stop(0);
        assertNull(shadowOf(send).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
    }

    @Test
    public void sendWhileTheFirstPhotoIsStillFilteredDoesNothing() throws IOException {
        MessagesActivity inbox = inbox(Screens.uniqueName("early"));
        // AsyncTasks run on a paused executor from here on, so the photo's filtering never
        // completes before send is pressed.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        press(inbox, R.string.button_library);
        answerPicture(inbox, 64);
        PictureEditActivity edit = next(inbox, PictureEditActivity.class);
        press(edit, R.string.button_send);
        // A send pressed while the first photo is still being filtered must start no activity.
        assertNull(shadowOf(edit).peekNextStartedActivity());
    }
}
