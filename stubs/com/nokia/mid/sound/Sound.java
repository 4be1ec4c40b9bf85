/*
 * Stand-in for the phone's com.nokia.mid.sound.Sound, which only a Nokia phone provides. ClassA
 * only constructs one (a tone of freq Hz lasting duration ms) and never plays it; music goes
 * through javax.microedition.media instead.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(int freq, long duration) {
    }
}
