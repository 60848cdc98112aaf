package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The challenges: the bonus item found in level 1 opens them from the level's results; sent to
// the first challenge, the item comes back with the challenge's experience, which is saved.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest {

    @Test
    public void theBonusItemOfALevelIsSentToAChallengeAndGainsExperience() throws Exception {
        startToMenu();
        choose(52); // Play
        play();
        // the player is put on the level's bonus item (type 55, variant 4), then on the exit (4)
        GameEngine item = null;
        GameEngine exit = null;
        for (GameEngine obj = GameEngine.objectLists[0]; obj != null; obj = obj.next) {
            if (obj.typeId == 55 && obj.spawnData[6] == 4) {
                item = obj;
            } else if (obj.typeId == 4) {
                exit = obj;
            }
        }
        GameEngine.player.setPosition(item.x, item.y);
        frames(10);
        assertEquals(1, GameScreen.bonusB);
        GameEngine.player.setPosition(exit.x, exit.y);
        waitFor(33);

        // "New challenges are open. Play them now?" opens on Yes
        for (int i = 0; i < 40 && !(Boolean) get("modalDialogOpen"); i++) {
            hold(OK);
        }
        hold(OK);
        waitFor(24);
        // the pages that tell of the challenges, then series A and its first challenge
        for (int i = 0; i < 10 && !(Boolean) get("challengeIntroSeen"); i++) {
            hold(OK);
        }
        hold(OK);
        hold(OK);
        waitFor(25);
        for (int i = 0; i < 10 && !(Boolean) get("itemSelectIntroSeen"); i++) {
            hold(OK);
        }
        // the first slot, then the item into it, then OK and "Send these items?" turned to Yes
        hold(OK);
        frames(10);
        hold(OK);
        frames(10);
        hold(KeyEvent.KEYCODE_MENU);
        hold(DOWN);
        set("random", new Random() {
            public int nextInt() {
                return 50; // the chance roll: above the failure share, which is 0 here
            }
        });
        hold(OK);
        waitFor(26);
        for (int i = 0; i < 400 && !(Boolean) get("busy"); i++) {
            frames(1);
        }
        assertEquals((byte) 105, get("level"));

        // the item's record (level 0, id 513): 75 experience, sent once; challenge A1 done
        byte[] guild = stored("AC3_GUILD");
        assertEquals(513, guild[0] & 255 | (guild[1] & 255) << 8);
        assertEquals(75, guild[5] & 255 | guild[6] << 8);
        assertEquals(1, guild[7]);
        assertEquals(1, guild[240]);
    }
}
