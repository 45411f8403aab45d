/*
 * Holds one network's SSID, channel, security type and RSSI, all as strings; sorting parses the
 * RSSI as a number and puts the highest value first.
 */
package com.valrolia.model;

/**
 * A network the meter sees. The list sorts with the strongest signal first.
 */
public class WifiInformation implements Comparable<WifiInformation> {

    private String SSID;
    private String channel;
    private String securityType;
    private String RSSI;

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getRSSI() {
        return RSSI;
    }

    public void setRSSI(String RSSI) {
        this.RSSI = RSSI;
    }

    /**
     * An RSSI that is null, blank or not a number counts as the weakest possible signal, so that
     * network sorts last; "-40" comes before "-70", and "n/a" after both.
     */
    private float signal() {
        try {
            return Float.parseFloat(RSSI.trim());
        } catch (Exception e) {
            return -Float.MAX_VALUE;
        }
    }

    @Override
    public int compareTo(WifiInformation other) {
        // Comparing other against this reverses the natural order, giving descending signal
        // strength.
        return Float.compare(other.signal(), signal());
    }

    /** The name the network list shows. */
    @Override
    public String toString() {
        return SSID;
    }
}
