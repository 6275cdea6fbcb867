/*
 * Holds one player's name, ID and score in public mutable fields; the constructor sets only name
 * and ID, so score starts at zero.
 */
package com.test.thedi.scrabble;

/**
 * Details of a player in a game
 */
public class PlayerDetails {
    public String id, name;
    public int score;

    /**
     * Constructor for the PlayerDetails class
     * @param name Player name
     * @param id Player ID
     */
    public PlayerDetails(String name, String id){
        this.name = name;
        this.id = id;
    }
}
