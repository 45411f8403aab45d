package com.valrolia.model;

import org.json.JSONObject;

/**
 * The tariff tip: a title, the advised power and the explanation, which is "Message not
 * available" when no tip applies.
 */
public class TariffTip {

    private String message_1 = "";
    private String message_2 = "";
    private String message_3 = "Message not available";

    public void setJSON(JSONObject json) {
        message_1 = json.optString("message_1");
        message_2 = json.optString("message_2");
        message_3 = json.optString("message_3", message_3);
    }

    public String getMessage_1() {
        return message_1;
    }

    public String getMessage_2() {
        return message_2;
    }

    public String getMessage_3() {
        return message_3;
    }
}
