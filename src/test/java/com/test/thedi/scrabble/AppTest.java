package com.test.thedi.scrabble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ScrabbleServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    ScrabbleServer server;

    @Before
    public void startServer() throws Exception {
        server = new ScrabbleServer(0);
        server.start();
        System.setProperty("scrabble.server.host", "localhost");
        System.setProperty("scrabble.server.port", String.valueOf(server.port()));
        System.setProperty("scrabble.wordlist", "file:/usr/share/dict/words");
    }

    /** Robolectric lays views out but draws none: as the screen would, draw each view that asked for it. */
    static void drawFrames(MainActivity... activities) {
        for (MainActivity activity : activities) {
            View view = activity.findViewById(R.id.main_view);
            if (view.isDirty() && view.getWidth() > 0) {
                view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    static void waitFor(BooleanSupplier condition, MainActivity... activities) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawFrames(activities);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartShowsNamePanel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(activity, R.id.name_prompt_view), activity);
        assertEquals(View.GONE, activity.findViewById(R.id.game_prompt_view).getVisibility());
    }
}
