/*
 * Shows the state of the user's encryption key pair, and lets the user generate a new pair, show
 * the pair as a QR code, or import one from a scanned QR code. Fingerprint display is two-phase:
 * placeholders are set at once, then the server's public key point is fetched for the current
 * user. Fingerprints and validity are computed on a static single-thread executor, and the results
 * are posted back through a static main-looper `Handler`. An imported pair is validated and
 * stored; the cached inbox is cleared only when it differs from the current pair, and decryption
 * of the inbox is then retried under a progress dialog. Generating a pair clears the inbox only
 * after a successful upload.
 */
package com.evdara.vexo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.evdara.vexo.R;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.User;
import com.evdara.vexo.model.crypto.CryptoHelper;
import com.evdara.vexo.model.crypto.CryptoMethods;
import com.evdara.vexo.settings.qr.QRCaptureActivity;
import com.evdara.vexo.settings.qr.QRDisplayActivity;
import com.evdara.vexo.shared.AlertHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EncryptionActivity extends Activity {

    /**
     * Request code matched in `onActivityResult` to recognise the scanner's return.
     */
    private static final int SCAN_QR_REQUEST = 0x1;

    /**
     * Name of the Intent extra the scanned text is read from. It is public, so other classes can
     * refer to the same name.
     */
    public static final String SCAN_QR_RESULT = "qr_data";

    private static final String SCAN_QR_RESULT_ENCODING = "UTF-8";

    /**
     * Static and bound to the main looper, so work on the executor thread can post UI updates back
     * to the main thread.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static and single-threaded, shared by every instance, so fingerprint computations run one at
     * a time in submission order.
     */
    private static final ExecutorService mRunService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_encryption);

        // Unlike other screens, the font here comes from a fixed asset path rather than a string
        // resource.
        Typeface pandoTypefaceBold = Typeface.createFromAsset(getAssets(), "fonts/UpperNumberOnlyKlinicSlabBold.otf");

        TextView header = (TextView)findViewById(R.id.encryption_title);
        header.setTypeface(pandoTypefaceBold);

        Button generate = (Button)findViewById(R.id.encryption_generate_pair);
        Button show = (Button)findViewById(R.id.encryption_show_qr);
        Button scan = (Button)findViewById(R.id.encryption_scan_qr);

        setButtonText(generate, R.string.generate_key_title, R.string.generate_key_subtitle);
        setButtonText(show, R.string.show_qr_title, R.string.show_qr_subtitle);
        setButtonText(scan, R.string.scan_qr_title, R.string.scan_qr_subtitle);

        // Fills the fingerprint views as soon as the screen is created.
        updateFingerprints();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        if (requestCode == SCAN_QR_REQUEST) {

            if (resultCode == RESULT_OK) {
                String scanned_qr_data = resultIntent.getStringExtra(EncryptionActivity.SCAN_QR_RESULT);

                byte[] decoded_qr_data;
                try {
                    // The scanned text becomes bytes in UTF-8, the form
                    // `loadKeyPairWithPrivateExponent` is given.
                    decoded_qr_data = scanned_qr_data.getBytes(SCAN_QR_RESULT_ENCODING);
                } catch (UnsupportedEncodingException e) {
                    assert false : "UTF-8 is always supported!";
                    return;
                }

                CryptoMethods.KeyPair scanned_key_pair =
                        CryptoMethods.loadKeyPairWithPrivateExponent(decoded_qr_data);

                // The private and public halves must match each other before anything is stored.
                boolean decodeValid = CryptoMethods.validateKeyPair(
                        scanned_key_pair.privateKey,
                        scanned_key_pair.publicKey
                );

                if (decodeValid) {

                    byte[] currentPublicKey = CryptoHelper.publicKey(this);
                    byte[] currentPrivateKey = CryptoHelper.privateKey(this);

                    // Compared before `setKeyPair` overwrites the stored keys; a difference in
                    // either half counts as a new pair.
                    boolean newKeyPair = !Arrays.equals(scanned_key_pair.publicKey, currentPublicKey) ||
                            !Arrays.equals(scanned_key_pair.privateKey, currentPrivateKey);

                    CryptoHelper.setKeyPair(
                            this,
                            scanned_key_pair.privateKey,
                            scanned_key_pair.publicKey
                    );

                    AlertHelper.alertWithMessage(this, R.string.scan_qr_succeeded);

                    updateFingerprints();

                    if (newKeyPair) {
                        // No need to clear caches in case not a new key pair. Same decrypter.
                        SharedModel.sharedModel().clearInbox();
                    }

                    String decryptingWait = getString(R.string.scan_qr_decrypting);

                    // Indeterminate dialog, dismissed only by the callback passed to
                    // `tryToDecryptInbox`.
                    final ProgressDialog progress = ProgressDialog.show(this, "", decryptingWait, true);

                    SharedModel.sharedModel().tryToDecryptInbox(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });
                } else {
                    AlertHelper.alertWithMessage(this, R.string.scan_qr_failed);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled scan shows the same failure message as an invalid key pair.
                AlertHelper.alertWithMessage(this, R.string.scan_qr_failed);
            } else {
                assert false : "Given bad scan qr return code";
            }

        } else {
            assert false : "Given activity result we didn't register for";
        }
    }

    public void setButtonText(Button button, int titleRid, int subtitleRid) {
        String title = getString(titleRid);
        String subtitle = getString(subtitleRid);
        // Builds HTML of a bold, large title, a line break and a small subtitle. The strings are
        // inserted as they are, so any markup in the resources is interpreted by `Html.fromHtml`.
        String htmlText = "<b><big>" + title + "</big></b><br /><small>" + subtitle + "</small><br />";
        button.setText(Html.fromHtml(htmlText));
    }


    public void generateKeyButtonPressed(View sender) {

        final EncryptionActivity activity = this;

        // Asks for confirmation first, with the positive and negative labels passed in that order.
        AlertHelper.promptWithMessage(
                this,
                R.string.generate_prompt,
                new int[] { R.string.generate_positive, R.string.generate_negative },
                new AlertHelper.AlertCallback() {
                    @Override
                    public void done(AlertDialog dialog, int which) {
                        // Only `which == 0` starts generation; any other answer does nothing.
                        if (which == 0) {

                            String generateWait = getString(R.string.generate_waiting);

                            final ProgressDialog progress = ProgressDialog.show(
                                    activity,
                                    "",
                                    generateWait,
                                    true
                            );

                            CryptoHelper.GenerationCallback cb = new CryptoHelper.GenerationCallback() {
                                @Override
                                public void run(ParseException e) {
                                    // On both success and failure the dialog is dismissed and the
                                    // fingerprints are refreshed; only the message and the inbox
                                    // clearing depend on the error.
                                    progress.dismiss();

                                    updateFingerprints();

                                    if (e == null) {
                                        AlertHelper.alertWithMessage(activity, R.string.generation_upload_success);

                                        // A new key pair was generated, so clear the cached inbox
                                        SharedModel.sharedModel().clearInbox();
                                    } else {
                                        AlertHelper.alertWithMessage(activity, R.string.generation_upload_failure);
                                    }
                                }
                            };

                            // Generation and upload report back through `cb`, which carries the
                            // upload's `ParseException`.
                            CryptoHelper.generateKeys(activity, cb);
                        }
                    }
                }
        );
    }

    public void showQRButtonPressed(View sender) {
        // Without a stored private key the button does nothing.
        byte[] privateKey = CryptoHelper.privateKey(this);

        if (privateKey != null) {
            Intent viewQR = new Intent(this, QRDisplayActivity.class);
            startActivity(viewQR);
        }
    }

    public void scanQRButtonPressed(View sender) {
        Intent scanQR = new Intent(this, QRCaptureActivity.class);
        // The result comes back to `onActivityResult` under `SCAN_QR_REQUEST`.
        startActivityForResult(scanQR, SCAN_QR_REQUEST);
    }

    private void updateFingerprints() {

        final EncryptionActivity activity = this;

        final TextView encryptionValid = (TextView)findViewById(R.id.encryption_valid);
        final TextView encryptionServer = (TextView)findViewById(R.id.encryption_server);
        final TextView encryptionPublic = (TextView)findViewById(R.id.encryption_client_public);
        final TextView encryptionPrivate = (TextView)findViewById(R.id.encryption_client_private);

        final String noKey = getString(R.string.client_no_key);

        // Placeholders are shown right away, because the real values arrive later from the
        // background thread.
        encryptionValid.setText(R.string.keys_loading);
        String blanks = "";
        final String serverFormat = getString(R.string.server_keys);
        // The server line is formatted with an empty string until the server key has loaded.
        encryptionServer.setText(String.format(serverFormat, blanks));
        final String publicFormat = getString(R.string.client_public);
        encryptionPublic.setText(String.format(publicFormat, noKey));
        final String privateFormat = getString(R.string.client_private);
        encryptionPrivate.setText(String.format(privateFormat, noKey));

        // The key computations run on `mRunService`, not in this callback; view updates go back
        // through `mMainHandler`.
        SharedModel.sharedModel().currentUser().publicKeyDataPoint(new User.DataCallback<byte[]>() {
            @Override
            public void done(final byte[] serverDataPoint) {

                Runnable run = new Runnable() {
                    @Override
                    public void run() {

                        // When `loadPublicKeyFromPublicPoint` returns null, the server line shows
                        // the `client_no_key` text instead of a fingerprint.
                        final byte[] serverPublicKey = CryptoMethods.loadPublicKeyFromPublicPoint(serverDataPoint);
                        final boolean publicExists = CryptoHelper.publicKeyExists(activity);
                        final byte[] publicKey = CryptoHelper.publicKey(activity);
                        final boolean privateExists = CryptoHelper.privateKeyExists(activity);
                        final byte[] privateKey = CryptoHelper.privateKey(activity);

                        final String serverPublicFingerprint;
                        if (serverPublicKey != null) {
                            serverPublicFingerprint = CryptoMethods.calculateMD5Fingerprint(serverPublicKey);
                        } else {
                            serverPublicFingerprint = activity.getString(R.string.client_no_key);
                        }

                        String publicFingerprint;
                        String privateFingerprint;

                        // The existence checks, not a null test on the key bytes, decide between a
                        // fingerprint and the no-key text.
                        if (publicExists) {
                            publicFingerprint = CryptoMethods.calculateMD5Fingerprint(publicKey);
                        } else {
                            publicFingerprint = activity.getString(R.string.client_no_key);
                        }

                        if (privateExists) {
                            privateFingerprint = CryptoMethods.calculateMD5Fingerprint(privateKey);
                        } else {
                            privateFingerprint = activity.getString(R.string.client_no_key);
                        }

                        // Valid means the local pair passes `keyPairIsValid` and the server's
                        // public key equals the local one byte for byte. If both keys are null,
                        // `Arrays.equals` returns true, so the result then rests on
                        // `keyPairIsValid` alone.
                        final boolean isValid = CryptoHelper.keyPairIsValid(activity) &&
                                Arrays.equals(serverPublicKey, publicKey);

                        // Views may only be touched on the main thread, so the computed strings
                        // are applied there.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                encryptionValid.setText(isValid ? R.string.keys_valid : R.string.keys_invalid);

                                encryptionServer.setText(
                                        String.format(serverFormat, serverPublicFingerprint)
                                );

                                encryptionPublic.setText(
                                        String.format(publicFormat, publicFingerprint)
                                );


                                encryptionPrivate.setText(
                                        String.format(privateFormat, privateFingerprint)
                                );
                            }
                        });

                    }
                };

                // Queued behind any earlier refresh on the single worker thread.
                mRunService.submit(run);
            }
        });
    }

}
