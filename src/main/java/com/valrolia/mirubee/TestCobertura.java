/*
 * Entry screen of the Wi-Fi coverage test, with a test button and a back button. Testing needs an
 * active Wi-Fi connection: with one, it asks the host listener for screen 100 with the back-stack
 * flag false; without one, it reveals a failure label and stays here. Back asks the listener which
 * screen to go to.
 */
package com.valrolia.mirubee;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class TestCobertura extends MainFragment implements View.OnClickListener {

    TextView lbl_fallo_cobertura;

    Button btn_test_wifi;
    Button btn_volver;

    public static TestCobertura newInstance(int sectionNumber) {
        TestCobertura fragment = new TestCobertura();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public TestCobertura() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MirubeeApplication application = (MirubeeApplication) getActivity().getApplication();
        application.sendTracker("Cobertura wifi");

        View rootView = inflater.inflate(R.layout.fragment_test_cobertura, container, false);

        lbl_fallo_cobertura = (TextView) rootView.findViewById(R.id.fallo_cobertura);
        btn_test_wifi = (Button) rootView.findViewById(R.id.test_cobertura_testear);
        btn_volver = (Button) rootView.findViewById(R.id.test_cobertura_volver);

        // Only on API levels 21 and 22 do the buttons get the Eurosti.TTF font from assets.
        int iDevice = Build.VERSION.SDK_INT;
        if(iDevice >= Build.VERSION_CODES.LOLLIPOP && iDevice < Build.VERSION_CODES.M){
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Eurosti.TTF");
            btn_test_wifi.setTypeface(tf);
            btn_volver.setTypeface(tf);
        }

        btn_test_wifi.setOnClickListener(this);
        btn_volver.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View view) {

        // -1 means no navigation; only a Wi-Fi test that passes or the back button changes it.
        int iNavigationDrawerSelected = -1;
        boolean bAddBackStack = true;

        switch(view.getId()){
            case  R.id.test_cobertura_testear:
                if(Connectivity.isConnectedWifi(getActivity())) {
                    iNavigationDrawerSelected = 100;
                    bAddBackStack = false;
                }
                else lbl_fallo_cobertura.setVisibility(View.VISIBLE);
                break;

            case  R.id.test_cobertura_volver:
                // Uses the index returned by mListener.DesampilarPantalla(); if that is -1, no
                // navigation follows.
                iNavigationDrawerSelected = mListener.DesampilarPantalla();
                break;

            default:
                break;
        }

        // Navigates only when a target was chosen and a listener is attached.
        if (null != mListener && iNavigationDrawerSelected != -1)
            mListener.onNavigationDrawerItemSelected(iNavigationDrawerSelected, bAddBackStack);
    }
}
