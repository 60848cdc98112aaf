/*
 * Constant tables shared by implementing classes. levelTable has three rows of 32 shorts each, and
 * itemTable holds 44 ints.
 */
package com.solsatra.android.ANMP.GloftACRE_scr320;

public interface LevelData {

    short[][] levelTable =
			{
					{1, 100, 75, -4, 1, 120, 100, -1, 1, 120, 150, 0, 1, 200, 175, 1, 1, 200, 200, 2, 2, 250, 200, -2, 2, 250, 220, -1, 2, 300, 250, 0},
					{2, 7, 250, 1, 2, 7, 250, 2, 3, 7, 275, -2, 3, 7, 275, -1, 3, 7, 300, 0, 3, 7, 300, 1, 3, 7, 310, 2, 4, 7, 320, -2},
					{4, 7, 350, -1, 4, 7, 360, 0, 4, 7, 370, 1, 5, 7, 375, -2, 5, 7, 400, -1, 5, 7, 400, 0, 5, 7, 450, 2, 5, 7, 450, 4}
			};

    /**
     * 10 << 10 is 10240. Each of the three groups below holds eight ids in mixed hex and decimal,
     * for example 0x2802 is 10242.
     */
    short[] resourceIds = {10 << 10, 10253, 10266};
    short[][] resourceIdGroups = {
            {0x2802, 0x2803, 10244, 10245, 10246, 0x2807, 0x2808, 10249},
            {0x280F, 0x2810, 0x2811, 10258, 10259, 10260, 0x2815, 0x2816},
            {0x281C, 0x281D, 0x281E, 0x281F, 0x2820, 0x2821, 0x2822, 0x2823}
    };

    int[] itemTable =
			{
					0x0201, 1, 436, 2, 430, 2, 453, 4, 456, 4, 0x0161, 4, 0x0274, 5, 0x0276, 5, 0x0279, 5, 67, 6, 20, 6, 0x001D, 6, 55, 6, 0x009A, 6, 68, 6, 0x00A9, 6, 999, 7, 720, 8, 0x00CC, 8, 0x0126, 8, 16, 9, 70, 9
			};

    /**
     * The values rise: 0, 150, 330, 0x02D6 = 726, 0x0640 = 1600.
     */
    short[] thresholds = {0, 150, 330, 0x02D6, 0x0640};

}
