package com.solsatra.android.ANMP.GloftACRE_scr320;

import static com.solsatra.android.ANMP.GloftACRE_scr320.GameDriver.*;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The key sequences in play: 1 3 7 9 ends the level with its results and opens the next one,
// saved as reached; 9 7 1 3 * stops the world.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheatCodeTest {

    @Test
    public void levelSkipAndFreezeSequences() throws Exception {
        startToMenu();
        choose(52); // Play
        play();
        keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_9);
        waitFor(33);
        // saved: the game goes on at level 2, which is open in mode 0
        byte[] common = stored("AC3_COMMON");
        assertEquals(1, common[6]);
        assertEquals(1, common[7]);
        play();
        assertEquals(1, GameScreen.levelIndex);

        // an enemy of level 2 (type 1) that walks its range stays where it is; the 9 that ended
        // 1 3 7 9 also began 9 7 1 3 *, so a key of no sequence (#) sets it back first
        GameEngine enemy = GameEngine.objectLists[0];
        while (enemy.typeId != 1) {
            enemy = enemy.next;
        }
        keys(KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_1,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_STAR);
        int x = enemy.x;
        frames(20);
        assertEquals(x, enemy.x);
    }

    // Taps the keys one after another.
    private static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }
}
