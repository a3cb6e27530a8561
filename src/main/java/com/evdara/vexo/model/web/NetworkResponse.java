package com.evdara.vexo.model.web;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects a JSON object carrying a "message" string and a "data" object.
 */
public class NetworkResponse {

    private static final String RESPONSE_DATA_KEY = "data";
    private static final String RESPONSE_MESSAGE_KEY = "message";

    private String mResponseString;
    private int mResponseCode;
    private JSONObject mJSONObject;
    private JSONObject mDataObject;
    private String mMessage;

    public NetworkResponse(int responseCode, String responseString) {
        mResponseCode = responseCode;
        mResponseString = responseString;
        try {
            // Parsing stops at the first failure. If "message" is missing, the data object stays
            // null even when present, but the parsed JSON object is kept.
            mJSONObject = new JSONObject(mResponseString);
            mMessage = mJSONObject.getString(RESPONSE_MESSAGE_KEY);
            mDataObject = mJSONObject.getJSONObject(RESPONSE_DATA_KEY);
        } catch (JSONException ex) {
            // not JSON, or the message/data keys are missing
        }
    }

    /**
     * If the network response succeeded.
     * @return Whether or not the network response succeeded.
     */
    public boolean succeeded() {
        // Requires a 2xx status and a body that parsed as a JSON object. The message or data keys
        // may still be missing.
        return (200 <= mResponseCode && mResponseCode <= 299) && mJSONObject != null;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseString() {
        return mResponseString;
    }

    public JSONObject getJsonObject() {
        return mJSONObject;
    }

    /**
     * Gets the data object in the JSON object.
     * @return The data object in the JSON object.
     */
    public JSONObject getDataObject() {
        return mDataObject;
    }

    public String getMessage() {
        return mMessage;
    }
}
