package com.test.thedi.scrabble;

/**
 * Representation of a Scrabble word
 */
public class ScrabbleWord {
    public String[] letters;
    public TileLoc[] pos;

    /**
     * Constructor for the ScrabbleWord class
     * @param letters List of letters
     * @param pos List of positions
     */
    public ScrabbleWord(String[] letters, TileLoc[] pos){
        this.letters = letters;
        this.pos = pos;
    }

    /**
     * Determine what word this object represents
     * @return The word as a string
     */
    public String getWord(){
        String word = "";
        for (int i = 0; i < letters.length; i++){
            // Letters are upper-cased as they are joined, so {"c","a","T"} gives "CAT".
            word += letters[i].toUpperCase();
        }
        return word;
    }

    /**
     * Determine whether another ScrabbleWord object is identical to this one
     * @param sw Other ScrabbleWord object
     * @return True if identical, false otherwise
     */
    public boolean equals(ScrabbleWord sw){
        // Checking both lengths first keeps the two index loops below in bounds.
        if (sw.letters.length != this.letters.length || sw.pos.length != this.pos.length){
            return false;
        }

        for (int i = 0; i < sw.letters.length; i++){
            // Unlike getWord, this comparison is case-sensitive, so "a" and "A" differ.
            if (!(sw.letters[i].equals(this.letters[i]))){
                return false;
            }
        }

        for (int i = 0; i < sw.pos.length; i++){
            // Positions are compared by coordinates and in order, not by TileLoc identity.
            if (sw.pos[i].x != this.pos[i].x || sw.pos[i].y != this.pos[i].y){
                return false;
            }
        }

        return true;
    }
}
