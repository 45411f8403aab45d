/*
 * Builds the sign-up screen. It reads an email, a password typed twice and a country, checks them,
 * and creates the account on a worker thread. The create button validates the input and goes on to
 * CrearNuevoUsuario only when the legal-conditions checkbox is ticked. CrearNuevoUsuario repeats
 * the checks, looks up the country code and hands a User to UpdateData, which calls the user
 * service off the UI thread. On success, a dialog appears whose OK button logs in with the new
 * credentials through ValidateMail. Both checkbox flags live on the fragment and are read when the
 * User is built.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.UserController;
import com.valrolia.model.User;

import java.util.Locale;
import java.util.TimeZone;

public class CrearUsuario extends Fragment {
	private static final String TAG = "MainFragment";

	/**
	 * Set by newInstance, or by onCreate from the hosting activity when the system re-creates the
	 * fragment; it is used to load checkbox images and is passed to ValidateMail.
	 */
	Context context;
	ProgressDialog loading;
	EditText logInEmail;
	EditText logInPassword;
	EditText logInRepetirPassword;
	Spinner spinner_pais;
	/**
	 * Legal-conditions checkbox state; while it is false the create button shows the legal text
	 * instead of creating the account.
	 */
	private boolean condicions_acceptades;
	/**
	 * Commercial consent as 0 or 1, toggled by CommercialCheckListener and copied into the User
	 * just before it is sent.
	 */
	Integer commercial_check_acceptades=0;
	TextView crear_cuenta;

	/**
	 * The empty Bundle is attached so getArguments returns a Bundle rather than null.
	 */
	public static CrearUsuario newInstance(Context _context) {
		CrearUsuario f = new CrearUsuario();
		f.context = _context;
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a fragment that the system re-creates has no context from newInstance
		if (context == null) context = getActivity();
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_crear_usuario, container, false);

		// Reports this screen to the application's tracker under a fixed name each time the view
		// is created.
		MirubeeApplication mirubeeApplication = (MirubeeApplication) getActivity().getApplication();
		mirubeeApplication.sendTracker("Alta usuario");

		logInEmail = (EditText) view.findViewById(R.id.logInEmail);

		// Resets on every view creation, so a re-created view starts with the conditions not
		// accepted.
		condicions_acceptades = false;

		// Captured as final so the click listener below can open the browser from this activity.
		final Activity act=this.getActivity();
		TextView text_condiciones = (TextView) view.findViewById(R.id.CondicionsLegals);
		text_condiciones.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The legal page address ends with the device language code, for example en.
				String url = "https://wapp.provider.example/legal/"+ Locale.getDefault().getLanguage();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				act.startActivity(i);
			}
		});


		spinner_pais = (Spinner) view.findViewById(R.id.spinner_pais);
		// Fills the country spinner; CrearNuevoUsuario later reads SingletonMirubee's country list
		// at the selected item id, so the spinner and that list must share the same order.
		Utils.CargarSpinnerCountry(getActivity(), spinner_pais, R.layout.my_spinner_header, true);


		logInPassword = (EditText) view.findViewById(R.id.logInPassword);
		logInRepetirPassword = (EditText) view.findViewById(R.id.logInRepetirPassword);

		// When the language resource is ar, both password fields align their text to the end.
		if (getResources().getString(R.string.settings_language).equalsIgnoreCase("ar")) {
			logInPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
			logInRepetirPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
		}


		crear_cuenta = (TextView) view.findViewById(R.id.crear_cuenta);
		crear_cuenta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String strUser = "";
				// Spaces are stripped and written back into the field, so CrearNuevoUsuario reads
				// the same space-free address later.
				if (logInEmail.getText() != null && !logInEmail.getText().toString().equals("")) {
					//obligamos a que no tenga espacios
					logInEmail.setText(logInEmail.getText().toString().replace(" ", ""));
					strUser = logInEmail.getText().toString();
				}
				String strPassword = "";
				if (logInPassword.getText() != null && !logInPassword.getText().toString().equals("")) {
					strPassword = logInPassword.getText().toString();
				}
				String repeatedPassword = "";
				if (logInRepetirPassword.getText() != null && !logInRepetirPassword.getText().toString().equals("")) {
					repeatedPassword = logInRepetirPassword.getText().toString();
				}

				// Checks run in order: an empty email or password, then mismatched passwords, then
				// the conditions flag. Only the first failure is reported.
				if (strUser.equals("") || strPassword.equals("")) {
					Toast.makeText(getActivity(), getResources().getString(R.string.entra_usuario_contraseña), Toast.LENGTH_SHORT).show();
				} else {

					if (!strPassword.equals(repeatedPassword)) {
						Toast.makeText(getActivity(), getResources().getString(R.string.contraseñas_diferentes), Toast.LENGTH_SHORT).show();
					} else {

						// Without accepted conditions, no account is created and the legal text is
						// shown instead.
						if(condicions_acceptades){
							CrearUsuario.this.CrearNuevoUsuario();
						}else{
							openCondionesLegales();
						}
					}
				}
			}
		});


		//entrar
		FrameLayout FrameLayoutRedondoLogin = (FrameLayout) view.findViewById(R.id.FrameRegister);
		// Switches to the login screen and needs the host activity to be a LoginActivity for the
		// cast to succeed.
		FrameLayoutRedondoLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).OpenLogin();
			}
		});


		//entrar_demo
		FrameLayout FrameDemo= (FrameLayout) view.findViewById(R.id.FrameDemo);
		FrameDemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs straight into a demo account with fixed credentials, skipping sign-up.
				ValidateMail tarea=new ValidateMail(getActivity(), context, loading, false);
				tarea.execute("demo@provider.example","<DEMO_PASSWORD>",Constants.LoginMail.toString(),"1");
			}
		});


		//legal conditions checkbox
		final ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
		checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				condicions_acceptades = !condicions_acceptades;
				if (condicions_acceptades)
					checkbox.setImageDrawable(Utils.MyGetDrawable(context, R.drawable.check_on));
				else
					checkbox.setImageDrawable(Utils.MyGetDrawable(context, R.drawable.check_off));
			}
		});

		//commercial consent checkbox
		final ImageView commercial_checkbox = (ImageView) view.findViewById(R.id.commercial_checkbox);
		// The commercial checkbox uses a separate listener class that writes
		// commercial_check_acceptades on this fragment.
		commercial_checkbox.setOnClickListener(new CommercialCheckListener(this, commercial_checkbox));

 		return view;
	}

	/**
	 * Shows the legal text in a modal dialog that only its OK button closes. OK does nothing else,
	 * so accepting still requires ticking the checkbox.
	 */
	private void openCondionesLegales(){


		// Construct an AlertDialog Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getActivity().getResources().getString(R.string.condiciones_legales));
		builder.setMessage(getActivity().getResources().getString(R.string.condiciones_legales_contenido));

		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog dlg = builder.show();
		// The message TextView exists only once the dialog is shown, which is why it is looked up
		// after builder.show().
		TextView messageText = (TextView) dlg.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
		dlg.show();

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
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reads the fields again and repeats the create button's empty and match checks, so calling it
	 * directly gives the same validation before the request is built.
	 */
	public void CrearNuevoUsuario(){

		String strUser = "";
		if (logInEmail.getText() != null && !logInEmail.getText().toString().equals("")) {
			strUser = logInEmail.getText().toString();
		}

		String strPassword = "";
		if (logInPassword.getText() != null && !logInPassword.getText().toString().equals("")) {
			strPassword = logInPassword.getText().toString();
		}

		String repeatedPassword = "";
		if (logInRepetirPassword.getText() != null && !logInRepetirPassword.getText().toString().equals("")) {
			repeatedPassword = logInRepetirPassword.getText().toString();
		}

		if (strUser.equals("") || strPassword.equals("")) {
			Toast.makeText(getActivity(), getResources().getString(R.string.entra_usuario_contraseña), Toast.LENGTH_SHORT).show();
		} else {

			if (!strPassword.equals(repeatedPassword)) {
				Toast.makeText(getActivity(), getResources().getString(R.string.contraseñas_diferentes), Toast.LENGTH_SHORT).show();
			} else {
				String sLanguage = getResources().getString(R.string.settings_language);
				// The spinner's selected item id is used as an index into the country list, so id
				// 3 picks the fourth country; concatenation with "" turns the code into a String.
				String sCountry=""+SingletonMirubee.getInstance().getCountryList().get((int)spinner_pais.getSelectedItemId()).getCodeCountryKey();

				CrearUsuario(strUser, strPassword,sLanguage,sCountry,Constants.LoginMail);
			}
		}
	}

	private void CrearUsuario(String sUser, String sPass, String sLanguage, String sCountry, Integer iCommercial) {
		// Sends the device's default zone id, for example Europe/Madrid.
		String sTimezone = TimeZone.getDefault().getID();

		User us = User.createNewUser(sUser, sPass,sLanguage,sCountry,iCommercial,sTimezone);
		// The commercial flag is set after the User is built, so it reflects the checkbox at the
		// moment of the request.
		us.setCommercialCheck(commercial_check_acceptades);

		UpdateData task = new UpdateData();
		task.execute(us);
	}

	/**
	 * Confirms the new account in a dialog that only OK dismisses; OK starts a login with the same
	 * email and password.
	 */
	public void showUserCreated(final Activity act, final String sUser, final String sPass){
		// Construct an AlertDialog Builder
		AlertDialog.Builder builder = new AlertDialog.Builder(act);

		builder.setTitle(act.getResources().getString(R.string.newUserOK));
		builder.setMessage(act.getResources().getString(R.string.newUserInstructions));

		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// log in with the newly created account
				ValidateMail tarea=new ValidateMail(act, context, loading, false);
				tarea.execute(sUser,sPass,Constants.LoginMail.toString(),"1");
			}
		});

		AlertDialog dlg = builder.show();
		TextView messageText = (TextView) dlg.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTypeface(Typeface.createFromAsset(act.getAssets(), "Roboto-Regular.ttf"));
		dlg.show();

	}

	//##################################################################################################################################
	//UPDATE DATA
	//##################################################################################################################################
	private class UpdateData extends AsyncTask<User, Integer, Void> { //Class A, Progress, Result

		/**
		 * These fields are written in doInBackground and read in onPostExecute on the UI thread,
		 * which AsyncTask runs only after the background work finishes.
		 */
		private ResponseServices rp;
		boolean bOk;
		String sUser;
		String sPass;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bOk = false;
		}

		@Override
		protected Void doInBackground(User... sl){
			// Only the first User passed to execute is used.
			User us=sl[0];
			sUser=us.getMail();
			sPass=us.getPwd();
			rp = UserController.createNewUser(sUser, sPass,us.getLanguage(), us.getCountry(), us.getTimezone(),us.getCommercialCheck());

			// Any response that is not OK leaves bOk false, and onPostExecute then shows rp in the
			// error dialog.
			if(rp.responseOK()){
				bOk=true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// the screen was left while the account was being created
			if (!isAdded()) return;
			if(bOk){
				showUserCreated(getActivity(), sUser, sPass);
			}else{
				//mensaje Error
				Utils.mostrarOneButton_Error(CrearUsuario.this.getActivity(), rp,
						getResources().getString(R.string.error_crear_usuario));
			}
		}
	}
}
