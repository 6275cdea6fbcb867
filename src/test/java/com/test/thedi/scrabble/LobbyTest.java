/*
 * Checks MainActivity's lobby against a server started fresh for each test: the name panel and the
 * saved config file, the rejoin prompt for a player already in a game, the list of open games,
 * creating public and private games, joining, and answering join requests. Other parties are
 * played either by more MainActivity instances made with player, which share one files directory,
 * or by raw requests sent through the view's sendMessageToServer under made-up 16-letter IDs.
 */
package com.test.thedi.scrabble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lobby: name entry, returning player, game list, create, join, private games. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest extends ScrabbleTest {
    @Test
    public void nameEntryDefinesPlayerAndShowsGameList() throws Exception {
        MainActivity activity = start();
        waitFor(() -> shown(activity, R.id.name_prompt_view), activity);
        assertFalse(shown(activity, R.id.game_prompt_view));

        // Confirming an empty name is refused: no config is written and the name panel stays.
        click(activity, R.id.name_prompt_button);
        File config = new File(activity.getFilesDir(), ".spd.cfg");
        assertFalse(config.exists());
        assertTrue(shown(activity, R.id.name_prompt_view));

        type(activity, R.id.name_prompt_edittext, "Ann");
        ((EditText) activity.findViewById(R.id.name_prompt_edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> shown(activity, R.id.game_prompt_view), activity);
        assertFalse(shown(activity, R.id.name_prompt_view));

        List<String> saved = Files.readAllLines(config.toPath());
        // The config holds the player's ID as 16 capital letters on its first line and the name on
        // its second.
        assertTrue(saved.get(0).matches("[A-Z]{16}"));
        assertEquals("Ann", saved.get(1));
        // Looks the player up by the saved ID; the third line of the answer must hold the name.
        waitFor(() -> request(activity, "Get-Player-Info", null, null, saved.get(0), null)[2].equals("Ann"));
    }

    @Test
    public void returningPlayerIsAskedToRejoinTheirGame() throws Exception {
        // player deletes the config and then saves Ann's, so the starts below find Ann's ID
        // already saved and in game Alpha.
        createGame(player("Ann"), "Alpha", false);

        MainActivity declined = start();
        // With a saved config the name panel is skipped.
        assertFalse(shown(declined, R.id.name_prompt_view));
        waitFor(() -> shown(declined, R.id.prev_member_view), declined);
        assertEquals("It appears you are already a member of 'Alpha'. Do you wish to rejoin this game?",
                text(declined, R.id.prev_member_textview2));
        click(declined, R.id.prev_member_no_button);
        waitFor(() -> shown(declined, R.id.game_prompt_view), declined);

        // Declining did not take Ann out of the game, so the next start asks again.
        MainActivity rejoined = start();
        waitFor(() -> shown(rejoined, R.id.prev_member_view), rejoined);
        click(rejoined, R.id.prev_member_yes_button);
        waitFor(() -> shown(rejoined, R.id.game_waiting_view), rejoined);
        // G1 is Alpha, the only game on this server.
        assertEquals("G1", view(rejoined).waitingGameId);
        waitFor(() -> rows(rejoined, R.id.game_waiting_recyclerview).equals("Ann\n"), rejoined);
    }

    @Test
    public void gameListShowsOpenGamesWithMemberCounts() throws Exception {
        MainActivity activity = player("Ann");
        waitFor(() -> shown(activity, R.id.game_prompt_no_games_textview), activity);

        // The "1" detail makes Beta public, so Cy's join takes effect at once and the list shows
        // two members out of four.
        request(activity, "Create-Game", "BOBBOBBOBBOBBOBB", null, "Beta", "1");
        request(activity, "Join-Game", "CYCYCYCYCYCYCYCY", "G1", null, null);
        waitFor(() -> rows(activity, R.id.game_prompt_recyclerview).equals("Beta (2 / 4)\n"), activity);
        assertFalse(shown(activity, R.id.game_prompt_no_games_textview));
    }

    @Test
    public void createPublicAndPrivateGamesIntoWaitingRoom() throws Exception {
        MainActivity ann = player("Ann");
        click(ann, R.id.game_prompt_create_button);
        click(ann, R.id.create_game_button);
        waitFor(() -> shown(ann, R.id.create_game_view), ann);
        // The sleep gives any request time to land before checking that the panel stayed open and
        // the game list is unchanged.
        Thread.sleep(600);
        assertTrue(shown(ann, R.id.create_game_view));
        assertEquals(1, request(ann, "Get-Games", null, null, null, null).length);

        createGame(ann, "Alpha", false);
        waitFor(() -> rows(ann, R.id.game_waiting_recyclerview).equals("Ann\n"), ann);

        MainActivity bob = player("Bob");
        createGame(bob, "Secret", true);
        waitFor(() -> rows(bob, R.id.game_waiting_recyclerview).equals("Bob\n"), bob);

        // getGameName returns the game's name and its member count.
        assertArrayEquals(new String[] {"Secret", "1"}, view(ann).getGameName("G2"));
        // A join of the public game is answered 200, a join of the private one 204.
        assertTrue(request(ann, "Join-Game", "CYCYCYCYCYCYCYCY", "G1", null, null)[0].contains("200"));
        assertTrue(request(ann, "Join-Game", "CYCYCYCYCYCYCYCY", "G2", null, null)[0].contains("204"));
    }

    @Test
    public void joinPublicGameAndSeeCreatorStartIt() throws Exception {
        MainActivity ann = player("Ann");
        createGame(ann, "Alpha", false);
        MainActivity bob = player("Bob");
        waitFor(() -> rows(bob, R.id.game_prompt_recyclerview).equals("Alpha (1 / 4)\n"), bob);

        tapGame(bob, 0);
        waitFor(() -> shown(bob, R.id.game_waiting_view), bob);
        // A spell with the server out of reach: the waiting room keeps polling for the start
        String port = System.getProperty("scrabble.server.port");
        // A port freed right after binding has nothing listening, so requests fail until the real
        // port is restored.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("scrabble.server.port", String.valueOf(closed.getLocalPort()));
        Thread.sleep(1200);
        System.setProperty("scrabble.server.port", port);
        // Once the server is back, both waiting rooms list the two members in join order.
        waitFor(() -> rows(bob, R.id.game_waiting_recyclerview).equals("Ann\nBob\n"), bob);
        waitFor(() -> rows(ann, R.id.game_waiting_recyclerview).equals("Ann\nBob\n"), ann);

        click(ann, R.id.game_waiting_button);
        waitFor(() -> !shown(bob, R.id.game_waiting_view) && "G1".equals(view(bob).gameId), bob);
    }

    @Test
    public void privateGameRequestsAreAcceptedOrDeclined() throws Exception {
        MainActivity ann = player("Ann");
        createGame(ann, "Secret", true);

        MainActivity bob = player("Bob");
        tapGame(bob, 0);
        waitFor(() -> shown(bob, R.id.request_sent_view), bob);
        waitFor(() -> shown(ann, R.id.request_view), ann);
        assertEquals("Bob wants to join the game.", text(ann, R.id.request_textview));
        click(ann, R.id.request_accept_button);
        waitFor(() -> shown(bob, R.id.game_waiting_view), bob);
        waitFor(() -> rows(ann, R.id.game_waiting_recyclerview).equals("Ann\nBob\n"), ann);

        MainActivity cy = player("Cy");
        tapGame(cy, 0);
        // The request panel must now show Cy's request, not Bob's, which has already been
        // answered.
        waitFor(() -> shown(ann, R.id.request_view) && text(ann, R.id.request_textview).startsWith("Cy"), ann);
        click(ann, R.id.request_decline_button);
        waitFor(() -> shown(cy, R.id.request_denied_view), cy);
        assertFalse(shown(cy, R.id.game_waiting_view));
        click(cy, R.id.request_denied_button);
        waitFor(() -> shown(cy, R.id.game_prompt_view), cy);
        // Declining leaves the member list unchanged.
        assertEquals("Ann\nBob\n", rows(ann, R.id.game_waiting_recyclerview));
    }
}
