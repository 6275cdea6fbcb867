/*
 * Base class for the Robolectric tests. Before each test it starts a new ScrabbleServer on a free
 * loopback port and points the app at it, and at the system word list, through system properties.
 * It offers helpers that act as a user would: start, click, type, tap a row, register a player and
 * create a game. Other helpers read state back: draw, shown, text and rows. Every check that
 * depends on the server or on posted UI work goes through waitFor. All helpers are static and take
 * the activity to act on, so several players can run side by side in one test.
 */
package com.test.thedi.scrabble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ScrabbleServer;

/** Starts the stand-in server on a free port and drives MainActivity as a user would. */
public abstract class ScrabbleTest {
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back after binding.
        ScrabbleServer server = new ScrabbleServer(0);
        server.start();
        System.setProperty("scrabble.server.host", "localhost");
        System.setProperty("scrabble.server.port", String.valueOf(server.port()));
        // Reset for each test, which undoes a test that pointed the word list elsewhere.
        System.setProperty("scrabble.wordlist", "file:/usr/share/dict/words");
    }

    static MainActivity start() {
        // setup takes the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.ScrabbleView view(MainActivity activity) {
        return (MainActivity.ScrabbleView) activity.findViewById(R.id.main_view);
    }

    /** Draws the board view as the screen would and returns the text it drew, a line each. */
    static String draw(MainActivity activity) {
        View view = view(activity);
        // A new canvas backed by a bitmap of the view's size is made on each call, so
        // Robolectric's shadow records only this draw's text calls, which the loop joins trimmed,
        // one per line.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        String text = "";
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text += shadowOf(canvas).getDrawnTextEvent(i).text.trim() + "\n";
        }
        return text;
    }

    /** Robolectric lays views out but draws none: runs the UI thread and draws each view that asks for it. */
    static void waitFor(BooleanSupplier condition, MainActivity... activities) throws InterruptedException {
        // At most 300 rounds, each running 20 ms of looper time and sleeping 20 ms of real time,
        // so about 6 s; the final assert fails the test if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (MainActivity activity : activities) {
                // Only a dirty view is drawn, so work done while drawing runs after each change,
                // as it would when a frame is drawn.
                if (view(activity).isDirty()) {
                    draw(activity);
                }
            }
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A new player: no saved name, so the name panel; the name confirmed by its button. */
    static MainActivity player(String name) throws InterruptedException {
        // Deleting the saved config makes the new activity treat this as a new player; all
        // activities share the application's files directory.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), ".spd.cfg").delete();
        MainActivity activity = start();
        waitFor(() -> shown(activity, R.id.name_prompt_view), activity);
        type(activity, R.id.name_prompt_edittext, name);
        click(activity, R.id.name_prompt_button);
        waitFor(() -> shown(activity, R.id.game_prompt_view), activity);
        return activity;
    }

    static void createGame(MainActivity activity, String name, boolean isPrivate) throws InterruptedException {
        click(activity, R.id.game_prompt_create_button);
        waitFor(() -> shown(activity, R.id.create_game_view), activity);
        type(activity, R.id.create_game_edittext, name);
        if (isPrivate) {
            click(activity, R.id.create_game_checkbox);
        }
        click(activity, R.id.create_game_button);
        waitFor(() -> shown(activity, R.id.game_waiting_view), activity);
    }

    /** The text of the rows a list shows, one a line. */
    static String rows(MainActivity activity, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(id);
        String rows = "";
        // Only rows attached as children are read, so rows scrolled out of sight are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += ((TextView) list.getChildAt(i)).getText() + "\n";
        }
        return rows;
    }

    /** Taps the given row of the game list with a finger. */
    static void tapGame(MainActivity activity, int row) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.game_prompt_recyclerview);
        waitFor(() -> list.getChildCount() > row, activity);
        View child = list.getChildAt(row);
        // The tap lands at the row's centre in the list's own coordinates because it is dispatched
        // to the list; down and up share one timestamp, so it reads as a quick tap, not a long
        // press.
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A request of the client's own form, sent for another party through the app's own sender. */
    static String[] request(MainActivity activity, String method, String fromId, String gameId, String content, String detail) {
        ServerRequest request = new ServerRequest();
        request.method = method;
        request.fromId = fromId;
        request.gameId = gameId;
        request.content = content;
        request.detail = detail;
        // The answer text is split into lines, which callers index by position.
        return view(activity).sendMessageToServer(request.toSendable(), true).split("\n");
    }
}
