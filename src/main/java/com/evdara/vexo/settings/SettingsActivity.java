/*
 * Lets the signed-in user view and edit their full name, email, country and phone number, loading
 * each from the shared current user and writing edits back to it. A counter of loading fields
 * keeps a progress dialog up until the last load reports in. Each text field stays unfocusable
 * until its value arrives. Text watchers recolor a field green or red on every change, but saving
 * happens only when a field loses focus. Valid input is saved after a short delay; invalid input
 * raises a dialog that lets the user keep editing or restore the last saved value.
 */
package com.evdara.vexo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.User;
import com.evdara.vexo.model.Validation;
import com.evdara.vexo.shared.AlertHelper;
import com.evdara.vexo.shared.country.CountryCodeSelector;

public class SettingsActivity
    extends Activity
    implements View.OnFocusChangeListener, CountryCodeSelector.OnCodeChangeListener {

    /**
     * Static, so one main-thread handler is shared by every instance of the activity; the delayed
     * saves are posted to it and cancelled through it by runnable identity.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Number of field loads still pending. oneViewStarted and oneViewFinished must be called in
     * pairs, and the progress dialog is dismissed when the count returns to zero.
     */
    private int mViewsWaiting;
    private ProgressDialog mProgressDialog;

    /**
     * Debounce delay in milliseconds between a valid focus loss and the write to the user model.
     */
    private static final int SAVE_DELAY = 500;

    // Pointers so we can save when a user is done typing and the keyboard hides
    private EditText mNameEdit;
    private EditText mEmailEdit;
    private EditText mPhoneEdit;

    /**
     * Save tasks are created on first use and then reused, so removeCallbacks can find and cancel
     * the copy still pending.
     */
    private Runnable mNameUpdate;
    private Runnable mEmailUpdate;
    private Runnable mPhoneUpdate;

    // Saved versions of info in UI, so it can be set back in case of invalid input
    private String mSavedName;
    /**
     * These fields double as the values the delayed save tasks write when they run, so each update
     * method sets its field before posting its task.
     */
    private String mSavedEmail;
    private String mSavedPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Loaded from the app's assets by a path kept in a string resource; only the title uses
        // it.
        Typeface pandoTypeface =
                Typeface.createFromAsset(getAssets(), getResources().getString(R.string.pando_typeface));

        // First, update the title to use our custom font
        TextView header = (TextView) findViewById(R.id.settings_title);
        header.setTypeface(pandoTypeface);

        // Start the loading spinner while the user data is loaded
        String dialogMessage = getString(R.string.settings_loading);
        // The last argument makes it not cancelable, so the screen stays blocked until
        // oneViewFinished dismisses it or the activity is destroyed.
        mProgressDialog = ProgressDialog.show(this, "", dialogMessage, false);

        // Username, because it doesn't change
        TextView username = (TextView) findViewById(R.id.account_username);
        username.setText(SharedModel.sharedModel().currentUser().username());

        // Full name
        mNameEdit = (EditText) findViewById(R.id.account_full_name);
        // Color the field according to whether the input is valid
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkName();
            }
        });
        // Losing focus on this field triggers validation and the delayed save in onFocusChange.
        mNameEdit.setOnFocusChangeListener(this);
        // Set focusable to false until the data is loaded
        mNameEdit.setFocusable(false);

        // Counted before the request so a slow callback keeps the count above zero. If neither the
        // name nor the email callback has returned by the end of onCreate, the count is 2 after
        // the phone field finishes, and the second callback to return brings it to 0.
        oneViewStarted();
        SharedModel.sharedModel().currentUser().fullName(new User.DataCallback<String>() {
            @Override
            public void done(String data) {
                // setText fires the watcher, so the loaded value is colored at once.
                mNameEdit.setText(data);
                // Recorded as the restore point before the user can edit.
                mSavedName = data;
                // Enabling focus in touch mode also makes the field focusable again, undoing the
                // setFocusable(false) made while loading.
                mNameEdit.setFocusableInTouchMode(true);
                oneViewFinished();
            }
        });

        // Email Address
        mEmailEdit = (EditText) findViewById(R.id.account_email);
        mEmailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEmail();
            }
        });
        mEmailEdit.setOnFocusChangeListener(this);
        // Set focusable to false until the data is loaded
        mEmailEdit.setFocusable(false);

        // Same pattern as the name: counted, filled in the callback, then unlocked.
        oneViewStarted();
        SharedModel.sharedModel().currentUser().email(new User.DataCallback<String>() {
            @Override
            public void done(String data) {
                mEmailEdit.setText(data);
                mSavedEmail = data;
                mEmailEdit.setFocusableInTouchMode(true);
                oneViewFinished();
            }
        });

        // Phone Number
        final CountryCodeSelector countryCode =
                (CountryCodeSelector) findViewById(R.id.account_country_code);
        // Country changes are saved at once through onCodeChange, with no debounce or validation.
        countryCode.setOnCodeChangeListener(this);
        // Disable while loading
        countryCode.setEnabled(false);

        // The country and phone values are read synchronously, so their start and finish calls run
        // back to back and never hold the dialog open on their own.
        oneViewStarted();
        String abbv = SharedModel.sharedModel().currentUser().countryAbbreviation(this);
        countryCode.setCountryAbbreviation(abbv);

        countryCode.setEnabled(true);
        oneViewFinished();

        mPhoneEdit = (EditText) findViewById(R.id.account_phone_number);
        mPhoneEdit.setOnFocusChangeListener(this);
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkPhoneNumber();
            }
        });
        // Set focusable to false until the data is loaded
        mPhoneEdit.setFocusable(false);

        oneViewStarted();
        String phoneData = SharedModel.sharedModel().currentUser().phoneNumber(this);
        // A missing phone number becomes an empty string, so neither the field nor mSavedPhone
        // starts out null.
        if (phoneData == null) {
            phoneData = "";
        }
        mPhoneEdit.setText(phoneData);
        mSavedPhone = phoneData;
        mPhoneEdit.setFocusableInTouchMode(true);
        oneViewFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Fields may still be loading; their callbacks then find the dialog already dismissed.
        mProgressDialog.dismiss();
    }

    // UI Hooks

    public void encryptionButtonClicked(View view) {
        // Opens the encryption settings screen on top of this one.
        Intent intent = new Intent(this, EncryptionActivity.class);
        startActivity(intent);
    }

    // UI Listeners

    private void checkPhoneNumber() {
        // Runs on every edit, so the background follows validity keystroke by keystroke; saving is
        // decided separately on focus loss.
        if (Validation.isValidPhoneNumber(phoneUI())) {
            mPhoneEdit.setBackgroundColor(colorFromResource(R.color.green));
        } else {
            mPhoneEdit.setBackgroundColor(colorFromResource(R.color.red));
        }
    }

    private void checkEmail() {
        if (Validation.isValidEmailAddress(emailUI())) {
            mEmailEdit.setBackgroundColor(colorFromResource(R.color.green));
        } else {
            mEmailEdit.setBackgroundColor(colorFromResource(R.color.red));
        }
    }

    private void checkName() {
        if (Validation.isValidName(fullNameUI())) {
            mNameEdit.setBackgroundColor(colorFromResource(R.color.green));
        } else {
            mNameEdit.setBackgroundColor(colorFromResource(R.color.red));
        }
    }

    /**
     * Debounces phone saves by cancelling any pending save and posting a new one. Two valid focus
     * losses 300 ms apart produce a single write, 500 ms after the second, carrying the second
     * value.
     */
    private void updatePhoneNumber() {
        if (mPhoneUpdate == null) {
            mPhoneUpdate = new Runnable() {
                @Override
                public void run() {
                    // Saves the valid value kept when the save was scheduled, not whatever the
                    // field holds after the delay.
                    SharedModel.sharedModel().currentUser().setPhoneNumber(SettingsActivity.this, mSavedPhone);
                }
            };
        } else {
            mMainHandler.removeCallbacks(mPhoneUpdate);
        }
        // The value the save writes, and the one to restore if later input is rejected.
        mSavedPhone = phoneUI();
        mMainHandler.postDelayed(mPhoneUpdate, SAVE_DELAY);
    }

    /**
     * Same cancel-then-repost debounce as updatePhoneNumber, applied to the email.
     */
    private void updateEmail() {
        if (mEmailUpdate == null) {
            mEmailUpdate = new Runnable() {
                @Override
                public void run() {
                    // Reads mSavedEmail when the task runs, not when it was posted.
                    SharedModel.sharedModel().currentUser().setEmail(mSavedEmail);
                }
            };
        } else {
            mMainHandler.removeCallbacks(mEmailUpdate);
        }
        mSavedEmail = emailUI();
        mMainHandler.postDelayed(mEmailUpdate, SAVE_DELAY);
    }

    /**
     * Same debounce for the full name.
     */
    private void updateName() {
        if (mNameUpdate == null) {
            mNameUpdate = new Runnable() {
                @Override
                public void run() {
                    SharedModel.sharedModel().currentUser().setFullName(mSavedName);
                }
            };
        } else {
            mMainHandler.removeCallbacks(mNameUpdate);
        }
        mSavedName = fullNameUI();
        mMainHandler.postDelayed(mNameUpdate, SAVE_DELAY);
    }

    // Getters

    private String fullNameUI() {
        return mNameEdit.getText().toString();
    }

    private String phoneUI() {
        return mPhoneEdit.getText().toString();
    }

    private String emailUI() {
        return mEmailEdit.getText().toString();
    }

    // Helpers

    private int colorFromResource(int resid) {
        // Resolves a color resource id to a packed ARGB int for setBackgroundColor.
        return getResources().getColor(resid);
    }

    // Alerts

    private void nameWarning() {
        // Shown when the name fails validation on focus loss. Button index 0 is the first label in
        // the array.
        AlertHelper.promptWithMessage(this,
            R.string.full_name_invalid_message,
            new int[] { R.string.input_invalid_continue, R.string.input_invalid_saved },
            new AlertHelper.AlertCallback() {
                @Override
                public void done(AlertDialog dialog, int buttonIndex) {
                    // Any other index restores the saved value, and setText then re-runs the
                    // watcher so the field is recolored.
                    if (buttonIndex == 0) {
                        // If user wants to continue, let them
                        mNameEdit.requestFocus();
                    } else {
                        // Otherwise, reset the value in the field
                        mNameEdit.setText(mSavedName);
                    }
                }
            });
    }

    /**
     * Same two-choice prompt as nameWarning, for the email field.
     */
    private void emailWarning() {
        AlertHelper.promptWithMessage(this,
            R.string.email_invalid_message,
            new int[] { R.string.input_invalid_continue, R.string.input_invalid_saved },
            new AlertHelper.AlertCallback() {
                @Override
                public void done(AlertDialog dialog, int buttonIndex) {
                    if (buttonIndex == 0) {
                        // If user wants to continue, let them
                        mEmailEdit.requestFocus();
                    } else {
                        // Otherwise, reset the value in the field
                        mEmailEdit.setText(mSavedEmail);
                    }
                }
            });
    }

    /**
     * Same two-choice prompt, for the phone field.
     */
    private void phoneWarning() {
        AlertHelper.promptWithMessage(this,
            R.string.phone_invalid_message,
            new int[] { R.string.input_invalid_continue, R.string.input_invalid_saved },
            new AlertHelper.AlertCallback() {
                @Override
                public void done(AlertDialog dialog, int buttonIndex) {
                    if (buttonIndex == 0) {
                        // If user wants to continue, let them
                        mPhoneEdit.requestFocus();
                    } else {
                        // Otherwise, reset the value in the field
                        mPhoneEdit.setText(mSavedPhone);
                    }
                }
            });
    }

    // Loading stuff

    private void oneViewStarted() {
        // Must be called before the matching load begins, so its oneViewFinished never sees a zero
        // count.
        mViewsWaiting++;
    }

    private void oneViewFinished() {
        // These checks run only when Java assertions are enabled.
        assert mViewsWaiting > 0 : "No views waiting";
        assert mProgressDialog != null : "No progress dialog shown";
        mViewsWaiting--;
        if (mViewsWaiting == 0) {
            mProgressDialog.dismiss();
        }
    }

    // Listener

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Update on focus loss
        if (!hasFocus) {
            // If it's the name that lost focus
            if (v == mNameEdit) {
                // Only focus loss matters here. The field's current text is validated and either
                // saved after the delay or answered with a warning dialog; the view is matched by
                // identity.
                String newName = fullNameUI();
                if (Validation.isValidName(newName)) {
                    updateName();
                } else {
                    nameWarning();
                }
            } else if (v == mEmailEdit) {
                String newEmail = emailUI();
                if (Validation.isValidEmailAddress(newEmail)) {
                    updateEmail();
                } else {
                    emailWarning();
                }
            } else if (v == mPhoneEdit) {
                String newPhone = phoneUI();
                if (Validation.isValidPhoneNumber(newPhone)) {
                    updatePhoneNumber();
                } else {
                    phoneWarning();
                }
            } else {
                // Only the three edit fields register this activity as their focus listener, so
                // reaching this branch is unexpected.
                assert false : "Received focus change from view not being watched";
            }
        }
    }

    @Override
    public void onCodeChange(CountryCodeSelector countryCodeSelector, String countryAbbreviation) {
        // Saved immediately on each selection, with the activity passed along as context.
        SharedModel.sharedModel().currentUser().setCountryAbbreviation(this, countryAbbreviation);
    }
}
