package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Death: when the player's health runs out, "Continue from the checkpoint?" Yes plays the level
// again, No goes to the main menu.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeathTest {

    @Test
    public void deathContinuesOnYesAndQuitsOnNo() throws Exception {
        startToMenu();
        choose(52); // Play
        play();
        die();
        // the dialog opens on "Yes"; no checkpoint was reached, so the level starts over with its
        // opening words and the player's full health
        press(OK);
        waitFor(28);
        play();
        assertEquals(GameEngine.player.getMaxHealth(), GameEngine.player.hitPoints);

        die();
        press(DOWN);
        press(OK);
        waitFor(6);
    }

    // The player, on its last point of health, is put on an enemy (type 1) of level 1.
    private static void die() throws Exception {
        GameEngine enemy = GameEngine.objectLists[0];
        while (enemy.typeId != 1) {
            enemy = enemy.next;
        }
        GameEngine.player.hitPoints = 1;
        GameEngine.player.setPosition(enemy.x, enemy.y);
        waitFor(32);
        frames(20);
    }
}
