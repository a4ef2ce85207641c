/*
 * Stand-in for the phone's Nokia UI sound, a device that no registry serves. It plays nothing and
 * prints one line for each sound played, so a run shows the sound happening.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound: " + data.length + " tone bytes played " + loop + " time(s)");
    }
}
