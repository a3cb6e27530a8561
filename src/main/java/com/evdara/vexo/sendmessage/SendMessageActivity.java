package com.evdara.vexo.sendmessage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.parse.ParseException;
import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.TempMessage;

/**
 * Sends TempMessage.sTempMessage behind a progress dialog, then opens MessagesActivity.
 */
public class SendMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fire off a dialog so the user knows what
        // is happening while the message is sent
        final ProgressDialog progress = ProgressDialog.show(this, "", "Sending message...");

        // Send the message
        SharedModel
                .sharedModel()
                .sendMessage(TempMessage.sTempMessage, new SharedModel.SendMessageCallback() {
                    // Runs after both success and failure. A failure is shown and the user goes
                    // back to the screen that sent, to try again; a success goes to messages.
                    @Override
                    public void done(ParseException e) {
                        progress.dismiss();
                        if (e != null) {
                            Toast.makeText(SendMessageActivity.this, "Unable to Send Message: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }

                        Intent intent = new Intent();
                        intent.setClass(SendMessageActivity.this, MessagesActivity.class);
                        // Returns to the MessagesActivity already on the back stack, closing the
                        // screens above it, instead of stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }

        });
    }

}
