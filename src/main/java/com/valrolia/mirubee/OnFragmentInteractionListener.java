package com.valrolia.mirubee;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * What the screens ask of the main activity. Screens are numbered as menu entries (21 real time,
 * 22 energy, 100 Wi-Fi test result, ...).
 */
public interface OnFragmentInteractionListener {

    void onNavigationDrawerItemSelected(int position, boolean addToBackStack);

    /** Pops the current entry and returns the previous one, or -1 when there is none. */
    int DesampilarPantalla();

    void LimpiarPilaPantalla();

    /** The action-bar view that leads to real time. */
    View AddCustomView_ActionBarInstalacion(int type);

    void afegirFragment(Fragment fragment);

    void desempilarInstall();
}
