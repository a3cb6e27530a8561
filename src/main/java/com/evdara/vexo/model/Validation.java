/*
 * Holds static checks for the account fields. Each returns false instead of throwing: the name and
 * email checks treat null as invalid, and the phone check parses the number with libphonenumber
 * using the current user's country as the default region.
 */
package com.evdara.vexo.model;

import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Checks for the account fields the settings screen edits.
 */
public final class Validation {

    public static boolean isValidName(String name) {
        // Whitespace-only input such as "   " fails, because trimming leaves a length of 0.
        return name != null && name.trim().length() > 0;
    }

    public static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Parsed in the current user's country, as friend discovery does. User keeps the preferences
     * of the first Context it was given, so no Context is needed here once the screen has read the
     * country.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String countryCode = SharedModel.sharedModel().currentUser().countryAbbreviation(null);
        try {
            return phoneUtil.isValidNumber(phoneUtil.parse(phoneNumber, countryCode));
        } catch (NumberParseException e) {
            // Text that libphonenumber cannot parse at all counts as invalid rather than raising
            // an error to the screen.
            return false;
        }
    }
}
