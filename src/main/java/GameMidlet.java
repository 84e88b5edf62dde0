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
 * progress, and handleCommand routes menu commands to screens.
 */
public class GameMidlet extends MIDlet {
	boolean initialized = false;

	Display display;

	TitleScreen splashScreen;

	PlayScreen playScreen;

	Navigator navigator;

	LoadingScreen loadingScreen;

	PayScreen payScreen;

	InfoScreen helpScreen;

	String coverMusicPath, winMusicPath, lostMusicPath, backMusicPath;

	public static Player musicPlayer;

	boolean musicReady;

	static boolean musicEnabled = true;

	Image barMenuImage, menuImage, firstImage, keyImage, barImage,
			expectImage, boyImage, girlImage, boyFace1Image, boyFace2Image,
			girlFace1Image, girlFace2Image, kuangImage, keyArrowImage,wenImage,
			back5Image, pressImage, cursorImage, shrinkImage, cellImage,
			disappearImage, turnImage, backLayerA,
			backLayerB, backLayerC, backLayerD, signImage, arrowImage, gradeImage,
			numberImage, barNumberImage,editArrowImage, pathImage,coverImage;

	LevelStore levelStore;

	/**
	 * Board per level, indexed [level][row][col]: 10 levels of 15 by 15 cells, stored flat in
	 * record 2.
	 */
	byte[][][] cellBoard;

	boolean[] levelPresent;

	int[] scores;

	boolean[] passedFlags;

	/**
	 * The low 4 bits give the unlocked count in groups of ten. Bits 4 to 13 mirror
	 * passedFlags[0..9].
	 */
	int gateBits;

	int startLevel = 1;

	boolean inGame;

	int counter;

	int lineCount;

	String[] textLines;

	int scrollOffset;

	int linesPerPage;

	int gameMode;
	/**
	   * Bit set of the unlocked game modes, tested against <code>modeFlags[]</code>.
	   */
	int purchaseFlags;
	/**
	 * A first run grants only bit 0. Bits 1, 2 and 3 gate gameMode 1, 3 and 4 in handleCommand.
	 */
	static int[] modeFlags = new int[]{1, 2, 4, 8};

	boolean needsRelayout;

	int pageSize = 5;

	boolean clipText = false;

	/**
	 * Last laid-out text, including its two-space suffix. Equal text skips relayout and keeps the
	 * scroll position.
	 */
	String lastText = "";

	int themeIndex = 1;

	Prefs prefs;

	byte[] unlockFlags;

	long timestamp;

	boolean altSkin;

	public GameMidlet() {
		prefs = new Prefs();
		// A first run stores only modeFlags[0], so modes 1, 3 and 4 start locked.
		purchaseFlags = prefs.loadFlags();
		if (purchaseFlags == -1) { // nothing stored yet
			purchaseFlags = modeFlags[0];
			prefs.saveFlags(purchaseFlags);
		}
		display = Display.getDisplay(this);
	}

	/**
	 * True while lines remain below the current page, that is, while scrollOffset + linesPerPage
	 * is short of the line count.
	 */
	public boolean hasMoreLines() {
		if (textLines == null)
			return false;
		if ((scrollOffset + linesPerPage) < textLines.length)
			return true;
		return false;
	}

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
	 * Stops at the last full page. Unlike hasMoreLines, it assumes textLines is set.
	 */
	public void advanceLine() {
		if ((scrollOffset + linesPerPage) < textLines.length) {
			scrollOffset++;
		}
	}

	/**
	 * Draws linesPerPage + 1 lines from scrollOffset, so a partly visible line can show at the
	 * bottom. Afterwards the clip is reset to the full 208 by 208 area.
	 */
	public void drawWrappedText(Graphics g, String text, int x, int y,
			int width, int height) {
		layoutText(g, text, x, y, width, height);
		// With clipText set, the caller's clip is kept instead of the text box.
		if (!clipText)
			g.setClip(x, y, width, height);
		for (int i = scrollOffset; (i < textLines.length)
				&& (i < scrollOffset + linesPerPage + 1); i++) {
			g.drawString(textLines[i], x, y, Graphics.LEFT | Graphics.TOP);
			y += g.getFont().getHeight() + 1;
		}
		g.setClip(0, 0, 208, 208);
	}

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

	public void resetScroll() {
		needsRelayout = true;
		scrollOffset = 0;
		lineCount = 0;
	}

	public void layoutText(Graphics g, String text, int x, int y, int width,
			int height) {
		// Lines per page use the font height plus 2, for example a 12 pixel font in a 70 pixel box
		// gives 70 / 14 = 5. Drawing steps by the height plus 1 only.
		int maxLines = (int) (height / ((g.getFont().getHeight() + 2)));
		linesPerPage = maxLines;
		String sbufs;
		if (text == null) {
			sbufs = "  "; //$NON-NLS-1$
		} else {
			// The padding exists because the last-character branch below drops the character at i,
			// so that loss falls on a space. Null text still yields one blank line.
			sbufs = text + "  "; //$NON-NLS-1$
		}
		if (lastText != null) {
			// Same text as last time keeps the lines and the scroll position. New text starts
			// again at the top.
			if (lastText.compareTo(sbufs) == 0) {
				return;
			} else {
				resetScroll();
				lastText = sbufs;
			}
		} else {
			lastText = sbufs;
		}

		// '^' forces a line break, otherwise lines wrap at the given width
		String[] text2 = new String[100];
		int start = 0;
		int i = 0;
		int count = 0;
		// At most 99 lines are kept and the rest of the text is dropped. Wrapping is by character,
		// not by word.
		for (i = 0; (i < sbufs.length()) && (count <= 98); ++i) {
			if (sbufs.charAt(i) == '^') {
				String line = sbufs.substring(start, i);
				start = i + 1;
				text2[count++] = line;
			} else if (i == (sbufs.length() - 1)) {
				String line = sbufs.substring(start, i);
				text2[count++] = line;
				break;
			} else {
				String line = sbufs.substring(start, i);

				// Once the span reaches the width, the line ends one character short of it and the
				// next line starts at that character.
				if (g.getFont().stringWidth(line) >= width) {
					String word = sbufs.substring(start, i - 1);
					start = i - 1;
					text2[count++] = word;
				}
			}
		}

		if (textLines != null) {
			for (i = 0; i < textLines.length; ++i) {
				textLines[i] = null;
			}
			textLines = null;

		}

		if (textLines == null) {
			textLines = new String[count];
			for (i = 0; i < textLines.length; ++i) {
				textLines[i] = text2[i];
			}
		}

		// lineCount always equals textLines.length after a relayout.
		lineCount = count;
		if (text2 != null) {
			for (i = 0; i < text2.length; ++i) {
				text2[i] = null;
			}
			text2 = null;
		}
	}

	public void scrollUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
		}
	}

	/**
	 * Loads the images used on every screen; clearGameImages never drops these. If an image fails,
	 * the music paths after it stay null, and playMusic then does nothing.
	 */
	public void loadCommonAssets() {
		try {
			wenImage = Image.createImage("/Image/wen.png");
			arrowImage = Image.createImage("/Image/arrow.png");
			numberImage = Image.createImage("/Image/number.png");
			barNumberImage = Image.createImage("/Image/bar_number.png");
			signImage = Image.createImage("/Image/sign.png");
			coverMusicPath = "/Sound/cover.mid";
			winMusicPath = "/Sound/win.mid";
			lostMusicPath = "/Sound/lost.mid";
			backMusicPath = "/Sound/back.mid";
		} catch (IOException e) {
		}
	}

	/**
	 * Fields are nulled first so the old images can be collected before the new ones load. A
	 * failed load leaves that image and the ones after it null.
	 */
	public void loadCoverImages() {
		coverImage = null;
		barMenuImage = null;
		menuImage = null;
		firstImage = null;
		try {
			coverImage = Image.createImage("/Image/cover.png");
			barMenuImage = Image.createImage("/Image/bar_menu.png");
			menuImage = Image.createImage("/Image/menu.png");
			firstImage = Image.createImage("/Image/first.png");
		} catch (IOException e) {
		}
	}

	public void loadGradeImage() {
		try {
			gradeImage = Image.createImage("/Image/grade.png");
		} catch (IOException e) {
		}
	}

	/**
	 * themeIndex 1 to 4 picks the background set. Theme 4 has no D layer, so backLayerD stays null
	 * there, and any other value leaves all four null.
	 */
	public void loadBackLayers() {
		backLayerA = null;
		backLayerB = null;
		backLayerC = null;
		backLayerD = null;
		if (themeIndex == 1) {
			try {
				backLayerA = Image.createImage("/Image/back1_a.png");
				backLayerB = Image.createImage("/Image/back1_b.png");
				backLayerC = Image.createImage("/Image/back1_c.png");
				backLayerD = Image.createImage("/Image/back1_d.png");
			} catch (IOException e) {
			}
		} else if (themeIndex == 2) {
			try {
				backLayerA = Image.createImage("/Image/back2_a.png");
				backLayerB = Image.createImage("/Image/back2_b.png");
				backLayerC = Image.createImage("/Image/back2_c.png");
				backLayerD = Image.createImage("/Image/back2_d.png");
			} catch (IOException e) {
			}
		}else if (themeIndex == 3) {
			try {
				backLayerA = Image.createImage("/Image/back3_a.png");
				backLayerB = Image.createImage("/Image/back3_b.png");
				backLayerC = Image.createImage("/Image/back3_c.png");
				backLayerD = Image.createImage("/Image/back3_d.png");
			} catch (IOException e) {
			}
		}else if (themeIndex == 4) {
			try {
				backLayerA = Image.createImage("/Image/back4_a.png");
				backLayerB = Image.createImage("/Image/back4_b.png");
				backLayerC = Image.createImage("/Image/back4_c.png");
			} catch (IOException e) {
			}
		}

	}

	/**
	 * altSkin picks the cursor and shrink pair and themeIndex picks the turn image, which stays
	 * null outside 1 to 4. loadPathImagesAlt loads the same set from the _b files.
	 */
	public void loadPathImages() {
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		cellImage = null;
		disappearImage = null;
		turnImage = null;
		try {
			pathImage = Image.createImage("/Image/path.png");
			if (altSkin) {
				cursorImage = Image.createImage("/Image/cursor.png");
				shrinkImage = Image.createImage("/Image/shrink.png");
			} else {
				cursorImage = Image.createImage("/Image/cursor2.png");
				shrinkImage = Image.createImage("/Image/shrink2.png");
			}
			cellImage = Image.createImage("/Image/cell.png");
			disappearImage = Image.createImage("/Image/disappear.png");
			if (themeIndex == 1) {
				turnImage = Image.createImage("/Image/turn1.png");
			} else if (themeIndex == 2) {
				turnImage = Image.createImage("/Image/turn2.png");
			} else if (themeIndex == 3) {
				turnImage = Image.createImage("/Image/turn3.png");
			} else if (themeIndex == 4) {
				turnImage = Image.createImage("/Image/turn4.png");
			}
		} catch (IOException e) {
		}
	}

	public void loadPathImagesAlt() {
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		cellImage = null;
		disappearImage = null;
		turnImage = null;
		try {
			pathImage = Image.createImage("/Image/path_b.png");
			if (altSkin) {
				cursorImage = Image.createImage("/Image/cursor_b.png");
				shrinkImage = Image.createImage("/Image/shrink_b.png");
			} else {
				cursorImage = Image.createImage("/Image/cursor2_b.png");
				shrinkImage = Image.createImage("/Image/shrink2_b.png");
			}
			cellImage = Image.createImage("/Image/cell_b.png");
			disappearImage = Image.createImage("/Image/disappear_b.png");
			if (themeIndex == 1) {
				turnImage = Image.createImage("/Image/turn1_b.png");
			} else if (themeIndex == 2) {
				turnImage = Image.createImage("/Image/turn2_b.png");
			} else if (themeIndex == 3) {
				turnImage = Image.createImage("/Image/turn3_b.png");
			} else if (themeIndex == 4) {
				turnImage = Image.createImage("/Image/turn4_b.png");
			}  
		} catch (IOException e) {
		}
	}

	public void loadBoyGirlImages() {
		keyImage = null;
		barImage = null;
		expectImage = null;
		boyImage = null;
		girlImage = null;
		boyFace1Image = null;
		boyFace2Image = null;
		girlFace1Image = null;
		girlFace2Image = null;
		kuangImage = null;
		keyArrowImage = null;
		pressImage = null;
		try {
			keyImage = Image.createImage("/Image/key.png");
			barImage = Image.createImage("/Image/bar.png");
			expectImage = Image.createImage("/Image/expect.png");
			boyImage = Image.createImage("/Image/boy.png");
			girlImage = Image.createImage("/Image/girl.png");
			boyFace1Image = Image.createImage("/Image/face_b1.png");
			boyFace2Image = Image.createImage("/Image/face_b2.png");
			girlFace1Image = Image.createImage("/Image/face_g1.png");
			girlFace2Image = Image.createImage("/Image/face_g2.png");
			kuangImage = Image.createImage("/Image/kuang.png");
			keyArrowImage = Image.createImage("/Image/arrow_k.png");
			pressImage = Image.createImage("/Image/press.png");
		} catch (IOException e) {
		}
	}

	public void loadBackgroundImages() {
		back5Image = null;
		editArrowImage = null;
		try {
			back5Image = Image.createImage("/Image/back5.png");
			editArrowImage = Image.createImage("/Image/arrow_edit.png");
		} catch (IOException e) {
		}
	}

	/**
	 * Drops the screen images before a reload. Images from loadCommonAssets and gradeImage are
	 * kept.
	 */
	public void clearGameImages() {
		coverImage = null;
		barMenuImage = null;
		menuImage = null;
		firstImage = null;
		keyImage = null;
		barImage = null;
		expectImage = null;
		editArrowImage = null;
		boyImage = null;
		girlImage = null;
		boyFace1Image = null;
		boyFace2Image = null;
		girlFace1Image = null;
		girlFace2Image = null;
		kuangImage = null;
		keyArrowImage = null;
		pressImage = null;
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		cellImage = null;
		disappearImage = null;
		turnImage = null;
		back5Image = null;
		pathImage = null;
		cursorImage = null;
		shrinkImage = null;
		cellImage = null;
		disappearImage = null;
		turnImage = null;
		backLayerA = null;
		backLayerB = null;
		backLayerC = null;
		backLayerD = null;
	}

	/**
	 * Draws black copies one pixel left, right, up and down, then the text on top in red when
	 * focused or white otherwise, giving an outline. It always switches to the small system font.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y,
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
	 * Closes any current player first so only one plays. Nothing happens when the path is null or
	 * music is disabled.
	 */
	public void playMusic(String musicPath, int loopCount) {
		if (musicPath != null && musicEnabled) {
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

	public void placeholder() {

	}

	/**
	 * Packs passedFlags into bits 4 to 13 of gateBits, keeping the low 4 unlock bits, then saves
	 * record 1. For example, a nibble of 3 with levels 0 and 2 passed gives 3 | 16 | 64 = 83.
	 */
	public void saveGateAndScores() {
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
		// Slot 0 holds gateBits and slots 1 to 7 hold the scores, so scores must not exceed 7
		// entries.
		int[] a = new int[8];
		a[0] = gateBits;
		for (i = 0; i < scores.length; ++i) {
			a[i + 1] = scores[i];
		}
		levelStore.saveProgress(a);
	}

	/**
	 * The reverse of saveGateAndScores. The first nibble * 10 entries of unlockFlags become 1, for
	 * example a nibble of 3 sets entries 0 to 29. unlockFlags needs at least 100 entries.
	 */
	public void decodeGateFlags() {
		int i;
		for (i = 0; i < 100; ++i) {
			if (i < ((gateBits & 0x000f) * 10)) {
				unlockFlags[i] = 1;
			} else {
				unlockFlags[i] = 0;
			}
		}
		// Passed bits are only ever set here, never cleared, so a flag already true stays true. A
		// nibble above 10 skips them.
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

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	/**
	 * Setup runs only on the first call; later resumes change nothing.
	 */
	public void startApp() {
		if (!initialized) {
			splashScreen = new TitleScreen(this);
			display.setCurrent(splashScreen);
			initialized = true;
			levelStore = new LevelStore();
			cellBoard = new byte[10][15][15];
			levelPresent = new boolean[10];
			scores = new int[7];
			passedFlags = new boolean[10];
			// Record 1 holds gateBits followed by the seven scores.
			int[] b = levelStore.loadProgress();
			gateBits = b[0];
			System.out.println("gate == " + gateBits);

			for (int i = 1; i < b.length; ++i) {
				scores[i - 1] = b[i];
				System.out.println("score" + (i - 1) + "  == " + scores[i - 1]);
			}
			byte[] a = new byte[10 * 15 * 15];
			a = levelStore.loadBoard();
			int j = 0;
			for (int k = 0; k < 10; ++k) {
				System.out.println("");
				for (int i = 0; i < 15; ++i) {
					System.out.println("");
					for (int jj = 0; jj < 15; ++jj, ++j) {
						cellBoard[k][i][jj] = a[j];
						System.out.print(cellBoard[k][i][jj] + "  ");

						// A level counts as present when its top-left cell is nonzero.
						if (i == 0 && jj == 0 && cellBoard[k][i][jj] != 0) {
							levelPresent[k] = true;
						}
					}
				}
				System.out.println("have[" + k + "] == " + levelPresent[k]);
			}
			a = null;

			b = null;
			System.out.println("");
			System.out.println("####################### ");
		} else {
			if (navigator != null) {
			}
		}
	}

	void stopMusic() {
		if (musicPlayer != null && musicEnabled) {
			musicPlayer.close();
		}
	}

	/**
	 * Commands are the label strings compared here and must match exactly. "loading" and "pay" are
	 * internal commands reached by recursion.
	 */
	public void handleCommand(GameMidlet midlet, Navigator navi, String command) {
		if (command.equals("start")) {
			inGame = true;
			// Background music starts here only in gameMode 3, looped 100 times.
			if (gameMode == 3) {
			playMusic(backMusicPath, 100);
			}
			display.setCurrent(midlet.navigator);
		} else if (command.equals("开始游戏")) {
			playScreen = null;
			handleCommand(midlet, navi, "loading");
		} else if (command.equals("游戏帮助")) {
			if (helpScreen != null) {
				helpScreen = null;
			}
			helpScreen = new InfoScreen(midlet, navi);
			helpScreen.page = 1; // help page
			display.setCurrent(helpScreen);
		} else if (command.equals("退出游戏")) {
			stopMusic();
			destroyApp(true);
			notifyDestroyed();
		} else if (command.equals("关于")) {
			if (helpScreen != null) {
				helpScreen = null;
			}
			helpScreen = new InfoScreen(midlet, navi);
			helpScreen.page = 0; // about page
			display.setCurrent(helpScreen);
		}else if (command.equals("更多下载")) {
			try {
				platformRequest("http://wap.mobilegames.example");
			} catch (Exception ex) {
			}
		}else if (command.equals("排行榜")) {
			// Writes the same record layout as saveGateAndScores, but without packing passedFlags
			// into gateBits first.
			int[] a = new int[8];
			a[0] = gateBits;
			for (int i = 0; i < scores.length; ++i) {
				a[i + 1] = scores[i];
			}
			levelStore.saveProgress(a);
			loadGradeImage();
			if (navigator != null) {
				navigator = null;
			}
			if (helpScreen != null) {
				helpScreen = null;
			}
			helpScreen = new InfoScreen(midlet, navi);
			helpScreen.page = 2; // ranking page
			display.setCurrent(helpScreen);
		} else if (command.equals("loading")) {
			if (loadingScreen == null) {
				loadingScreen = new LoadingScreen(this);
			} else {
				loadingScreen.reset();
			}
			display.setCurrent(loadingScreen);
		} else if (command.equals("pay")) {
			if (payScreen == null) {
				payScreen = new PayScreen(this);
			} else {
				payScreen.reset();
			}
			display.setCurrent(payScreen);
		} else if (command.equals("开始")) {
			splashScreen = null;
			playScreen = new PlayScreen(midlet);
			playMusic(coverMusicPath, 1);
			display.setCurrent(playScreen);
		} else if (command.equals("返回主菜单")) {
			stopMusic();
			// Images are cleared before the cover set loads, so the two sets are not held at once.
			clearGameImages();
			loadCoverImages();
			if (gradeImage != null) {
				gradeImage=null;
			}
			inGame = false;
			if (navigator != null) {
				navigator = null;
			}
			if (playScreen == null) {
				playScreen = new PlayScreen(midlet);
			} else {
				playScreen.reset();
			}
			display.setCurrent(playScreen);
			playScreen.repaint();
		} else if (command.equals("保存标记")) {
			// Flattens cellBoard in the same level, row, column order that startApp reads it back
			// in.
			byte[] a = new byte[10 * 15 * 15];
			int k = 0;
			for (int e0 = 0; e0 < 10; ++e0) {
				System.out.println("");
				for (int i = 0; i < 15; ++i) {
					System.out.println("");
					for (int j = 0; j < 15; ++j) {
						a[k++] = cellBoard[e0][i][j];
						System.out.print(cellBoard[e0][i][j] + "  ");
					}
				}
			}
			levelStore.saveBoard(a);
			a = null;
		} else if (command.equals("教学模式")) {
			// Mode 2 needs no purchase bit. Modes 1, 3 and 4 below go to the pay screen when their
			// modeFlags bit is missing, and gameMode is set before either route.
			gameMode = 2;
			playScreen = null;
			handleCommand(midlet, navi, "loading");
		} else if (command.equals("迷图模式")) {
			gameMode = 1;
			playScreen = null;
			if ((purchaseFlags & modeFlags[1]) != 0) {
				handleCommand(midlet, navi, "loading");
			} else {
				handleCommand(midlet, navi, "pay");
			}
		}else if (command.equals("计时模式")) {
			gameMode = 3;
			playScreen = null;
			if ((purchaseFlags & modeFlags[2]) != 0) {
				handleCommand(midlet, navi, "loading");
			} else {
				handleCommand(midlet, navi, "pay");
			}
		}else if (command.equals("编辑模式")) {
			gameMode = 4;
			playScreen = null;
			if ((purchaseFlags & modeFlags[3]) != 0) {
				handleCommand(midlet, navi, "loading");
			} else {
				handleCommand(midlet, navi, "pay");
			}
		}
	}
}
