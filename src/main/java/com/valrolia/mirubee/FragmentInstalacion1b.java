/*
 * Checks in the background whether the phone can reach the WiBeee, after showing this install
 * step. When it can, the step moves on to FragmentInstalacion3; otherwise it shows an error and
 * stays on this step. The reconfigure flag travels in the arguments and is passed on to the next
 * step.
 */
package com.valrolia.mirubee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;

/**
 * First step of a WiBeee installation: once the phone is on the WiBeee's own network, next checks
 * that the device answers and opens the Wi-Fi step.
 */
public class FragmentInstalacion1b extends NewMainFragment_Instal {

    public static FragmentInstalacion1b newInstance(boolean isReconfigurarWifi) {
        FragmentInstalacion1b fragment = new FragmentInstalacion1b();
        Bundle args = new Bundle();
        // The flag is stored in the arguments under this key, and it is passed on below as
        // reconfigurarWifiState.
        args.putBoolean("reconfigurarWifiState", isReconfigurarWifi);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Configuración WiBeee");
        View rootView = inflater.inflate(R.layout.fragment_instalacion1b, container, false);
        TextView siguiente = (TextView) rootView.findViewById(R.id.siguiente);
        siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new check, even while one is still running.
                new CheckDevice().execute();
            }
        });
        return rootView;
    }

    private class CheckDevice extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            openLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread because the check goes over the network.
            return WifiConfigurationUtilities.getisConnectedWibee();
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            closeLoading();
            // The loading view is closed first, so if no listener is attached the check ends with
            // no further action.
            if (mListener == null) {
                return;
            }
            if (connected) {
                // The empty string and the reconfigure flag are handed to the Wi-Fi step.
                mListener.afegirFragment(FragmentInstalacion3.newInstance("", reconfigurarWifiState));
            } else {
                // Passes null as the response because there is no server answer to show.
                Utils.mostrarOneButton_Error(getActivity(), null, getResources().getString(R.string.wibeee_no_conectado));
            }
        }
    }
}
