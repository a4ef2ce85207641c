/*
 * Stand-in for the phone's Nokia UI vibration, a device that no registry serves. It prints one line
 * for each call, so a run shows the vibration happening.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
        System.out.println("Vibra: frequency " + frequency + " for " + duration + " ms");
    }
}
