/*
 * Shows tariff advice as an expandable list of up to three sections: power adjustment, tariff
 * optimisation and consumption habits. onCreateView first fills the list with placeholder children
 * that carry no data, then starts UpdateData, which fetches the advice for the selected group on a
 * worker thread and, in onPostExecute, rebuilds the adapter from the received DataTariff.
 * IsVisible, kept by onResume and onPause, decides whether that rebuild happens, so results that
 * arrive while the fragment is paused leave the list as it was. A failed fetch leaves its text in
 * messageServer, which onPostExecute shows in an alert dialog. Two layouts hand navigation to the
 * host listener.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DataController;
import com.valrolia.customViews.CustomExpandableListAdapter_Tarifa;
import com.valrolia.model.DataTariff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tarifa extends MainFragment{

    ExpandableListView list;
    CustomExpandableListAdapter_Tarifa listAdapter = null;

    LinearLayout lyt_Go_RealTime;
    LinearLayout lyt_Go_Energy;

	ProgressDialog loading;
	
	boolean IsVisible = false;
    Resources rg;
	
	TextView tTarifa;
	ImageView iTarifa;
	String messageServer;

	/**
	 * Keeps the section number in the arguments bundle, because the framework recreates fragments
	 * through the empty constructor and restores only their arguments.
	 */
	public static Tarifa newInstance(int sectionNumber) {
		Tarifa fragment = new Tarifa();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs this public no-argument constructor to re-instantiate the fragment.
	 */
	public Tarifa() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		MirubeeApplication application = (MirubeeApplication) getActivity().getApplication();
		application.sendTracker("Tarifa");

		View rootView = inflater.inflate(R.layout.fragment_tarifa, container, false);

        list = (ExpandableListView) rootView.findViewById(R.id.list_tarifa);
        Utils.IndicatorRight(getActivity(), getResources(), list);

		tTarifa = (TextView) rootView.findViewById(R.id.txt_tarifa);
		iTarifa = (ImageView) rootView.findViewById(R.id.img_tarifa);
		
		// Puts this screen's label and icon in their selected look: white text and the
		// menu_tarifa_on drawable.
		tTarifa.setTextColor(Color.parseColor("#ffffff"));
		iTarifa.setImageDrawable(getResources().getDrawable(R.drawable.menu_tarifa_on));

        lyt_Go_Energy = (LinearLayout) rootView.findViewById(R.id.layout_energy);
        lyt_Go_Energy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes drawer item 22 to the host listener, with true as the second argument,
                // the same position TestCobertura uses for its back-stack flag.
                mListener.onNavigationDrawerItemSelected(22, true);
            }
        });

        lyt_Go_RealTime = (LinearLayout) rootView.findViewById(R.id.layout_real_time);
        lyt_Go_RealTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNavigationDrawerItemSelected(21, true);
            }
        });
        // Stored in a field because UpdateData reads strings through rg from its worker thread.
        this.rg = this.getResources();

        // Placeholder content: three groups with ids 0 to 2, each paired with a data-less child
        // built as (0, 0); only the third group passes true as its flag.
        List<ModelTarifaGroup> GroupList = new ArrayList<ModelTarifaGroup>();
        HashMap<Integer, ModelTarifaChild> ChildList = new HashMap<Integer, ModelTarifaChild>();
        ModelTarifaChild child;
        ModelTarifaGroup groupItem;


        groupItem = new ModelTarifaGroup(0, rg.getString(R.string.ajusta_tu_potencia), false);
        GroupList.add(groupItem);
        child = new ModelTarifaChild(0, 0);
		ChildList.put(0, child);

        groupItem = new ModelTarifaGroup(1, rg.getString(R.string.optimiza_tu_tarifa), false);
        GroupList.add(groupItem);
        child = new ModelTarifaChild(0, 0);
        ChildList.put(1, child);

        groupItem = new ModelTarifaGroup(2, rg.getString(R.string.habitos_consumo), true);
        GroupList.add(groupItem);
        child = new ModelTarifaChild(0, 0);
		ChildList.put(2, child);

        // The adapter finds each group's child through the map, so the map keys must equal the
        // group ids.
        listAdapter = new CustomExpandableListAdapter_Tarifa(this.getActivity(), GroupList, ChildList);
        list.setAdapter(listAdapter);

		// Cancelable, so the user can close the spinner; the task keeps running and its result is
		// still applied.
		loading = new ProgressDialog(this.getActivity());
		loading.setCancelable(true);
		loading.setIndeterminate(true);
		loading.setMessage(this.getResources().getString(R.string.loading));
	
		// Runs each time the view is created, so returning to this fragment fetches the advice
		// again.
		new UpdateData().execute();
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IsVisible = true;
	}

	@Override
	public void onPause() {
		IsVisible = false;
		super.onPause();
	}
	
	/**
	 * Carries the fetch outcome to onPostExecute in two fields: dataTarifa is set only on a
	 * successful response, and messageServer is filled only on failure.
	 */
	private class UpdateData extends AsyncTask<Void, Integer, Void> {
		
		private DataTariff dataTarifa;
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();

			// Skips show when the dialog is already up, for example from an earlier task still
			// running.
			if (!loading.isShowing()) loading.show();
	    }


	   @Override
	    protected Void doInBackground(Void... params) {
            // Reset on every run so that an earlier failure's text does not raise the alert again.
            messageServer ="";
            ResponseServices response = DataController.getTariffAdvice(SingletonMirubee.getInstance().getGroupSelected());
            if (response.responseOK() && response.getResponseMessage() != null) {
                dataTarifa = new DataTariff();
                dataTarifa.setJSON(response.getResponseMessage());
            } else {
                // Prefers the server's own "message" field, and falls back to the generic
                // no-connection string when the body is missing or lacks that field.
                messageServer = response.getResponseMessage() != null && response.getResponseMessage().has("message")
                        ? response.getResponseMessage().optString("message") : rg.getString(R.string.no_conexion_servidor);
            }
	    return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	   	 	super.onPostExecute(result);
	   	 
	   	 	// Dismissed whether or not the fragment is visible, so the spinner does not outlive
	   	 	// the task.
	   	 	if (loading != null && loading.isShowing()) loading.dismiss();

	   	 	if (IsVisible) {
                if(dataTarifa != null){

                    List<ModelTarifaGroup> GroupList = new ArrayList<ModelTarifaGroup>();
					HashMap<Integer, ModelTarifaChild> ChildList = new HashMap<Integer, ModelTarifaChild>();
					ModelTarifaChild child;
					ModelTarifaGroup groupItem;
                    // Numbers the groups one after another, so ids and map keys stay contiguous
                    // when the optional group is skipped: without it, power is 0 and habits is 1
                    // instead of 2.
                    int iCont = 0;

					groupItem = new ModelTarifaGroup(iCont, rg.getString(R.string.ajusta_tu_potencia), false);
					GroupList.add(groupItem);
					child = new ModelTarifaChild(iCont, 0, dataTarifa.getPower());
					ChildList.put(iCont, child);
                    iCont++;

                    // The optimisation group is added only when the third tip message differs,
                    // ignoring case, from the literal "Message not available".
                    if(!dataTarifa.getTariffTip().getMessage_3().equalsIgnoreCase("Message not available")){
                        groupItem = new ModelTarifaGroup(iCont, rg.getString(R.string.optimiza_tu_tarifa), false);
                        GroupList.add(groupItem);
                        child = new ModelTarifaChild(iCont, 0, dataTarifa.getTariffTip());
                        ChildList.put(iCont, child);
                        iCont++;
                    }

					groupItem = new ModelTarifaGroup(iCont, rg.getString(R.string.habitos_consumo), true);
					GroupList.add(groupItem);
					child = new ModelTarifaChild(iCont, 0, dataTarifa.getDistribution());
					ChildList.put(iCont, child);

					// Replaces the placeholder adapter with a new one rather than updating the
					// existing one.
					listAdapter = new CustomExpandableListAdapter_Tarifa(getActivity(), GroupList, ChildList);
					list.setAdapter(listAdapter);
				}
            }

	   	 	// This check sits outside the IsVisible block, so it runs whatever the visibility.
	   	 	if(!messageServer.equals("")){
	   	 		new AlertDialog.Builder(getActivity())
	   	 		.setTitle(getResources().getString(R.string.aviso))
	   	 		.setMessage(messageServer)
	   	 		.setCancelable(false)
	   	 		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	   	 			// The only way to close the dialog, because setCancelable(false) turns off
	   	 			// back and outside taps.
	   	 			public void onClick(DialogInterface dialog, int whichButton) {
	   	 			}
	   	 		}).show();
	   	 	}
	    }
	}
}
