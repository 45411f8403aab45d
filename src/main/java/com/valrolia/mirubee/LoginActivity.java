/*
 * Hosts one fragment at a time in R.id.container and swaps between the login and account-creation
 * screens with replace and no back stack. Back therefore leaves the activity instead of returning
 * to the other screen.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the login screen and the account creation screen. The "control" extra says why login is
 * shown.
 */
public class LoginActivity extends FragmentActivity {

    public enum Control {
        GoogleNoConecta,
        FacebookNoConecta,
        NoHayConexionServidor,
        NoHayInternet,
        LoginIncorrect
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // On recreation the fragment manager restores the shown screen itself; replacing it here
        // would reset it to login.
        if (savedInstanceState == null) {
            OpenLogin();
        }
    }

    public void OpenCrearUsuario() {
        show(CrearUsuario.newInstance(this));
    }

    public void OpenLogin() {
        show(Login.newInstance(this, this));
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
