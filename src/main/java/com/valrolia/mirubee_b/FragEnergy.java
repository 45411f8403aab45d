package com.valrolia.mirubee_b;

import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Distribution;

import java.util.Locale;

public class FragEnergy {

    /**
     * Writes the period's total into txtTotal: the cost in the user's currency, or the energy in
     * kWh. Day totals add up Wh, the other periods kWh. The unit and icon views are not used.
     */
    public static void ConstruirDistribution(TextView txtTotal, TextView txtUnidades, Distribution distribution, boolean euros, boolean day, TextView icon) {
        if (txtTotal == null || distribution == null) {
            return;
        }
        if (euros) {
            String currency = SingletonMirubee.getInstance().getUserCurrency();
            txtTotal.setText(String.format(Locale.US, "%.2f %s", distribution.getCost(), currency == null ? "\u20ac" : currency));
        } else {
            float kWh = day ? distribution.getEnergy() / 1000f : distribution.getEnergy();
            txtTotal.setText(String.format(Locale.US, "%.2f kWh", kWh));
        }
    }

    /** The unit of the energy axis: Wh for a day, kWh for a month or a year. */
    public static String UnidadesPotencia(boolean day, boolean withSpace) {
        return (withSpace ? " " : "") + (day ? "Wh" : "kWh");
    }
}
