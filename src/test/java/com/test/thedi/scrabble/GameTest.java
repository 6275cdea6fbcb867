/*
 * Drives two MainActivity instances against one server to check a two-player game. startGame
 * brings both into a started game with full racks. The tests then either move tiles with synthetic
 * touches or write letters straight into the view's board arrays and call updPlayStatus, and they
 * read the outcome from the text the view draws. The helpers square, slot and tapPlayWord compute
 * screen points from the view's tileSize, width and height, so they must follow any change to the
 * view's layout. The fixed screen qualifier keeps those sizes the same from run to run.
 */
package com.test.thedi.scrabble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Play between two players, and the rules the status line rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class GameTest extends ScrabbleTest {
    /**
     * Set by startGame, which every test that uses them calls first.
     */
    MainActivity ann, bob;

    /** Ann creates a public game, Bob joins it, Ann starts it: Ann's move. */
    void startGame() throws Exception {
        ann = player("Ann");
        createGame(ann, "Duel", false);
        click(ann, R.id.game_waiting_button);
        assertTrue(shown(ann, R.id.game_waiting_view));

        bob = player("Bob");
        tapGame(bob, 0);
        // Ann starts only after Bob's join has reached her view, so both players are in the game
        // when it starts.
        waitFor(() -> view(ann).players.length == 2, ann);
        click(ann, R.id.game_waiting_button);
        // The game counts as ready only when both racks hold seven non-empty letters and each side
        // draws its turn line; Ann, the creator, is the one told it is her move.
        waitFor(() -> rackFull(ann) && rackFull(bob) && draw(ann).contains("Your move") && draw(bob).contains("Opponent's move"), ann, bob);
    }

    static boolean rackFull(MainActivity activity) {
        // Returns false at the first null or empty slot; an empty string marks a slot whose tile
        // is out on the board, as the rack assertions below show.
        for (String letter : view(activity).playerLetters) {
            if (letter == null || letter.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Where the board's square x, y is drawn in the view, as onDraw lays the board out. */
    static int[] square(MainActivity activity, int x, int y) {
        int size = view(activity).tileSize;
        // The board starts four tiles down, plus half of the height left over after 24 tile rows.
        // For example, with tileSize 40 and height 1000, top is 160 + (1000 - 960) / 2 = 180, so
        // square 7,7 lies at (7*40+20, 180+280+20) = (300, 480).
        int top = 4 * size + (view(activity).getHeight() - 24 * size) / 2;
        return new int[] {x * size + size / 2, top + y * size + size / 2};
    }

    /** Where the rack's slot is drawn in the view. */
    static int[] slot(MainActivity activity, int slot) {
        int width = view(activity).getWidth() / 7;
        // The rack splits the width into seven slots, and its tile size is the smaller of three
        // board tiles and one slot. For example, width 720 gives slots 102 wide, so slot 2 is
        // centred at x 255; with tileSize 40, size is min(120, 102) = 102, and the point sits 71
        // px above the bottom.
        int size = Math.min(3 * view(activity).tileSize, width);
        return new int[] {slot * width + width / 2, view(activity).getHeight() - size * 7 / 10};
    }

    /** A finger on the screen at a point of the view: the event reaches MainActivity.onTouchEvent. */
    static void touch(MainActivity activity, int action, int[] point) {
        int[] location = new int[2];
        // The view's offset on screen is added because the event is dispatched to the whole
        // activity, which locates the target by screen position.
        view(activity).getLocationOnScreen(location);
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, location[0] + point[0], location[1] + point[1], 0));
    }

    static void drag(MainActivity activity, int[] from, int[] to) throws InterruptedException {
        touch(activity, MotionEvent.ACTION_DOWN, from);
        touch(activity, MotionEvent.ACTION_MOVE, to);
        touch(activity, MotionEvent.ACTION_UP, to);
        waitFor(() -> true, activity);
    }

    static void tapPlayWord(MainActivity activity) {
        int size = view(activity).tileSize;
        // The play button is touched at the view's far right, half a tile into the band that
        // starts five tiles above the bottom.
        int[] button = {view(activity).getWidth() - 2, view(activity).getHeight() - 5 * size + size / 2};
        touch(activity, MotionEvent.ACTION_DOWN, button);
        touch(activity, MotionEvent.ACTION_UP, button);
    }

    /** Lays the move ("H,3,7 O,4,7": letter, x, y) as the player's new tiles and returns the drawn text. */
    static String status(MainActivity activity, String move) {
        MainActivity.ScrabbleView view = view(activity);
        // Tiles laid by an earlier call are blanked first, so each call judges only the given
        // move.
        for (TileLoc tile : view.playerTiles) {
            view.lettersPlayed[tile.x][tile.y] = "";
        }
        String[] tiles = move.split(" ");
        TileLoc[] placed = new TileLoc[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            String[] tile = tiles[i].split(",");
            // Each item reads letter,x,y, and the board array is indexed [x][y].
            placed[i] = new TileLoc(Integer.parseInt(tile[1]), Integer.parseInt(tile[2]));
            view.lettersPlayed[placed[i].x][placed[i].y] = tile[0];
        }
        // playerTiles is replaced before updPlayStatus runs, so the status is worked out from
        // exactly these tiles.
        view.playerTiles = placed;
        view.updPlayStatus();
        return draw(activity);
    }

    @Test
    public void startDealsTilesAndDrawsPlayersAndTurn() throws Exception {
        startGame();
        // The drawn text begins with each name followed by its score, both still zero.
        waitFor(() -> draw(ann).startsWith("Ann\n0\nBob\n0\n") && draw(bob).startsWith("Ann\n0\nBob\n0\n"), ann, bob);
        // Both clients must agree on whose turn it is; the first game created on a fresh server is
        // G1.
        assertEquals(view(ann).currTurn, view(bob).currTurn);
        assertEquals("G1", view(bob).gameId);
    }

    @Test
    public void tilesDragToBoardBackToRackAndWithinRack() throws Exception {
        startGame();
        // The rack is set directly, so the dragged letters are known.
        view(ann).playerLetters = new String[] {"C", "A", "T", "S", "E", "R", "O"};
        drag(ann, slot(ann, 0), square(ann, 7, 7));
        drag(ann, slot(ann, 1), square(ann, 8, 7));
        drag(ann, slot(ann, 2), square(ann, 9, 7));
        assertEquals("CAT", view(ann).lettersPlayed[7][7] + view(ann).lettersPlayed[8][7] + view(ann).lettersPlayed[9][7]);
        // C 3 + A 1 + T 1 = 5 points, the letter values Bob's board draws in the next test.
        assertTrue(draw(ann).contains("CAT is a valid word [5 points]\nPlay word"));

        // Taking the middle tile back leaves a gap between C and T.
        drag(ann, square(ann, 8, 7), slot(ann, 1));
        assertEquals("", view(ann).lettersPlayed[8][7]);
        assertTrue(draw(ann).contains("Tiles must be arranged without gaps"));

        // The O dropped on slot 3 pushes S, E and R one slot to the right; slots 0 and 2 stay
        // empty because C and T are still on the board.
        drag(ann, slot(ann, 6), slot(ann, 3));
        assertArrayEquals(new String[] {"", "A", "", "O", "S", "E", "R"}, view(ann).playerLetters);

        // The rack's rightmost pixels, past its seventh slot as the width is no multiple of seven
        int[] rightEdge = {view(ann).getWidth() - 1, slot(ann, 6)[1]};
        // The first drag drops on the edge pixels and the second starts from them, so both ends of
        // a drag are checked there.
        drag(ann, slot(ann, 1), rightEdge);
        drag(ann, rightEdge, slot(ann, 0));
        assertArrayEquals(new String[] {"", "", "O", "S", "E", "R", "A"}, view(ann).playerLetters);
    }

    @Test
    public void blankTilePlaysChosenLetterWithoutPoints() throws Exception {
        startGame();
        // A space is the blank tile; dropping it opens the letter chooser instead of placing a
        // letter.
        view(ann).playerLetters = new String[] {" ", "T", "E", "E", "E", "E", "E"};
        drag(ann, slot(ann, 0), square(ann, 7, 7));
        assertTrue(shown(ann, R.id.blank_tile_view));

        ((GridLayout) ann.findViewById(R.id.blank_tile_gridlayout)).getChildAt(0).performClick();
        waitFor(() -> !shown(ann, R.id.blank_tile_view), ann);
        // The chosen letter is stored in lower case, which marks a blank, so AT scores only T's 1
        // point.
        assertEquals("a", view(ann).lettersPlayed[7][7]);
        drag(ann, slot(ann, 1), square(ann, 8, 7));
        assertTrue(draw(ann).contains("AT is a valid word [1 points]"));
    }

    @Test
    public void playWordScoresRefillsRackAndPassesTurn() throws Exception {
        startGame();
        view(ann).playerLetters = new String[] {"C", "A", "T", "E", "E", "E", "E"};
        for (int i = 0; i < 3; i++) {
            drag(ann, slot(ann, i), square(ann, 7 + i, 7));
        }
        tapPlayWord(ann);

        waitFor(() -> rackFull(ann) && draw(ann).contains("Ann\n5\nBob\n0\n") && draw(ann).contains("Opponent's move"), ann, bob);
        // Bob's drawn text starts with the three new board letters, each followed by its value,
        // then the names and scores.
        waitFor(() -> draw(bob).startsWith("C\n3\nA\n1\nT\n1\nAnn\n5\nBob\n0\n") && draw(bob).contains("Your move"), ann, bob);
        assertEquals("CAT", view(bob).lettersPlayed[7][7] + view(bob).lettersPlayed[8][7] + view(bob).lettersPlayed[9][7]);
    }

    @Test
    public void wordListComesFromItsSetting() throws Exception {
        MainActivity.ScrabbleView dictionary = view(start());
        // The list loads in the background, so the first check waits for it; the match ignores
        // case, as "House" and the file's "qzx" show.
        waitFor(() -> dictionary.wordIsValid("House"));
        assertFalse(dictionary.wordIsValid("housx"));

        File words = File.createTempFile("words", ".txt");
        Files.write(words.toPath(), "qzx\n".getBytes());
        // The property takes a URI, and only activities started afterwards read it; the next
        // test's setup restores the system list.
        System.setProperty("scrabble.wordlist", words.toURI().toString());
        MainActivity.ScrabbleView own = view(start());
        waitFor(() -> own.wordIsValid("QZX"));
        assertFalse(own.wordIsValid("house"));
    }

    @Test
    public void firstMoveMustCoverCentreInOneLineWithoutGapsAsAWord() throws Exception {
        startGame();
        // HOUSE on row 6 misses square 7,7.
        assertTrue(status(ann, "H,3,6 O,4,6 U,5,6 S,6,6 E,7,6").contains("Word must occupy centre square"));
        assertTrue(status(ann, "C,7,7 A,8,8").contains("Tiles must be in a straight line"));
        assertTrue(status(ann, "C,7,7 T,9,7").contains("Tiles must be arranged without gaps"));
        assertTrue(status(ann, "H,3,7 O,4,7 U,5,7 S,6,7 X,7,7").contains("HOUSX is not a valid word"));
        // H on a double letter square: 4 * 2 + 4
        assertTrue(status(ann, "H,3,7 O,4,7 U,5,7 S,6,7 E,7,7").contains("HOUSE is a valid word [12 points]"));
    }

    @Test
    public void laterMoveMustTouchBoardAndScoresPremiumsOnlyOnce() throws Exception {
        startGame();
        // The first move is laid through status and then played, so HOUSE lies on row 7 for Bob.
        status(ann, "H,3,7 O,4,7 U,5,7 S,6,7 E,7,7");
        tapPlayWord(ann);
        waitFor(() -> draw(bob).contains("Your move") && view(bob).lettersPlayed[3][7].equals("H"), ann, bob);

        // 12,12 has no tile beside it.
        assertTrue(status(bob, "A,12,12").contains("New tiles must touch existing tiles"));
        // T on a double word square: (1 + 1 + 1 + 1) * 2
        assertTrue(status(bob, "T,4,4 R,4,5 I,4,6").contains("TRIO is a valid word [8 points]"));
        // Ann's H already used its double letter square
        assertTrue(status(bob, "S,8,7").contains("HOUSES is a valid word [9 points]"));
    }
}
