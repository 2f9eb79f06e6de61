// Stand-in for the Nokia UI API class of this name (the phone's tone player), written from its
// callers in this game, not from the vendor's code. It keeps its state and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    byte[] data;
    int type;
    int gain;
    int loop;
    boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        this.loop = loop;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
