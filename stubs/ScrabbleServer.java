// Stand-in for the game's server, which can't be had here: not the real server, only a plain
// in-memory replacement that answers each request of the client's protocol
// from what the clients sent, so that the app can be run and tested.
// Start: java stubs/ScrabbleServer.java PORT
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ScrabbleServer extends Thread {
    private static final String TILES = "AAAAAAAAABBCCDDDDEEEEEEEEEEEEFFGGGHHIIIIIIIIIJKLLLLMMNNNNNNOOOOOOOOPPQRRRRRRSSSSTTTTTTUUUUVVWWXYYZ  ";
    private static final String NO_CONTENT = "HTTP/1.1 204 No Content\r\n\r\n";
    private static final String FORBIDDEN = "HTTP/1.1 403 Forbidden\r\n\r\n";

    private static class Game {
        String name;
        boolean isPublic, started;
        int turn;
        List<String> members = new ArrayList<>();
        Map<String, String> requests = new LinkedHashMap<>(); // requester id -> X (not answered), 1 or 0
        List<Character> bag = new ArrayList<>();
        char[][] board = new char[15][15];
    }

    private final ServerSocket serverSocket;
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Integer> scores = new HashMap<>();
    private final Map<String, Game> games = new LinkedHashMap<>();
    private final Random random = new Random();

    public ScrabbleServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        new ScrabbleServer(Integer.parseInt(args[0])).run();
    }

    /** One request a connection, answered in the order the connections came. */
    @Override
    public void run() {
        while (true) {
            try (Socket client = serverSocket.accept()) {
                client.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    int colon = line.indexOf(": ");
                    if (colon > 0) {
                        headers.put(line.substring(0, colon), line.substring(colon + 2));
                    }
                }
                String answer = answer(headers);
                Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
                out.write(answer);
                out.flush();
            } catch (IOException | RuntimeException e) {
                // A client that does not wait for the answer closes its end early; a malformed request gets none
            }
        }
    }

    private static String ok(Iterable<String> lines) {
        StringBuilder answer = new StringBuilder("HTTP/1.1 200 OK\r\n\r\n");
        for (String line : lines) {
            answer.append(line).append("\r\n");
        }
        return answer.toString();
    }

    private static String ok(String... lines) {
        return ok(java.util.Arrays.asList(lines));
    }

    private String answer(Map<String, String> headers) {
        String method = String.valueOf(headers.get("Method"));
        String from = headers.get("From-Id");
        String content = headers.get("Content");
        String detail = headers.get("Detail");

        switch (method) {
            case "Define-Name":
                names.put(from, content);
                scores.putIfAbsent(from, 0);
                for (Map.Entry<String, Game> entry : games.entrySet()) {
                    if (entry.getValue().members.contains(from)) {
                        return ok(entry.getKey());
                    }
                }
                return NO_CONTENT;

            case "Get-Games":
                List<String> open = new ArrayList<>();
                for (Map.Entry<String, Game> entry : games.entrySet()) {
                    if (!entry.getValue().started) {
                        open.add(entry.getKey());
                    }
                }
                return ok(open);

            case "Get-Player-Info":
                return ok(names.getOrDefault(content, ""), String.valueOf(scores.getOrDefault(content, 0)));

            case "Create-Game":
                Game created = new Game();
                created.name = content;
                created.isPublic = "1".equals(detail);
                created.members.add(from);
                for (char tile : TILES.toCharArray()) {
                    created.bag.add(tile);
                }
                String id = "G" + (games.size() + 1);
                games.put(id, created);
                return ok(id);
        }

        Game game = games.get(headers.get("Game-Id"));
        if (game == null) {
            return FORBIDDEN;
        }

        switch (method) {
            case "Get-Game-Name":
                return ok(game.name, String.valueOf(game.members.size()));

            case "Join-Game":
                if (game.members.contains(from)) {
                    return ok();
                }
                if (game.isPublic) {
                    game.members.add(from);
                    return ok();
                }
                game.requests.put(from, "X");
                return NO_CONTENT;

            case "Get-Members":
                return ok(game.members);

            case "Get-Requester":
                for (Map.Entry<String, String> request : game.requests.entrySet()) {
                    if (request.getValue().equals("X")) {
                        return ok(request.getKey());
                    }
                }
                return NO_CONTENT;

            case "Request-Response":
                game.requests.put(content, detail);
                if ("1".equals(detail) && !game.members.contains(content)) {
                    game.members.add(content);
                }
                return ok();

            case "Request-Accepted":
                return ok(game.requests.getOrDefault(from, "X"));

            case "Start-Game":
                game.started = true;
                game.turn = 0;
                return ok();

            case "Game-Started":
                return ok(game.started ? "1" : "0");

            case "Get-CurrTurn":
                return ok(game.members.get(game.turn));

            case "Pick-Letter":
                if (game.bag.isEmpty()) {
                    return ok("0");
                }
                int tile = random.nextInt(game.bag.size());
                char letter = "1".equals(content) ? game.bag.remove(tile) : game.bag.get(tile);
                return ok(String.valueOf(letter));

            case "Get-Letters":
                List<String> rows = new ArrayList<>();
                for (char[] row : game.board) {
                    rows.add(new String(row).replace('\0', '0'));
                }
                return ok(rows);

            case "Play-Word":
                for (String item : content.split(",")) {
                    game.board[Integer.parseInt(item.substring(0, 2))][Integer.parseInt(item.substring(2, 4))] = item.charAt(5);
                }
                scores.merge(from, Integer.parseInt(detail), Integer::sum);
                game.turn = (game.turn + 1) % game.members.size();
                return ok();
        }

        return FORBIDDEN;
    }
}
