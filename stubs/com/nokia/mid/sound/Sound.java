/*
 * Stand-in for the Nokia UI API's Sound (not served by any registry): the phone's sound device.
 * It plays nothing; a sound counts as stopped (state 1) at once, so 0, playing, is never seen.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return 1;
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }
}
