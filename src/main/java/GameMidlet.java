/*
 * Runs the whole game as one MIDlet: startApp shows the splash screen, then reads saved progress
 * and ten 15 by 15 custom maps from LevelStore, and changeScreen switches the Display between
 * canvases in answer to command strings, re-entering itself for the loading and pay routes. The
 * canvases share this object's image fields, which the load methods fill in groups and
 * clearGameImages nulls on a return to the main menu. The text methods share scrollOffset,
 * linesPerPage and textLines, so layoutText must run before the scroll queries say anything
 * useful. saveProgress and decodeGateFlags pack and unpack passedFlags in the high bits of
 * gateBits.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet. It holds the shared images, the music player, the text paging state and the saved
 * progress, and changeScreen routes menu commands to screens.
 */
public class GameMidlet extends MIDlet {
	/**
	 * Guards startApp so its setup runs only on the first call, even if the platform calls
	 * startApp again after a pause.
	 */
	boolean initialized = false;

	Display display;

	SplashCanvas splashScreen;

	MainMenuCanvas playScreen;

	PuzzleCanvas puzzleCanvas;

	LoadingCanvas loadingScreen;

	PayPromptCanvas payScreen;

	HelpCanvas helpScreen;

	String coverMusic, winSound, loseSound, gameMusic;

	/**
	 * Static and shared; playSound closes the current player before replacing it, and stopSound
	 * closes it without clearing the reference.
	 */
	public static Player musicPlayer;

	boolean musicReady;

	/**
	 * When false, playSound does nothing at all, so whatever player is already running keeps
	 * playing.
	 */
	static boolean soundEnabled = true;

	Image barMenuImage, menuTextImage, pressKeyImage, keypadImage, barImage,
			expectImage, boyImage, girlImage, playerImage, playerTalkImage,
			guideImage, guideBlinkImage, textBoxImage, keyArrowImage,lockImage,
			menuBackground, keyHighlightImage, cursorImage, shrinkImage, tileImage,
			disappearImage, elementImage, gameBackground,
			effectStart, effectMiddle, effectEnd, clearMarkImage, arrowImage, gradeImage,
			digitsImage, levelBarImage,sideArrowImage, pathImage,coverImage;

	LevelStore levelStore;

	/**
	 * Ten maps of 15 by 15 cells, filled from record 2 in startApp and written back whole by the
	 * save-marks command.
	 */
	byte[][][] customMaps;

	/**
	 * Set in startApp for each map whose top left cell is non-zero.
	 */
	boolean[] slotPresent;

	/**
	 * Seven scores, stored after gateBits in the eight-int progress record.
	 */
	int[] scores;

	/**
	 * One flag per level for ten levels, kept in bits 4 to 13 of gateBits when saved.
	 */
	boolean[] passedFlags;

	/**
	 * Low nibble is a count that decodeGateFlags multiplies by 10; bits 4 to 13 hold passedFlags.
	 */
	int gateBits;

	int canvasMode = 1;

	boolean menuShown;

	int levelIndex;

	int mapNumber;

	int lineCount;

	/**
	 * Lines from the last layoutText call; null until the first layout.
	 */
	String[] textLines;

	/**
	 * Index of the first line drawn; kept between zero and textLines.length minus linesPerPage by
	 * the scroll methods.
	 */
	int scrollOffset;

	/**
	 * How many lines fit the box, recomputed from the box height on every layoutText call.
	 */
	int linesPerPage;

	/**
	 * Game mode chosen from the menu, 1 to 4; mode 3 is the one that starts background music on
	 * start.
	 */
	int mode;
	/**
	   * Bit set of the unlocked game modes, tested against <code>modeFlags[]</code>.
	   */
	int purchaseFlags;
	/**
	 * A first run grants only bit 0. Bits 1, 2 and 3 gate mode 1, 3 and 4 in changeScreen.
	 */
	static int[] modeFlags = new int[]{1, 2, 4, 8};

	boolean needsRelayout;

	int pageSize = 5;

	/**
	 * When true, drawWrappedText keeps whatever clip is already set instead of clipping to its
	 * box.
	 */
	boolean clipText = false;

	/**
	 * Padded text of the last layout; an equal string lets layoutText skip rewrapping and keep the
	 * scroll position.
	 */
	String lastText = "";

	/**
	 * Picks the background set and the turn image; values outside 1 to 4 leave those images null.
	 */
	int themeIndex = 1;

	Prefs prefs;

	/**
	 * Unlock marks of 0 or 1 per entry, written by decodeGateFlags.
	 */
	byte[] level;

	long timestamp;

	/**
	 * Chooses between the two cursor and shrink image pairs in loadLargeImages and
	 * loadSmallImages.
	 */
	boolean pathActive;

	/**
	 * Loads the purchase bits through Prefs; they are written back here only when no value was
	 * stored.
	 */
	public GameMidlet() {
		prefs = new Prefs();
		purchaseFlags = prefs.loadFlags();
		if (purchaseFlags == -1) { // nothing stored yet
			purchaseFlags = modeFlags[0];
			prefs.saveFlags(purchaseFlags);
		}
		display = Display.getDisplay(this);
	}

	/**
	 * True while the current page does not reach the last line: with 12 lines and 5 per page,
	 * offsets 0 to 6 give true and offset 7 gives false, since 7 + 5 = 12.
	 */
	public boolean hasMoreLines() {
		if (textLines == null)
			return false;
		if ((scrollOffset + linesPerPage) < textLines.length)
			return true;
		return false;
	}

	/**
	 * Scrolls one line down only when a line lies past the current page.
	 */
	public void advanceIfPossible() {
		if (hasMoreLines()) {
			advanceLine();
		}
	}

	public boolean hasPreviousLines() {
		if (textLines == null)
			return false;
		if (scrollOffset > 0)
			return true;
		return false;
	}

	/**
	 * Uses the same bound as hasMoreLines, so the offset stops at textLines.length minus
	 * linesPerPage; textLines must not be null here.
	 */
	public void advanceLine() {
		if ((scrollOffset + linesPerPage) < textLines.length) {
			scrollOffset++;
		}
	}

	/**
	 * Lays the text out first, then draws from scrollOffset up to linesPerPage + 1 lines, one more
	 * than layoutText counts as fitting, so a partly shown last line can appear under the clip;
	 * each line steps down by the font height plus 1 pixel.
	 */
	public void drawWrappedText(Graphics g, String text, int x, int y,
			int width, int height) {
		layoutText(g, text, x, y, width, height);
		if (!clipText)
			g.setClip(x, y, width, height);
		for (int i = scrollOffset; (i < textLines.length)
				&& (i < scrollOffset + linesPerPage + 1); i++) {
			g.drawString(textLines[i], x, y, Graphics.LEFT | Graphics.TOP);
			y += g.getFont().getHeight() + 1;
		}
		// Resets the clip to a fixed 208 by 208 area at the origin, whatever clip the caller had
		// before.
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * Pages like drawWrappedText but anchors each line at the box's horizontal middle, and sets
	 * the clip whatever clipText says.
	 */
	public void drawCenteredText(Graphics g, String text, int x, int y,
			int width, int height) {
		layoutText(g, text, x, y, width, height);
		g.setClip(x, y, width, height);
		for (int i = scrollOffset; (i < textLines.length)
				&& (i < scrollOffset + linesPerPage + 1); i++) {
			g.drawString(textLines[i], x + width / 2, y, Graphics.HCENTER
					| Graphics.TOP);
			y += g.getFont().getHeight() + 1;
		}
		g.setClip(0, 0, 208, 208);
	}

	/**
	 * Called by layoutText when the text changes, so new text starts from its first line.
	 */
	public void resetScroll() {
		needsRelayout = true;
		scrollOffset = 0;
		lineCount = 0;
	}

	/**
	 * Sets linesPerPage from the height, for example a 12 pixel font and a height of 70 give 70 /
	 * 14 = 5, and then splits the text into textLines. When the padded text equals lastText it
	 * returns after updating only linesPerPage, keeping textLines and scrollOffset.
	 */
	public void layoutText(Graphics g, String text, int x, int y, int width,
			int height) {
		linesPerPage = height / (g.getFont().getHeight() + 2);
		String padded;
		// The end case below copies up to but not including the last character, so the two
		// appended spaces keep the real text's end inside the last line; null text yields a single
		// line of one space.
		if (text == null) {
			padded = "  "; //$NON-NLS-1$
		} else {
			padded = text + "  "; //$NON-NLS-1$
		}
		if (lastText != null) {
			if (lastText.compareTo(padded) == 0) {
				return;
			} else {
				resetScroll();
				lastText = padded;
			}
		} else {
			lastText = padded;
		}

		// '^' forces a line break, otherwise lines wrap at the given width
		String[] lines = new String[100];
		int start = 0;
		int i = 0;
		int count = 0;
		// The guard is checked before each character, so count can reach 99 at most and any text
		// after that is not laid out.
		for (i = 0; (i < padded.length()) && (count <= 98); ++i) {
			// start moves past the '^', so the marker itself never appears in a line.
			if (padded.charAt(i) == '^') {
				String line = padded.substring(start, i);
				start = i + 1;
				lines[count++] = line;
			} else if (i == (padded.length() - 1)) {
				String line = padded.substring(start, i);
				lines[count++] = line;
				break;
			} else {
				String line = padded.substring(start, i);

				// When the text from start up to i reaches the width, the line is cut one
				// character earlier and the next line starts there, which can split a word: with
				// start 0 and the width reached at i = 10, characters 0 to 8 form the line and the
				// next begins at 9.
				if (g.getFont().stringWidth(line) >= width) {
					String word = padded.substring(start, i - 1);
					start = i - 1;
					lines[count++] = word;
				}
			}
		}

		// Clears and drops the old array so the new one can be sized to the exact line count.
		if (textLines != null) {
			for (i = 0; i < textLines.length; ++i) {
				textLines[i] = null;
			}
			textLines = null;

		}

		if (textLines == null) {
			textLines = new String[count];
			for (i = 0; i < textLines.length; ++i) {
				textLines[i] = lines[i];
			}
		}

		lineCount = count;
		if (lines != null) {
			for (i = 0; i < lines.length; ++i) {
				lines[i] = null;
			}
			lines = null;
		}
	}

	public void scrollUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
		}
	}

	/**
	 * Loads the images used on every screen; clearGameImages never drops these. If an image fails,
	 * the music paths after it stay null, and playSound then does nothing.
	 */
	public void loadCommonAssets() {
		try {
			lockImage = Image.createImage("/Image/wen.png");
			arrowImage = Image.createImage("/Image/arrow.png");
			digitsImage = Image.createImage("/Image/number.png");
			levelBarImage = Image.createImage("/Image/bar_number.png");
			clearMarkImage = Image.createImage("/Image/sign.png");
			// Only resource paths are stored here; playSound opens each one when it is played.
			coverMusic = "/Sound/cover.mid";
			winSound = "/Sound/win.mid";
			loseSound = "/Sound/lost.mid";
			gameMusic = "/Sound/back.mid";
		} catch (IOException e) {
		}
	}

	/**
	 * Nulls the cover set first, so after a failed load the images past the failure stay null
	 * rather than keeping older ones.
	 */
	public void loadCoverImages() {
		coverImage = null;
		barMenuImage = null;
		menuTextImage = null;
		pressKeyImage = null;
		try {
			coverImage = Image.createImage("/Image/cover.png");
			barMenuImage = Image.createImage("/Image/bar_menu.png");
			menuTextImage = Image.createImage("/Image/menu.png");
			pressKeyImage = Image.createImage("/Image/first.png");
		} catch (IOException e) {
		}
	}

	/**
	 * Loaded for the ranking page; the return-to-menu command sets it back to null.
	 */
	public void loadGradeImage() {
		try {
			gradeImage = Image.createImage("/Image/grade.png");
		} catch (IOException e) {
		}
	}

	/**
	 * themeIndex 1 to 4 picks the background set. Theme 4 has no D layer, so effectEnd stays null
	 * there, and any other value leaves all four null.
	 */
	public void loadBackground() {
		gameBackground = null;
		effectStart = null;
		effectMiddle = null;
		effectEnd = null;
		if (themeIndex == 1) {
			try {
				gameBackground = Image.createImage("/Image/back1_a.png");
				effectStart = Image.createImage("/Image/back1_b.png");
				effectMiddle = Image.createImage("/Image/back1_c.png");
				effectEnd = Image.createImage("/Image/back1_d.png");
			} catch (IOException e) {
			}
		} else if (themeIndex == 2) {
			try {
				gameBackground = Image.createImage("/Image/back2_a.png");
				effectStart = Image.createImage("/Image/back2_b.png");
				effectMiddle = Image.createImage("/Image/back2_c.png");
				effectEnd = Image.createImage("/Image/back2_d.png");
			} catch (IOException e) {
			}
		}else if (themeIndex == 3) {
			try {
				gameBackground = Image.createImage("/Image/back3_a.png");
				effectStart = Image.createImage("/Image/back3_b.png");
				effectMiddle = Image.createImage("/Image/back3_c.png");
				effectEnd = Image.createImage("/Image/back3_d.png");
			} catch (IOException e) {
			}
		}else if (themeIndex == 4) {
			try {
				gameBackground = Image.createImage("/Image/back4_a.png");
				effectStart = Image.createImage("/Image/back4_b.png");
				effectMiddle = Image.createImage("/Image/back4_c.png");
			} catch (IOException e) {
			}
		}

	}

	/**
	 * pathActive picks the cursor and shrink pair and themeIndex picks the turn image, which stays
	 * null outside 1 to 4. loadSmallImages loads the same set from the _b files.
	 */
	public void loadLargeImages() {
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		tileImage = null;
		disappearImage = null;
		elementImage = null;
		try {
			pathImage = Image.createImage("/Image/path.png");
			if (pathActive) {
				cursorImage = Image.createImage("/Image/cursor.png");
				shrinkImage = Image.createImage("/Image/shrink.png");
			} else {
				cursorImage = Image.createImage("/Image/cursor2.png");
				shrinkImage = Image.createImage("/Image/shrink2.png");
			}
			tileImage = Image.createImage("/Image/cell.png");
			disappearImage = Image.createImage("/Image/disappear.png");
			if (themeIndex == 1) {
				elementImage = Image.createImage("/Image/turn1.png");
			} else if (themeIndex == 2) {
				elementImage = Image.createImage("/Image/turn2.png");
			} else if (themeIndex == 3) {
				elementImage = Image.createImage("/Image/turn3.png");
			} else if (themeIndex == 4) {
				elementImage = Image.createImage("/Image/turn4.png");
			}
		} catch (IOException e) {
		}
	}

	public void loadSmallImages() {
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		tileImage = null;
		disappearImage = null;
		elementImage = null;
		try {
			pathImage = Image.createImage("/Image/path_b.png");
			if (pathActive) {
				cursorImage = Image.createImage("/Image/cursor_b.png");
				shrinkImage = Image.createImage("/Image/shrink_b.png");
			} else {
				cursorImage = Image.createImage("/Image/cursor2_b.png");
				shrinkImage = Image.createImage("/Image/shrink2_b.png");
			}
			tileImage = Image.createImage("/Image/cell_b.png");
			disappearImage = Image.createImage("/Image/disappear_b.png");
			if (themeIndex == 1) {
				elementImage = Image.createImage("/Image/turn1_b.png");
			} else if (themeIndex == 2) {
				elementImage = Image.createImage("/Image/turn2_b.png");
			} else if (themeIndex == 3) {
				elementImage = Image.createImage("/Image/turn3_b.png");
			} else if (themeIndex == 4) {
				elementImage = Image.createImage("/Image/turn4_b.png");
			}  
		} catch (IOException e) {
		}
	}

	/**
	 * Nulls and reloads the same twelve images that clearGameImages nulls, stopping at the first
	 * failed load.
	 */
	public void loadBoyGirlImages() {
		keypadImage = null;
		barImage = null;
		expectImage = null;
		boyImage = null;
		girlImage = null;
		playerImage = null;
		playerTalkImage = null;
		guideImage = null;
		guideBlinkImage = null;
		textBoxImage = null;
		keyArrowImage = null;
		keyHighlightImage = null;
		try {
			keypadImage = Image.createImage("/Image/key.png");
			barImage = Image.createImage("/Image/bar.png");
			expectImage = Image.createImage("/Image/expect.png");
			boyImage = Image.createImage("/Image/boy.png");
			girlImage = Image.createImage("/Image/girl.png");
			playerImage = Image.createImage("/Image/face_b1.png");
			playerTalkImage = Image.createImage("/Image/face_b2.png");
			guideImage = Image.createImage("/Image/face_g1.png");
			guideBlinkImage = Image.createImage("/Image/face_g2.png");
			textBoxImage = Image.createImage("/Image/kuang.png");
			keyArrowImage = Image.createImage("/Image/arrow_k.png");
			keyHighlightImage = Image.createImage("/Image/press.png");
		} catch (IOException e) {
		}
	}

	/**
	 * Loads the menu background and the side arrow as one pair.
	 */
	public void loadBackgroundImages() {
		menuBackground = null;
		sideArrowImage = null;
		try {
			menuBackground = Image.createImage("/Image/back5.png");
			sideArrowImage = Image.createImage("/Image/arrow_edit.png");
		} catch (IOException e) {
		}
	}

	/**
	 * Drops every image group loaded after startup but leaves the loadCommonAssets images and
	 * gradeImage; the return-to-menu command nulls gradeImage itself.
	 */
	public void clearGameImages() {
		coverImage = null;
		barMenuImage = null;
		menuTextImage = null;
		pressKeyImage = null;
		keypadImage = null;
		barImage = null;
		expectImage = null;
		sideArrowImage = null;
		boyImage = null;
		girlImage = null;
		playerImage = null;
		playerTalkImage = null;
		guideImage = null;
		guideBlinkImage = null;
		textBoxImage = null;
		keyArrowImage = null;
		keyHighlightImage = null;
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		tileImage = null;
		disappearImage = null;
		elementImage = null;
		menuBackground = null;
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		tileImage = null;
		disappearImage = null;
		elementImage = null;
		gameBackground = null;
		effectStart = null;
		effectMiddle = null;
		effectEnd = null;
	}

	/**
	 * Draws an outlined label: four black copies offset one pixel left, right, up and down, then
	 * the text on top in red when focused or white otherwise. Leaves the small system font and the
	 * last colour set on g.
	 */
	public static void drawText(Graphics g, String text, int x, int y,
			int anchor, boolean hasFocus) {
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		if (hasFocus) {
			g.setColor(0xff0000);
		} else {
			g.setColor(0xffffff);
		}
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Closes any current player and plays the resource as MIDI with the given loop count, which
	 * MMAPI's setLoopCount treats as a play count, with -1 for endless. A null path or sound
	 * turned off leaves the current player untouched.
	 */
	public void playSound(String musicPath, int loopCount) {
		if (musicPath != null && soundEnabled) {
			if (musicPlayer != null) {
				musicPlayer.close();
			}
			try {
				musicPlayer = Manager.createPlayer(getClass()
						.getResourceAsStream(musicPath), "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.setLoopCount(loopCount);
				musicPlayer.start();
			} catch (IOException ex) {
			} catch (MediaException e0) {
				System.err.println("midi2 Wrong!!!!!!");
			}
		}
	}

	/**
	 * Keeps only the low nibble, then sets bit 4 + i for each passed level i, so levels 0 and 2
	 * add 16 + 64 = 80. Clearing the high bits first means a flag that became false is dropped
	 * from the saved value.
	 */
	public void saveProgress() {
		int i, b;
		gateBits = gateBits & 0x0f;
		for (b = 0x0010, i = 0; i < 10; b = b << 1, ++i) {
			System.out.println(" passed[i]  == " + passedFlags[i]);
			if (passedFlags[i]) {
				gateBits |= b;
				System.out.println(" b  == " + b);
			}
		}
		System.out.println(" gate(in)  == " + gateBits);
		int[] a = new int[8];
		a[0] = gateBits;
		// a holds scores.length + 1 = 8 ints, the size LevelStore reads back from record 1.
		for (i = 0; i < scores.length; ++i) {
			a[i + 1] = scores[i];
		}
		levelStore.saveProgress(a);
	}

	/**
	 * The reverse of saveProgress. The first nibble * 10 entries of level become 1, for
	 * example a nibble of 3 sets entries 0 to 29. level needs at least 100 entries.
	 */
	public void decodeGateFlags() {
		int i;
		for (i = 0; i < 100; ++i) {
			if (i < ((gateBits & 0x000f) * 10)) {
				level[i] = 1;
			} else {
				level[i] = 0;
			}
		}
		// Bits 4 to 13 are read only when the nibble is 10 or less, and this method only sets
		// flags to true, never back to false.
		if ((gateBits & 0x000f) <= 10) {
			if ((gateBits & 16) != 0) {
				passedFlags[0] = true;
			}
			if ((gateBits & 32) != 0) {
				passedFlags[1] = true;
			}
			if ((gateBits & 64) != 0) {
				passedFlags[2] = true;
			}
			if ((gateBits & 128) != 0) {
				passedFlags[3] = true;
			}
			if ((gateBits & 256) != 0) {
				passedFlags[4] = true;
			}
			if ((gateBits & 512) != 0) {
				passedFlags[5] = true;
			}
			if ((gateBits & 1024) != 0) {
				passedFlags[6] = true;
			}
			if ((gateBits & 2048) != 0) {
				passedFlags[7] = true;
			}
			if ((gateBits & 4096) != 0) {
				passedFlags[8] = true;
			}
			if ((gateBits & 8192) != 0) {
				passedFlags[9] = true;
			}
		}
		System.out.println(" gate(out)  == " + gateBits);
		for (i = 0; i < 10; ++i) {
			System.out.println("passed[i] == " + passedFlags[i]);
		}
	}

	/**
	 * Does nothing; the exit command stops the music itself before calling it.
	 */
	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	/**
	 * Shows the splash screen before reading storage, then allocates the progress and map arrays
	 * and fills them from the store.
	 */
	public void startApp() {
		if (!initialized) {
			splashScreen = new SplashCanvas(this);
			display.setCurrent(splashScreen);
			initialized = true;
			levelStore = new LevelStore();
			customMaps = new byte[10][15][15];
			slotPresent = new boolean[10];
			scores = new int[7];
			passedFlags = new boolean[10];
			// Record 1 holds gateBits then seven scores; entries loadProgress could not read come
			// back as 0.
			int[] b = levelStore.loadProgress();
			gateBits = b[0];
			System.out.println("gate == " + gateBits);

			for (int i = 1; i < b.length; ++i) {
				scores[i - 1] = b[i];
				System.out.println("score" + (i - 1) + "  == " + scores[i - 1]);
			}
			// Record 2 is read in map, row, column order, 225 bytes per map, so map k starts at
			// byte k * 225.
			byte[] a = levelStore.loadBoard();
			int j = 0;
			for (int k = 0; k < 10; ++k) {
				System.out.println("");
				for (int i = 0; i < 15; ++i) {
					System.out.println("");
					for (int jj = 0; jj < 15; ++jj, ++j) {
						customMaps[k][i][jj] = a[j];
						System.out.print(customMaps[k][i][jj] + "  ");

						// A map counts as saved when its cell [0][0] is non-zero.
						if (i == 0 && jj == 0 && customMaps[k][i][jj] != 0) {
							slotPresent[k] = true;
						}
					}
				}
				System.out.println("slotPresent[" + k + "] == " + slotPresent[k]);
			}
			a = null;

			b = null;
			System.out.println("");
			System.out.println("####################### ");
		}
	}

	/**
	 * Closes the player but keeps the static reference, so a later playSound closes it again
	 * before replacing it.
	 */
	void stopSound() {
		if (musicPlayer != null) {
			musicPlayer.close();
		}
	}

	/**
	 * Dispatches on the command string; midlet supplies the puzzle canvas that is shown, and
	 * canvas is handed on to HelpCanvas. A command that matches no branch does nothing.
	 */
	public void changeScreen(GameMidlet midlet, PuzzleCanvas canvas, String command) {
		if (command.equals("start")) {
			// menuShown is set here and cleared again by the return-to-menu command.
			menuShown = true;
			// Background music starts here only in mode 3, looped 100 times.
			if (mode == 3) {
			playSound(gameMusic, 100);
			}
			display.setCurrent(midlet.puzzleCanvas);
		} else if (command.equals("开始游戏")) {
			// Dropping playScreen makes the return-to-menu command build a new main menu.
			playScreen = null;
			changeScreen(midlet, canvas, "loading");
		} else if (command.equals("游戏帮助")) {
			// Help, about and ranking each build a new HelpCanvas, and viewMode chooses the page
			// it shows.
			if (helpScreen != null) {
				helpScreen = null;
			}
			helpScreen = new HelpCanvas(midlet, canvas);
			helpScreen.viewMode = 1; // help page
			display.setCurrent(helpScreen);
		} else if (command.equals("退出游戏")) {
			// Music is closed here because destroyApp does nothing before notifyDestroyed ends the
			// MIDlet.
			stopSound();
			destroyApp(true);
			notifyDestroyed();
		} else if (command.equals("关于")) {
			if (helpScreen != null) {
				helpScreen = null;
			}
			helpScreen = new HelpCanvas(midlet, canvas);
			helpScreen.viewMode = 0; // about page
			display.setCurrent(helpScreen);
		}else if (command.equals("更多下载")) {
			// Any failure of platformRequest is ignored and the current screen stays.
			try {
				platformRequest("http://wap.mobilegames.example");
			} catch (Exception ex) {
			}
		}else if (command.equals("排行榜")) {
			// Writes the same record layout as saveProgress, but without packing passedFlags
			// into gateBits first.
			int[] a = new int[8];
			a[0] = gateBits;
			for (int i = 0; i < scores.length; ++i) {
				a[i + 1] = scores[i];
			}
			levelStore.saveProgress(a);
			// The grade image is loaded and the puzzle canvas released before the ranking page is
			// built.
			loadGradeImage();
			if (puzzleCanvas != null) {
				puzzleCanvas = null;
			}
			if (helpScreen != null) {
				helpScreen = null;
			}
			helpScreen = new HelpCanvas(midlet, canvas);
			helpScreen.viewMode = 2; // ranking page
			display.setCurrent(helpScreen);
		} else if (command.equals("loading")) {
			// The loading canvas is made once and reused; on reuse only its timer is restarted.
			// The pay branch below works the same way.
			if (loadingScreen == null) {
				loadingScreen = new LoadingCanvas(this);
			} else {
				loadingScreen.startTimer();
			}
			display.setCurrent(loadingScreen);
		} else if (command.equals("pay")) {
			if (payScreen == null) {
				payScreen = new PayPromptCanvas(this);
			} else {
				payScreen.startTimer();
			}
			display.setCurrent(payScreen);
		} else if (command.equals("开始")) {
			// Releases the splash screen, builds the main menu and plays the cover music once.
			splashScreen = null;
			playScreen = new MainMenuCanvas(midlet);
			playSound(coverMusic, 1);
			display.setCurrent(playScreen);
		} else if (command.equals("返回主菜单")) {
			// Stops music, swaps the game images for the cover set, drops gradeImage and the
			// puzzle canvas, then reuses or rebuilds the main menu.
			stopSound();
			clearGameImages();
			loadCoverImages();
			if (gradeImage != null) {
				gradeImage=null;
			}
			menuShown = false;
			if (puzzleCanvas != null) {
				puzzleCanvas = null;
			}
			if (playScreen == null) {
				playScreen = new MainMenuCanvas(midlet);
			} else {
				playScreen.startTimer();
			}
			display.setCurrent(playScreen);
			// Forces the reused menu to redraw with the freshly loaded cover images.
			playScreen.repaint();
		} else if (command.equals("保存标记")) {
			// Flattens customMaps in the same level, row, column order that startApp reads it back
			// in.
			byte[] a = new byte[10 * 15 * 15];
			int k = 0;
			for (int slot = 0; slot < 10; ++slot) {
				System.out.println("");
				for (int i = 0; i < 15; ++i) {
					System.out.println("");
					for (int j = 0; j < 15; ++j) {
						a[k++] = customMaps[slot][i][j];
						System.out.print(customMaps[slot][i][j] + "  ");
					}
				}
			}
			// 10 * 15 * 15 = 2250 bytes, the same size LevelStore gives record 2 when it creates
			// the store.
			levelStore.saveBoard(a);
			a = null;
		} else if (command.equals("教学模式")) {
			// Mode 2 needs no purchase bit. Modes 1, 3 and 4 below go to the pay screen when their
			// modeFlags bit is missing, and mode is set before either route.
			mode = 2;
			playScreen = null;
			changeScreen(midlet, canvas, "loading");
		} else if (command.equals("迷图模式")) {
			// On a first run purchaseFlags is 1, so 1 & 2 = 0 and this mode goes to the pay
			// screen.
			mode = 1;
			playScreen = null;
			if ((purchaseFlags & modeFlags[1]) != 0) {
				changeScreen(midlet, canvas, "loading");
			} else {
				changeScreen(midlet, canvas, "pay");
			}
		}else if (command.equals("计时模式")) {
			mode = 3;
			playScreen = null;
			if ((purchaseFlags & modeFlags[2]) != 0) {
				changeScreen(midlet, canvas, "loading");
			} else {
				changeScreen(midlet, canvas, "pay");
			}
		}else if (command.equals("编辑模式")) {
			mode = 4;
			playScreen = null;
			if ((purchaseFlags & modeFlags[3]) != 0) {
				changeScreen(midlet, canvas, "loading");
			} else {
				changeScreen(midlet, canvas, "pay");
			}
		}
	}
}
