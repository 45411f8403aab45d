/*
 * Exercises the two ViewPager screens opened from the main menu: item 28 for meters and item 29
 * for appliances. The tests check each page's fields and arrow buttons, open a channel's real-time
 * view and return to the page that was left, and close or save an edited appliance. They read the
 * stored result back through ServiceToolsV2. The helpers move the pager without animation, take
 * the child at the same index, read text, and fetch building 10's appliances from the API.
 */
package com.valrolia.mirubee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.ServicesTools.UrlArgument;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;

public class PagersTest extends AppTest {

    /** The view of the pager's page at position (both pages are made, in their order). */
    private static View page(ViewPager pager, int position) throws InterruptedException {
        // With smoothScroll false the page changes at once, so the short idle is enough before
        // reading it.
        pager.setCurrentItem(position, false);
        idleFor(50);
        return pager.getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONArray appliances() {
        ArrayList<UrlArgument> args = new ArrayList<>();
        // The appliances are read from the API for building 10, which checks what was stored
        // independently of the screen.
        args.add(new UrlArgument("buildings", "10"));
        return ServiceToolsV2.getObjectModel("appliances", args).getResponseMessageArray();
    }

    @Test
    public void theMetersPagerShowsEachMeterAndOpensAChannelsRealTime() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        shadowOf(main).clickMenuItem(28);
        idleFor(50);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getCount());

        View first = page(pager, 0);
        assertEquals("Main panel", text(first, R.id.txt_descripcion));
        assertEquals("MB2-0100", text(first, R.id.txt_codigo));
        assertEquals("mirubox_v2", text(first, R.id.txt_tipo));
        assertEquals("2.1.0", text(first, R.id.txt_firmware));
        assertEquals("Single-phase", text(first, R.id.txt_fases));
        // The arrows follow the position: no left arrow on the first page and no right arrow on
        // the last.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btn_left).getVisibility());
        first.findViewById(R.id.btn_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        View second = page(pager, 1);
        assertEquals("Three-phase", text(second, R.id.txt_fases));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.btn_right).getVisibility());
        second.findViewById(R.id.btn_left).performClick();
        assertEquals(0, pager.getCurrentItem());

        LinearLayout channels = (LinearLayout) page(pager, 0).findViewById(R.id.lyt_canales);
        // Child 1 of the first meter's channel list is the Solar channel.
        assertEquals("Solar", ((TextView) channels.getChildAt(1)).getText().toString());
        // Opening a channel hides the pager and puts a FragmentRealTime in the container. That
        // channel then shows 500 W.
        channels.getChildAt(1).performClick();
        idleFor(50);
        assertEquals(View.GONE, pager.getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentRealTime);
        View screen = main.getWindow().getDecorView();
        idleUntil(() -> "500".equals(text(screen, R.id.power_info)));

        // back returns to the page it left; a stopped meter's channel shows disconnected
        main.onBackPressed();
        // Back must show the pager again. On page 1, the first channel belongs to a meter that no
        // longer reports, so its panel turns to disconnected.
        idleFor(50);
        assertEquals(View.VISIBLE, pager.getVisibility());
        ((LinearLayout) page(pager, 1).findViewById(R.id.lyt_canales)).getChildAt(0).performClick();
        idleUntil(() -> string(R.string.mirubee_desconectado).equals(text(screen, R.id.equivaldria_info)));
        main.onBackPressed();
        idleFor(50);
        // After the second back, the pager is still on page 1, the page that was left.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, pager.getVisibility());

        // Item 21 brings back the main real-time panel, which shows 1000 W again.
        shadowOf(main).clickMenuItem(21);
        idleUntil(() -> "1000".equals(text(screen, R.id.power_info)));

        // opened again, the pager holds only its new pages' fragments
        shadowOf(main).clickMenuItem(28);
        idleFor(50);
        assertEquals(2, main.getFragmentManager().getFragments().size());
    }

    @Test
    public void theAppliancesPagerEditsAndSavesAnAppliance() throws Exception {
        New_Activity main = startMain("demo@demo.example", "DEMO_PASSWORD");
        shadowOf(main).clickMenuItem(29);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // The appliances arrive after the menu click, so the test waits for an adapter that holds
        // both pages.
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        View first = page(pager, 0);
        assertEquals("Home", text(first, R.id.txt_grupo));
        assertEquals("Fridge", text(first, R.id.txt_tipo));
        // The name field starts out filled with the appliance's name, Fridge.
        assertEquals("Fridge", text(first, R.id.edit_nombre));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btn_left).getVisibility());
        first.findViewById(R.id.btn_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        View second = page(pager, 1);
        assertEquals(View.INVISIBLE, second.findViewById(R.id.btn_right).getVisibility());

        ((EditText) second.findViewById(R.id.edit_nombre)).setText("Old oven");
        // Closing drops the typed name: the stored name stays Oven.
        second.findViewById(R.id.btn_cerrar).performClick();
        idleFor(50);
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals("Oven", appliances().optJSONObject(1).optString("name"));

        shadowOf(main).clickMenuItem(29);
        idleUntil(() -> pager.getVisibility() == View.VISIBLE);
        second = page(pager, 1);
        // On reopening there are again exactly two fragments, one per page.
        assertEquals(2, main.getFragmentManager().getFragments().size());
        ((EditText) second.findViewById(R.id.edit_nombre)).setText("Big oven");
        ((EditText) second.findViewById(R.id.edit_potencia)).setText("2500");
        // Saving stores the edited name and power. The power is compared as a double with zero
        // tolerance.
        second.findViewById(R.id.btn_guardar).performClick();
        idleUntil(() -> pager.getVisibility() == View.GONE);
        assertEquals("Big oven", appliances().optJSONObject(1).optString("name"));
        assertEquals(2500, appliances().optJSONObject(1).optDouble("power"), 0);
        // The activity's own appliances list catches up only later, so the test waits for it.
        idleUntil(() -> "Big oven".equals(main.appliances.get(1).name));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentRealTime);
    }
}
