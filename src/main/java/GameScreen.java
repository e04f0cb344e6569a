/**
 * Runs the game's life cycle as a state machine that tick() advances one step per call. Stage 0
 * records the screen size and whether record 0 exists. Stage 1 runs startup steps one per tick:
 * settings, language and URL table, optional licence check, graphics, sprites, texts, menus. After
 * that, stage 2 runs menus, stage 3 runs the engine, stage 6 waits on a pause screen and stage 5
 * shows an orientation notice. handleKey deals with exit, the hidden code entries and engine
 * input; any other key waits in keyCode for the next menu tick, and paint() draws by mode. Nearly
 * all state is static and shared with subclasses, which supply the menus, command handling, record
 * format and drawing hooks.
 */
public abstract class GameScreen extends BaseCanvas {

	/**
	 * Set by the constructor to the newest screen; createMenu makes it the listener of every menu
	 * it builds.
	 */
	public static GameScreen instance = null;

	/**
	 * Selects the tick() branch: 0 initial sizing, 1 startup steps, 2 menus, 3 gameplay, 5
	 * orientation notice, 6 paused after a suspend.
	 */
	protected static int stage;
	/**
	 * Selects the paint() branch. It usually matches stage, but 4 shows the loading screen while
	 * stage stays 2, and onResize saves both before setting them to 5.
	 */
	protected static int mode;

	public static GameEngine engine;

	/**
	 * Set by resume(); stages 2, 3 and 6 return early while a suspend is pending without one, then
	 * clear both flags.
	 */
	private boolean resumeRequested;
	private boolean suspendRequested;

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Single slot for the last key handed on by handleKey; stage 2 reads and zeroes it once per
	 * tick, so a second key before that tick replaces the first.
	 */
	public static int keyCode;

	/**
	 * Frame timing kept by throttle(): the time after the last sleep, the time spent since, and
	 * the sleep length.
	 */
	private int lastTick;
	private int elapsed;
	private int frameDelay;

	/**
	 * True when record 0 was absent at startup; then settings are not read, a first-run menu is
	 * shown and record 0 is written in step 11.
	 */
	private static boolean noDefaultData;

	/**
	 * Set while a startup step runs. handleKey drops keys after its exit handling and onKeyRelease
	 * ignores releases while it is set.
	 */
	public static boolean busy;
	/**
	 * Stage and mode restored when the orientation notice ends; notice holds the wrapped notice
	 * lines drawn in mode 5.
	 */
	private static int savedStage;
	private static int savedMode;
	private static String[] notice;

	/**
	 * Number of languages whose text resource exists; -1 until startup step 1 runs.
	 */
	public static int languageCount;
	/**
	 * Index into languageCodes of the selected language; an out-of-range value is reset to 0 in
	 * step 1.
	 */
	public static int languageIndex;
	private boolean multiLanguage;
	/**
	 * Codes read from /lang, compacted so that the first languageCount entries each have a
	 * matching text resource.
	 */
	public static String[] languageCodes;
	public static String[] texts;

	/**
	 * URLs filled from key/value pairs in /lang through resolveUrl; demoTexts and demoUrls are
	 * indexed like languageCodes.
	 */
	public static String portalUrl;
	public static String extraUrl;
	public static String licenceUrl;
	public static boolean demoMode;
	public static String[] demoTexts;
	public static String[] demoUrls;
	public static String buyUrl;
	private static boolean mrcEnabled;
	public static String mrcUrl;

	/**
	 * Seventeen image slots filled by loadGraphics; a flag above 1 marks the first slot of a group
	 * of that many images.
	 */
	public static Image[] sprites;
	public static byte[] imageFlags;
	/**
	 * Images read from the language resource. They are allocated on the first load with that
	 * load's count and refilled by each later reloadLanguage.
	 */
	private static Image[] cachedImages;
	private static byte[] cachedFlags;

	/**
	 * Current startup step of stage 1.
	 */
	static int stepIndex;
	static int progress;
	/** Menu that currently has the focus. */
	static MenuItem focus;
	static MenuItem mainMenu;
	static MenuItem pauseMenu;
	static MenuItem playMenu;
	static MenuItem controlsScreen;
	static MenuItem aboutScreen;
	static MenuItem statsScreen;
	static MenuItem optionsMenu;
	static MenuItem recordsMenu;
	static MenuItem messageDialog;
	static MenuItem licenceDialog;
	static MenuItem levelInfoDialog;
	static MenuItem infoMenu;
	static MenuItem gameOptionsMenu;
	static MenuItem helpMenu;
	/**
	 * Shared left command built on the first createDialog call and reused by every later dialog.
	 */
	private static MenuCommand cachedLabel;

	/**
	 * Setting bytes, seven by default. setSetting gives indexes 1 and 2 sound effects, and startup
	 * reads index 6 to decide on the demo screen.
	 */
	protected static byte[] settings;

	/** Loading sub-step; 0 lets the renderer update while loading. */
	private static int subState;

	/**
	 * Sound level saved by createFirstMenu just before it sets setting 1 to 0.
	 */
	protected static byte soundLevel;

	/* state of the blocking message display */
	private static boolean messageShowing;
	/**
	 * Wrapped lines drawn by showMessage; messageShowing keeps its loop running until handleKey
	 * clears it.
	 */
	private static String[] messageLines;

	boolean codeEntry;
	/**
	 * Up to four digits packed four bits each; codeSubmitted asks the next stage 2 or 3 tick to
	 * pass them to onAction.
	 */
	private int codeValue;
	private int codeLength;
	boolean cheatEnabled = false;
	private boolean codeSubmitted;
	boolean loading = false;
	int splashFrames = 0;

	/**
	 * Second code entry of up to eight digits. While set, handleKey consumes every key.
	 */
	private boolean altCodeEntry;
	private byte altCodeLength;
	private int altCodeValue;

	static String aboutText;
	static String levelInfoText;


	/**
	 * Registers this object as instance and creates the 17 image slots that loadGraphics fills.
	 */
	public GameScreen() {

		instance = this;
		Platform.time();

		sprites = new Image[17];
		imageFlags = new byte[17];

	}

	/**
	 * Stops sound and the engine at once; tick() then waits until resume() is also called.
	 */
	public final void pause() {
		suspendRequested = true;
		SoundPlayer.stop();
		if (engine != null)
			GameEngine.suspend();
	}

	/**
	 * Zeroes keyCode so a key stored before the suspend is not acted on afterwards.
	 */
	public final void resume() {
		resumeRequested = true;
		keyCode = 0;
	}

	/**
	 * The order matters. Stage 5 ignores all keys, and key 13 is handled before the busy check so
	 * exit works during startup. Code entries come next. In mode 3 the engine takes the key
	 * directly; otherwise it is stored unless the engine locks input.
	 */
	public final void handleKey(int key) {

		if (stage == 5) {
			return;
		}

		// Any of these keys ends a blocking showMessage loop.
		if (key == 6 || key == 16 || key == 14)
			messageShowing = false;

		if (key == 13) {
			// During the splash or before startup sets a mode, key 13 exits at once.
			if (mode == 1 || mode == 0) {
				Platform.exit();
				return;
			} else if (mode == 6) {
				// On the paused screen key 13 carries on as key 14, which stage 6 takes as leaving
				// the pause.
				key = 14;
			} else if (focus != null) {
				// A menu flagged 0x2000, such as the dialog from createFirstMenu, exits on key 13.
				if ((focus.flags & 0x2000) != 0) {
					Platform.exit();
					return;
				}
				if (focus == mainMenu && mode != 6) {
					if (Hud.confirmExitCommand == null)
						Hud.confirmExitCommand = new MenuCommand(0, 45);
					setFocus(createConfirmDialog(Hud.confirmExitCommand, focus, texts[81]));
					return;
				} else if (focus == pauseMenu) {
					continueGame();
					return;
				}
			}
		}

		// Keys pressed during a startup step are dropped rather than queued.
		if (busy) {
			keyCode = 0;
			return;
		}

		// hidden code entry: each digit key is packed into four bits
		if (codeEntry) {
			// Key 11 submits. Keys 1..10 add digit key-1 while fewer than four are held, and any
			// other key or a fifth digit cancels. For example, keys 1, 1, 1 then 11 give value 0
			// with length 3.
			if (key != 11) {
				if (codeLength != 4 && key >= 1 && key <= 10) {
					codeValue = codeValue << 4 | (key - 1);
					codeLength++;
					return;
				}
				codeEntry = false;
				return;
			}

			// Three zero digits toggle cheats; any other code is submitted only while cheats are
			// on, for onAction on the next tick.
			if (codeValue == 0 && codeLength == 3) {
				cheatEnabled = !cheatEnabled;
				if (cheatEnabled)
					Hud.cheatUsed = true;
			} else {
				codeSubmitted = cheatEnabled;
			}

			codeEntry = false;
			return;
		}

		// Key 12 starts code entry only away from the pause and main menus, and only when cheats
		// are already on or the engine is in state 0; it is swallowed either way.
		if (key == 12 && !altCodeEntry &&
				focus != pauseMenu && focus != mainMenu) {
			// Code entry starts from a clean value and length each time.
			if (cheatEnabled || GameEngine.state == 0) {
				codeValue = 0;
				codeLength = 0;
				codeEntry = true;
			}
			return;
		}

		// Key 12 or any non-digit ends this entry, and a ninth digit ends it as well.
		if (altCodeEntry) {
			if (key == 12) {
				altCodeEntry = false;
				return;
			} else if (altCodeLength != 8 &&
					key >= 1 && key <= 10) {
				altCodeValue = altCodeValue << 4 | (key - 1);
				altCodeLength++;
				return;
			} else {
				altCodeEntry = false;
				return;
			}
		} else if (mode == 3) {
			engine.keyPressed(key);
			return;
		}

		if (GameEngine.inputLocked)
			return;
		keyCode = key;
	}

	/**
	 * Releases matter only to the engine during gameplay.
	 */
	public static void onKeyRelease(int key) {
		if (busy)
			return;
		if (mode == 3)
			GameEngine.keyReleased();
	}

	/**
	 * Runs one step of the current stage per call; stages 2 and 6 pace themselves through
	 * throttle(), and stage 5 through a fixed sleep.
	 */
	public final void tick() {

		switch (stage) {

			case 0:

				// Whether record 0 exists decides later between reading the saved settings and
				// showing the first-run menus.
				busy = true;
				noDefaultData = Platform.loadRecord(0) == null;
				stage = 1;
				mode = 1;
				screenWidth = Platform.getWidth();
				screenHeight = Platform.getHeight();
				onResize(screenWidth, screenHeight);
				onResize(Platform.getWidth(), Platform.getHeight());
				// onResize switches to stage and mode 5 for an unsupported height, so the notice
				// is repainted at once.
				if (mode == 5) {
					Platform.repaint();
				}
				busy = false;
				return;

			case 1: {

				busy = true;

				// One startup step runs per tick, with repaints in between; the end of a step moves
				// to the next one, and cases that advance stepIndex themselves return first.
				switch (stepIndex) {

					case 0:

						if (!noDefaultData) {

							readRecord(0);
						}

						break;

					case 1:

						Stream stream;
						// /lang holds the language codes and then key/value string pairs up to the
						// end of the stream; the key "demo" has no value.
						if ((stream = Platform.openResource("/lang")) != null) {

							languageCodes = Util.readStrings(stream);

							languageCount = 0;

							// Codes a, b, c with b missing become a, c, c with count 2; only the
							// first languageCount entries are used.
							for (int i = 0; i < languageCodes.length; i++) {

								Stream found;
								if ((found = Platform.openResource("/l18n__".concat(languageCodes[i]))) != null) {

									languageCodes[languageCount] = languageCodes[i];

									found.close();

									languageCount++;

								} else {
									languageCodes[i] = null;
								}
							}

							demoUrls = new String[languageCount];
							demoTexts = new String[languageCount];

							while (!stream.atEnd()) {

								final String key = stream.readString();

								final int len = key.length();

								// The "demo" key turns demo mode on, and a non-empty Demo property
								// can override it.
								if ("demo".equals(key)) {

									demoMode = true;

									String var = Platform.getAppProperty("Demo");

									if (var != null && var.length() > 0) {
										demoMode = var.equals("ON");
									}

								} else {

									final String value = stream.readString();

									if ("mrcURL".equals(key)) {
										mrcUrl = resolveUrl(value);
									}

									if ("buyURL".equals(key)) {
										buyUrl = resolveUrl(value);
									}

									if ("portalURL".equals(key)) {
										portalUrl = resolveUrl(value);
									}

									if ("disneyURL".equals(key)) {
										extraUrl = resolveUrl(value);
									}

									if ("licenceURL".equals(key)) {
										licenceUrl = resolveUrl(value);
									}

									// A per-language key ends in a two-letter code, so a key
									// demoURL__xx is stored at the index of language xx.
									if (key.startsWith("demoURL__") && len == "demoURL__".length() + 2) {

										for (int j = 0; j < languageCount; j++) {

											if (key.startsWith(languageCodes[j], len - 2)) {

												demoUrls[j] = resolveUrl(value);
											}
										}
									}

									if (key.startsWith("demoMsg__") && len == "demoMsg__".length() + 2) {

										for (int j = 0; j < languageCount; j++) {
											if (key.startsWith(languageCodes[j], len - 2)) {
												demoTexts[j] = value;
											}
										}
									}
								}
							}

							// DemoMode is read last, so it overrides both the "demo" key and the
							// Demo property.
							final String var;
							if ((var = Platform.getAppProperty("DemoMode")) != null && var.length() > 0)
								demoMode = var.equals("ON");

							if (stream != null)
								stream.close();

							// A saved index in range is kept, so no language menu is offered.
							// Otherwise index 0 is used and the menu is offered when more than one
							// language exists.
							if (languageIndex < 0 || languageIndex >= languageCount) {
								languageIndex = 0;
								multiLanguage = languageCount > 1;
							} else {
								multiLanguage = false;
							}

						} else {
							languageCount = 0;
							languageCodes = null;
							multiLanguage = false;
						}

						break;

					case 2:

						// The check runs only when an MRC URL exists and EnableMRC is ON. The
						// reply, up to ten bytes, must trim to "valid", and showMessage blocks
						// until a key dismisses the result.
						mrcEnabled = mrcUrl != null && "ON".equals(Platform.getAppProperty("EnableMRC"));
						boolean mrcValid = !mrcEnabled;
						if (mrcEnabled) {

							Stream mrcStream = null;

							if ((mrcStream = Platform.openUrl(mrcUrl + "&subNo=" + Platform.getAppProperty("CarrierDeviceId"))) != null) {

								byte[] buffer = new byte[10];
								int bytesRead = 0;
								int b = 0;

								while ((b = mrcStream.read()) != -1 && bytesRead < buffer.length) {
									buffer[bytesRead++] = (byte) b;
								}

								final String message = new String(buffer, 0, bytesRead);

								if (message.trim().equals("valid")) {
									mrcValid = true;
								} else {
									mrcValid = false;
								}

								if (mrcStream != null)
									mrcStream.close();

								showMessage("License: " + message);

							} else {

								showMessage("License: connection failed");

							}

						}

						// Without a valid licence the application exits, unless demo mode is on.
						if (!mrcValid && !demoMode) {
							Platform.exit();
							return;
						}

						stepIndex++;
						break;

					case 3:

						stepIndex++;
						Platform.repaint();
						return;

					case 4:

						// A subclass can return false to hold this step over several ticks; the
						// base version always returns true.
						if (!advance()) {
							return;
						}

						loadGraphics();

						stepIndex++;
						Platform.repaint();
						return;

					case 5:

						Stream table;
						// Only the table sizes are read here; loadSpriteTable reads the sprites
						// themselves later.
						if ((table = Platform.openResource("/spr")) != null) {

							short count;
							count = table.readShort();
							Sprite.allocate(count);
							Sprite.readHeader(table);
							count = table.readShort();
							Sprite.allocateFrames(count);

							table.close();
						}

						GameEngine.setup(null, null);

						break;

					case 6:

						loadTextData();

						break;

					case 7:

						reloadLanguage();

						break;

					case 9:

						// Blocks until onResize restores the saved mode, so menus are built for a
						// supported size.
						while (mode == 5) {
							Platform.sleep(200);
						}

						mainMenu = createMainMenu();
						pauseMenu = createPauseMenu();
						break;

					case 10:

						// A first run offers the language menu when there is a choice. A saved run
						// in demo mode with setting 6 equal to 1 shows the demo screen instead.
						if (noDefaultData) {
							if (multiLanguage) {
								setFocus(createLangMenu());
							} else {
								setFocus(createFirstMenu());
							}
						} else if (demoMode && settings[6] == 1) {

							showDemoScreen();
						} else {
							setFocus(createFirstMenu());
						}

						afterStartup();
						break;

					case 11:

						if (noDefaultData) {
							// A first run saves the new record 0 so later starts read it.
							saveRecord(0);
						}

						break;

					case 12:

						if (!advance()) {
							return;
						}

						stepIndex++;
						Platform.repaint();
						return;

					case 13:

						// Final step: it leaves startup for the menus with every pending key and
						// suspend flag cleared.
						onShow();

						while (mode == 5) {
							Platform.sleep(200);
						}

						stage = 2;
						mode = 2;
						keyCode = 0;
						busy = false;
						suspendRequested = false;
						resumeRequested = false;
						break;
				}

				stepIndex++;
			}

			break;

			case 2: {

				// After a suspend and resume with no game running and a menu open, play moves to
				// the pause screen. Otherwise this tick ends and the menus carry on next tick.
				if (suspendRequested) {
					if (!resumeRequested)
						return;

					keyCode = 0;
					suspendRequested = false;
					resumeRequested = false;

					if (GameEngine.state == 0 && focus != null && !busy) {
						stage = 6;
						mode = 6;
						throttle();
						SoundPlayer.stop();
						return;
					}
					break;
				}

				// A code submitted by handleKey is acted on here, on the game thread.
				if (codeSubmitted) {
					codeSubmitted = false;
					onAction(codeValue, codeLength);
				}

				int key = keyCode;
				keyCode = 0;
				if (key != 0) {
					onMenuKey(focus, key);
					// When the key left the menu stage, for example to start play, the rest of
					// this tick is skipped.
					if (stage != 2) {
						break;
					}
				}

				// menus flagged as scrolling move up until they are out of sight
				if (focus != null && (focus.flags & 0x40000) != 0) {
					// Moves 8 pixels per tick until the top passes minus the height. With flag
					// 0x80000 it then restarts 72 pixels above the bottom, so on a 320-pixel
					// screen the top becomes 248.
					if (focus.top > (-focus.height)) {
						focus.top -= 8;
					} else if ((focus.flags & 0x80000) != 0) {
						focus.top = screenHeight - 72;
					}
				}

				onUpdate();

				throttle();

				// In loading mode only Renderer.update runs, and only while subState is 0, as
				// setLoadingPhase leaves it.
				if (mode == 4) {
					switch (subState) {

						case 0:
							Renderer.update();
							break;
					}
					return;
				}

				break;
			}

			case 3: {

				boolean resumeFlag = false;
				if (suspendRequested) {
					if (!resumeRequested) {
						return;
					}

					resumeFlag = true;
					suspendRequested = false;
					resumeRequested = false;
				}

				boolean enginePaused = GameEngine.paused;

				// A resume or engine pause drops back to the pause menu with input unlocked; sound
				// is stopped only for an engine pause.
				if (resumeFlag || enginePaused) {
					if (enginePaused)
						GameEngine.suspend();
					stage = 2;
					pauseMenu.layout();
					setFocus(pauseMenu);
					if (!resumeFlag)
						SoundPlayer.stop();
					GameEngine.inputLocked = false;
					return;
				}

				if (codeSubmitted) {
					codeSubmitted = false;
					onAction(codeValue, codeLength);
				}

				// update() returning true ends the game and hands control to onGameEnd.
				if (engine.update()) {
					onGameEnd();
					return;
				}

				break;
			}

			case 6:

				if (suspendRequested && !resumeRequested)
					return;

				// Key 13 or 14 leaves the paused screen for the menus and restarts sound 0.
				if (keyCode == 14 || keyCode == 13) {
					suspendRequested = false;
					keyCode = 0;
					stage = 2;
					mode = 2;
					SoundPlayer.play(0);
				}

				throttle();

				return;

			case 5:

				// Repaints the notice about five times a second until onResize restores the saved
				// stage.
				Platform.repaint();
				Platform.sleep(200);
				break;

		}

	}

	protected void afterStartup() {
	}

	protected void showDemoScreen() {
	}

	/* shows a message and waits until it is dismissed by a key */
	private static void showMessage(final String text) {

		// Blocks the caller and draws its own frames about three times a second, since it runs
		// inside a startup step and not through paint(). Lines wrap to the screen width less 30.
		final int maxWidth = Platform.getWidth() - 30;
		messageLines = MenuItem.wrapText(text, maxWidth, 2);

		messageShowing = true;

		while (true) {
			Graphics g;
			if ((g = Platform.getGraphics()) != null) {
				final int w = Platform.getWidth();
				final int h = Platform.getHeight();

				g.setClip(0, 0, w, h);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, w, h);
				g.setColor(0x000000);

				// Lines are spaced at twice the font height.
				final int lineSpacing = TextWrapper.getHeight(2) << 1;
				int y = 15;
				if (messageLines != null) {
					for (int i = 0; i < messageLines.length; i++) {
						g.drawString(2, messageLines[i], 15, y, 20);
						y += lineSpacing;
					}
				}

				g.drawString(2, "OK", 4, h - 4, 36);
			}

			Ticker.update();
			Platform.sleep(333);

			if (!messageShowing) {
				break;
			}
		}
	}

	/** Repaints and sleeps for the rest of the frame. */
	private void throttle() {

		Platform.repaint();

		int now = (int) Platform.time();

		elapsed = now - lastTick;
		// Aims at 71 ms per frame, so 30 ms of work gives a 41 ms sleep. A sleep of 10 ms or less
		// is skipped, and any sleep is capped at 100.
		frameDelay = 71 - elapsed;

		if (frameDelay > 10) {

			frameDelay = Math.min(100, frameDelay);
			Platform.sleep(frameDelay);

		}

		lastTick = (int) Platform.time();
	}

	protected void onUpdate() {
	}

	protected void paintSplash() {
	}

	protected void onShow() {
	}

	protected boolean advance() {

		return true;
	}

	protected static void loadTextData() {

		// Does nothing when TextWrapper is disabled; otherwise it loads the resource and closes
		// the stream.
		if (!TextWrapper.isEnabled())
			return;

		Stream stream;

		TextWrapper.load(stream = Platform.openResource(TextWrapper.resourcePath));
		if (stream != null)
			stream.close();

	}

	/** Loads the image table and the sounds from "/l". */
	private void loadGraphics() {

		Stream stream;

		// /l starts with an image count byte (0..255 after masking), then the images, then sound
		// data and subclass data in that order, so reads must stay in sequence.
		stream = Platform.openResource("/l");
		int imgCount = stream.read() & 0xFF;

		int i = 0;

		while (i < imgCount) {

			Util.readImage(stream, sprites, imageFlags, i, -1);

			// A flag above 1 marks a group occupying that many slots; the extra images are read
			// into the group's following slots, then the index skips the group.
			int count = imageFlags[i];

			// With flag 3 at slot 2, i becomes 5 and the loop reads slots 3 and 4.
			i += Math.max(1, count);

			for (; count > 1; count--) {

				Util.readImage(stream, sprites, imageFlags, i - count + 1, -1);

			}
		}

		SoundPlayer.load(stream);

		loadData(stream);

		if (stream != null) {

			stream.close();
		}

	}

	protected void loadData(Stream stream) {
	}

	/**
	 * Reads every sprite in /spr but keeps in Sprite.sprites only those whose index appears in
	 * indices, setting the rest to null. Sprites with no frames all share the first such instance.
	 */
	protected static void loadSpriteTable(int[] indices) {

		Sprite shared;
		Stream stream;
		short count;

		if ((stream = Platform.openResource("/spr")) == null)
			return;

		// The sprite count was used by startup step 5; here it is skipped to reach the header and
		// the sprite data.
		stream.readShort();
		Sprite.readHeader(stream);

		count = stream.readShort();

		shared = null;
		for (int i = 0; i < count; i++) {

			Sprite sprite = new Sprite();

			sprite.id = i;
			sprite.load(stream);

			if (sprite.getFrameCount() == 0) {
				if (shared == null)
					shared = sprite;
				else
					sprite = shared;
			}

			boolean assign = false;
			for (int j = 0; j < indices.length; j++) {

				if (indices[j] == i) {

					assign = true;

					break;
				}
			}

			Sprite.sprites[i] = assign ? sprite : null;
		}

		if (stream != null)
			stream.close();

	}

	protected void onReset() {
	}

	/**
	 * Returns to the menu stage, resumes the engine if there is one and restarts sound 0.
	 */
	protected void onGameEnd() {

		SoundPlayer.stop();
		stage = 2;
		mode = 2;
		if (engine != null)
			GameEngine.resume();
		SoundPlayer.play(0);

	}

	/**
	 * Clearing the focus first means neither paint nor tick uses a menu once stage 3 begins.
	 */
	protected final void continueGame() {
		setFocus(null);
		engine.start();
		stage = 3;
		mode = 3;
		GameEngine.onStart();
	}

	public final void paint() {

		Graphics graphics;

		graphics = Platform.getGraphics();
		// Undoes any translation left from the previous frame, so each branch draws from the
		// screen origin.
		graphics.translate(-graphics.target.getTranslateX(), -graphics.target.getTranslateY());

		switch (mode) {

			case 1:
				screenWidth = Platform.getWidth();
				screenHeight = Platform.getHeight();
				paintSplash();
				break;

			case 2:
				paintMenu(focus);

				// The DEMO corner label is skipped for menus flagged 8 or 0x20000.
				if (demoMode && focus != null
						&& (focus.flags & 8) == 0
						&& (focus.flags & 0x20000) == 0) {

					TextWrapper.drawString(3, "DEMO", screenWidth - 2, 0, 24);
				}

				break;

			case 3:
				engine.paint();
				break;
			case 4:
				paintLoading();
				break;
			case 5: {

				int w = Platform.getWidth();
				int h = Platform.getHeight();
				Graphics g = Platform.getGraphics();
				g.setColor(0x000000);
				g.setClip(0, 0, w, h);
				g.fillRect(0, 0, w, h);

				if (notice == null) {
					break;
				}

				int ch = TextWrapper.getHeight(2);
				// Centres the notice lines vertically.
				int y = (h - (ch * notice.length)) / 2;

				g.setColor(0xffffff);

				for (int i = 0; i < notice.length; i++) {

					g.drawString(2, notice[i], w / 2, y, 17);
					y += ch;

				}

				break;
			}

			case 6:
				paintPaused();
				break;
		}

		if (cheatEnabled) {

			char[] chars;
			int n;

			chars = Util.charBuffer;
			n = 0;

			if (Hud.cheatUsed)
				chars[n++] = 'C';

			if (codeEntry) {
				chars[n++] = '\f';

				// Digits print most significant first; with length 3 the shift goes 8, 4, 0, so
				// value 0x120 shows 1, 2, 0.
				int shift = codeLength * 4 - 4;

				for (int j = 0; j < codeLength; j++) {
					int d = (codeValue >> shift) & 0xf;
					chars[n++] = (char) (d + '0');
					shift -= 4;
				}
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			graphics.setColor(0x00ff00);

			graphics.target.setFont(Platform.fonts[0]);
			graphics.target.drawChars(chars, 0, n, 0, 12, 0);

		}

	}

	/**
	 * Setting the same item again returns early and does not reactivate it. A non-null item moves
	 * gameplay mode 3 to menu mode 2, while null only clears the focus.
	 */
	public final void setFocus(MenuItem item) {

		if (GameScreen.focus == item)
			return;

		GameScreen.focus = null;

		if (item != null) {
			GameScreen.focus = item;
			if (mode == 3)
				mode = 2;
			GameScreen.focus.activate();
		}
	}

	/**
	 * Builds a centred menu 40 pixels narrower than the screen starting at offset, with maxHeight
	 * equal to its height and the shared instance as listener.
	 */
	public static MenuItem createMenu(int offset) {

		MenuItem item;

		int h = Util.computeHeight(offset, 66);
		item = new MenuItem(screenWidth - 40, h);
		item.x = screenWidth / 2;
		item.align = 17;

		item.top = offset;

		item.maxHeight = item.height;
		item.flags = 32;

		item.listener = instance;

		return item;
	}

	public static MenuCommand labelCommand(int i, String[] text) {

		MenuCommand command;

		command = new MenuCommand(0, i);
		command.indent = 0;
		command.style = 1;
		command.options = text;

		return command;
	}

	public static MenuCommand newCommand(String encoded) {

		MenuCommand label;

		label = new MenuCommand(0, encoded);
		label.indent = 0;
		label.style = 1;

		return label;
	}

	public static MenuCommand createBackCommand(int id, MenuItem item) {

		MenuCommand command;

		command = new MenuCommand(3, id);
		command.target = item;

		return command;
	}

	protected final MenuItem createMessageDialog(String text, MenuCommand left, MenuCommand right) {

		MenuItem item;

		int h = Util.computeHeight(20, 66);
		item = new MenuItem(screenWidth - 40, h);

		item.flags |= 0x10;
		item.x = screenWidth >> 1;
		item.top = 20;
		item.align = 17;

		item.addText(text);

		int height = 0;

		// Sums the heights of the wrapped text lines.
		for (int i = 0, ii = item.items.size(); i < ii; i++) {
			MenuCommand entry;
			if ((entry = (MenuCommand) item.items.elementAt(i)) != null) {

				height += entry.getHeight();

			}
		}

		// short texts are centred vertically
		if (height < item.height) {
			// Text 100 pixels high on a 320-pixel screen gets top 110.
			item.top = (screenHeight - height) >> 1;
		}

		item.okCommand = left;
		item.backCommand = right;

		item.layout();

		item.listener = this;

		return item;
	}

	protected final MenuItem createConfirmDialog(MenuCommand left, MenuItem back, String text) {
		MenuCommand right = null;
		// Without a back menu the dialog has no right command.
		if (back != null)
			right = createBackCommand(46, back);
		return createMessageDialog(text, left, right);
	}

	protected final MenuItem createDialog(MenuItem menu, String text) {
		MenuCommand right = null;
		// The first call builds the shared list; a call with a menu gets back command 44.
		if (cachedLabel == null)
			cachedLabel = labelCommand(45, texts);
		if (menu != null)
			right = createBackCommand(44, menu);
		return createMessageDialog(text, cachedLabel, right);
	}

	public static final int spriteWidth(int idx) {
		return sprites[idx].image.getWidth();
	}

	public static final int spriteHeight(int idx) {
		return sprites[idx].image.getHeight();
	}

	protected static MenuItem newPanel() {

		MenuItem panel;

		int h = Util.computeHeight(20, 72);

		panel = new MenuItem(screenWidth - 40, h);
		panel.flags = 264;
		panel.align = 20;
		panel.x = 20;
		panel.top = 20;
		panel.margin = 3;

		return panel;
	}

	protected final MenuItem createInfoMenu(MenuCommand right) {

		MenuItem item;
		int height = 0;

		item = newPanel();
		infoMenu = item;

		// Sets both scroll flags, so stage 2 moves it upward and wraps it back near the bottom.
		item.flags |= 0xc0000;
		infoMenu.align = 17;
		infoMenu.x = screenWidth / 2;
		infoMenu.backCommand = right;

		if (demoMode)
			infoMenu.addText("DEMO");

		infoMenu.addText(texts[78]);

		String v = Platform.getVersion();

		if (v != null) {
			infoMenu.addText("");
			infoMenu.addText(texts[80].concat(": ").concat(v));
		}

		infoMenu.addText("");
		infoMenu.addText(texts[79]);

		for (int idx = 0; idx < infoMenu.items.size(); idx++) {
			MenuCommand entry;
			if ((entry = (MenuCommand) infoMenu.items.elementAt(idx)) != null) {

				height += entry.getHeight();

			}
		}

		// The height is the sum of its lines, so the scroll runs until the whole text is off
		// screen.
		infoMenu.height = height;

		return infoMenu;
	}

	protected static MenuItem createSubMenu(MenuCommand back) {
		// Built once and reused, with only the back command changed per call; onResize clears it
		// so it is rebuilt at the new size.
		if (helpMenu == null)
			helpMenu = createMenu(80);
		helpMenu.backCommand = back;
		return helpMenu;
	}

	public final MenuItem createTextScreen() {
		aboutScreen = newPanel();
		aboutScreen.align = 17;
		aboutScreen.x = screenWidth / 2;
		return aboutScreen;
	}

	protected final MenuItem createHelpScreen(int textIdx) {
		controlsScreen = newPanel();
		controlsScreen.addText(texts[textIdx]);
		controlsScreen.listener = this;
		return controlsScreen;
	}

	/** Menu with one entry per language, shown as flag image when one exists. */
	protected MenuItem createLangMenu() {

		MenuItem item = createMenu(80);

		item.flags |= 0x1000;

		for (int i = 0; i < languageCount; i++) {
			Image flag;
			MenuCommand entry;
			// A flag image /lp__ plus the code is used when present, otherwise the code as text;
			// each entry id holds its language index.
			if ((flag = Platform.loadImage("/lp__".concat(languageCodes[i]))) != null) {
				entry = item.add(new MenuCommand(0, flag));
			} else {
				entry = item.add(new MenuCommand(0, languageCodes[i]));
			}
			entry.id = (byte) i;
		}

		item.okCommand = new MenuCommand(3, 47);
		item.listener = this;
		item.activate();
		item.layout();

		return item;
	}

	protected final MenuItem getMainMenu() {
		return createFirstMenu();
	}

	protected void paintMenu(MenuItem item) {

		if (item == null)
			return;

		// A negative maxHeight marks a menu whose height has not yet been fixed and laid out.
		if (item.maxHeight < 0) {
			item.maxHeight = item.height;

			item.layout();

		}

		paintBackground(item);
		Graphics g = Platform.getGraphics();
		g.setClip(0, 0, screenWidth, screenHeight);

		item.paint(g);

		// Leaves the graphics untranslated for whatever draws next.
		g.translate(-g.target.getTranslateX(), -g.target.getTranslateY());

	}

	protected void paintBackground(MenuItem item) {
	}

	protected void paintPaused() {
	}

	public void onSettingsChanged(boolean online,
								  boolean colour,
								  boolean lite,
								  boolean touch,
								  int skin,
								  int lang) {
	}

	public final void readRecord(int recordId) {
		byte[] data = Platform.loadRecord(recordId);
		ByteStream stream = null;
		// A missing record reaches the subclass as a null stream.
		if (data != null) {
			stream = new ByteStream();
			stream.wrap(data, 0, data.length);
		}
		readRecord(recordId, stream);
	}

	public final void saveRecord(int recordId) {
		ByteStream stream = new ByteStream();
		// Records are written into a 1024-byte buffer, and only the bytes written are saved.
		byte[] buffer = new byte[1024];
		stream.wrap(buffer, 0, buffer.length);
		writeRecord(recordId, stream);
		Platform.saveRecord(recordId, buffer, stream.position());
	}

	protected void readRecord(int recordId, ByteStream stream) {
	}

	protected void writeRecord(int recordId, ByteStream stream) {
	}

	protected final void reloadLanguage() {

		Stream stream;

		String path = "/l18n";

		// Without a language list, the plain /l18n resource is read.
		if (languageCodes != null)
			path += "__" + languageCodes[languageIndex];

		if ((stream = Platform.openResource(path)) != null) {

			int imageCount;

			stream.readShort();

			if ((imageCount = stream.readUnsignedShort()) != 0) {
				if (cachedImages == null) {
					cachedImages = new Image[imageCount];
					cachedFlags = new byte[imageCount];
				}

				// Slots are cleared before reading, so no image from the previous language
				// remains.
				for (int i = 0; i < imageCount; i++) {
					cachedImages[i] = null;
					cachedFlags[i] = 0;
				}

				Util.readImages(stream, cachedImages, cachedFlags, imageCount);
			}

			stream.readShort();

			loadTexts(stream);

			if (stream != null) {
				stream.close();
			}

		}

		// Activates the focused menu again once the new texts are loaded.
		if (focus != null)
			focus.activate();

	}

	protected void loadTexts(Stream stream) {
	}

	public static String[] loadStrings(String[] current, Stream stream) {

		String[] fresh = Util.readStrings(stream);

		// Copying into the existing array lets holders of it see the new texts; it must be at
		// least as long as the fresh array.
		if (current == null)
			current = fresh;
		else {
			for (int i = 0; i < fresh.length; i++)
				current[i] = fresh[i];

		}

		return current;
	}

	protected void onMenuKey(MenuItem item, int key) {

		if (item == null)
			return;

		item.keyPressed(key);

	}

	protected static boolean setLoadingPhase(int token) {

		// Enters loading mode only once and returns false when already loading.
		if (mode != 4) {
			subState = 0;
			stage = 2;
			mode = 4;
			Platform.repaint();
			return true;
		}
		return false;
	}

	protected void paintLoading() {
	}

	protected boolean onAction(int code, int length) {
		return true;
	}

	private MenuItem createFirstMenu() {

		MenuItem root = GameScreen.mainMenu;
		MenuCommand leftCommand;
		MenuItem dialog;

		// Saves the sound level and mutes while the first dialog shows. The dialog's flag 0x2000
		// lets key 13 exit from it.
		soundLevel = settings[1];

		setSetting(1, 0);

		leftCommand = createBackCommand(45, root);

		leftCommand.id = 1;

		dialog = createConfirmDialog(leftCommand,
				root,
				texts[54]);

		dialog.flags |= 0x2000;

		return dialog;
	}

	protected abstract MenuItem createMainMenu();

	protected abstract MenuItem createPauseMenu();

	protected abstract void onCommand(MenuCommand command, MenuItem item);

	protected void paintCommand(MenuItem item, MenuCommand command, int payload) {
	}

	protected static void logMessage(String message) {
		Platform.log(message);
	}

	/**
	 * Resolve a URL - if it starts with "jad:" then strip that prefix and
	 * take the value from the application properties.
	 */
	private static String resolveUrl(String key) {
		// "jad:Name" or "jad:Name|" gives property Name. "jad:Name|prefix" gives the prefix,
		// "&url=" and the encoded property value, or the value alone when that passes 128
		// characters; a missing property gives null.
		if (!key.startsWith("jad:")) {
			return key;
		}
		String attributeName = key.substring("jad:".length());
		final int indexOfBar = attributeName.lastIndexOf('|');
		if (indexOfBar == -1 || attributeName.substring(indexOfBar + 1)
				.trim().length() == 0) {
			String value = Platform.getAppProperty(
					indexOfBar == -1 ? attributeName : attributeName.substring(0,
							indexOfBar));
			return value;
		}
		String urlBase = attributeName.substring(0, indexOfBar);
		attributeName = attributeName.substring(indexOfBar + 1);

		String attributeValue = Platform.getAppProperty(urlBase);
		if (attributeValue == null) {
			return null;
		}
		String url = attributeName + "&url=" + urlEncode(attributeValue);
		// If url is too long
		if (url.length() > 128)
			return attributeValue;
		return url;
	}

	/**
	 * URL-encodes a value.
	 */
	private static String urlEncode(final String value) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == ' ') {
				result.append("+");
			} else if (ch >= '0' && ch <= '9') {
				result.append(ch);
			} else if (ch >= 'A' && ch <= 'Z') {
				result.append(ch);
			} else if (ch >= 'a' && ch <= 'z') {
				result.append(ch);
			} else if (ch == '-' || ch == '_' || ch == '.') {
				result.append(ch);
			} else {
				// Any other character becomes % plus hex, with values under 16 padded, so a tab
				// (9) gives %09.
				result.append(ch < 16 ? "%0" : "%");
				result.append(Util.toRadix(ch, 16));
			}
		}
		return result.toString();
	}

	public final void onResize(int width, int height) {

		// A height of 360 brings up the unsupported-orientation notice, saving stage and mode.
		// Further calls at that height while it shows do nothing.
		if (height == 360) {
			if (mode == 5)
				return;
			String m;
			m = "Orientation not supported";
			if (texts != null && texts[84] != null)
				m = texts[84];
			notice = MenuItem.wrapText(m, width, 2);
			savedStage = stage;
			savedMode = mode;
			stage = 5;
			mode = 5;
			screenWidth = width;
			screenHeight = height;
			Platform.repaint();
			return;
		}

		// Leaving the notice restores the saved stage and mode, and play restarts the engine
		// clock.
		if (mode == 5) {
			stage = savedStage;
			mode = savedMode;
			screenWidth = width;
			screenHeight = height;
			// Play goes on from now: the time of the notice is not counted.
			if (stage == 3)
				engine.start();
			return;
		}

		if (screenWidth != width || screenHeight != height) {

			// The first real size, and any size before the texts are loaded, is only recorded,
			// without rebuilding any menus.
			if (screenWidth == 0 || screenHeight == 0 || texts == null) {
				screenWidth = width;
				screenHeight = height;
				return;
			}

			screenWidth = width;
			screenHeight = height;

			if (engine != null) {
				GameEngine.relayout();
			}

			if (texts != null) {
				// Texts from index 109 on are rewrapped to the width less 32.
				int wrapWidth = screenWidth - 8 - 24;
				for (int i = 109; i < texts.length; i++) {
					GameEngine.wrappedTexts[i] = MenuItem.wrapText(texts[i],
							wrapWidth, 2);
				}
			}

			if (Hud.hintLines != null) {
				Hud.hintCache = null;
				Hud.refreshHint();
			}

			if (GameEngine.state == 7) {
				Hud.hintLines
						= MenuItem.wrapText(
						texts[82], screenWidth - 8,
						2);
			}

			// Both permanent menus are rebuilt and every cached screen is dropped, so each is
			// created again at the new size.
			mainMenu = createMainMenu();
			pauseMenu = createPauseMenu();

			recordsMenu = null;
			infoMenu = null;
			helpMenu = null;
			controlsScreen = null;
			messageDialog = null;
			licenceDialog = null;
			levelInfoDialog = null;
			aboutScreen = null;
			playMenu = null;

			if (GameEngine.state == 0) {
				if (focus != null) {
					setFocus(mainMenu);
				}
			} else if (GameEngine.paused || focus != null) {
				// In a game any open menu belongs to the pause menu, which was just rebuilt.
				setFocus(pauseMenu);
			}

			// Recomputes the list box. In state 2 with lineHeight 16 and areaHeight 300: needed
			// 92, available 210, height 92, visible lines min(4, 5) = 4, top 4.
			if (GameEngine.listIndex != -1) {
				GameEngine.listWidth = GameEngine.panelWidth - 8;
				GameEngine.textWidth = GameEngine.listWidth - 12;
				int needed, available;
				if (GameEngine.state == 2 || GameEngine.state == 5) {
					needed = 4 * GameEngine.lineHeight + 28;
					available = GameEngine.areaHeight - 90;
				} else {
					needed = GameEngine.wrappedTexts[GameEngine.listIndex].length * GameEngine.lineHeight + 28;
					available = GameEngine.areaHeight - 90 - 32;
				}
				int imgH = 0;
				if (GameEngine.iconIndex >= 0) {
					imgH = (sprites[15]) == null ? 0 : spriteHeight(15);
				}
				GameEngine.listHeight = Math.min(needed, available - imgH);
				GameEngine.visibleLines = Math.min(4, GameEngine.listHeight / GameEngine.lineHeight);
				GameEngine.scrollOffset = 0;
				GameEngine.listTop = 4;
				// With an image, the list sits just above the bottom 94 pixels but never above the
				// image.
				if (imgH != 0)
					GameEngine.listTop = Math.min(GameEngine.areaHeight, screenHeight) - 90 - 4
							- GameEngine.listHeight;
				GameEngine.listTop = Math.max(imgH + 4, GameEngine.listTop);
			}

		}

	}

	public static void setSetting(int key, int value) {
		final byte old = settings[key];
		settings[key] = (byte) value;
		// Setting 1 is the volume: 0 stops sound, and a non-zero value sets the volume and, when
		// switching on while state is 0, starts sound 0.
		if (key == 1) {
			if (value == 0) {
				SoundPlayer.stop();
			} else {
				SoundPlayer.setVolume(value);
				if (GameEngine.state == 0 && old == 0) {
					SoundPlayer.play(0);
				}
			}
		}
		// With sound on, leaving value 1 in state 0 restarts sound 0, and moving to 1 refreshes
		// the player.
		if (key == 2 && settings[1] > 0) {
			if (old == 1 && (value == 0 || value == 2) && GameEngine.state == 0) {
				SoundPlayer.play(0);
			}
			if (value == 1 && (old == 0 || old == 2)) {
				SoundPlayer.refresh();
			}
		}
	}

	public static final byte getSetting(int key) {
		return settings[key];
	}

	static {
		// languageCount and languageIndex start at -1, so step 1 falls back to index 0 unless a
		// read record sets one in range.
		stage = 0;
		mode = 0;
		busy = false;
		languageCount = -1;
		languageIndex = -1;
		mrcEnabled = false;
		progress = -1;
		soundLevel = -1;
		subState = -1;
		settings = new byte[]{0, 0, 0, 0, 0, 1, 0};
		messageShowing = false;
	}
}
