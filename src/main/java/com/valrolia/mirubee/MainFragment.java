package com.valrolia.mirubee;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the main activity's screens: mListener is the activity that hosts them.
 */
public class MainFragment extends Fragment {

    protected OnFragmentInteractionListener mListener;
    protected View goRealTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
