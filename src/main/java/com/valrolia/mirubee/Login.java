/*
 * Login screen fragment. It inflates the login layout, wires its controls and shows an alert when
 * the host activity's intent carries a "control" failure reason. The login button sends the email,
 * with spaces removed, and the password to a ValidateMail task with a shared progress dialog. The
 * demo frame sends a fixed account down the same path, and the register frame asks the activity to
 * open account creation. Both password-reminder controls open a reset page in the browser. The
 * activity reference must be set by newInstance or onCreate before onCreateView, which uses it
 * directly.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

public class Login extends Fragment {
    private static final String TAG_FACE = "FaceLogin";
    /**
     * This is set from newInstance, or from the host activity in onCreate.
     */
    Context context;
    private LoginActivity act;
    private EditText txtUser;
    private EditText txtPassword;
    private TextView btnLogin;
    private FrameLayout FrameRegister;
    private TextView txtRecordarPassword;
    private LinearLayout frameRecordarContraseña;
    /**
     * One indeterminate dialog is built per view and handed to every ValidateMail task started
     * from it.
     */
    ProgressDialog loading;

    private ConnectionResult mConnectionResult;

    /**
     * The arguments bundle stays empty. The context and activity are passed only through fields,
     * and a fragment that the system re-creates takes them from its activity in onCreate.
     */
    public static Login newInstance(Context context, LoginActivity _act) {
        Login p = new Login();

        p.context = context;
        p.act = _act;
        Bundle args = new Bundle();
        p.setArguments(args);
        return p;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (act == null) {
            // The cast assumes that the host is a LoginActivity; any other host throws
            // ClassCastException here.
            act = (LoginActivity) getActivity();
            context = act;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        // This wires the controls through act, so act must already be set.
        InicializarControles(v, act);

        // The failure reason is read from the activity's intent extras, not from this fragment's
        // arguments. The extra is not removed, so the alert appears again each time this view is
        // re-created.
        Bundle bundle = act.getIntent().getExtras();
        if (bundle != null && bundle.get("control") != null) {
            // The extra must be a LoginActivity.Control value. A value outside the four cases
            // falls through the switch and no dialog is shown.
            LoginActivity.Control c = (LoginActivity.Control) bundle.get("control");
            switch (c) {
                case GoogleNoConecta:
                    // Each case shows a non-cancelable alert with a shared title and a
                    // case-specific message. It can only be closed with OK.
                    new AlertDialog.Builder(act)
                            .setTitle(this.getResources().getString(R.string.conexion))
                            .setMessage(this.getResources().getString(R.string.login_google_no_conecta))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // The handler is empty because the dialog closes itself when its
                                // button is pressed.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
                case FacebookNoConecta:
                    new AlertDialog.Builder(act)
                            .setTitle(Login.this.getResources().getString(R.string.conexion))
                            .setMessage(Login.this.getResources().getString(R.string.login_facebook_no_conecta))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
                case NoHayConexionServidor:
                    new AlertDialog.Builder(act)
                            .setTitle(this.getResources().getString(R.string.conexion))
                            .setMessage(this.getResources().getString(R.string.no_conexion_servidor))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
                case NoHayInternet:
                    new AlertDialog.Builder(act)
                            .setTitle(this.getResources().getString(R.string.conexion))
                            .setMessage(this.getResources().getString(R.string.no_conexion_internet))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    break;
            }
        }

        return v;
    }

    /**
     * These lifecycle overrides only pass through to the superclass.
     */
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


    /**
     * The act parameter is final so that the click listeners below can capture it.
     */
    private void InicializarControles(View v,final LoginActivity act) {

        loading = new ProgressDialog(act);
        // Users can cancel the validation dialog with back, even though the alerts above cannot be
        // cancelled.
        loading.setCancelable(true);
        loading.setIndeterminate(true);
        loading.setMessage(this.getResources().getString(R.string.validando));

        //Cargar Widgets
        txtUser = (EditText) v.findViewById(R.id.logInEmail);
        txtPassword = (EditText) v.findViewById(R.id.logInPassword);
        // The password field is aligned to the text end only when the language resource is "ar".
        if(this.getResources().getString(R.string.settings_language).equalsIgnoreCase("ar")){
            txtPassword.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        txtRecordarPassword = (TextView) v.findViewById(R.id.txtRecordarContraseña);
        frameRecordarContraseña = (LinearLayout) v.findViewById(R.id.frameRecordarContraseña);
        btnLogin = (TextView) v.findViewById(R.id.Login);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = "";
                String password = "";

                // Spaces are stripped and written back into the field, so the user sees the value
                // that is sent. An empty field sends "".
                if ((txtUser.getText() != null) && (!txtUser.getText().toString().equals("")))
                {
                    //Damos formato al login
                    txtUser.setText(txtUser.getText().toString().replace(" ", ""));
                    email = txtUser.getText().toString();
                }

                if ((txtPassword.getText() != null) && (!txtPassword.getText().toString().equals("")))
                {
                    password = txtPassword.getText().toString();
                }
                // Each click starts a new task. The email, the password, the login-type name and
                // "1" are passed as execute arguments in that order.
                new ValidateMail(getActivity(), context,loading,false).execute(email,password,Constants.LoginMail.toString(),"1");

            }
        });

        // The frame and the text inside it both trigger the same reminder.
        frameRecordarContraseña.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordarContraseña();
            }
        });

        txtRecordarPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordarContraseña();
            }
        });

        FrameRegister = (FrameLayout) v.findViewById(R.id.FrameRegister);

        FrameRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.OpenCrearUsuario();
            }
        });

        FrameLayout pasarDemo = (FrameLayout) v.findViewById(R.id.FrameDemo);

        // The demo access goes through the same ValidateMail path as the login button, but with
        // fixed demo credentials.
        pasarDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //acceso con la cuenta demo
                new ValidateMail(act, context, loading, false).execute("demo@demo.example", "DEMO_PASSWORD", Constants.LoginMail.toString(), "1");
            }
        });


    }

    private void RecordarContraseña(){
        // The reset page opens through ACTION_VIEW; startActivity throws ActivityNotFoundException
        // if no app can handle it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wapp.demo.example/app_front/index.php/login/reset_password"));
        startActivity(browserIntent);
    }
}
