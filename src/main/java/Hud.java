/**
 * User interface.
 */
public final class Hud extends GameScreen {
    /**
     * Commands of the main, play and help menus. onCommand tells them apart only by reference
     * identity, so a command must be the same object that was added to the menu.
     */
    private MenuCommand resumeCommand;
    private MenuCommand newGameCommand;
    private MenuCommand loadCommand;
    private MenuCommand selectCommand;
    private MenuCommand playCommand;
    private MenuCommand exitCommand;
    private MenuCommand helpCommand;
    private MenuCommand infoCommand;
    private MenuCommand statsCommand;
    private MenuCommand statsBackCommand;
    /**
     * These three back commands are static. createMainMenu sets restartCommand and
     * mainMenuBackCommand, and createPauseMenu sets pauseBackCommand. Info and help use the pause
     * one only when the request came from pauseMenu.
     */
    private static MenuCommand restartCommand;
    private static MenuCommand mainMenuBackCommand;
    private static MenuCommand pauseBackCommand;
    private MenuCommand controlsCommand;
    private MenuCommand aboutCommand;
    private MenuCommand helpAltCommand;
    private MenuCommand licenceCommand;
    private MenuCommand infoContinueCommand;
    private MenuCommand confirmNewGameCommand;
    private MenuCommand quitGameCommand;
    private MenuCommand continueCommand;
    private MenuCommand levelInfoCommand;
    private MenuCommand confirmQuitCommand;
    /**
     * Assigned in createMainMenu, and created again on demand by the exit branch of onCommand if
     * it is still null.
     */
    public static MenuCommand confirmExitCommand;
    private MenuCommand optionsCommand;
    private MenuCommand optionsBackCommand;
    private MenuCommand soundCommand;
    private MenuCommand languageCommand;
    private static MenuCommand portalCommand;
    private static MenuCommand extraLinkCommand;
    private static MenuCommand codeCommand;
    private static MenuCommand demoCommand;
    private static MenuCommand buyCommand;
    /**
     * Cleared when the options menu opens and set by the sound and language branches. Leaving
     * through optionsBackCommand writes record 0 only when this is true.
     */
    private boolean settingsChanged;
    /**
     * Wrapped lines drawn by paintLoading and by splash state 5. Setting it to null makes
     * prepareLoadingText pick a fresh tip on the next start.
     */
    public static String[] loadingLines;
    /**
     * Built once by prepareLoadingText from texts[64], and set back to null when the language
     * changes so it is wrapped again in the new language.
     */
    public static String[] pressLines;
    /**
     * Set to 1 for a new or resumed game and to 0 when a level is picked from the records list,
     * just before startGame.
     */
    static int startMode;
    /**
     * Incremented once per paintMenu call. It drives the cloud and building scroll in
     * paintBackground and the blink in paintCommand.
     */
    private static int frame;
    /**
     * Fixed point with 16 fractional bits. paintMenu subtracts 32768 (half a pixel) per frame, and
     * paintBackground draws at moonX >> 16.
     */
    private static int moonX;
    /**
     * Also 16.16 fixed point. It advances one pixel (65536) per paintMenu call and wraps at
     * screenWidth << 16.
     */
    private static int cloudX;
    /**
     * Counts drawSpinner calls; the spinner image alternates every 6 calls, a 12-call cycle.
     */
    private static int spinFrame;
    /**
     * The link that a dialog offers. It is set just before that dialog is built and opened when
     * the dialog's OK command arrives in onCommand.
     */
    private static String pendingUrl;
    /**
     * Id of the entry picked in a list menu (menu flag 4). The value -1 makes onCommand return
     * without acting.
     */
    private static byte selectedSlot;
    /** Set once code mode was turned on. */
    static boolean cheatUsed;
    /** The hint lines the play screen shows, and the text they were wrapped from. */
    static String[] hintLines;
    /**
     * Compared by reference in refreshHint, so the hint is wrapped again only when a different
     * String object is chosen.
     */
    static String hintCache;
    /**
     * Created once by startGame and then reset and restarted for each game. In mode 3 it receives
     * keys and pointer events.
     */
    static Renderer renderer;
    /**
     * When non-null, splash state 2 paints nothing while splashFrames is 2 or less.
     */
    Image startupImage;

    /**
     * Number of saved game slots
     */
    static int savedCount = 0;
    public static boolean musicEnabled = false;
    public static boolean sfxEnabled = false;
    /**
     * Labels substituted for the shortcuts \1 to \9 in loadTexts; index i holds the label for
     * digit i+1.
     */
    private String[] digitLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Spacer built once with half the line height of font 3 and shared by every stats screen that
     * showStatsScreen builds.
     */
    private static MenuCommand separator;
    /**
     * Platform.time() cut to int when a splash state begins; advance measures elapsed milliseconds
     * from it.
     */
    private int splashStartTime;
    /**
     * Splash state machine. 0 loads the brand images, 2 and 3 show them, 4 shows the title and 5
     * the demo text. advance returns true for any other value.
     */
    private static int splashState;
    private Image firstBrandImage;
    private Image secondBrandImage;
    private static Image splashImage;
    private static Image splashLeftImage;
    private static Image splashRightImage;
    private static Image splashBottomImage;
    private static Image titleImage;

    /*-[PROGRESS BAR COLORS]---------------------------------------------*/
    private static int[] loadBarColors = {12565441, 12565441, 12565441, 12565441};
    /**
     * drawMeter style 0 draws one row per entry of the colour array and reads the background array
     * at the same index. This array must therefore be at least as long as loadBarColors, which
     * gives a four-row bar.
     */
    private static int[] loadBarBackColors = {0, 0, 0, 0};
    /**
     * paintLoading draws these with meter style 1, which reads exactly indices 0 to 3. Without
     * sprite 13, the length of this array also sets the bar height used for layout.
     */
    private static int[] progressColors = {93548, 2994094, 1741963, 93548};
    private static int[] progressBackColors = {16645361, 16645361, 16645361, 16645361};
    static final int[] greenBarColors = {93548, 2994094, 1741963, 93548};
    static final int[] greenWhiteBarColors = {11796226, 11796226, 16645361, 16645361};
    static final int[] orangeBarColors = {11227136, 16160514, 13006336, 11227136};
    static final int[] redBarColors = {11480358, 15556941, 14757158, 11480358};
    static final int[] doubleGreenBarColors = {93548, 2994094, 1741963, 93548, 93548, 2994094, 1741963, 93548};
    static final int[] doubleGreenWhiteBarColors = {11796226, 11796226, 16645361, 16645361, 11796226, 11796226, 16645361, 16645361};

    /**
     * resetGame runs before record 2 is read, so the saved count and stats loaded from that record
     * overwrite the fresh defaults rather than the reverse.
     */
    protected final void onShow() {
        loadMenuSprites();
        readRecord(1);
        resetGame();
        readRecord(2);
        Loader.init();
        // Loads the title image only if none is loaded yet. It tries "/st__" plus the lower-cased
        // language code and falls back to the plain "/st" when that resource gives null.
        if (titleImage == null
                && (titleImage = Platform.loadImage("/st__" + languageCodes[languageIndex].toLowerCase())) == null) {
            titleImage = Platform.loadImage("/st");
        }
        Sprite.reset();
    }

    /**
     * A delay of 0 lets the demo command exit at once, without waiting for onUpdate to count down.
     */
    protected final void showDemoScreen() {
        showDemoMessage(demoCommand, 0);
    }

    protected final boolean onAction(final int code, final int length) {
        // Only two-digit codes are handled. Every such code is reported as consumed, including
        // codes with no case.
        if (length != 2) {
            return false;
        }

        // Gameplay keys go to the renderer only in mode 3, where it also takes pointer input. In
        // other modes they are still reported as consumed.
        switch (code) {
            case 34:
            case 68:
            case 69:
            case 82:
            case 83:
            case 84:
            case 86:
            case 119:
                if (mode == 3) {
                    renderer.onKey(code);
                }
                break;

            case 51:
                // cycle to the next language
                if (languageCount > 1) {
                    // Steps to the next language and wraps to 0 after the last kept one. With three
                    // languages, index 2 goes to 0.
                    languageCommand.value = (short) (languageIndex + 1);
                    if (languageCommand.value >= languageCount) {
                        languageCommand.value = 0;
                    }
                    // The language command only exists when languageCount > 1, which the guard
                    // above matches. It is passed to onCommand as if chosen from the main menu.
                    onCommand(languageCommand, mainMenu);
                }
                break;

            // Stores the highest unlocked level as the saved count and writes progress record 2
            // immediately.
            case 87:
                savedCount = GameEngine.unlockedLevel;
                instance.saveRecord(2);
                break;

            default:
                break;
        }
        return true;
    }

    protected final MenuItem createLangMenu() {
        MenuItem menu = super.createLangMenu();
        // Marks the language list returned by the base class with bit 0x100 before it is used.
        menu.flags |= 0x100;
        return menu;
    }

    public final void onPointerPressed(final int x, final int y) {
        // The bottom 90 pixels act as a soft-key band; any touch with y from screenHeight-90 up to
        // 1999 counts.
        final int by = screenHeight - 90;
        if (mode == 3) {
            // In play the right quarter of the band sends key 15 and the left quarter key 14.
            // Every other touch goes to the renderer.
            if ((y >= by) && (y < 2000) && (x > ((3 * screenWidth) / 4))) {
                handleKey(15);
                return;
            }
            if ((y >= by) && (y < 2000) && (x < (screenWidth / 4))) {
                handleKey(14);
                return;
            }
            if (renderer != null) {
                renderer.pointerPressed(x, y);
                return;
            }
        } else if ((mode != 2) && (mode != 6)) {
            if ((y >= by) && (y < 2000) && (x < (screenWidth / 2))) {
                handleKey(14);
            }
        } else {
            if ((y >= by) && (y < 2000) && (x > ((3 * screenWidth) / 4))) {
                handleKey(15);
                return;
            }
            if ((y >= by) && (y < 2000) && (x < (screenWidth / 4))) {
                handleKey(14);
                return;
            }
            // In modes 2 and 6 the two middle quarters act as an OK button (key 17) and a scroll
            // button (key 18), but only when the focused menu can select or scroll.
            boolean arrowsVisible = false, okVisible = false;
            if (focus != null) {
                arrowsVisible = focus.canScroll();
                okVisible = focus.canSelect();
                // Menu flags 8 or 0x1000 force both middle buttons active whatever canScroll and
                // canSelect report.
                if (((focus.flags & 8) != 0) || ((focus.flags & 0x1000) != 0)) {
                    arrowsVisible = true;
                    okVisible = true;
                }
            }
            // The middle bounds are strict. With screenWidth 240, quarters are 60 wide, OK covers
            // x 61 to 119 and scroll covers x 121 to 179. A touch at x 120 matches neither and
            // goes to the focused menu.
            final int w4 = (screenWidth / 4);
            final int y0 = (screenHeight - 90);
            if ((okVisible) && (x > w4) && (x < (w4 * 2)) && (y >= y0) && (y <= (y0 + 90))) {
                handleKey(17);
            } else if ((arrowsVisible) && (x > (w4 * 2)) && (x < (w4 * 3)) && (y >= y0) && (y <= (y0 + 90))) {
                handleKey(18);
            } else {
                focus.pointerPressed(x, y);
            }
        }
    }

    public final void onPointerReleased(final int x, final int y) {
        // In play every release goes to the renderer, without position checks.
        if (mode == 3) {
            if (renderer != null) {
                renderer.pointerReleased();
            }
        } else if ((mode == 1) || (mode == 0) || (mode == 5) || (mode == 4)) {
            return;
        } else {
            final int by = screenHeight - 90;
            // A release in a corner of the band sends the key release for 14 or 15. The focused
            // menu still gets the release afterwards because there is no return here.
            if ((y >= by) && (y < 2000) && (x > ((3 * screenWidth) / 4))) {
                onKeyRelease(15);
            } else if ((y >= by) && (y < 2000) && (x < (screenWidth / 4))) {
                onKeyRelease(14);
            }
            if (focus != null) {
                focus.pointerReleased(x, y);
            }
        }
    }

    public static void onPointerDragged(final int x, final int y) {
        if (mode == 3) {
            if (renderer != null) {
                renderer.pointerDragged(x, y);
            }
        } else {
            if (focus != null) {
                // Drags inside the bottom 90-pixel band are not passed to menus, so a touch on a
                // soft key does not scroll the list. In play, drags anywhere reach the renderer.
                if (y < (screenHeight - 90)) {
                    focus.pointerDragged(x, y);
                }
            }
        }
    }

    /**
     * Event: menu item selected.
     */
    public final void onCommand(MenuCommand command, final MenuItem menu) {
        if (command == null) {
            return;
        }

        //---[LANGUAGE CHANGED]------------------------------------------------
        if ((menu.flags & 0x1000) != 0) {
            languageIndex = command.id;
            saveRecord(0);
            reloadLanguage();
            refreshLayout();
            titleImage = null;
            if ((titleImage = Platform.loadImage("/st__" + languageCodes[languageIndex].toLowerCase())) == null) {
                titleImage = Platform.loadImage("/st");
            }
            setFocus(getMainMenu());
            return;
        }

        //---[MUSIC OR SOUND ON/OFF]-------------------------------------------
        if ((menu.flags & 0x2000) != 0) {
            // Menus flagged 0x2000 are on/off lists where an id above 0 means on. Turning on
            // restores soundLevel when it is positive and otherwise uses 2; turning off writes
            // nothing here.
            final boolean enabled = (command.id > 0);
            if (enabled) {
                if (soundLevel > 0) {
                    setSetting(1, soundLevel);
                    return;
                }
                setSetting(1, 2);
            }
            return;
        }

        //---[LIST SELECTION]--------------------------------------------------
        if ((menu.flags & 4) != 0) {
            if (command == menu.backCommand) {
                return;
            }
            selectedSlot = command.id;
            if (selectedSlot == -1) {
                return;
            }
            command = menu.okCommand;
        }

        //---[GAME PORTAL]-----------------------------------------------------
        if (command == portalCommand) {
            pendingUrl = portalUrl;
            messageDialog = createDialog(mainMenu, texts[86] + " " + texts[88]);
            // The dialog's top edge is kept at least 20 pixels down.
            if (messageDialog.top < 20) {
                messageDialog.top = 20;
            }
            setFocus(messageDialog);
            return;
        }

        //---[BUY GAME]--------------------------------------------------------
        if (command == buyCommand) {
            pendingUrl = buyUrl;
            // Falls back to the first language's demo text when the current language has none.
            String msgText = demoTexts[languageIndex];
            if (msgText == null) {
                msgText = demoTexts[0];
            }
            messageDialog = createDialog(mainMenu, msgText);
            if (messageDialog.top < 20) {
                messageDialog.top = 20;
            }
            setFocus(messageDialog);
            return;
        }

        if (command == extraLinkCommand) {
            pendingUrl = extraUrl;
            messageDialog = createDialog(mainMenu, texts[87] + " " + texts[88]);
            setFocus(messageDialog);
            return;
        }

        //---[GAME LICENCE]----------------------------------------------------
        if (command == licenceCommand) {
            pendingUrl = licenceUrl;
            messageDialog = createDialog(licenceDialog, texts[13] + " " + texts[88]);
            setFocus(messageDialog);
            return;
        }

        //---[OPEN THE PENDING URL]--------------------------------------------
        if ((menu == messageDialog) && (command == messageDialog.okCommand)) {
            openUrl(pendingUrl);
            return;
        }

        if (command == continueCommand) {
            continueGame();
            return;
        }

        if (command == infoCommand) {
            // Back returns to the pause menu when info was opened from it, and otherwise to the
            // main menu.
            MenuCommand cmdBack = (menu != pauseMenu) ? mainMenuBackCommand : pauseBackCommand;

            // offer the licence link first if one is provided
            if ((licenceUrl != null) && (menu != pauseMenu)) {
                if (licenceDialog == null) {
                    licenceCommand = newCommand(texts[11]);
                    infoContinueCommand = newCommand(texts[12]);
                    licenceDialog = createMenu(80);
                    licenceDialog.add(licenceCommand);
                    licenceDialog.add(infoContinueCommand);
                }
                licenceDialog.backCommand = cmdBack;
                licenceDialog.listener = this;
                licenceDialog.layout();
                setFocus(licenceDialog);
                return;
            }
            showInfoMenu(cmdBack);
            return;
        }

        if (command == infoContinueCommand) {
            // Back from the info menu returns to whatever had focus, which is the licence dialog
            // when it was reached through it.
            showInfoMenu(createBackCommand(44, focus));
            return;
        }

        //---[HELP MENU]-------------------------------------------------------
        if ((command == helpCommand) || (command == helpAltCommand)) {
            MenuCommand cmdBack = (menu != pauseMenu) ? mainMenuBackCommand : pauseBackCommand;
            // The help menu is built once. Its back command is set again on every visit, because
            // help can be opened from either the main or the pause menu.
            if (helpMenu == null) {
                helpMenu = createSubMenu(cmdBack);
                aboutCommand = newCommand(texts[23]);
                controlsCommand = newCommand(texts[22]);
                helpAltCommand = newCommand(texts[44]);
                helpMenu.add(aboutCommand);
                helpMenu.add(controlsCommand);
                helpMenu.listener = this;
            }
            helpMenu.backCommand = cmdBack;
            helpMenu.layout();
            setFocus(helpMenu);
            return;
        }

        //---[EXIT GAME]-------------------------------------------------------
        if (command == exitCommand) {
            if (confirmExitCommand == null) {
                confirmExitCommand = new MenuCommand(0, 45);
            }
            // A fresh confirmation dialog is built on each request, returning to the main menu on
            // cancel.
            setFocus(createConfirmDialog(confirmExitCommand, mainMenu, texts[81]));
            return;
        }

        if (command == confirmExitCommand) {
            // In demo mode with a demo exit text longer than one character, that message is shown
            // instead of exiting. It gets a link button only when the current language has a demo
            // link.
            if (demoMode && (texts[90].length() > 1)) {
                String codeUrl = demoUrls[languageIndex];
                String message = texts[90];
                if (codeUrl != null) {
                    if (codeCommand == null) {
                        codeCommand = labelCommand(14, texts);
                    }
                    pendingUrl = codeUrl;
                    messageDialog = createMessageDialog(message, codeCommand, demoCommand);
                    setFocus(messageDialog);
                    return;
                }
                setFocus(createMessageDialog(message, null, demoCommand));
                return;
            }
            Platform.exit();
            return;
        }

        //----[DEMO WARNING SCREEN]--------------------------------------------
        if (command == demoCommand) {
            // The demo message can only be dismissed once onUpdate has counted its delay down to
            // 0; earlier presses are ignored. With a delay of 42 it takes 42 updates.
            if (demoCommand.delay <= 0) {
                Platform.exit();
            }
            return;
        }

        //----[QUIT TO MAIN MENU]----------------------------------------------
        if (command == quitGameCommand) {
            setFocus(createConfirmDialog(confirmQuitCommand, pauseMenu, texts[81]));
            return;
        }

        if (command == confirmQuitCommand) {
            // End state 2 falls through onGameEnd's special cases and returns focus to the main
            // menu.
            GameEngine.endState = 2;
            onGameEnd();
            return;
        }

        //----[OPTIONS MENU]---------------------------------------------------
        if (command == optionsCommand) {
            // Loads the current values into the commands and clears the change flag. gameMode 0
            // (no game running) gets the menu with the language entry; in a game the version
            // without it is used.
            if (languageCommand != null) {
                languageCommand.value = (short) languageIndex;
            }
            soundCommand.value = getSetting(1);
            settingsChanged = false;
            if (GameEngine.gameMode == 0) {
                setFocus(optionsMenu);
                return;
            }
            setFocus(gameOptionsMenu);
            return;
        }

        if (command == soundCommand) {
            // Applied at once but written to storage only when the options menu is left.
            settingsChanged = true;
            setSetting(1, soundCommand.value);
            return;
        }

        if (command == null) {
            settingsChanged = true;
            setSetting(2, ((MenuCommand) null).value);
            if (focus != gameOptionsMenu) {
                SoundPlayer.play(7);
            }
            return;
        }

        //----[SAVE LANGUAGE]--------------------------------------------------
        if (command == languageCommand) {
            settingsChanged = true;
            // After the texts reload, every cached screen built from the old language is set to
            // null so it is rebuilt lazily.
            languageIndex = languageCommand.value;
            reloadLanguage();
            refreshLayout();

            // drop everything built from the old texts
            pressLines = null;
            loadingLines = null;
            aboutText = null;
            playMenu = null;
            infoMenu = null;
            helpMenu = null;
            controlsScreen = null;
            aboutScreen = null;
            levelInfoDialog = null;
            recordsMenu = null;
            statsScreen = null;
            messageDialog = null;
            licenceDialog = null;
            titleImage = null;
            if ((titleImage = Platform.loadImage("/st__" + languageCodes[languageIndex].toLowerCase())) == null) {
                titleImage = Platform.loadImage("/st");
            }
            return;
        }

        if (command == null) {
            settingsChanged = true;
            setSetting(3, ((MenuCommand) null).value);
            return;
        }

        //----[PLAY MENU]------------------------------------------------------
        if (command == playCommand) {
            // With saved progress the play menu is refilled on every visit; a saved count of 99
            // hides the resume entry. With no progress, the command becomes newGameCommand and the
            // new-game branch further down runs.
            if (savedCount > 0) {
                if (playMenu == null) {
                    playMenu = createMenu(184);
                }
                playMenu.flags |= 0x201;
                playMenu.items.removeAllElements();
                if (savedCount != 99) {
                    playMenu.add(resumeCommand);
                }
                playMenu.add(newGameCommand);
                playMenu.add(loadCommand);
                if (statsCommand == null) {
                    statsCommand = labelCommand(3, texts);
                }
                if (statsBackCommand == null) {
                    statsBackCommand = createBackCommand(44, playMenu);
                }
                playMenu.add(statsCommand);
                playMenu.backCommand = createBackCommand(44, mainMenu);
                playMenu.listener = this;
                playMenu.layout();
                setFocus(playMenu);
            } else {
                command = newGameCommand;
            }
        }

        //----[NEW GAME CONFIRMED]---------------------------------------------
        if (command == confirmNewGameCommand) {
            // Progress is cleared and written to record 2 before starting, so the old save is
            // replaced even if the new game is left early.
            resetGame();
            instance.saveRecord(2);
            startMode = 1;
            startGame();
            return;
        }

        //----[LEAVE OPTIONS MENU]---------------------------------------------
        if (command == optionsBackCommand) {
            // Record 0 is written only when something changed. The main menu replays sound 0,
            // while in a game focus goes back to the pause menu.
            if (settingsChanged) {
                saveRecord(0);
            }
            if (languageCommand != null) {
                languageCommand.flags = 0;
            }
            if (GameEngine.gameMode == 0) {
                SoundPlayer.play(0);
                setFocus(mainMenu);
                return;
            }
            setFocus(pauseMenu);
            return;
        }

        //---[GAME STATISTICS]-------------------------------------------------
        if (command == statsCommand) {
            showStatsScreen(statsBackCommand);
            return;
        }
        if (command == statsBackCommand) {
            setFocus(playMenu);
            return;
        }

        //---[RESTART LEVEL]---------------------------------------------------
        if (command == restartCommand) {
            // Level 99 restarts the last entry of levelTypes, and game modes 5 and 6 restart one
            // level back, not below 0. The level-info branch uses the same mapping, so both
            // describe the same level.
            if (GameEngine.level == 99) {
                GameEngine.level = GameEngine.levelTypes.length - 1;
            } else if ((GameEngine.gameMode == 5) || (GameEngine.gameMode == 6)) {
                GameEngine.level = Math.max(0, GameEngine.level - 1);
            }
            // Block flags are cleared before every start so no state from the previous attempt
            // carries over.
            Util.fill(GameEngine.blockFlags, 0);
            loadingLines = null;
            startGame();
            return;
        }

        //----[RESUME SAVED GAME]----------------------------------------------
        if (command == resumeCommand) {
            // Setting 6 is set to 1 when a demo game ends with end state 3, and from then on a
            // demo build refuses to resume.
            if (demoMode && (getSetting(6) == 1)) {
                showDemoMessage(demoCommand, 42);
                return;
            }
            startMode = 1;
            // The resumed level is the saved count itself, the first level not yet finished if
            // levels are counted from 0.
            GameEngine.level = savedCount;
            Util.fill(GameEngine.blockFlags, 0);
            startGame();
        }
        if (command == newGameCommand) {
            // Without saved progress a new game starts at once; otherwise the player must confirm
            // overwriting it.
            if (savedCount <= 0) {
                startMode = 1;
                Util.fill(GameEngine.blockFlags, 0);
                startGame();
                return;
            }
            setFocus(createConfirmDialog(confirmNewGameCommand, playMenu, texts[83]));
            return;
        }
        if (command == loadCommand) {
            // Rebuilt on each visit so it lists the current saved count.
            recordsMenu = createRecordMenu();
            setFocus(recordsMenu);
        }
        if (command == selectCommand) {
            // Starts the chosen level with startMode 0, keeping the stored progress.
            startMode = 0;
            GameEngine.level = selectedSlot;
            Util.fill(GameEngine.blockFlags, 0);
            startGame();
        }

        //---[CONTROLS SCREEN]-------------------------------------------------
        if (command == controlsCommand) {
            // The back command points at whichever menu had focus, so the controls screen returns
            // to the main or pause help menu as appropriate.
            final MenuItem parent = focus;
            if (controlsScreen == null) {
                controlsScreen = createHelpScreen(77);
            }
            controlsScreen.backCommand = createBackCommand(44, parent);
            controlsScreen.layout();
            setFocus(controlsScreen);
            return;
        }

        //---[ABOUT SCREEN]----------------------------------------------------
        if (command == aboutCommand) {
            final MenuItem parent = focus;
            if (aboutScreen == null) {
                // The screen and its text are built once per language; the language branch sets
                // both to null so they are rebuilt.
                aboutScreen = createTextScreen();
                if (aboutText == null) {
                    aboutText = texts[127] + " ||"
                            + texts[128] + " ||"
                            + texts[132] + " ||"
                            + texts[70] + ": |" + texts[130] + " ||"
                            + texts[71] + ": |" + texts[129] + " ||"
                            + texts[74] + ": |" + texts[76] + ".";
                    aboutText = aboutText + " ||" + texts[73];
                }
                aboutScreen.addText(aboutText);
                aboutScreen.listener = this;
            }
            aboutScreen.backCommand = createBackCommand(44, parent);
            aboutScreen.layout();
            setFocus(aboutScreen);
            return;
        }

        //---[LEVEL INFORMATION]-----------------------------------------------
        if (command == levelInfoCommand) {
            final MenuItem parent = focus;
            // Text 108 is the default for level types outside 0 to 3, while types 0 to 3 map to
            // texts 104 to 107. This matches refreshHint's 104 plus the level type.
            levelInfoText = texts[108];
            int entry = GameEngine.level;
            if (GameEngine.level == 99) {
                entry = GameEngine.levelTypes.length - 1;
            } else if ((GameEngine.gameMode == 5) || (GameEngine.gameMode == 6)) {
                entry = Math.max(0, GameEngine.level - 1);
            }
            switch (GameEngine.levelTypes[entry]) {
                case 0:
                    levelInfoText = texts[104];
                    break;
                case 1:
                    levelInfoText = texts[105];
                    break;
                case 2:
                    levelInfoText = texts[106];
                    break;
                case 3:
                    levelInfoText = texts[107];
                    break;
                default:
                    break;
            }
            levelInfoDialog = createMessageDialog(levelInfoText, null, createBackCommand(44, parent));
            setFocus(levelInfoDialog);
        }
    }

    protected final void paintCommand(final MenuItem parentMenu, final MenuCommand command, final int itemY) {
        final Graphics g = Platform.getGraphics();
        // An entry counts as selected only in menus flagged 0x20.
        final boolean selected = ((parentMenu.flags & 0x20) != 0) && (parentMenu.selected == command);

        if ((parentMenu.flags & 0x1000) != 0) {
            // blink the selected entry
            if (selected && ((frame & 4) == 0)) {
                return;
            }
            command.paint(g, itemY);
            return;
        }
        command.paint(g, itemY);
    }

    public static void drawSpinner(final int x, final int y, final int unused) {
        if (sprites[7] == null) {
            return;
        }
        spinFrame++;
        final int halfWidth = spriteWidth(7) / 2;
        final int height = spriteHeight(7);
        // Sprite 7 holds two frames side by side. The left half is shown for calls 0 to 5 of each
        // 12 and the right half for 6 to 11, anchored at x, y with anchor 33.
        Util.drawRegion(sprites[7], ((spinFrame % 12) < 6) ? 0 : halfWidth, 0, halfWidth, height, x, y, 33);
    }

    public final void paintArrows(final boolean showRight, final boolean showLeft, final boolean showUp, final boolean showDown, final int x, final int y) {
        if (!showRight && !showLeft && !showUp && !showDown) {
            return;
        }

        if (showLeft || showRight) {
            final Image img = sprites[5];
            // Sprite 5 stacks the left arrow above the right arrow, each half the image height.
            // They are drawn just left and just right of x, with their tops h pixels above y.
            final int w = img.image.getWidth(), h = img.image.getHeight() / 2;
            final int py = y - h;
            if (showLeft) {
                Util.drawRegion(img, 0, 0, w, h, x - 1, py, 24);
            }
            if (showRight) {
                Util.drawRegion(img, 0, h, w, h, x + 1, py, 20);
            }
        }
    }

    /**
     * Reset variables to start a new game.
     */
    public static void resetGame() {
        // Progress starts from zero with 6 lives. The arrays are allocated only once and then
        // zeroed, so other holders of GameEngine.stats and blockFlags keep valid references.
        savedCount = 0;
        GameEngine.level = 0;
        if (GameEngine.stats == null) {
            GameEngine.stats = new int[8];
        }
        Util.fill(GameEngine.stats, 0);
        if (GameEngine.blockFlags == null) {
            GameEngine.blockFlags = new int[16];
        }
        Util.fill(GameEngine.blockFlags, 0);
        GameEngine.lives = 6;
    }

    /**
     * Create the main menu.
     */
    protected final MenuItem createMainMenu() {
        // Besides the main menu, this creates the commands shared with the pause and options menus
        // (continue, restart, sound, language, confirmations). It must run before createPauseMenu,
        // which adds several of them.
        final MenuItem menu = createMenu(184);
        menu.flags |= 0x201;

        playCommand = labelCommand(2, texts);
        optionsCommand = labelCommand(7, texts);
        helpCommand = labelCommand(8, texts);
        infoCommand = labelCommand(9, texts);
        exitCommand = labelCommand(10, texts);
        resumeCommand = labelCommand(14, texts);
        newGameCommand = labelCommand(15, texts);
        loadCommand = labelCommand(16, texts);

        menu.backCommand = null;
        menu.add(playCommand);
        // The buy entry appears only in demo mode with a buy link, and the portal and extra-link
        // entries only when their links exist.
        if (demoMode && (buyUrl != null)) {
            buyCommand = labelCommand(4, texts);
            menu.add(buyCommand);
        }
        menu.add(optionsCommand);
        if (portalUrl != null) {
            portalCommand = labelCommand(5, texts);
            menu.add(portalCommand);
        }
        if (extraUrl != null) {
            extraLinkCommand = labelCommand(6, texts);
            menu.add(extraLinkCommand);
        }
        menu.add(helpCommand);
        menu.add(infoCommand);
        menu.add(exitCommand);

        // Text indices for sound values 0 to 3: value 0 shows text 41 and value 3 shows text 36.
        final int[] volumeTexts = new int[4];
        volumeTexts[0] = 41;
        volumeTexts[1] = 34;
        volumeTexts[2] = 35;
        volumeTexts[3] = 36;
        soundCommand = new MenuCommand(0, volumeTexts);
        soundCommand.titleIndex = 33;
        soundCommand.minValue = 0;
        soundCommand.step = 1;

        if (languageCount > 1) {
            // One entry per language, so the command's value runs from 0 to languageCount - 1,
            // matching languageIndex.
            final int[] languageIndices = new int[languageCount];
            for (int i = 0; i < languageCount; i++) {
                languageIndices[i] = 0;
            }
            languageCommand = new MenuCommand(0, languageIndices);
            languageCommand.titleIndex = 42;
            languageCommand.minValue = 0;
            languageCommand.step = 1;
        }

        continueCommand = labelCommand(18, texts);
        restartCommand = labelCommand(19, texts);
        confirmNewGameCommand = labelCommand(45, texts);
        levelInfoCommand = labelCommand(20, texts);
        quitGameCommand = labelCommand(21, texts);
        confirmQuitCommand = new MenuCommand(0, 45);
        confirmExitCommand = new MenuCommand(0, 45);
        mainMenuBackCommand = createBackCommand(44, menu);

        // Created only once, so the delay that onUpdate counts down survives a rebuild of the main
        // menu.
        if (demoCommand == null) {
            demoCommand = new MenuCommand(0, 10);
        }
        // Both options menus are built here and share soundCommand and a single
        // optionsBackCommand.
        optionsMenu = createOptionsMenu(false);
        gameOptionsMenu = createOptionsMenu(true);

        menu.layout();
        return menu;
    }

    /**
     * Create the pause menu.
     */
    protected final MenuItem createPauseMenu() {
        // Centred on the screen and stretched to the menu's maximum height.
        final MenuItem menu = createMenu(100);
        menu.align = 17;
        menu.x = screenWidth / 2;
        menu.height = menu.maxHeight;

        menu.add(continueCommand);
        menu.add(levelInfoCommand);
        menu.add(restartCommand);
        menu.add(optionsCommand);
        menu.add(helpCommand);
        menu.add(quitGameCommand);
        menu.layout();

        // Built after layout, so the back command returns to this finished menu.
        pauseBackCommand = createBackCommand(44, menu);
        return menu;
    }

    /**
     * Create the settings menu.
     */
    private MenuItem createOptionsMenu(final boolean inGame) {
        final MenuItem menu = createMenu(80);
        // Both variants hold the sound entry. Bit 0x40 is set only when the language entry is
        // added, which happens only outside a game.
        menu.flags |= 0x10000;
        if (inGame) {
            menu.align = 17;
            menu.x = screenWidth / 2;
        }

        menu.add(soundCommand);

        // the language can only be changed outside a game
        if (!inGame && (languageCount > 1)) {
            menu.add(languageCommand);
            menu.flags |= 0x40;
        }
        // Created once and shared, so the back branch of onCommand recognises it from either
        // options menu.
        if (this.optionsBackCommand == null) {
            this.optionsBackCommand = new MenuCommand(0, 44);
        }
        menu.backCommand = this.optionsBackCommand;
        menu.listener = this;
        menu.layout();
        return menu;
    }

    /**
     * Create the saved records menu.
     */
    private MenuItem createRecordMenu() {
        // The menu object and select command are created once, but entries are refilled on every
        // call.
        if (recordsMenu == null) {
            selectCommand = newCommand(texts[14]);
            final MenuItem menu = createMenu(80);
            recordsMenu = menu;
            menu.flags |= 0x204;
        }
        recordsMenu.items.removeAllElements();

        // add each saved level to the menu
        for (int i = 0; (i < savedCount) && (i < GameEngine.levels.length); i++) {
            final MenuCommand entry = newCommand(texts[17] + " " + (i + 1));
            entry.id = (byte) i;
            recordsMenu.items.addElement(entry);
        }

        // List menus turn a picked entry into this OK command in onCommand, which starts the level
        // given by the entry id.
        recordsMenu.okCommand = selectCommand;
        recordsMenu.backCommand = createBackCommand(44, playMenu);
        recordsMenu.listener = this;
        recordsMenu.layout();
        return recordsMenu;
    }

    /**
     * Show the statistics screen.
     */
    private void showStatsScreen(final MenuCommand backCommand) {
        // A new panel is built on every call, so the figures are always current.
        statsScreen = newPanel();
        if (separator == null) {
            separator = new MenuCommand(10, TextWrapper.getHeight(3) / 2);
        }
        statsScreen.addText(texts[3]);
        statsScreen.addText(" \n\n");

        // hours : minutes : seconds
        statsScreen.addText(texts[24] + ":");
        // stats[2] holds seconds. With 3725, hours is 1, minutes 2 and seconds 5, shown as "1 : 02
        // : 05"; hours are not zero-padded.
        int hours = GameEngine.stats[2] / 3600;
        int minutes = (GameEngine.stats[2] / 60) % 60;
        int seconds = GameEngine.stats[2] % 60;

        statsScreen.addText(hours + " : " + ((minutes < 10) ? "0" : "") + minutes + " : "
                + ((seconds < 10) ? "0" : "") + seconds);

        statsScreen.add(separator);
        statsScreen.addText(texts[94] + ":");
        statsScreen.addText("" + GameEngine.stats[0]);

        statsScreen.add(separator);
        statsScreen.addText(texts[93] + ":");
        statsScreen.addText("" + GameEngine.stats[1]);

        statsScreen.add(separator);
        statsScreen.addText(texts[26] + ":");
        statsScreen.addText("" + GameEngine.stats[3]);

        statsScreen.add(separator);
        statsScreen.addText(texts[27] + ":");
        statsScreen.addText("" + GameEngine.stats[4]);

        statsScreen.add(separator);
        statsScreen.addText(texts[28] + ":");
        statsScreen.addText("" + GameEngine.stats[5]);

        statsScreen.add(separator);
        statsScreen.addText(texts[29] + ":");
        statsScreen.addText("" + GameEngine.stats[6]);

        statsScreen.add(separator);
        statsScreen.addText(texts[30] + ":");
        statsScreen.addText("" + GameEngine.stats[7]);

        statsScreen.backCommand = backCommand;
        statsScreen.layout();
        setFocus(statsScreen);
    }

    private void showInfoMenu(MenuCommand cmd) {
        if (infoMenu == null) {
            // Built once with the first back command seen; later calls only replace backCommand.
            infoMenu = createInfoMenu(cmd);
        }
        // Placed 72 pixels above the bottom edge and laid out again on each visit.
        infoMenu.top = screenHeight - 72;
        infoMenu.layout();
        infoMenu.backCommand = cmd;
        setFocus(infoMenu);
    }

    /**
     * Deserialisation (game settings).
     */
    protected final void readRecord(final int recordId, final ByteStream s) {
        // Record 0 holds the settings bytes followed by one language byte. Records 2 to 4 share
        // one layout: a byte for the saved count, then one int per stats entry. The order must
        // match writeRecord.
        if (s == null) {
            return;
        }
        switch (recordId) {
            //---[GAME SETTINGS]----------------------------
            case 0:
                // load the reserved area
                s.readBytes(settings, 0, settings.length);
                languageIndex = s.readByte();
                return;

            //---[GAME PROGRESS]----------------------------
            case 2:
            case 3:
            case 4:
                // load number of saved game slots
                savedCount = s.readByte();
                // Reads as many ints as stats holds, so stats must already be allocated (resetGame
                // does this in onShow) and have the length it had when the record was written.
                for (int i = 0; i < GameEngine.stats.length; i++) {
                    GameEngine.stats[i] = s.readInt();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Serialisation (game settings).
     */
    protected final void writeRecord(final int recordId, final ByteStream s) {
        // Writes the same layouts, in the same order, that readRecord expects.
        switch (recordId) {
            //---[GAME SETTINGS]---------------------------------------------------
            case 0:
                // save the reserved bits
                s.writeBytes(settings, 0, settings.length);
                s.writeByte(languageIndex);
                return;

            //---[GAME PROGRESS]---------------------------------------------------
            case 2:
            case 3:
            case 4:
                // save number of records
                s.writeByte(savedCount);
                for (int i = 0; i < GameEngine.stats.length; i++) {
                    s.writeInt(GameEngine.stats[i]);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Get the game text.
     */
    protected final void loadTexts(final Stream stream) {
        // GameEngine.wrappedTexts is rebuilt with one slot per text; only slots from 109 upward
        // are filled.
        texts = loadStrings(texts, stream);
        GameEngine.wrappedTexts = new String[texts.length][];
        for (int i = 0; i < texts.length; i++) {
            final String text = texts[i];
            String converted;
            if (text == null) {
                converted = null;
            } else if (text.indexOf('\\') == -1) {
                converted = text;
            } else {
                // convert shortcuts to key labels
                converted = replace(text, "\\1", "(" + digitLabels[0] + ")");
                converted = replace(converted, "\\2", texts[61] + " (" + digitLabels[1] + ")");
                converted = replace(converted, "\\3", "(" + digitLabels[2] + ")");
                converted = replace(converted, "\\4", texts[59] + " (" + digitLabels[3] + ")");
                converted = replace(converted, "\\5", texts[63] + " (" + digitLabels[4] + ")");
                converted = replace(converted, "\\6", texts[60] + " (" + digitLabels[5] + ")");
                converted = replace(converted, "\\7", digitLabels[6]);
                converted = replace(converted, "\\8", texts[62] + " (" + digitLabels[7] + ")");
                converted = replace(converted, "\\9", digitLabels[8]);

                // Remaining shortcuts become plain key or direction words. Substitutions that use
                // texts 55 to 65 take those entries as converted so far in this pass.
                converted = replace(converted, "\\>", texts[55]);
                converted = replace(converted, "\\<", texts[56]);
                converted = replace(converted, "\\*", texts[58]);
                converted = replace(converted, "\\S", texts[57]);
                converted = replace(converted, "\\U", texts[61]);
                converted = replace(converted, "\\D", texts[62]);
                converted = replace(converted, "\\L", texts[59]);
                converted = replace(converted, "\\R", texts[60]);
                converted = replace(converted, "\\C", texts[63]);
                converted = replace(converted, "\\T", texts[64]);
                converted = replace(converted, "\\P", texts[65]);
            }
            texts[i] = converted;

            // pre-wrap the longer messages
            if (i >= 109) {
                // Texts from 109 onward are wrapped ahead of time to the screen width less 32
                // pixels. prepareLoadingText picks its tips from these.
                GameEngine.wrappedTexts[i] = MenuItem.wrapText(texts[i], screenWidth - 8 - 24, 2);
            }
        }
        // Dropped because it may hold text from the previous language.
        messageDialog = null;
    }

    private static String replace(final String original, final String target, final String newString) {
        String str = original;
        // A null string or replacement returns the input unchanged.
        if (str == null || newString == null) {
            return str;
        } else {
            // An empty target would match at every position, so it is returned unchanged.
            if (target.length() == 0) {
                return str;
            }

            final int tarLen = target.length();
            final int newLen = newString.length();
            int indexStart = str.indexOf(target);
            while (indexStart != -1) {
                str = str.substring(0, indexStart) + newString + str.substring(indexStart + tarLen);
                // The search resumes after the inserted text, so a replacement that contains the
                // target is not scanned again. replace("a\\1b\\1", "\\1", "(1)") gives "a(1)b(1)".
                indexStart = str.indexOf(target, indexStart + newLen);
            }
            return str;
        }
    }

    /**
     * Deserialisation (static data).
     */
    protected final void loadData(final Stream s) {
        GameEngine.load(s);
    }

    protected final void paintBackground(final MenuItem menu) {
        final Graphics g = Platform.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);

        int drawStyle = 0;
        if (menu != null) {
            drawStyle = menu.flags;
        }
        // Menus flagged 8 or 0x10 hide the in-game caption drawn at the end.
        final boolean lessCluttered = (drawStyle & 0x18) != 0;

        // The layers from the bottom are a 40-pixel ground strip, then a 102-pixel building band,
        // then sky. groundY is the band top less 2; with a screen height of 320 it is 176.
        final int groundY = screenHeight - 40 - 102 - 2;
        final int skyHeight = Platform.getHeight() - 40 - 102;

        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        Util.drawGradient(0, 0, screenWidth, skyHeight, skyHeight / 2, 2, 16777215, 2335999, false);
        g.setColor(14196309);
        g.fillRect(0, skyHeight, Platform.getWidth(), 102);

        g.setColor(4432149);
        g.fillRect(0, Platform.getHeight() - 40, Platform.getWidth(), 40);

        if (sprites[1] != null) {
            // The moon's lowest edge is kept 104 pixels above groundY.
            final int moonY = groundY - spriteHeight(1) - 104;
            g.drawImage(sprites[1], moonX >> 16, moonY, 20);
        }

        // draw the gliding clouds
        if (sprites[2] != null) {
            final int cloudWidth = spriteWidth(2);
            final int cloudY = groundY - spriteHeight(2);
            // The cloud strip moves left one pixel per frame and restarts every cloudWidth frames.
            // A third copy covers screens at least one strip wide.
            final int cloudOffsetX = -(frame % cloudWidth);
            g.drawImage(sprites[2], cloudOffsetX, cloudY, 20);
            g.drawImage(sprites[2], cloudOffsetX + cloudWidth, cloudY, 20);
            if (screenWidth >= cloudWidth) {
                g.drawImage(sprites[2], cloudOffsetX + cloudWidth * 2, cloudY, 20);
            }
        }

        // paint the scrolling buildings in relief
        final int startX = -(frame % 360) * 3;
        int step = 0;
        int buildWidth;
        for (int px = startX; px < Platform.getWidth() + 36; px += buildWidth) {
            step++;
            // Widths vary by step. Most buildings have offset -1 (35 wide, 103 tall); every fourth
            // step is 34 wide, and other multiples of 6 are 36 wide. Step 12 takes the fourth-step
            // case because it is tested first.
            int offset = -1;
            if (step % 4 == 0) {
                offset--;
            } else if (step % 6 == 0) {
                offset++;
            }
            final int height = 102 - offset;
            buildWidth = offset + 36;
            g.setColor(14196309);
            g.fillRect(px, groundY + offset, buildWidth, height);
            g.setColor(7886893);
            g.drawLine(px, groundY + offset, px + buildWidth - 1, groundY + offset);
            g.setColor(13407308);
            // Detail lines start one pixel below the roof line. step % 6 picks one of six vertical
            // line patterns, so the facade pattern repeats every six buildings.
            offset++;
            switch (step % 6) {
                case 0:
                    g.drawLine(px, groundY + offset, px, groundY + offset + 102 - 2);
                    break;
                case 1:
                    g.drawLine(px, groundY + offset, px, groundY + offset + 25);
                    break;
                case 2:
                    g.drawLine(px, groundY + offset + 25, px, groundY + offset + 25 + 76);
                    break;
                case 3:
                    g.drawLine(px, groundY + offset, px, groundY + offset + 20);
                    break;
                case 4:
                    g.drawLine(px, groundY + offset, px, groundY + offset + 51);
                    break;
                case 5:
                    g.drawLine(px, groundY + offset, px, groundY + offset + 25);
                    g.drawLine(px, groundY + offset + 76, px, groundY + offset + 76 + 25);
                    break;
                default:
                    break;
            }
        }

        g.setColor(2382089);
        g.drawLine(0, groundY + 102, Platform.getWidth(), groundY + 102);
        g.drawLine(0, groundY + 102 + 1, Platform.getWidth(), groundY + 102 + 1);

        // Menus flagged with bit 1 show the title logo, shifted 16 pixels left of centre.
        if (((drawStyle & 1) != 0) && (titleImage != null)) {
            final int logoX = screenWidth / 2 - titleImage.image.getWidth() / 2 - 16;
            g.drawImage(titleImage, logoX, 5, 20);
        }

        // While a game is running, text 53 is shown as a caption unless the menu asks for less
        // clutter.
        if ((GameEngine.gameMode != 0) && !lessCluttered) {
            g.setClip(0, 0, screenWidth, screenHeight);
            TextWrapper.drawString(3, texts[53], screenWidth / 2, 20, 17);
        }
    }

    protected final void paintMenu(final MenuItem menu) {
        // Animation state advances even when no menu is attached, so the background keeps moving.
        frame++;

        // The moon drifts left half a pixel per frame. Once it is a full sprite width past the
        // left edge, it restarts at the right edge.
        if ((sprites[1] != null) && ((moonX -= 32768) < -(spriteWidth(1) << 16))) {
            moonX = screenWidth << 16;
        }

        cloudX = (cloudX + 65536) % (screenWidth << 16);

        // check a menu is attached
        if (menu == null) {
            return;
        }

        final Graphics g = Platform.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);
        super.paintMenu(menu);
    }

    protected final void paintPaused() {
        // Unlike paintBackground, which puts the caption near the top, the paused screen centres
        // it.
        final int cx = (screenWidth / 2);
        final int cy = (screenHeight / 2);

        paintBackground(null);
        TextWrapper.drawString(3, texts[53], cx, cy, 17);
        Util.drawIcon(14, -1);
    }

    protected final void paintLoading() {
        final Graphics g = Platform.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (loadingLines != null) {
            final int lineHeight = TextWrapper.getHeight(2);
            // The tip block ends near mid-screen but never starts above one line height. With a
            // height of 320, a line height of 16 and 3 lines, it starts at 112.
            int top = Math.max(lineHeight, (screenHeight / 2) - (loadingLines.length * lineHeight));
            for (int i = 0; i < loadingLines.length; i++) {
                TextWrapper.drawString(2, loadingLines[i], screenWidth / 2, top, 17);
                top += lineHeight;
            }
        }
        final int textHeight = TextWrapper.getHeight(2);

        // draw a progress bar
        int capWidth = 0;
        // Without the cap sprite, the bar is as tall as progressColors is long.
        int barHeight = progressColors.length;
        if (sprites[13] != null) {
            capWidth = spriteWidth(13) / 2;
            barHeight = spriteHeight(13);
        }
        final int textY = screenHeight - 90 - 2 - textHeight - barHeight;
        TextWrapper.drawString(2, texts[103], 16, textY, 20);
        final int barY = textY + (textHeight + 4);

        // progress runs from 0 to 10 tenths; startGame and onGameEnd set it to -1 to hide the bar.
        if (progress >= 0) {
            if (sprites[13] != null) {
                final int margin = capWidth + 16;
                // With screenWidth 240 and caps 8 wide, the margin is 24 and the track 192, so
                // progress 5 fills 96 pixels. The caps are drawn at both ends of the filled part.
                final int progressWidth = progress * (screenWidth - margin * 2) / 10;
                final int left = drawMeter(screenWidth / 2, barY, progressColors, progressBackColors,
                        screenWidth - margin * 2, progressWidth, 1);
                Util.drawFrame(sprites[13], left - capWidth, barY, 2, 1, 0, 0);
                Util.drawFrame(sprites[13], left + progressWidth, barY, 2, 1, 1, 0);
                return;
            }
            final int progressWidth = progress * (screenWidth - 32) / 10;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawMeter(screenWidth / 2, barY, progressColors, progressBackColors, screenWidth - 32, progressWidth, 1);
        }
    }

    public static void prepareLoadingText() {
        if (loadingLines == null) {
            // A random tip index is chosen, and index 110 is replaced by 131. All candidates are
            // at 109 or above, so they were wrapped ahead of time in loadTexts.
            int tipIndex = Util.random(109, 112);
            if (tipIndex == 110) {
                tipIndex = 131;
            }
            loadingLines = GameEngine.wrappedTexts[tipIndex];
        }
        if (pressLines == null) {
            // Wrapped once, 32 pixels narrower than the screen.
            pressLines = MenuItem.wrapText(texts[64], screenWidth - 32, 2);
        }
    }

    protected final void onMenuKey(final MenuItem menu, final int key) {
        // Menus flagged 0x80000 scroll their content up by the first item's height on keys 18 or 9
        // instead of the default handling.
        if ((menu != null) && ((menu.flags & 0x80000) != 0) && ((key == 18) || (key == 9))) {
            menu.top -= ((MenuCommand) menu.items.elementAt(0)).getHeight();
            return;
        }
        super.onMenuKey(menu, key);
    }

    protected final void startGame() {
        // The flags and counters are reset first, and focus is set to null before the renderer
        // starts, so no menu handles input while loading.
        loading = true;
        Renderer.ticks = 0;
        progress = -1;
        setLoadingPhase(0);
        prepareLoadingText();
        setFocus(null);
        SoundPlayer.stop();
        // A single renderer is kept and reset for each game.
        if (renderer == null) {
            renderer = new Renderer();
        }
        renderer.reset();
        renderer.start();
    }

    protected final void onGameEnd() {
        super.onGameEnd();
        loadingLines = null;
        progress = -1;
        // Background sprites are reloaded if they are missing, and sprite 15 is freed.
        if (sprites[1] == null) {
            loadSprite("/i2", 1);
        }
        if (sprites[2] == null) {
            loadSprite("/i3", 2);
        }
        // free up some memory
        sprites[15] = null;

        // End state 3 stores setting 6 as 1 and saves it, which later blocks resuming in demo
        // mode. It then shows the demo message with a delay of 42 updates.
        if (GameEngine.endState == 3) {
            setSetting(6, 1);
            saveRecord(0);
            showDemoMessage(demoCommand, 42);
            return;
        }
        // End state 4 shows the statistics with a back command leading to the main menu.
        if (GameEngine.endState == 4) {
            showStatsScreen(mainMenuBackCommand);
            return;
        }
        setFocus(mainMenu);
    }

    /**
     * Wraps the hint for the engine's state again when its text changed: the level type's text in
     * play, text 82 after a miss, none in the boxes.
     */
    static void refreshHint() {
        String hint = null;
        // State 7 shows text 82, and state 3 shows the text for the current level type (104 plus
        // its type). Every other state clears the hint.
        if (GameEngine.state == 7) {
            hint = texts[82];
        } else if (GameEngine.state == 3) {
            hint = texts[104 + GameEngine.levelTypes[GameEngine.level]];
        }
        if (hint != hintCache) {
            hintCache = hint;
            hintLines = (hint == null) ? null : MenuItem.wrapText(hint, screenWidth - 8, 2);
        }
    }

    /** Lays the built menus out again for the texts of a new language (reloadLanguage did the focus). */
    private static void refreshLayout() {
        final MenuItem[] menus = {mainMenu, pauseMenu, optionsMenu, gameOptionsMenu, playMenu, helpMenu};
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] != null) {
                menus[i].layout();
            }
        }
    }

    /** Hands a link to the browser; exits when the platform asks for that first. */
    private static void openUrl(final String url) {
        try {
            // Under MIDP, platformRequest returning true means the MIDlet must exit before the
            // request can be carried out. Failures are only logged.
            if (Platform.midlet.platformRequest(url)) {
                Platform.exit();
            }
        } catch (Exception e) {
            Platform.log(url + ": " + e);
        }
    }

    public static void saveProgress() {
        instance.saveRecord(2);
    }

    private void showDemoMessage(MenuCommand backCommand, final int delay) {
        final String codeUrl = demoUrls[languageIndex];
        String message = demoTexts[languageIndex];
        if (message == null) {
            // Falls back to "DEMO" when the current language has no demo text.
            message = "DEMO";
        }

        if (backCommand == null) {
            backCommand = demoCommand;
        }
        // onUpdate counts this delay down, and the demoCommand branch of onCommand exits only once
        // it reaches 0.
        demoCommand.delay = (byte) delay;

        // A demo link adds a button to the dialog and is stored as pendingUrl for the OK branch of
        // onCommand.
        if (codeUrl != null) {
            if (codeCommand == null) {
                codeCommand = labelCommand(14, texts);
            }
            message += " ";
            message += texts[88];
            pendingUrl = codeUrl;
            messageDialog = createMessageDialog(message, codeCommand, backCommand);
            setFocus(messageDialog);
            return;
        }
        setFocus(createMessageDialog(message, null, backCommand));
    }

    //-----------------------------------------------------------------------
    // IMPLEMENTATION -- SPLASH TEMPLATE
    //-----------------------------------------------------------------------

    protected final void onUpdate() {
        if ((demoCommand != null) && (demoCommand.delay > 0)) {
            // One tick per update, stopping at 0.
            demoCommand.delay--;
        }
    }

    protected final void loadMenuSprites() {
        // clear old references
        firstBrandImage = null;
        secondBrandImage = null;

        if (sprites != null) {
            if (sprites[1] == null) {
                loadSprite("/i2", 1);
            }
            if (sprites[2] == null) {
                loadSprite("/i3", 2);
            }
            if (sprites[3] == null) {
                loadSprite("/i4", 3);
            }
        }
    }

    /**
     * Implement the main game loop for splashes.
     */
    protected final boolean advance() {
        final int lapsedTime = (int) Platform.time() - splashStartTime;

        // splashFrames stops increasing once it reaches 3, 4 or 12. While it is 2 or less, the
        // state machine does not run.
        if ((splashFrames != 4) && (splashFrames != 12) && (splashFrames != 3)) {
            splashFrames++;
        }

        if (splashFrames <= 2) {
            return false;
        }

        switch (splashState) {
            case 0:
                // Loads both brand images and starts the timer for the first one.
                splashState = 2;
                firstBrandImage = Platform.loadImage("/br1");
                secondBrandImage = Platform.loadImage("/br2");
                Platform.repaint();
                splashStartTime = (int) Platform.time();
                return false;

            // first brand splash
            case 2:
                // Each brand image is shown for more than 2000 ms. The move to the second brand
                // image returns true.
                if (lapsedTime > 2000) {
                    splashState = 3;
                    Platform.repaint();
                    splashStartTime = (int) Platform.time();
                    return true;
                }
                return false;

            // second brand splash
            case 3:
                if (lapsedTime > 2000) {
                    // The title resources load only with a valid language index, because the
                    // localised title name is built from languageCodes.
                    if ((languageCodes != null) && (languageIndex >= 0) && (languageIndex < languageCodes.length)) {
                        // free the brand images
                        firstBrandImage = null;
                        secondBrandImage = null;

                        splashImage = Platform.loadImage("/spl");
                        splashLeftImage = Platform.loadImage("/spl_l");
                        splashRightImage = Platform.loadImage("/spl_r");
                        splashBottomImage = Platform.loadImage("/spl_b");
                        if ((titleImage = Platform.loadImage("/st__" + languageCodes[languageIndex].toLowerCase())) == null) {
                            titleImage = Platform.loadImage("/st");
                        }
                        if (sprites != null) {
                            loadSprite("/i2", 1);
                            loadSprite("/i3", 2);
                            loadSprite("/i4", 3);
                        }
                    }
                    splashState = 4;
                    Platform.repaint();
                    splashStartTime = (int) Platform.time();
                }
                return false;

            // title splash
            case 4:
                Platform.repaint();
                // After 4000 ms on the title the splash ends, unless this is a demo with a demo
                // text longer than one character, which moves to state 5.
                if (lapsedTime > 4000) {
                    if (!demoMode || (texts == null) || (texts[89] == null) || (texts[89].length() <= 1)) {
                        return true;
                    }
                    loadingLines = MenuItem.wrapText(texts[89], screenWidth - 52, 2);
                    splashState = 5;
                    Platform.repaint();
                    splashStartTime = (int) Platform.time();
                }
                return false;

            // demo information
            case 5:
                Platform.repaint();
                // The demo text stays for 10000 ms. All splash images are then released.
                if (lapsedTime > 10000) {
                    // free the loaded splash images
                    splashImage = null;
                    splashLeftImage = null;
                    splashRightImage = null;
                    splashBottomImage = null;
                    firstBrandImage = null;
                    secondBrandImage = null;
                    loadingLines = null;
                    return true;
                }
                return false;

            default:
                return true;
        }
    }

    protected final void paintSplash() {
        final Graphics g = Platform.getGraphics();
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        switch (splashState) {
            case 2:
                // While the first frames run with a startup image present, nothing is painted over
                // it.
                if ((splashFrames <= 2) && (startupImage != null)) {
                    return;
                }
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                if (firstBrandImage != null) {
                    g.drawImage(firstBrandImage, screenWidth / 2, screenHeight / 2, 3);
                    return;
                }
                break;

            case 3: {
                g.setColor(16777215);
                g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                // The translation is reset to the origin before the second brand image is drawn
                // centred.
                final int ox = -g.target.getTranslateX();
                g.translate(ox, -g.target.getTranslateY());
                g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
                if (secondBrandImage != null) {
                    g.drawImage(secondBrandImage, screenWidth / 2, screenHeight / 2, 3);
                    return;
                }
                break;
            }

            case 4: {
                g.setColor(2331617);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int groundY = screenHeight / 2;
                int centerX = screenWidth / 2;
                if (splashImage != null) {
                    // The splash art sits 70 pixels right of centre. Its top is 74, or lower when
                    // the art and ground strip leave room below. With height 320, art 150 and
                    // strip 40, the top is 130 and the strip starts at 210.
                    centerX += 70;
                    int topY = 74;
                    if (splashBottomImage == null) {
                        topY = screenHeight - splashImage.image.getHeight();
                    } else if (splashImage.image.getHeight() + splashBottomImage.image.getHeight() + 74 < screenHeight) {
                        topY = 74 + (screenHeight - (splashImage.image.getHeight() + splashBottomImage.image.getHeight()) - 74);
                    }
                    g.drawImage(splashImage, centerX - splashImage.image.getWidth() / 2, topY, 20);
                    groundY = topY + (splashImage.image.getHeight() - 70);
                }

                // tile the ground strip
                if (splashBottomImage != null) {
                    // The strip is tiled from the right edge leftward until the left edge is
                    // covered, and the area below is filled with a plain colour.
                    int x = screenWidth;
                    while (x > -splashBottomImage.image.getWidth()) {
                        x -= splashBottomImage.image.getWidth();
                        g.drawImage(splashBottomImage, x, groundY, 20);
                    }
                    g.setColor(5680854);
                    g.fillRect(0, groundY + splashBottomImage.image.getHeight(), screenWidth,
                            screenHeight - groundY - splashBottomImage.image.getHeight());
                }

                if (splashLeftImage != null) {
                    g.drawImage(splashLeftImage, 0, screenHeight, 36);
                }
                if (splashRightImage != null) {
                    g.drawImage(splashRightImage, screenWidth, 0, 24);
                }
                if (titleImage != null) {
                    g.drawImage(titleImage, 10, 5, 20);
                }

                // paint a progress bar
                if (splashFrames < 10) {
                    final int maxBarWidth = 80 * screenWidth / 100;
                    final int progressW = Math.min(maxBarWidth, maxBarWidth * splashFrames / 10);
                    final int progressX = screenWidth / 2;
                    final int progressY = screenHeight - loadBarColors.length - 2;
                    drawMeter(progressX, progressY, loadBarColors, loadBarBackColors, maxBarWidth, progressW, 0);
                }
                return;
            }

            case 5:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (loadingLines != null) {
                    final int textHeight = TextWrapper.getHeight(2);
                    int top = 40;
                    for (int i = 0; i < loadingLines.length; i++) {
                        TextWrapper.drawString(2, loadingLines[i], screenWidth / 2, top, 17);
                        top += textHeight;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws a horizontal meter centred on x and returns its left edge.
     */
    public static int drawMeter(final int x, final int y, final int[] colors, final int[] backColors, final int maxBarWidth, final int progressWidth, final int viewStyle) {
        final Graphics g = Platform.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);

        // The left edge is x - (maxBarWidth + 2) / 2. With x 120 and width 192 it is 23, which is
        // the value returned.
        final int progressX = x - (maxBarWidth + 2) / 2;
        int progressY = y;

        switch (viewStyle) {
            // Style 0 fills a border with backColors[0] and then draws one row per colour: the
            // filled part in colors and the rest in backColors.
            case 0:
                g.setColor(backColors[0]);
                g.fillRect(progressX - 1, progressY - 1, maxBarWidth + 2, colors.length + 2);
                for (int i = 0; i < colors.length; i++) {
                    if (progressWidth < maxBarWidth) {
                        g.setColor(backColors[i]);
                        g.drawLine(progressX + progressWidth, progressY, progressX + maxBarWidth - 1, progressY);
                    }
                    if (progressWidth > 1) {
                        g.setColor(colors[i]);
                        g.drawLine(progressX, progressY, progressX + progressWidth - 1, progressY);
                    }
                    progressY++;
                }
                break;

            // Style 1 draws only the filled part, starting 8 pixels below y, as stacked rows 2,
            // 22, 2 and 2 pixels tall in colors 0 to 3.
            case 1:
                if (progressWidth > 1) {
                    progressY += 8;
                    g.setColor(colors[0]);
                    g.fillRect(progressX, progressY, progressWidth, 2);
                    progressY += 2;
                    g.setColor(colors[1]);
                    g.fillRect(progressX, progressY, progressWidth, 22);
                    progressY += 22;
                    g.setColor(colors[2]);
                    g.fillRect(progressX, progressY, progressWidth, 2);
                    progressY += 2;
                    g.setColor(colors[3]);
                    g.fillRect(progressX, progressY, progressWidth, 2);
                }
                break;

            default:
                break;
        }
        return progressX;
    }

    public static void loadSprite(final String filename, final int index) {
        // The slot is cleared first, so it stays null when the resource cannot be opened.
        sprites[index] = null;
        Stream s = Platform.openResource(filename);
        if (s != null) {
            Util.readImage(s, sprites, imageFlags, index, -1);
            if (s != null) {
                s.close();
            }
        }
    }

    public static void freeSprite(final int index) {
        sprites[index] = null;
    }
}
