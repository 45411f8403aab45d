package com.valrolia.mirubee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.UserController;

/**
 * Logs in with a typed account, as SplashActivity's Validate does with a saved one. The
 * arguments are user, password, login type and a fourth that is not read. On 200 the account is
 * saved and the main screen opens; otherwise the error shows and the user stays.
 */
public class ValidateMail extends AsyncTask<String, Integer, ResponseServices> {

    private final Activity activity;
    private final ProgressDialog loading;

    /** context and social are not read: the activity serves as context. */
    public ValidateMail(Activity activity, Context context, ProgressDialog loading, boolean social) {
        this.activity = activity;
        this.loading = loading;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (loading != null && !loading.isShowing()) loading.show();
    }

    @Override
    protected ResponseServices doInBackground(String... arg) {
        int iLoginType = Integer.parseInt(arg[2]);
        UserController.getCountries();
        ResponseServices response = UserController.validateCredentials(arg[0], arg[1], iLoginType,
                activity.getResources().getString(R.string.language_code), CredentialsCheck.getGoogleID(activity));
        if (response.getResponseCode() == 200) {
            CredentialsCheck.savePreferences(activity, arg[0], SingletonMirubee.getInstance().tockenSession(), arg[1], iLoginType);
        }
        return response;
    }

    @Override
    protected void onPostExecute(ResponseServices response) {
        super.onPostExecute(response);
        if (loading != null && loading.isShowing()) loading.dismiss();

        if (response.getResponseCode() == 200) {
            activity.startActivity(new Intent(activity, New_Activity.class));
            activity.finish();
        } else if (response.getResponseCode() == 401) {
            Utils.mostrarOneButton_Error(activity, response, activity.getResources().getString(R.string.login_incorrecto));
        } else {
            Utils.mostrarOneButton_Error(activity, response, activity.getResources().getString(R.string.no_conexion_servidor));
        }
    }
}
