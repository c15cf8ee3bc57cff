// Stand-in for the absent com.aapeli framework: what the server client may call back on the game.
package com.aapeli.singleclient;

public interface SingleGame {

    boolean isDebugMode();

    void connectionError();
}
