/*
 * Runs Robolectric tests that drive LoginActivity. Each test resets state with
 * Screens.freshProcess, builds the activity and waits for its progress indicator to clear. The
 * helpers fill the two TextEntryBlocks, press the main button, and return the activity that was
 * started, or null when an alert appeared instead. The tests cover missing fields, a username that
 * is already taken, and a wrong password, and they check that success opens MessagesActivity with
 * the expected current Parse user.
 */
package com.evdara.vexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evdara.vexo.login.LoginActivity;
import com.evdara.vexo.login.TextEntryBlock;
import com.evdara.vexo.messages.MessagesActivity;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Creating an account and logging in, through the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private LoginActivity mLogin;

    @Before
    public void setUp() throws Exception {
        Screens.freshProcess();
        mLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits for the screen's startup work to finish, so the first press lands on an idle
        // screen.
        Screens.waitUntil(() -> !Screens.progressShowing());
    }

    private void fill(int blockId, String top, String bottom) {
        TextEntryBlock block = mLogin.findViewById(blockId);
        block.topText().setText(top);
        block.bottomText().setText(bottom);
    }

    /** Presses the main button and waits for the answer: an alert, or the inbox opening. */
    private Intent press() {
        mLogin.findViewById(R.id.loginButton).performClick();
        // The wait ends on whichever comes first: the progress indicator clearing (an alert was
        // shown) or the activity finishing (it moved on to the inbox).
        Screens.waitUntil(() -> !Screens.progressShowing() || mLogin.isFinishing());
        // getNextStartedActivity removes the record it returns, so each press sees only activities
        // started since the previous press.
        return shadowOf(mLogin).getNextStartedActivity();
    }

    private void create(String username, String email) {
        // Block 1 takes the username and the password. The password is always "secret", which the
        // login test relies on.
        fill(R.id.block1, username, "secret");
        fill(R.id.block2, email, "2025550123");
    }

    @Test
    public void createAccountChecksFieldsAndTakenNames() {
        String name = Screens.uniqueName("maker");
        // Pressed before filling, so the main button then creates an account, as the create_fields
        // and create_error alerts below expect.
        mLogin.findViewById(R.id.leftLoginButton).performClick();

        // An empty email leaves a required field blank, which should produce the create_fields
        // alert and start nothing.
        create(name, "");
        press();
        assertEquals(mLogin.getString(R.string.create_fields), Screens.alertMessage());
        // The phone field follows the country code selector and stays inside the block
        TextEntryBlock phone = mLogin.findViewById(R.id.block2);
        // The phone field's left edge must touch the selector's right edge exactly, and the
        // field's right edge must not pass the block's width.
        assertEquals(phone.codeSelector().getRight(), phone.bottomText().getLeft());
        assertTrue(phone.bottomText().getRight() <= phone.getWidth());

        create(name, "maker@example.com");
        Intent next = press();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());

        // After logging out, the same username with a different email must be rejected as taken:
        // no activity starts, and the alert begins with the text of create_error.
        ParseUser.logOut();
        create(name, "other@example.com");
        assertNull(press());
        // Only the prefix is compared because the text filled into the format's argument is not
        // fixed.
        assertTrue(Screens.alertMessage().toString().startsWith(prefix(R.string.create_error)));
    }

    @Test
    public void logInChecksFieldsAndPassword() {
        String name = Screens.uniqueName("member");
        // The account is created outside the screen and then logged out, so the screen has to log
        // in by itself.
        Screens.signUp(name, "member@example.com");
        ParseUser.logOut();

        // An empty password should produce the login_fields alert before any login is attempted.
        fill(R.id.block1, name, "");
        assertNull(press());
        assertEquals(mLogin.getString(R.string.login_fields), Screens.alertMessage());

        fill(R.id.block1, name, "wrong");
        assertNull(press());
        assertTrue(Screens.alertMessage().toString().startsWith(prefix(R.string.login_error)));

        fill(R.id.block1, name, "secret");
        Intent next = press();
        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    /** The text of a one-argument format before its argument. */
    private String prefix(int formatId) {
        // For a format such as "Login failed: %1$s", this returns "Login failed: ".
        return mLogin.getString(formatId).replace("%1$s", "");
    }
}
