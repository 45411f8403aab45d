/*
 * Splash screen that decides where the user goes next. onCreate loads saved credentials and
 * selections. With no connectivity it opens LoginActivity with NoHayInternet after 500 ms; with a
 * saved user and password it starts the Validate task; otherwise it fetches countries and opens
 * LoginActivity after 500 ms. Validate checks the credentials off the UI thread except for Google
 * logins, and ExecucioOnPostExecute maps the result to the next activity. onDestroy cancels the
 * timer so that a task which has not yet run is dropped.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.Utils.MyFirebaseInstanceIDService;
import com.valrolia.controller.UserController;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	/* Control variables to store the user preferences */
	String sPreferenceUser = null;
	String sPreferencePassword = null;
	String sPreferenceLoginType = null;


	/**
	 * Set in onCreate and read by the inner Validate task, so they must be assigned before it
	 * executes.
	 */
	Context context;
	Activity activity;
	/**
	 * Created only on the two delayed branches, which is why onDestroy checks it for null.
	 */
	Timer timer;
	private ConnectionResult mConnectionResult;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		context = getApplicationContext();
		activity = this;
		
		Main.MostrarQuestionsSiHay=true;

		String[] loadInfoPreferences = CredentialsCheck
				.loadPreferences(this);
		
		SingletonMirubee.getInstance().MostrarMensajeInfoPower = CredentialsCheck.getShowInfoRealTime(this);

		// Carga el Group
		CredentialsCheck.loadGroupSelected(this);
		CredentialsCheck.loadBuildingSelected(this);

		if (!Connectivity.isConnected(this)) {

			// Runs on the Timer's own thread after 500 ms, then starts LoginActivity and finishes
			// this splash.
			TimerTask task = new TimerTask() {
				@Override
				public void run() {

					Intent myIntent = new Intent(SplashActivity.this,
							LoginActivity.class);

					// Control para el error del login.
					myIntent.putExtra("control",
							LoginActivity.Control.NoHayInternet);
					startActivity(myIntent);
					finish();
				}

			};

			// Pausa breve, para que la pantalla salga.
			timer = new Timer();
			timer.schedule(task, 500L);

		} else {

			// Load de CommonPreferences
			if ((loadInfoPreferences != null)
					&& (loadInfoPreferences.length >= 4)
					&& (loadInfoPreferences[0] != null)
					&& (loadInfoPreferences[2] != null)
					&& (!loadInfoPreferences[0].equals(""))
					&& (!loadInfoPreferences[2].equals(""))) {

				Utils.Escriure("Splash onCreate Preferences");

				sPreferenceUser = loadInfoPreferences[0];
				sPreferencePassword = loadInfoPreferences[2];
				sPreferenceLoginType = loadInfoPreferences[3];
				Integer.parseInt(sPreferenceLoginType);

				// Procedo con la realización de las comprobaciones
				// necesarias.

				Validate taskValidation = new Validate(this);
				// The order user, password, login type matches arg[0], arg[1] and arg[2] in
				// doInBackground.
				taskValidation.execute(sPreferenceUser, sPreferencePassword,
						sPreferenceLoginType);

			} else {
				TimerTask task = new TimerTask() {
					@Override
					public void run() {

						// Mostrar la géstion de paginas/interacción gráfica.
						UserController.getCountries();
						Intent myIntent = new Intent(SplashActivity.this,
								LoginActivity.class);

						startActivity(myIntent);
						finish();
					}
				};
				// Pausa breve, para que la pantalla salga.
				timer = new Timer();
				timer.schedule(task, 500L);

			}

		}

	}
	
	
	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) timer.cancel();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		

	}

	/**
	 * Called from doInBackground, so validation runs off the UI thread; only a 200 response saves
	 * the credentials, together with the session token read from the singleton after validation.
	 */
	private static ResponseServices ExecucioEnBackground(Activity activity,
			String sUser, String sPassword, int iLoginType, String sLanguageCode,String googleID) {

		ResponseServices respuesta = UserController.validateCredentials(sUser, sPassword,
				iLoginType, sLanguageCode,googleID);

		if (respuesta.getResponseCode() == 200) {

			CredentialsCheck.savePreferences(activity, sUser,SingletonMirubee.getInstance().tockenSession(),
					sPassword, iLoginType);
		}

		return respuesta;
	}

	/**
	 * Runs on the UI thread, and every outcome finishes the splash. 200 goes to New_Activity, 401
	 * returns to login as LoginIncorrect, no response (a Google login, not revalidated) as
	 * GoogleNoConecta, and anything else as NoHayConexionServidor.
	 */
	private static void ExecucioOnPostExecute(Activity activity, Context context, ResponseServices respuesta) {

	
		if (respuesta != null && respuesta.getResponseCode() == 200) {

			// The token fetch gets its own thread because this method runs on the UI thread and
			// the activity finishes right afterwards.
			new Thread( new Runnable(){

				public void run() {		
					MyFirebaseInstanceIDService.MyGetToken(context, activity);
				}
			}).start();

			if (Utils.getMiruboxInstalado()) {

				Intent myIntent = new Intent(activity,
						New_Activity.class);
				activity.startActivity(myIntent);
				activity.finish();

			} else {
				Intent myIntent = new Intent(activity,
						New_Activity.class);
				activity.startActivity(myIntent);

				activity.finish();
			}

		} else if (respuesta != null && respuesta.getResponseCode() == 401) {

			// Login/Password incorrecto.
			// Paginando de nuevo en login con el control adecuado.
			Intent myIntent = new Intent(activity, LoginActivity.class);
			myIntent.putExtra("control", LoginActivity.Control.LoginIncorrect);
			activity.startActivity(myIntent);
			activity.finish();

		} else {

			Intent myIntent = new Intent(activity, LoginActivity.class);
			myIntent.putExtra("control", respuesta == null ? LoginActivity.Control.GoogleNoConecta
					: LoginActivity.Control.NoHayConexionServidor);
			activity.startActivity(myIntent);
			activity.finish();
		}

	}

	/**
	 * Non-static so it can read the outer activity, context and resources; the constructor reads
	 * the stored Google ID on the calling thread.
	 */
	private class Validate extends AsyncTask<String, Integer, Void> {

		private ResponseServices respuesta;
		private String googleToken;

		public Validate(Activity activity){
			this.googleToken = CredentialsCheck.getGoogleID(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Utils.Escriure("Splash onPreExecute");

		}

		@Override
		protected Void doInBackground(String... arg) {

			Utils.Escriure("Splash doInBackground");

			// Procedemos a realizar la validación de los parámetros
			int iLoginType=Integer.parseInt(arg[2]);
			String sLanguageCode = getResources().getString(
					R.string.language_code);
			
			// Countries are fetched for every login type, before any validation.
			UserController.getCountries();

			// Google logins are not revalidated here
			if (iLoginType!=Constants.LoginGoogle){
				if (iLoginType==Constants.LoginFacebook){
					respuesta = ExecucioEnBackground(activity, arg[0],
							arg[1], iLoginType, sLanguageCode,googleToken);

				}

				else {

					respuesta = ExecucioEnBackground(activity, arg[0], arg[1],
							iLoginType, sLanguageCode,googleToken);
				}
			}

			// respuesta stays null when validation was skipped, and the post-execute step reads
			// that null.
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {

			super.onPostExecute(voids);

			Utils.Escriure("Splash onPostExecute");

			// Runs on the UI thread after doInBackground, passing the outer activity and context
			// fields.
			ExecucioOnPostExecute(activity, context, respuesta);
			

		}

	}

}
