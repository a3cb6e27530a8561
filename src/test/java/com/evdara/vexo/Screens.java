/*
 * Shared Robolectric helpers for the app's tests. Background work posts back to a paused main
 * looper, and that work runs only when a test idles the looper. waitUntil is the hub: signUp,
 * logIn and userWithKeys start asynchronous work, then spin the looper until a callback fills an
 * AtomicReference or the screen settles. freshProcess resets static state between tests. Accounts
 * are made with unique names and the fixed password "secret", because the backend keeps every
 * account for the whole JVM.
 */
package com.evdara.vexo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.User;
import com.evdara.vexo.model.crypto.CryptoHelper;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: waiting for the app's background work, reading its dialogs. */
public final class Screens {

    /** Runs the main looper until the condition holds; the app's background threads post there. */
    public static void waitUntil(BooleanSupplier condition) {
        // The 30-second deadline bounds every wait, so a condition that never holds fails with an
        // AssertionError instead of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        // Idling once before the first check runs callbacks that are already posted, so a
        // condition they satisfy passes without any sleep.
        shadowOf(getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 5 ms pause lets background threads reach the point where they post, and the
                // next idle then runs what they posted.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    public static boolean progressShowing() {
        // The shown list also keeps dialogs that were already dismissed, so isShowing decides; one
        // visible progress dialog is enough to return true.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The message of the newest alert that is not a progress dialog, or null. */
    public static CharSequence alertMessage() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking back from the end returns the most recently shown match. ProgressDialog extends
        // AlertDialog, so it has to be excluded explicitly, or a spinner's message would come
        // back.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return shadowOf((AlertDialog) dialog).getMessage();
            }
        }
        return null;
    }

    /**
     * Logs out and drops the shared model and User's caches of other users' data, as a fresh
     * process would have none of them; the backend keeps its accounts.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        ParseUser.logOut();
        // Static fields outlive a test in the same JVM, so they are reset here by reflection; a
        // renamed field makes getDeclaredField throw, which fails every test that calls this.
        Field instance = SharedModel.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Each field must hold a non-null Map, or the cast or clear throws; the maps are emptied
        // in place, not replaced.
        for (String cache : new String[] {"mUsers", "mUpdateRecords"}) {
            Field field = User.class.getDeclaredField(cache);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    /** Signs up a user who opens the inbox once, so its key pair is made and published; it stays logged in. */
    public static String userWithKeys(String prefix) {
        String name = uniqueName(prefix);
        signUp(name, name + "@example.com");
        Robolectric.buildActivity(MessagesActivity.class).setup();
        // Waits both for the key in the application's storage and for the inbox's progress dialog
        // to close, so later steps start from a settled inbox.
        waitUntil(() -> CryptoHelper.privateKeyExists(RuntimeEnvironment.getApplication()) && !progressShowing());
        return name;
    }

    /** Picks an item of a list's context menu on the given row. */
    public static void contextItem(Activity activity, int itemId, int position) {
        // The target view is null and the row serves as both position and id, so the activity sees
        // row n with id n.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        // The subclass hands over this menu info, as a long-press on the list would, before the
        // activity handles the item.
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /**
     * Counts the names handed out; it is static, so it keeps rising across all tests in the JVM.
     */
    private static int sNames;

    /** A username no earlier test took: the backend keeps its accounts for the whole run. */
    public static String uniqueName(String prefix) {
        // Appends the last six decimal digits of nanoTime, then the counter: prefix "set", a
        // nanoTime ending 042317 and counter 3 give "set423173", because the modulo drops the
        // leading zero.
        return prefix + System.nanoTime() % 1000000 + (++sNames);
    }

    public static void signUp(String username, String email) {
        // Defaults to a US number, which matches the "US" country that the three-argument form
        // sends.
        signUp(username, email, "2025550123");
    }

    /** Creates an account, in the US, through the shared model as the login screen does; it stays logged in. */
    public static void signUp(String username, String email, String phone) {
        // Holds "ok" or the ParseException, so null alone means the callback has not run yet; the
        // callback runs on the main looper during waitUntil.
        AtomicReference<Object> done = new AtomicReference<>();
        SharedModel.sharedModel().createUser(username, "secret", email, "US", phone,
                e -> done.set(e == null ? "ok" : e));
        waitUntil(() -> done.get() != null);
        if (done.get() instanceof ParseException) {
            // Throwing with the ParseException as the cause fails the test with the backend's
            // message.
            throw new AssertionError((ParseException) done.get());
        }
    }

    public static void logIn(String username) {
        AtomicReference<Object> done = new AtomicReference<>();
        // Relies on the fixed password "secret" that signUp gives every account.
        SharedModel.sharedModel().loginAsUser(username, "secret", (user, e) -> done.set(e == null ? "ok" : e));
        waitUntil(() -> done.get() != null);
        if (done.get() instanceof ParseException) {
            throw new AssertionError((ParseException) done.get());
        }
    }
}
