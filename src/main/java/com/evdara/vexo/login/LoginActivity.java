/*
 * Drives a sign-in screen with three modes: log in, create an account, and recover. The modes
 * switch the hints, input types and visibility of two `TextEntryBlock` views. On start it shows a
 * progress dialog while stickers load, then asks `SharedModel` whether a user already exists and,
 * if so, goes straight to `MessagesActivity`. The main button acts on the current mode: create
 * calls `createUser`; login calls `loginAsUser` and then runs inbox, friends and blocks downloads
 * one after another before moving on; recover only logs. The side buttons switch modes with
 * animation, and the hide animation of the second block finishes in `onAnimationEnd`.
 */
package com.evdara.vexo.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.evdara.vexo.R;
import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.stickers.StickerManager;
import com.evdara.vexo.shared.AlertHelper;

public class LoginActivity extends Activity implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Current mode, written only at the end of `setState` and read by `onClick` to choose what the
     * main button does.
     */
    private State mState;

    private enum State {
        Login,
        Create,
        Recover
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ParseAnalytics.trackAppOpened(getIntent());
        Button loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        Button leftButton = (Button)findViewById(R.id.leftLoginButton);
        leftButton.setOnClickListener(this);

        Button rightButton = (Button)findViewById(R.id.rightLoginButton);
        rightButton.setOnClickListener(this);

        // Called without animation, so the second block becomes `GONE` at once and the screen
        // opens in login mode.
        setState(State.Login);




        // preparing for launch
        String msg = this.getString(R.string.loading_stickers);
        // The dialog is modal and stays up through both the sticker load and the user check. Its
        // title changes between the two steps.
        final ProgressDialog progress = ProgressDialog.show(this, "", msg, true);
        StickerManager.sharedManager().loadStickers(new Runnable() {

            @Override
            public void run() {
                progress.setTitle(R.string.login_checking);
                SharedModel.sharedModel().userExists(new SharedModel.ExistenceCallback() {
                    @Override
                    public void done(boolean exist) {
                        progress.dismiss();
                        // When no user exists, the dialog is dismissed and the login form stays up
                        // for input.
                        if (exist)
                            moveToMessages();
                    }
                });
            }
        });
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // This listener is attached only to the disappear animation, so its end hides the block
        // for real. It passes no animation flag, which sets `GONE` directly. The block stays
        // visible while it slides out.
        setBothBlocksVisible(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private boolean bothBlocksVisible() {
        // Reports only the second block's visibility, since the first block is always shown.
        return findViewById(R.id.block2).getVisibility() == View.VISIBLE;
    }

    private void setBothBlocksVisible(boolean visible) {
        setBothBlocksVisible(visible, false);
    }

    /**
     * Showing sets `VISIBLE` first, then plays the appear animation only if the block was not
     * already visible. Hiding without animation sets `GONE` at once. Hiding with animation starts
     * the disappear animation and leaves the visibility for `onAnimationEnd`. For example, going
     * from create to login with animation: old `VISIBLE`, new `GONE`, so `login_disappear` starts,
     * and `GONE` is set when it ends. If the block is already `GONE`, an animated hide does
     * nothing.
     */
    private void setBothBlocksVisible(boolean visible, boolean animate) {
        View block = findViewById(R.id.block2);
        int newVis = visible ? View.VISIBLE : View.GONE;
        int oldVis = block.getVisibility();
        if (visible) {
            block.setVisibility(newVis);
            if (animate && newVis != oldVis) {
                Animation slideAnim = AnimationUtils.loadAnimation(this, R.anim.login_appear);
                findViewById(R.id.block2).startAnimation(slideAnim);
            }
        }
        if (!visible) {
            if (!animate) {
                block.setVisibility(newVis);
            } else if (animate && newVis != oldVis) {
                Animation slideAnim = AnimationUtils.loadAnimation(this, R.anim.login_disappear);
                slideAnim.setAnimationListener(this);
                block.startAnimation(slideAnim);
            }
        }

    }

    private void setState(State state) {
        setState(state, false);
    }

    /**
     * Every field is cleared and both code selectors are hidden before the mode-specific setup.
     * Text therefore never carries over between modes, and only create mode turns a selector back
     * on. The first block's two fields are reused: username and password in login and create, but
     * email and phone in recover.
     */
    private void setState(State state, boolean animate) {
        TextEntryBlock block1 = (TextEntryBlock)findViewById(R.id.block1);
        TextEntryBlock block2 = (TextEntryBlock)findViewById(R.id.block2);
        Button loginButton = (Button)findViewById(R.id.loginButton);
        Button leftButton = (Button)findViewById(R.id.leftLoginButton);
        Button rightButton = (Button)findViewById(R.id.rightLoginButton);

        block1.topText().setText("");
        block1.bottomText().setText("");
        block1.setCodeSelectorVisible(false);
        block2.topText().setText("");
        block2.bottomText().setText("");
        block2.setCodeSelectorVisible(false);
        if (state == State.Login) {
            block1.topText().setHint(R.string.username_hint);
            block1.topText().setInputType(InputType.TYPE_CLASS_TEXT);
            block1.bottomText().setHint(R.string.password_hint);
            // Adding the password variation to the text class masks the typed characters.
            block1.bottomText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setBothBlocksVisible(false, animate);
            // The buttons' hints serve as their visible labels and change with each mode.
            loginButton.setHint(R.string.login_hint);
            leftButton.setHint(R.string.left_button1);
            rightButton.setHint(R.string.right_button1);
        } else if (state == State.Create) {
            block1.topText().setHint(R.string.username_create_hint);
            block1.topText().setInputType(InputType.TYPE_CLASS_TEXT);
            block1.bottomText().setHint(R.string.password_create_hint);
            block1.bottomText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            block2.topText().setHint(R.string.email_create_hint);
            block2.topText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            block2.bottomText().setHint(R.string.phone_create_hint);
            block2.bottomText().setInputType(InputType.TYPE_CLASS_NUMBER);
            // Only create mode shows the country selector, beside the phone field in the second
            // block.
            block2.setCodeSelectorVisible(true);
            setBothBlocksVisible(true, animate);
            loginButton.setHint(R.string.create_hint);
            leftButton.setHint(R.string.left_button2);
            rightButton.setHint(R.string.right_button2);
        } else if (state == State.Recover) {
            block1.topText().setHint(R.string.email_hint);
            block1.topText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            block1.bottomText().setHint(R.string.phone_hint);
            block1.bottomText().setInputType(InputType.TYPE_CLASS_NUMBER);
            setBothBlocksVisible(false, animate);
            loginButton.setHint(R.string.recover_hint);
            leftButton.setHint(R.string.left_button2);
            rightButton.setHint(R.string.right_button2);
        }
        // Set after the views are updated, so the next click is handled under the new mode.
        mState = state;
    }

    private void moveToMessages() {
        Intent intent = new Intent(this, MessagesActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the messages screen does
        // not return here.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Buttons are identified by comparing the clicked view with the views looked up by id.
        if (view == findViewById(R.id.loginButton)) {
            TextEntryBlock blockA = (TextEntryBlock)findViewById(R.id.block1);
            TextEntryBlock blockB = (TextEntryBlock)findViewById(R.id.block2);
            if (mState == State.Create) {
                final String username = blockA.topText().getText().toString();
                final String password = blockA.bottomText().getText().toString();
                final String email = blockB.topText().getText().toString();
                final String countryCode = blockB.codeSelector().countryAbbreviation();
                final String phone = blockB.bottomText().getText().toString();

                // All four text fields must be non-empty. The country code from the selector is
                // passed as it is and not checked. If any field is empty, the user gets the
                // `create_fields` alert instead.
                if (username.length() > 0 && password.length() > 0 && email.length() > 0 && phone.length() > 0) {
                    String createWaitingString = this.getString(R.string.create_waiting);
                    final ProgressDialog progress = ProgressDialog.show(this, "", createWaitingString, true);
                    SharedModel.sharedModel().createUser(username, password, email, countryCode, phone, new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            // The dialog is dismissed on both outcomes. On error, the exception's
                            // localized message is put into the `create_error` format string.
                            if (e != null) {
                                progress.dismiss();
                                String createErrorString = LoginActivity.this.getString(R.string.create_error);
                                createErrorString = String.format(createErrorString, e.getLocalizedMessage());
                                AlertHelper.alertWithMessage(LoginActivity.this, createErrorString);
                            } else {
                                progress.dismiss();
                                moveToMessages();
                            }
                        }
                    });
                } else {
                    AlertHelper.alertWithMessage(this, R.string.create_fields);
                }
            } else if (mState == State.Login) {
                final String username = blockA.topText().getText().toString();
                final String password = blockA.bottomText().getText().toString();
                if (username.length() > 0 && password.length() > 0) {
                    String loginWaitingString = this.getString(R.string.login_waiting);
                    final ProgressDialog progress = ProgressDialog.show(this, "", loginWaitingString, true);
                    SharedModel.sharedModel().loginAsUser(username, password, new LogInCallback() {
                        @Override
                        public void done(ParseUser parseUser, ParseException e) {
                            if (e != null) {
                                progress.dismiss();
                                String loginErrorString = LoginActivity.this.getString(R.string.login_error);
                                loginErrorString = String.format(loginErrorString, e.getLocalizedMessage());
                                AlertHelper.alertWithMessage(LoginActivity.this, loginErrorString);
                            } else {
                                // After a successful login the same dialog stays up with a new
                                // message. Each download starts only from the previous one's
                                // callback, in the order inbox, friends, blocks.
                                progress.setMessage(LoginActivity.this.getString(R.string.downloading_messages));
                                SharedModel.sharedModel().updateInbox(new SharedModel.ModelUpdateCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // The exception passed to each download callback is not
                                        // checked, so the screen moves to messages even if a
                                        // download fails.
                                        progress.setMessage(LoginActivity.this.getString(R.string.downloading_contacts));
                                        SharedModel.sharedModel().redownloadFriends(new SharedModel.ModelUpdateCallback() {
                                            @Override
                                            public void done(ParseException ex) {
                                                SharedModel.sharedModel().redownloadBlocks(new SharedModel.ModelUpdateCallback() {
                                                    @Override
                                                    public void done(ParseException lastEx) {
                                                        progress.dismiss();
                                                        moveToMessages();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                } else {
                    AlertHelper.alertWithMessage(this, R.string.login_fields);
                }
            } else if (mState == State.Recover) {
                // Recover mode only writes a debug log; no request is made.
                Log.d("vexo", "recover cred");
            }
        } else if (view == findViewById(R.id.leftLoginButton)) {
            // From login the left button opens create mode; from create or recover it returns to
            // login.
            if (mState == State.Login) {
                setState(State.Create, true);
            } else {
                setState(State.Login, true);
            }
        } else if (view == findViewById(R.id.rightLoginButton)) {
            // From login the right button opens recover mode; from create or recover it also
            // returns to login, so outside login both side buttons lead back.
            if (mState == State.Login) {
                setState(State.Recover, true);
            } else {
                setState(State.Login, true);
            }
        }
    }
}
