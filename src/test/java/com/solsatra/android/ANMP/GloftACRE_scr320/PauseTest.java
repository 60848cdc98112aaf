package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The pause menu from play: Resume plays on; Restart -> From checkpoint -> Yes puts the player
// back at the checkpoint reached; Main menu -> Yes goes to the main menu.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseTest {

    @Test
    public void pauseMenuResumesRestartsFromTheCheckpointAndQuits() throws Exception {
        startToMenu();
        choose(52); // Play
        play();
        pause();
        choose(70); // Resume
        waitFor(27);

        // the player is put on the level's checkpoint (type 3), which saves, then elsewhere
        GameEngine checkpoint = GameEngine.objectLists[0];
        while (checkpoint.typeId != 3) {
            checkpoint = checkpoint.next;
        }
        int x = checkpoint.x;
        int y = checkpoint.y;
        GameEngine.player.setPosition(x, y);
        frames(5);
        GameEngine.player.setPosition(300, y);
        frames(5);
        pause();
        choose(71); // Restart
        waitFor(22);
        // its rows slide in as the pause menu's do
        frames(20);
        press(DOWN);
        choose(128); // From checkpoint
        // the dialog: down moves to "Yes"
        press(DOWN);
        press(OK);
        waitFor(27);
        assertEquals(x, GameEngine.player.x);
        assertEquals(y, GameEngine.player.y);

        // "No" to "Quit to the main menu?" leaves the pause list on screen
        pause();
        int row = pixel(100, 185);
        choose(38); // Main menu
        press(OK);
        frames(10);
        assertEquals(row, pixel(100, 185));
        press(DOWN);
        choose(38);
        press(DOWN);
        press(OK);
        waitFor(6);
    }
}
