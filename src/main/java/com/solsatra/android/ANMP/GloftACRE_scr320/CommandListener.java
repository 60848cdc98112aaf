package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Constants of the level object types 0-86: the sprite each type is drawn with and which of its
 * fields a checkpoint saves. GameScreen implements it.
 */
interface CommandListener {

    // sprites2 slot of each type; -1: none, or taken from a type param (26, 85). Type 55 takes
    // its param's too, and slot 4 only when the param is negative.
    short[] spriteForType = {
        0, 2, -1, -1, -1, 24, 3, 4, 6, 5,   // 0-9
        4, -1, 5, -1, -1, 7, 8, 20, -1, -1,   // 10-19
        6, -1, 5, 5, 13, 13, -1, 14, -1, 19,   // 20-29
        5, 75, 5, -1, 36, 33, 34, 31, 35, 31,   // 30-39
        8, 8, 6, -1, 48, 31, 40, 49, 42, 5,   // 40-49
        46, 47, 0, 29, 67, 4, 50, -1, 13, 52,   // 50-59
        51, 54, 49, 8, 8, 31, 34, 55, 43, -1,   // 60-69
        5, 64, 63, 8, 58, 58, 45, 58, 8, 57,   // 70-79
        49, 61, 8, 68, 70, -1, 65,   // 80-86
    };

    /**
     * Fields saved per type, with their size in the object save: 2 position (4 bytes), 16 flags
     * (8), 4 box (8), 8 variables (4 each), 64 animation, frame and state (8), 256 animation
     * (2), 32 move (12), 128 disabled (1).
     */
    short[] saveMasks = {
        128, 126, 16, 16, 128, 62, 128, 2, 128, 128,   // 0-9
        128, 128, 128, 128, 16, 128, 62, 16, 16, 128,   // 10-19
        128, 128, 128, 128, 62, 128, 272, 128, 16, 16,   // 20-29
        128, 128, 128, 128, 128, 128, 62, 128, 24, 128,   // 30-39
        62, 62, 62, 16, 128, 128, 128, 128, 62, 128,   // 40-49
        128, 128, 62, 128, 62, 128, 128, 128, 62, 62,   // 50-59
        128, 128, 128, 62, 128, 128, 62, 62, 128, 128,   // 60-69
        128, 128, 128, 128, 128, 128, 128, 62, 62, 62,   // 70-79
        128, 32, 128, 62, 128, 128, 128,   // 80-86
    };
}
