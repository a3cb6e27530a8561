/*
 * Robolectric checks of the People screen: searching and adding friends, refreshing, filtering,
 * blocking, and discovering friends from device contacts at start. Other users sign up one after
 * another with Screens.freshProcess between them, and the last signed-up user stays logged in.
 * rows idles the main looper before reading a list, and found looks up a Contact through
 * SharedModel. start imitates a restart with the session kept, by clearing the SharedModel
 * singleton and rerunning Application.onCreate over fake email and phone cursors.
 */
package com.evdara.vexo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evdara.vexo.model.Contact;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.people.AddFriendActivity;
import com.evdara.vexo.people.PeopleActivity;
import com.parse.ParseCloud;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The people lists, adding a friend and friend discovery at start. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshProcess();
    }

    /** Signs up the others and logs in a new user, who opens the People screen. */
    private static PeopleActivity peopleOfNewUserBesides(String... others) throws Exception {
        // Each other user is signed up and then dropped with freshProcess, so only the "me" user
        // signed up below is logged in.
        for (String other : others) {
            Screens.signUp(other, other + "@example.com");
            Screens.freshProcess();
        }
        Screens.signUp(Screens.uniqueName("me"), "me@example.com");
        return Robolectric.buildActivity(PeopleActivity.class).setup().get();
    }

    /** The text of each row the list shows. */
    private static List<String> rows(Activity activity, int listId) {
        // Runs posted main-thread work first, so adapter changes show up in the rows read below.
        shadowOf(getMainLooper()).idle();
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is either a bare TextView or a group whose first child holds the text.
            TextView text = (TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0));
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private static Contact found(String username) {
        List<Contact> found = new ArrayList<>();
        // Returns the first match; if nothing ever matches, the wait below never ends on its own.
        SharedModel.sharedModel().issueFriendQuery(username, found::addAll);
        Screens.waitUntil(() -> !found.isEmpty());
        return found.get(0);
    }

    /** A user with keys, logged out again: publishing its new key point also saves its email hash. */
    private static String userWithKeysLoggedOut(String prefix) throws Exception {
        String name = Screens.userWithKeys(prefix);
        Screens.freshProcess();
        return name;
    }

    /** Starts the app again, the session kept, with these contacts on the device. */
    private static void start(String... emails) throws Exception {
        RoboCursor emailRows = new RoboCursor();
        emailRows.setColumnNames(Arrays.asList(Email.DATA));
        emailRows.setResults(Arrays.stream(emails).map(e -> new Object[] {e + "@example.com"}).toArray(Object[][]::new));
        RoboCursor phoneRows = new RoboCursor();
        phoneRows.setColumnNames(Arrays.asList(Phone.NUMBER));
        // Always one phone row: dan's number from signup, but formatted differently, so discovery
        // must match across formats.
        phoneRows.setResults(new Object[][] {{"(201) 555-0123"}});
        ShadowContentResolver contacts = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        contacts.setCursor(Email.CONTENT_URI, emailRows);
        contacts.setCursor(Phone.CONTENT_URI, phoneRows);
        Field model = SharedModel.class.getDeclaredField("mInstance");
        model.setAccessible(true);
        // Clearing mInstance and rerunning onCreate imitates a fresh start while the login session
        // is kept.
        model.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static boolean isFriend(String username) {
        for (Contact friend : SharedModel.sharedModel().friends()) {
            if (friend.username().equals(username)) {
                return true;
            }
        }
        return false;
    }

    private static AddFriendActivity addFriendScreen(PeopleActivity people) {
        people.findViewById(R.id.add_friend_button).performClick();
        return Robolectric.buildActivity(AddFriendActivity.class, shadowOf(people).getNextStartedActivity()).setup().get();
    }

    /** Types into the add-friend search and lets the typing pause pass. */
    private static void search(AddFriendActivity add, String text, int rows) {
        ((EditText) add.findViewById(R.id.add_friend_search)).setText(text);
        // A whole second passes the typing pause; the first check in the test shows 900 ms is not
        // enough.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        Screens.waitUntil(() -> rows(add, R.id.add_friend_list).size() == rows);
    }

    @Test
    public void searchAfterATypingPauseFindsUsersByPartOfTheName() throws Exception {
        String pal = Screens.uniqueName("pal");
        AddFriendActivity add = addFriendScreen(peopleOfNewUserBesides(pal));
        String invite = add.getString(R.string.invite_cell_message);

        ((EditText) add.findViewById(R.id.add_friend_search)).setText(pal.substring(2));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        // The invite row is always listed first, and alone until the search runs.
        assertEquals(Arrays.asList(invite), rows(add, R.id.add_friend_list));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Screens.waitUntil(() -> rows(add, R.id.add_friend_list).size() == 2);
        assertEquals(Arrays.asList(invite, pal), rows(add, R.id.add_friend_list));
        // A two-character search leaves only the invite row.
        search(add, pal.substring(0, 2), 1);

        ListView list = add.findViewById(R.id.add_friend_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the invite row starts a chooser whose EXTRA_INTENT is a send of invite_message.
        Intent share = shadowOf(add).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(add.getString(R.string.invite_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void confirmedSearchResultIsAFriendUntilDeleted() throws Exception {
        String pal = Screens.uniqueName("pal");
        PeopleActivity people = peopleOfNewUserBesides(pal);
        AddFriendActivity add = addFriendScreen(people);
        search(add, pal, 2);

        ListView list = add.findViewById(R.id.add_friend_list);
        // Row 1 is the found user; the positive button of the dialog that follows confirms the
        // add.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Confirming closes the add screen and the friend appears on the People list.
        assertTrue(add.isFinishing());
        assertEquals(Arrays.asList(pal), rows(people, R.id.account_person_list));
        Screens.contextItem(people, R.id.context_delete_friend, 0);
        assertEquals(Collections.emptyList(), rows(people, R.id.account_person_list));
    }

    @Test
    public void friendsRefreshFromTheServerAndFilterLocally() throws Exception {
        String ann = Screens.uniqueName("ann"), bob = Screens.uniqueName("bob");
        PeopleActivity people = peopleOfNewUserBesides(ann, bob);
        // Another device of this user adds both
        for (String name : new String[] {ann, bob}) {
            Map<String, String> params = new HashMap<>();
            params.put("friend", found(name).id());
            ParseCloud.callFunctionInBackground("addFriend", params, (result, e) -> { });
        }
        assertEquals(Collections.emptyList(), rows(people, R.id.account_person_list));

        people.updateFriendsClicked(null);
        Screens.waitUntil(() -> !Screens.progressShowing());
        // After the refresh, the friends are listed in the order ann, bob.
        assertEquals(Arrays.asList(ann, bob), rows(people, R.id.account_person_list));

        ((EditText) people.findViewById(R.id.friend_search)).setText(bob.substring(1));
        // Filtering happens locally; bob's name without its first letter matches only bob.
        assertEquals(Arrays.asList(bob), rows(people, R.id.account_person_list));
        // The fast-scroll index follows the filter
        SectionIndexer index = (SectionIndexer) ((ListView) people.findViewById(R.id.account_person_list)).getAdapter();
        // The section index is rebuilt from the filtered rows, so only bob's initial remains.
        assertEquals(Arrays.asList("B"), Arrays.asList(index.getSections()));
    }

    @Test
    public void blockingMovesAFriendToTheBlockedListAndUnblockingRemovesTheRow() throws Exception {
        String pal = Screens.uniqueName("pal");
        PeopleActivity people = peopleOfNewUserBesides(pal);
        // Added straight through the model, so the People list shows the friend with no search.
        SharedModel.sharedModel().addFriend(found(pal));
        assertEquals(Arrays.asList(pal), rows(people, R.id.account_person_list));

        Screens.contextItem(people, R.id.context_block_friend, 0);
        // A blocked friend leaves the friends list and appears on the block list, where the add
        // button is hidden.
        assertEquals(Collections.emptyList(), rows(people, R.id.account_person_list));
        people.findViewById(R.id.block_list).performClick();
        assertEquals(Arrays.asList(pal), rows(people, R.id.account_person_list));
        assertEquals(View.GONE, people.findViewById(R.id.add_friend_button).getVisibility());

        Screens.contextItem(people, R.id.context_unblock_block, 0);
        // Unblocking removes the row from the block list.
        assertEquals(Collections.emptyList(), rows(people, R.id.account_person_list));
    }

    @Test
    public void discoveryAtStartBefriendsContactsWhoseEmailOrPhoneMatchesAndSendsEachOnce() throws Exception {
        // dan's email is no contact's; his phone hash is saved before the others' keys are made
        String dan = Screens.uniqueName("dan");
        // dan signs up with a phone number; his email matches no contact.
        Screens.signUp(dan, "dan@example.org", "201-555-0123");
        Screens.freshProcess();
        String ann = userWithKeysLoggedOut("ann"), bob = userWithKeysLoggedOut("bob"), cat = userWithKeysLoggedOut("cat");
        Screens.signUp(Screens.uniqueName("me"), "me@example.com");

        start(ann);
        // ann matches by email and dan by phone, so both become friends at this start.
        Screens.waitUntil(() -> isFriend(ann) && isFriend(dan));
        SharedModel.sharedModel().removeFriend(found(ann));
        // A start with bob's address befriends bob.
        start(bob);
        Screens.waitUntil(() -> isFriend(bob));
        // ann's address was sent at the first start and is not sent again, so she stays deleted
        start(ann, cat);
        Screens.waitUntil(() -> isFriend(cat));
        // cat is added, but ann, deleted earlier, is not added again.
        assertFalse(isFriend(ann));
    }
}
