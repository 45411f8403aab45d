/*
 * Lets the user pick which device type to install and then opens the matching setup fragment.
 * loadScreenInformation builds a grid from the device types held by SingletonMirubee. The one type
 * whose id is "mirubox_v1" is left out of the grid and instead makes a separate panel visible.
 * Tapping an item stores that type as the singleton's device type configuration, then pushes the
 * next fragment through mListener. The "mirubox_v2_tri" type first needs the user to confirm a
 * warning dialog. ArrDeviceType is shared by the grid adapter, the click handler and
 * continueConfiguration, so a grid position indexes straight into it.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.DeviceType;

import java.util.ArrayList;

public class FragmentInstalacion0 extends NewMainFragment_Instal {
	private GridView gridview;
	private TextView txt_abrir_manual;
	private LinearLayout mirubeeLayout;
	private RelativeLayout lyt_mirubox_v1;
	
	/**
	 * Reset to 0 each time the view is created; nextScreen sets it to 1 before it switches.
	 */
	private int currentScreen = 0;
	private ArrayList<DeviceType> ArrDeviceType;
	
	public static FragmentInstalacion0 newInstance() {
		FragmentInstalacion0 fragment = new FragmentInstalacion0();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		MirubeeApplication application = (MirubeeApplication)getActivity().getApplication();
		application.sendTracker("Selección instalación dispositivo");
		
		View rootView = inflater.inflate(R.layout.fragment_instalacion0, container, false);
		
		currentScreen = 0;
		
		// The v1 panel starts hidden, and loadScreenInformation alone can make it visible, so it
		// must be bound before that call.
		lyt_mirubox_v1 = (RelativeLayout) rootView.findViewById(R.id.lyt_mirubox_v1);
		lyt_mirubox_v1.setVisibility(View.GONE);
		
		mirubeeLayout = (LinearLayout) rootView.findViewById(R.id.mirubeeLayout);
		
		mirubeeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loop keeps the last item with the v1 id. If no item has it, nothing happens.
				// Any exception is swallowed, leaving the user on this screen.
				try {
					Utils.Escriure("INSTALL NAVEGACIO CLICK mirubeeV1TypeId");
					
					DeviceType deviceType = null;
					for(DeviceType item : SingletonMirubee.getInstance().deviceTypes){
						if (item.type_id != null && item.type_id.equals("mirubox_v1"))
							deviceType = item;
					}
					
					if (deviceType != null) {
						SingletonMirubee.getInstance().setDeviceTypeConfiguration(deviceType);
						Utils.Escriure("INSTALL NAVEGACIO CLICK mirubeeV1TypeId FragmentInstalacion1 -- ");
						// The v1 panel opens FragmentInstalacion1 directly and does not go through
						// nextScreen's isWiBeeeDevice check.
						FragmentInstalacion1 instalacion1 = FragmentInstalacion1.newInstance(false);
						mListener.afegirFragment(instalacion1);
					}
	            } catch (Exception e) {
	            }
			}
		});
		
		gridview = (GridView) rootView.findViewById(R.id.gridview);
		
		// This runs after gridview and lyt_mirubox_v1 are bound, because it uses both.
		loadScreenInformation();
		
		txt_abrir_manual = (TextView) rootView.findViewById(R.id.btnOpenManual);
		
		txt_abrir_manual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(Uri.parse("https://guide.vendor.example/installation_guide/"));
               startActivity(intent);

            }
        });
		
		// The button text is trimmed before the underline span covers its whole length.
		SpannableString content = new SpannableString(txt_abrir_manual.getText().toString().trim());
		
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        
        txt_abrir_manual.setText(content);
		
		// The empty listener makes the root clickable, so taps on blank space are consumed here
		// and not passed to views behind this fragment.
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		return rootView;
	}
	
	private void loadScreenInformation(){
		// The list is rebuilt on each call, and items with a null type_id are skipped entirely.
		// For example, types [A, v1, null] give a grid of [A] and a visible v1 panel.
		ArrDeviceType = new ArrayList<>();
		for(DeviceType item : SingletonMirubee.getInstance().deviceTypes){
			if (item.type_id != null && !item.type_id.equals("mirubox_v1")) {
				ArrDeviceType.add(item);
			} else if (item.type_id != null) {
				lyt_mirubox_v1.setVisibility(View.VISIBLE);
			}
			
		}
		Adapter_DeviceInstall adapter = new Adapter_DeviceInstall(getActivity(),getResources(), ArrDeviceType);
		
		gridview.setAdapter(adapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	Utils.Escriure("INSTALL NAVEGACIO CLICK");
		    	// Positions match ArrDeviceType because the adapter was built from that same list.
		    	DeviceType deviceType = ArrDeviceType.get(position);
		    	
		    	if (deviceType.type_id != null && deviceType.type_id.equals("mirubox_v2_tri")) {
		    		Utils.Escriure("INSTALL NAVEGACIO openFragmentMirubox_tri_aviso");
		    		openFragmentMirubox_tri_aviso(position);
		    	} else {
		    		continueConfiguration(position);
		    	}
		    }
		});
	}
	
	/**
	 * position is captured as final for the OK listener. Cancel does nothing, so the selection is
	 * dropped and the grid stays open.
	 */
	private void openFragmentMirubox_tri_aviso (final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getActivity().getResources().getString(R.string.txt_mirubox_tri_warning));
		builder.setCancelable(false);
		
		builder.setPositiveButton(android.R.string.ok, 
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	continueConfiguration(position);
		            }
		        });
		builder.setNegativeButton(android.R.string.cancel, 
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	
		            }
		        });
		
		// show() creates the dialog's views, so the message TextView can only be found and
		// restyled after this call.
		AlertDialog alert = builder.show();
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"Roboto-Regular.ttf"));
		alert.show();
	}
	
	@Override
	public boolean IsFragmentVisible() {
		return this.isVisible();
	}
	
	/**
	 * position must be a valid index into ArrDeviceType. The type stored here is the one
	 * nextScreen reads back.
	 */
	public void continueConfiguration(int position) {
		DeviceType deviceType = ArrDeviceType.get(position);
		SingletonMirubee.getInstance().setDeviceTypeConfiguration(deviceType);
		nextScreen();
	}
	
	/**
	 * Because currentScreen is set to 1 just above, the switch takes case 1. WiBeee types go to
	 * FragmentInstalacion1b and all others go to FragmentInstalacion1.
	 */
	public void nextScreen() {
		// nextScreen with screen 0 -> load screen 1
		currentScreen = 1;
		
		switch (currentScreen) {
			case 1:
				if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()){
					Utils.Escriure("INSTALL NAVEGACIO nextScreen 1 - 1b");
					FragmentInstalacion1b instalacion1 = FragmentInstalacion1b.newInstance(false);
					mListener.afegirFragment(instalacion1);
				} else {
					Utils.Escriure("INSTALL NAVEGACIO nextScreen 1 - 1normal");
					FragmentInstalacion1 instalacion1 = FragmentInstalacion1.newInstance(false);
					mListener.afegirFragment(instalacion1);
				}
				break;
			case 2:
				if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()){
					FragmentInstalacion3 instalacion3 = FragmentInstalacion3.newInstance("no es crida aki", false);
					mListener.afegirFragment(instalacion3);
				}
				break;
			case 3:
				break;
			default:
				if (mListener != null){
					mListener.desempilarInstall();
				}
				break;
		}
	}
	

}
