/*
 * Shows the measured Wi-Fi signal quality as an icon and two texts. While the fragment is resumed,
 * timer t ticks once a second on the UI thread and moves through phases held in iCargado: the
 * first tick shows a progress dialog, the second dismisses it and starts an icon animation up to
 * the measured level, the third only advances the phase, and every later tick reads the signal
 * again and updates icon and text. The animation runs on its own timer, kept in animation so that
 * onPause can stop it. iCargado is reset only when the view is created, so a resume of the same
 * view goes straight to the periodic refresh.
 */
package com.valrolia.mirubee;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TestCoberturaRespuesta extends MainFragment implements View.OnClickListener {
	
	ImageView img_señal_connexion;

	TextView txtResultado;
	TextView txtCobertura;
	TextView txtExplicacion;
	
	Button btn_volver;
	
	/**
	 * Phase counter for t: 0 when the view is created, and it stops increasing once it reaches 3.
	 */
	int iCargado;
	/**
	 * Animation step, reset to 0 by each CargaInicial.
	 */
	private int iContador;

	Timer t;
	// the icon animation's timer, stopped at pause
	Timer animation;
	
	ProgressDialog loading;
	
	public static TestCoberturaRespuesta newInstance(int sectionNumber) {
		TestCoberturaRespuesta fragment = new TestCoberturaRespuesta();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_test_cobertura_respuesta, container, false);

		img_señal_connexion = (ImageView) rootView.findViewById(R.id.cualidad_señal);

		txtResultado = (TextView) rootView.findViewById(R.id.txtResultado);
		txtCobertura = (TextView) rootView.findViewById(R.id.txtCobertura);
		txtExplicacion = (TextView) rootView.findViewById(R.id.txtExplicacion);
		
		btn_volver = (Button) rootView.findViewById(R.id.test_cobertura_bien_volver);

		int iDevice = Build.VERSION.SDK_INT;
		if(iDevice >= Build.VERSION_CODES.LOLLIPOP && iDevice < Build.VERSION_CODES.M){

			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Eurosti.TTF");
			btn_volver.setTypeface(tf);
		}

        btn_volver.setOnClickListener(this);

		// Reset here and not in onResume, so only a newly created view shows the dialog and the
		// animation.
		iCargado = 0;

		loading = new ProgressDialog(getActivity());
		loading.setCancelable(true);
		loading.setIndeterminate(true);
		loading.setMessage(this.getResources().getString(R.string.validando));
	
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

	   // A new Timer on every resume, because a cancelled java.util.Timer cannot schedule tasks
	   // again.
	   t = new Timer();
	   t.scheduleAtFixedRate(
	        new TimerTask() 
	        {
	            public void run() 
	            {
	            	// TimerTask runs on the timer's own thread, so all view work is posted to the
	            	// UI thread.
	            	getActivity().runOnUiThread(new Runnable()
	                {
	                    @Override
	                    public void run() 
	                    {
	                    	if(iCargado == 0){
	                    		if (!loading.isShowing()) loading.show();
	                    		iCargado++;
	                    	} else
		                    	if(iCargado == 1){
		                    		if (loading != null && loading.isShowing()) loading.dismiss();			                    		
		                    		// Dismisses the dialog, then animates the icon up to the level
		                    		// read now.
		                    		CargaInicial(TestCoberturaRespuesta.this.updateSeñal());
		                    		iCargado++;
		                    	} else{
			                    		// At phase 2 only the counter moves, leaving a one-second
			                    		// pause; from 3 on the counter stays put and each tick
			                    		// refreshes.
			                    		if(iCargado > 2){
			                    	   		if (loading != null && loading.isShowing()) loading.dismiss();
			                    	   		int iValueSignal = updateSeñal();
			                    	   		updateSeñalImagen(iValueSignal);
			                    	   		updateSeñalTexto(iValueSignal);
			                    		} else iCargado++;
		                    	}
	                    }
	                });
	            }  
	        }, 0, 1000);
	}
	
	@Override
	public void onPause() {

		// Stops the periodic refresh and the icon animation while the screen is not in the
		// foreground. The refresh's later ticks show the signal again on resume.
		t.cancel();
		if (animation != null) animation.cancel();
		super.onPause();
	}
	
	/**
	 * Delay is 1000/level ms, so the animation takes about one second whatever the level: level 4
	 * gives 250 ms, icons 0 to 4 at 0, 250, 500, 750 and 1000 ms, then at 1250 ms the timer stops
	 * and the text appears.
	 */
	private void CargaInicial(int iValueSignal){
		
		// a signal level of 0 would otherwise divide by zero
		int iDelay = 1000/Math.max(iValueSignal, 1);
		
		iContador=0;
		
		// This timer is separate from the field t and cancels itself after the last step, or is
		// cancelled at pause.
		final Timer t = new Timer();
		animation = t;
		t.scheduleAtFixedRate(
        new TimerTask() 
        {
            public void run() 
            {
            	getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
		            	
            			// Once every step from 0 to the level has been shown, stops this timer and
            			// shows the text for the final level.
            			if(iContador>iValueSignal){
            				t.cancel();
            				updateSeñalTexto(iValueSignal);
            			} else {
		            		updateSeñalImagen(iContador);
            			}
            			
            			iContador++;
                    }
                });
            }
        }, 0, iDelay);
	}
	
	/**
	 * Level 1 or below picks the mala_cobertura texts, exactly 2 the cobertura_muy_justa texts,
	 * and 3 or more the buena_cobertura texts; both views are then made visible.
	 */
	private void updateSeñalTexto(int iValueSignal){

		if(iValueSignal<=1){
			txtCobertura.setText( getResources().getText(R.string.mala_cobertura) );
			txtExplicacion.setText( getResources().getText(R.string.necesita_repetidor_wifi) );
		}
		else if(iValueSignal==2){
			txtCobertura.setText( getResources().getText(R.string.cobertura_muy_justa) );
			txtExplicacion.setText( getResources().getText(R.string.quizas_necesita_repetidor_wifi) );
		}
		else {
			txtCobertura.setText( getResources().getText(R.string.buena_cobertura) );
			txtExplicacion.setText( getResources().getText(R.string.puedes_instalar_mirubox) );
		}
		
		txtCobertura.setVisibility(View.VISIBLE);
		txtExplicacion.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the current level from Connectivity.CalidadSeñalWifi; the icon mapping below handles 0
	 * to 5.
	 */
	private int updateSeñal(){
		return Connectivity.CalidadSeñalWifi(getActivity());
	}
	
	private void updateSeñalImagen(int iValueSignal){
				// Any level outside 0 to 5, negatives included, shows the s0 icon.
				switch(iValueSignal){
					case 0:	img_señal_connexion.setImageResource(R.drawable.icon_wifi_s0); break;
					case 1: img_señal_connexion.setImageResource(R.drawable.icon_wifi_s1); break;
					case 2:	img_señal_connexion.setImageResource(R.drawable.icon_wifi_s2); break;
					case 3:	img_señal_connexion.setImageResource(R.drawable.icon_wifi_s3); break;
					case 4:	img_señal_connexion.setImageResource(R.drawable.icon_wifi_s4); break;
					case 5:	img_señal_connexion.setImageResource(R.drawable.icon_wifi_s5); break;
					default:img_señal_connexion.setImageResource(R.drawable.icon_wifi_s0); break;
				}
	}

    @Override
    public void onClick(View view) {

        int iNavigationDrawerSelected = -1;
        boolean bAddBackStack = true;

        switch(view.getId()){
            case  R.id.test_cobertura_bien_volver:
                iNavigationDrawerSelected = mListener.DesampilarPantalla();
                // Unlike the back button in TestCobertura, this one passes false as the back-stack
                // flag.
                bAddBackStack = false;
                break;
            default:
                break;
        }

        // Navigates only when a target was chosen and a listener is attached.
        if (null != mListener && iNavigationDrawerSelected != -1)
            mListener.onNavigationDrawerItemSelected(iNavigationDrawerSelected, bAddBackStack);
    }
}
