/*
 * Walks the device installation flow and the Wi-Fi tools against DeviceServer and the API data:
 * picking a device type, entering and registering a meter code, sending Wi-Fi settings to the
 * device, and checking what the device stored and what the account then lists. Steps move between
 * fragments in the main activity's container, so tests poll that container until the expected
 * fragment class appears. Other tests call WifiConfigurationUtilities directly, compute Wi-Fi
 * security codes through a private method, run the coverage test with shadowed network and signal
 * levels, and check how reconfiguring the Wi-Fi sets the temporary user.
 */
package com.valrolia.mirubee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee_b.Instalacion4Recibe;
import com.valrolia.model.DeviceType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class InstallTest extends AppTest {

    /**
     * May return null when no fragment is in the container after 50 ms.
     */
    private static Fragment shown(New_Activity main) throws InterruptedException {
        idleFor(50);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void pickType(New_Activity main, int position) {
        GridView grid = (GridView) main.findViewById(R.id.gridview);
        // The item view is built through the adapter, and the position is also passed as the item
        // id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Waits for the Wi-Fi step's networks and configures the first with the password. */
    private static ArrayList<String> configureFirstNetwork(New_Activity main, String password) throws InterruptedException {
        Spinner networks = (Spinner) main.findViewById(R.id.spinner_redes);
        idleUntil(() -> networks.getCount() > 0);
        ArrayList<String> names = new ArrayList<>();
        // Names are read in spinner order; the configure click uses the spinner's current
        // selection, the first entry unless something changed it.
        for (int i = 0; i < networks.getCount(); i++) names.add(networks.getItemAtPosition(i).toString());
        ((EditText) main.findViewById(R.id.password_wifi)).setText(password);
        main.findViewById(R.id.configurar).performClick();
        return names;
    }

    private static boolean registered(String code) {
        login("new@home.example", "secret");
        // Logs in again and checks the first meter of the first building; && skips that lookup
        // when no meter box is marked installed.
        return Utils.getMiruboxInstalado() && code.equals(SingletonMirubee.getInstance().userData().getBuildings().get(0).meters.get(0).sid);
    }

    @Test
    public void installingAMeterRegistersItsCodeAndConfiguresItsWifi() throws Exception {
        New_Activity main = startMain("new@home.example", "secret");
        assertTrue(shown(main) instanceof FragmentInstalacion0);
        // A new account opens on the type grid with three device types.
        assertEquals(3, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_mirubox_v1).getVisibility());
        main.findViewById(R.id.btnOpenManual).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals("https://guide.vendor.example/installation_guide/", guide.getDataString());

        pickType(main, 1);
        assertEquals(string(R.string.txt_mirubox_tri_warning), alertMessage());
        // Type 1 first shows a three-phase warning; confirming it moves to step one with the
        // tri-phase type set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shown(main) instanceof FragmentInstalacion1);
        assertEquals("mirubox_v2_tri", SingletonMirubee.getInstance().getDeviceTypeConfiguration().type_id);
        // Going back and choosing the other layout replaces the type with mirubox_v1.
        main.desempilarInstall();
        shown(main);
        main.findViewById(R.id.mirubeeLayout).performClick();
        assertTrue(shown(main) instanceof FragmentInstalacion1);
        assertEquals("mirubox_v1", SingletonMirubee.getInstance().getDeviceTypeConfiguration().type_id);

        main.findViewById(R.id.siguiente).performClick();
        // Next with no code only shows a toast and stays.
        assertEquals(string(R.string.escanea_codigo_mirubox_corto), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.txtResultQR)).setText("NOPE-1");
        main.findViewById(R.id.siguiente).performClick();
        idleUntil(() -> alertMessage() != null);
        // An unknown code shows the app's error with the server's message on a second line.
        assertEquals(string(R.string.error_registrar_medidor) + "\nUnknown meter code", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) main.findViewById(R.id.txtResultQR)).setText("MB2-7777");
        main.findViewById(R.id.siguiente).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentInstalacion3);

        // The '<' in the password checks that it reaches the device unchanged.
        assertEquals(java.util.List.of("HomeNet", "CafeOpen", "Neighbour"), configureFirstNetwork(main, "pa<ss"));
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Instalacion4Recibe);
        JSONObject wifi = device.state().getJSONObject("wifi");
        assertEquals("HomeNet", wifi.getString("ssid"));
        assertEquals("pa<ss", wifi.getString("key"));
        // The device stores the first network's channel and security as reported by the scan.
        assertEquals("6", wifi.getString("channel"));
        assertEquals("wpa2-personal", wifi.getString("security"));
        assertEquals("client", wifi.getString("mode"));
        assertTrue(registered("MB2-7777"));
    }

    @Test
    public void aDeviceThatDoesNotAnswerShowsAnErrorAndStays() throws Exception {
        New_Activity main = startMain("new@home.example", "secret");
        // Jumps straight to the Wi-Fi step with type 1 set, skipping the earlier steps.
        SingletonMirubee.getInstance().setDeviceTypeConfiguration(SingletonMirubee.getInstance().deviceTypes.get(1));
        main.afegirFragment(FragmentInstalacion3.newInstance("", false));
        idleUntil(() -> main.findViewById(R.id.spinner_redes) != null && ((Spinner) main.findViewById(R.id.spinner_redes)).getCount() > 0);
        // The device is stopped only after the network list has filled, so the failure happens at
        // the configure call.
        device.stop();
        main.findViewById(R.id.configurar).performClick();
        idleUntil(() -> alertMessage() != null);
        assertEquals(string(R.string.error_dispositivo_no_responde), alertMessage());
        assertTrue(shown(main) instanceof FragmentInstalacion3);

        main.afegirFragment(FragmentInstalacion1b.newInstance(false));
        shown(main);
        main.findViewById(R.id.siguiente).performClick();
        // The WiBeee step's next button fails in the same way with the device gone.
        idleUntil(() -> string(R.string.wibeee_no_conectado).equals(alertMessage()));
        assertTrue(shown(main) instanceof FragmentInstalacion1b);
    }

    @Test
    public void installingAWiBeeeConfiguresItAndRegistersItsMac() throws Exception {
        New_Activity main = startMain("new@home.example", "secret");
        shown(main);
        // Type 2 goes straight to the WiBeee step, with no warning.
        pickType(main, 2);
        assertTrue(shown(main) instanceof FragmentInstalacion1b);
        main.findViewById(R.id.siguiente).performClick();
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentInstalacion3);

        assertEquals(java.util.List.of("HomeNet", "CafeOpen", "Neighbour"), configureFirstNetwork(main, "a long pass phrase"));
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Instalacion4Recibe);
        JSONObject wifi = device.state().getJSONObject("wifi");
        assertEquals("HomeNet", wifi.getString("ssid"));
        assertEquals("a long pass phrase", wifi.getString("key"));
        assertEquals("5", wifi.getString("security"));
        // Besides the Wi-Fi settings, the device receives the data server address.
        assertEquals("data-server.example:1f90", device.state().getString("server"));
        assertEquals("001EC0A1B2C3", SingletonMirubee.getInstance().getDeviceMacWiBeee());
        assertTrue(registered("001EC0A1B2C3"));
        // Reading the settings back from the device gives the same network, key and security code.
        assertEquals(java.util.List.of("HomeNet", "a long pass phrase", "5"), WifiConfigurationUtilities.getCurrentWifiConfiguration(device.host()));
    }

    @Test
    public void wibeeeSecurityCodesFollowTheScannedTypeAndPasswordLength() throws Exception {
        Method security = WifiConfigurationUtilities.class.getDeclaredMethod("getSecurityParameter", String.class, String.class);
        security.setAccessible(true);
        // Each row is the scanned security type, the password and the expected code; type 8
        // depends on the password length, 10 characters giving 1 and 11 giving 2.
        String[][] cases = {{"0", "x", "0"}, {"5", "x", "3"}, {"7", "x", "3"}, {"9", "x", "5"}, {"13", "x", "5"},
                {"8", "0123456789", "1"}, {"8", "01234567890", "2"}, {"14", "short", "1"}};
        // The assertion message names the row as type/password.
        for (String[] c : cases) assertEquals(c[0] + "/" + c[1], c[2], security.invoke(null, c[0], c[1]));
    }

    @Test
    public void theTriPhaseBoxAndWiBeeeCallsReadWhatTheDeviceReports() throws Exception {
        String host = device.host();
        String id = WifiConfigurationUtilities.getMiruboxTriIdDevice(host);
        assertEquals("WIBEEE", id);
        assertTrue(WifiConfigurationUtilities.setMiruboxTriPhaseSequence(host, false, id));
        // Turning the sequence off stores "132" in the device state.
        assertEquals("132", device.state().getString("phases_sequence"));
        assertTrue(WifiConfigurationUtilities.setMiruboxTriPhaseSequence(host, true, id));
        assertEquals("1234.5", WifiConfigurationUtilities.getMiruboxTriRealTime(host, id));
        device.state().getJSONObject("wifi").put("ssid", "Attic").put("key", "k").put("security", "4");
        // The device state is changed directly; its security "4" is expected to read back as "5".
        assertEquals(java.util.List.of("Attic", "k", "5"), WifiConfigurationUtilities.getCurrentWifiConfiguration(host));
        assertTrue(WifiConfigurationUtilities.getisConnectedWibee());
        device.stop();
        // With the device stopped, every call reports failure: false, false and null.
        assertFalse(WifiConfigurationUtilities.setHost());
        assertFalse(WifiConfigurationUtilities.getisConnectedWibee());
        assertNull(WifiConfigurationUtilities.getMiruboxTriIdDevice(host));
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the connected network type that the app reads from ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone's Wi-Fi signal, as a share of the full signal. */
    private static void signal(float share) {
        ShadowWifiManager.setSignalLevelInPercent(share);
    }

    @Test
    public void theCoverageTestNeedsWifiAndShowsTheSignalLevel() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        shadowOf(main).clickMenuItem(26);
        shown(main);
        // On a mobile network the test does not start and the failure panel shows.
        network(ConnectivityManager.TYPE_MOBILE);
        main.findViewById(R.id.test_cobertura_testear).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fallo_cobertura).getVisibility());

        network(ConnectivityManager.TYPE_WIFI);
        // At 0.6 of the full signal the app shows good coverage and the fullest icon checked here.
        signal(0.6f);
        main.findViewById(R.id.test_cobertura_testear).performClick();
        assertTrue(shown(main) instanceof TestCoberturaRespuesta);
        TextView coverage = (TextView) main.findViewById(R.id.txtCobertura);
        ImageView icon = (ImageView) main.findViewById(R.id.cualidad_señal);
        idleUntil(() -> coverage.getVisibility() == View.VISIBLE);
        assertEquals(string(R.string.buena_cobertura), coverage.getText().toString());
        assertEquals(R.drawable.icon_wifi_s3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        signal(0.4f);
        idleUntil(() -> string(R.string.cobertura_muy_justa).equals(coverage.getText().toString()));
        signal(0.2f);
        idleUntil(() -> string(R.string.mala_cobertura).equals(coverage.getText().toString()));
        // At 0.2 the advice to add a repeater appears, with the weakest icon.
        assertEquals(string(R.string.necesita_repetidor_wifi), ((TextView) main.findViewById(R.id.txtExplicacion)).getText().toString());
        assertEquals(R.drawable.icon_wifi_s1, shadowOf(icon.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.test_cobertura_bien_volver).performClick();
        assertTrue(shown(main) instanceof TestCobertura);

        // leaving while the signal icon is animated stops the animation
        Throwable[] crash = new Throwable[1];
        // Records any exception thrown on any thread while the screen is left; the handler is
        // cleared afterwards so later tests keep the default.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        main.findViewById(R.id.test_cobertura_testear).performClick();
        // Waits for the dialog to show and then close, so the user leaves while the icon animates.
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        main.findViewById(R.id.test_cobertura_bien_volver).performClick();
        // 1.5 s gives the animation time to run on after leaving; any crash is caught by the
        // handler above.
        idleFor(1500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash[0]);
    }

    @Test
    public void reconfiguringTheWifiCopiesTheUserExceptForAWiBeee() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        ArrayList<DeviceType> types = SingletonMirubee.getInstance().deviceTypes;
        shadowOf(main).clickMenuItem(27);
        shown(main);
        SingletonMirubee.getInstance().setDeviceTypeConfiguration(types.get(3));
        main.findViewById(R.id.button_reconfigurar_wifi).performClick();
        // For type 3 no temporary user is set.
        assertNull(SingletonMirubee.getInstance().userTemporal());
        SingletonMirubee.getInstance().setDeviceTypeConfiguration(types.get(1));
        main.findViewById(R.id.button_reconfigurar_wifi).performClick();
        // For type 1 the temporary user is the same object as the logged-in user data.
        assertSame(SingletonMirubee.getInstance().userData(), SingletonMirubee.getInstance().userTemporal());

        // The action bar's custom view returns to the real-time screen.
        main.getActionBar().getCustomView().performClick();
        assertTrue(shown(main) instanceof FragmentRealTime);
    }
}
