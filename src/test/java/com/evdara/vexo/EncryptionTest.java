/*
 * Robolectric checks of key-pair handling: making a pair on the first inbox visit, the key gate in
 * front of the library button, and the Encryption screen's fingerprints plus QR export and import.
 * Each test starts from Screens.freshProcess, signs up or logs in a user, then builds activities
 * and polls with Screens.waitUntil for background work before asserting. awaitFingerprints waits
 * out the loading text. assertShowsValid compares the screen with MD5 fingerprints of the keys
 * CryptoHelper stores. scan passes a saved PNG through QRCaptureActivity and hands its result back
 * to the screen.
 */
package com.evdara.vexo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.model.crypto.CryptoHelper;
import com.evdara.vexo.model.crypto.CryptoMethods;
import com.evdara.vexo.settings.EncryptionActivity;
import com.evdara.vexo.settings.qr.QRCaptureActivity;
import com.evdara.vexo.settings.qr.QRDisplayActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The key pair on the first inbox visit and the key gate, and the Encryption screen with QR export and import. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /**
     * Shared by the helpers: the cache dir holds the saved PNGs, and the files dir holds the
     * "user" tree that freshInstall removes.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from Screens.freshProcess rather than from
        // the session the previous test left behind.
        Screens.freshProcess();
    }

    private static String text(EncryptionActivity screen, int id) {
        // Unchecked cast: the id must name a TextView, or this throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the fingerprints the screen computes in the background. */
    private static EncryptionActivity awaitFingerprints(EncryptionActivity screen) {
        String loading = screen.getString(R.string.keys_loading);
        // Any text other than keys_loading ends the wait, including an invalid-keys status, so
        // callers must still assert the exact text afterwards.
        Screens.waitUntil(() -> !text(screen, R.id.encryption_valid).equals(loading));
        return screen;
    }

    private static void assertShowsValid(EncryptionActivity screen, byte[] privateKey, byte[] publicKey) {
        awaitFingerprints(screen);
        // The server line and the client public line are both expected to show this same public
        // fingerprint, so a server point that differs from the local public key fails here.
        String publicPrint = CryptoMethods.calculateMD5Fingerprint(publicKey);
        assertEquals(screen.getString(R.string.keys_valid), text(screen, R.id.encryption_valid));
        assertEquals(screen.getString(R.string.server_keys, publicPrint), text(screen, R.id.encryption_server));
        assertEquals(screen.getString(R.string.client_public, publicPrint), text(screen, R.id.encryption_client_public));
        assertEquals(screen.getString(R.string.client_private, CryptoMethods.calculateMD5Fingerprint(privateKey)),
                text(screen, R.id.encryption_client_private));
    }

    private static void awaitAlert(Context context, int message) {
        // String.valueOf turns a missing alert message into "null", which never equals a resource
        // string, so the poll keeps waiting instead of throwing.
        Screens.waitUntil(() -> context.getString(message).equals(String.valueOf(Screens.alertMessage())));
    }

    private static void choosePositive() {
        // Acts only on the latest AlertDialog; an earlier one that is still open is not touched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is always true, so this call waits for no state; it only lets
        // Screens.waitUntil do whatever it does before it checks.
        Screens.waitUntil(() -> true);
    }

    private File savePicture(Bitmap picture, String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the QR modules keep their exact pixels when scanned back; the
            // quality argument does not matter for this format.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Scan button, then the scanner given the picture, then its result back to the screen. */
    private static void scan(EncryptionActivity screen, File picture) {
        screen.findViewById(R.id.encryption_scan_qr).performClick();
        // The scan button must start an activity for result, and its request intent is kept so the
        // result below can be matched to it.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The capture screen gets a copy of that request with the picture's file Uri as its data;
        // setup() runs it through create and resume, where it sets its result.
        QRCaptureActivity capture = Robolectric.buildActivity(QRCaptureActivity.class,
                new Intent(request).setData(Uri.fromFile(picture))).setup().get();
        // Delivers the capture screen's result code and intent to the Encryption screen as if the
        // scanner had returned.
        shadowOf(screen).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    /** A new install has none of the old one's files. */
    private void freshInstall() throws Exception {
        Screens.freshProcess();
        // Only files/user is removed; the cache dir and the code.png saved there survive for the
        // scan that follows.
        deleteTree(new File(app.getFilesDir(), "user"));
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion; a
        // failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void firstInboxVisitMakesAndPublishesAPairThatOpensTheGateAndShowsValid() throws Exception {
        String name = Screens.uniqueName("keys");
        Screens.signUp(name, "keys@example.com");

        MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        // Both conditions are needed: the progress dialog gone, and a private key now stored on
        // the device.
        Screens.waitUntil(() -> !Screens.progressShowing() && CryptoHelper.privateKeyExists(app));
        // With a matching pair stored, the library button opens a chooser for result rather than
        // the key alert, which shows the gate is open.
        inbox.libraryButtonPressed(null);
        Screens.waitUntil(() -> !Screens.progressShowing());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(inbox).getNextStartedActivityForResult().intent.getAction());

        // Logging in again reads the point back from the server
        Screens.freshProcess();
        // assertShowsValid then checks the screen against the keys stored on this device after
        // logging in again.
        Screens.logIn(name);
        assertShowsValid(Robolectric.buildActivity(EncryptionActivity.class).setup().get(),
                CryptoHelper.privateKey(app), CryptoHelper.publicKey(app));
    }

    @Test
    public void pairWhosePrivateHalfDoesNotMatchPromptsForKeyManagement() {
        Screens.signUp(Screens.uniqueName("gate"), "gate@example.com");
        AtomicReference<Object> published = new AtomicReference<>();
        // The callback's argument is ignored, so only completion is awaited here, not success.
        CryptoHelper.generateKeys(app, e -> published.set("done"));
        AtomicReference<CryptoMethods.KeyPair> other = new AtomicReference<>();
        // A second, independent pair; only its private half is used, paired below with the first
        // pair's public half.
        CryptoMethods.generateEllipticKeys(other::set);
        Screens.waitUntil(() -> published.get() != null && other.get() != null);
        // The public half still matches the server's point
        CryptoHelper.setKeyPair(app, other.get().privateKey, CryptoHelper.publicKey(app));

        MessagesActivity inbox = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        Screens.waitUntil(() -> !Screens.progressShowing());
        inbox.libraryButtonPressed(null);
        // With a private half that doesn't match, the library button shows key_message instead of
        // the chooser.
        awaitAlert(inbox, R.string.key_message);
        choosePositive();

        assertEquals(EncryptionActivity.class.getName(),
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void qrCodeOfANewPairRestoresItOnAFreshInstallAndAPictureWithoutOneChangesNothing() throws Exception {
        String name = Screens.uniqueName("qr");
        Screens.signUp(name, "qr@example.com");
        // The first fingerprints are awaited so the screen is settled before the generate button
        // is pressed.
        EncryptionActivity screen = awaitFingerprints(Robolectric.buildActivity(EncryptionActivity.class).setup().get());
        screen.findViewById(R.id.encryption_generate_pair).performClick();
        // Confirms the generate prompt; the upload_success alert then signals that the new pair
        // was published.
        choosePositive();
        awaitAlert(screen, R.string.generation_upload_success);
        // Captured now so the restore and the failed scan can be compared byte for byte against
        // them.
        byte[] privateKey = CryptoHelper.privateKey(app);
        byte[] publicKey = CryptoHelper.publicKey(app);
        assertShowsValid(screen, privateKey, publicKey);

        QRDisplayActivity display = Robolectric.buildActivity(QRDisplayActivity.class).setup().get();
        // Depends on the layout: the second child of private_qr_display must be the ImageView
        // holding the code.
        ImageView image = (ImageView) ((ViewGroup) display.findViewById(R.id.private_qr_display)).getChildAt(1);
        File code = savePicture(((BitmapDrawable) image.getDrawable()).getBitmap(), "code.png");

        freshInstall();
        Screens.logIn(name);
        EncryptionActivity restored = awaitFingerprints(Robolectric.buildActivity(EncryptionActivity.class).setup().get());
        scan(restored, code);
        awaitAlert(restored, R.string.scan_qr_succeeded);
        Screens.waitUntil(() -> !Screens.progressShowing());
        assertShowsValid(restored, privateKey, publicKey);

        // A plain white 200×200 picture with no code in it, which is expected to end in
        // scan_qr_failed.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); // earlier alerts close themselves
        scan(restored, savePicture(blank, "blank.png"));
        awaitAlert(restored, R.string.scan_qr_failed);
        // A failed scan must leave both halves of the stored pair exactly as they were.
        assertArrayEquals(privateKey, CryptoHelper.privateKey(app));
        assertArrayEquals(publicKey, CryptoHelper.publicKey(app));
    }
}
