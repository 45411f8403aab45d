// Stand-in for the Highcharts chart library (not served by any registry here): it keeps the
// options it is given and draws no chart.
package com.highsoft.highcharts.Common;

public class HIColor {
    private String hex;

    public static HIColor initWithHexValue(String hex) {
        HIColor color = new HIColor();
        color.hex = hex;
        return color;
    }
}
