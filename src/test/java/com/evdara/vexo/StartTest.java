/*
 * Robolectric tests of app start. They cover the login screen when logged out and the jump to the
 * inbox when a session exists. They also cover the side buttons, which switch the screen between
 * logging in, creating an account and recovering, and connectivity reports reaching a listener.
 * setUp logs out and resets static state before each test. startLogin builds LoginActivity through
 * resume and waits for any spinner, so hints and visibility are read from a settled screen.
 */
package com.evdara.vexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;


import com.evdara.vexo.conn.Connectivity;
import com.evdara.vexo.login.LoginActivity;
import com.evdara.vexo.login.TextEntryBlock;
import com.evdara.vexo.messages.MessagesActivity;
import com.evdara.vexo.model.stickers.StickerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, the login screen modes and connectivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshProcess();
    }

    private static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.waitUntil(() -> !Screens.progressShowing());
        return login;
    }

    private static String hint(LoginActivity login, int id, boolean top) {
        TextEntryBlock block = login.findViewById(id);
        // String.valueOf turns a missing hint into "null", so a missing hint fails the comparison
        // instead of throwing.
        return String.valueOf(top ? block.topText().getHint() : block.bottomText().getHint());
    }

    @Test
    public void startShowsLoginScreenWithStickersUnpacked() {
        LoginActivity login = startLogin();

        assertEquals("Username", hint(login, R.id.block1, true));
        assertEquals("Password", hint(login, R.id.block1, false));
        assertEquals(View.GONE, login.findViewById(R.id.block2).getVisibility());
        assertEquals("Log in", ((Button) login.findViewById(R.id.loginButton)).getHint().toString());
        // Two sticker packs must be available once the screen has settled.
        assertEquals(2, StickerManager.sharedManager().stickerPacks().size());
        // No activity is started while logged out.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedSessionGoesStraightToInbox() {
        // Sign-up leaves the user logged in, so the login screen forwards at once.
        Screens.signUp(Screens.uniqueName("kept"), "kept@example.com");

        Intent next = shadowOf(startLogin()).getNextStartedActivity();

        assertEquals(MessagesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sideButtonsSwitchBetweenLoginCreateAndRecover() {
        LoginActivity login = startLogin();
        Button left = login.findViewById(R.id.leftLoginButton);
        Button right = login.findViewById(R.id.rightLoginButton);

        // The left button toggles account creation: the first press shows the second block, and
        // the second press returns to the login hints.
        left.performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.block2).getVisibility());
        assertEquals(login.getString(R.string.email_create_hint), hint(login, R.id.block2, true));

        left.performClick();
        assertEquals(login.getString(R.string.username_hint), hint(login, R.id.block1, true));

        // The right button switches to recovery, where the first block asks for an email.
        right.performClick();
        assertEquals(login.getString(R.string.email_hint), hint(login, R.id.block1, true));
        // Recover only logs: no request, no dialog
        login.findViewById(R.id.loginButton).performClick();
        assertNull(Screens.alertMessage());
    }

    @Test
    public void connectivityChangesReachTheListener() throws Exception {
        // Connectivity's static instance is cleared so this test does not reuse one made in an
        // earlier test.
        Field instance = Connectivity.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        List<Boolean> reports = new ArrayList<>();

        Connectivity.sharedConnectivity().setConnectivityChangeListener(reports::add);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first report, true, reflects the shadow's default connected network before it is
        // removed; the second, false, follows the broadcast after the active network is set to
        // null.
        Screens.waitUntil(() -> reports.size() == 2);

        assertEquals(Arrays.asList(true, false), reports);
    }
}
