/*
 * Scans, on a background task, the Wi-Fi networks the meter reports and fills the spinner with
 * them. On the configure tap, a second task sends the selected network and the typed password to
 * the meter. Both tasks open the inherited loading dialog in onPreExecute and close it in
 * onPostExecute. A successful configure then branches on the singleton's device type: a WiBeee
 * goes through the inherited AssyncSaveFeed with its MAC and continueToWifi false, and anything
 * else goes straight to Instalacion4Recibe. The scan starts from onCreateView, so it runs again
 * each time the view is rebuilt.
 */
package com.valrolia.mirubee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee_b.Instalacion4Recibe;
import com.valrolia.model.WifiInformation;

import java.util.ArrayList;

/**
 * The Wi-Fi step: lists the networks the meter sees, strongest first, and with the chosen one and
 * its password configures the meter. A WiBeee is then registered for the user by its MAC.
 */
public class FragmentInstalacion3 extends NewMainFragment_Instal {

    private Spinner spinner_redes;
    private EditText password_wifi;

    /** The code was registered by the step before; this step does not read it. */
    public static FragmentInstalacion3 newInstance(String code, boolean isReconfigurarWifi) {
        FragmentInstalacion3 fragment = new FragmentInstalacion3();
        Bundle args = new Bundle();
        // Only the reconfiguration flag goes into the arguments; NewMainFragment_Instal.onCreate
        // reads it back under this same key, so the two strings must match.
        args.putBoolean("reconfigurarWifiState", isReconfigurarWifi);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Configuración Wifi");
        View rootView = inflater.inflate(R.layout.fragment_instalacion3, container, false);
        spinner_redes = (Spinner) rootView.findViewById(R.id.spinner_redes);
        password_wifi = (EditText) rootView.findViewById(R.id.password_wifi);
        TextView configurar = (TextView) rootView.findViewById(R.id.configurar);
        configurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiInformation network = (WifiInformation) spinner_redes.getSelectedItem();
                // getSelectedItem is null while the scan has not filled the spinner or found
                // nothing, and the tap then does nothing.
                if (network != null) {
                    new Configure(network, password_wifi.getText().toString()).execute();
                }
            }
        });
        new Scan().execute();
        return rootView;
    }

    private class Scan extends AsyncTask<Void, Integer, ArrayList<WifiInformation>> {
        @Override
        protected void onPreExecute() {
            openLoading();
        }

        @Override
        protected ArrayList<WifiInformation> doInBackground(Void... params) {
            return new WifiConfigurationUtilities().getWifisConfigurationInformation();
        }

        @Override
        protected void onPostExecute(ArrayList<WifiInformation> networks) {
            closeLoading();
            // The task can outlive the screen, and getResources needs an attached fragment, so
            // with no activity the result is dropped.
            if (getActivity() == null) {
                return;
            }
            // A null list and an empty list are treated like a meter that does not answer, and the
            // spinner keeps whatever adapter it had.
            if (networks == null || networks.isEmpty()) {
                Utils.mostrarOneButton_Error(getActivity(), null, getResources().getString(R.string.error_dispositivo_no_responde));
                return;
            }
            // ArrayAdapter shows each WifiInformation by its toString, so that is the row text.
            spinner_redes.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, networks));
        }
    }

    private class Configure extends AsyncTask<Void, Integer, Boolean> {
        private final WifiInformation network;
        private final String password;

        Configure(WifiInformation network, String password) {
            this.network = network;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            openLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // SSID, channel and security type all come from the scanned entry, so the meter is
            // told the network as it reported it; only the password is typed.
            return WifiConfigurationUtilities.setWifiConfiguration(network.getSSID(), password, network.getChannel(), network.getSecurityType(), true);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            closeLoading();
            // mListener is cleared in onDetach, so null here means the screen left while the task
            // ran, and nothing is navigated.
            if (mListener == null) {
                return;
            }
            // A false result shows the same "device does not answer" error as an empty scan, and
            // the step stays.
            if (!ok) {
                Utils.mostrarOneButton_Error(getActivity(), null, getResources().getString(R.string.error_dispositivo_no_responde));
            } else if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
                // AssyncSaveFeed registers the MAC and, with continueToWifi false, moves on to
                // Instalacion4Recibe itself, so on success both branches end on the same screen.
                new AssyncSaveFeed(SingletonMirubee.getInstance().getDeviceMacWiBeee(), false).execute();
            } else {
                mListener.afegirFragment(Instalacion4Recibe.newInstance(0));
            }
        }
    }
}
