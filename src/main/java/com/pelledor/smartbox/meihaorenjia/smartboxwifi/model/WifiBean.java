/*
 * Read-only holder for one network the box lists, e.g. ssid Home, signal -48, type 3. It has no
 * setters, so its fields are filled from outside this class.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.model;

/**
 * One WiFi network as the box reports it, e.g. {"ssid":"Home","signal":-48,"type":3}.
 */
public class WifiBean {

    private String ssid;
    private int signal;
    private int type;

    public String getSsid() {
        return ssid;
    }

    public int getSignal() {
        return signal;
    }

    public int getType() {
        return type;
    }
}
