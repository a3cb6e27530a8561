/*
 * Robolectric tests of the settings screen for a freshly signed-up account. They cover the values
 * shown, the validity colours, the spinner closing when the screen is torn down mid-load, and the
 * prompt or save that follows leaving an edited field. setUp resets static state, signs up a
 * unique user who stays logged in, starts SettingsActivity and waits for its progress dialog to
 * close. Each test therefore begins with the account loaded. The helpers type into fields, read
 * background colours, pick a country from the list dialog and press prompt buttons.
 */
package com.evdara.vexo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evdara.vexo.settings.SettingsActivity;
import com.evdara.vexo.shared.country.CountryInfo;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private String mUsername;
    /**
     * Fully set up through resume, with the signed-up account's data loaded by setUp.
     */
    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        Screens.freshProcess();
        mUsername = Screens.uniqueName("set");
        Screens.signUp(mUsername, "me@example.com");
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Loading the account shows a progress dialog, and until it closes the fields may still be
        // empty.
        Screens.waitUntil(() -> !Screens.progressShowing());
    }

    private EditText field(int id) {
        return mSettings.findViewById(id);
    }

    /** The field's colour after typing the text: "green", "red" or another. */
    private String colourWith(int id, String text) {
        field(id).setText(text);
        // The field's background must be a ColorDrawable, or this cast throws.
        int colour = ((ColorDrawable) field(id).getBackground()).getColor();
        // Any colour other than the two named ones comes back as ARGB hex, for example "ffffffff"
        // for opaque white, so a failed assertion shows the actual value.
        return colour == mSettings.getColor(R.color.green) ? "green"
                : colour == mSettings.getColor(R.color.red) ? "red" : Integer.toHexString(colour);
    }

    private void chooseCountry(String abbreviation) {
        // Clicking the country code opens a list dialog of CountryInfo items; it has to be the
        // latest dialog for the cast and lookup below to work.
        mSettings.findViewById(R.id.account_country_code).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter countries = dialog.getListView().getAdapter();
        // Every row whose abbreviation matches is clicked; with no match nothing is clicked and
        // the country stays as it was.
        for (int i = 0; i < countries.getCount(); i++) {
            if (((CountryInfo) countries.getItem(i)).abbreviation().equals(abbreviation)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    private void answerPrompt(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs any work the button's handler posted, before the test checks focus or text.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fieldsShowTheAccountColouredByValidity() {
        assertEquals(mUsername, ((TextView) mSettings.findViewById(R.id.account_username)).getText().toString());
        assertEquals("me@example.com", field(R.id.account_email).getText().toString());

        // Each call types fresh text, so these checks depend on one another only through the
        // chosen country.
        assertEquals("red", colourWith(R.id.account_email, "not an email"));
        assertEquals("green", colourWith(R.id.account_email, "pal@example.org"));
        assertEquals("red", colourWith(R.id.account_full_name, " "));
        assertEquals("green", colourWith(R.id.account_full_name, "Pal"));
        // The phone number is read in the chosen country
        assertEquals("green", colourWith(R.id.account_phone_number, "2025550123"));
        // After switching to GB, the same digits turn red and a number written in national format
        // turns green.
        chooseCountry("GB");
        assertEquals("red", colourWith(R.id.account_phone_number, "2025550123"));
        assertEquals("green", colourWith(R.id.account_phone_number, "020 7946 0958"));
    }

    @Test
    public void closingWhileTheAccountLoadsClosesTheSpinner() throws Exception {
        Screens.freshProcess();
        Screens.logIn(mUsername);
        // freshProcess and logIn leave no cached account data, so create() alone starts a load
        // whose spinner is still up when it is checked.
        ActivityController<SettingsActivity> loading = Robolectric.buildActivity(SettingsActivity.class).create();
        assertTrue(Screens.progressShowing());
        // Destroying the activity mid-load must dismiss the spinner it showed.
        loading.destroy();
        assertFalse(Screens.progressShowing());
        // Loading ends as before: later tests share the thread that waits for it
        EditText email = loading.get().findViewById(R.id.account_email);
        Screens.waitUntil(() -> email.getText().length() > 0);
    }

    @Test
    public void leavingAFieldSavesValidInputAndPromptsToKeepEditingOrRestoreInvalidInput() {
        EditText email = field(R.id.account_email);
        // Focus moves drive validation: the check runs when the email field loses focus to the
        // phone field.
        email.requestFocus();
        email.setText("not an email");
        field(R.id.account_phone_number).requestFocus();

        assertEquals(mSettings.getString(R.string.email_invalid_message), Screens.alertMessage());
        // The positive button keeps editing, so focus goes back to the email field.
        answerPrompt(AlertDialog.BUTTON_POSITIVE);
        assertTrue(email.hasFocus());
        field(R.id.account_phone_number).requestFocus();
        // Leaving the field again prompts again, and the negative button restores the account's
        // stored address.
        answerPrompt(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("me@example.com", email.getText().toString());

        email.requestFocus();
        email.setText("new@example.com");
        field(R.id.account_phone_number).requestFocus();
        // Advances the main looper's clock by 500 ms, so posts delayed up to that long also run
        // before the check.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Fetched after the app's calls to the server, which run in order
        AtomicReference<ParseObject> stored = new AtomicReference<>();
        // A new pointer that carries only the id makes the fetch read the backend's row instead of
        // the local current-user object.
        ParseObject.createWithoutData(ParseUser.class, ParseUser.getCurrentUser().getObjectId())
                .fetchInBackground((object, e) -> stored.set(object));
        Screens.waitUntil(() -> stored.get() != null);
        assertEquals("new@example.com", ((ParseUser) stored.get()).getEmail());
    }
}
