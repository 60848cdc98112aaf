package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Death: when the player's health runs out, "Continue from the checkpoint?" Yes plays the level
// again (from the checkpoint once one is reached), No goes to the main menu.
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

        // an object rides another that a script then removes (opcodes 99 and 111), and the player
        // reaches the checkpoint: after the next death, Yes goes on from the checkpoint
        GameEngine rider = null;
        GameEngine parent = null;
        for (GameEngine o = GameEngine.objectLists[0]; o != null; o = o.next) {
            if (o.typeId >= 0 && o.typeId != 1 && o.typeId != 3 && o.spawnData[0] > 0) {
                if (rider == null) {
                    rider = o;
                } else if (parent == null) {
                    parent = o;
                }
            }
        }
        GameEngine.linkActor(rider, parent.spawnData[0], 0, 0);
        parent.destroy();
        GameEngine checkpoint = GameEngine.objectLists[0];
        while (checkpoint.typeId != 3) {
            checkpoint = checkpoint.next;
        }
        GameEngine.player.setPosition(checkpoint.x, checkpoint.y);
        frames(5);
        die();
        press(OK);
        play();
        assertEquals(GameScreen.readShort(GameEngine.records, 2), GameEngine.player.x);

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
