package com.solsatra.android.ANMP.GloftACRE_scr320;

/**
 * Animation player: plays the animations of one sprite at a position, frame by frame as time
 * passes, and paints the current frame.
 */
final class Actor {

    private final Font sprite;
    int posX;
    int posY;
    // -1 until an animation is set.
    int currentAnim = -1;
    // Frame of currentAnim being shown, and the milliseconds already spent on it.
    int animFrame;
    int animStep;
    // Plays of currentAnim still to go: -1 repeats for ever, 0 means it has ended on its last
    // frame.
    private int loopsLeft;

    Actor(Font sprite, int x, int y) {
        this.sprite = sprite;
        posX = x;
        posY = y;
    }

    /**
     * Plays anim loops times (-1 for ever). A new animation starts at its first frame; setting the
     * one already set keeps its frame, so callers that want a restart reset animFrame and animStep.
     */
    void setAnimation(int anim, int loops) {
        if (anim != currentAnim) {
            currentAnim = anim;
            animFrame = 0;
            animStep = 0;
        }
        loopsLeft = loops;
    }

    // Shows the given frame of the current animation from its start.
    void setFrame(int frame) {
        animFrame = frame;
        animStep = 0;
    }

    // Advances by elapsed milliseconds; a played-out animation stays on its last frame. An actor
    // made on a sprite slot that is not loaded (null) neither moves nor paints.
    void update(int elapsed) {
        if (currentAnim < 0 || loopsLeft == 0 || sprite == null) {
            return;
        }
        animStep += elapsed;
        int duration = sprite.getFrameDuration(currentAnim, animFrame);
        // A frame of duration 0 is held until the animation changes.
        while (duration > 0 && animStep >= duration) {
            animStep -= duration;
            if (animFrame + 1 < sprite.getFrameCount(currentAnim)) {
                animFrame++;
            } else if (loopsLeft < 0 || --loopsLeft > 0) {
                animFrame = 0;
            } else {
                animStep = 0;
                return;
            }
            duration = sprite.getFrameDuration(currentAnim, animFrame);
        }
    }

    boolean isAnimationDone() {
        return loopsLeft == 0;
    }

    // Draws the current frame at posX, posY on the screen's graphics.
    void paint() {
        if (sprite != null) {
            sprite.drawAnimationFrame(GameScreen.graphics, currentAnim, animFrame, posX, posY, 0, 0, 0);
        }
    }
}
