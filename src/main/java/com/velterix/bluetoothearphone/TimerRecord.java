package com.velterix.bluetoothearphone;

/**
 * Battery timers of one device, as TimerDatabase loads them. Index i of every array belongs to the
 * same timer.
 */
public class TimerRecord {

    /**
     * Part whose level the timer watches: both buds, left, right or the case.
     */
    public enum Target { LR, L, R, Case }

    /**
     * Up fires when the level rises to the threshold, Down when it falls to it.
     */
    public enum TimerType { Up, Down }

    public String mac;
    public boolean[] timerEnabled;
    public Target[] timerTarget;
    public TimerType[] timerType;
    /**
     * [i][0] is the threshold of timer i in percent.
     */
    public int[][] batteryLevels;
    /**
     * Whether timer i has fired and not yet re-armed, kept by the services while the record is
     * loaded. Not stored; starts false.
     */
    public boolean[] timerFired;

    public TimerRecord(String mac, int count) {
        this.mac = mac;
        timerEnabled = new boolean[count];
        timerTarget = new Target[count];
        timerType = new TimerType[count];
        batteryLevels = new int[count][1];
        timerFired = new boolean[count];
    }
}
