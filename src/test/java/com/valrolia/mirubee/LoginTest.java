/*
 * Drives the login flow under Robolectric. Each test starts the splash or the login activity,
 * fills in or clicks its views, and asserts which screen opens next, which alert or toast appears,
 * and what account data ends up saved or held by SingletonMirubee. The helpers build the
 * splash-to-login path, store an email account through CredentialsCheck.savePreferences, recreate
 * the latest started activity and set EditText text. Inside one test, earlier steps steer later
 * launches: a saved account, a connectivity state or a system property that was set changes what
 * the next splash does.
 */
package com.valrolia.mirubee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.UserController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    private static LoginActivity launchToLogin() throws InterruptedException {
        // Goes through the splash instead of launching login directly, so the splash's own checks
        // (saved account, connectivity) run before the login screen is reached.
        return follow(launch(SplashActivity.class, null), LoginActivity.class);
    }

    private static void saveAccount(String user, String password) {
        // The bare Robolectric Activity serves only as a Context. The empty third argument fills
        // the slot that loadPreferences later returns at index 1, which the email login test
        // compares with the session token.
        CredentialsCheck.savePreferences(Robolectric.buildActivity(Activity.class).get(), user, "", password, Constants.LoginMail);
    }

    /** The login screen after the system re-created it, as after a change of language. */
    private static LoginActivity recreated() {
        // Takes the last entry of the started list and casts the recreated result, so call this
        // only while the login screen is the latest activity started. Otherwise the cast throws
        // ClassCastException.
        return (LoginActivity) started.get(started.size() - 1).recreate().get();
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    @Test
    public void launchWithoutAccountShowsLoginAndOfflineTheNoInternetAlert() throws Exception {
        // With a network available, the splash must open login without any alert.
        LoginActivity login = launchToLogin();
        assertNotNull(login.findViewById(R.id.logInEmail));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection, so the second
        // launch below must show the no-internet alert.
        shadowOf(cm).setActiveNetworkInfo(null);
        launchToLogin();
        assertEquals(string(R.string.no_conexion_internet), alertMessage());
    }

    @Test
    public void aSavedAccountIsRevalidatedAndTheTokenStored() throws Exception {
        // A saved email account whose password matches lets the splash skip login and open
        // New_Activity directly.
        saveAccount("demo@demo.example", "DEMO_PASSWORD");
        SplashActivity splash = launch(SplashActivity.class, null);
        follow(splash, New_Activity.class);
        assertEquals("demo@demo.example", SingletonMirubee.getInstance().userData().getMail());
        // The test waits until getGoogleID returns a non-empty value instead of checking once,
        // because the stored value only has to appear eventually after the main screen has opened.
        idleUntil(() -> !CredentialsCheck.getGoogleID(splash).isEmpty());
    }

    @Test
    public void aRefusedOrUnansweredRevalidationLandsOnLogin() throws Exception {
        // A saved password that no longer matches makes revalidation fail. Login then opens with
        // LoginIncorrect as its control extra.
        saveAccount("demo@demo.example", "changed");
        SplashActivity splash = launch(SplashActivity.class, null);
        LoginActivity login = follow(splash, LoginActivity.class);
        assertEquals(LoginActivity.Control.LoginIncorrect, login.getIntent().getSerializableExtra("control"));

        // a Google login is not revalidated here
        CredentialsCheck.savePreferences(splash, "demo@demo.example", "", "DEMO_PASSWORD", Constants.LoginGoogle);
        // With the Google login type saved, the splash goes to login and shows the Google alert,
        // even though the saved password is correct.
        follow(launch(SplashActivity.class, null), LoginActivity.class);
        assertEquals(string(R.string.login_google_no_conecta), alertMessage());

        saveAccount("demo@demo.example", "DEMO_PASSWORD");
        // Pointing the API at port 9 on loopback, where nothing is expected to answer, makes the
        // revalidation request fail, which must give the server-unreachable alert. The property
        // stays set for the rest of this test.
        System.setProperty("mirubee.api.url", "http://127.0.0.1:9/api/v2");
        follow(launch(SplashActivity.class, null), LoginActivity.class);
        assertEquals(string(R.string.no_conexion_servidor), alertMessage());
    }

    @Test
    public void splashRevalidatesOnlyASavedUserWithAPassword() throws Exception {
        // An empty saved password means the splash does not revalidate at all: login opens without
        // a control extra and no user data is loaded.
        saveAccount("demo@demo.example", "");
        LoginActivity login = launchToLogin();
        assertNull(login.getIntent().getSerializableExtra("control"));
        assertNull(SingletonMirubee.getInstance().userData());
    }

    @Test
    public void emailLoginOpensTheMainScreenAndSavesTheAccount() throws Exception {
        launchToLogin();
        // The login is done on a recreated screen, so its click handling must still work after
        // re-creation.
        LoginActivity login = recreated();
        // The spaces around the address are deliberate: the field is later expected to hold the
        // address without them.
        type(login, R.id.logInEmail, " demo@demo.example ");
        type(login, R.id.logInPassword, "DEMO_PASSWORD");
        login.findViewById(R.id.Login).performClick();
        follow(login, New_Activity.class);
        assertEquals("demo@demo.example", ((EditText) login.findViewById(R.id.logInEmail)).getText().toString());
        // loadPreferences gives user at index 0, token at 1 and password at 2. The token slot must
        // equal the session token ServiceToolsV2 holds after the login.
        String[] saved = CredentialsCheck.loadPreferences(login);
        assertEquals("demo@demo.example", saved[0]);
        assertEquals("DEMO_PASSWORD", saved[2]);
        assertEquals(ServiceToolsV2.getSessionToken(), saved[1]);
    }

    @Test
    public void aWrongPasswordOrEmptyFieldsShowAnErrorAndStay() throws Exception {
        LoginActivity login = launchToLogin();
        type(login, R.id.logInEmail, "demo@demo.example");
        type(login, R.id.logInPassword, "nope");
        login.findViewById(R.id.Login).performClick();
        idleUntil(() -> alertMessage() != null);
        // The localized heading comes first, then the server's refusal text on a new line.
        assertEquals(string(R.string.login_incorrecto) + "\nNo account with this email and password", alertMessage());
        // Dismissing matters because the wait below must be satisfied by a new alert, not by this
        // one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(login, R.id.logInEmail, "");
        type(login, R.id.logInPassword, "");
        login.findViewById(R.id.Login).performClick();
        idleUntil(() -> alertMessage() != null);
        // For empty fields only the heading is checked, since the text after it is not fixed by
        // this test.
        assertTrue(alertMessage().startsWith(string(R.string.login_incorrecto)));
        // No started activity means the app stayed on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void demoAccessFromLoginAndFromTheAccountScreen() throws Exception {
        LoginActivity login = launchToLogin();
        login.findViewById(R.id.FrameDemo).performClick();
        follow(login, New_Activity.class);
        assertEquals("demo@demo.example", SingletonMirubee.getInstance().userData().getMail());

        login = launch(LoginActivity.class, null);
        login.findViewById(R.id.FrameRegister).performClick();
        // The short idle after the switch comes before the next view is clicked.
        idleFor(50);
        login.findViewById(R.id.FrameDemo).performClick();
        follow(login, New_Activity.class);
        assertEquals("demo@provider.example", SingletonMirubee.getInstance().userData().getMail());
    }

    @Test
    public void passwordResetAndLegalTextOpenTheirPages() throws Exception {
        LoginActivity login = launchToLogin();
        // The frame and the text next to it must open the same reset page, as the comparison below
        // checks.
        login.findViewById(R.id.frameRecordarContraseña).performClick();
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        assertEquals("https://wapp.demo.example/app_front/index.php/login/reset_password", reset.getDataString());
        login.findViewById(R.id.txtRecordarContraseña).performClick();
        assertEquals(reset.getDataString(), shadowOf(login).getNextStartedActivity().getDataString());

        login.findViewById(R.id.FrameRegister).performClick();
        idleFor(50);
        // The legal-conditions link only exists in the account-creation layout, so the register
        // frame is clicked first.
        login.findViewById(R.id.CondicionsLegals).performClick();
        Intent legal = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertTrue(legal.getDataString().startsWith("https://wapp.provider.example/legal/"));
    }

    @Test
    public void accountCreationChecksItsFieldsAndLogsTheNewAccountIn() throws Exception {
        LoginActivity login = launchToLogin();
        // FrameRegister toggles between the two layouts. The first click opens account creation,
        // the second brings back the Login button, and the third opens creation again.
        login.findViewById(R.id.FrameRegister).performClick();
        idleFor(50);
        login.findViewById(R.id.FrameRegister).performClick();
        idleFor(50);
        assertNotNull(login.findViewById(R.id.Login));
        login.findViewById(R.id.FrameRegister).performClick();
        idleFor(50);
        // The creation form is used after re-creation, so the creation mode has to survive it.
        login = recreated();
        Spinner countries = (Spinner) login.findViewById(R.id.spinner_pais);
        // There are two entries and the second is United Kingdom. Choosing it is what makes the
        // new user's country GB at the end.
        assertEquals(2, countries.getCount());
        assertEquals("United Kingdom", countries.getItemAtPosition(1).toString());
        countries.setSelection(1);

        // With empty fields, the check stops at a toast before any request is made.
        login.findViewById(R.id.crear_cuenta).performClick();
        assertEquals(string(R.string.entra_usuario_contraseña), ShadowToast.getTextOfLatestToast());
        type(login, R.id.logInEmail, "demo@demo.example");
        type(login, R.id.logInPassword, "pw1");
        type(login, R.id.logInRepetirPassword, "pw2");
        login.findViewById(R.id.crear_cuenta).performClick();
        assertEquals(string(R.string.contraseñas_diferentes), ShadowToast.getTextOfLatestToast());
        type(login, R.id.logInRepetirPassword, "pw1");
        login.findViewById(R.id.crear_cuenta).performClick();
        // With matching passwords but the legal box unchecked, an alert with the conditions text
        // is shown instead of creating the account.
        assertEquals(string(R.string.condiciones_legales_contenido), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        login.findViewById(R.id.checkbox).performClick();
        assertEquals(R.drawable.check_on, shadowOf(((ImageView) login.findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId());
        login.findViewById(R.id.crear_cuenta).performClick();
        idleUntil(() -> alertMessage() != null);
        assertTrue(alertMessage().startsWith(string(R.string.error_crear_usuario)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(login, R.id.logInEmail, "ana @home.example");
        login.findViewById(R.id.crear_cuenta).performClick();
        idleUntil(() -> alertMessage() != null);
        assertEquals(string(R.string.newUserInstructions), alertMessage());
        // Only the positive button of the instructions alert leads on to the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(login, New_Activity.class);
        assertEquals("ana@home.example", SingletonMirubee.getInstance().userData().getMail());
        assertEquals("GB", SingletonMirubee.getInstance().userData().getCountry());
    }

    @Test
    public void commercialConsentFlipsAndReachesTheRegisterRequest() throws Exception {
        LoginActivity login = launchToLogin();
        login.findViewById(R.id.FrameRegister).performClick();
        idleFor(50);
        ImageView consent = (ImageView) login.findViewById(R.id.commercial_checkbox);
        // Three clicks step the consent box through on, off and on, so it ends checked when the
        // form is sent.
        consent.performClick();
        assertEquals(R.drawable.check_on, shadowOf(consent.getDrawable()).getCreatedFromResId());
        consent.performClick();
        assertEquals(R.drawable.check_off, shadowOf(consent.getDrawable()).getCreatedFromResId());
        consent.performClick();

        type(login, R.id.logInEmail, "eva@home.example");
        type(login, R.id.logInPassword, "pw");
        type(login, R.id.logInRepetirPassword, "pw");
        login.findViewById(R.id.checkbox).performClick();
        login.findViewById(R.id.crear_cuenta).performClick();
        // the screen is left before the account is made
        login.findViewById(R.id.FrameRegister).performClick();
        // A successful login with the new credentials, polled until it returns 200, shows that the
        // account was created although the form was already left.
        idleUntil(() -> UserController.validateCredentials("eva@home.example", "pw", 1, "en", "").getResponseCode() == 200);
        idleFor(50);
        assertNotNull(login.findViewById(R.id.Login));
        // A commercial_check of 1 on the account shows that the consent value travelled in the
        // register request.
        assertEquals(1, ServiceToolsV2.getObjectModel("me", null).getResponseMessage().optInt("commercial_check"));
    }

    @Test
    public void loginShowsTheAlertOfEachControl() throws Exception {
        // The controls and the expected messages are paired by index, so a control added here
        // needs its message at the same position in the array below.
        LoginActivity.Control[] controls = {LoginActivity.Control.GoogleNoConecta, LoginActivity.Control.FacebookNoConecta, LoginActivity.Control.NoHayConexionServidor};
        int[] messages = {R.string.login_google_no_conecta, R.string.login_facebook_no_conecta, R.string.no_conexion_servidor};
        for (int i = 0; i < controls.length; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("control", controls[i]);
            launch(LoginActivity.class, intent);
            assertEquals(string(messages[i]), alertMessage());
        }
    }
}
