/*
 * Holds one earphone's name, address, battery levels and charging flags for three slots (left,
 * right and case, in setter parameter order), plus its connected, charging and enabled states. It
 * is Serializable so it can be passed in a Bundle.
 */
package com.velterix.bluetoothearphone;

import java.io.Serializable;

public class EarphoneDevice implements Serializable {

    private String name;
    private String address;
    private long timestamp;
    private int[] batteryLevels;
    private boolean[] chargingFlags;
    private boolean connected;
    private boolean charging;
    private boolean enabled;

    public EarphoneDevice(String name, String address) {
        this.name = name;
        this.address = address;
        // Every slot starts at -1, meaning no value; readers show blank text or the unknown icon
        // for it.
        batteryLevels = new int[3];
        batteryLevels[0] = batteryLevels[1] = batteryLevels[2] = -1;
        chargingFlags = new boolean[3];
        chargingFlags[0] = chargingFlags[1] = chargingFlags[2] = false;
        enabled = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isCharging() {
        return this.charging;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the internal array itself, so callers see later updates.
     */
    public int[] getBatteryLevels() {
        return batteryLevels;
    }

    public boolean[] getChargingFlags() {return chargingFlags;}

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * A -1 argument keeps that slot's previous value, so no slot can be reset to -1 here: (50, -1,
     * -1) after (30, 40, 60) gives {50, 40, 60}.
     */
    public void setBatteryLevels(int left, int right, int aCase) {
        if (left != -1) batteryLevels[0] = left;
        if (right != -1) batteryLevels[1] = right;
        if (aCase != -1) batteryLevels[2] = aCase;
    }

    /**
     * Unlike the levels, all three flags are overwritten on every call.
     */
    public void setChargingFlags(boolean left, boolean right, boolean aCase) {
        chargingFlags[0] = left;
        chargingFlags[1] = right;
        chargingFlags[2] = aCase;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
