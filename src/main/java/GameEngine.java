/**
 * The game: a 4x4 board of blocks; hit the marked ones before the time runs out.
 */
public final class GameEngine {
    /** 0 idle (menus), 2 level briefing box, 3 playing, 5 level won box, 7 miss box. */
    public static int state;
    /** 0 in the menus, 1 in play, 5 in the level won box. */
    public static int gameMode;
    /** 0 running, 1 lost, 2 quit, 3 demo limit, 4 last level won, 5 picked level won. */
    public static int endState;
    public static int level;
    public static int lives;
    public static int unlockedLevel;
    public static boolean paused;
    public static boolean inputLocked;
    /** 1 for each block hit in this level. */
    public static int[] blockFlags;
    /** Per level: the mask of blocks to hit (bit i = block i) and the type 0..3. */
    public static int[] levels;
    public static int[] levelTypes;
    /** 0 levels won, 1 misses, 2 seconds played, 3 hits, 4 games started, 5 games lost, 6 pauses, 7 levels won without a miss. */
    public static int[] stats;
    public static String[][] wrappedTexts;

    /* the message box: text index into wrappedTexts (-1 none), icon frame of sprite 15 (-1 none) and layout */
    public static int listIndex = -1;
    public static int iconIndex = -1;
    public static int listTop;
    public static int listHeight;
    public static int listWidth;
    public static int textWidth;
    public static int lineHeight;
    public static int panelWidth;
    public static int areaHeight;
    public static int visibleLines;
    public static int scrollOffset;

    /** Time limit of each level type in ms, 0 none. */
    private static final int[] LIMITS = {0, 30000, 20000, 12000};
    /** Size of a block, as the frames of sprite 0. */
    static final int CELL = 40;

    static int cursor;
    static int mask;
    static int limit;
    static int timeLeft;
    private static boolean missed;
    private static long lastTime;
    private static int clock;
    static int boardX;
    static int boardY;

    /** Creates the engine at start-up; both arguments are unused. */
    public static void setup(final Object unused, final Object unused2) {
        GameScreen.engine = new GameEngine();
    }

    /** Reads the levels at the end of /l: byte count, then per level short mask, byte type. */
    public static void load(final Stream s) {
        // A 16-bit mask holds exactly the 16 blocks of the board.
        final int n = s.read();
        levels = new int[n];
        levelTypes = new int[n];
        for (int i = 0; i < n; i++) {
            levels[i] = s.readUnsignedShort();
            levelTypes[i] = s.read();
        }
    }

    /** Lays the play screen out for the screen size, and the open box as GameScreen.onResize does. */
    public static void relayout() {
        panelWidth = GameScreen.screenWidth;
        areaHeight = GameScreen.screenHeight;
        lineHeight = TextWrapper.getHeight(2);
        // This centres the four cells across the width: a width of 240 gives (240 - 160) / 2 = 40.
        boardX = (panelWidth - 4 * CELL) / 2;
        // The board sits below the level line and the time meter, which is drawn at lineHeight +
        // 8.
        boardY = lineHeight + 18;
        // With no box open, only the board is laid out.
        if (listIndex == -1) {
            return;
        }
        listWidth = panelWidth - 8;
        textWidth = listWidth - 12;
        int imgH = 0;
        if (iconIndex >= 0 && GameScreen.sprites[15] != null) {
            imgH = GameScreen.spriteHeight(15);
        }
        // The box takes 4 lines plus 28 px of padding, capped to leave 90 px and the icon. With
        // lineHeight 16, areaHeight 320 and an icon 40 high, this gives min(92, 190) = 92.
        listHeight = Math.min(4 * lineHeight + 28, areaHeight - 90 - imgH);
        // At most 4 lines show; the rest scroll by scrollOffset, which starts again at 0.
        visibleLines = Math.min(4, listHeight / lineHeight);
        scrollOffset = 0;
        listTop = 4;
        if (imgH != 0) {
            // With an icon, the box ends 94 px above the bottom: 320 - 94 - 92 = 134.
            listTop = Math.min(areaHeight, GameScreen.screenHeight) - 90 - 4 - listHeight;
        }
        // This keeps the box low enough that the icon, drawn at listTop - icon height - 2, stays
        // on screen.
        listTop = Math.max(imgH + 4, listTop);
    }

    /** Clears the pause request; the clock stands still until start(). */
    public static void suspend() {
        paused = false;
    }

    /** Back to the menus after the game ended; the progress and stats are saved. */
    public static void resume() {
        state = 0;
        gameMode = 0;
        listIndex = -1;
        paused = false;
        Hud.saveProgress();
        Hud.refreshHint();
    }

    public static void onStart() {
        Hud.refreshHint();
    }

    public static void keyReleased() {
    }

    /** Runs the clock again from now. */
    public void start() {
        lastTime = Platform.time();
    }

    /** One tick of play; true once the game has ended. */
    public boolean update() {
        final long now = Platform.time();
        final int dt = (int) (now - lastTime);
        lastTime = now;
        clock += dt;
        // The remainder under 1000 ms is kept, so stats[2] counts whole seconds without drift. A
        // tick of 1400 ms adds 1 second and keeps 400 ms.
        while (clock >= 1000) {
            clock -= 1000;
            stats[2]++;
        }
        // Time runs down only in play and only in levels with a limit. Running out is a miss, and
        // timeLeft is clamped to 0 so the miss box refills it.
        if (state == 3 && limit > 0 && (timeLeft -= dt) <= 0) {
            timeLeft = 0;
            miss();
        }
        return endState != 0;
    }

    public void keyPressed(final int key) {
        // While paused or after the end, all keys are ignored.
        if (paused || endState != 0) {
            return;
        }
        // Clear and both soft keys (13 to 15) pause the game.
        if (key >= 13 && key <= 15) {
            paused = true;
            stats[6]++;
            return;
        }
        // 6 is the digit 5 and 16 is fire.
        final boolean fire = (key == 6) || (key == 16);
        switch (state) {
            case 2:
            case 5:
                // Up and down scroll the box text. Scrolling stops at the first line and at the
                // last line shown.
                if (key == 3 && scrollOffset > 0) {
                    scrollOffset--;
                } else if (key == 9 && scrollOffset + visibleLines < wrappedTexts[listIndex].length) {
                    scrollOffset++;
                } else if (fire) {
                    listIndex = -1;
                    if (state == 2) {
                        state = 3;
                        Hud.refreshHint();
                    } else if (Hud.startMode == 0) {
                        // a level picked from the saved list is played alone
                        endState = 5;
                    } else {
                        briefing();
                    }
                }
                break;

            case 3:
                // The cursor runs 0..15 row by row, and cursor & 3 is the column. Up and down step
                // by 4; left and right stay within the row, so 7 (column 3) cannot move right.
                if (key == 3 && cursor > 3) {
                    cursor -= 4;
                } else if (key == 9 && cursor < 12) {
                    cursor += 4;
                } else if (key == 5 && (cursor & 3) > 0) {
                    cursor--;
                } else if (key == 7 && (cursor & 3) < 3) {
                    cursor++;
                } else if (fire) {
                    hit();
                }
                break;

            case 7:
                if (fire) {
                    // A timeout refills the clock. After a wrong block, the time left carries on.
                    if (timeLeft <= 0) {
                        timeLeft = limit;
                    }
                    state = 3;
                    Hud.refreshHint();
                }
                break;

            default:
                break;
        }
    }

    /** Starts play once the loading is done: the briefing of the current level. */
    static void begin() {
        // Only a game started from the menus (gameMode 0) counts a game and resets the lives.
        // briefing sets gameMode 1, so later levels keep the lives.
        if (gameMode == 0) {
            stats[4]++;
            lives = 6;
        }
        if (level >= levels.length) {
            level = levels.length - 1;
        }
        briefing();
    }

    /** The briefing box of the current level (state 2). */
    static void briefing() {
        // The hits of the previous level are cleared before the new mask applies.
        Util.fill(blockFlags, 0);
        mask = levels[level];
        final int type = levelTypes[level];
        limit = LIMITS[type];
        timeLeft = limit;
        missed = false;
        gameMode = 1;
        state = 2;
        // Types 0..3 use texts 133..136 and icon frames 0..3.
        listIndex = 133 + type;
        iconIndex = type;
        relayout();
        Hud.refreshHint();
    }

    /** Hits the block under the cursor. */
    static void hit() {
        // An unmarked block is a miss; a marked block already hit is ignored. With a mask of 0,
        // every hit is a miss.
        if (((mask >> cursor) & 1) == 0) {
            miss();
            return;
        }
        if (blockFlags[cursor] != 0) {
            return;
        }
        blockFlags[cursor] = 1;
        stats[3]++;
        // The level is won only once every marked block has been hit.
        for (int i = 0; i < 16; i++) {
            if (((mask >> i) & 1) != 0 && blockFlags[i] == 0) {
                return;
            }
        }
        win();
    }

    /** A wrong block or the time out: one life lost, or the game when none is left. */
    static void miss() {
        stats[1]++;
        missed = true;
        // Losing the last life ends the game, and the lives are set back to 6 for the next game.
        if (--lives <= 0) {
            lives = 6;
            stats[5]++;
            endState = 1;
            return;
        }
        state = 7;
        Hud.refreshHint();
    }

    /** The level is won: the next level is unlocked and saved. */
    static void win() {
        stats[0]++;
        if (!missed) {
            stats[7]++;
        }
        // After the last level, level becomes 99. In demo mode the game ends after the first level
        // won.
        if (++level >= levels.length) {
            level = 99;
            endState = 4;
        } else if (GameScreen.demoMode) {
            endState = 3;
        } else {
            state = 5;
            gameMode = 5;
            listIndex = 137;
            iconIndex = -1;
            relayout();
            Hud.refreshHint();
        }
        // savedCount only grows, so replaying an earlier level never lowers it. Winning level
        // index 2 sets level to 3, so savedCount is at least 3.
        if (level > Hud.savedCount) {
            Hud.savedCount = level;
        }
        unlockedLevel = Hud.savedCount;
        Hud.saveProgress();
    }

    /** Moves the cursor to the block at x, y; false when that is off the board. */
    static boolean cursorAt(final int x, final int y) {
        if (x < boardX || y < boardY || x >= boardX + 4 * CELL || y >= boardY + 4 * CELL) {
            return false;
        }
        // With boardX 40, boardY 34, x 130 and y 120, the column is 90 / 40 = 2 and the row is 86
        // / 40 = 2, giving cell 10.
        cursor = (y - boardY) / CELL * 4 + (x - boardX) / CELL;
        return true;
    }

    /** The play screen. */
    public void paint() {
        final Graphics g = Platform.getGraphics();
        g.setClip(0, 0, panelWidth, areaHeight);
        g.setColor(0x102038);
        g.fillRect(0, 0, panelWidth, areaHeight);

        // level number and lives
        TextWrapper.drawString(2, GameScreen.texts[17] + " " + (level + 1), 4, 2, 20);
        g.setColor(0xE03030);
        for (int i = 0; i < lives; i++) {
            g.fillRect(panelWidth - 12 - i * 10, 6, 8, 8);
        }

        // time meter: green, orange below a half, red below a quarter
        final int max = panelWidth - 16;
        int width = max;
        int[] colors = Hud.greenBarColors;
        if (limit > 0) {
            // With a limit of 20000, timeLeft 5000 and max 224, width is 56. 56 * 4 is not below
            // 224, but 56 * 2 is, so the meter is orange.
            width = max * timeLeft / limit;
            if (width * 4 < max) {
                colors = Hud.redBarColors;
            } else if (width * 2 < max) {
                colors = Hud.orangeBarColors;
            }
        }
        Hud.drawMeter(panelWidth / 2, lineHeight + 8, colors, Hud.greenWhiteBarColors, max, width, 0);

        // the board: frames plain, marked, hit, cursor
        final Sprite blocks = (Sprite.sprites == null) ? null : Sprite.sprites[0];
        if (blocks != null) {
            for (int i = 0; i < 16; i++) {
                // A hit block shows frame 2, a marked one frame 1 and a plain one frame 0. The
                // cursor frame 3 is drawn over the block.
                final int frame = (blockFlags[i] != 0) ? 2 : ((mask >> i) & 1);
                blocks.draw(frame, boardX + (i & 3) * CELL, boardY + (i >> 2) * CELL);
            }
            blocks.draw(3, boardX + (cursor & 3) * CELL, boardY + (cursor >> 2) * CELL);
        }

        final String[] hints = Hud.hintLines;
        if (hints != null) {
            // The hint lines stack up from the bottom edge. Anchor 17 is HCENTER | TOP.
            int y = areaHeight - hints.length * lineHeight - 2;
            for (int i = 0; i < hints.length; i++) {
                TextWrapper.drawString(2, hints[i], panelWidth / 2, y, 17);
                y += lineHeight;
            }
        }

        // the message box, its icon above it
        final int box = listIndex;
        if (box != -1) {
            final int x = (panelWidth - listWidth) / 2;
            g.setClip(0, 0, panelWidth, areaHeight);
            g.setColor(0x000000);
            g.fillRect(x, listTop, listWidth, listHeight);
            g.setColor(0xFFFFFF);
            g.drawRect(x, listTop, listWidth - 1, listHeight - 1);
            final Image icons = GameScreen.sprites[15];
            if (iconIndex >= 0 && icons != null) {
                // The icon sheet has 4 frames across, so one frame is a quarter of its width,
                // centred 2 px above the box.
                Util.drawFrame(icons, (panelWidth - GameScreen.spriteWidth(15) / 4) / 2,
                        listTop - GameScreen.spriteHeight(15) - 2, 4, 1, iconIndex, 0);
            }
            final String[] lines = wrappedTexts[box];
            // The loop stops early when the text has fewer lines left than visibleLines.
            for (int i = 0; i < visibleLines && scrollOffset + i < lines.length; i++) {
                TextWrapper.drawString(2, lines[scrollOffset + i], panelWidth / 2, listTop + 14 + i * lineHeight, 17);
            }
        }
    }
}
