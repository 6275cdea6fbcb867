package com.test.thedi.scrabble;

/**
 * Details of a game in a game lobby
 */
public class GameDetails {
    public String id, name;
    public String[] members;

    /**
     * Constructor for the GameDetails class
     * @param id Game ID
     * @param name Game name
     * @param members People in the game lobby
     */
    public GameDetails(String id, String name, String[] members){
        this.id = id;
        this.name = name;
        this.members = members;
    }

    /**
     * Determine whether another set of game details describe an identical game
     * @param gd Other game details
     * @return true if equal, false otherwise
     */
    public boolean equals(GameDetails gd){
        // Lengths are compared first so the index loop below cannot run past the shorter array.
        if (members.length != gd.members.length){
            return false;
        }

        boolean membersEqual = true;

        for (int i = 0; i < gd.members.length; i++){
            // Members must match in the same order; the same names in a different order count as
            // different.
            if (!members[i].equals(gd.members[i])){
                membersEqual = false;
                break;
            }
        }

        return membersEqual && gd.id.equals(id) && gd.name.equals(name);
    }

    @Override
    public String toString() {
        return this.name + "[" + this.id + "]";
    }
}
