/*
 * Checks the main activity New_Activity. It covers which fragment the container shows for a new or
 * a demo account, navigation through menu item ids and the back stack, the real-time panel's
 * polling and value cycle, a firmware update and the web page fragment. The helpers read the
 * container's fragment after a short idle, read a TextView's text, and count the readings queued
 * in the RealTimeLineView through reflection. Several tests change shared state during the run
 * (SingletonMirubee's selected group, a group's id, or the api being stopped) and then wait for
 * the screen to follow.
 */
package com.valrolia.mirubee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Device;
import com.valrolia.model.Group;
import com.valrolia.ServicesTools.ResponseServices;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Queue;

public class MainScreenTest extends AppTest {

    private static Fragment shown(New_Activity main) throws InterruptedException {
        // The idle comes before the lookup, so the fragment transaction started by the previous
        // click has run.
        idleFor(50);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(New_Activity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int readings(New_Activity main) throws Exception {
        // queueValores is private and is read by reflection. If the name no longer matches a field
        // of RealTimeLineView, getDeclaredField throws NoSuchFieldException.
        Field queue = RealTimeLineView.class.getDeclaredField("queueValores");
        queue.setAccessible(true);
        Queue<?> values = (Queue<?>) queue.get(main.findViewById(R.id.drawable_RealTimeLine));
        // A queue that has not been created yet counts as zero readings.
        return values == null ? 0 : values.size();
    }

    @Test
    public void theMainScreenOpensRealTimeOrTheInstallationAndItsMenuOpensEachScreen() throws Exception {
        // A new account opens on the installation fragment, while the demo account opens on real
        // time.
        assertTrue(shown(startMain("new@home.example", "secret")) instanceof FragmentInstalacion0);

        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        assertTrue(shown(main) instanceof FragmentRealTime);
        // Menu ids are paired by index with the fragment each must show: 23 Tarifa, 25
        // FragmentInstalacion0, 26 TestCobertura, 27 ReconfigurarWifi.
        Class<?>[] screens = {Tarifa.class, FragmentInstalacion0.class, TestCobertura.class, ReconfigurarWifi.class};
        int[] entries = {23, 25, 26, 27};
        for (int i = 0; i < entries.length; i++) {
            shadowOf(main).clickMenuItem(entries[i]);
            assertEquals(screens[i], shown(main).getClass());
        }
        shadowOf(main).clickMenuItem(22);
        idleFor(50);
        // Item 22's fragment is looked up by its "energy" tag rather than through the container.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("energy") instanceof LineDataPoints);
        shadowOf(main).clickMenuItem(24);
        // Item 24 starts a separate activity instead of changing the fragment.
        assertEquals(Activity_Grafica_Barra_Solar.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // back: reconfiguration -> coverage test -> installation
        main.onBackPressed();
        assertEquals(TestCobertura.class, shown(main).getClass());
        main.onBackPressed();
        assertEquals(FragmentInstalacion0.class, shown(main).getClass());
        main.LimpiarPilaPantalla();
        // Once the screen stack is cleared, popping it gives -1.
        assertEquals(-1, main.DesampilarPantalla());

        // The custom action bar view for the installation is set up and clicked first. After item
        // 27, clicking the action bar's custom view must bring back FragmentRealTime.
        main.AddCustomView_ActionBarInstalacion(1).performClick();
        shadowOf(main).clickMenuItem(27);
        shown(main);
        main.getActionBar().getCustomView().performClick();
        assertEquals(FragmentRealTime.class, shown(main).getClass());
    }

    @Test
    public void realTimePollsWhileShownAndCyclesItsValues() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        idleUntil(() -> "1000".equals(text(main, R.id.power_info)));
        assertEquals("W", text(main, R.id.watts));
        assertEquals("Over the limit", text(main, R.id.equivaldria_info));

        // watts -> cost per hour over the limit -> volts -> amps -> watts
        String[][] cycle = {{"0.4", "€/h"}, {"230.0", "V"}, {"4.35", "A"}, {"1000", "W"}};
        // Each pair is the value and unit expected after one more click. The amps follow from 1000
        // W / 230.0 V ≈ 4.35, and the fourth click brings back the starting watts.
        for (String[] value : cycle) {
            main.findViewById(R.id.power_info).performClick();
            assertEquals(value[0], text(main, R.id.power_info));
            assertEquals(value[1], text(main, R.id.watts));
        }

        int before = readings(main);
        // A growing queue shows that polling adds readings while the fragment is shown. A
        // reflection failure counts as "not yet".
        idleUntil(() -> {
            try {
                return readings(main) > before;
            } catch (Exception e) {
                return false;
            }
        });
        // onPause is called directly on the fragment. Over the next 3.5 s the queue size must not
        // change, so polling has to stop while paused.
        shown(main).onPause();
        int paused = readings(main);
        idleFor(3500);
        assertEquals(paused, readings(main));
    }

    @Test
    public void costWithoutAPowerLimitUsesTheBaseCost() throws Exception {
        New_Activity main = startMain("demo@provider.example", "<DEMO_PASSWORD>");
        idleUntil(() -> "600".equals(text(main, R.id.power_info)));
        // The click waits until bildingMaxTariff is set, because the cost shown depends on the
        // tariff.
        idleUntil(() -> SingletonMirubee.getInstance().bildingMaxTariff != null);
        // Clicking the unit view also steps the cycle. For this account the first step shows a
        // cost in £/h and leaves the info line empty.
        main.findViewById(R.id.watts).performClick();
        assertEquals("0.12", text(main, R.id.power_info));
        assertEquals("£/h", text(main, R.id.watts));
        assertEquals("", text(main, R.id.equivaldria_info));
    }

    @Test
    public void aMeterThatStoppedOrAFailedCallShowsDisconnected() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        idleUntil(() -> "1000".equals(text(main, R.id.power_info)));
        // Selecting group 6 must make the panel show disconnected and hide the power value.
        SingletonMirubee.getInstance().groupSelected = 6;
        idleUntil(() -> string(R.string.mirubee_desconectado).equals(text(main, R.id.equivaldria_info)));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.power_info).getVisibility());

        SingletonMirubee.getInstance().groupSelected = 5;
        idleUntil(() -> main.findViewById(R.id.power_info).getVisibility() == View.VISIBLE);
        // a failed poll hides the info line, the next measure shows it again
        Group home = SingletonMirubee.getInstance().getGroupSelected();
        // An id of 99 makes this group's polls fail. Putting back 5 lets the next measure succeed.
        home.setId(99);
        idleUntil(() -> main.findViewById(R.id.equivaldria_info).getVisibility() == View.INVISIBLE);
        home.setId(5);
        idleUntil(() -> main.findViewById(R.id.power_info).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.equivaldria_info).getVisibility());
        assertEquals("Over the limit", text(main, R.id.equivaldria_info));
        // Once the api is stopped, later polls fail and both lines become invisible.
        api.stop();
        idleUntil(() -> main.findViewById(R.id.equivaldria_info).getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.power_info).getVisibility());
    }

    @Test
    public void aPendingFirmwareIsShownAndUpdated() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        Device meter = SingletonMirubee.getInstance().userData().getBuildings().get(0).meters.get(0);
        // A real-time fragment for the first meter's main channel is added directly. Its header
        // becomes visible once a pending firmware is known.
        main.afegirFragment(FragmentRealTime.newInstance(meter, meter.getMainChannel()));
        idleUntil(() -> main.findViewById(R.id.frame_cabecera).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.frame_cabecera).performClick();
        assertTrue(shown(main) instanceof UpdateFirmware);
        assertEquals("2.1.0", text(main, R.id.txt_fw_actual));
        assertEquals("https://fw.example/mirubox_v2_2.2.0.bin", text(main, R.id.txt_fw_pendiente));

        main.findViewById(R.id.btn_actualizar).performClick();
        // The new version 2.2.0 matches the one in the pending file name, and the pending line
        // then shows the up-to-date text.
        idleUntil(() -> "2.2.0".equals(text(main, R.id.txt_fw_actual)));
        assertEquals(string(R.string.firmware_al_dia), text(main, R.id.txt_fw_pendiente));
        Device[] now = new Device[1];
        // The result is read right after the call, so this assertion relies on onSuccess having
        // run before getDeviceInfo returns. Otherwise now[0] is null.
        DeviceController.getDeviceInfo(meter, new DeviceController.IResposta_Device() {
            public void onSuccess(Device d) { now[0] = d; }
            public void onFailure(ResponseServices r) { }
        });
        assertEquals("", now[0].last_fw_url);
        assertEquals("2.2.0", now[0].fw);
    }

    @Test
    public void theWebPageShowsItsTitleAndHidesTheIndicatorOnceLoaded() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        main.showSolarInstructionsScreen();
        assertTrue(shown(main) instanceof Fragment_Web_View);
        assertEquals(string(R.string.instrucciones_solar), text(main, R.id.tittle));
        WebView web = (WebView) main.findViewById(R.id.web_view);
        assertEquals(string(R.string.url_instrucciones_solar), shadowOf(web).getLastLoadedUrl());
        // The latest dialog is the loading indicator shown while the page loads. The web view
        // stays GONE until loading ends.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(View.GONE, web.getVisibility());
        // onPageFinished is called by hand to bring the fragment into its loaded state.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, web.getVisibility());

        // back leaves the page for the screen under it
        main.onBackPressed();
        assertTrue(shown(main) instanceof FragmentRealTime);
    }
}
