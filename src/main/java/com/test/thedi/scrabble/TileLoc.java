package com.test.thedi.scrabble;

/**
 * Location of a tile in the Scrabble grid
 */
public class TileLoc {
    public int x, y;

    /**
     * Constructor for the TileLoc class
     * @param x x position
     * @param y y position
     */
    public TileLoc(int x, int y){
        // No range is checked; any int, including negatives, is stored.
        this.x = x;
        this.y = y;
    }
}
