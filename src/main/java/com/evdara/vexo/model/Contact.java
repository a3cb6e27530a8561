/*
 * Holds the id, username and full name of another user, built from a Parse user or restored from
 * JSON. Equality and hashing use only the user id. Sorting uses the full name, ignoring case.
 * toJSONObject and fromJSONObject use the same three keys. latestPublicKeyDataPoint reads the
 * current key value from the server rather than from stored fields.
 */
package com.evdara.vexo.model;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Contact implements Comparable<Contact>
{
	private static final String JSON_USER_ID = "userId";
	private static final String JSON_USERNAME = "userName";
	private static final String JSON_FULL_NAME = "fullName";

	private String mUserId;
	private String mUsername;
	private String mFullName;

	private Contact() {
		// Don't allow creating contacts from thin air.
	}

	/**
	 * Copies the id, username and full name once; later changes to the user are not reflected
	 * here.
	 */
	Contact(ParseUser contactUser) {
        User user = User.wrapParseUser(contactUser, true);
        mUserId = user.parseUser().getObjectId();
		mUsername = user.parseUser().getUsername();
		mFullName = user.fullName();
	}

	public boolean equals(Object other) {
		if (!(other instanceof Contact)) {
			return false;
		} else {
			Contact c = (Contact)other;
			return mUserId.equals(c.mUserId);
		}
	}

	public int hashCode() {
		return mUserId.hashCode();
	}

	static Contact fromJSONObject(JSONObject jsonObject) {
		try {
			Contact con = new Contact();
			con.mUserId = jsonObject.getString(JSON_USER_ID);
			// JSONObject.getString throws JSONException when a key is missing, so an entry with no
			// id ends in the catch block and returns null.
			if (con.mUserId == null) {
				return null;
			}
			con.mUsername = jsonObject.getString(JSON_USERNAME);
			con.mFullName = jsonObject.getString(JSON_FULL_NAME);

            User user = userWithId(con.mUserId);
            final Contact contact = con;
            // The full name read from JSON is returned at once; if the callback runs, it replaces
            // that name with the one the user object supplies.
            user.fullName(new User.DataCallback<String>() {
                @Override
                public void done(String data) {
                    contact.mFullName = data;
                }
            });

			return con;
		} catch (JSONException e) {
			Log.d("vexo","Error deserializing Contact from JSON");
		}

		return null;
	}

	JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(JSON_USER_ID, mUserId);
			jsonObject.put(JSON_USERNAME, mUsername);
			jsonObject.put(JSON_FULL_NAME, mFullName);
		} catch (JSONException e) {
			// A failed put returns null instead of a partly filled object.
			return null;
		}

		return jsonObject;
	}

	public String id() {
		return mUserId;
	}

	public String username() {
		return mUsername;
	}

	public String fullName() {
		return mFullName;
	}

    byte[] latestPublicKeyDataPoint() {
        ParseUser user = User.userForId(mUserId);
        byte[] result = null;
        try {
            // ParseUser.fetch blocks while it refreshes the user from the server, so the key value
            // is the newest one stored; any ParseException makes the method return null.
            user.fetch();
            result = user.getBytes("publicKeyDataPoint");
        } catch (ParseException e) {
            // nothing we can do
        }

        return result;
	}

    private static User userWithId(String userId) {
        return User.wrapParseUser(User.userForId(userId), false);
    }

    //////////////////////////////////////////////
	// Comparable methods
	//////////////////////////////////////////////
	@Override
	public int compareTo(Contact other)
	{
		// Contacts with the same name in different case compare as 0 even when their ids differ,
		// so this ordering does not match equals.
		return fullName().compareToIgnoreCase(other.fullName());
	}
}
