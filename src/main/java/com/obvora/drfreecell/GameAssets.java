/*
 * Holds the game's textures, texture regions and sounds as shared static state that any class can
 * read. loadAssets builds the main textures, cuts each one into regions by pixel rectangles, fills
 * the sound bank and starts looping music. loadLogo does the same for the logo sheet on its own,
 * so the logo can be ready before loadAssets runs. playSound and playSoundAtVolume check the mute
 * setting on each call, and reloadTextures re-reads whichever textures exist and resumes the
 * music. The loaders and the sound methods all read GameActivity.settings, so it must be set
 * before they are called.
 */
package com.obvora.drfreecell;

import engine.framework.core.Sound;
import engine.framework.core.SoundEffect;
import gamelib.core.framework.gl.RenderActivity;
import engine.framework.core.gl.Texture;
import engine.framework.core.gl.TextureRegion;

/**
 * Only static members, so there is no instance state. The final arrays are allocated when the
 * class initializes, but their entries stay null until a loader fills them.
 */
public class GameAssets {

    // Textures
    public static Texture uiTexture;
    public static Texture cardTexture;
    public static Texture backgroundTexture;
    public static Texture animationTexture;
    public static Texture optionTexture;
    public static Texture worldTexture;
    /**
     * Only loadLogo sets this; loadAssets leaves it untouched, so it stays null until loadLogo has
     * run.
     */
    public static Texture logoTexture;

    // Texture regions
    public static final TextureRegion[] backgroundRegions = new TextureRegion[3];
    public static final TextureRegion[] uiRegions = new TextureRegion[50];
    /**
     * Holds 12 * 19 + 9 = 237 tiles, filled in loadAssets by a loop that lays them out 20 per row
     * in 50 by 38 pixel steps. For example, index 45 is column 45 % 20 = 5 and row 45 / 20 = 2,
     * which gives x = 2 + 5 * 50 = 252 and y = 2 + 2 * 38 = 78. The last index, 236, lands at
     * column 16, row 11, so x = 802 and y = 420.
     */
    public static final TextureRegion[] mapTiles = new TextureRegion[12 * 19 + 9];
    public static TextureRegion logoRegion;
    public static final TextureRegion[] logoFrames = new TextureRegion[26];
    public static TextureRegion logoMarkA;
    public static TextureRegion logoMarkB;
    public static TextureRegion logoMarkC;
    public static final TextureRegion[] avatarRegions = new TextureRegion[12];
    /**
     * The first index picks the row on the card sheet: 0 is cut at y 213 and 1 at y 177. The
     * second index walks 13 positions across that row.
     */
    public static final TextureRegion[][] numberRegions = new TextureRegion[2][13];
    public static final TextureRegion[] suitRegions = new TextureRegion[4];
    public static final TextureRegion[] cardRegions = new TextureRegion[4];
    public static final TextureRegion[] faceCardRegions = new TextureRegion[3];
    public static final TextureRegion[] iconRegions = new TextureRegion[5];
    public static final TextureRegion[] pileRegions = new TextureRegion[6];
    public static TextureRegion cardFrameRegion;
    public static TextureRegion cardBackRegion;
    public static final TextureRegion[] slotRegions = new TextureRegion[4];
    public static TextureRegion highlightRegion;
    public static TextureRegion bannerRegion;
    public static final TextureRegion[] menuRegions = new TextureRegion[15];
    public static final TextureRegion[] toggleRegions = new TextureRegion[2];

    // Sound
    public static Sound backgroundMusic = null;
    /**
     * Twelve slots addressed by the index given to playSound. Any slot that loadAssets does not
     * fill stays null, and playSoundAtVolume skips it without error.
     */
    public static SoundEffect[] soundEffects = new SoundEffect[12];

    public static void initHighlight() {
        // Uses a constructor with no texture argument, so this region can be built before or
        // without loadAssets.
        highlightRegion = new TextureRegion(128, 128, 0, 0, 128, 128);
    }

    /**
     * Textures are created first because every region built below keeps a reference to its
     * texture. The method ends by starting the music, which needs GameActivity.settings to be
     * non-null.
     */
    public static void loadAssets(RenderActivity activity) {
        // Load textures

        uiTexture = new Texture(activity, "ui.png");
        cardTexture = new Texture(activity, "card.png");
        backgroundTexture = new Texture(activity, "background.png");
        animationTexture = new Texture(activity, "animation.png");
        optionTexture = new Texture(activity, "option.png");
        worldTexture = new Texture(activity, "world.png");

        // Load texture regions

        backgroundRegions[0] = new TextureRegion(backgroundTexture, 5, 5, 322, 402);
        backgroundRegions[1] = new TextureRegion(backgroundTexture, 5, 5, 322, 402);

        uiRegions[0] = new TextureRegion(uiTexture, 160, 5, 2, 58);
        uiRegions[1] = new TextureRegion(uiTexture, 5, 5, 150, 50);
        uiRegions[2] = new TextureRegion(uiTexture, 5, 55, 150, 94);
        uiRegions[3] = new TextureRegion(uiTexture, 5, 149, 150, 50);
        uiRegions[4] = new TextureRegion(uiTexture, 5, 149, 150, 50);
        uiRegions[5] = new TextureRegion(uiTexture, 5, 149, 150, 50);
        uiRegions[6] = new TextureRegion(uiTexture, 883, 301, 90, 90);
        uiRegions[7] = new TextureRegion(uiTexture, 883, 209, 90, 90);
        uiRegions[8] = new TextureRegion(uiTexture, 851, 496, 82, 82);
        uiRegions[9] = new TextureRegion(uiTexture, 523, 521, 74, 54);
        uiRegions[10] = new TextureRegion(uiTexture, 853, 450, 2, 2);
        uiRegions[11] = new TextureRegion(uiTexture, 853, 438, 2, 2);
        uiRegions[12] = new TextureRegion(uiTexture, 853, 426, 2, 2);
        uiRegions[13] = new TextureRegion(uiTexture, 853, 414, 2, 2);
        uiRegions[14] = new TextureRegion(uiTexture, 545, 5, 134, 44);
        uiRegions[15] = new TextureRegion(uiTexture, 681, 5, 122, 44);
        uiRegions[16] = new TextureRegion(uiTexture, 2, 572, 450, 450);
        uiRegions[17] = new TextureRegion(uiTexture, 4, 893, 290, 128);
        uiRegions[18] = new TextureRegion(uiTexture, 296, 893, 195, 128);
        uiRegions[19] = new TextureRegion(uiTexture, 493, 893, 242, 128);
        uiRegions[20] = new TextureRegion(uiTexture, 737, 893, 284, 128);
        uiRegions[21] = new TextureRegion(uiTexture, 865, 65, 116, 56);
        uiRegions[22] = new TextureRegion(uiTexture, 695, 326, 153, 51);
        uiRegions[23] = new TextureRegion(uiTexture, 747, 183, 116, 116);
        uiRegions[24] = new TextureRegion(uiTexture, 747, 65, 116, 116);
        uiRegions[25] = new TextureRegion(uiTexture, 599, 412, 82, 82);
        uiRegions[26] = new TextureRegion(uiTexture, 683, 412, 82, 82);
        uiRegions[27] = new TextureRegion(uiTexture, 767, 412, 82, 82);
        uiRegions[28] = new TextureRegion(uiTexture, 599, 496, 82, 82);
        uiRegions[29] = new TextureRegion(uiTexture, 683, 496, 82, 82);
        uiRegions[30] = new TextureRegion(uiTexture, 767, 496, 82, 82);
        uiRegions[31] = new TextureRegion(uiTexture, 805, 5, 134, 44);
        uiRegions[32] = new TextureRegion(uiTexture, 529, 5, 14, 44);
        uiRegions[33] = new TextureRegion(uiTexture, 224, 415, 82, 82);
        uiRegions[34] = new TextureRegion(uiTexture, 310, 415, 82, 82);
        uiRegions[35] = new TextureRegion(uiTexture, 396, 415, 82, 82);
        uiRegions[36] = new TextureRegion(uiTexture, 482, 415, 82, 82);
        uiRegions[37] = new TextureRegion(uiTexture, 454, 580, 180, 69);
        uiRegions[38] = new TextureRegion(uiTexture, 5, 449, 138, 50);
        uiRegions[39] = new TextureRegion(uiTexture, 5, 397, 138, 50);
        uiRegions[40] = new TextureRegion(uiTexture, 454, 652, 360, 330);
        uiRegions[41] = new TextureRegion(uiTexture, 816, 652, 30, 30);
        uiRegions[42] = new TextureRegion(uiTexture, 931, 412, 84, 84);
        uiRegions[43] = new TextureRegion(uiTexture, 899, 412, 30, 54);
        uiRegions[44] = new TextureRegion(uiTexture, 869, 412, 28, 28);
        uiRegions[45] = new TextureRegion(uiTexture, 935, 496, 82, 82);
        uiRegions[46] = new TextureRegion(uiTexture, 572, 324, 19, 52);
        uiRegions[47] = new TextureRegion(uiTexture, 594, 324, 19, 52);
        uiRegions[48] = new TextureRegion(uiTexture, 616, 324, 34, 52);
        uiRegions[49] = new TextureRegion(uiTexture, 653, 324, 33, 52);

        menuRegions[0] = new TextureRegion(uiTexture, 280, 411, 74, 74);
        menuRegions[1] = new TextureRegion(uiTexture, 362, 497, 2, 2);
        menuRegions[2] = new TextureRegion(uiTexture, 138, 495, 72, 68);
        menuRegions[3] = new TextureRegion(uiTexture, 2, 491, 40, 2);
        menuRegions[4] = new TextureRegion(uiTexture, 2, 411, 136, 78);
        menuRegions[5] = new TextureRegion(uiTexture, 140, 411, 68, 78);
        menuRegions[6] = new TextureRegion(uiTexture, 210, 411, 68, 78);
        menuRegions[7] = new TextureRegion(uiTexture, 212, 495, 72, 68);
        menuRegions[8] = new TextureRegion(uiTexture, 2, 495, 66, 66);
        menuRegions[9] = new TextureRegion(uiTexture, 70, 495, 66, 66);
        menuRegions[10] = new TextureRegion(uiTexture, 286, 495, 72, 68);
        menuRegions[11] = new TextureRegion(uiTexture, 329, 5, 124, 124);
        menuRegions[12] = new TextureRegion(uiTexture, 455, 5, 124, 124);
        menuRegions[13] = new TextureRegion(uiTexture, 581, 5, 124, 124);
        menuRegions[14] = new TextureRegion(uiTexture, 356, 417, 72, 68);

        // Two regions per column, 118 pixels apart
        int regionCounter = 0;
        // Fills the array in pairs. regionCounter c runs from 0 to 5 and gives x = 157 + 118 * c;
        // the even slot takes y 183 and the odd slot takes y 65. For example, i = 4 gives c = 2,
        // so x = 393 for both avatarRegions[4] and avatarRegions[5].
        for (int i = 0; i < 12; i += 2) {
            avatarRegions[i] = new TextureRegion(uiTexture, 5 + 152 + 118 * regionCounter, 183, 116, 116);
            avatarRegions[i + 1] = new TextureRegion(uiTexture, 5 + 152 + 118 * regionCounter, 65, 116, 116);
            regionCounter += 1;
        }

        // Strips that are 98 pixels wide, stepped every 100 pixels, which leaves a 2 pixel gap
        // between them. Index 5 starts at x = 2 + 500 = 502.
        for (int i = 0; i < 6; ++i)
            pileRegions[i] = new TextureRegion(uiTexture, 2 + 100 * i, 2, 98, 200);

        cardBackRegion = new TextureRegion(cardTexture, 5, 5, 120, 170);
        cardFrameRegion = new TextureRegion(cardTexture, 127, 5, 120, 170);
        toggleRegions[0] = new TextureRegion(uiTexture, 815, 177, 98, 104);
        toggleRegions[1] = new TextureRegion(uiTexture, 915, 177, 98, 104);

        // Each slot is 120 pixels wide and stepped by 122. Slot 3 starts at x = 249 + 366 = 615.
        for (int i = 0; i < 4; ++i)
            slotRegions[i] = new TextureRegion(cardTexture, 249 + i * 122, 5, 120, 170);

        faceCardRegions[0] = new TextureRegion(cardTexture, 635, 177, 88, 98);
        faceCardRegions[1] = new TextureRegion(cardTexture, 545, 177, 88, 98);
        faceCardRegions[2] = new TextureRegion(cardTexture, 405, 255, 88, 98);

        suitRegions[0] = new TextureRegion(cardTexture, 509, 213, 34, 34);
        suitRegions[1] = new TextureRegion(cardTexture, 509, 177, 34, 34);
        suitRegions[2] = new TextureRegion(cardTexture, 473, 177, 34, 34);
        suitRegions[3] = new TextureRegion(cardTexture, 473, 213, 34, 34);

        cardRegions[0] = new TextureRegion(cardTexture, 305, 249, 98, 104);
        cardRegions[1] = new TextureRegion(cardTexture, 205, 249, 98, 104);
        cardRegions[2] = new TextureRegion(cardTexture, 105, 249, 98, 104);
        cardRegions[3] = new TextureRegion(cardTexture, 5, 249, 98, 104);

        // Both rows share the same x positions, 5 + 36 * i, so index 12 starts at x = 437 in each
        // row.
        for (int i = 0; i < 13; ++i) {
            numberRegions[0][i] = new TextureRegion(cardTexture, 5 + 36 * i, 213, 34, 34);
            numberRegions[1][i] = new TextureRegion(cardTexture, 5 + 36 * i, 177, 34, 34);
        }

        iconRegions[0] = new TextureRegion(animationTexture, 112, 204, 38, 38);
        iconRegions[1] = new TextureRegion(animationTexture, 152, 204, 38, 38);
        iconRegions[2] = new TextureRegion(animationTexture, 192, 204, 38, 38);
        iconRegions[3] = new TextureRegion(animationTexture, 232, 204, 38, 38);
        iconRegions[4] = new TextureRegion(animationTexture, 272, 204, 38, 38);

        // Grid of 20 tiles per row
        for (int i = 0; i < mapTiles.length; ++i)
            mapTiles[i] = new TextureRegion(worldTexture, 2 + (i % 20) * 50, 2 + (i / 20) * 38, 48, 36);

        bannerRegion = new TextureRegion(worldTexture, 250, 600, 343, 82);

        // Load sound bank

        soundEffects[0] = activity.getAudio().newSoundEffect("click.wav");
        soundEffects[1] = activity.getAudio().newSoundEffect("connectPlayer.ogg");
        soundEffects[2] = activity.getAudio().newSoundEffect("tick.ogg");
        soundEffects[3] = activity.getAudio().newSoundEffect("fanfare.ogg");
        soundEffects[4] = activity.getAudio().newSoundEffect("lose.ogg");
        soundEffects[5] = activity.getAudio().newSoundEffect("success.ogg");
        soundEffects[8] = activity.getAudio().newSoundEffect("clear.ogg");
        soundEffects[9] = activity.getAudio().newSoundEffect("dontMove.ogg");
        soundEffects[10] = activity.getAudio().newSoundEffect("flip.ogg");
        soundEffects[11] = activity.getAudio().newSoundEffect("explosion.ogg");

        // The music is set to loop at 0.3 volume whether or not it is muted; only the play call
        // depends on the setting. A null result skips all three steps.
        backgroundMusic = activity.getAudio().newSound("oldstylepiano.ogg");
        if (backgroundMusic != null) {
            backgroundMusic.setLooping(true);
            backgroundMusic.setVolume(0.3f);
            if (!GameActivity.settings.musicMuted) backgroundMusic.play();
        }
    }

    /**
     * Plays at full volume, 1, by handing the index to playSoundAtVolume.
     */
    public static void playSound(int index) {
        playSoundAtVolume(index, 1);
    }

    /**
     * Because the mute flag is checked first, a muted call never touches the array, so even an
     * index outside 0 to 11 passes silently. When sound is not muted, such an index throws
     * ArrayIndexOutOfBoundsException. A slot holding null is skipped.
     */
    public static void playSoundAtVolume(int index, float volume) {
        if (!GameActivity.settings.soundMuted) if (soundEffects[index] != null)
            soundEffects[index].play(volume);
    }

    /**
     * Can run independently of loadAssets; it touches only logoTexture and the logo regions.
     */
    public static void loadLogo(RenderActivity activity) {
        logoTexture = new Texture(activity, "logo.png");

        logoRegion = new TextureRegion(logoTexture, 12, 775, 286, 170);

        // logoMarkA and logoMarkB are assigned the same TextureRegion object, so they share one
        // instance.
        logoMarkA = logoMarkB = new TextureRegion(logoTexture, 307, 937, 2, 2);
        logoMarkC = new TextureRegion(logoTexture, 307, 922, 2, 2);

        // Grid of 13 frames per row
        logoFrames[0] = new TextureRegion(logoTexture, 10, 950, 302, 72);
        // After logoFrames[0], which is a 302 by 72 strip, the loop fills slots 1 to 24 from a
        // grid of 72 pixel frames stepped every 78 pixels, 13 frames per row. For i = 13 that
        // gives column 0, row 1, so logoFrames[14] is cut at x 6, y 84.
        for (int i = 0; i < 24; i++)
            logoFrames[i + 1] = new TextureRegion(logoTexture, 6 + (i % 13) * 78, 6 + (i / 13) * 78, 72, 72);

    }

    /**
     * Reloads each texture only if it has already been created, so this works after loadLogo alone
     * or before any loader has run. It then restarts the music, provided the music exists and is
     * not muted.
     */
    public static void reloadTextures() {
        if (uiTexture != null) uiTexture.reload();
        if (cardTexture != null) cardTexture.reload();
        if (backgroundTexture != null) backgroundTexture.reload();
        if (animationTexture != null) animationTexture.reload();
        if (optionTexture != null) optionTexture.reload();
        if (worldTexture != null) worldTexture.reload();
        if (logoTexture != null) logoTexture.reload();
        if (backgroundMusic != null) { if (!GameActivity.settings.musicMuted) backgroundMusic.play(); }
    }
}
