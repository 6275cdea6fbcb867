/*
 * Runs a networked word-tile board game client made of two cooperating parts. The activity drives
 * the lobby panels (name entry, game list, creating, joining, waiting, join requests, rejoining),
 * and the board view draws the board, rack and player list and handles tile dragging. Every server
 * exchange goes through ScrabbleView.sendMessageToServer, which sends a ServerRequest as
 * header-style lines and returns the reply, where a blank line separates the status and headers
 * from the body each caller reads. The shared integer gameStatus decides what is drawn and which
 * 500 ms polling timers do any work, while background threads do the networking and post view
 * changes through runOnUiThread. A move stays as tentative tiles in playerTiles until
 * updPlayStatus validates it and playWord sends it.
 */
package com.test.thedi.scrabble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Wires the layout's overlay panels to the shared ScrabbleView, forwards touches to it and owns
 * the game-list poll; every handler looks the view up by id rather than keeping a field.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created in onCreate and cancelled in onDestroy; the lobby and in-game timers started
     * elsewhere are held only in local variables.
     */
    private Timer gameListTimer;

    /**
     * Asks the server about the join request stored in requestId and reads the first body line
     * after the blank separator. With checkIfReceived true it reports whether any answer exists
     * (anything but "X"); with false it reports acceptance ("1"). Example: a body of "0" gives
     * true in the first mode and false in the second, which is how the polling task in joinGame
     * tells a denial from a pending request. Blocks on the network, so it is only called from
     * timer threads.
     */
    public boolean checkIfAccepted(boolean checkIfReceived) {
        final ScrabbleView scrabbleView = (ScrabbleView) findViewById(R.id.main_view);

        ServerRequest request = new ServerRequest();
        request.fromId = scrabbleView.playerId;
        request.gameId = scrabbleView.requestId;
        request.method = "Request-Accepted";
        // An empty reply splits into a single empty line, so the loop below never runs and false
        // is returned.
        String[] responseLines = scrabbleView.sendMessageToServer(request.toSendable(), true).split("\n");

        // Scanning starts at index 1 because index 0 is the status line; the first empty line ends
        // the headers and the next line is the answer.
        for (int i = 1; i < responseLines.length; i++) {
            if (responseLines[i].equals("")) {
                if (checkIfReceived) {
                    return !responseLines[i + 1].equals("X");
                } else {
                    return responseLines[i + 1].equals("1");
                }
            }
        }

        return false;
    }

    /**
     * Polls whether the game in waitingGameId has been started by its creator; a first body line
     * of "1" means started. Any other value, a missing separator or a failed request counts as not
     * started.
     */
    public boolean checkForStart() {
        final ScrabbleView scrabbleView = (ScrabbleView) findViewById(R.id.main_view);

        ServerRequest request = new ServerRequest();
        request.fromId = scrabbleView.playerId;
        request.gameId = scrabbleView.waitingGameId;
        request.method = "Game-Started";
        String[] responseLines = scrabbleView.sendMessageToServer(request.toSendable(), true).split("\n");

        for (int i = 1; i < responseLines.length; i++) {
            if (responseLines[i].equals("")) {
                return responseLines[i + 1].equals("1");
            }
        }

        return false;
    }

    /**
     * Maps members to their names in the same order for the waiting-room list; an empty players
     * array gives an empty list.
     */
    private String[] getPlayerNames(PlayerDetails[] players) {
        String[] names = new String[players.length];
        for (int i = 0; i < players.length; i++) {
            names[i] = players[i].name;
        }
        return names;
    }

    /**
     * Sends Join-Game on a new thread and branches on the status line: 200 means the player joined
     * and now waits for the start, 204 means the game needs the creator's approval, and any other
     * status leaves the game list showing. position indexes avGames and is used only when gameId
     * is null, so the rejoin path passes 0 together with an explicit id. Each branch starts 500 ms
     * polling timers whose bodies act only while gameStatus or requestId still show the matching
     * waiting state.
     */
    private void joinGame(final int position, final String gameId) {
        Thread joinThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ScrabbleView scrabbleView = (ScrabbleView) findViewById(R.id.main_view);
                final LinearLayout gamePromptView = (LinearLayout) findViewById(R.id.game_prompt_view);
                final LinearLayout gameWaitingView = (LinearLayout) findViewById(R.id.game_waiting_view);
                final Button gameWaitingButton = (Button) findViewById(R.id.game_waiting_button);
                final RecyclerView gameWaitingRV = (RecyclerView) findViewById(R.id.game_waiting_recyclerview);
                final ProgressBar gameWaitingPB = (ProgressBar) findViewById(R.id.game_waiting_progressbar);

                // The joiner's start button stops accepting clicks, so this player's game begins
                // only through the Game-Started flag polled below.
                gameWaitingButton.setClickable(false);

                ServerRequest request = new ServerRequest();
                request.fromId = scrabbleView.playerId;
                request.method = "Join-Game";
                // An explicit gameId from the rejoin path takes priority over the list position.
                request.gameId = ((gameId == null) ? scrabbleView.avGames[position].id : gameId);
                String[] responseLines = scrabbleView.sendMessageToServer(request.toSendable(), true).split("\n");

                // Status 200: joined at once. gameStatus 3 marks waiting in a lobby, and
                // waitingGameId is what getMembers and checkForStart query.
                if (responseLines[0].contains("200")) {
                    scrabbleView.gameStatus = 3;
                    scrabbleView.waitingGameId = (gameId == null) ? scrabbleView.avGames[position].id : gameId;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scrabbleView.repaint();
                            gamePromptView.setVisibility(View.GONE);
                            gameWaitingView.setVisibility(View.VISIBLE);
                        }
                    });

                    // Polls every 500 ms after an initial 500 ms delay. Once checkForStart
                    // succeeds it cancels itself, promotes waitingGameId to gameId, fills the rack
                    // and loads turn, board, members and scores, then starts a second timer that
                    // keeps refreshing them for the rest of the game.
                    Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Does nothing once the status has moved on, for example after the
                            // game has started and gameStatus became 0.
                            if (scrabbleView.gameStatus == 3) {
                                if (checkForStart()) {
                                    timer.cancel();
                                    // Status 0 makes onDraw draw the board and lets the touch
                                    // handlers act.
                                    scrabbleView.gameStatus = 0;
                                    scrabbleView.gameId = scrabbleView.waitingGameId;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            gameWaitingView.setVisibility(View.GONE);
                                        }
                                    });

                                    // getMembers must run before getPlayerInfo, which walks the
                                    // players array that getMembers rebuilds; getCurrTurn may
                                    // itself reload the board when the turn differs from the last
                                    // known one.
                                    scrabbleView.pickPlayerLetters();
                                    scrabbleView.getCurrTurn();
                                    scrabbleView.getLettersFromServer();
                                    scrabbleView.getMembers();
                                    scrabbleView.getPlayerInfo(false);

                                    // In-game refresh loop. The board is re-read here only while
                                    // no tentative tiles are placed, so a move being built is not
                                    // overwritten; getCurrTurn also re-reads it whenever the turn
                                    // changes.
                                    Timer newTimer = new Timer();
                                    newTimer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            scrabbleView.getCurrTurn();
                                            if (scrabbleView.playerTiles.length == 0) {
                                                scrabbleView.getLettersFromServer();
                                            }
                                            scrabbleView.getMembers();
                                            scrabbleView.getPlayerInfo(false);
                                        }
                                    }, 500, 500);
                                }

                                // Runs on every tick, including the one that just started the
                                // game, keeping the waiting-room name list current.
                                scrabbleView.getMembers();
                                scrabbleView.getPlayerInfo(false);

                                // The adapter's dataset is replaced on the timer thread and
                                // notifyDataSetChanged is posted afterwards, so the list redraws
                                // with the new names.
                                final RVAdapter adapter = (RVAdapter) gameWaitingRV.getAdapter();
                                adapter.dataset = getPlayerNames(scrabbleView.players);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        gameWaitingPB.setVisibility(View.GONE);
                                        gameWaitingRV.setVisibility(View.VISIBLE);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }, 500, 500);
                } else if (responseLines[0].contains("204")) {
                    // Status 204: the game needs approval. gameStatus 6 and requestId mark a
                    // pending request that the timer below polls.
                    scrabbleView.gameStatus = 6;
                    scrabbleView.requestId = (gameId == null) ? scrabbleView.avGames[position].id : gameId;

                    final LinearLayout requestSentView = (LinearLayout) findViewById(R.id.request_sent_view);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scrabbleView.repaint();
                            gamePromptView.setVisibility(View.GONE);
                            requestSentView.setVisibility(View.VISIBLE);
                        }
                    });

                    // Polls the pending request. On acceptance it moves to the waiting room
                    // (gameStatus 3) and starts the same start polling as the direct join; on an
                    // answer that is not acceptance it returns to gameStatus 1 and shows the
                    // denial panel.
                    Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // requestId is cleared once any answer arrives, which turns every
                            // later tick of this timer into a no-op.
                            if (scrabbleView.requestId != null) {
                                // Acceptance is checked first; only when not accepted does the
                                // second query tell a denial from no answer yet. Example: body "1"
                                // accepts; body "0" fails the first check and passes the second,
                                // so the request counts as denied; body "X" fails both and polling
                                // continues.
                                if (checkIfAccepted(false)) {
                                    scrabbleView.waitingGameId = scrabbleView.requestId;
                                    scrabbleView.requestId = null;
                                    scrabbleView.gameStatus = 3;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestSentView.setVisibility(View.GONE);
                                            gameWaitingView.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    // Waiting-room loop for a player whose request was accepted;
                                    // its else branch refreshes the member list while the creator
                                    // has not started yet.
                                    Timer timer = new Timer();
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (scrabbleView.gameStatus == 3) {
                                                if (checkForStart()) {
                                                    // Cancels this start-polling timer so the game is
                                                    // set up only once.
                                                    timer.cancel();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            gameWaitingView.setVisibility(View.GONE);
                                                        }
                                                    });

                                                    scrabbleView.gameStatus = 0;
                                                    scrabbleView.gameId = scrabbleView.waitingGameId;

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            gameWaitingView.setVisibility(View.GONE);
                                                        }
                                                    });

                                                    scrabbleView.pickPlayerLetters();
                                                    scrabbleView.getCurrTurn();
                                                    scrabbleView.getLettersFromServer();
                                                    scrabbleView.getMembers();
                                                    scrabbleView.getPlayerInfo(false);

                                                    // Same in-game refresh loop as the direct-join path:
                                                    // turn, board while no tentative tiles are placed,
                                                    // members and scores every 500 ms.
                                                    Timer timer = new Timer();
                                                    timer.scheduleAtFixedRate(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            scrabbleView.getCurrTurn();
                                                            if (scrabbleView.playerTiles.length == 0) {
                                                                scrabbleView.getLettersFromServer();
                                                            }
                                                            scrabbleView.getMembers();
                                                            scrabbleView.getPlayerInfo(false);
                                                        }
                                                    }, 500, 500);
                                                } else {
                                                    scrabbleView.getMembers();
                                                    scrabbleView.getPlayerInfo(false);

                                                    final RVAdapter adapter = (RVAdapter) gameWaitingRV.getAdapter();
                                                    adapter.dataset = getPlayerNames(scrabbleView.players);

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            adapter.notifyDataSetChanged();
                                                            gameWaitingPB.setVisibility(View.GONE);
                                                            gameWaitingRV.setVisibility(View.VISIBLE);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }, 500, 500);
                                } else if (checkIfAccepted(true)) {
                                    // gameStatus 1 lets onCreate's list timer refresh the game
                                    // list again behind the denial panel.
                                    scrabbleView.gameStatus = 1;
                                    scrabbleView.requestId = null;

                                    final LinearLayout requestSentView = (LinearLayout) findViewById(R.id.request_sent_view);
                                    final LinearLayout requestDeniedView = (LinearLayout) findViewById(R.id.request_denied_view);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestSentView.setVisibility(View.GONE);
                                            requestDeniedView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                    }, 500, 500);
                }
            }
        });

        joinThread.start();
    }

    /**
     * Links the view to this activity first, because the view's callbacks and redraws go through
     * mainActivity, then checks for an earlier game, sets up both lists, registers every panel
     * button and starts the game-list poll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final ScrabbleView scrabbleView = (ScrabbleView) findViewById(R.id.main_view);

        // Must be set before any redraw or network callback that uses mainActivity, such as
        // onDraw's lobby handling once finishInflate is true.
        scrabbleView.mainActivity = this;

        // A stored name means initPlayer found a saved profile; Define-Name is re-sent with the
        // saved id, and the body of a 200 answer is read as the id of a game the player already
        // belongs to.
        if (!scrabbleView.playerName.equals("")) {
            final ServerRequest request = new ServerRequest();
            request.method = "Define-Name";
            request.fromId = scrabbleView.playerId;
            request.content = scrabbleView.playerName;

            Thread messageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] responseLines = scrabbleView.sendMessageToServer(request.toSendable(), true).split("\n");

                    if (responseLines[0].contains("200")) {
                        // Each empty line triggers the rejoin prompt using the line after it; the
                        // first empty line is the header separator.
                        for (int i = 0; i < responseLines.length; i++) {
                            if (responseLines[i].equals("")) {
                                scrabbleView.prevGameId = responseLines[i + 1];
                                // Blocking lookup done on this message thread; only the name from
                                // getGameName's name and member-count pair is used.
                                final String prevGameName = scrabbleView.getGameName(scrabbleView.prevGameId)[0];

                                final TextView prevMemberTV2 = (TextView) findViewById(R.id.prev_member_textview2);
                                final LinearLayout prevMemberView = (LinearLayout) findViewById(R.id.prev_member_view);
                                final LinearLayout gamePromptView = (LinearLayout) findViewById(R.id.game_prompt_view);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // gameStatus 7 keeps the list timer and onDraw's lobby
                                        // branch idle while the rejoin question is shown.
                                        scrabbleView.gameStatus = 7;
                                        prevMemberTV2.setText("It appears you are already a member of '" + prevGameName + "'." + " Do you wish to rejoin this game?");
                                        prevMemberView.setVisibility(View.VISIBLE);
                                        gamePromptView.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                }
            });

            messageThread.start();
        }

        // Lets onDraw's lobby branch run; the constructor's first repaint happened before
        // mainActivity was linked, so that branch waits for this flag and the repaint that
        // follows.
        scrabbleView.finishInflate = true;
        scrabbleView.repaint();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.game_prompt_recyclerview);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A tap on a listed game joins it by its position in avGames; long taps do nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                joinGame(position, null);
            }
            @Override public void onLongItemClick(View view, int position) {}
        }));

        // The game-list adapter starts with a three-element array that the list timer later
        // replaces with formatted game names.
        RVAdapter adapter = new RVAdapter(new String[3]);
        recyclerView.setAdapter(adapter);

        RecyclerView gwRecyclerView = (RecyclerView) findViewById(R.id.game_waiting_recyclerview);
        gwRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager2 = new LinearLayoutManager(this);
        gwRecyclerView.setLayoutManager(layoutManager2);

        // Waiting-room adapter; its dataset is replaced with member names by the polling timers.
        RVAdapter adapter2 = new RVAdapter(new String[4]);
        gwRecyclerView.setAdapter(adapter2);

        // Returns from the denial panel to the game list; gameStatus was already set back to 1 by
        // the polling task that showed the panel.
        Button deniedButton = (Button) findViewById(R.id.request_denied_button);
        deniedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LinearLayout requestDeniedView = (LinearLayout) findViewById(R.id.request_denied_view);
                final LinearLayout gamePromptView = (LinearLayout) findViewById(R.id.game_prompt_view);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestDeniedView.setVisibility(View.GONE);
                        gamePromptView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        Button createButton = (Button) findViewById(R.id.game_prompt_create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // gameStatus 2 stops the game-list poll while the create panel is shown.
                scrabbleView.gameStatus = 2;

                final LinearLayout createView = (LinearLayout) findViewById(R.id.create_game_view);
                final LinearLayout gamePromptView = (LinearLayout) findViewById(R.id.game_prompt_view);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gamePromptView.setVisibility(View.GONE);
                        createView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        final CheckBox gameCreateCheckBox = (CheckBox) findViewById(R.id.create_game_checkbox);
        final EditText gameCreateEditText = (EditText) findViewById(R.id.create_game_edittext);

        Button gameCreateButton = (Button) findViewById(R.id.create_game_button);
        gameCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty game name is ignored and the panel stays open.
                final String gameName = gameCreateEditText.getText().toString();
                if (!gameName.equals("")) {
                    // A checked box makes the game private; detail carries "1" for public and "0"
                    // for private.
                    final boolean publicGame = !gameCreateCheckBox.isChecked();

                    final ServerRequest request = new ServerRequest();
                    request.fromId = scrabbleView.playerId;
                    request.method = "Create-Game";
                    request.content = gameName;
                    request.detail = publicGame ? "1" : "0";

                    Thread messageThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String[] responseLines = scrabbleView.sendMessageToServer(request.toSendable(), true).split("\n");

                            // The first body line after the separator is the new game's id and the
                            // creator enters the waiting room with gameStatus 3. The loop breaks
                            // after the first separator, so only one waiting timer is started.
                            for (int i = 1; i < responseLines.length; i++) {
                                if (responseLines[i].equals("")) {
                                    scrabbleView.gameStatus = 3;
                                    scrabbleView.waitingGameId = responseLines[i + 1];

                                    final LinearLayout createGameView = (LinearLayout) MainActivity.this.findViewById(R.id.create_game_view);
                                    final LinearLayout gameWaitingView = (LinearLayout) MainActivity.this.findViewById(R.id.game_waiting_view);

                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrabbleView.repaint();
                                            createGameView.setVisibility(View.GONE);
                                            gameWaitingView.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    final RecyclerView gameWaitingRV = (RecyclerView) MainActivity.this.findViewById(R.id.game_waiting_recyclerview);
                                    final ProgressBar gameWaitingPB = (ProgressBar) MainActivity.this.findViewById(R.id.game_waiting_progressbar);

                                    // Creator's waiting-room loop: refreshes members and names
                                    // every 500 ms and, for a private game, asks for a join
                                    // request. It acts only while gameStatus is 3, so it goes idle
                                    // once the start button sets 0.
                                    Timer timer = new Timer();
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (scrabbleView.gameStatus == 3) {
                                                scrabbleView.getMembers();
                                                scrabbleView.getPlayerInfo(false);

                                                final RVAdapter adapter = (RVAdapter) gameWaitingRV.getAdapter();
                                                adapter.dataset = getPlayerNames(scrabbleView.players);

                                                MainActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        gameWaitingPB.setVisibility(View.GONE);
                                                        gameWaitingRV.setVisibility(View.VISIBLE);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });

                                                if (!publicGame) {
                                                    scrabbleView.checkForRequester();
                                                }
                                            }
                                        }
                                    }, 500, 500);

                                    break;
                                }
                            }
                        }
                    });

                    messageThread.start();
                }
            }
        });

        Button startButton = (Button) findViewById(R.id.game_waiting_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A game needs at least two members before it can be started.
                if (scrabbleView.players.length > 1) {
                    // gameId and gameStatus change here on the UI thread so the board is drawn at
                    // once, while the server calls follow on a background thread.
                    scrabbleView.gameId = scrabbleView.waitingGameId;
                    scrabbleView.gameStatus = 0;

                    final LinearLayout gameWaitingView = (LinearLayout) MainActivity.this.findViewById(R.id.game_waiting_view);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameWaitingView.setVisibility(View.GONE);
                        }
                    });

                    final ServerRequest request = new ServerRequest();
                    request.fromId = scrabbleView.playerId;
                    request.gameId = scrabbleView.waitingGameId;
                    request.method = "Start-Game";

                    Thread messageThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Start-Game is sent without waiting for a reply; the rack is then
                            // filled and turn, board, members and scores are loaded in the same
                            // order as on the joiners' side.
                            scrabbleView.sendMessageToServer(request.toSendable(), false);

                            scrabbleView.pickPlayerLetters();
                            scrabbleView.getCurrTurn();
                            scrabbleView.getLettersFromServer();
                            scrabbleView.getMembers();
                            scrabbleView.getPlayerInfo(false);
                        }
                    });

                    messageThread.start();

                    // Creator's in-game refresh loop, identical to the joiners': turn, board while
                    // no tentative tiles are placed, members and scores every 500 ms.
                    Timer timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            scrabbleView.getCurrTurn();
                            if (scrabbleView.playerTiles.length == 0) {
                                scrabbleView.getLettersFromServer();
                            }
                            scrabbleView.getMembers();
                            scrabbleView.getPlayerInfo(false);
                        }
                    }, 500, 500);
                }
            }
        });

        Button acceptButton = (Button) findViewById(R.id.request_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting sends Request-Response with the requester's id as content and detail
                // "1", which the requester sees through checkIfAccepted. The panel returns to the
                // waiting room without waiting for the server.
                final ServerRequest request = new ServerRequest();
                request.fromId = scrabbleView.playerId;
                request.gameId = scrabbleView.waitingGameId;
                request.method = "Request-Response";
                request.content = scrabbleView.requesterId;
                request.detail = "1";

                Thread messageThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scrabbleView.sendMessageToServer(request.toSendable(), false);
                    }
                });

                messageThread.start();

                final LinearLayout requestView = (LinearLayout) MainActivity.this.findViewById(R.id.request_view);
                final LinearLayout gameWaitingView = (LinearLayout) MainActivity.this.findViewById(R.id.game_waiting_view);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestView.setVisibility(View.GONE);
                        gameWaitingView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        Button declineButton = (Button) findViewById(R.id.request_decline_button);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining sends the same message with detail "0", which the requester's poll
                // reads as an answer that is not acceptance.
                final ServerRequest request = new ServerRequest();
                request.fromId = scrabbleView.playerId;
                request.gameId = scrabbleView.waitingGameId;
                request.method = "Request-Response";
                request.content = scrabbleView.requesterId;
                request.detail = "0";

                Thread messageThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scrabbleView.sendMessageToServer(request.toSendable(), false);
                    }
                });

                messageThread.start();

                final LinearLayout requestView = (LinearLayout) MainActivity.this.findViewById(R.id.request_view);
                final LinearLayout gameWaitingView = (LinearLayout) MainActivity.this.findViewById(R.id.game_waiting_view);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestView.setVisibility(View.GONE);
                        gameWaitingView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // The blank-letter grid is expected to hold 26 buttons in alphabetical order; child i
        // picks the character with code 65 + i, so child 0 gives "A", child 2 gives "C" and child
        // 25 gives "Z".
        GridLayout blankTileGL = (GridLayout) findViewById(R.id.blank_tile_gridlayout);

        for (int i = 0; i < 26; i++) {
            final Button currButton = (Button) blankTileGL.getChildAt(i);
            final int buttonIndex = i;

            currButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrabbleView.pickBlank(String.valueOf((char)(buttonIndex + 65)));
                }
            });
        }

        // The game-list adapter is fetched once here and reused by every tick.
        final RecyclerView gamePromptRV = (RecyclerView) findViewById(R.id.game_prompt_recyclerview);
        final RVAdapter adapter3 = (RVAdapter) gamePromptRV.getAdapter();
        gameListTimer = new Timer();
        // Refreshes the game list every 500 ms while gameStatus is 1; the network calls run on the
        // timer thread and only visibility and adapter changes are posted to the UI thread. An
        // empty list shows the no-games text instead of the list.
        gameListTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (scrabbleView.gameStatus == 1) {
                    scrabbleView.getGames();

                    final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.game_prompt_recyclerview);
                    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.game_prompt_progressbar);
                    final TextView noGamesTV = (TextView) findViewById(R.id.game_prompt_no_games_textview);

                    if (scrabbleView.avGames.length == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                noGamesTV.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                noGamesTV.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // The names are built on the UI thread from avGames as it stands
                                // when the posted task runs.
                                adapter3.dataset = scrabbleView.getGameNames(scrabbleView.avGames);
                                adapter3.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }, 500, 500);

        final LinearLayout gamePromptView = (LinearLayout) findViewById(R.id.game_prompt_view);
        final LinearLayout prevMemberView = (LinearLayout) findViewById(R.id.prev_member_view);
        final Button prevMemberNo = (Button) findViewById(R.id.prev_member_no_button);
        final Button prevMemberYes = (Button) findViewById(R.id.prev_member_yes_button);

        prevMemberNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining to rejoin returns to the normal game list, which the list timer
                // refreshes from now on.
                scrabbleView.gameStatus = 1;
                gamePromptView.setVisibility(View.VISIBLE);
                prevMemberView.setVisibility(View.GONE);
            }
        });

        prevMemberYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejoining reloads the player's own score in the background and joins the stored
                // game id; the position argument is ignored because an id is given.
                prevMemberView.setVisibility(View.GONE);

                Thread messageThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        scrabbleView.getPlayerInfo(true);
                    }
                });

                messageThread.start();

                joinGame(0, scrabbleView.prevGameId);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the game-list poll.
        gameListTimer.cancel();
    }

    /**
     * Touches arrive at the activity and are converted to the board view's coordinates by
     * subtracting the view's on-screen origin, then dispatched by action: down may pick up a tile,
     * move drags it and up drops it or presses the play button. Always returns true so the rest of
     * the gesture keeps arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        int action = event.getAction();

        ScrabbleView scrabbleView = (ScrabbleView) findViewById(R.id.main_view);

        int[] viewLoc = new int[2];
        scrabbleView.getLocationOnScreen(viewLoc);
        int viewX = viewLoc[0];
        int viewY = viewLoc[1];

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scrabbleView.touchDown(x - viewX, y - viewY);
                break;

            case MotionEvent.ACTION_UP:
                scrabbleView.touchUp(x - viewX, y - viewY);
                break;

            case MotionEvent.ACTION_MOVE:
                scrabbleView.touchMove(x - viewX, y - viewY);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Main Scrabble view
     */
    public static class ScrabbleView extends View {
        /**
         * Set only in onSizeChanged; drawing and the touch handlers measure everything from it, so
         * they need a first layout pass before use.
         */
        private Rect canvasBounds;
        /**
         * Hosting activity, set in onCreate; used to find overlay panels by id and to post work to
         * the UI thread.
         */
        private MainActivity mainActivity;

        /**
         * Premium map for the top half of the board: eight comma-separated rows of 15 columns, the
         * last being the middle row. As scoring and drawing read it, "d" doubles a letter, "t"
         * triples it, "D" doubles the word, "T" triples it, "X" is the centre start square and "0"
         * is plain. Rows 8 to 14 reuse rows 6 to 0 in mirror order.
         */
        private String tileLayout = "T00d000T000d00T," +
                "0D000t000t000D0," +
                "00D000d0d000D00," +
                "d00D000d000D00d," +
                "0000D00000D0000," +
                "0t000t000t000t0," +
                "00d000d0d000d00," +
                "T00d000X000d00T";

        /**
         * Per-square flag indexed [x][y] marking squares whose premium is already used: set for
         * occupied squares when the board is loaded and for every square of a scored word in
         * playWord, so getWordPoints ignores their multipliers.
         */
        private boolean[][] specialUsed;

        /**
         * Pixel size of one board square; recomputed in onDraw as one fifteenth of the view width.
         */
        public int tileSize = 20;

        /**
         * Rack tile size and the heights of the player band and rack band, all recomputed in
         * onDraw from tileSize; the rack tile size is further capped at one seventh of the width
         * when the rack is drawn.
         */
        private int playerTileSize = 20;
        private int playerDrawHeight = 100;
        private int playerTileHeight = 100;

        /**
         * Members of the current game, rebuilt by getMembers and filled with names and scores by
         * getPlayerInfo; written by timer threads and read while drawing.
         */
        public PlayerDetails[] players = new PlayerDetails[0];
        /**
         * The seven rack slots: an empty string marks a free slot, null a slot never filled, and "
         * " a blank tile.
         */
        public String[] playerLetters = new String[7];

        /**
         * Word list source, overridable through a system property.
         */
        private String wordListSource = System.getProperty("scrabble.wordlist", "https://raw.githubusercontent.com/dwyl/english-words/master/words_alpha.txt");
        /**
         * Fixed-length dictionary array filled line by line by getWordList; wordIsValid scans all
         * of it.
         */
        private String[] wordList = new String[370103];

        /**
         * Board positions of the tiles placed in the current, unsent move, in placement order. The
         * letters themselves live in lettersPlayed; this array is what sets them apart from tiles
         * already played.
         */
        public TileLoc[] playerTiles = new TileLoc[0];
        /**
         * Board contents indexed [x][y]: "" for empty, an upper-case letter for a normal tile and
         * a lower-case letter for a blank with its chosen letter.
         */
        public String[][] lettersPlayed;

        /**
         * Set once the server reports an empty bag; afterwards playWord no longer refills the
         * rack.
         */
        private boolean bagEnd = false;

        /**
         * Screen state shared with MainActivity. As the code uses it: 0 in game, 1 game list, 2
         * creating a game, 3 waiting room, 4 choosing a blank's letter, 5 name entry, 6 join
         * request pending, 7 rejoin question. Only 0 and 4 draw the board, and touches act only in
         * 0.
         */
        private int gameStatus = 0;

        /**
         * Board origin in pixels; boardYOffset is recomputed in onDraw to centre the board between
         * the player band and the rack.
         */
        private int boardXOffset = 0;
        private int boardYOffset = 100;

        /**
         * Drag state: the letter being dragged, its current draw position, the tile's starting
         * corner and where the finger went down. All four are set together on pick-up and cleared
         * together on drop.
         */
        private String dragTile = null;
        private TileLoc dragPos = null;
        private TileLoc dragStart = null;
        private TileLoc dragStartTouch = null;

        /**
         * Identity read from the saved profile by initPlayer or created at name entry; both stay
         * empty until then.
         */
        private String playerId = "";
        private String playerName = "";
        /**
         * Games last fetched by getGames; null before the first fetch.
         */
        private GameDetails[] avGames = null;

        /**
         * Turns true at the end of onCreate's setup; onDraw does its lobby work only after that.
         */
        private boolean finishInflate = false;

        /**
         * Game ids for the different stages: waitingGameId for the lobby being waited in and what
         * getMembers queries, requestId for a pending join request, gameId for the running game,
         * and prevGameId for a game the server reported at start-up for rejoining.
         */
        public String waitingGameId = null;
        public String requestId = null;
        public String gameId = null;
        public String currTurn = null;
        public String prevGameId;

        /**
         * Own score kept locally: increased by playWord and reloaded by getPlayerInfo(true).
         */
        private int playerScore = 0;

        /**
         * Status line under the board. Its colour doubles as a flag: white means the move is
         * playable, and drawPlayerTiles and touchUp show and accept the play button only then.
         */
        private String playStatus = "";
        private int playStatusColour = 0xFFFFFFFF;

        /**
         * Player asking to join this player's private game, found by checkForRequester and sent
         * back in Request-Response.
         */
        public String requesterId = null;
        /**
         * Board square waiting for a letter after a blank was dropped there; -1 when no choice is
         * pending.
         */
        private int blankX = -1;
        private int blankY = -1;

        private Paint paint, playerBackPaint, playerTileBackPaint, whiteTextPaint, letterOutlPaint, letterBackPaint, letterTextPaint, boardBackPaint, dialogBackPaint, playStatusPaint, fullBackPaint;
        private Drawable blanktile;
        private Drawable d;
        private Drawable dw;
        private Drawable starttile;
        private Drawable t;
        private Drawable tw;

        /**
         * Builds paints and drawables and starts with an all-empty board, then begins the
         * word-list download, loads the saved profile and picks the first screen. initPlayer must
         * run before promptForName, which checks the name it loads.
         */
        public ScrabbleView(Context context, AttributeSet attrs) {
            super(context, attrs);

            specialUsed = new boolean[15][15];

            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            playerBackPaint = new Paint();
            playerBackPaint.setStyle(Paint.Style.FILL);
            playerBackPaint.setColor(0xFF0000FF);

            playerTileBackPaint = new Paint();
            playerTileBackPaint.setStyle(Paint.Style.FILL);
            playerTileBackPaint.setColor(0xFF008000);

            whiteTextPaint = new Paint();
            whiteTextPaint.setStyle(Paint.Style.FILL);
            whiteTextPaint.setColor(0xFFFFFFFF);
            whiteTextPaint.setTypeface(Typeface.create("SansSerif", Typeface.NORMAL));

            letterOutlPaint = new Paint();
            letterOutlPaint.setStyle(Paint.Style.STROKE);
            letterOutlPaint.setColor(0xFF000000);

            letterBackPaint = new Paint();
            letterBackPaint.setStyle(Paint.Style.FILL);
            letterBackPaint.setColor(0xFFFFDD8F);

            letterTextPaint = new Paint();
            letterTextPaint.setStyle(Paint.Style.FILL);
            letterTextPaint.setColor(0xFF000000);
            letterTextPaint.setTypeface(Typeface.create("SansSerif", Typeface.NORMAL));

            boardBackPaint = new Paint();
            boardBackPaint.setStyle(Paint.Style.FILL);
            boardBackPaint.setColor(0xFF006000);

            dialogBackPaint = new Paint();
            dialogBackPaint.setStyle(Paint.Style.FILL);
            dialogBackPaint.setColor(0xFFFFFFFF);

            playStatusPaint = new Paint();
            playStatusPaint.setStyle(Paint.Style.FILL);
            playStatusPaint.setTypeface(Typeface.create("SansSerif", Typeface.NORMAL));

            fullBackPaint = new Paint();
            fullBackPaint.setStyle(Paint.Style.FILL);
            fullBackPaint.setColor(0xFF008000);

            blanktile = context.getResources().getDrawable(R.drawable.blanktile);
            d = context.getResources().getDrawable(R.drawable.d);
            dw = context.getResources().getDrawable(R.drawable.dw);
            starttile = context.getResources().getDrawable(R.drawable.starttile);
            t = context.getResources().getDrawable(R.drawable.t);
            tw = context.getResources().getDrawable(R.drawable.tw);

            // Every square starts as the empty string, which all board checks treat as empty.
            lettersPlayed = new String[15][15];

            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 15; j++) {
                    lettersPlayed[i][j] = "";
                }
            }

            getWordList();
            initPlayer();
            promptForName();
        }

        /**
         * Downloads the word list on a new thread, one word per line into wordList. A failure is
         * only printed, so every word is then rejected; checks made during the download see only
         * the words read so far.
         */
        private void getWordList() {
            Thread getWordsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(wordListSource);
                        InputStream is = url.openStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line;

                        int i = 0;
                        while ((line = br.readLine()) != null) {
                            wordList[i] = line;
                            i++;
                        }

                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            getWordsThread.start();
        }

        /**
         * True when every letter on the board belongs to the unsent move, meaning nothing was
         * played before. Example: an empty board plus three placed tiles gives three occupied
         * squares against three playerTiles, so it is the first move; one earlier tile makes it
         * four against three.
         */
        private boolean isFirstMove() {
            int nonEmptySquares = 0;

            for (int i = 0; i < lettersPlayed.length; i++) {
                for (int j = 0; j < lettersPlayed[i].length; j++) {
                    if (!lettersPlayed[i][j].equals("")) {
                        nonEmptySquares++;
                    }
                }
            }

            return (nonEmptySquares == playerTiles.length);
        }

        /**
         * Collects the run of occupied squares through (x, y) in one direction. It walks back to
         * the first empty square and starts just after it, or at 0 if the run reaches the edge,
         * then collects forward until an empty square or the edge. Example: letters at x = 3 to 5
         * in a row and x = 4 give start 3 and three letters. The vertical branch uses
         * lettersPlayed.length as the column length because the board is square.
         */
        private ScrabbleWord extractWord(int x, int y, boolean xDir) {
            String[] letters = new String[0];
            TileLoc[] pos = new TileLoc[0];

            if (xDir) {
                int startX = 0;
                for (int i = x; i >= 0; i--) {
                    if (lettersPlayed[i][y].equals("")) {
                        startX = i + 1;
                        break;
                    }
                }

                for (int i = startX; i < lettersPlayed.length; i++) {
                    if (!lettersPlayed[i][y].equals("")) {
                        letters = Arrays.copyOf(letters, letters.length + 1);
                        letters[letters.length - 1] = lettersPlayed[i][y];
                        pos = Arrays.copyOf(pos, pos.length + 1);
                        pos[pos.length - 1] = new TileLoc(i, y);
                    } else {
                        break;
                    }
                }
            } else {
                int startY = 0;
                for (int i = y; i >= 0; i--) {
                    if (lettersPlayed[x][i].equals("")) {
                        startY = i + 1;
                        break;
                    }
                }

                for (int i = startY; i < lettersPlayed.length; i++) {
                    if (!lettersPlayed[x][i].equals("")) {
                        letters = Arrays.copyOf(letters, letters.length + 1);
                        letters[letters.length - 1] = lettersPlayed[x][i];
                        pos = Arrays.copyOf(pos, pos.length + 1);
                        pos[pos.length - 1] = new TileLoc(x, i);
                    } else {
                        break;
                    }
                }
            }

            return new ScrabbleWord(letters, pos);
        }

        /**
         * Returns the horizontal word through a square when it has a horizontal neighbour, the
         * vertical word when it has a vertical neighbour, or both. A square with no neighbours
         * yields a one-letter word, so the result is never empty. On edge squares the bounds
         * checks skip the neighbour that would fall off the board.
         */
        private ScrabbleWord[] findWordsAtPoint(int x, int y) {
            ScrabbleWord[] foundWords = new ScrabbleWord[0];

            if ((x > 0 && !lettersPlayed[x - 1][y].equals("")) || (x < 14 && !lettersPlayed[x + 1][y].equals(""))) {
                foundWords = Arrays.copyOf(foundWords, foundWords.length + 1);
                foundWords[foundWords.length - 1] = extractWord(x, y, true);
            }

            if ((y > 0 && !lettersPlayed[x][y - 1].equals("")) || (y < 14 && !lettersPlayed[x][y + 1].equals(""))) {
                foundWords = Arrays.copyOf(foundWords, foundWords.length + 1);
                foundWords[foundWords.length - 1] = extractWord(x, y, false);
            }

            if (foundWords.length == 0) {
                foundWords = new ScrabbleWord[] {
                        new ScrabbleWord(new String[] { lettersPlayed[x][y] }, new TileLoc[] { new TileLoc(x, y) })
                };
            }

            return foundWords;
        }

        /**
         * Linear search of the unsent move's positions; lets wordTouchesOthers ignore the player's
         * own new tiles.
         */
        private boolean isPlayerTile(int x, int y) {
            for (int i = 0; i < playerTiles.length; i++) {
                if (playerTiles[i].x == x && playerTiles[i].y == y) {
                    return true;
                }
            }

            return false;
        }

        /**
         * True when any square of the word has an occupied neighbour that is not part of the
         * unsent move. Neighbours off the board throw an index exception that is caught and
         * skipped, which is how edges are handled. Later checks run only while no contact has been
         * found, and the outer loop stops at the first contact.
         */
        private boolean wordTouchesOthers(ScrabbleWord sw) {
            boolean touches = false;

            for (int i = 0; i < sw.pos.length; i++) {
                try {
                    if (!isPlayerTile(sw.pos[i].x - 1, sw.pos[i].y)) {
                        touches = !lettersPlayed[sw.pos[i].x - 1][sw.pos[i].y].equals("");
                    }
                } catch (Exception e) {

                }

                try {
                    if (!touches && !isPlayerTile(sw.pos[i].x + 1, sw.pos[i].y)) {
                        touches = !lettersPlayed[sw.pos[i].x + 1][sw.pos[i].y].equals("");
                    }
                } catch (Exception e) {

                }

                try {
                    if (!touches && !isPlayerTile(sw.pos[i].x, sw.pos[i].y - 1)) {
                        touches = !lettersPlayed[sw.pos[i].x][sw.pos[i].y - 1].equals("");
                    }
                } catch (Exception e) {

                }

                try {
                    if (!touches && !isPlayerTile(sw.pos[i].x, sw.pos[i].y + 1)) {
                        touches = !lettersPlayed[sw.pos[i].x][sw.pos[i].y + 1].equals("");
                    }
                } catch (Exception e) {

                }

                if (touches) {
                    break;
                }
            }

            return touches;
        }

        /**
         * Lower-cases the word and scans the list linearly, so each call may walk the whole array.
         */
        public boolean wordIsValid(String word) {
            String s = word.toLowerCase();

            for (int i = 0; i < wordList.length; i++) {
                // Entries stay null until the word list has been downloaded
                if (s.equals(wordList[i])) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Maps a board square to its premium code from tileLayout, mirroring rows below the
         * middle. Example: y = 10 reads layout row 4, while y = 7 reads row 7 itself.
         */
        private String getTileType(int x, int y) {
            int i = (y > 7) ? (14 - y) : y;
            String[] layoutLines = tileLayout.split(",");
            return String.valueOf(layoutLines[i].charAt(x));
        }

        /**
         * Scores one word: each letter's value times 2 or 3 on an unused letter premium, summed,
         * then multiplied by every unused word premium it covers. Example: C, A, T with C on an
         * unused "d" square and T on an unused "D" square gives (6 + 1 + 1) times 2 = 16. Squares
         * marked in specialUsed score their plain value, and lower-case blank letters score 0.
         */
        private int getWordPoints(ScrabbleWord sw) {
            int points = 0;
            int wordMultiplier = 1;

            for (int i = 0; i < sw.letters.length; i++) {
                int letterMultiplier = 1;

                if (!specialUsed[sw.pos[i].x][sw.pos[i].y]) {
                    String tileType = getTileType(sw.pos[i].x, sw.pos[i].y);

                    switch (tileType) {
                        case "d":
                            letterMultiplier = 2;
                            break;

                        case "t":
                            letterMultiplier = 3;
                            break;

                        case "D":
                            wordMultiplier *= 2;
                            break;

                        case "T":
                            wordMultiplier *= 3;
                            break;
                    }
                }

                points += getPoints(sw.letters[i]) * letterMultiplier;
            }

            return points * wordMultiplier;
        }

        /**
         * Validates the unsent move in a fixed order and stops at the first failure: centre square
         * on a first move, one straight line, no gaps, contact with earlier tiles, then a
         * dictionary check of every word formed. Failures write a red message; success writes the
         * points in white, which arms the play button. With no tiles placed it only shows whose
         * turn it is. Synchronized with the touch handlers and pickBlank, which change the same
         * state; the repaint is posted because timer threads call this too.
         */
        public synchronized void updPlayStatus() {
            if (playerTiles.length > 0) {
                boolean onCentre = false;

                // On a first move one placed tile must cover the centre square (7, 7); later moves
                // skip this check.
                if (isFirstMove()) {
                    for (int i = 0; i < playerTiles.length; i++) {
                        if (playerTiles[i].x == 7 && playerTiles[i].y == 7) {
                            onCentre = true;
                            break;
                        }
                    }
                } else {
                    onCentre = true;
                }

                if (!onCentre) {
                    playStatus = "Word must occupy centre square";
                    playStatusColour = 0xFFBA0000;

                    return;
                }

                // A single tile needs no line or gap check.
                if (playerTiles.length > 1) {
                    boolean hasGaps = false;

                    // The direction comes from the first two tiles: differing x with equal y is
                    // horizontal, equal x with differing y is vertical, and anything else is
                    // rejected as not a line.
                    if (playerTiles[0].x != playerTiles[1].x && playerTiles[0].y == playerTiles[1].y) { // Horizontal
                        int minX = 14;
                        int maxX = 0;

                        for (int i = 0; i < playerTiles.length; i++) {
                            if (playerTiles[i].y != playerTiles[0].y) {
                                playStatus = "Tiles must be in a straight line";
                                playStatusColour = 0xFFBA0000;

                                return;
                            }

                            minX = Math.min(playerTiles[i].x, minX);
                            maxX = Math.max(playerTiles[i].x, maxX);
                        }

                        // Gaps are looked for on the board, not only among new tiles, so existing
                        // letters may fill the space between them. Example: new tiles at x = 3 and
                        // x = 5 pass only if x = 4 already holds a letter.
                        for (int i = minX; i < maxX; i++) {
                            if (lettersPlayed[i][playerTiles[0].y].equals("")) {
                                hasGaps = true;
                            }
                        }
                    } else if (playerTiles[0].x == playerTiles[1].x && playerTiles[0].y != playerTiles[1].y) { // Vertical
                        int minY = 14;
                        int maxY = 0;

                        for (int i = 0; i < playerTiles.length; i++) {
                            if (playerTiles[i].x != playerTiles[0].x) {
                                playStatus = "Tiles must be in a straight line";
                                playStatusColour = 0xFFBA0000;

                                return;
                            }

                            minY = Math.min(minY, playerTiles[i].y);
                            maxY = Math.max(maxY, playerTiles[i].y);
                        }

                        for (int i = minY; i < maxY; i++) {
                            if (lettersPlayed[playerTiles[0].x][i].equals("")) {
                                hasGaps = true;
                            }
                        }
                    } else {
                        playStatus = "Tiles must be in a straight line";
                        playStatusColour = 0xFFBA0000;

                        return;
                    }

                    if (hasGaps) {
                        playStatus = "Tiles must be arranged without gaps";
                        playStatusColour = 0xFFBA0000;

                        return;
                    }
                }

                // Collects every word formed through any new tile, dropping repeats found with
                // ScrabbleWord.equals, since two tiles of one word both report that word.
                ScrabbleWord[] foundWords = new ScrabbleWord[0];

                for (int i = 0; i < playerTiles.length; i++) {
                    ScrabbleWord[] tileWords = findWordsAtPoint(playerTiles[i].x, playerTiles[i].y);
                    for (int j = 0; j < tileWords.length; j++) {
                        boolean wordUnique = true;
                        for (int k = 0; k < foundWords.length; k++) {
                            if (foundWords[k].equals(tileWords[j])) {
                                wordUnique = false;
                                break;
                            }
                        }
                        if (wordUnique) {
                            foundWords = Arrays.copyOf(foundWords, foundWords.length + 1);
                            foundWords[foundWords.length - 1] = tileWords[j];
                        }
                    }
                }

                boolean wordsOK = true;

                // On later moves at least one formed word must touch a tile that is not part of
                // this move.
                if (!isFirstMove()) {
                    boolean touches = false;

                    for (int i = 0; i < foundWords.length; i++) {
                        touches = wordTouchesOthers(foundWords[i]);
                        if (touches) {
                            break;
                        }
                    }

                    if (!touches) {
                        playStatus = "New tiles must touch existing tiles";
                        playStatusColour = 0xFFBA0000;
                    }

                    wordsOK = touches;
                }

                if (wordsOK) {
                    // The first word missing from the dictionary rejects the whole move and is
                    // named in the message.
                    for (int i = 0; i < foundWords.length; i++) {
                        if (!wordIsValid(foundWords[i].getWord())) {
                            playStatus = foundWords[i].getWord() + " is not a valid word";
                            playStatusColour = 0xFFBA0000;
                            wordsOK = false;
                            break;
                        }
                    }
                }

                if (wordsOK) {
                    int points = 0;

                    for (int i = 0; i < foundWords.length; i++) {
                        points += getWordPoints(foundWords[i]);
                    }

                    // Several words show a combined total; exactly one shows the word itself with
                    // its points.
                    if (foundWords.length > 1) {
                        playStatus = "Valid move [" + points + " points]";
                        playStatusColour = 0xFFFFFFFF;
                    } else if (foundWords.length == 1) {
                        playStatus = foundWords[0].getWord() + " is a valid word [" + points + " points]";
                        playStatusColour = 0xFFFFFFFF;
                    } else {
                        if (isFirstMove()) {
                            String letter = lettersPlayed[playerTiles[0].x][playerTiles[0].y].toUpperCase();

                            if (wordIsValid(letter)) {
                                playStatus = letter + " is a valid word [" + points + " points]";
                                playStatusColour = 0xFFFFFFFF;
                            } else {
                                playStatus = letter + " is not a valid word";
                                playStatusColour = 0xFFBA0000;
                            }
                        } else {
                            playStatus = "Word must touch other tiles";
                            playStatusColour = 0xFFBA0000;
                        }
                    }
                }
            } else {
                // With no move in progress the status only reports the turn, which relies on
                // getCurrTurn having set currTurn.
                if (currTurn.equals(playerId)) {
                    playStatus = "Your move";
                    playStatusColour = 0xFFFFFFFF;
                } else {
                    playStatus = "Opponent's move";
                    playStatusColour = 0xFF888888;
                }
            }

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    repaint();
                }
            });
        }

        /**
         * Builds a 16-character string with SecureRandom: letters A to Z (codes 65 to 90) when
         * alpha is true, otherwise printable characters with codes 33 to 126. Example: a draw of
         * 0.5 in alpha mode gives 65 + 13 = 78, the letter N. Used as a new player's id.
         */
        public String generateRS(boolean alpha) {
            SecureRandom random = new SecureRandom();
            StringBuilder buffer = new StringBuilder(16);

            int randInt;

            for (int i = 0; i < 16; i++) {
                if (alpha) {
                    randInt = (int)(random.nextFloat() * 26) + 65;
                } else {
                    randInt = (int)(random.nextFloat() * 94) + 33;
                }

                buffer.append((char)randInt);
            }

            return buffer.toString();
        }

        /**
         * Without a saved name shows the name prompt (gameStatus 5, handled in onDraw); otherwise
         * goes straight to the game list.
         */
        private void promptForName() {
            if (playerName.equals("")) {
                gameStatus = 5;
                repaint();
            } else {
                promptForGame();
            }
        }

        /**
         * Returns the game's name and member count from the first two body lines, or "" and "0"
         * when no separator arrives, so callers parsing the count get 0.
         */
        public String[] getGameName(String gameId) {
            ServerRequest request = new ServerRequest();
            request.fromId = playerId;
            request.method = "Get-Game-Name";
            request.gameId = gameId;

            String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

            for (int i = 1; i < responseLines.length; i++) {
                if (responseLines[i].equals("")) {
                    return new String[] { responseLines[i + 1], responseLines[i + 2] };
                }
            }

            return new String[] { "", "0" };
        }

        /**
         * Fetches the ids of joinable games, then makes one Get-Game-Name call per id for its name
         * and member count. The array is sized from the lines left after the separator. Example:
         * lines status, header, blank, g1, g2 put the blank at index 2, giving 5 - 2 - 1 = 2 slots
         * filled at indexes 0 and 1. A status other than 200 leaves an empty array. Blocking, so
         * it is called from background threads.
         */
        private void getGames() {
            GameDetails[] availableGames = new GameDetails[0];

            ServerRequest request = new ServerRequest();
            request.method = "Get-Games";

            String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

            if (responseLines[0].contains("200")) {
                boolean gameIds = false;

                int headerLines = 0;

                for (int i = 1; i < responseLines.length; i++) {
                    if (responseLines[i].equals("")) {
                        gameIds = true;
                        availableGames = new GameDetails[responseLines.length - i - 1];
                        headerLines = i;
                    } else {
                        if (gameIds) {
                            String[] gameInfo = getGameName(responseLines[i]);

                            availableGames[i - headerLines - 1] = new GameDetails(responseLines[i], gameInfo[0], new String[Integer.parseInt(gameInfo[1])]);
                        }
                    }
                }
            }

            avGames = availableGames;
        }

        /**
         * Formats each game as its name plus "(members / 4)", the count coming from the members
         * array length set in getGames. Example: a game named Fun with 2 members shows "Fun (2 /
         * 4)".
         */
        private String[] getGameNames(GameDetails[] gameDetails) {
            String[] namesArray = new String[gameDetails.length];

            for (int i = 0; i < gameDetails.length; i++) {
                namesArray[i] = gameDetails[i].name + " (" + gameDetails[i].members.length + " / 4)";
            }

            return namesArray;
        }

        /**
         * gameStatus 1 makes the next onDraw show and fetch the game list and lets the list timer
         * run.
         */
        private void promptForGame() {
            gameStatus = 1;
            repaint();
        }

        /**
         * Loads the saved profile from the private file .spd.cfg: id on the first line and name on
         * the second, the layout the name prompt writes. A missing file leaves both empty, which
         * leads to the name prompt; read errors are ignored.
         */
        private void initPlayer() {
            File playerFile = getContext().getFileStreamPath(".spd.cfg");

            if (playerFile.exists()) {
                try {
                    InputStream is = getContext().openFileInput(".spd.cfg");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    playerId = reader.readLine();
                    playerName = reader.readLine();

                    reader.close();
                    is.close();
                } catch (Exception e) {

                }
            }
        }

        /**
         * Opens a new socket per message, sends each line with CRLF plus a closing blank line and,
         * with waitForRes, collects the reply lines joined by newlines. The status code is the
         * second word of the first reply line: 403 discards everything and returns "", 204 stops
         * at the first blank line, otherwise reading goes on until the server closes. Exceptions
         * are printed and whatever was read so far is returned; callers treat "" as no answer
         * since it splits into one empty line. Host and port come from system properties with
         * defaults.
         */
        public String sendMessageToServer(String[] message, boolean waitForRes) {
            final String SERVER_ADDRESS = System.getProperty("scrabble.server.host", "scrabble-server.example");

            String response = "";

            Log.d("MessageSender", "Sending message");

            try (Socket serverSocket = new Socket(InetAddress.getByName(SERVER_ADDRESS), Integer.getInteger("scrabble.server.port", 80))) {
                PrintWriter out = new PrintWriter(serverSocket.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(serverSocket.getInputStream()));

                for (int i = 0; i < message.length; i++) {
                    Log.d("MessageContent", message[i]);
                    out.print(message[i] + "\r\n");
                }

                out.print("\r\n");

                out.flush();

                if (waitForRes) {
                    Log.d("MessageSender", "Awaiting response");

                    String input;
                    String headerCode = "";

                    while ((input = in.readLine()) != null) {
                        if (headerCode.equals("")) {
                            headerCode = input.split(" ")[1];
                        }

                        if (headerCode.equals("403")) {
                            response = "";
                            break;
                        }

                        Log.d("MessageReceit", input);
                        response += input + "\n";

                        if (input.equals("") && headerCode.equals("204")) {
                            break;
                        }
                    }
                }

                Log.d("MessageSender", "Closing sockets");

                out.close();
                in.close();
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        /**
         * During a game only the player whose turn it is can pick up tiles. A touch in the rack
         * band takes the letter in that seventh of the width; a touch above the rack on a square
         * of the unsent move lifts it off the board and out of playerTiles, while earlier tiles
         * stay put. Example: width 1050 gives slots of 150, so x = 400 selects slot 2.
         * Synchronized with touchUp and updPlayStatus.
         */
        public synchronized void touchDown(int x, int y) {
            int canvasWidth = canvasBounds.right - canvasBounds.left;

            if (gameStatus == 0 && currTurn.equals(playerId)) {
                // The rack band runs from 1.2 to 0.2 rack tiles above the bottom, where
                // drawPlayerTiles draws the letters.
                if (y > canvasBounds.bottom - 1.2 * playerTileSize && y < canvasBounds.bottom - 0.2 * playerTileSize) {
                    int xSegWidth = (int)(canvasWidth / 7.0);

                    // Clamped so a touch in the rounding leftover at the right edge maps to the
                    // last slot.
                    int xSeg = Math.min((int)Math.floor(x / xSegWidth), playerLetters.length - 1);

                    int tileOffset = (xSegWidth - playerTileSize) / 2;

                    // The touch must land on the tile itself, not on the margins of its slot, and
                    // the slot must hold a letter.
                    if (x >= xSeg * xSegWidth + tileOffset && x <= (xSeg + 1) * xSegWidth - tileOffset && !playerLetters[xSeg].equals("")) {
                        dragTile = playerLetters[xSeg];
                        playerLetters[xSeg] = "";
                        // dragStartTouch keeps the finger position so touchMove can shift the tile
                        // by the finger's movement from this start.
                        dragStart = new TileLoc(xSeg * xSegWidth + tileOffset - 10, (int)(canvasBounds.bottom - 1.2 * playerTileSize));
                        dragPos = dragStart;
                        dragStartTouch = new TileLoc(x, y);
                    }
                } else if (y < canvasBounds.bottom - playerTileHeight) {
                    // Converts pixels to a board square. Example: tileSize 70, boardYOffset 324, x
                    // = 155 and y = 500 give tileX = floor(145 / 70) = 2 and tileY = floor(176 /
                    // 70) = 2.
                    int tileX = (int)Math.floor((x - boardXOffset - 10) / (double)tileSize);
                    int tileY = (int)Math.floor((y - boardYOffset) / (double)tileSize);

                    boolean tileOK = false;

                    // Removes the matching tile from playerTiles by shifting later entries down
                    // and shortening the array, keeping placement order.
                    for (int i = 0; i < playerTiles.length; i++) {
                        if (playerTiles[i].x == tileX && playerTiles[i].y == tileY) {
                            tileOK = true;

                            for (int j = i; j < playerTiles.length - 1; j++) {
                                playerTiles[j] = playerTiles[j + 1];
                            }

                            playerTiles = Arrays.copyOf(playerTiles, playerTiles.length - 1);
                        }
                    }

                    if (tileOK) {
                        String letter = lettersPlayed[tileX][tileY];
                        // A lower-case letter is a blank with a chosen letter; it returns to the
                        // rack as a blank " " so its letter can be chosen again.
                        if (letter.toLowerCase().equals(letter)) {
                            letter = " ";
                        }
                        dragTile = letter;
                        lettersPlayed[tileX][tileY] = "";
                        dragStart = new TileLoc(x - tileSize / 2, y - tileSize / 2);
                        dragPos = dragStart;
                        dragStartTouch = new TileLoc(x, y);

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                repaint();
                            }
                        });
                    }

                    // Revalidates the remaining tiles whether or not a tile was lifted.
                    updPlayStatus();
                }
            }
        }

        /**
         * Moves the dragged tile by the finger's offset from where it went down; it redraws
         * directly because it runs on the UI thread from onTouchEvent.
         */
        public void touchMove(int x, int y) {
            if (gameStatus == 0 && dragTile != null) {
                int xDiff = x - dragStartTouch.x;
                int yDiff = y - dragStartTouch.y;

                dragPos = new TileLoc(dragStart.x + xDiff, dragStart.y + yDiff);
                repaint();
            }
        }

        /**
         * Drops a dragged tile. Into the rack band it is inserted at the slot under the finger by
         * shifting letters toward the nearest free slot; onto an empty board square it joins the
         * unsent move, or for a blank opens the letter picker; anywhere else it returns to the
         * first free rack slot. Drag state is cleared in every drop case. Without a drag, a
         * release on the play button sends the move when the status is white and tiles are placed.
         */
        public synchronized void touchUp(final int x, final int y) {
            if (gameStatus == 0 && dragTile != null) {
                if (y >= canvasBounds.bottom - playerTileHeight) {
                    int canvasWidth = canvasBounds.right - canvasBounds.left;

                    int xSegWidth = (int)(canvasWidth / 7.0);

                    int xSeg = Math.min((int)Math.floor(x / xSegWidth), playerLetters.length - 1);

                    boolean moveRight = false;

                    int blankPos = -1;

                    // Looks right of the drop slot first; letters in between shift one place
                    // right. Example: slots A, B, "", C and a drop at slot 0 give blankPos 2 and
                    // end as dragged, A, B, C. A free slot is expected because the dragged tile
                    // came from a rack slot.
                    for (int i = xSeg; i < playerLetters.length; i++) {
                        if (playerLetters[i].equals("")) {
                            moveRight = true;
                            blankPos = i;
                            break;
                        }
                    }

                    if (!moveRight) {
                        // Otherwise the nearest free slot to the left is used and letters in
                        // between shift one place left.
                        for (int i = xSeg; i >= 0; i--) {
                            if (playerLetters[i].equals("")) {
                                blankPos = i;
                                break;
                            }
                        }

                        for (int i = blankPos; i < xSeg; i++) {
                            playerLetters[i] = playerLetters[i + 1];
                        }
                    } else {
                        for (int i = blankPos; i > xSeg; i--) {
                            playerLetters[i] = playerLetters[i - 1];
                        }
                    }

                    playerLetters[xSeg] = dragTile;
                } else {
                    int tileX = (int)Math.floor((x - boardXOffset - 10) / (double)tileSize);
                    int tileY = (int)Math.floor((y - boardYOffset) / (double)tileSize);

                    // Only empty squares inside the 15 by 15 board accept a tile.
                    if (tileX >= 0 && tileX <= 14 && tileY >= 0 && tileY <= 14 && lettersPlayed[tileX][tileY].equals("")) {
                        String letter = dragTile;

                        // A blank is not placed yet: gameStatus 4 stops touches and the picker
                        // panel is shown; pickBlank later places the chosen letter at blankX,
                        // blankY.
                        if (letter.equals(" ")) {
                            gameStatus = 4;
                            blankX = tileX;
                            blankY = tileY;

                            final LinearLayout blankTileView = (LinearLayout) mainActivity.findViewById(R.id.blank_tile_view);

                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    blankTileView.setVisibility(VISIBLE);
                                }
                            });
                        } else {
                            lettersPlayed[tileX][tileY] = letter;
                            playerTiles = Arrays.copyOf(playerTiles, playerTiles.length + 1);
                            playerTiles[playerTiles.length - 1] = new TileLoc(tileX, tileY);
                            updPlayStatus();
                        }
                    } else {
                        // Occupied or off-board drops put the tile back in the first free rack
                        // slot.
                        for (int i = 0; i < playerLetters.length; i++) {
                            if (playerLetters[i].equals("")) {
                                playerLetters[i] = dragTile;
                                break;
                            }
                        }
                    }
                }

                dragTile = null;
                dragStart = null;
                dragPos = null;
                dragStartTouch = null;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        repaint();
                    }
                });
            } else if (gameStatus == 0 && playStatusColour == 0xFFFFFFFF && playerTiles.length > 0) {
                Rect textBounds = new Rect();
                playStatusPaint.getTextBounds("Play word", 0, 9, textBounds);
                int textHeight = textBounds.bottom - textBounds.top;
                int textWidth = textBounds.right - textBounds.left;

                // Hit test for the play button using the rectangle drawPlayerTiles draws it in:
                // from the "Play word" text width plus one tile left of the right edge, within the
                // top strip of the rack band.
                if (x >= canvasBounds.right - textWidth - tileSize && y >= canvasBounds.bottom - playerTileHeight && y <= canvasBounds.bottom - playerTileHeight + textHeight + tileSize) {
                    playWord();
                }
            }
        }

        /**
         * Sends the unsent move and commits it locally. Each tile is encoded as two-digit x,
         * two-digit y, a dash and the stored letter, comma-separated: C at (7, 7) and A at (8, 7)
         * give "0707-C,0807-A". The score comes from the same word search and scoring as
         * updPlayStatus, is sent as detail and added to playerScore. Premiums of the scored
         * squares are then marked used, the rack is refilled unless the bag is empty and the turn
         * is re-read, each on its own thread.
         */
        public void playWord() {
            final ServerRequest request = new ServerRequest();
            request.fromId = playerId;
            request.method = "Play-Word";
            request.gameId = gameId;

            String compiledMove = "";
            for (int i = 0; i < playerTiles.length; i++) {
                String sX;

                if (playerTiles[i].x < 10) {
                    sX = "0" + playerTiles[i].x;
                } else {
                    sX = String.valueOf(playerTiles[i].x);
                }

                String sY;
                if (playerTiles[i].y < 10) {
                    sY = "0" + playerTiles[i].y;
                } else {
                    sY = String.valueOf(playerTiles[i].y);
                }

                String letter = lettersPlayed[playerTiles[i].x][playerTiles[i].y];

                compiledMove += sX + sY + "-" + letter;

                if (i != playerTiles.length - 1) {
                    compiledMove += ",";
                }
            }

            request.content = compiledMove;

            ScrabbleWord[] foundWords = new ScrabbleWord[0];

            for (int i = 0; i < playerTiles.length; i++) {
                ScrabbleWord[] tileWords = findWordsAtPoint(playerTiles[i].x, playerTiles[i].y);
                for (int j = 0; j < tileWords.length; j++) {
                    boolean wordUnique = true;
                    for (int k = 0; k < foundWords.length; k++) {
                        if (foundWords[k].equals(tileWords[j])) {
                            wordUnique = false;
                            break;
                        }
                    }
                    if (wordUnique) {
                        foundWords = Arrays.copyOf(foundWords, foundWords.length + 1);
                        foundWords[foundWords.length - 1] = tileWords[j];
                    }
                }
            }

            int points = 0;

            for (int i = 0; i < foundWords.length; i++) {
                points += getWordPoints(foundWords[i]);
            }

            request.detail = String.valueOf(points);

            playerScore += points;

            Thread messageThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendMessageToServer(request.toSendable(), false);
                }
            });

            messageThread.start();

            // Premiums are marked used only after scoring, so this move still gets them and later
            // words crossing these squares do not.
            for (int i = 0; i < foundWords.length; i++) {
                for (int j = 0; j < foundWords[i].pos.length; j++) {
                    specialUsed[foundWords[i].pos[j].x][foundWords[i].pos[j].y] = true;
                }
            }

            if (!bagEnd) {
                Thread lettersThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pickPlayerLetters();
                    }
                });

                lettersThread.start();
            }

            Thread turnThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getCurrTurn();
                }
            });

            turnThread.start();

            // Called while playerTiles still holds the move; emptying the array afterwards ends
            // the move locally.
            updPlayStatus();

            playerTiles = new TileLoc[0];
        }

        /**
         * Draws one letter from the game's bag, content "1" asking the server to remove it.
         * Returns the first body line, or "" when no separator arrives, for example after a
         * network failure.
         */
        private String pickLetter(boolean removeFromBag) {
            ServerRequest request = new ServerRequest();
            request.fromId = playerId;
            request.method = "Pick-Letter";
            request.gameId = gameId;
            request.content = removeFromBag ? "1" : "0";

            String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

            for (int i = 0; i < responseLines.length; i++) {
                if (responseLines[i].equals("")) {
                    try {
                        // An index past the end of the reply is caught and reported as "F".
                        return responseLines[i + 1];
                    } catch (Exception e) {
                        return "F";
                    }
                }
            }

            return "";
        }

        /**
         * Fills every empty or null rack slot in order with a letter from the server. A "0" reply
         * means the bag is empty: bagEnd is set and filling stops, leaving the remaining slots
         * empty. Blocking, so it runs on background threads.
         */
        private void pickPlayerLetters() {
            for (int i = 0; i < 7; i++) {
                if (playerLetters[i] == null || playerLetters[i].equals("")) {
                    String letter = pickLetter(true);

                    if (letter.equals("0")) {
                        bagEnd = true;
                        return;
                    }

                    playerLetters[i] = letter;
                }
            }
        }

        /**
         * Letter values from 1 for common letters up to 10 for Q and Z, for upper-case letters
         * only; anything else, including the rack blank " " and the lower-case letters of placed
         * blanks, is worth 0.
         */
        private int getPoints(String letter) {
            switch (letter) {
                case "A":
                case "E":
                case "I":
                case "O":
                case "U":
                case "L":
                case "N":
                case "S":
                case "T":
                case "R":
                    return 1;

                case "D":
                case "G":
                    return 2;

                case "B":
                case "C":
                case "M":
                case "P":
                    return 3;

                case "F":
                case "H":
                case "V":
                case "W":
                case "Y":
                    return 4;

                case "K":
                    return 5;

                case "J":
                case "X":
                    return 8;

                case "Q":
                case "Z":
                    return 10;

                default:
                    return 0;
            }
        }

        /**
         * Forces a redraw by toggling visibility; it touches the view hierarchy, so background
         * callers post it with runOnUiThread.
         */
        private void repaint() {
            setVisibility(GONE);
            setVisibility(VISIBLE);
        }

        /**
         * Draws a tile at (x, y) of the given size: background and outline, the upper-cased letter
         * centred at two thirds of the size, and its value at a quarter size near the top-right
         * corner unless that value is 0. The value uses the original case, so a blank's lower-case
         * letter appears upper-case with no number.
         */
        private void drawLetter(Canvas canvas, int x, int y, String letter, int letterSize) {
            String origLetter = letter;
            letter = letter.toUpperCase();
            letterOutlPaint.setStrokeWidth((int)(letterSize / 12.0));
            Rect letterRect = new Rect(x, y, x + letterSize, y + letterSize);
            canvas.drawRect(letterRect, letterBackPaint);
            canvas.drawRect(letterRect, letterOutlPaint);
            letterTextPaint.setTextSize(letterSize * 2 / 3);
            Rect letterBounds = new Rect();
            letterTextPaint.getTextBounds(letter, 0, 1, letterBounds);
            int letterWidth = letterBounds.right - letterBounds.left;
            int letterHeight = letterBounds.bottom - letterBounds.top;
            int letterX = (letterSize - letterWidth) / 2;
            int letterY = letterSize - letterHeight / 2;
            canvas.drawText(letter, x + letterX, y + letterY, letterTextPaint);
            letterTextPaint.setTextSize(letterSize / 4);
            String points = String.valueOf(getPoints(origLetter));
            if (!points.equals("0")) {
                canvas.drawText(points, (int)(x + letterSize * 3 / 4.0), (int)(y + letterSize / 4.0), letterTextPaint);
            }
        }

        /**
         * Occupied squares show their letter; empty squares show the premium image for their
         * layout code, and plain or unknown codes show the plain tile image.
         */
        private void drawTile(Canvas canvas, int x, int y, int tileX, int tileY, String type) {
            if (!lettersPlayed[tileX][tileY].equals("")) {
                drawLetter(canvas, x, y, lettersPlayed[tileX][tileY], tileSize);
            } else {
                Rect imageBounds = new Rect(x, y, tileSize + x, tileSize + y);
                Drawable tile = blanktile;

                switch (type) {
                    case "d":
                        tile = d;
                        break;

                    case "D":
                        tile = dw;
                        break;

                    case "t":
                        tile = t;
                        break;

                    case "T":
                        tile = tw;
                        break;

                    case "X":
                        tile = starttile;
                        break;
                }

                tile.setBounds(imageBounds);
                tile.draw(canvas);
            }
        }

        /**
         * Paints the board background between the player band and the rack, then draws 15 rows:
         * the eight layout rows top to bottom, then layout rows 6 down to 0 as board rows 8 to 14.
         * Example: the second loop's i = 1 draws board row 8 from layout row 6, and i = 7 draws
         * row 14 from layout row 0.
         */
        private void drawTiles(Canvas canvas) {
            Rect backRect = new Rect(canvasBounds.left, canvasBounds.top + playerDrawHeight, canvasBounds.right, canvasBounds.bottom - playerTileHeight);
            canvas.drawRect(backRect, boardBackPaint);

            String[] tileLines = tileLayout.split(",");

            int currY = boardYOffset;

            for (int i = 0; i < tileLines.length; i++) {
                for (int j = 0; j < tileLines[i].length(); j++) {
                    drawTile(canvas, boardXOffset + (j * tileSize), currY, j, i, String.valueOf(tileLines[i].charAt(j)));
                }

                currY += tileSize;
            }

            for (int i = 1; i < tileLines.length; i++) {
                for (int j = 0; j < tileLines[i].length(); j++) {
                    drawTile(canvas, boardXOffset + (j * tileSize), currY, j, tileLines.length + i - 1, String.valueOf(tileLines[tileLines.length - i - 1].charAt(j)));
                }

                currY += tileSize;
            }
        }

        /**
         * Lists members in the top band, names on the left and scores right-aligned; the player
         * whose turn it is is drawn white, the others grey. The band minus one tile is split
         * evenly. Example: a 288-pixel band with 72-pixel tiles and three players gives 72 pixels
         * per line.
         */
        private void drawPlayers(Canvas canvas) {
            Rect backRect = new Rect(canvasBounds.left, canvasBounds.top, canvasBounds.right, canvasBounds.top + playerDrawHeight);
            canvas.drawRect(backRect, playerBackPaint);

            Rect textBounds = new Rect();
            whiteTextPaint.getTextBounds("Text", 0, 4, textBounds);
            int textHeight = textBounds.bottom - textBounds.top;

            if (players.length > 0) {
                int indDrawHeight = (playerDrawHeight - tileSize) / players.length;

                int y = canvasBounds.top + tileSize + (indDrawHeight - textHeight) / 2;

                for (int i = 0; i < players.length; i++) {
                    whiteTextPaint.setColor(players[i].id.equals(currTurn) ? 0xFFFFFFFF : 0xFF888888);
                    canvas.drawText("  " + players[i].name, canvasBounds.left, y, whiteTextPaint);

                    Rect scoreBounds = new Rect();
                    String text = String.valueOf(players[i].score);
                    whiteTextPaint.getTextBounds(text, 0, text.length(), scoreBounds);
                    int scoreWidth = scoreBounds.right - scoreBounds.left;

                    canvas.drawText(text, canvasBounds.right - scoreWidth - tileSize / 2, y, whiteTextPaint);

                    y += indDrawHeight;
                }
            }
        }

        /**
         * Draws the rack band with each filled slot centred in its seventh of the width, then the
         * status line and, when the move is valid, the play button. The rack tile size is capped
         * at the slot width. Example: width 1080 gives 154-pixel slots and caps the 216-pixel tile
         * to 154, so x starts at 0.
         */
        private void drawPlayerTiles(Canvas canvas) {
            Rect backRect = new Rect(canvasBounds.left, canvasBounds.bottom - playerTileHeight, canvasBounds.right, canvasBounds.bottom);
            canvas.drawRect(backRect, playerTileBackPaint);

            int indTileWidth = (canvasBounds.right - canvasBounds.left) / 7;

            if (playerTileSize > indTileWidth) {
                playerTileSize = indTileWidth;
            }

            int x = (indTileWidth - playerTileSize) / 2;

            int tileY = (int)(canvasBounds.bottom - 1.2 * playerTileSize);

            for (int i = 0; i < playerLetters.length; i++) {
                if (!(playerLetters[i] == null || playerLetters[i].equals(""))) {
                    drawLetter(canvas, x, tileY, playerLetters[i], playerTileSize);
                }

                x += indTileWidth;
            }

            playStatusPaint.setColor(playStatusColour);

            Rect textBounds = new Rect();
            playStatusPaint.getTextBounds(playStatus, 0, playStatus.length(), textBounds);
            int textHeight = textBounds.bottom - textBounds.top;

            canvas.drawText("  " + playStatus, canvasBounds.left, canvasBounds.bottom - playerTileHeight + textHeight + tileSize / 2, playStatusPaint);

            // White status plus placed tiles is the playable state; touchUp tests the same
            // condition and rectangle for the button.
            if (playStatusColour == 0xFFFFFFFF && playerTiles.length > 0) {
                Rect playTextBounds = new Rect();
                playStatusPaint.getTextBounds("Play word", 0, 9, playTextBounds);
                int textWidth = playTextBounds.right - playTextBounds.left;
                Rect playRect = new Rect(canvasBounds.right - textWidth - tileSize, canvasBounds.bottom - playerTileHeight, canvasBounds.right, canvasBounds.bottom - playerTileHeight + textHeight + tileSize);
                canvas.drawRect(playRect, playerBackPaint);
                playStatusPaint.setColor(0xFFFFFFFF);
                canvas.drawText("Play word", canvasBounds.right - textWidth - tileSize / 2, canvasBounds.bottom - playerTileHeight + textHeight + tileSize / 2, playStatusPaint);
            }
        }

        private void drawDragTile(Canvas canvas) {
            if (dragTile != null) {
                drawLetter(canvas, dragPos.x, dragPos.y, dragTile, playerTileSize);
            }
        }

        /**
         * Derives every size from the width: tileSize is a fifteenth of it, the player band is 4
         * tiles high, the rack band 5 and rack tiles 3. The board is centred vertically between
         * the bands. Example: 1080 by 1800 gives tile 72, bands 288 and 360, and boardYOffset 288
         * + (1800 - 288 - 360 - 1080) / 2 = 324. Statuses 0 and 4 draw the game; others fill the
         * view green and, once setup is finished, status 1 starts a list fetch and status 5 shows
         * and wires the name prompt, on every redraw.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int canvasWidth = canvasBounds.right - canvasBounds.left;
            int canvasHeight = canvasBounds.bottom - canvasBounds.top;

            tileSize = (int)(canvasWidth / 15.0);

            playerDrawHeight = tileSize * 4;
            playerTileHeight = tileSize * 5;
            playerTileSize = tileSize * 3;

            whiteTextPaint.setTextSize(tileSize * 2 / 3);
            playStatusPaint.setTextSize(tileSize * 2 / 3);

            boardYOffset = playerDrawHeight + (canvasHeight - playerDrawHeight - playerTileHeight - tileSize * 15) / 2;

            // Status 4 keeps the board visible behind the blank-letter picker.
            if (gameStatus == 0 || gameStatus == 4) {
                drawTiles(canvas);
                drawPlayers(canvas);
                drawPlayerTiles(canvas);
                drawDragTile(canvas);
            } else {
                Rect canvasRect = new Rect(canvasBounds.left, canvasBounds.top, canvasBounds.right, canvasBounds.bottom);

                canvas.drawRect(canvasRect, fullBackPaint);
            }

            if (gameStatus != 0 && finishInflate) {
                switch (gameStatus) {
                    case 1:
                        final LinearLayout gamePromptView = (LinearLayout) mainActivity.findViewById(R.id.game_prompt_view);
                        gamePromptView.setVisibility(VISIBLE);

                        // Fetched on a new thread because getGames blocks on the network; the
                        // results are shown through runOnUiThread.
                        Thread gamesThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getGames();

                                final RecyclerView recyclerView = (RecyclerView) mainActivity.findViewById(R.id.game_prompt_recyclerview);
                                final ProgressBar progressBar = (ProgressBar) mainActivity.findViewById(R.id.game_prompt_progressbar);

                                if (avGames.length == 0) {
                                    final TextView noGamesTV = (TextView) mainActivity.findViewById(R.id.game_prompt_no_games_textview);
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(GONE);
                                            noGamesTV.setVisibility(VISIBLE);
                                            recyclerView.setVisibility(GONE);
                                        }
                                    });
                                } else {
                                    final RVAdapter adapter = (RVAdapter) recyclerView.getAdapter();

                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(GONE);
                                            recyclerView.setVisibility(VISIBLE);
                                            adapter.dataset = getGameNames(avGames);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });

                        gamesThread.start();

                        break;

                    case 5:
                        final LinearLayout gamePromptView2 = (LinearLayout) mainActivity.findViewById(R.id.game_prompt_view);
                        gamePromptView2.setVisibility(GONE);

                        final LinearLayout namePromptView = (LinearLayout) mainActivity.findViewById(R.id.name_prompt_view);
                        namePromptView.setVisibility(VISIBLE);

                        final EditText namePromptEditText = (EditText) mainActivity.findViewById(R.id.name_prompt_edittext);
                        // The keyboard action in the name field is handled like the button below:
                        // a non-empty name gets a fresh random id, is sent with Define-Name and
                        // saved to .spd.cfg as id then name, and the game list follows. Save
                        // errors are ignored, in which case the name prompt appears again on the
                        // next launch.
                        namePromptEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                final String username = v.getText().toString();

                                if (!username.equals("")) {
                                    playerName = username;
                                    playerId = generateRS(true);

                                    final ServerRequest request = new ServerRequest();
                                    request.method = "Define-Name";
                                    request.fromId = playerId;
                                    request.content = playerName;

                                    Thread messageThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendMessageToServer(request.toSendable(), false);
                                        }
                                    });

                                    messageThread.start();

                                    try {
                                        OutputStreamWriter osw = new OutputStreamWriter(getContext().openFileOutput(".spd.cfg", MODE_PRIVATE));
                                        osw.write(playerId + "\n" + playerName);
                                        osw.close();
                                    } catch (Exception e) {

                                    }

                                    namePromptView.setVisibility(GONE);
                                    promptForGame();
                                }

                                // Returning false leaves the default editor action handling in
                                // place.
                                return false;
                            }
                        });

                        Button namePromptButton = (Button) mainActivity.findViewById(R.id.name_prompt_button);
                        // The button runs the same registration steps as the editor action,
                        // reading the name from the field.
                        namePromptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final String username = namePromptEditText.getText().toString();

                                if (!username.equals("")) {
                                    playerName = username;
                                    playerId = generateRS(true);

                                    final ServerRequest request = new ServerRequest();
                                    request.method = "Define-Name";
                                    request.fromId = playerId;
                                    request.content = playerName;

                                    Thread messageThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendMessageToServer(request.toSendable(), false);
                                        }
                                    });

                                    messageThread.start();

                                    try {
                                        OutputStreamWriter osw = new OutputStreamWriter(getContext().openFileOutput(".spd.cfg", MODE_PRIVATE));
                                        osw.write(playerId + "\n" + playerName);
                                        osw.close();
                                    } catch (Exception e) {

                                    }

                                    namePromptView.setVisibility(GONE);
                                    promptForGame();
                                }
                            }
                        });

                        break;
                }
            }

            super.onDraw(canvas);
        }

        /**
         * The only place canvasBounds is set; it always starts at (0, 0) in the view's own
         * coordinates.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            canvasBounds = new Rect(0, 0, w, h);
        }

        /**
         * Reads whose turn it is from the first body line, refreshes the status line and, when the
         * turn differs from the last call, reloads the board so the previous player's move
         * appears. An empty reply keeps the old value.
         */
        public void getCurrTurn() {
            String prevTurn = currTurn;

            ServerRequest request = new ServerRequest();
            request.fromId = playerId;
            request.gameId = gameId;
            request.method = "Get-CurrTurn";

            String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

            for (int i = 1; i < responseLines.length; i++) {
                if (responseLines[i].equals("")) {
                    currTurn = responseLines[i + 1];
                    break;
                }
            }

            updPlayStatus();

            if (!currTurn.equals(prevTurn)) {
                getLettersFromServer();
            }
        }

        /**
         * Reloads the board only while no unsent tiles are placed, so a move in progress is never
         * overwritten. Each body line after the separator fills one x column, one character per y,
         * where "0" is empty and anything else a letter. Occupied squares are marked in
         * specialUsed so their premiums are not counted again. A repaint is always posted.
         */
        public void getLettersFromServer() {
            ServerRequest request = new ServerRequest();
            request.fromId = playerId;
            request.gameId = gameId;
            request.method = "Get-Letters";

            String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

            boolean letters = false;
            int letterStart = 0;

            if (playerTiles.length == 0) {
                for (int i = 0; i < responseLines.length; i++) {
                    if (responseLines[i].equals("")) {
                        letters = true;
                        letterStart = i + 1;
                    } else if (letters) {
                        for (int j = 0; j < responseLines[i].length(); j++) {
                            String letter = String.valueOf(responseLines[i].charAt(j));

                            // Example: a third body line "00CAT0000000000" puts C, A and T at x =
                            // 2, y = 2 to 4, and marks those three squares used.
                            lettersPlayed[i - letterStart][j] = letter.equals("0") ? "" : letter;
                            specialUsed[i - letterStart][j] = !letter.equals("0");
                        }
                    }
                }
            }

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    repaint();
                }
            });
        }

        /**
         * Rebuilds players from the member lines listed after the separator for waitingGameId,
         * which equals gameId once a game has started. Names and scores are filled afterwards by
         * getPlayerInfo.
         */
        public void getMembers() {
            ServerRequest request = new ServerRequest();
            request.fromId = playerId;
            request.method = "Get-Members";
            request.gameId = waitingGameId;

            String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

            boolean members = false;

            players = new PlayerDetails[0];

            for (int i = 0; i < responseLines.length; i++) {
                if (responseLines[i].equals("")) {
                    members = true;
                } else if (members) {
                    players = Arrays.copyOf(players, players.length + 1);
                    players[players.length - 1] = new PlayerDetails("", responseLines[i]);
                }
            }
        }

        /**
         * With ownInfo, reloads playerScore from the second body line of this player's own info.
         * Otherwise fills the name (first body line) and score (second) of every other member with
         * one request each and uses the local name and score for this player, then posts a
         * repaint.
         */
        public void getPlayerInfo(boolean ownInfo) {
            if (ownInfo) {
                ServerRequest request = new ServerRequest();
                request.fromId = playerId;
                request.method = "Get-Player-Info";
                request.content = playerId;

                String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

                for (int i = 1; i < responseLines.length; i++) {
                    if (responseLines[i].equals("")) {
                        playerScore = Integer.parseInt(responseLines[i + 2]);
                        break;
                    }
                }
            } else {
                for (int playerIdx = 0; playerIdx < players.length; playerIdx++) {
                    if (!players[playerIdx].id.equals(playerId)) {
                        ServerRequest request = new ServerRequest();
                        request.fromId = playerId;
                        request.method = "Get-Player-Info";
                        request.content = players[playerIdx].id;

                        String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

                        for (int j = 1; j < responseLines.length; j++) {
                            if (responseLines[j].equals("")) {
                                players[playerIdx].name = responseLines[j + 1];
                                players[playerIdx].score = Integer.parseInt(responseLines[j + 2]);
                                break;
                            }
                        }
                    } else {
                        players[playerIdx].name = playerName;
                        players[playerIdx].score = playerScore;
                    }
                }

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        repaint();
                    }
                });
            }
        }

        /**
         * For a game being waited in, asks the server for a pending joiner; a non-empty id leads
         * to a second request for that player's name, stores requesterId and swaps the waiting
         * room for the accept and decline panel. Called every 500 ms by the creator's waiting
         * timer for private games.
         */
        public void checkForRequester() {
            ServerRequest request = new ServerRequest();
            request.fromId = playerId;
            request.gameId = waitingGameId;
            request.method = "Get-Requester";

            String[] responseLines = sendMessageToServer(request.toSendable(), true).split("\n");

            if (responseLines[0].contains("200")) {
                String requestId = "";
                String requestName = "";

                for (int i = 0; i < responseLines.length; i++) {
                    if (responseLines[i].equals("")) {
                        requestId = responseLines[i + 1];
                        break;
                    }
                }

                if (!requestId.equals("")) {
                    ServerRequest request2 = new ServerRequest();
                    request2.fromId = playerId;
                    request2.method = "Get-Player-Info";
                    request2.content = requestId;

                    String[] responseLinesA = sendMessageToServer(request2.toSendable(), true).split("\n");

                    for (int i = 1; i < responseLinesA.length; i++) {
                        if (responseLinesA[i].equals("")) {
                            requestName = responseLinesA[i + 1];
                            break;
                        }
                    }

                    final LinearLayout gameWaitingView = (LinearLayout) mainActivity.findViewById(R.id.game_waiting_view);
                    final LinearLayout requestView = (LinearLayout) mainActivity.findViewById(R.id.request_view);
                    final TextView requestTextView = (TextView) mainActivity.findViewById(R.id.request_textview);

                    final String reqName = requestName;

                    requesterId = requestId;

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gameWaitingView.setVisibility(GONE);
                            requestView.setVisibility(VISIBLE);
                            requestTextView.setText(reqName + " wants to join the game.");
                        }
                    });
                }
            }
        }

        /**
         * Completes a blank drop: stores the chosen letter in lower case at the remembered square,
         * so it scores 0 and is recognised as a blank when lifted, adds the square to the move and
         * revalidates. The pending square resets to -1 and gameStatus returns to 0 so touches work
         * again. Example: choosing C for a blank dropped at (4, 7) stores "c" there.
         */
        public synchronized void pickBlank(String letter) {
            lettersPlayed[blankX][blankY] = letter.toLowerCase();
            playerTiles = Arrays.copyOf(playerTiles, playerTiles.length + 1);
            playerTiles[playerTiles.length - 1] = new TileLoc(blankX, blankY);
            blankX = -1;
            blankY = -1;
            updPlayStatus();

            final LinearLayout blankTileView = (LinearLayout) mainActivity.findViewById(R.id.blank_tile_view);

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blankTileView.setVisibility(GONE);
                    repaint();
                }
            });

            dragTile = null;
            dragStart = null;
            dragPos = null;
            dragStartTouch = null;
            gameStatus = 0;
        }
    }
}
