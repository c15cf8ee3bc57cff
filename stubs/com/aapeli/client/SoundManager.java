// Stand-in for the absent com.aapeli framework: no sound files ship and no device is assumed, so sounds play nothing.
package com.aapeli.client;

public class SoundManager {

    public void defineSound(String name) {
    }

    public void play(String name) {
    }
}
