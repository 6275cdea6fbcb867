package com.test.thedi.scrabble;

import java.util.Arrays;

/**
 * Representation of a request to be passed to the server
 */
public class ServerRequest {
    public String fromId, method, content;
    public String gameId, detail;

    /**
     * Get this request in the form of a String array
     * @return The request as array of strings
     */
    public String[] toSendable(){
        // Each non-null field below appends one header in this fixed order, and null fields are
        // left out, so setting only method and gameId yields four lines.
        String[] clauses = {"GET /scrabble HTTP/1.1", "Host: game-server.example"};
        if (fromId != null){
            clauses = Arrays.copyOf(clauses, clauses.length + 1);

            clauses[clauses.length-1] = "From-Id: " + fromId;
        }

        if (method != null){
            clauses = Arrays.copyOf(clauses, clauses.length + 1);

            clauses[clauses.length-1] = "Method: " + method;
        }

        // An empty string still adds its header, with nothing after the label.
        if (content != null){
            clauses = Arrays.copyOf(clauses, clauses.length + 1);

            clauses[clauses.length-1] = "Content: " + content;
        }

        if (gameId != null){
            clauses = Arrays.copyOf(clauses, clauses.length + 1);

            clauses[clauses.length-1] = "Game-Id: " + gameId;
        }

        if (detail != null){
            clauses = Arrays.copyOf(clauses, clauses.length + 1);

            clauses[clauses.length-1] = "Detail: " + detail;
        }

        return clauses;
    }
}
