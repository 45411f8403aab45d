/*
 * Tracks visibility from onResume to onPause and keeps one lazily built ProgressDialog that
 * openLoading shows and closeLoading dismisses.
 */
package com.valrolia.mirubee;

import android.app.ProgressDialog;

/**
 * A screen that knows whether it is shown and has a loading indicator.
 */
public class NewMainFragment extends MainFragment {

    protected boolean IsVisible = false;
    protected int iContainerPrincipalID;
    private ProgressDialog loading;

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so the flag is already false while the pause runs.
        IsVisible = false;
        super.onPause();
    }

    public boolean IsFragmentVisible() {
        return IsVisible;
    }

    protected void openLoading() {
        // Built on first use, once an activity is attached, then reused; a second openLoading
        // while it is showing does not show it twice.
        if (loading == null) {
            loading = new ProgressDialog(getActivity());
            loading.setCancelable(true);
            loading.setIndeterminate(true);
            loading.setMessage(getResources().getString(R.string.loading));
        }
        if (!loading.isShowing()) loading.show();
    }

    protected void closeLoading() {
        if (loading != null && loading.isShowing()) loading.dismiss();
    }
}
