/*
 * Switches screens by entry number: onNavigationDrawerItemSelected puts a fragment in
 * R.id.container, opens a dialog or another activity, or fills the shared ViewPager with meters or
 * appliances. Two stacks work together: pila holds entry numbers for back and close_pager, and the
 * fragment back stack holds steps pushed with afegirFragment. show() empties that back stack
 * before replacing, so a new entry drops pending steps, while afegirFragment stacks on top of the
 * current entry. show and afegirFragment hide the pager, and only the meters, appliances and
 * step-popping paths make it visible again.
 */
package com.valrolia.mirubee;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Appliance;
import com.valrolia.model.Building;
import com.valrolia.model.Device;
import com.valrolia.model.Group;

import java.util.ArrayList;
import java.util.Date;

/**
 * The main screen. Each screen is an entry number: 21 real time, 22 energy, 23 tariff, 24 solar
 * chart, 25 installation, 26 Wi-Fi coverage test, 27 Wi-Fi reconfiguration, 28 meters,
 * 29 appliances, 100 Wi-Fi test result. The menu opens each of them.
 */
public class New_Activity extends FragmentActivity implements OnFragmentInteractionListener,
        CustomAdapterViewPager_Mediador.CustomAdapterViewPager_Mediador_CustomEvent,
        CustomAdapterViewPager_Appliance.CustomAdapterViewPager_Appliance_CustomEvent {

    /**
     * Set in onCreate to the most recently created instance, for static access to it.
     */
    public static New_Activity activityF;

    /**
     * MENU_ENTRIES and MENU_TITLES are parallel arrays: index i gives both the menu item id and
     * its title, and that id is the entry number onOptionsItemSelected passes on; 100 is not in
     * the menu.
     */
    private static final int[] MENU_ENTRIES = {21, 22, 23, 24, 25, 26, 27, 28, 29};
    private static final int[] MENU_TITLES = {R.string.menu_tiempo_real, R.string.menu_energia, R.string.menu_tarifa,
            R.string.menu_solar, R.string.menu_instalacion, R.string.menu_test_cobertura, R.string.menu_reconfigurar_wifi,
            R.string.menu_medidores, R.string.menu_electrodomesticos};

    /** The entries that back returns to; the last one is the current screen unless it was not added. */
    private final ArrayList<Integer> pila = new ArrayList<>();
    /**
     * The entry last shown in the container; entries 22 and 24 return before it is set, so it
     * keeps the previous value for them.
     */
    private int actual = -1;
    private ViewPager pager;
    ArrayList<Appliance> appliances = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);
        activityF = this;
        pager = (ViewPager) findViewById(R.id.pager);
        ((MirubeeApplication) getApplication()).sendTracker("Main");
        // Starts on real time when any building has a meter, otherwise on installation, pushing
        // that first entry onto pila.
        onNavigationDrawerItemSelected(Utils.getMiruboxInstalado() ? 21 : 25, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_ENTRIES.length; i++) {
            menu.add(Menu.NONE, MENU_ENTRIES[i], i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onNavigationDrawerItemSelected(item.getItemId(), true);
        return true;
    }

    /** Back leaves a step added with afegirFragment first, then returns to the previous entry. */
    @Override
    public void onBackPressed() {
        // Steps pushed by afegirFragment are left first, one per press; only when none remain does
        // back move through pila.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            desempilarInstall();
            return;
        }
        int previous = DesampilarPantalla();
        // -1 means pila has no earlier entry, so the activity's default back runs; otherwise the
        // previous entry is shown with addToBackStack false so it is not pushed again.
        if (previous == -1) {
            super.onBackPressed();
        } else {
            onNavigationDrawerItemSelected(previous, false);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, boolean addToBackStack) {
        switch (position) {
            // Entries 22 and 24 show a dialog or start another activity and return early, so
            // actual and pila stay as they were.
            case 22:
                LineDataPoints.newInstance(0, new Date(), "d", 0, "k").show(getSupportFragmentManager(), "energy");
                return;
            case 24:
                startActivity(new Intent(this, Activity_Grafica_Barra_Solar.class));
                return;
            case 21:
                show(FragmentRealTime.newInstanceByGroup());
                break;
            case 23:
                show(Tarifa.newInstance(position));
                break;
            case 25:
                show(FragmentInstalacion0.newInstance());
                break;
            case 26:
                show(TestCobertura.newInstance(position));
                break;
            case 27:
                show(ReconfigurarWifi.newInstance(position));
                break;
            case 28:
                showMeters();
                break;
            case 29:
                showAppliances();
                break;
            case 100:
                show(TestCoberturaRespuesta.newInstance(position));
                break;
            // An unknown number changes nothing.
            default:
                return;
        }
        actual = position;
        // Only a different top is pushed: choosing real time twice leaves pila as [21], while 21
        // then 28 gives [21, 28].
        if (addToBackStack && (pila.isEmpty() || pila.get(pila.size() - 1) != position)) {
            pila.add(position);
        }
    }

    private void show(Fragment fragment) {
        // Hides any custom action-bar view a step set through AddCustomView_ActionBarInstalacion.
        getActionBar().setDisplayShowCustomEnabled(false);
        pager.setVisibility(View.GONE);
        // Popping inclusively with a null name clears every step added by afegirFragment, so a new
        // entry never keeps an old step beneath it.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        startPollingIfRealTime(fragment);
    }

    /**
     * Called right after the commit by both show and afegirFragment, so any real-time screen
     * starts polling however it was opened.
     */
    private static void startPollingIfRealTime(Fragment fragment) {
        if (fragment instanceof FragmentRealTime) {
            ((FragmentRealTime) fragment).startPolling();
        }
    }

    @Override
    public int DesampilarPantalla() {
        // Drops the top only when it is the current entry, then peeks: with pila [21, 28] and
        // actual 28 it returns 21 and leaves [21]. If the current entry was shown without being
        // pushed, the top is already the previous entry and is returned as is.
        if (!pila.isEmpty() && pila.get(pila.size() - 1) == actual) {
            pila.remove(pila.size() - 1);
        }
        return pila.isEmpty() ? -1 : pila.get(pila.size() - 1);
    }

    @Override
    public void LimpiarPilaPantalla() {
        pila.clear();
        // Also empties the fragment back stack, so the next back leaves the activity unless an
        // entry is pushed first.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public View AddCustomView_ActionBarInstalacion(int type) {
        // Sets the real-time action-bar layout and returns its view for the caller to wire up; the
        // next show() turns the custom view off again.
        getActionBar().setCustomView(R.layout.action_bar_real_time);
        getActionBar().setDisplayShowCustomEnabled(true);
        return getActionBar().getCustomView();
    }

    @Override
    public void afegirFragment(Fragment fragment) {
        pager.setVisibility(View.GONE);
        // Unlike show, this keeps the back stack and adds to it, so onBackPressed pops this step
        // before touching pila.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        startPollingIfRealTime(fragment);
    }

    @Override
    public void desempilarInstall() {
        // popBackStack is asynchronous, so the count read next still includes the entry being
        // popped: 1 means the last step is leaving.
        getSupportFragmentManager().popBackStack();
        // the first step added over a pager returns to the page it left
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && (actual == 28 || actual == 29)) {
            pager.setVisibility(View.VISIBLE);
        }
    }

    public void showSolarInstructionsScreen() {
        afegirFragment(Fragment_Web_View.newInstance(getString(R.string.url_instrucciones_solar), getString(R.string.instrucciones_solar)));
    }

    /** The user's building whose id is buildingSelected, else the first. */
    private Building getBuilding() {
        // Returns null only when the user has no buildings; LoadAppliances then loads an empty
        // list.
        ArrayList<Building> buildings = SingletonMirubee.getInstance().userData().getBuildings();
        for (Building building : buildings) {
            if (building.getId() == SingletonMirubee.getInstance().buildingSelected) {
                return building;
            }
        }
        return buildings.isEmpty() ? null : buildings.get(0);
    }

    private void showMeters() {
        // An empty MainFragment clears the screen that was in the container before the pager is
        // shown.
        show(new MainFragment());
        ArrayList<Device> devices = new ArrayList<>();
        // The meters of all the user's buildings become pages, in building order, not only those
        // of the selected building.
        for (Building building : SingletonMirubee.getInstance().userData().getBuildings()) {
            devices.addAll(building.meters);
        }
        CustomAdapterViewPager_Mediador adapter = new CustomAdapterViewPager_Mediador(this, getFragmentManager());
        adapter.addAll(devices.toArray(new Device[0]));
        adapter.setCustomEventListener(this);
        pager.setAdapter(adapter);
        pager.setVisibility(View.VISIBLE);
    }

    private void showAppliances() {
        show(new MainFragment());
        // The pager is filled when the load finishes; until then only the empty container shows.
        new LoadAppliances(true).execute();
    }

    /** Loads the appliances of the user's building; showPager then shows them in the pager. */
    private class LoadAppliances extends AsyncTask<Void, Integer, ArrayList<Appliance>> {
        private final boolean showPager;
        /**
         * The building is chosen on the main thread when the task is created, before
         * doInBackground runs.
         */
        private final Building building = getBuilding();

        LoadAppliances(boolean showPager) {
            this.showPager = showPager;
        }

        @Override
        protected ArrayList<Appliance> doInBackground(Void... params) {
            return building == null ? new ArrayList<Appliance>() : DeviceController.getAppliances(building.getId());
        }

        @Override
        protected void onPostExecute(ArrayList<Appliance> result) {
            // appliances is replaced even when showPager is false, so close_and_updateview
            // refreshes the list without showing the pager.
            appliances = result;
            if (showPager) {
                CustomAdapterViewPager_Appliance adapter = new CustomAdapterViewPager_Appliance(New_Activity.this, getFragmentManager());
                adapter.addAll(appliances.toArray(new Appliance[0]));
                adapter.setCustomEventListener(New_Activity.this);
                pager.setAdapter(adapter);
                pager.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void GO_Left() {
        // The arrows are hidden on the first and last page, and ViewPager clamps an out-of-range
        // index, so no page before the first or after the last is requested.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    public void GO_Right() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    public void close_pager() {
        // Hides the pager and goes back one entry in pila without pushing; with no earlier entry,
        // the empty container stays.
        pager.setVisibility(View.GONE);
        int previous = DesampilarPantalla();
        if (previous != -1) {
            onNavigationDrawerItemSelected(previous, false);
        }
    }

    @Override
    public void close_and_updateview() {
        close_pager();
        // Reloads the appliances in the background after closing, without reopening the pager.
        new LoadAppliances(false).execute();
    }

    @Override
    public String getGroup(String groupId) {
        // Compares the string form of each group id; an id that matches no group gives an empty
        // name.
        for (Group group : SingletonMirubee.getInstance().userData().getGroups()) {
            if (group.getGroupID_String().equals(groupId)) {
                return group.name;
            }
        }
        return "";
    }
}
