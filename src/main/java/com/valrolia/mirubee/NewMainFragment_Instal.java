package com.valrolia.mirubee;

import android.os.AsyncTask;
import android.os.Bundle;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.controller.DeviceController;
import com.valrolia.mirubee_b.Instalacion4Recibe;

/**
 * A step of the meter installation.
 */
public class NewMainFragment_Instal extends NewMainFragment {

    protected boolean reconfigurarWifiState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reconfigurarWifiState = getArguments().getBoolean("reconfigurarWifiState");
        }
    }

    /**
     * Registers the meter with this code for the user. On success it goes on to the Wi-Fi step
     * (continueToWifi) or to the "configuration OK" screen; a code the server refuses shows the
     * error and the step stays.
     */
    protected class AssyncSaveFeed extends AsyncTask<Void, Integer, ResponseServices> {

        private final String code;
        private final boolean continueToWifi;

        public AssyncSaveFeed(String code, boolean continueToWifi) {
            this.code = code;
            this.continueToWifi = continueToWifi;
        }

        @Override
        protected void onPreExecute() {
            openLoading();
        }

        @Override
        protected ResponseServices doInBackground(Void... params) {
            return DeviceController.registerMeter(code);
        }

        @Override
        protected void onPostExecute(ResponseServices response) {
            closeLoading();
            if (mListener == null) {
                return;
            }
            if (!response.responseOK()) {
                Utils.mostrarOneButton_Error(getActivity(), response, getResources().getString(R.string.error_registrar_medidor));
            } else if (continueToWifi) {
                mListener.afegirFragment(FragmentInstalacion3.newInstance(code, reconfigurarWifiState));
            } else {
                mListener.afegirFragment(Instalacion4Recibe.newInstance(0));
            }
        }
    }
}
