/*
 * Fragment screen with one button that passes the singleton's user data to userTemporal unless the
 * configured device type reports isWiBeeeDevice. It also wires the host activity's action-bar
 * view, when one is supplied, to clear the screen stack and navigate to drawer item 21.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrolia.Singleton.SingletonMirubee;

public class ReconfigurarWifi  extends MainFragment {

	private Button buttonReconfigurar;

	
	/**
	 * Stores the position in the fragment arguments under "posicion_fragmento".
	 */
	public static ReconfigurarWifi newInstance(int position) {
		ReconfigurarWifi fragment = new ReconfigurarWifi();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		
		((MirubeeApplication) getActivity().getApplication()).sendTracker("Reconfigurar Wifi");

		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_reconfigurar_wifi,
				container, false);

		
		final Activity activity = getActivity();

		// Reset before the check so a click handler is attached only when the activity implements
		// OnFragmentInteractionListener, which keeps the cast in onClick valid.
		goRealTime = null;
		if (activity instanceof OnFragmentInteractionListener) {
			goRealTime = ((OnFragmentInteractionListener) activity)
					.AddCustomView_ActionBarInstalacion(1);

		}

		if (goRealTime != null) {
			goRealTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((OnFragmentInteractionListener) activity).LimpiarPilaPantalla();
					mListener
							.onNavigationDrawerItemSelected(
									21, false);
				}
			});

		}

		buttonReconfigurar=(Button) rootView.findViewById(R.id.button_reconfigurar_wifi);
		
		buttonReconfigurar.setOnClickListener(new View.OnClickListener(){
		

			public void onClick(View v) {
				
				// Any exception from the singleton calls is swallowed, so a failed click has no
				// visible effect.
				try {
					
					
					if (!SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()){
						SingletonMirubee.getInstance().userTemporal(SingletonMirubee.getInstance().userData());
					}
	
				} catch (Exception e) {
					
				}  
				
			}
			
		});


		return rootView;
	}
	
	

}
