// Stand-in for the absent com.aapeli framework: the player's own best score on a top list.
package com.aapeli.client;

public class PersonalScoreUnit {

    private final String clientData;

    public PersonalScoreUnit(String clientData) {
        this.clientData = clientData;
    }

    /** The text the game stored with its score. */
    public String getClientData() {
        return clientData;
    }
}
