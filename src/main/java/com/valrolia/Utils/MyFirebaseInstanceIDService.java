package com.valrolia.Utils;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valrolia.mirubee.CredentialsCheck;
import com.valrolia.mirubee.Utils;

public class MyFirebaseInstanceIDService {

    /**
     * Gets this install's push token and stores it, where SplashActivity reads it back.
     */
    public static void MyGetToken(Context context, Activity activity) {
        String token = FirebaseInstanceId.getInstance(context).getToken();
        Utils.Escriure("Push token: " + token);
        CredentialsCheck.savePreferencesGoogleID(activity, token);
    }
}
