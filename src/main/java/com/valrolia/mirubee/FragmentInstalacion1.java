/*
 * Shows a setup screen where a code is placed in txtResultQR by ActualizarCodigoQR, and the next
 * button starts an AssyncSaveFeed task with that code. An empty code shows a short toast instead
 * of saving. Before saving, a temporary User is put into SingletonMirubee if none is set. The
 * reconfigurarWifiState argument from newInstance is copied in onCreate into a field of the same
 * name. The scan image and scan button are hidden and their listeners do nothing.
 */
package com.valrolia.mirubee;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.User;

public class FragmentInstalacion1 extends NewMainFragment_Instal {

	static String QR_EXTRA_CHECKOUT = "QRCheckout";
	static int QRREADER_INTENTCODE = 789;
	public static String QR_EXTRA_RESULT = "QRResult";
	public static String QR_EXTRA_TYPE = "QRType";
	/**
	 * Bound to the looper of the thread that builds the fragment; ActualizarCodigoQR uses it to
	 * release the tone generator later.
	 */
	private Handler handler = new Handler();
	
	private TextView txtResultQR;
	private TextView btn_Siguiente,  btn_scaner_codigo;
	private ImageView imgEscanear;
	
	public static FragmentInstalacion1 newInstance(boolean isReconfigurarWifi) {
		FragmentInstalacion1 fragment = new FragmentInstalacion1();

        Bundle args = new Bundle();
        args.putBoolean("reconfigurarWifiState", isReconfigurarWifi);
        fragment.setArguments(args);

        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments, the inherited reconfigurarWifiState keeps its current value.
		if (getArguments() != null) {
			reconfigurarWifiState = getArguments().getBoolean("reconfigurarWifiState");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MirubeeApplication application = (MirubeeApplication)getActivity().getApplication();
		application.sendTracker("Configuración Mirubox V1");
		
		View rootView = inflater.inflate(R.layout.fragment_instalacion1, container, false);
		
		txtResultQR = (TextView) rootView.findViewById(R.id.txtResultQR);
		
		RelativeLayout containerPrincipal = (RelativeLayout) rootView.findViewById(R.id.container_principal);
		// The layout's container id is replaced with one from Utils.getNextIdVista, and that id is
		// kept in iContainerPrincipalID.
		iContainerPrincipalID = Utils.getNextIdVista();
		containerPrincipal.setId(iContainerPrincipalID);
		
		imgEscanear = (ImageView) rootView.findViewById(R.id.imagen_escanear);
		imgEscanear.setVisibility(View.INVISIBLE);
		imgEscanear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		btn_scaner_codigo = (TextView) rootView.findViewById(R.id.scanear_codigo);
		btn_scaner_codigo.setVisibility(View.INVISIBLE);
		btn_scaner_codigo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		btn_Siguiente = (TextView) rootView.findViewById(R.id.siguiente);
		btn_Siguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.Escriure("frag1. click");
				// Only an exactly empty string is rejected; text made of spaces passes on to
				// saveFeed.
				String sCodigo = txtResultQR.getText().toString();
				if(sCodigo.equals("")){
					Toast.makeText(getActivity(), getResources().getString(R.string.escanea_codigo_mirubox_corto), Toast.LENGTH_SHORT).show();
				}else{
					// Guarantees a temporary user exists before the save task starts.
					if(SingletonMirubee.getInstance().userTemporal() == null){
						SingletonMirubee.getInstance().userTemporal(new User());
					}
					
					saveFeed(sCodigo);
				}
				
			}
		});
		
		rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		return rootView;
	}
	
	@Override
	public boolean IsFragmentVisible(){
		return this.isVisible();
	}
	
	public void ActualizarCodigoQR(String sCodigoQR){
		// Plays a 200 ms tone on the alarm stream at volume 75 of 100 before the code is shown,
		// and releases the generator once the tone has played.
		final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_ALARM, 75);
		toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,200); 
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toneG.release();
			}
		}, 200);
		// The code is shown at once, while the tone is still playing.
		txtResultQR.setText(sCodigoQR);
	}

	/**
	 * Overridden with an empty body, so activity results delivered here are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	private void saveFeed(String sCodigo){
		// Each call starts a new AssyncSaveFeed task with the code and true.
		new AssyncSaveFeed(sCodigo, true).execute();
	}
}
