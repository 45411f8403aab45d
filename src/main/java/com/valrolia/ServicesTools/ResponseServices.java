package com.valrolia.ServicesTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status code and body of one API call. The body is kept as a JSONObject or a JSONArray,
 * depending on what the server sent.
 */
public class ResponseServices {

    private final int responseCode;
    private JSONObject responseMessage;
    private JSONArray responseMessageArray;

    public ResponseServices(int responseCode) {
        this.responseCode = responseCode;
    }

    public ResponseServices(int responseCode, String body) {
        this(responseCode);
        try {
            String text = body == null ? "" : body.trim();
            if (text.startsWith("[")) {
                responseMessageArray = new JSONArray(text);
            } else if (text.startsWith("{")) {
                responseMessage = new JSONObject(text);
            }
        } catch (JSONException e) {
            responseMessage = null;
            responseMessageArray = null;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public boolean responseOK() {
        return responseCode >= 200 && responseCode < 300;
    }

    public JSONObject getResponseMessage() {
        return responseMessage;
    }

    public JSONArray getResponseMessageArray() {
        return responseMessageArray;
    }
}
