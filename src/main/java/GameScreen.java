/*
 * Runs a screen in three modes kept in static fields: an auto-advancing page rotation started by
 * enter, a stepped page sequence started by restart, and a single stage result page started by
 * showResult. tick drives the timers and per-stage animations. updateTransition steps a six-frame
 * tiled wipe; when a wipe ends it advances the selection, rebuilds the page or sends the
 * controller to another screen. paint draws the page, its text and then the wipe overlay on top.
 * onKey starts forward wipes and picks nextScreen, which updateTransition reads when the wipe
 * finishes; because all of this state is static, clearState resets it between uses.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    /**
     * Text wraps to 85% of the screen width; a 176-pixel screen gives 176*85/100 = 149.
     */
    public static final int textWidth;
    /**
     * Spacing unit used throughout: 1 pixel on screens 129 high or less, else 6.
     */
    public static final int gap;
    /**
     * Indexed by selection: entries 1..7 feed the restart sequence and entries 10..21 the rotation
     * started by enter.
     */
    public static final short[] textIds;
    /**
     * Icon frame for each rotation page, indexed by pageId 0..11, which stays equal to selection
     * minus 10 during the rotation.
     */
    public static final int[] iconIds;
    /**
     * Default result text per GameState.stage, used by showResult when the stage case built no
     * text itself.
     */
    public static final int[] messageIds;
    /**
     * Height of the bottom band where the version text scrolls; set only in enter.
     */
    private static int contentHeight;
    private static int contentY;
    /**
     * True when the version text plus one row does not fit the band, so tick scrolls it.
     */
    private static boolean scrollable;
    private static int titleY;
    /**
     * Millisecond accumulator for the version scroll; a negative value works as a pause before
     * scrolling resumes.
     */
    private static int scrollOffset;
    /**
     * Y of the version text relative to contentY; it drops one pixel per scroll step.
     */
    private static int scrollPosition;
    /**
     * 1 = rotation from enter, 0 = page must be built on the next tick, -1 = a built page is being
     * shown.
     */
    private static byte phase;
    /**
     * In the rotation this is an index into iconIds; otherwise it is the page image frame id, or
     * -1 for no image.
     */
    private static int pageId;
    private static int imageHeight;
    /**
     * While true, tick steps the wipe; a finished backward wipe clears it.
     */
    private static boolean active;
    /**
     * Top of the page layout, set by computeMenuHeight to centre the text below an image.
     */
    private static int yOffset;
    private static TextBlock[] blocks;
    private static TextBlock versionBlock;
    /**
     * Milliseconds since the last page change in the rotation.
     */
    private static int timer;
    private static boolean needsRebuild;
    private static ScrollBox menu;
    private static byte selection;
    /**
     * Counts showResult calls in stages 2, 6 and 7; those cases pick their page by it, and onKey
     * compares it to decide whether to revisit. Only clearState resets it.
     */
    private static byte visits;
    /**
     * Text top used by paint when there is no image.
     */
    private static int fallbackY;
    /**
     * Screen sent when a forward wipe ends on selection 8 or 9; -1 means none chosen and -2 means
     * revisit through screen 18.
     */
    private static int nextScreen;
    /**
     * When set, paint draws only the black fill; startTransition clears it.
     */
    private static boolean finished;
    /**
     * One extra column and row let the 16-pixel tiles cover a partial edge; a 176-wide screen
     * gives 176/16 + 1 = 12 columns.
     */
    public static final int tileCols;
    public static final int tileRows;
    /**
     * Wipe frame 0..5; it reaches 6 only briefly before updateTransition resets it.
     */
    private static byte frame;
    private static int frameTimer;
    /**
     * 1 while a wipe runs, 0 otherwise.
     */
    private static byte transitionState;
    private static boolean transitionForward;
    /**
     * Stage animation counter: a blink flag in stage 2, a pixel offset in stages 3 and 7, and a
     * step count in stage 5.
     */
    private static int progress;
    /**
     * In stage 5 this is a frame id, stepped from 322 to 329 and drawn over the page image.
     */
    private static int targetValue;
    /**
     * Millisecond accumulator for stage animations; showResult starts it at -2000 to delay them.
     */
    private static int animValue;
    private static boolean animating;
    /**
     * Extra reveal depth in pixels for each one-pixel column of frame 319 in stage 3.
     */
    public static byte[] waveHeights;

    static {
        textWidth = BaseCanvas.screenWidth * 85 / 100;
        gap = (BaseCanvas.screenHeight <= 129) ? 1 : 6;
        textIds = new short[]{-1, 53, 54, 55, 56, 57, 58, 59, -1, -1, 22, 23, 24, 25, 43, 26, 27, 28, 29, 30, 31, 32};
        iconIds = new int[]{347, 350, 349, 346, 353, 355, 354, 348, 348, 351, 352, 356};
        messageIds = new int[]{-1, 124, 68, 143, 128, 169, 167, 176, 37, 151};
        finished = false;
        nextScreen = -1;
        tileCols = BaseCanvas.screenWidth / 16 + 1;
        tileRows = BaseCanvas.screenHeight / 16 + 1;
    }

    /**
     * Only sets the left soft-key label; the rest of the state comes from enter, restart or
     * showResult.
     */
    public GameScreen() {
        setSoftKeyLabel(ResourceLoader.getString(3), 0);
    }

    /**
     * Starts the rotation: selection 10 and pageId 0 point at the first text and icon, and every
     * later page change moves both by one.
     */
    public final void enter() {
        setSoftKeyLabel("", 0);
        setSoftKeyLabel(ResourceLoader.getString(2), 1);
        titleY = 60;
        // On a 208-high screen with gap 6 this leaves 208 - 60 - 24 = 124 pixels, from which the
        // page block's height is then subtracted.
        contentHeight = BaseCanvas.screenHeight - titleY - (GameScreen.gap << 2);
        GameScreen.selection = 10;
        GameScreen.scrollOffset = 0;
        GameScreen.pageId = 0;
        GameScreen.imageHeight = 0;
        GameScreen.phase = 1;
        GameScreen.blocks = new TextBlock[1];
        GameScreen.versionBlock = new TextBlock(ResourceLoader.format(21, new String[]{"v1.06"}), GameScreen.textWidth, 2);
        GameScreen.blocks[0] = new TextBlock(ResourceLoader.getString(GameScreen.textIds[GameScreen.selection]), GameScreen.textWidth, 2, GameScreen.iconIds[GameScreen.pageId]);
        GameScreen.contentHeight -= GameScreen.blocks[0].height;
        // The ScrollBox viewport ends gap pixels above the version band.
        GameScreen.menu = new ScrollBox(GameScreen.blocks, BaseCanvas.screenHeight - GameScreen.contentHeight - GameScreen.gap, this, null);
        // contentY plus contentHeight equals screenHeight, so the band sits at the bottom of the
        // screen.
        GameScreen.contentY = BaseCanvas.screenHeight - GameScreen.contentHeight;
        // The version text starts this far below the band top and scrolls up until it is fully
        // above it, then restarts here.
        GameScreen.scrollPosition = GameScreen.versionBlock.height - ScrollBox.getRowHeight();
        // When the text plus a row fits the band, it is not scrolled and stays at the band top.
        GameScreen.scrollable = (GameScreen.contentHeight < GameScreen.versionBlock.height + ScrollBox.getRowHeight());
        if (!GameScreen.scrollable) GameScreen.scrollPosition = 0;
        GameScreen.active = true;
        GameScreen.needsRebuild = false;
        // A backward wipe uncovers the first page.
        startTransition(false);
    }

    /**
     * Starts the stepped sequence at selection 1 in phase 0, so the first tick builds that page
     * and its image.
     */
    public final void restart() {
        setSoftKeyLabel(ResourceLoader.getString(3), 0);
        setSoftKeyLabel(ResourceLoader.getString(33), 1);
        GameScreen.selection = 1;
        GameScreen.pageId = -1;
        GameScreen.imageHeight = 0;
        GameScreen.phase = 0;
        GameScreen.blocks = new TextBlock[1];
        GameScreen.blocks[0] = new TextBlock(ResourceLoader.getString(GameScreen.textIds[GameScreen.selection]), GameScreen.textWidth, 2);
        // A full-height viewport for now; the page build on the next tick replaces this menu.
        GameScreen.menu = new ScrollBox(GameScreen.blocks, BaseCanvas.screenHeight, this, null);
        GameScreen.active = true;
        startTransition(false);
    }

    public final void tick(int delta) {
        // Only an active screen steps the wipe; everything below runs on every call.
        if (GameScreen.active) {
            updateTransition(delta);
        }
        // Phase 0 maps the selection to a page image, builds its text once and moves to phase -1;
        // selection 7 has no image and sets pendingAction instead.
        if (GameScreen.phase == 0) {
            GameScreen.pageId = -1;
            switch (GameScreen.selection) {
                case 2:
                    GameScreen.pageId = 297;
                    break;
                case 3:
                    GameScreen.pageId = 298;
                    break;
                case 4:
                    GameScreen.pageId = 299;
                    break;
                case 5:
                    GameScreen.pageId = 300;
                    break;
                case 6:
                    GameScreen.pageId = 301;
                    break;
                case 7:
                    GameState.pendingAction = 1;
                    break;
            }
            buildBlocks(GameScreen.textIds[GameScreen.selection]);
            GameScreen.phase = -1;
        } else if (GameScreen.phase == -1) {
            // Phase -1 runs the animation of the result page that showResult chose for the current
            // stage.
            switch (GameState.stage) {
                case 2:
                    // Stage 2 flips progress between 0 and 1 each time more than 80 ms pass, which
                    // drawStageIcon shows as a blinking overlay.
                    if (GameScreen.animating) {
                        GameScreen.animValue += delta;
                        if (GameScreen.animValue > 80) {
                            GameScreen.progress = GameScreen.progress == 0 ? 1 : 0;
                            GameScreen.animValue = 0;
                        }
                    }
                    break;

                case 3:
                    // showResult starts animValue at -2000, so the animation waits 2000 ms of
                    // deltas before animating turns on.
                    if (GameScreen.animValue < 0) {
                        GameScreen.animValue += delta;
                        if (GameScreen.animValue >= 0) GameScreen.animating = true;
                    }
                    if (GameScreen.animating) {
                        GameScreen.animValue += delta;
                        if (GameScreen.animValue > 80) {
                            GameScreen.progress++;
                            GameScreen.animValue = 0;
                            // Every second step adds one pixel of reveal to columns 3, 6, ..., 27,
                            // so those columns run ahead of the rest.
                            if (GameScreen.progress % 2 == 0)
                                for (int i = 1; i < 10; i++) GameScreen.waveHeights[i * 3]++;
                            // The reveal stops once progress passes the column count, and progress
                            // is then pinned at 40, the offset drawWaveText keeps using.
                            if (GameScreen.progress > GameScreen.waveHeights.length) {
                                GameScreen.animating = false;
                                GameScreen.progress = 40;
                            }
                        }
                    }
                    break;

                case 5:
                    if (GameScreen.animValue < 0) {
                        GameScreen.animValue += delta;
                        if (GameScreen.animValue >= 0) GameScreen.animating = true;
                    }
                    if (GameScreen.animating) {
                        GameScreen.animValue += delta;
                        if (GameScreen.animValue > 200) {
                            GameScreen.animValue = 0;
                            GameScreen.progress++;
                            GameScreen.targetValue++;
                            // targetValue is held on steps 4 and 5: from 322 it goes 323, 324,
                            // 325, 325, 325, 326, ..., 329, and the step that would reach 330
                            // clamps it to 329 and stops.
                            if (GameScreen.progress > 3 && GameScreen.progress < 6) GameScreen.targetValue--;
                            if (GameScreen.targetValue > 329) {
                                GameScreen.animating = false;
                                GameScreen.targetValue = 329;
                                GameScreen.progress = 0;
                            }
                        }
                    }
                    break;

                case 7:
                    if (GameScreen.animValue < 0) {
                        GameScreen.animValue += delta;
                        if (GameScreen.animValue >= 0) GameScreen.animating = true;
                    }
                    if (GameScreen.animating) {
                        GameScreen.animValue += delta;
                        if (GameScreen.animValue > 80) {
                            GameScreen.progress++;
                            GameScreen.animValue = 0;
                            // The image slides down one pixel per step until progress exceeds
                            // frame 331's value 3 plus gap.
                            if (GameScreen.progress > ResourceLoader.getFrameValue(331, 3) + GameScreen.gap) {
                                GameScreen.animating = false;
                            }
                        }
                    }
                    break;
            }
        }
        // Phase 1 scrolls the version text and changes the page every 3000 ms.
        if (GameScreen.phase == 1) {
            if (GameScreen.scrollable) {
                GameScreen.scrollOffset += delta;
                if (GameScreen.scrollOffset > 0) {
                    // Each time the accumulator passes 100 ms, the text moves up one pixel and the
                    // accumulator is zeroed, which drops the surplus.
                    if (GameScreen.scrollOffset > 100) {
                        GameScreen.scrollPosition--;
                        // Once the text has scrolled fully out, it returns to its start position
                        // after a 1000 ms pause, held as -1000; the zeroing below leaves negative
                        // values alone.
                        if (GameScreen.scrollPosition < -GameScreen.versionBlock.height) {
                            GameScreen.scrollOffset = -1000;
                            GameScreen.scrollPosition = GameScreen.versionBlock.height - ScrollBox.getRowHeight();
                        }
                        if (GameScreen.scrollOffset > 0) GameScreen.scrollOffset = 0;
                    }
                }
            }
            GameScreen.timer += delta;
            // The forward wipe started here ends in updateTransition, which advances the selection
            // and sets needsRebuild.
            if (GameScreen.timer > 3000) {
                startTransition(true);
                GameScreen.timer = 0;
            }
            // The page change comes from updateTransition and is applied here. That way the
            // TextBlock rebuild stays in tick and out of the transition code.
            if (GameScreen.needsRebuild) {
                // pageId was advanced together with the selection, so the icon and the text stay
                // paired.
                GameScreen.blocks[0] = new TextBlock(ResourceLoader.getString(GameScreen.textIds[GameScreen.selection]), GameScreen.textWidth, 2, GameScreen.iconIds[GameScreen.pageId]);
                GameScreen.menu = new ScrollBox(GameScreen.blocks, BaseCanvas.screenHeight - GameScreen.contentHeight - GameScreen.gap, this, null);
                GameScreen.needsRebuild = false;
            }
        }
    }

    public final void paint(Graphics g) {
        // The black fill comes first; when finished is set, nothing else is drawn, not even the
        // wipe.
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        if (GameScreen.finished) return;
        if (GameScreen.phase != 1) {
            if (GameScreen.menu != null) {
                int y = GameScreen.yOffset;
                if (GameScreen.pageId != -1) {
                    // With an image, y moves to the image centre: yOffset plus gap plus half the
                    // image height.
                    y += GameScreen.gap + (GameScreen.imageHeight >> 1);
                    switch (GameState.stage) {
                        case 2:
                            drawStageIcon(y, g);
                            break;
                        case 3:
                            drawWaveText(y, g);
                            break;
                        case 5:
                            drawScoreResult(y, g);
                            break;
                        case 7:
                            drawScrollCredits(y, g);
                            break;
                        default:
                            ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, GameScreen.pageId, g);
                            break;
                    }
                }
                g.setColor(13421772);
                // The x expression is (screenWidth - width) >> 1 because shift binds looser than
                // minus; the text goes below the image, or at fallbackY when y stayed 0 with no
                // image.
                GameScreen.menu.paintItems(g, BaseCanvas.screenWidth - GameScreen.blocks[0].width >> 1, y > 0 ? y + (GameScreen.imageHeight >> 1) + GameScreen.gap : GameScreen.fallbackY);
            }
        } else {
            // In the rotation, frame 3 is drawn centred at the top.
            ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, GameScreen.gap, 3, g);
            g.setColor(13421772);
            // contentY plus contentHeight equals screenHeight as set in enter, so with a positive
            // row height the clip is one row shorter and the version text stays above that bottom
            // row.
            if (GameScreen.contentY + GameScreen.contentHeight > BaseCanvas.screenHeight - ScrollBox.getRowHeight()) {
                g.setClip(0, GameScreen.contentY, BaseCanvas.screenWidth, GameScreen.contentHeight - ScrollBox.getRowHeight());
            } else {
                g.setClip(0, GameScreen.contentY, BaseCanvas.screenWidth, GameScreen.contentHeight);
            }
            GameScreen.versionBlock.draw(g, BaseCanvas.screenWidth - GameScreen.versionBlock.width >> 1, GameScreen.contentY + GameScreen.scrollPosition);
            // The full clip is restored before the page text is drawn.
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            GameScreen.menu.paintItems(g, BaseCanvas.screenWidth - GameScreen.blocks[0].width >> 1, GameScreen.titleY + (GameScreen.gap << 1));
        }
        // The wipe overlay is drawn last so that it covers the page.
        drawBackground(g);
    }

    /**
     * Draws stage 7's page: the image slides down by progress, a field of one-pixel points in
     * random colours from GameData fills the area 1.5 image heights tall above it, and frame 363
     * is drawn at that area's top.
     */
    private static void drawScrollCredits(int y, Graphics g) {
        // The clip runs from gap down to y + imageHeight/2, the image's bottom edge at rest, so
        // the lower part of the image is cut off as it slides down.
        g.setClip(0, GameScreen.gap, BaseCanvas.screenWidth, y + (GameScreen.imageHeight >> 1) - GameScreen.gap);
        int baseY = y + GameScreen.progress;
        ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, baseY, GameScreen.pageId, g);
        int area = baseY - ((GameScreen.imageHeight >> 1) + GameScreen.imageHeight);
        int totalH = (GameScreen.imageHeight >> 1) + GameScreen.imageHeight;
        for (int i = 0; i < GameData.points.length; i += 2) {
            g.setColor(GameData.colors[GameData.nextRandom(0, 2, GameData.rng)]);
            // Points with an x outside 0..64 are skipped.
            if (GameData.points[i] >= 0 && GameData.points[i] <= 64) {
                // x scales 0..64 to the screen width in steps of 1/1000: point 32 on a 176-wide
                // screen gives 32000/64 = 500, then 500*176/1000 = 88.
                int px = 1000 * GameData.points[i] / 64 * BaseCanvas.screenWidth / 1000;
                // The y coordinate is scaled from a 0..128 range to 1.5 times imageHeight, measured
                // from the top of that area.
                int py = area + 1000 * GameData.points[i + 1] / 128 * totalH / 1000;
                g.fillRect(px, py, 1, 1);
            }
        }
        // x is (screenWidth + the page frame's value 2 - 20) >> 1, and y follows baseY, so this
        // frame slides with the image.
        ResourceLoader.drawFrame(BaseCanvas.screenWidth + ResourceLoader.getFrameValue(GameScreen.pageId, 2) - 20 >> 1, baseY - ((GameScreen.imageHeight >> 1) + GameScreen.imageHeight) + GameScreen.gap, 363, g);
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /**
     * Reveals frame 319 over the page image from the top down, using a full-width clip that ends
     * at textY. Each one-pixel column of the frame is then redrawn with its own clip, lengthened
     * by that column's wave height, which gives a ragged lower edge.
     */
    private static void drawWaveText(int y, Graphics g) {
        ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, GameScreen.pageId, g);
        // Column 0 of the reveal is the screen centre less frame 319's value 4.
        int textX = (BaseCanvas.screenWidth >> 1) - ResourceLoader.getFrameValue(319, 4);
        int textY = y - (GameScreen.imageHeight >> 1) + GameScreen.progress;
        g.setClip(0, 0, BaseCanvas.screenWidth, textY);
        ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, 319, g);
        // At progress 0 only the first pass runs, and its clip ends at the image top, so nothing
        // of frame 319 shows.
        if (GameScreen.progress > 0) {
            for (int col = 0; col < GameScreen.waveHeights.length; col++) {
                g.setClip(textX + col, 0, 1, textY + GameScreen.waveHeights[col]);
                ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, 319, g);
            }
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    private static void drawScoreResult(int y, Graphics g) {
        // targetValue is the frame id that tick steps in stage 5; it is drawn over the page image.
        ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, GameScreen.pageId, g);
        ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, GameScreen.targetValue, g);
    }

    private static void drawStageIcon(int y, Graphics g) {
        ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, GameScreen.pageId, g);
        // Overlay frame 303 shows while tick has set progress to 1.
        if (GameScreen.progress == 1) {
            ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, y, 303, g);
        }
    }

    /**
     * Advances the wipe one frame each time more than 50 ms have accumulated, discarding any
     * surplus, so a wipe takes six such steps. At frame 6 the wipe ends; a forward wipe goes on to
     * a page change or a screen change, and a backward wipe only marks the screen inactive.
     */
    private static void updateTransition(int delta) {
        if (GameScreen.transitionState == 1) {
            GameScreen.frameTimer += delta;
            if (GameScreen.frameTimer > 50) {
                GameScreen.frameTimer = 0;
                GameScreen.frame++;
                if (GameScreen.frame == 6) {
                    GameScreen.transitionState = 0;
                    GameScreen.frame = 0;
                    if (GameScreen.transitionForward) {
                        // -2 is set by onKey when the stage wants to be revisited. It leaves
                        // for screen 18 without moving the selection forward.
                        if (GameScreen.nextScreen == -2) {
                            GameController.send(18, null);
                            return;
                        }
                        // Selections 8 and 9 end the screen and stay as they are; any other
                        // selection moves on by one.
                        if (GameScreen.selection != 9 && GameScreen.selection != 8) GameScreen.selection++;
                        // Landing on 8 (after 7, or after a key 6 skip) or being on 9 (from
                        // showResult) leaves the screen: 8 goes to screen 22, and 9 keeps a
                        // nextScreen of 17, 12 or 21 and otherwise uses 25.
                        if (GameScreen.selection > 7 && GameScreen.selection <= 9) {
                            GameState.armed = false;
                            if (GameScreen.selection == 8) {
                                GameScreen.nextScreen = 22;
                            } else if (GameScreen.nextScreen != 17 && GameScreen.nextScreen != 12 && GameScreen.nextScreen != 21) {
                                GameScreen.nextScreen = 25;
                            }
                            // Until another startTransition, paint shows only the black fill.
                            GameScreen.finished = true;
                            GameData.pendingScreen = -1;
                            GameController.send(GameScreen.nextScreen, null);
                            return;
                        }
                        // In the rotation the page index follows the selection, and past 21 both
                        // wrap to the first page; otherwise phase 0 makes the next tick build the
                        // new selection's page.
                        if (GameScreen.phase == 1) {
                            GameScreen.pageId++;
                            if (GameScreen.selection > 21) {
                                GameScreen.selection = 10;
                                GameScreen.pageId = 0;
                            }
                            GameScreen.needsRebuild = true;
                        } else {
                            GameScreen.phase = 0;
                        }
                        // A backward wipe then uncovers the new page.
                        startTransition(false);
                    } else {
                        GameScreen.active = false;
                    }
                }
            }
        }
    }

    /**
     * Clears finished so paint draws again, and sets active so tick steps the wipe; frame is not
     * reset here, since the end of the previous wipe left it at 0.
     */
    private static void startTransition(boolean forward) {
        GameScreen.finished = false;
        GameScreen.transitionForward = forward;
        GameScreen.transitionState = 1;
        GameScreen.active = true;
    }

    /**
     * Shows a result page for GameState.stage. It sets selection 9 so that the next forward wipe
     * leaves the screen, and picks the page frame and the starting state of any animation. The
     * text is built either in the stage case or from messageIds.
     */
    public final void showResult() {
        setSoftKeyLabel(ResourceLoader.getString(3), 0);
        setSoftKeyLabel("", 1);
        GameScreen.phase = -1;
        GameScreen.pageId = -1;
        GameScreen.imageHeight = 0;
        GameScreen.selection = 9;
        GameScreen.finished = true;
        boolean built = false;
        switch (GameState.stage) {
            case 1:
                GameScreen.pageId = 304;
                break;
            case 2:
                // Stages 2 and 6 show a different page on the first, second and later visits; the
                // later visit of stage 6 shows the stats text with no image.
                if (GameScreen.visits == 0) {
                    GameScreen.animating = true;
                    GameScreen.pageId = 302;
                    GameScreen.progress = 0;
                    buildBlocks(68);
                } else if (GameScreen.visits == 1) {
                    GameScreen.animating = false;
                    GameScreen.pageId = 334;
                    GameScreen.progress = 0;
                    buildBlocks(69);
                } else {
                    buildBlocks(70);
                }
                // onKey compares this count with a threshold to decide whether the next key
                // revisits through screen 18.
                GameScreen.visits++;
                built = true;
                break;

            case 3:
                // There is one wave height per pixel column of frame 319. Each height is 1..5,
                // going by the nextRandom arguments.
                GameScreen.waveHeights = new byte[ResourceLoader.getFrameValue(319, 2)];
                for (int i = 0; i < GameScreen.waveHeights.length; i++) {
                    GameScreen.waveHeights[i] = (byte) GameData.nextRandom(1, 5, GameData.rng);
                }
                GameScreen.pageId = 318;
                GameScreen.progress = 0;
                // -2000 gives tick a 2000 ms delay before animating turns on.
                GameScreen.animValue = -2000;
                GameScreen.animating = false;
                break;

            case 4:
                GameScreen.pageId = 320;
                break;

            case 5:
                GameScreen.pageId = 321;
                // Stage 5 starts its overlay at frame 322.
                GameScreen.targetValue = 322;
                GameScreen.animValue = -2000;
                GameScreen.animating = false;
                break;

            case 6:
                if (GameScreen.visits == 0) {
                    GameScreen.pageId = 330;
                    buildBlocks(167);
                } else if (GameScreen.visits == 1) {
                    GameScreen.pageId = 332;
                    buildBlocks(168);
                } else {
                    buildBlocks(36);
                }
                GameScreen.visits++;
                built = true;
                break;

            case 7:
                // On the first visit, stage 7 shows the sliding image with messageIds text; on
                // later visits it shows the stats text with no image.
                if (GameScreen.visits == 0) {
                    GameScreen.pageId = 331;
                    GameScreen.progress = 0;
                    GameScreen.animValue = -2000;
                    GameScreen.animating = false;
                } else {
                    buildBlocks(36);
                    built = true;
                }
                GameScreen.visits++;
                break;

            case 8:
                GameScreen.pageId = 333;
                // Stage 8 sets both soft-key labels.
                setSoftKeyLabel(ResourceLoader.getString(4), 0);
                setSoftKeyLabel(ResourceLoader.getString(5), 1);
                break;

            case 9:
                GameScreen.pageId = 335;
                break;
        }
        // Stages that did not build text themselves, including stage 7's first visit, use
        // messageIds for the current stage.
        if (!built) buildBlocks(GameScreen.messageIds[GameState.stage]);
        startTransition(false);
    }

    /**
     * Builds the single text block for the current page, then sizes the ScrollBox viewport through
     * computeMenuHeight. computeMenuHeight reads pageId, imageHeight and the new block, so pageId
     * must be set before the call. Text 168 is filled with the score, and text 36 with six
     * GameData counters in a fixed order.
     */
    private void buildBlocks(int textId) {
        if (textId == 168) {
            GameScreen.blocks[0] = new TextBlock(ResourceLoader.format(textId, new String[]{String.valueOf(GameData.score)}), GameScreen.textWidth, 2);
        } else if (textId == 36) {
            GameScreen.blocks[0] = new TextBlock(ResourceLoader.format(36, new String[]{String.valueOf(GameData.hits), String.valueOf(GameData.misses), String.valueOf(GameData.combo), String.valueOf(GameData.level), String.valueOf(GameData.lives), String.valueOf(GameData.bonus)}), GameScreen.textWidth, 2);
        } else {
            GameScreen.blocks[0] = new TextBlock(ResourceLoader.getString(textId), GameScreen.textWidth, 2);
        }
        // The page image's height is its frame value 3, or 0 when there is no image.
        if (GameScreen.pageId != -1) {
            GameScreen.imageHeight = ResourceLoader.getFrameValue(GameScreen.pageId, 3);
        } else {
            GameScreen.imageHeight = 0;
        }
        // imageHeight has to be set before computeMenuHeight reads it.
        GameScreen.menu = new ScrollBox(GameScreen.blocks, computeMenuHeight(), null, null);
    }

    /**
     * Returns the viewport height and sets yOffset or fallbackY for paint. With an image, the
     * space is the screen height less the image, the gap and one row, and a shorter block is
     * centred in it: 208 - 80 - 6 - 20 = 102 with a 40-high block gives yOffset (102 - 40) >> 1 =
     * 31 and height 40.
     */
    private int computeMenuHeight() {
        int avail = BaseCanvas.screenHeight;
        GameScreen.yOffset = 0;
        if (GameScreen.pageId != -1) {
            avail = BaseCanvas.screenHeight - GameScreen.imageHeight - GameScreen.gap - ScrollBox.getRowHeight();
            if (avail > GameScreen.blocks[0].height) {
                GameScreen.yOffset = avail - GameScreen.blocks[0].height >> 1;
                avail = GameScreen.blocks[0].height;
            }
        } else {
            // With no image, the block is centred on the full screen height.
            GameScreen.fallbackY = avail - GameScreen.blocks[0].height >> 1;
        }
        // A block taller than the screen would give a negative value, so the text is placed one
        // row plus 4 pixels down instead.
        if (GameScreen.fallbackY < 0) GameScreen.fallbackY = ScrollBox.getRowHeight() + 4;
        return avail;
    }

    public final void onKey(int keyCode) {
        // Keys are ignored while a wipe runs, apart from the rotation exit at the end.
        if (GameScreen.transitionState != 1) {
            switch (keyCode) {
                case 1:
                    if (GameScreen.menu != null) GameScreen.menu.scrollUp();
                    break;
                case 2:
                    if (GameScreen.menu != null) GameScreen.menu.scrollDown();
                    break;
                case 5:
                case 7:
                case 15:
                    // Keys 5, 7 and 15 start a forward wipe; the nextScreen chosen below is read
                    // only when that wipe ends, about 300 ms later.
                    startTransition(true);
                    if (GameScreen.selection == 8) GameState.pendingAction = 1;
                    switch (GameState.stage) {
                        case 2:
                            // Stage 2 revisits through screen 18 until showResult has run three
                            // times; after that nextScreen -1 falls through to screen 25 in
                            // updateTransition.
                            if (GameScreen.visits < 3) {
                                GameScreen.nextScreen = -2;
                            } else {
                                GameScreen.nextScreen = -1;
                                if (GameData.chapter == 7) {
                                    GameData.chapter = 8;
                                    GameData.pendingIntro = false;
                                }
                            }
                            break;

                        case 6:
                            // Stage 6 goes on to screen 17 after three visits, and stage 7 after
                            // two, turning off saveEnabled first.
                            if (GameScreen.visits < 3) {
                                GameScreen.nextScreen = -2;
                            } else {
                                GameState.saveEnabled = false;
                                GameScreen.nextScreen = 17;
                            }
                            break;

                        case 7:
                            if (GameScreen.visits < 2) {
                                GameScreen.nextScreen = -2;
                            } else {
                                GameState.saveEnabled = false;
                                GameScreen.nextScreen = 17;
                            }
                            break;

                        case 8:
                            GameState.pendingAction = 1;
                            GameState.dirty = true;
                            GameScreen.nextScreen = 25;
                            break;
                    }
                    break;

                case 6:
                    // Key 6 leaves stage 8 for screen 21; during the restart sequence it jumps to
                    // selection 7, so the wipe ends on 8 and goes to screen 22.
                    if (GameState.stage == 8) {
                        startTransition(true);
                        GameState.dirty = true;
                        GameData.pendingScreen = -1;
                        GameScreen.nextScreen = 21;
                    } else if (GameScreen.selection >= 1 && GameScreen.selection < 8) {
                        startTransition(true);
                        GameScreen.selection = 7;
                    }
                    break;
            }
        }
        // In the rotation, key 6 sends screen 21 at once, even during a wipe.
        if (GameScreen.phase == 1 && keyCode == 6) {
            GameController.send(21, null);
        }
    }

    /**
     * Draws the wipe as a grid of 16-pixel tiles, all using one frame. Forward wipes run frames
     * 296 down to 291, and backward wipes run 291 up to 296, so a backward wipe replays the
     * forward one in reverse. In the rotation, the clip limits the tiles to the page text block.
     */
    private static void drawBackground(Graphics g) {
        if (GameScreen.transitionState == 0) return;
        if (GameScreen.phase == 1) {
            g.setClip(0, GameScreen.titleY + (GameScreen.gap << 1), BaseCanvas.screenWidth, GameScreen.blocks[0].height);
        } else {
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        int frameIdx = GameScreen.transitionForward ? 296 : 291;
        for (int col = 0; col < GameScreen.tileCols; col++) {
            for (int row = 0; row < GameScreen.tileRows; row++) {
                ResourceLoader.drawFrame(col * 16, row * 16, frameIdx + (GameScreen.transitionForward ? -GameScreen.frame : GameScreen.frame), g);
            }
        }
    }

    /**
     * Resets the shared static state, including visits and nextScreen, so the next use starts
     * fresh; System.gc() requests collection of the dropped blocks and menu.
     */
    public final void clearState() {
        GameScreen.visits = 0;
        GameScreen.pageId = -1;
        GameScreen.imageHeight = 0;
        GameScreen.blocks = new TextBlock[1];
        GameScreen.menu = null;
        GameScreen.fallbackY = 0;
        GameScreen.yOffset = 0;
        GameScreen.nextScreen = -1;
        GameScreen.progress = 0;
        GameScreen.animValue = 0;
        GameScreen.animating = false;
        GameScreen.finished = false;
        setSoftKeyLabel(ResourceLoader.getString(3), 0);
        setSoftKeyLabel(null, 1);
        System.gc();
    }
}
