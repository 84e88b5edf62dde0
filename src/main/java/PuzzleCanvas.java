/*
 * Runs a tile-flipping puzzle on a fixed 176 by 208 canvas in four modes picked by midlet.mode: a
 * level list with play, lessons with practice, a timed run of five random maps, and an editor for
 * ten custom maps. A Timer repaints every 80 ms, and paint both draws and advances the game, so
 * every animation and wait here is counted in those frames. keyPressed routes keys by mode into
 * handlers, and these mostly set flags and counters that the draw methods consume on later frames.
 * A turn flows from path tracing in canMove and drawCursor to drawSwapAnimation,
 * drawRandomAnimation, drawSweep and drawFallingTiles, which all share grid, path and the buffers
 * from allocBuffers.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleCanvas extends Canvas   {
	
	// Tile types
	//
	final byte tileWall = 1;
	/**
	 * Cell codes stored in grid. loadLevel turns the file digit '0' into tileCleared, not
	 * tileEmpty, so tileEmpty marks cells outside the map; the custom-map size scans look for it
	 * to find the right and bottom edges.
	 */
	final byte tileEmpty = 0;
	final byte tileElementB = 6;
	/**
	 * canMove lets the cursor onto tileWall cells (code 1) but refuses tileBlock (code 2) and
	 * tileEmpty, so code 1 acts as passable floor and border while code 2 is the obstacle. FIRE in
	 * the editor toggles a cell between the two.
	 */
	final byte tileBlock = 2;
	final byte tileElementA = 5;
	final byte tileEntryPortal = 3;
	final byte tileExitPortal = 4;
	final byte tileRandom = 7;
	
	/**
	 * The fixed kinds flip and clear like A and B, but drawFallingTiles never moves them.
	 * findUniformRows treats tileFixedA and tileElementA as different values, so a row that mixes
	 * them does not clear.
	 */
	final byte tileFixedA = 8;
	final byte tileFixedB = 9;
	/**
	 * Code for cells emptied by a flip or a sweep. The final check counts a map as won only when
	 * every interior cell holds it, and the cursor may still walk over it.
	 */
	final byte tileCleared = 10;
	
	/**
	 * Returned by mapKeyToAction for the two soft keys; the values lie well apart from the small
	 * game action codes getGameAction returns, so they cannot be mistaken for a direction or FIRE.
	 */
	final static int ACTION_SELECT = 90000001;
	final static int ACTION_BACK = 90000002;
	
	/**
	 * grid is allocated once at maxRows by maxCols. Custom maps use at most 15 by 15, and
	 * loadLevel writes level files straight into it, so a file must fit within 20 rows and 20
	 * columns.
	 */
	int maxRows = 20;
	int maxCols = 20;
	
	/**
	 * Pixel size of one cell: 15 with the large sprite set, 12 with the small one. Every sprite
	 * offset is a multiple of it, so each change is paired with loadLargeImages or
	 * loadSmallImages.
	 */
	int tileSize = 15;
	
	// Level grid and its used size
	byte[][] grid;
	/**
	 * Used extent of grid. Row 0, row rows-1, column 0 and column cols-1 form the border; the
	 * interior scans in this class run from 1 to rows-2 and 1 to cols-2.
	 */
	int rows;
	int cols;
	/**
	 * Scratch value for the switch in drawGrid.
	 */
	byte currentTile;
	
	// Offsets of the playfield on screen
	int offsetX;
	/**
	 * offsetX and offsetY place the map origin on screen. List layouts use 64 + (140 - height) / 2
	 * to sit under the level bar, and play screens center on the full screen. scrollX and scrollY
	 * add the camera shift that drawGameScreen applies to maps larger than the screen.
	 */
	int offsetY;
	int scrollX;
	int scrollY;
	/**
	 * 0 for the large view at tileSize 15, 1 for the small view at tileSize 12; the KEY_NUM0
	 * toggle in keyPressed keeps both in step, and cursor and effect clips use a different size
	 * per view.
	 */
	int viewMode;
	
	// Cursor and its movement
	int cursorCol;
	int cursorRow;
	/**
	 * Last direction game action. drawGameScreen feeds it back into handleGameKey on every frame
	 * while keyHeld is set, and it also picks the scroll direction and the list paging direction.
	 */
	int direction;
	/**
	 * Move countdown that drawCursor sets to 3: at 2 the cursor steps to the next cell, at 1 the
	 * stretched sprite is drawn, at 0 the move settles. handleGameKey refuses new moves until it
	 * is 0 again.
	 */
	int moveStep;
	/**
	 * Set by handleGameKey or by the portal step-back and consumed by the next drawCursor call,
	 * which starts the countdown.
	 */
	boolean moveStarted;
	boolean moving;
	/**
	 * Pixel offset of the stretched mid-move sprite from the new cell; it points back toward the
	 * cell being left, so moving up uses (0, 6) and moving right (-6, -4).
	 */
	int moveOffsetX;
	int moveOffsetY;
	/**
	 * Marks the current move as a retreat along the path: drawCursor skips the push and pops the
	 * last point when the move settles.
	 */
	boolean stepBack;
	/**
	 * Set by arrow presses and cleared only by keyReleased; while set, drawGameScreen repeats the
	 * move and drawLevelSelect repeats the paging step.
	 */
	boolean keyHeld;
	/**
	 * Cycles 1, 2, 0 in paint while a key is held; drawLevelSelect pages only when it is 0, so a
	 * held arrow moves the list every third frame.
	 */
	int repeatCounter;
	/**
	 * Raw key code of the latest press; the view lesson checks it for KEY_NUM0, which has no game
	 * action of its own.
	 */
	int lastKey;
	/**
	 * Idle pulse of the cursor. After 40 frames of play without a key blinkEnabled turns on,
	 * blinkCounter then cycles 0 to 9, and drawCursor shows the enlarged sprite on counts 2 and 3.
	 * Any key turns it off again.
	 */
	boolean blinkEnabled;
	int blinkCounter;
	
	// Traced path
	byte[][] path;
	/**
	 * path[0] holds columns and path[1] rows; index 0 is the start cell, pathLength is the index
	 * of the cursor's cell and slots past it are -1. Portal cells are never stored, so a crossing
	 * leaves a jump between portalIndex and portalIndex + 1.
	 */
	int pathLength;
	/**
	 * Set by the first FIRE and cleared by the right soft key, by resetLevelState and by a
	 * scripted cancel; while false, moves leave path untouched.
	 */
	boolean pathStarted;
	
	// Portals
	int entryPortalCol;
	/**
	 * Portal cells, recorded by loadLevel when it reads the digits '3' and '4'; drawCursor
	 * teleports the cursor between them.
	 */
	int entryPortalRow;
	int exitPortalCol;
	int exitPortalRow;
	/**
	 * 0 means the portal is unused on this path. 1 to 9 is the direction in which the path entered
	 * it, set by canMove or by drawCursor at the teleport; 10 plus a direction means the path left
	 * it that way, set by handleGameKey. canMove uses the 10+ form to let the cursor back in only
	 * from the opposite side.
	 */
	int entryPortalDir;
	int exitPortalDir;
	/**
	 * Two-frame portal animation counters, flipped by drawGrid each time it draws the portal cell.
	 */
	int entryPortalFrame;
	int exitPortalFrame;
	/**
	 * Path index of the last point before a portal crossing, or -1. drawPathArrows uses it to draw
	 * the arrows at both ends of the jump as if they touched the portal cells.
	 */
	int portalIndex = -1;
	/**
	 * Teleport countdown, set to 5 when a move onto a portal settles; drawCursor shrinks the
	 * cursor, swaps it to the other portal on 3 and grows it back.
	 */
	int portalFrames;
	/**
	 * Set by canMove when the target is a portal and cleared when the teleport animation ends.
	 */
	boolean portalMove;
	/**
	 * Set when the cursor re-enters a used portal from the opposite side; the crossing is then
	 * undone instead of recorded, and the portal state is reset once the following step-back
	 * settles.
	 */
	boolean portalReturn;
	
	// Swap, random, sweep and fall animations
	byte[] swapTiles;
	/**
	 * swapTiles holds, per path index, the element code the commit in handleGameKey took off the
	 * grid, or 0; swapping runs drawSwapAnimation while swapFrame goes 0 to 4.
	 */
	boolean swapping;
	int swapFrame;
	/**
	 * Set by loadLevel and by the custom-map loads when any tileRandom is present; it decides
	 * whether drawSwapAnimation looks for rows whose random cells must resolve.
	 */
	boolean hasRandomTiles;
	/**
	 * Per row, the element code its random cells turn into, or 0.
	 */
	byte[] randomRowValue;
	boolean randomAnimating;
	/**
	 * drawRandomAnimation counter: frames 0 to 9 flicker, 10 to 14 hold, and 15 starts the sweep.
	 */
	int randomFrame;
	/**
	 * Per row, the element code that made the row uniform, set by findUniformRows and reset to 0
	 * when a non-final sweep ends.
	 */
	byte[] clearedRows;
	/**
	 * Copy of each swept element, so drawSweep can keep drawing it after its grid cell has become
	 * tileCleared.
	 */
	byte[][] sweptTiles;
	boolean sweeping;
	/**
	 * Sweep wave frame, run until it reaches cols + 3.
	 */
	int sweepFrame;
	/**
	 * Set when a fall round finds nothing to move; the sweep started then ends the turn with the
	 * win or loss check instead of another fall round.
	 */
	boolean finalCheck;
	/**
	 * fallPending asks drawFallingTiles to scan for elements to drop; fallFrames then counts the 4
	 * frames of the drop.
	 */
	boolean fallPending;
	int fallFrames;
	/**
	 * fallingPos holds column and row of each falling cell and fallingTiles its code. A zero
	 * column or row ends the list, which works because interior cells never have index 0.
	 */
	byte[][] fallingPos;
	byte[] fallingTiles;
	
	// Result
	boolean won;
	boolean lost;
	/**
	 * Counts up to 20 frames, about 1.6 s at 80 ms, before the result screen advances.
	 */
	int resultTimer;
	
	// Level select and pause menu
	int playState;
	/**
	 * Pause overlay flag; while set, the per-mode code in keyPressed steers pauseIndex instead of
	 * the game.
	 */
	boolean pauseMenu;
	int pauseIndex;
	/**
	 * Background effect frame, wrapped per theme cycle in drawGameScreen.
	 */
	int effectFrame;
	
	// Timed challenge
	long startTime;
	long elapsed;
	long penaltyTime;
	/**
	 * Rows left uncleared on the last checked map, shown on the mode 3 result banner.
	 */
	int penaltyCount;
	
	// Map editor
	int editorState;
	int menuIndex;
	/**
	 * Slot being edited; saving, discarding and the right soft key return the list to it.
	 */
	int editSlot;
	/**
	 * Size chosen in the picker: rows from 3 to 15, columns from 4 to 15.
	 */
	int editRows;
	int editCols;
	/**
	 * Edit cursor cell, kept within 0..rows-1 and 0..cols-1.
	 */
	int editRow;
	int editCol;
	/**
	 * Confirm dialogs; each choice is 0 for the option drawn on the left and 1 for the right, and
	 * FIRE acts on 0.
	 */
	boolean deleteConfirm;
	int deleteChoice;
	boolean saveConfirm;
	int saveChoice;
	boolean invalidConfirm;
	int invalidChoice;
	
	// Help screens
	int helpState;
	/**
	 * Topic index in the help menu, but inside a demo it counts the frames that pace the scripted
	 * keys.
	 */
	int helpSelection;
	/**
	 * Lesson step: 0 shows text and waits for a key, 1 plays the demo and ignores keys, 2 lets the
	 * player practise.
	 */
	int helpPhase;
	/**
	 * Which demo map of the third lesson comes next; handleHelpKey cycles it from 1 to 5.
	 */
	int specialStep;
	String[] texts;
	boolean[] lineFlags;
	/**
	 * Current text line and its upward scroll in pixels, 0 or negative.
	 */
	int textIndex;
	int textScroll;
	/**
	 * Scripted game actions for the demo: 1, 2, 5 and 6 are the directions and 8 is FIRE;
	 * drawHelpScreen treats -7 as a path cancel and 48 as the view toggle, and 0 does nothing.
	 */
	byte[] demoKeys;
	int demoStep;
	/**
	 * Frame count at which the script ran out, or 0 while it is still running.
	 */
	int demoEnd;
	/**
	 * Counts practice presses in the first two lessons.
	 */
	int practiceCount;
	/**
	 * Blink counters for the two characters; -1 stops each blink.
	 */
	int guideBlink;
	int playerBlink;
	/**
	 * Set while a key press will move the lesson on, which shows the bouncing arrow.
	 */
	boolean showNextArrow;
	int arrowBounce;
	
	/**
	 * drawHelpScreen draws these lines eight characters at a time, 20 pixels apart, in a box that
	 * shows two lines.
	 */
	String[] basicTexts = new String[]{"这个游戏是怎么玩的啊？      ",
			"让我一步一步给你讲解吧。     ",
			"方向键上下左右可以控制光标移动。 ",
			"好的，我试试。用方向键上下左右控制光标移动。   ",
			"数字键5确定起点。        ",
			"然后用方向键描述轨迹。      ",
			"数字键5确定终点。        ",
			"元素开始转换状态，相同状态的一行会被消除。一次操作内把元素全部消除则可通关。   ",
			"好的，我试试。把同一行的元素翻转为相同属性的。  ",
			"特别提示一下，可以使用右软键取消已经确定的起点喔。"};
	String[] viewTexts = new String[]{"谜图太大了，怎么办？       ",
			"按数字键0可以切换视点喔。    ",
			"好的，我试试。  ",
			"按数字键0切换视点。       ",
			"怎么样，好使吧？ "};
	String[] specialTexts = new String[]{"谜图中有特殊的障碍物，光标无法通过。       ",
			"光标可以在两个旋涡间瞬间移动。  ",
			"确定终点，元素状态变换后，随意格会根据左/右格的状态而变换。   ",
			"重力图，当维持重力的一行元素消除后，腾空的元素就会跌落下来。   ",
			"嗯嗯，这可是温馨小提示喔，我会记住的了。     "};
	
	/**
	 * Random source for the mode 3 map picks, the theme choice and the theme 1 effect positions.
	 */
	Random random = new Random();
	GameMidlet midlet;
	/**
	 * Timer and task that drive repaint; see startTimer.
	 */
	Timer timer;
	TimerTask repaintTask;

	/**
	 * Sets up the mode in midlet.mode, loads the first map where one is known, sizes the buffers
	 * and starts the 80 ms repaint timer.
	 */
	public PuzzleCanvas(GameMidlet midlet) {
		
		setFullScreenMode(true);
		
		this.midlet = midlet;
		
		grid = new byte[maxRows][maxCols];
		
		// Mode 1 sizes midlet.level for 100 levels and calls decodeGateFlags before opening the
		// list on map 1 in the small view.
		switch (this.midlet.mode) {
		case 1:
			this.midlet.level = new byte[100];
			this.midlet.decodeGateFlags();
			this.midlet.levelIndex = 0;
			this.midlet.mapNumber = 1;
			tileSize = 12;
			this.midlet.loadSmallImages();
			break;
		case 2:
			// rows and cols start at 10 so allocBuffers has a size before any help map is loaded;
			// advanceMode sizes everything again after loading one.
			rows = 10;
			cols = 10;
			this.midlet.level = new byte[10];
			// All ten practice maps start unlocked.
			for(int i = 0; i < 10; i++)
			this.midlet.level[i] = 1;
			break;
		case 3:
			this.midlet.level = new byte[5];
			for(int i = 0; i < midlet.level.length; i++){
				// One map from each block of twenty: entry i is i*20 + 1 plus a value from 0 to
				// 19, so entry 2 with a draw of -7 gives 7 + 40 + 1 = 48. The run goes through
				// blocks 1-20, 21-40 and on to 81-100.
				this.midlet.level[i] = (byte) (Math.abs(random.nextInt()%20)+i*20 +1);
			}
			midlet.levelIndex = 0;
			this.startTime = System.currentTimeMillis();
			this.midlet.mapNumber = this.midlet.level[this.midlet.levelIndex];
			tileSize = 15;
			// Theme 1 to 4 picks the background and the effect set drawn by drawGameScreen.
			this.midlet.themeIndex = Math.abs(random.nextInt() % 4) + 1;
			this.midlet.loadLargeImages();
			this.midlet.loadBackground();
			break;
		case 4:
			// level mirrors slotPresent, so drawLevelSelect shows a lock for each empty slot.
			this.midlet.level = new byte[10];
			for(int i = 0; i < 10; i++)
			if(this.midlet.slotPresent[i])	this.midlet.level[i] = 1;
			else 	this.midlet.level[i] = 0;
			break;
		default:
			break;
		}
		
		// Modes 2 and 4 fill grid later, from a help map or from a custom slot.
		if(this.midlet.mode != 2 && midlet.mode != 4)	loadLevel();
		
			allocBuffers();

			// Lets set an initial position
			//
			resetLevelState();
		
		// Help layout: the grid is centered in the top 140 pixels, above the characters and text
		// box that drawHelpScreen draws below.
		if (this.midlet.mode == 2) 
			offsetY = (140 - rows * tileSize)/2;
		
		// Mode 1 opens on the level list, so the preview sits 64 pixels down, under the level bar.
		if (this.midlet.mode == 1) 
			offsetY = 64 + (140 - rows * tileSize)/2;
		
		//  Start the timer
		//
		startTimer();
	}

	/**
	 * Builds a canvas with no midlet; initialize has an empty body and any exception is printed.
	 */
	public PuzzleCanvas() {
		try {
			initialize();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes every per-turn buffer from the current rows and cols, so it must run after loadLevel
	 * or any other size change and before resetLevelState fills them. For 10 by 10 the path holds
	 * 100 points and the fall buffers 64, the interior cell count.
	 */
	public void allocBuffers() {
		path = null;
		path = new byte [2][rows * cols];

		swapTiles = null;
		swapTiles = new byte [rows * cols];

		clearedRows = null;
		clearedRows = new byte [rows]; 
		
		sweptTiles = null;
		sweptTiles = new byte [rows][cols];

		fallingPos = null;
		fallingPos = new byte [  2  ][(rows-2) * (cols-2)];

		fallingTiles = null;
		fallingTiles = new byte [ (rows-2) * (cols-2) ];
		
		randomRowValue = null;
		randomRowValue = new byte[rows];
	}

	/**
	 * Resets the cursor, path and result state for a fresh attempt. Unused path slots are -1, and
	 * canMove, the commit in handleGameKey and drawPathArrows treat that as the end of the path.
	 * The cursor starts at the middle cell, (5, 5) on a 10 x 10 map. Callers with another layout
	 * set offsetY again afterwards.
	 */
	public void resetLevelState() {
		// Center the playfield
		//
		offsetX = (getWidth() - cols * tileSize) / 2;

		// Centers on the 208 pixel height from getHeight; list layouts overwrite offsetY
		// afterwards.
		offsetY = (getHeight() - rows * tileSize) / 2;

		// Lets fill in some defaults
		//
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < rows * cols; j++) {
				this.path[i][j] = -1;
			}
		}
		
		for (int j = 0; j < rows * cols; j++) {
			swapTiles[j] = 0;
		}
		
		for (int i = 0; i < rows; i++) {
			clearedRows[i] = 0;
		}
		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				sweptTiles[i][j] = 0;
			}
		}
		
		cursorCol = cols / 2;
		
		cursorRow = rows / 2;
		
		pathLength = 0;

		// Clearing won and lost lets drawGameScreen and the input guard in handleGameKey resume.
		lost = false;
		won = false;
		pathStarted = false;
		
		this.midlet.pathActive = false;
		
		// Portal directions go back to 0 so both portals accept a first crossing again.
		entryPortalDir = 0;
		exitPortalDir = 0;
		effectFrame = 0;
		pauseIndex = 0;
		invalidChoice = 0;
	}
	
	/**
	 * Editor input. Per key, the branches test editorState: menus move menuIndex, slot lists page
	 * through slots and reload the preview, state 3 grows or shrinks the new map, and state 7
	 * moves the edit cursor or the choice of an open dialog. FIRE edits a cell or answers a dialog
	 * and otherwise goes to advanceMode.
	 */
	public void handleEditorKey(int key) {
		
		switch (key) {
		
		case Canvas.UP:
			// States 0 and 1 are menus and take the menuIndex step below; state 3 resizes and
			// state 7 moves the cursor.
			if (editorState != 0 && editorState != 1) {
				if (editorState == 3) {
					editRows--;
					
					// Back at 10 rows with at most 10 columns, the view returns to the large
					// sprites.
					if(editRows==10&&tileSize==12&&editCols<=10){
						tileSize=15;
						this.midlet.loadLargeImages();
					}
					// Shrinking by one row turns row rows-2 into the new bottom border and blanks
					// the old border row to tileEmpty, so the size scan of a saved map stops at
					// the new edge.
					if(editRows>=3){
						for(int i=0;i<cols;i++){
							System.out.print(grid[i][rows-2]+"  ");
							grid[rows-2][i]=tileWall;
							grid[rows-1][i]=tileEmpty;
						}
					}
					else{
						// Three rows is the minimum: two border rows around one interior row.
						editRows=3;
					}

					rows=editRows;

					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetY = (getHeight() - rows * tileSize) / 2;
					break;
				}
				if (editorState == 7) {
					editRow--;
					
					if(editRow<0)	editRow=0;
				}
				break;
			}
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
			break;
			
		case Canvas.LEFT:
			// In the size picker LEFT lowers the field chosen by menuIndex, rows down to 3 and
			// columns down to 4.
			if (editorState == 1) {
				if (menuIndex == 0) {
					editRows--;
					if(editRows<3)	editRows=3;
					break;
				}
				if (menuIndex == 1) {
					editCols--;
					if(editCols<4)	editCols=4;
				}
				break;
			}
			// States 2, 4, 5 and 6 are the slot lists and go on to the paging code below.
			if (editorState != 2 && editorState != 4 && editorState != 5 && editorState != 6) {
				if (editorState == 3) {
					editCols--;
					
					if(editCols==10&&tileSize==12&&editRows<=10){
						tileSize=15;
						this.midlet.loadLargeImages();
					}
					// As with rows: column cols-2 becomes the right border and the old border
					// column is blanked.
					if(editCols>=4){
						for(int i=0;i<rows;i++){
							grid[i][cols-2]=tileWall;
							grid[i][cols-1]=tileEmpty;
						}
					}
					else{
						// Four columns is the minimum, leaving the two interior columns that the
						// new-map layout in advanceMode fills with the two element kinds.
						editCols=4;
					}

					cols=editCols;

					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetX = (getWidth() - cols * tileSize) / 2;
					break;
				}
				if (editorState == 7) {
					// An open dialog takes the key before the cursor does; the invalid-map dialog
					// is checked first.
					if(invalidConfirm){
						invalidChoice--;
						
						if(invalidChoice<0)	invalidChoice=0;
						
						break;
					}
					if(saveConfirm){
						saveChoice--;
						
						if(saveChoice<0)	saveChoice=0;
						
						break;
					}
					editCol--;
					
					if(editCol<0)	editCol=0;
				}
				break;
			}
			// With the delete dialog open, LEFT only moves its choice.
			if(deleteConfirm){
				deleteChoice--;
				
				if(deleteChoice<0)	deleteChoice=0;
				
				return;
			}
			
			// Marks the key as held, so drawLevelSelect keeps paging while it stays down.
			keyHeld = true;
			direction = key;
			
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
			
			// Prints the level and slot tables on each step.
			for(int i=0;i<10;i++){
				System.out.println("midlet.level["+i+"]  ==  "+this.midlet.level[i]);
				System.out.println("midlet.slotPresent["+i+"]  ==  "+this.midlet.slotPresent[i]);
			}
			
			// Loads the slot into grid and measures it: len1 is the first row whose column 0 is
			// tileEmpty and len2 the first empty column met in row-major order. A map with all 15
			// rows leaves len1 at 0, read as 15.
			if(this.midlet.slotPresent[menuIndex]){
				
				int len1 = 0, len2 = 0;
				
				for (int i = 0; i < 15; i++) {
					for (int j = 0; j < 15; j++) {
						grid[i][j] = this.midlet.customMaps[menuIndex][i][j];
						
						if(grid[i][j] == tileRandom) hasRandomTiles = true;
						if(grid[i][j] == tileEmpty&&len2 ==0){
							len2 = j;
						}
					}
					
					if(grid[i][0] == tileEmpty&&len1 ==0){
						len1 = i;
					}

				}
				if(len1 ==0)	len1 = 15;
				// In a 15-column map the first empty cells found lie in the row below it: column 0
				// leaves len2 at 0 and column 1 sets it to 1. Both 0 and 1 therefore mean 15
				// columns.
				if(len2 ==0||len2 ==1)	len2 = 15;
				
				rows=len1;
				cols=len2;
				offsetX = (getWidth() - cols * tileSize) / 2;

				// Maps of 10 rows or more are lifted by half their extra height: 14 rows at
				// tileSize 12 give 64 - 24 - 14 = 26.
				if(rows>=10)	offsetY = 64 -(rows-10)* tileSize/2 + (140 - rows * tileSize) /2;
				else	offsetY = 64 + (140 - rows * tileSize) /2;
			}
			
			this.midlet.levelIndex = menuIndex;
			break;
			
		case Canvas.RIGHT:
			// Mirror of the LEFT picker case, capped at 15 rows and 15 columns, the size of a
			// custom slot.
			if (editorState == 1) {
				if (menuIndex == 0) {
					editRows++;
					if(editRows>15)	editRows=15;
					break;
				}
				if (menuIndex == 1) {
					editCols++;
					if(editCols>15)	editCols=15;
				}
				break;
			}
			if (editorState != 2 && editorState != 4 && editorState != 5 && editorState != 6) {
				if (editorState == 3) {
					editCols++;
					
					// At 11 columns the view switches to the small sprites.
					if(editCols==11&&tileSize==15){
						tileSize=12;
						this.midlet.loadSmallImages();
					}
					if(editCols<=15){
						for(int i=0;i<rows;i++){
							// Growing keeps the layout: the old border column copies the interior
							// column next to it and the new column cols becomes the border. From 6
							// to 7 columns, column 5 copies column 4 and column 6 becomes
							// tileWall.
							grid[i][cols-1]=grid[i][cols-2];
							grid[i][cols]=tileWall;
						}
					}
					else{
						// A step past 15 only clamps editCols and leaves grid as it was.
						editCols=15;
					}

					cols=editCols;

					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetX = (getWidth() - cols * tileSize) / 2;
					break;
				}
				if (editorState == 7) {
					if(invalidConfirm){
						invalidChoice++;
						
						if(invalidChoice==2)	invalidChoice=1;
						
						break;
					}
					if(saveConfirm){
						saveChoice++;
						
						if(saveChoice==2)	saveChoice=1;
						
						break;
					}
					editCol++;
					
					if(editCol>cols-1)	editCol=cols-1;
				}
				break;
			}
			if(deleteConfirm){
				deleteChoice++;
				if(deleteChoice>1){
					deleteChoice = 1;
				}
				
				return;
			}
			
			keyHeld = true;
			direction = key;
			
			menuIndex++;
			
			// Ten slots, indices 0 to 9.
			if(menuIndex>9)	menuIndex=9;
			
			if (this.midlet.slotPresent[menuIndex]) {

				int len1 = 0, len2 = 0;
				
				for (int i = 0; i < 15; i++) {
					for (int j = 0; j < 15; j++) {
						grid[i][j] = this.midlet.customMaps[menuIndex][i][j];
						
						if(grid[i][j] == tileRandom) hasRandomTiles = true;
						if(grid[i][j] == tileEmpty&&len2 ==0){
							len2 = j;
						}
					}
					
					if(grid[i][0] == tileEmpty&&len1 ==0){
						len1 = i;
					}

				}
				
				if(len1 ==0)	len1 = 15;
				if(len2 ==0||len2==1)	len2 = 15;
				
				rows=len1;
				cols=len2;
				
				offsetX = (getWidth() - cols * tileSize) / 2;
				
				if(rows>=10)	offsetY = 64 -(rows-10)* tileSize/2 + (140 - rows * tileSize) /2;
				else	offsetY = 64 + (140 - rows * tileSize) /2;
			}
			
			this.midlet.levelIndex = menuIndex;
			break;
			
		case Canvas.DOWN:
			// Four menu entries; there is no break, but no later test matches state 0.
			if (editorState == 0) {
				menuIndex++;
				if (menuIndex > 3) {
					menuIndex = 3;
				}
			}
			// Two fields in the size picker: rows and columns.
			if(editorState == 1){
				menuIndex++;
				if (menuIndex > 1) {
					menuIndex = 1;
				}
				break;
			}
			if (editorState == 3) {
				editRows++;
				
				if(editRows==11&&tileSize==15){
					tileSize=12;
					this.midlet.loadSmallImages();
				}
				// As with RIGHT: the old bottom border row copies the row above it and row rows
				// becomes the new border.
				if(editRows<=15){
					for(int i=0;i<cols;i++){
						grid[rows-1][i]=grid[rows-2][i];
						grid[rows][i]=tileWall;
					}
				}
				else{
					editRows=15;
				}

				rows=editRows;

				offsetX = (getWidth() - cols * tileSize) / 2;

				offsetY = (getHeight() - rows * tileSize) / 2;
				break;
			}
			if (editorState == 7 ) {
				editRow++;
				
				if(editRow>rows-1)	editRow=rows-1;
			}
			break;

		case Canvas.FIRE:
			if (editorState == 7) {
				// Discard: choice 0 reloads the saved slot over the edits and returns to the edit
				// list in the small view, with rows and cols kept as they are; choice 1 just
				// closes the dialog.
				if(invalidConfirm){
					invalidConfirm = false;
					if(invalidChoice == 0){
						editorState = 2;
						menuIndex = editSlot;
						for(int i=0;i<15;i++){
							for(int j=0;j<15;j++){
								grid[i][j]=this.midlet.customMaps[editSlot][i][j];
							}
						}
						if(tileSize==15){
							tileSize=12;
							this.midlet.loadSmallImages();
						}
						offsetX = (getWidth() - cols * tileSize) / 2;
						if(rows>=10)	offsetY = 64 -(rows-10)* tileSize/2 + (140 - rows * tileSize) /2;
						else	offsetY = 64 + (140 - rows * tileSize) /2;
					}
					break;
				}
				if(saveConfirm){
					saveConfirm = false;
					// Choice 0 copies grid into the slot, marks it present and unlocked and passes
					// a tag to midlet.changeScreen; both choices then return to the edit list on
					// this slot.
					if(saveChoice == 0){
						for(int i=0;i<15;i++){
							for(int j=0;j<15;j++){
								this.midlet.customMaps[editSlot][i][j]=grid[i][j];
							}
						}
						this.midlet.slotPresent[editSlot] = true;
						this.midlet.level[editSlot] = 1;
						this.midlet.changeScreen(midlet, this, "保存标记");
					}
					editorState = 2;
					menuIndex = editSlot;
					for(int i=0;i<15;i++){
						for(int j=0;j<15;j++){
							grid[i][j]=this.midlet.customMaps[editSlot][i][j];
						}
					}
					if(tileSize==15){
						tileSize=12;
						this.midlet.loadSmallImages();
					}
					offsetX = (getWidth() - cols * tileSize) / 2;
					if(rows>=10){
						offsetY = 64 -(rows-10)* tileSize/2 + (140 - rows * tileSize) /2;
						break;
					}
					offsetY = 64 + (140 - rows * tileSize) /2;
					break;
				}
				// Cycle the element under the edit cursor
				switch (grid[editRow][editCol]) {
				// FIRE on a cell toggles tileWall and tileBlock, and cycles tileElementA,
				// tileElementB and tileRandom; fixed kinds, portals and cleared cells stay as they
				// are.
				case tileWall:
					grid[editRow][editCol] = tileBlock;
					break;
				case tileBlock:
					grid[editRow][editCol] = tileWall;
					break;
				case tileElementA:
					grid[editRow][editCol] = tileElementB;
					break;
				case tileElementB:
					grid[editRow][editCol] = tileRandom;
					break;
				case tileRandom:
					grid[editRow][editCol] = tileElementA;
					break;
				default:
					break;
				}
				break;
			}
			if (editorState == 9) {
				handleGameKey(key);
				break;
			}
			advanceMode();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Confirm action for the menu screens. By mode it starts the chosen level, opens a lesson, the
	 * practice list or a practice map, or moves the editor to its next state; each play start
	 * reloads sprites for the new tileSize and resizes the buffers.
	 */
	public void advanceMode() {
		if (midlet.mode == 1) {
			if (playState == 0) {
				// A 0 entry in midlet.level is locked, and FIRE on it does nothing.
				if (midlet.level[midlet.levelIndex] == 0) {
					return;
				}
				midlet.playSound(midlet.gameMusic, 100);
				playState = 1;
				midlet.mapNumber = midlet.levelIndex + 1;
				// grid already holds the chosen map from browsing the list, so only sprites, theme
				// and buffers are set up here.
				tileSize = 15;
				System.out.println("####################");
				midlet.themeIndex = Math.abs(random.nextInt() % 4) + 1;
				midlet.loadLargeImages();
				midlet.loadBackground();
				allocBuffers();
				resetLevelState();
			}
		} else if (midlet.mode == 2) {
			// The topic index becomes helpState 1 to 4, and helpSelection is reset because the
			// demo reuses it as a frame counter.
			if (helpState == 0) {
				helpState = helpSelection + 1;
				helpSelection = 0;
				if (helpState == 1) {
					midlet.mapNumber = 102;
					demoKeys = null;
					// Script of the basic lesson, replayed one key per 20 frames by
					// drawHelpScreen; it ends with -7, which cancels the path.
					demoKeys = new byte[19];
					demoKeys[0] = 1;
					demoKeys[1] = 6;
					demoKeys[2] = 2;
					demoKeys[3] = 5;
					demoKeys[4] = 8;
					demoKeys[5] = 2;
					demoKeys[6] = 6;
					demoKeys[7] = 2;
					demoKeys[8] = 2;
					demoKeys[9] = 1;
					demoKeys[10] = 1;
					demoKeys[11] = 1;
					demoKeys[12] = 1;
					demoKeys[13] = 5;
					demoKeys[14] = 8;
					demoKeys[15] = 0;
					demoKeys[16] = 8;
					demoKeys[17] = 1;
					demoKeys[18] = -7;
					// Copies the lesson lines into texts, the array drawHelpScreen and
					// handleHelpKey read.
					texts = new String[basicTexts.length];
					lineFlags = new boolean[basicTexts.length];
					for (int i = 0; i < basicTexts.length; i++) {
						texts[i] = basicTexts[i];
					}
					lineFlags[0] = true;
					lineFlags[1] = false;
					lineFlags[2] = false;
					lineFlags[3] = true;
					lineFlags[4] = false;
					lineFlags[5] = false;
					lineFlags[6] = false;
					lineFlags[7] = false;
					lineFlags[8] = true;
					lineFlags[9] = false;
					helpPhase = 0;
				} else if (helpState == 2) {
					// View lesson script: its two 48 entries toggle the view between idle steps.
					midlet.mapNumber = 110;
					demoKeys = null;
					demoKeys = new byte[6];
					demoKeys[0] = 0;
					demoKeys[1] = 0;
					demoKeys[2] = 48;
					demoKeys[3] = 0;
					demoKeys[4] = 48;
					demoKeys[5] = 0;
					texts = new String[viewTexts.length];
					lineFlags = new boolean[viewTexts.length];
					for (int i = 0; i < viewTexts.length; i++) {
						texts[i] = viewTexts[i];
					}
					lineFlags[0] = true;
					lineFlags[1] = false;
					lineFlags[2] = true;
					lineFlags[3] = false;
					helpPhase = 0;
				} else if (helpState == 3) {
					// The third lesson starts straight in its demo, helpPhase 1, with specialStep
					// already 2, so the next key in the text phase loads the following map.
					midlet.mapNumber = 105;
					demoKeys = null;
					demoKeys = new byte[7];
					demoKeys[0] = 5;
					demoKeys[1] = 6;
					demoKeys[2] = 6;
					demoKeys[3] = 5;
					demoKeys[4] = 1;
					demoKeys[5] = 1;
					demoKeys[6] = 1;
					specialStep = 2;
					texts = new String[specialTexts.length];
					lineFlags = new boolean[specialTexts.length];
					for (int i = 0; i < specialTexts.length; i++) {
						texts[i] = specialTexts[i];
					}
					lineFlags[0] = false;
					lineFlags[1] = false;
					lineFlags[2] = false;
					lineFlags[3] = false;
					lineFlags[4] = true;
					helpPhase = 1;
				} else if (helpState == 4) {
					// The practice list starts on its first map, number 101.
					midlet.mapNumber = 101;
					midlet.levelIndex = 0;
				}
				// The practice list shows small previews, the lessons use the large sprites.
				if (helpState == 4) {
					tileSize = 12;
					midlet.loadSmallImages();
				} else {
					tileSize = 15;
					midlet.loadLargeImages();
				}
				// loadLevel comes first because allocBuffers and resetLevelState read the rows and
				// cols it sets.
				loadLevel();
				allocBuffers();
				resetLevelState();
				if (helpState == 4) {
					offsetY = 64 + (140 - rows * tileSize) / 2;
				} else {
					offsetY = (140 - rows * tileSize) / 2;
				}
			} else if (helpState == 4) {
				// Starting practice play: the chosen preview is already in grid, so mapNumber is
				// kept in step and the play sprites, theme and buffers are set up.
				midlet.playSound(midlet.gameMusic, 100);
				helpState = 5;
				midlet.mapNumber = midlet.levelIndex + 101;
				tileSize = 15;
				midlet.themeIndex = Math.abs(random.nextInt() % 4) + 1;
				midlet.loadLargeImages();
				midlet.loadBackground();
				allocBuffers();
				resetLevelState();
				offsetY = (getHeight() - rows * tileSize) / 2;
			}
		} else if (midlet.mode == 4) {
			// Menu entry 0 leads to the edit list (state 2), entries 1 to 3 to states 4, 5 and 6.
			// The list then opens on slot 0 and, when that slot is present, loads it into grid for
			// the preview.
			if (editorState == 0) {
				if (menuIndex == 0) {
					editorState = 2;
				} else if (menuIndex > 0) {
					editorState = 3 + menuIndex;
				}
				menuIndex = 0;
				midlet.levelIndex = menuIndex;
				if (midlet.slotPresent[menuIndex]) {
					int len1 = 0, len2 = 0;
					for (int i = 0; i < 15; i++) {
						for (int j = 0; j < 15; j++) {
							grid[i][j] = midlet.customMaps[menuIndex][i][j];
							if (grid[i][j] == tileRandom) {
								hasRandomTiles = true;
							}
							if (grid[i][j] == tileEmpty && len2 == 0) {
								len2 = j;
							}
						}
						if (grid[i][0] == tileEmpty && len1 == 0) {
							len1 = i;
						}
					}
					if (len1 == 0) {
						len1 = 15;
					}
					// Same size scan as in handleEditorKey, where 0 and 1 both mean 15 columns.
					if (len2 == 0 || len2 == 1) {
						len2 = 15;
					}
					rows = len1;
					cols = len2;
					tileSize = 12;
					midlet.loadSmallImages();
					offsetX = (getWidth() - cols * tileSize) / 2;
					offsetY = 64 + (140 - rows * tileSize) / 2;
					midlet.levelIndex = menuIndex;
					// Marking the previewed slot as 1 lets drawLevelSelect draw it instead of the
					// lock.
					midlet.level[midlet.levelIndex] = 1;
					return;
				}
				return;
			}
			// Leaves the size picker with a new map of editRows by editCols: large sprites when
			// both are at most 10, small ones otherwise, and the edit cursor in the middle.
			if (editorState == 1) {
				editorState = 3;
				rows = editRows;
				cols = editCols;
				if (rows <= 10 && cols <= 10) {
					tileSize = 15;
					midlet.loadLargeImages();
				} else {
					tileSize = 12;
					midlet.loadSmallImages();
				}
				offsetX = (getWidth() - cols * tileSize) / 2;
				offsetY = (getHeight() - rows * tileSize) / 2;
				editCol = cols / 2;
				editRow = rows / 2;
				for (int i = 0; i < 15; i++) {
					for (int j = 0; j < 15; j++) {
						grid[i][j] = tileEmpty;
					}
				}
				// Border of walls, first inner column of one element kind, the rest of the other
				for (int i = 0; i < editRows; i++) {
					for (int j = 0; j < editCols; j++) {
						// For a 3 by 4 map the only interior row becomes tileWall, tileElementB,
						// tileElementA, tileWall.
						if (j != 0 && i != 0 && i != editRows - 1 && j != editCols - 1) {
							if (j == 1) {
								grid[i][j] = tileElementB;
							} else {
								grid[i][j] = tileElementA;
							}
						} else {
							grid[i][j] = tileWall;
						}
					}
				}
				return;
			}
			if (editorState == 2) {
				// A present slot opens in the cell editor; an empty one goes to the size picker
				// starting at the 3 by 4 minimum.
				if (midlet.slotPresent[menuIndex]) {
					editorState = 7;
					if (rows <= 10 && cols <= 10) {
						tileSize = 15;
						midlet.loadLargeImages();
					} else {
						tileSize = 12;
						midlet.loadSmallImages();
					}
					offsetX = (getWidth() - cols * tileSize) / 2;
					offsetY = (getHeight() - rows * tileSize) / 2;
					editCol = cols / 2;
					editRow = rows / 2;
					midlet.levelIndex = menuIndex;
					editSlot = menuIndex;
					midlet.level[midlet.levelIndex] = 1;
				} else {
					editorState = 1;
					editSlot = menuIndex;
					menuIndex = 0;
					editRows = 3;
					editCols = 4;
				}
			} else if (editorState == 3) {
				// FIRE ends resizing and enters the cell editor on the same grid.
				editCol = cols / 2;
				editRow = rows / 2;
				editorState = 7;
			} else if (editorState == 4) {
				// Viewing draws the slot without an edit cursor, which drawEditorScreen shows in
				// state 7 only.
				if (midlet.slotPresent[menuIndex]) {
					editorState = 8;
					if (rows <= 10 && cols <= 10) {
						tileSize = 15;
						midlet.loadLargeImages();
					} else {
						tileSize = 12;
						midlet.loadSmallImages();
					}
					offsetX = (getWidth() - cols * tileSize) / 2;
					offsetY = (getHeight() - rows * tileSize) / 2;
					midlet.levelIndex = menuIndex;
					midlet.level[midlet.levelIndex] = 1;
				}
			} else if (editorState == 5) {
				if (midlet.slotPresent[menuIndex]) {
					midlet.playSound(midlet.gameMusic, 100);
					// Play starts with a fresh path on the slot already in grid; offsetY is
					// recentred on the full screen afterwards.
					editorState = 9;
					tileSize = 15;
					midlet.themeIndex = Math.abs(random.nextInt() % 4) + 1;
					midlet.loadBackground();
					midlet.loadLargeImages();
					allocBuffers();
					resetLevelState();
					offsetY = (getHeight() - rows * tileSize) / 2;
				}
			} else if (editorState == 6) {
				if (!midlet.slotPresent[menuIndex]) {
					return;
				}
				// The first FIRE opens the dialog and the second acts on deleteChoice; choice 0
				// empties both grid and the stored slot, clears its flags and passes a tag to
				// midlet.changeScreen.
				if (!deleteConfirm) {
					deleteConfirm = true;
				} else {
					deleteConfirm = false;
					if (deleteChoice == 0) {
						for (int i = 0; i < 15; i++) {
							for (int j = 0; j < 15; j++) {
								grid[i][j] = tileEmpty;
								midlet.customMaps[menuIndex][i][j] = tileEmpty;
							}
						}
						midlet.slotPresent[menuIndex] = false;
						midlet.level[menuIndex] = 0;
						midlet.changeScreen(midlet, this, "保存标记");
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Movement and commit for all play screens. Input is taken only when no move, teleport, flip,
	 * random resolve, sweep, fall or result is in progress, which also limits the held-key repeat
	 * from drawGameScreen to one move per finished step.
	 */
	public void handleGameKey(int key) {
		if (moveStep == 0 && portalFrames == 0 && !moveStarted && !swapping && !sweeping && !won && !lost
				&& !fallPending && fallFrames == 0 && !randomAnimating) {
			
			switch (key) {
			case Canvas.UP:
				if (canMove(cursorCol, cursorRow - 1, Canvas.UP)) {
					direction = Canvas.UP;
					moveStarted = true;
					keyHeld = true;
					moveOffsetX = 0;
					// Offsets point from the new cell back to the old one for the stretched frame
					// in drawCursor; LEFT and RIGHT also lift the sprite by 4 pixels.
					moveOffsetY = 6;
					
					// Leaving a portal cell on a live path records 10 plus the direction on that
					// portal when it has no direction yet. The entry test breaks out early, so
					// only one portal is marked per move.
					if(pathStarted){
						if(grid[cursorRow][cursorCol]==tileEntryPortal&&entryPortalDir==0){
							entryPortalDir=10+direction;
							break;
						}
						if(grid[cursorRow][cursorCol]==tileExitPortal&&exitPortalDir==0){
							exitPortalDir=10+direction;
						}
					}
				}
				break;
	
			case Canvas.LEFT:
				if (canMove(cursorCol - 1, cursorRow, Canvas.LEFT)) {
					direction = Canvas.LEFT;
					moveStarted = true;
					keyHeld = true;
					moveOffsetX = 6;
					moveOffsetY = -4;
					
					if(pathStarted){
						if(grid[cursorRow][cursorCol]==tileEntryPortal&&entryPortalDir==0){
							entryPortalDir=10+direction;
							break;
						}
						if(grid[cursorRow][cursorCol]==tileExitPortal&&exitPortalDir==0){
							exitPortalDir=10+direction;
						}
					}
				}
				break;
			case Canvas.RIGHT:
				if (canMove(cursorCol + 1, cursorRow, Canvas.RIGHT)) {
					direction = Canvas.RIGHT;
					moveStarted = true;
					keyHeld = true;
					moveOffsetX = -6;
					moveOffsetY = -4;
					
					if(pathStarted){
						if(grid[cursorRow][cursorCol]==tileEntryPortal&&entryPortalDir==0){
							entryPortalDir=10+direction;
							break;
						}
						if(grid[cursorRow][cursorCol]==tileExitPortal&&exitPortalDir==0){
							exitPortalDir=10+direction;
						}
					}
				}
				break;
	
			case Canvas.DOWN:
				if (canMove(cursorCol, cursorRow + 1, Canvas.DOWN)) {
					direction = Canvas.DOWN;
					moveStarted = true;
					keyHeld = true;
					moveOffsetX = 0;
					moveOffsetY = -6;
					
					if(pathStarted){
						if(grid[cursorRow][cursorCol]==tileEntryPortal&&entryPortalDir==0){
							entryPortalDir=10+direction;
							break;
						}
						if(grid[cursorRow][cursorCol]==tileExitPortal&&exitPortalDir==0){
							exitPortalDir=10+direction;
						}
					}
				}
				break;
			case Canvas.FIRE:
				// The first FIRE fixes the start at the cursor cell and swaps in the cursor and
				// shrink sprites used while a path is live, matching tileSize; a missing image is
				// ignored.
				if (!pathStarted) {
					pathStarted = true;
					this.midlet.pathActive = true;
					
					this.midlet.cursorImage = null;
					this.midlet.shrinkImage = null;
	
					try {
						if(tileSize==12){
							this.midlet.cursorImage = Image.createImage("/Image/cursor_b.png");
							this.midlet.shrinkImage = Image.createImage("/Image/shrink_b.png");
						}
						else if(tileSize==15){
							this.midlet.cursorImage = Image.createImage("/Image/cursor.png");
							this.midlet.shrinkImage = Image.createImage("/Image/shrink.png");
						}	
					} catch (IOException e) {
					}
					
					path[0][0] = (byte) cursorCol;
					path[1][0] = (byte) cursorRow;
					break;
				}
				// The second FIRE commits the path. Each element cell on it, A, B or either fixed
				// kind, is copied into swapTiles at its path index and set to tileCleared, so
				// drawGrid draws the cleared floor while drawSwapAnimation draws the flip over it.
				// Other cells on the path stay as they are.
				swapping = true;
				for (int i = 0; i < rows * cols; i++) {
					// The first -1 slot marks the end of the path.
					if (path[0][i] == -1 || path[1][i] == -1) {
						return;
					}
					if (grid[path[1][i]][path[0][i]] == tileElementA || grid[path[1][i]][path[0][i]] == tileElementB
							|| grid[path[1][i]][path[0][i]] == tileFixedA || grid[path[1][i]][path[0][i]] == tileFixedB) {
						swapTiles[i] = grid[path[1][i]][path[0][i]];
						grid[path[1][i]][path[0][i]] = tileCleared;
					}
				}
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Input for the help mode. The topic menu and practice list are plain menus, practice play
	 * goes to handleGameKey, and lessons branch on helpPhase: demos ignore keys, practice checks
	 * the lesson goal before passing keys on, and the text phase advances the script.
	 */
	public void handleHelpKey(int key) {
		
		if(helpState ==0){
			switch (key) {
			case Canvas.UP:
				if(helpState ==0){
					this.helpSelection--;
					
					if(this.helpSelection<0)	this.helpSelection=0;
				}
				break;
				
			case Canvas.DOWN:
				if(helpState ==0){
					this.helpSelection++;
					
					if(this.helpSelection>3)	this.helpSelection=3;
				}
				break;
				
			case Canvas.FIRE:
				advanceMode();
				break;
			default:
				break;
			}
		}
		
		else if(helpState ==4){
			// Paging the practice list works as in mode 1, with map numbers starting at 101.
			if (key == Canvas.LEFT) {
				keyHeld = true;
				direction = key;
				this.midlet.levelIndex--;
				if (this.midlet.levelIndex < 0) {
					this.midlet.levelIndex = 0;
				}
				if(this.midlet.level[this.midlet.levelIndex] ==1){
					this.midlet.mapNumber = this.midlet.levelIndex+101;
					
					loadLevel();
					
					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetY = 64 + (140 - rows * tileSize) / 2;
				}
			} 
			else if (key == Canvas.RIGHT) {
				keyHeld = true;
				direction = key;
				this.midlet.levelIndex++;

				if (this.midlet.levelIndex > this.midlet.level.length - 1) {
					this.midlet.levelIndex = this.midlet.level.length - 1;
				}

				if (this.midlet.level[this.midlet.levelIndex] == 1) {
					this.midlet.mapNumber = this.midlet.levelIndex+101;
					loadLevel();
					
					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetY = 64 + (140 - rows * tileSize) / 2;
				}
			} 
			else if (key == Canvas.FIRE) {
				advanceMode();
			}
		}
		
		else if(helpState ==5){
			handleGameKey(key);
		}
		else if (helpPhase != 1) {
			// Keys are ignored while the text is still scrolling
			if (textScroll != 0 && textScroll != -(texts[textIndex].length() / 8 - 2) * 20) {
				// For a text of 40 characters, five lines of eight, keys count only at scroll 0 or
				// at -(5 - 2) * 20 = -60.
				return;
			}
			if (helpPhase == 2) {
				if (helpState == 1) {
					// Basic lesson, text 3: only arrows count, and the sixth one moves the lesson
					// on to the demo instead of moving the cursor.
					if (textIndex == 3) {
						if (key != Canvas.UP && key != Canvas.DOWN && key != Canvas.LEFT
								&& key != Canvas.RIGHT) {
							return;
						}
						practiceCount++;
						
						if(practiceCount==6){
							practiceCount=0;
							textIndex++;
							textScroll=0;
							if(textIndex>=texts.length)	textIndex=texts.length-1;
							helpPhase = 1;
							playerBlink=0;
							guideBlink=0;
						}
						
						// Text 4 resumes the demo, so the cursor is placed at (4, 4) before its
						// script runs.
						if (textIndex == 4) {
							cursorCol=4;
							cursorRow=4;
							return;
						}
					}
					
					// Text 8 is the practice puzzle: a win moves on to text 9, and a loss reloads
					// the map and replays the demo from step 4.
					if (textIndex == 8) {
						if (won) {
							textIndex++;
							textScroll=0;
							if(textIndex>=texts.length)	textIndex=texts.length-1;
							helpPhase = 1;
							playerBlink=0;
							guideBlink=0;
						} else if (lost) {
							demoStep=4;
							textIndex=4;
							textScroll=0;
							helpPhase = 1;
							playerBlink=0;
							guideBlink=0;
							won=false;
							lost=false;
							
							loadLevel();
							allocBuffers();
							resetLevelState();
							offsetY = (140 - rows * tileSize) / 2;
							
							cursorCol=4;
							cursorRow=4;
							return;
						}
						
						// Reached right after the win above: the map is reloaded for the closing
						// text.
						if (textIndex == 9) {
							won=false;
							lost=false;
							
							loadLevel();
							resetLevelState();
							offsetY = (140 - rows * tileSize) / 2;

							cursorCol = cols / 2;
							cursorRow = rows / 2;
							return;
						}
					}
				}
				
				// View lesson, text 3: keyPressed has already toggled the view on KEY_NUM0, so
				// only the count happens here, and four toggles move on to text 4 in the text
				// phase.
				if (helpState == 2 && textIndex == 3) {
					if(lastKey != Canvas.KEY_NUM0){
						return;
					}
					practiceCount++;
					if(practiceCount==4){
						practiceCount=0;
						textIndex++;
						textScroll=0;
						if(textIndex>=texts.length)	textIndex=texts.length-1;
						helpPhase = 0;
						playerBlink=0;
						guideBlink=0;
					}
					return;
				}
				// Any other practice key plays the map normally.
				handleGameKey(key);
			} else {
				// Third lesson: each key in the text phase picks the next demo map and script from
				// specialStep, maps 105, 106, 107 and then 110, and step 5 wraps to 1.
				if (helpState == 3) {
					if (helpPhase == 0) {
						won = false;
						lost = false;
						textScroll = 0;
						if (specialStep == 1) {
							midlet.mapNumber = 105;
							demoKeys[0] = 5;
							demoKeys[1] = 6;
							demoKeys[2] = 6;
							demoKeys[3] = 5;
							demoKeys[4] = 1;
							demoKeys[5] = 1;
							demoKeys[6] = 1;
							specialStep++;
						} else if (specialStep == 2) {
							midlet.mapNumber = 106;
							demoKeys[0] = 2;
							demoKeys[1] = 6;
							demoKeys[2] = 6;
							demoKeys[3] = 2;
							demoKeys[4] = 2;
							demoKeys[5] = 1;
							demoKeys[6] = 2;
							specialStep++;
						} else if (specialStep == 3) {
							midlet.mapNumber = 107;
							demoKeys[0] = 6;
							demoKeys[1] = 2;
							demoKeys[2] = 8;
							demoKeys[3] = 1;
							demoKeys[4] = 1;
							demoKeys[5] = 1;
							demoKeys[6] = 8;
							specialStep++;
						} else if (specialStep == 4) {
							midlet.mapNumber = 110;
							demoKeys[0] = 8;
							demoKeys[1] = 6;
							demoKeys[2] = 2;
							demoKeys[3] = 1;
							demoKeys[4] = 8;
							demoKeys[5] = 0;
							demoKeys[6] = 0;
							specialStep++;
						} else if (specialStep == 5) {
							specialStep = 1;
						}
					}
					if (specialStep != 1) {
						loadLevel();
						allocBuffers();
						resetLevelState();
						offsetY = (140 - rows * tileSize) / 2;
						helpPhase = 1;
						playerBlink = 0;
						guideBlink = 0;
					} else {
						// At the wrap the map is frozen by setting won, which blocks input and
						// cursor drawing until the next press loads map 105 again.
						won = true;
						helpPhase = 0;
						playerBlink = 0;
						guideBlink = 0;
					}
				}
				// specialStep 2 means the cycle restarted, so the text goes back to its first
				// line.
				if (specialStep == 2) {
					textIndex = 0;
				} else {
					textIndex++;
					textScroll = 0;
					if (textIndex >= texts.length) {
						textIndex = texts.length - 1;
					}
				}
				// Basic lesson: text 2 starts the first demo, and texts 3 and 8 start practice.
				if (helpState == 1) {
					if (textIndex == 2) {
						helpPhase = 1;
						playerBlink = 0;
						guideBlink = 0;
					}
					if (textIndex == 3) {
						helpPhase = 2;
						playerBlink = 0;
						guideBlink = 0;
					}
					if (textIndex == 8) {
						helpPhase = 2;
						playerBlink = 0;
						guideBlink = 0;
					}
					if (textIndex == 8) {
						won = false;
						lost = false;
						// The practice puzzle starts on a fresh map with the same cursor sprites
						// the right soft key restores, since the demo may have left a path or a
						// changed grid.
						midlet.cursorImage = null;
						midlet.shrinkImage = null;
						try {
							midlet.cursorImage = Image.createImage("/Image/cursor2.png");
							midlet.shrinkImage = Image.createImage("/Image/shrink2.png");
						} catch (IOException e) {
						}
						loadLevel();
						resetLevelState();
						offsetY = (140 - rows * tileSize) / 2;
						cursorCol = cols / 2;
						cursorRow = rows / 2;
					}
					if (textIndex == 9) {
						textScroll = 0;
					}
				}
				// View lesson: text 1 starts the demo, text 3 starts practice, and text 4 wraps
				// back to the first line.
				if (helpState == 2) {
					if (textIndex == 1) {
						helpPhase = 1;
						playerBlink = 0;
						guideBlink = 0;
					}
					if (textIndex == 3) {
						playerBlink = 0;
						guideBlink = 0;
						helpPhase = 2;
					}
					if (textIndex == 4) {
						textIndex = 0;
						helpPhase = 0;
						playerBlink = 0;
						guideBlink = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Drops elements one row per round. With fallPending set it scans the interior bottom-up for
	 * A, B and random cells above a tileCleared cell, lifts them into the fall buffers and blanks
	 * their cells; fallFrames then animates them for 4 frames and writes them one row lower. When
	 * a scan finds nothing, the final sweep starts.
	 */
	public void drawFallingTiles(Graphics g) {
		if (fallPending) {
			int count = 0;
			// Scanning bottom-up lets a whole stack fall in one round: with B at row 4 over a
			// cleared row 5 and A at row 3, B is lifted first, its cell becomes tileCleared, and A
			// then qualifies as well.
			for (int row = rows - 2; row > 0; row--) {
				for (int col = cols - 2; col > 0; col--) {
					if ((grid[row][col] == tileElementA || grid[row][col] == tileElementB || grid[row][col] == tileRandom) && grid[row + 1][col] == tileCleared) {
						fallingPos[0][count] = (byte) col;
						fallingPos[1][count] = (byte) row;
						fallingTiles[count] = grid[row][col];
						count++;
						grid[row][col] = tileCleared;
					}
				}
			}
			if (count != 0) {
				fallPending = false;
				fallFrames = 4;
			} else {
				fallPending = false;
				sweeping = true;
				// Nothing left to drop: one more uniform-row sweep runs with finalCheck set, which
				// ends the turn.
				finalCheck = true;
				findUniformRows();
			}
		}
		if (fallFrames > 0) {
			for (int i = 0; i < fallingPos[0].length && (fallingPos[0][i] != 0 && fallingPos[1][i] != 0); i++) {
				if (fallingTiles[i] == tileRandom) {
					// The tile slides (4 - fallFrames) * tileSize / 3 pixels, so 0, 5, 10 and 15
					// at tileSize 15.
					g.setClip(fallingPos[0][i] * tileSize, fallingPos[1][i] * tileSize + (4 - fallFrames) * tileSize / 3, tileSize, tileSize);
					g.drawImage(midlet.tileImage, fallingPos[0][i] * tileSize - 2 * tileSize,
							fallingPos[1][i] * tileSize + (4 - fallFrames) * tileSize / 3, Graphics.TOP | Graphics.LEFT);
				} else {
					int frame = 0;
					// Element sprites sit in column 4 of elementImage for A and column 0 for B.
					if (fallingTiles[i] == tileElementA) {
						frame = 4;
					} else if (fallingTiles[i] == tileElementB) {
						frame = 0;
					}
					g.setClip(fallingPos[0][i] * tileSize, fallingPos[1][i] * tileSize + (4 - fallFrames) * tileSize / 3, tileSize, tileSize);
					g.drawImage(midlet.elementImage, fallingPos[0][i] * tileSize - frame * tileSize,
							fallingPos[1][i] * tileSize + (4 - fallFrames) * tileSize / 3, Graphics.TOP | Graphics.LEFT);
				}
			}
			fallFrames--;
			// Landing writes each tile one row down and clears its record, then sets fallPending
			// for the next round.
			if (fallFrames == 0) {
				fallPending = true;
				for (int i = 0; i < fallingPos[0].length && (fallingPos[0][i] != 0 && fallingPos[1][i] != 0); i++) {
					grid[fallingPos[1][i] + 1][fallingPos[0][i]] = fallingTiles[i];
					fallingPos[0][i] = 0;
					fallingPos[1][i] = 0;
					fallingTiles[i] = 0;
				}
				return;
			}
			return;
		}
	}
	
	/**
	 * Resolves random cells after a flip. For rows with a value in randomRowValue it alternates
	 * two sprite frames on each random cell during frames 0 to 9, writes the value into the cell
	 * on frame 9, holds until frame 15 and then starts the sweep through findUniformRows.
	 */
	public void drawRandomAnimation(Graphics g) {
		if (randomFrame < 10) {
			for (int row = 1; row < rows - 1; row++) {
				if (randomRowValue[row] != 0) {
					for (int col = 1; col < cols - 1; col++) {
						if (grid[row][col] == tileRandom) {
							if (viewMode == 0) {
								g.setClip(col * tileSize - 2, row * tileSize - 2, 19 + randomFrame % 2, 19 + randomFrame % 2);
								g.drawImage(midlet.tileImage, col * tileSize - 2 - randomFrame % 2 * 19,
										row * tileSize - 2 - 2 * tileSize, Graphics.TOP | Graphics.LEFT);
							} else if (viewMode == 1) {
								g.setClip(col * tileSize - 3, row * tileSize - 3, 17, 17);
								g.drawImage(midlet.tileImage, col * tileSize - 3 - randomFrame % 2 * 17,
										row * tileSize - 3 - 2 * tileSize, Graphics.TOP | Graphics.LEFT);
							}
							if (randomFrame == 9) {
								grid[row][col] = randomRowValue[row];
							}
						}
					}
				}
			}
		}
		randomFrame++;
		if (randomFrame == 15) {
			randomFrame = 0;
			randomAnimating = false;
			sweeping = true;
			findUniformRows();
		}
	}
	
	/**
	 * Level and slot list with a map preview and a strip of numbers. A held arrow repeats the
	 * paging step every third frame; the list then draws the preview or a lock, then the number
	 * strip outward from the current index.
	 */
	public void drawLevelSelect(Graphics g) {
		if (keyHeld && repeatCounter == 0) {
			// Precedence makes this mode 1, or mode 2 on the practice list.
			if (midlet.mode == 2 && helpState == 4 || midlet.mode == 1) {
				if (direction == Canvas.LEFT) {
					midlet.levelIndex--;
					if (midlet.levelIndex < 0) {
						midlet.levelIndex = 0;
					}
					if (midlet.level[midlet.levelIndex] == 1) {
						if (midlet.mode == 1) {
							midlet.mapNumber = midlet.levelIndex + 1;
						} else if (midlet.mode == 2) {
							midlet.mapNumber = midlet.levelIndex + 101;
						}
						loadLevel();
						offsetX = (getWidth() - cols * tileSize) / 2;
						offsetY = 64 + (140 - rows * tileSize) / 2;
					}
				} else if (direction == Canvas.RIGHT) {
					midlet.levelIndex++;
					if (midlet.levelIndex > midlet.level.length - 1) {
						midlet.levelIndex = midlet.level.length - 1;
					}
					if (midlet.level[midlet.levelIndex] == 1) {
						if (midlet.mode == 1) {
							midlet.mapNumber = midlet.levelIndex + 1;
						} else if (midlet.mode == 2) {
							midlet.mapNumber = midlet.levelIndex + 101;
						}
						loadLevel();
						offsetX = (getWidth() - cols * tileSize) / 2;
						offsetY = 64 + (140 - rows * tileSize) / 2;
					}
				}
			} else if (midlet.mode == 4) {
				System.out.println("0000000000000000");
				switch (direction) {
				case Canvas.LEFT:
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 0;
					}
					if (midlet.slotPresent[menuIndex]) {
						int len1 = 0, len2 = 0;
						for (int i = 0; i < 15; i++) {
							for (int j = 0; j < 15; j++) {
								grid[i][j] = midlet.customMaps[menuIndex][i][j];
								if (grid[i][j] == tileRandom) {
									hasRandomTiles = true;
								}
								if (grid[i][j] == tileEmpty && len2 == 0) {
									len2 = j;
								}
							}
							if (grid[i][0] == tileEmpty && len1 == 0) {
								len1 = i;
							}
						}
						if (len1 == 0) {
							len1 = 15;
						}
						if (len2 == 0 || len2 == 1) {
							len2 = 15;
						}
						rows = len1;
						cols = len2;
						offsetX = (getWidth() - cols * tileSize) / 2;
						if (rows >= 10) {
							offsetY = 64 - (rows - 10) * tileSize / 2 + (140 - rows * tileSize) / 2;
						} else {
							offsetY = 64 + (140 - rows * tileSize) / 2;
						}
					}
					midlet.levelIndex = menuIndex;
					break;
				case Canvas.RIGHT:
					menuIndex++;
					if (menuIndex > 9) {
						menuIndex = 9;
					}
					if (midlet.slotPresent[menuIndex]) {
						int len1 = 0, len2 = 0;
						for (int i = 0; i < 15; i++) {
							for (int j = 0; j < 15; j++) {
								grid[i][j] = midlet.customMaps[menuIndex][i][j];
								if (grid[i][j] == tileRandom) {
									hasRandomTiles = true;
								}
								if (grid[i][j] == tileEmpty && len2 == 0) {
									len2 = j;
								}
							}
							if (grid[i][0] == tileEmpty && len1 == 0) {
								len1 = i;
							}
						}
						if (len1 == 0) {
							len1 = 15;
						}
						if (len2 == 0 || len2 == 1) {
							len2 = 15;
						}
						rows = len1;
						cols = len2;
						offsetX = (getWidth() - cols * tileSize) / 2;
						if (rows >= 10) {
							offsetY = 64 - (rows - 10) * tileSize / 2 + (140 - rows * tileSize) / 2;
						} else {
							offsetY = 64 + (140 - rows * tileSize) / 2;
						}
					}
					midlet.levelIndex = menuIndex;
					break;
				default:
					break;
				}
			}
		}
		if (midlet.level[midlet.levelIndex] == 1) {
			// The side arrows hug the preview: 88 is the screen center, so each sits just outside
			// half the map width.
			g.setClip(88 - cols * tileSize / 2 - 15, 125, 13, 10);
			g.drawImage(midlet.sideArrowImage, 88 - cols * tileSize / 2 - 15, 125, Graphics.TOP | Graphics.LEFT);
			g.setClip(88 + cols * tileSize / 2 + 2, 125, 13, 10);
			g.drawImage(midlet.sideArrowImage, 88 + cols * tileSize / 2 + 2 - 13, 125, Graphics.TOP | Graphics.LEFT);
			g.translate(offsetX, offsetY);
			drawGrid(g);
			g.translate(-offsetX, -offsetY);
		} else {
			// Locked entry: fixed arrows and the lock image instead of the preview.
			g.setClip(56, 125, 13, 10);
			g.drawImage(midlet.sideArrowImage, 56, 125, Graphics.TOP | Graphics.LEFT);
			g.setClip(107, 125, 13, 10);
			g.drawImage(midlet.sideArrowImage, 94, 125, Graphics.TOP | Graphics.LEFT);
			g.setClip(72, 99, 33, 51);
			g.drawImage(midlet.lockImage, 88, 99, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, 176, 204);
		g.drawImage(midlet.levelBarImage, 88, 40, Graphics.TOP | Graphics.HCENTER);
		
		// Level numbers to the right of the current one, then to the left
		int right = 0;
		int left = 0;
		// Numbers from the current index rightwards. Each takes 11 pixels per digit plus a 2 pixel
		// gap, and digits past x 153 are not drawn while the width count goes on.
		for (int index = midlet.levelIndex; index < midlet.level.length; index++) {
			int digits;
			// The number shown is index + 1, so indices below 9 need one digit, below 99 two, and
			// 99 gives the three-digit 100.
			if (index < 9) {
				digits = 1;
			} else if (index < 99) {
				digits = 2;
			} else {
				digits = 3;
			}
			int number = index + 1;
			int power;
			// Finds the first power of ten above the number; a tenth of it is the place of the
			// leading digit. For 12 the loop stops at 100 and the digits come out as 1 and 2.
			for (power = 10; number - power >= 0; power *= 10) {}
			int divisor = power / 10;
			int pos = 0;
			while (divisor >= 1) {
				int digit = number / divisor;
				number %= divisor;
				divisor /= 10;
				if (index == midlet.levelIndex) {
					// digitsImage holds glyphs 10 pixels apart, so digit d sits d * 10 pixels in.
					// The current number shows the strip's top row at y 46; the others shift the
					// strip up 10 pixels to show its second row.
					g.setClip(right + 80 + pos * 11, 46, 10, 10);
					g.drawImage(midlet.digitsImage, right + 80 + pos * 11 - digit * 10, 46, Graphics.TOP | Graphics.LEFT);
				} else {
					if (right + 80 + pos * 11 > 153) {
						break;
					}
					g.setClip(right + 80 + pos * 11, 46, 10, 10);
					g.drawImage(midlet.digitsImage, right + 80 + pos * 11 - digit * 10, 36, Graphics.TOP | Graphics.LEFT);
				}
				pos++;
			}
			// Mode 1 clear mark: a level whose group index / 10 is below the low four bits of
			// gateBits and whose passedFlags entry is set, or any index below ((gateBits - 1) &
			// 0xf) * 10, as binary minus binds tighter than &. With a low nibble of 3, indices
			// below 20 are marked, and 20 to 29 when their flag is set.
			if (right + 80 <= 153 && (midlet.mode == 1 && (midlet.passedFlags[index % 10] && index / 10 < (midlet.gateBits & 0xf)
					|| index < (midlet.gateBits - 1 & 0xf) * 10))) {
				g.setClip(81 + right, 28, 9, 8);
				g.drawImage(midlet.clearMarkImage, 81 + right, 28, Graphics.TOP | Graphics.LEFT);
			}
			for (int k = 0; k < digits; k++) {
				right += 11;
			}
			right += 2;
		}
		if (midlet.levelIndex > 0) {
			// Numbers to the left, walked back from the current index; left moves before each
			// number is drawn, and digits that would start left of x 15 are skipped.
			for (int index = midlet.levelIndex - 1; index >= 0; index--) {
				int digits;
				if (index < 9) {
					digits = 1;
				} else if (index < 99) {
					digits = 2;
				} else {
					digits = 3;
				}
				int number = index + 1;
				int power;
				for (power = 10; number - power >= 0; power *= 10) {}
				int divisor = power / 10;
				for (int k = 0; k < digits; k++) {
					left -= 11;
				}
				left -= 2;
				int pos = 0;
				while (divisor >= 1) {
					int digit = number / divisor;
					number %= divisor;
					divisor /= 10;
					if (left + 80 + pos * 11 >= 15) {
						g.setClip(left + 80 + pos * 11, 46, 10, 10);
						g.drawImage(midlet.digitsImage, left + 80 + pos * 11 - digit * 10, 36, Graphics.TOP | Graphics.LEFT);
					}
					pos++;
				}
				if (left + 80 >= 15 && (midlet.mode == 1 && (midlet.passedFlags[index % 10] && index / 10 < (midlet.gateBits & 0xf)
						|| index < (midlet.gateBits - 1 & 0xf) * 10))) {
					g.setClip(81 + left, 28, 9, 8);
					g.drawImage(midlet.clearMarkImage, 81 + left, 28, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// left drops by 13 per one-digit number, so -52 means four earlier levels. These fills
		// paint over parts of the strip at its left and right ends, chosen by left alone.
		if (left <= -52) {
			g.setColor(16308456);
			g.fillRect(0, 45, 40, 40);
		}
		if (left >= -2205 && left <= -117) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(16308456);
			g.fillRect(152, 45, 10, 12);
		}
		if (left == -78 || left == -52) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(16308456);
			g.fillRect(145, 45, 10, 12);
		}
	}
	
	/**
	 * Draws the cursor and advances its animations. A pending move starts a three-frame countdown,
	 * a move onto a portal is followed by a five-frame teleport, and an idle cursor pulses. Path
	 * points are pushed when the cursor changes cell and popped when a step-back settles, which
	 * keeps path and cursor in step.
	 */
	public void drawCursor(Graphics g) {
		if (moveStarted) {
			moveStarted = false;
			moveStep = 3;
			moving = true;
		}
		// Teleport frames count 4 down to 0: 4 and 1 draw the full shrink sprite, 3 and 2 its
		// smaller second frame, and 0 the normal cursor. The jump to the other portal happens on
		// 3, so the cursor shrinks at one portal and grows at the other.
		if (portalMove && portalFrames > 0) {
			portalFrames--;
			if (portalFrames != 4 && portalFrames != 1) {
				if (portalFrames != 3 && portalFrames != 2) {
					if (portalFrames == 0) {
						portalMove = false;
						if (viewMode == 0) {
							g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 19, 19);
							g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
						} else if (viewMode == 1) {
							g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 16, 16);
							g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
						}
						// Leaving a portal that was entered on this path steps back along it
						if (pathStarted && (entryPortalDir > 0 && entryPortalDir < 10 && cursorCol == entryPortalCol && cursorRow == entryPortalRow
								|| exitPortalDir > 0 && exitPortalDir < 10 && cursorCol == exitPortalCol && cursorRow == exitPortalRow)) {
							// This fires after a return through the pair: the cursor lands on the
							// portal the path first entered, the one with a direction from 1 to 9,
							// and the automatic step goes to path[pathLength - 1], the cell before
							// it, popping the first point past the other portal.
							moveStarted = true;
							stepBack = true;
							// Pick the direction that points from the cursor back to the previous
							// path point. The offsets match the ones handleGameKey uses for the
							// same direction, so the automatic step looks like a normal move.
							if (cursorCol == path[0][pathLength - 1] && cursorRow > path[1][pathLength - 1]) {
								direction = Canvas.UP;
								moveOffsetX = 0;
								moveOffsetY = 6;
							}
							if (cursorCol == path[0][pathLength - 1] && cursorRow < path[1][pathLength - 1]) {
								direction = Canvas.DOWN;
								moveOffsetX = 0;
								moveOffsetY = -6;
							}
							if (cursorCol > path[0][pathLength - 1] && cursorRow == path[1][pathLength - 1]) {
								direction = Canvas.LEFT;
								moveOffsetX = 6;
								moveOffsetY = -4;
							}
							if (cursorCol < path[0][pathLength - 1] && cursorRow == path[1][pathLength - 1]) {
								direction = Canvas.RIGHT;
								moveOffsetX = -6;
								moveOffsetY = -4;
							}
						}
					}
				} else if (viewMode == 0) {
					g.setClip(cursorCol * tileSize + 3, cursorRow * tileSize + 3, 9, 9);
					g.drawImage(midlet.shrinkImage, cursorCol * tileSize + 3 - 13, cursorRow * tileSize + 3, Graphics.TOP | Graphics.LEFT);
				} else if (viewMode == 1) {
					g.setClip(cursorCol * tileSize + 3, cursorRow * tileSize + 3, 8, 8);
					g.drawImage(midlet.shrinkImage, cursorCol * tileSize + 3 - 11, cursorRow * tileSize + 3, Graphics.TOP | Graphics.LEFT);
				}
			} else if (viewMode == 0) {
				g.setClip(cursorCol * tileSize + 1, cursorRow * tileSize + 1, 13, 13);
				g.drawImage(midlet.shrinkImage, cursorCol * tileSize + 1, cursorRow * tileSize + 1, Graphics.TOP | Graphics.LEFT);
			} else if (viewMode == 1) {
				g.setClip(cursorCol * tileSize + 2, cursorRow * tileSize + 2, 11, 11);
				g.drawImage(midlet.shrinkImage, cursorCol * tileSize + 2, cursorRow * tileSize + 2, Graphics.TOP | Graphics.LEFT);
			}
			// Jump to the other portal. A forward crossing stores the direction on the portal just
			// entered; a return does not, so the step-back test above still finds the original
			// one.
			if (portalFrames == 3) {
				if (cursorCol == entryPortalCol && cursorRow == entryPortalRow) {
					cursorCol = exitPortalCol;
					cursorRow = exitPortalRow;
					if (!portalReturn && pathStarted) {
						entryPortalDir = direction;
					}
				} else if (cursorCol == exitPortalCol && cursorRow == exitPortalRow) {
					cursorCol = entryPortalCol;
					cursorRow = entryPortalRow;
					if (!portalReturn && pathStarted) {
						exitPortalDir = direction;
					}
				}
			}
		} else if (moving) {
			// Move countdown: at 2 the cursor steps one cell and, on a live path, pushes it or
			// notes portalIndex when the target is a portal; at 1 the stretched frame is drawn
			// between the cells; at 0 the move settles.
			moveStep--;
			if (moveStep >= 2) {
				if (viewMode == 0) {
					g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 19, 19);
					g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
				} else if (viewMode == 1) {
					g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 16, 16);
					g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
				}
				switch (direction) {
				case Canvas.UP:
					cursorRow--;
					break;
				case Canvas.LEFT:
					cursorCol--;
					break;
				case Canvas.RIGHT:
					cursorCol++;
					break;
				case Canvas.DOWN:
					cursorRow++;
					break;
				default:
					break;
				}
				if (!stepBack && pathStarted) {
					if (!portalMove) {
						pathLength++;
						path[0][pathLength] = (byte) cursorCol;
						path[1][pathLength] = (byte) cursorRow;
					} else if (!portalReturn) {
						// Portal cells are not pushed; portalIndex keeps the index of the last
						// point before the jump.
						portalIndex = pathLength;
					}
				}
			} else if (moveStep > 0) {
				// The stretched horizontal frames sit 38 pixels (large) or 32 (small) into
				// cursorImage, the vertical ones 19 or 16.
				if (direction != Canvas.UP && direction != Canvas.DOWN) {
					if (direction == Canvas.LEFT || direction == Canvas.RIGHT) {
						if (viewMode == 0) {
							g.setClip(cursorCol * tileSize + moveOffsetX - 4, cursorRow * tileSize + moveOffsetY - 4, 23, 23);
							g.drawImage(midlet.cursorImage, cursorCol * tileSize + moveOffsetX - 4 - 38,
									cursorRow * tileSize + moveOffsetY - 4, Graphics.TOP | Graphics.LEFT);
						} else if (viewMode == 1) {
							g.setClip(cursorCol * tileSize + moveOffsetX - 4, cursorRow * tileSize + moveOffsetY - 4, 20, 20);
							g.drawImage(midlet.cursorImage, cursorCol * tileSize + moveOffsetX - 4 - 32,
									cursorRow * tileSize + moveOffsetY - 4, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else if (viewMode == 0) {
					g.setClip(cursorCol * tileSize + moveOffsetX - 2, cursorRow * tileSize + moveOffsetY - 2, 19, 19);
					g.drawImage(midlet.cursorImage, cursorCol * tileSize + moveOffsetX - 2 - 19,
							cursorRow * tileSize + moveOffsetY - 2, Graphics.TOP | Graphics.LEFT);
				} else if (viewMode == 1) {
					g.setClip(cursorCol * tileSize + moveOffsetX - 2, cursorRow * tileSize + moveOffsetY - 4, 16, 16);
					g.drawImage(midlet.cursorImage, cursorCol * tileSize + moveOffsetX - 2 - 16,
							cursorRow * tileSize + moveOffsetY - 4, Graphics.TOP | Graphics.LEFT);
				}
			} else if (moveStep == 0) {
				moving = false;
				if (viewMode == 0) {
					g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 19, 19);
					g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
				} else if (viewMode == 1) {
					g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 16, 16);
					g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
				}
				// A move onto a portal hands over to the five-frame teleport.
				if (portalMove) {
					portalFrames = 5;
				}
				// The retreat pops the point the cursor has just left; canMove allowed it because
				// the target was path[pathLength - 1].
				if (stepBack && pathStarted) {
					path[0][pathLength] = -1;
					path[1][pathLength] = -1;
					pathLength--;
					stepBack = false;
				}
				// After the step-back that ends a return through the portals, both portal
				// directions and portalIndex are reset, so the crossing can be made again.
				if (portalReturn && !portalMove && pathStarted) {
					portalReturn = false;
					entryPortalDir = 0;
					exitPortalDir = 0;
					portalIndex = -1;
				}
			}
		} else if (viewMode == 0) {
			// Idle: the normal sprite, except on blink counts 2 and 3, when the larger frame 61
			// pixels (or 52 in the small view) into cursorImage is drawn.
			if (blinkCounter != 2 && blinkCounter != 3 && blinkEnabled || !blinkEnabled) {
				g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 19, 19);
				g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
			}
			if ((blinkCounter == 2 || blinkCounter == 3) && blinkEnabled) {
				g.setClip(cursorCol * tileSize - 4, cursorRow * tileSize - 8, 23, 23);
				g.drawImage(midlet.cursorImage, cursorCol * tileSize - 4 - 61, cursorRow * tileSize - 8, Graphics.TOP | Graphics.LEFT);
			}
		} else if (viewMode == 1) {
			if (blinkCounter != 2 && blinkCounter != 3 && blinkEnabled || !blinkEnabled) {
				g.setClip(cursorCol * tileSize - 2, cursorRow * tileSize - 4, 16, 16);
				g.drawImage(midlet.cursorImage, cursorCol * tileSize - 2, cursorRow * tileSize - 4, Graphics.TOP | Graphics.LEFT);
			}
			if ((blinkCounter == 2 || blinkCounter == 3) && blinkEnabled) {
				g.setClip(cursorCol * tileSize - 4, cursorRow * tileSize - 8, 20, 20);
				g.drawImage(midlet.cursorImage, cursorCol * tileSize - 4 - 52, cursorRow * tileSize - 8, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Sweeps the rows marked in clearedRows with a right-to-left wave, then hands over to the fall
	 * phase or, on the final check, decides the turn. Its first frame moves the row's elements
	 * into sweptTiles and sets their cells to tileCleared.
	 */
	public void drawSweep(Graphics g) {
		for (int row = 0; row < rows; row++) {
			if (clearedRows[row] != 0) {
				for (int col = 1; col < cols - 1; col++) {
					if (grid[row][col] == tileElementA || grid[row][col] == tileElementB || grid[row][col] == tileFixedA || grid[row][col] == tileFixedB) {
						sweptTiles[row][col] = grid[row][col];
						grid[row][col] = tileCleared;
					}
					// Each cell runs frames 0 to 4 of the disappear animation, starting when
					// sweepFrame reaches cols - 2 - col. With 10 columns, column 8 starts at
					// sweepFrame 0 and column 1 at 7, finishing at 11; the sweep stops at cols + 3
					// = 13.
					int frame = col - cols + 2 + sweepFrame;
					int line = 0;
					// Sprite row: 1 for A and fixed A, 2 for B and fixed B, 0 for anything else.
					if (sweptTiles[row][col] != tileElementA && sweptTiles[row][col] != tileFixedA) {
						if (sweptTiles[row][col] == tileElementB || sweptTiles[row][col] == tileFixedB) {
							line = 2;
						}
					} else {
						line = 1;
					}
					if (frame >= 0 && frame < 5) {
						g.setClip(col * tileSize, row * tileSize, tileSize, tileSize);
						g.drawImage(midlet.elementImage, col * tileSize - 4 * tileSize + frame * tileSize,
								row * tileSize - line * tileSize, Graphics.TOP | Graphics.LEFT);
						if (viewMode == 0) {
							g.setClip(col * tileSize - 3, row * tileSize - 3, 22, 21);
							g.drawImage(midlet.disappearImage, col * tileSize - frame * 22 - 3, row * tileSize - 3, Graphics.TOP | Graphics.LEFT);
						} else if (viewMode == 1) {
							g.setClip(col * tileSize - 2, row * tileSize - 2, 17, 16);
							g.drawImage(midlet.disappearImage, col * tileSize - frame * 17 - 2, row * tileSize - 2, Graphics.TOP | Graphics.LEFT);
						}
					} else if (frame < 0) {
						// Cells the wave has not reached yet keep drawing their element.
						g.setClip(col * tileSize, row * tileSize, tileSize, tileSize);
						g.drawImage(midlet.elementImage, col * tileSize - 4 * tileSize, row * tileSize - line * tileSize,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		sweepFrame++;
		if (sweepFrame == cols + 3) {
			sweepFrame = 0;
			sweeping = false;
			// Not the final pass: the fall phase starts and the row marks are cleared.
			if (!finalCheck) {
				fallPending = true;
				for (int row = 0; row < rows; row++) {
					if (clearedRows[row] == tileFixedA || clearedRows[row] == tileFixedB) {
						for (int col = 0; col < cols; col++) {
							if (sweptTiles[row][col] == tileFixedA || sweptTiles[row][col] == tileFixedB) {
								sweptTiles[row][col] = tileCleared;
							}
						}
					}
					clearedRows[row] = 0;
				}
				return;
			}
			finalCheck = false;
			System.out.println("lost == " + lost);
			// Win check: any interior cell that is not tileCleared loses; reaching the last
			// interior row with none wins, and mode 1 records the level in passedFlags by its
			// place in the group.
			for (int row = 1; row < rows - 1; row++) {
				for (int col = 1; col < cols - 1; col++) {
					if (grid[row][col] != tileCleared) {
						lost = true;
						midlet.playSound(midlet.loseSound, 1);
						System.out.println("lost-----------");
						break;
					}
				}
				if (lost) {
					break;
				}
				if (row == rows - 2) {
					won = true;
					midlet.playSound(midlet.winSound, 1);
					if (midlet.mode == 1) {
						midlet.passedFlags[midlet.levelIndex % 10] = true;
					}
					System.out.println("win-----------");
				}
			}
			// Mode 3 adds one minute per interior row that still has an uncleared cell, whether
			// the map was won or lost; two such rows add 120000 ms.
			if (midlet.mode == 3 && midlet.levelIndex < midlet.level.length) {
				int failedRows = 0;
				for (int row = 1; row < rows - 1; row++) {
					for (int col = 1; col < cols - 1; col++) {
						if (grid[row][col] != tileCleared) {
							failedRows++;
							break;
						}
					}
				}
				if (failedRows != 0) {
					System.out.println("YOU would be pub---");
				}
				System.out.println("tmp == " + failedRows);
				penaltyTime += failedRows * 60000;
				penaltyCount = failedRows;
				return;
			}
			return;
		}
	}
	
	/**
	 * Draws path arrows from pathImage: the start cell shows an arrow toward the second point, or
	 * a start marker when there is none, and each later point picks a straight or corner piece
	 * from its two neighbours. Around a portal jump a neighbour is replaced by the portal cell for
	 * the pass and restored at its end.
	 */
	public void drawPathArrows(Graphics g) {
		for (int i = 0; i < path[0].length; i++) {
			byte savedCol = -1;
			byte savedRow = -1;
			// Around a portal the neighbouring path point is drawn as the portal cell
			if (portalIndex == i) {
				// At the last point before the jump the next point becomes the portal whose
				// direction is 1 to 9, the one entered, so the arrow points into it.
				savedCol = path[0][i + 1];
				savedRow = path[1][i + 1];
				if (entryPortalDir > 0 && entryPortalDir < 10) {
					path[0][i + 1] = (byte) entryPortalCol;
					path[1][i + 1] = (byte) entryPortalRow;
				} else if (exitPortalDir > 0 && exitPortalDir < 10) {
					path[0][i + 1] = (byte) exitPortalCol;
					path[1][i + 1] = (byte) exitPortalRow;
				}
			} else if (portalIndex + 1 == i && i > 0) {
				// At the first point after the jump the previous point becomes the portal with a
				// direction above 10, the one the path left.
				savedCol = path[0][i - 1];
				savedRow = path[1][i - 1];
				if (entryPortalDir > 10) {
					path[0][i - 1] = (byte) entryPortalCol;
					path[1][i - 1] = (byte) entryPortalRow;
				} else if (exitPortalDir > 10) {
					path[0][i - 1] = (byte) exitPortalCol;
					path[1][i - 1] = (byte) exitPortalRow;
				}
			}
			if (i == 0) {
				if (path[0][i + 1] != -1 && path[0][i + 1] != -1) {
					if (path[0][i] == path[0][i + 1] && path[1][i] > path[1][i + 1]) {
						g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
						g.drawImage(midlet.pathImage, path[0][i] * tileSize - 2 * tileSize, path[1][i] * tileSize, Graphics.TOP | Graphics.LEFT);
					}
					if (path[0][i] == path[0][i + 1] && path[1][i] < path[1][i + 1]) {
						g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
						g.drawImage(midlet.pathImage, path[0][i] * tileSize, path[1][i] * tileSize, Graphics.TOP | Graphics.LEFT);
					}
					if (path[0][i] > path[0][i + 1] && path[1][i] == path[1][i + 1]) {
						g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
						g.drawImage(midlet.pathImage, path[0][i] * tileSize - tileSize, path[1][i] * tileSize, Graphics.TOP | Graphics.LEFT);
					}
					if (path[0][i] < path[0][i + 1] && path[1][i] == path[1][i + 1]) {
						g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
						g.drawImage(midlet.pathImage, path[0][i] * tileSize - 3 * tileSize, path[1][i] * tileSize, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					// Start marker: the sheet cell two columns and two rows in, drawn with a
					// one-pixel margin.
					g.setClip(path[0][i] * tileSize - 1, path[1][i] * tileSize - 1, 17, 17);
					g.drawImage(midlet.pathImage, path[0][i] * tileSize - 1 - 2 * tileSize, path[1][i] * tileSize - 1 - 2 * tileSize,
							Graphics.TOP | Graphics.LEFT);
				}
			} else if (i > 0 && i + 1 < path[0].length) {
				// Each pattern needs one coordinate equal to the next point's, so a point whose
				// next slot is -1 matches none; the cursor's own cell and the unused slots draw
				// nothing.
				if (path[0][i - 1] < path[0][i] && path[1][i - 1] == path[1][i] && path[0][i] == path[0][i + 1]
						&& path[1][i] < path[1][i + 1] || path[0][i - 1] == path[0][i] && path[1][i - 1] > path[1][i]
						&& path[0][i] > path[0][i + 1] && path[1][i] == path[1][i + 1]) {
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.pathImage, path[0][i] * tileSize - 2 * tileSize, path[1][i] * tileSize - tileSize, Graphics.TOP | Graphics.LEFT);
				}
				if (path[0][i - 1] == path[0][i] && path[1][i - 1] > path[1][i] && path[0][i] < path[0][i + 1]
						&& path[1][i] == path[1][i + 1] || path[0][i - 1] > path[0][i] && path[1][i - 1] == path[1][i]
						&& path[0][i] == path[0][i + 1] && path[1][i] < path[1][i + 1]) {
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.pathImage, path[0][i] * tileSize - tileSize, path[1][i] * tileSize - tileSize, Graphics.TOP | Graphics.LEFT);
				}
				if (path[0][i - 1] == path[0][i] && path[1][i - 1] < path[1][i] && path[0][i] < path[0][i + 1]
						&& path[1][i] == path[1][i + 1] || path[0][i - 1] > path[0][i] && path[1][i - 1] == path[1][i]
						&& path[0][i] == path[0][i + 1] && path[1][i] > path[1][i + 1]) {
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.pathImage, path[0][i] * tileSize, path[1][i] * tileSize - tileSize, Graphics.TOP | Graphics.LEFT);
				}
				if (path[0][i - 1] == path[0][i] && path[1][i - 1] < path[1][i] && path[0][i] > path[0][i + 1]
						&& path[1][i] == path[1][i + 1] || path[0][i - 1] < path[0][i] && path[1][i - 1] == path[1][i]
						&& path[0][i] == path[0][i + 1] && path[1][i] > path[1][i + 1]) {
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.pathImage, path[0][i] * tileSize - 3 * tileSize, path[1][i] * tileSize - tileSize, Graphics.TOP | Graphics.LEFT);
				}
				if (path[0][i - 1] == path[0][i] && path[1][i - 1] < path[1][i] && path[0][i] == path[0][i + 1]
						&& path[1][i] < path[1][i + 1] || path[0][i - 1] == path[0][i] && path[1][i - 1] > path[1][i]
						&& path[0][i] == path[0][i + 1] && path[1][i] > path[1][i + 1]) {
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.pathImage, path[0][i] * tileSize, path[1][i] * tileSize - 2 * tileSize, Graphics.TOP | Graphics.LEFT);
				}
				if (path[0][i - 1] < path[0][i] && path[1][i - 1] == path[1][i] && path[0][i] < path[0][i + 1]
						&& path[1][i] == path[1][i + 1] || path[0][i - 1] > path[0][i] && path[1][i - 1] == path[1][i]
						&& path[0][i] > path[0][i + 1] && path[1][i] == path[1][i + 1]) {
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.pathImage, path[0][i] * tileSize - tileSize, path[1][i] * tileSize - 2 * tileSize, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (portalIndex == i) {
				path[0][i + 1] = savedCol;
				path[1][i + 1] = savedRow;
			} else if (portalIndex + 1 == i && i > 0) {
				path[0][i - 1] = savedCol;
				path[1][i - 1] = savedRow;
			}
		}
	}
	
	/**
	 * Flips the path's elements over five frames. Each saved code slides through the five columns
	 * of elementImage: A moves from column 4 to 0 and B from 0 to 4, ending on the other kind's
	 * sprite, with the fixed kinds three rows down. On frame 5 the flipped codes go back into
	 * grid, then random rows or the sweep start.
	 */
	public void drawSwapAnimation(Graphics g) {
		for (int i = 0; i < rows * cols; i++) {
			if (swapTiles[i] != 0) {
				switch (swapTiles[i]) {
				case tileElementA:
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, path[0][i] * tileSize - 4 * tileSize + swapFrame * tileSize, path[1][i] * tileSize,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;
				case tileElementB:
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, path[0][i] * tileSize - swapFrame * tileSize, path[1][i] * tileSize,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;
				case tileFixedA:
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, path[0][i] * tileSize - 4 * tileSize + swapFrame * tileSize,
							path[1][i] * tileSize - 3 * tileSize, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;
				case tileFixedB:
					g.setClip(path[0][i] * tileSize, path[1][i] * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, path[0][i] * tileSize - swapFrame * tileSize, path[1][i] * tileSize - 3 * tileSize,
							Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;
				default:
					break;
				}
			}
		}
		swapFrame++;
		if (swapFrame == 5) {
			swapping = false;
			swapFrame = 0;
			// A and B swap, and fixed A and fixed B swap.
			for (int i = 0; i < rows * cols; i++) {
				if (swapTiles[i] != 0) {
					if (swapTiles[i] == tileElementA) {
						grid[path[1][i]][path[0][i]] = tileElementB;
					} else if (swapTiles[i] == tileElementB) {
						grid[path[1][i]][path[0][i]] = tileElementA;
					} else if (swapTiles[i] == tileFixedA) {
						grid[path[1][i]][path[0][i]] = tileFixedB;
					} else if (swapTiles[i] == tileFixedB) {
						grid[path[1][i]][path[0][i]] = tileFixedA;
					}
				}
			}
			if (hasRandomTiles) {
				// Rows whose elements all match turn their random cells into that element
				for (int row = 1; row < rows - 1; row++) {
					// A row qualifies when all its A and B cells agree and at least one lies
					// before the last interior column; fixed, cleared and random cells neither set
					// nor break the match.
					byte value = 0;
					for (int col = 1; col < cols - 1; col++) {
						if (value == 0) {
							if (grid[row][col] == tileElementA || grid[row][col] == tileElementB) {
								value = grid[row][col];
							}
						} else {
							if ((grid[row][col] == tileElementA || grid[row][col] == tileElementB) && grid[row][col] != value) {
								break;
							}
							if (col == cols - 2) {
								randomRowValue[row] = value;
								randomAnimating = true;
							}
						}
					}
				}
				// Without any such row the sweep starts at once.
				if (!randomAnimating) {
					sweeping = true;
					findUniformRows();
				}
				return;
			}
			sweeping = true;
			findUniformRows();
			return;
		}
	}
	
	/**
	 * Overrides the canvas height with a fixed 208, which every layout in this class assumes.
	 */
	public int getHeight() {
		return 208;
	}

	/**
	 * Reads /Data/dataN.txt for midlet.mapNumber into grid, one character per cell and one line
	 * per row, noting portals and random cells. A missing file leaves data null, the read throws
	 * into the second catch, and rows becomes 1 with cols unchanged.
	 */
	public void loadLevel() {
		
		hasRandomTiles = false;
		
		InputStream data = null;
		
		try {
			data = getClass().getResourceAsStream(
					"/Data/data" + Integer.toString(midlet.mapNumber)
							+ ".txt");
		} catch (Exception ee) {
			System.out.println("No data");
		}
		
		int row = 0;
		int max = 0;
		
		try {
			int ch;
			
			while ((ch = data.read()) != -1) {
				switch (ch) {
				case '\n':
					row++;
					// cols is one less than the characters on the line; the last one, such as the
					// '\r' of a CRLF line end, is stored as tileEmpty just past the map.
					cols = max-1;
					max = 0;
					continue;
				// Digit 0 becomes tileCleared, the code the win check requires of every interior
				// cell.
				case '0':
					grid[row][max++] = tileCleared;
					continue;
				case '1':
					grid[row][max++] = tileWall;
					continue;
				case '2':
					grid[row][max++] = tileBlock;
					continue;
				case '3':
					grid[row][max++] = tileEntryPortal;
					// max has already advanced, so max - 1 is this cell's column.
					entryPortalCol = max-1;
					entryPortalRow = row;
					continue;
				case '4':
					grid[row][max++] = tileExitPortal;
					exitPortalCol = max-1;
					exitPortalRow = row;
					continue;
				case '5':
					grid[row][max++] = tileElementA;
					continue;
				case '6':
					grid[row][max++] = tileElementB;
					continue;
				case '7':
					grid[row][max++] = tileRandom;
					hasRandomTiles = true;
					continue;
				case '8':
					grid[row][max++] = tileFixedA;
					continue;
				case '9':
					grid[row][max++] = tileFixedB;
					continue;
				default:
					grid[row][max++] = tileEmpty;
					continue;
				}
			}

			data.close();
		} catch (Exception ee) {
			ee.printStackTrace();
			
			System.out.println("Data_ERROR");
		}
		
		// row counts the newlines read, so a file with n newlines gives n + 1 rows.
		rows = row+1;
		
		System.out.println("maxi == "+rows);
	}

	/**
	 * Fixed 176 pixel width, matching getHeight.
	 */
	public int getWidth() {
		return 176;
	}
	
	/**
	 * Returns whether the cursor may enter the cell at col, row while moving in direction dir. dir is
	 * a Canvas game action: 1 up, 2 left, 5 right, 6 down. The method can set stepBack,
	 * portalMove, portalReturn and the portal directions, but only on paths that return true. The
	 * caller starts the move right after such a return, so those flags always belong to that move.
	 */
	public boolean canMove(int col, int row, int dir) {

		// Check level boundaries
		//
		if (col < 0 || row < 0 || col >= cols
				|| row >= rows) {
			return false;
		}

		// A cell already on the path may only be entered to step back
		if (pathLength > 0) {
			// Looks for the target among the path points. The cursor sits on path[pathLength], so
			// only the point before it may be entered, as a retreat; any other visited cell is
			// refused and the path cannot cross itself.
			for (int i = 0; i < rows * cols; i++) {
				if (path[0][i] == col && path[1][i] == row) {
					if (path[0][pathLength - 1] == col
							&& path[1][pathLength - 1] == row) {
						stepBack = true;
						return true;
					} else
						return false;
				}
			}
		}

		// Check the cell
		//
		if (grid[row][col] == tileEntryPortal) {
			// An unused portal accepts any direction, and the direction is stored only while a
			// path is live. A portal the path entered, with 1 to 9, fails both tests, since its
			// value minus 10 is negative.
			if (entryPortalDir == 0) {
				portalMove = true;
				if(pathStarted)	entryPortalDir = dir;
				return true;
			}else if(entryPortalDir-10 ==7-dir){
				// A used portal left in direction d, stored as 10 + d, accepts the cursor only
				// moving the opposite way. UP and DOWN are 1 and 6, LEFT and RIGHT 2 and 5, so 7 -
				// dir is the opposite: left with RIGHT gives 15, and a return with LEFT gives 7 -
				// 2 = 5 = 15 - 10.
				portalMove = true;
				portalReturn = true;
				return true;
			}
		}
		if (grid[row][col] == tileExitPortal) {
			if (exitPortalDir == 0) {
				portalMove = true;
				if(pathStarted)	exitPortalDir = dir;
				return true;
			}else if(exitPortalDir-10 ==7-dir){
				portalMove = true;
				portalReturn = true;
				return true;
			}
		}

		// Passable cells. tileBlock, tileEmpty and a portal that failed the tests above fall
		// through to false.
		if (grid[row][col] == tileWall || grid[row][col] == tileElementA
				|| grid[row][col] == tileElementB || grid[row][col] == tileRandom
				|| grid[row][col] == tileFixedA || grid[row][col] == tileFixedB
				|| grid[row][col] == tileCleared) {
			return true;
		}

		return false;
	}
	
	/**
	 * Empty; only the no-argument constructor calls it.
	 */
	private void initialize() throws Exception {
		
	}
	
	/**
	 * All key input. The 0 key first toggles the view where play or practice allows it, then any
	 * key ends the idle blink; the left soft key pauses or confirms, the right soft key cancels a
	 * path or goes back, and every other key goes to the handler for the mode.
	 */
	public void keyPressed(int keyCode) {

		this.lastKey = keyCode;
		
		// Toggling is allowed in mode 1 play, in mode 3, in mode 4 outside the slot lists, and in
		// mode 2 during practice play or while helpPhase is 2 in a lesson.
		if (keyCode == Canvas.KEY_NUM0 && (midlet.mode == 2 && (helpPhase == 2 && helpState != 5 || helpState == 5) || midlet.mode == 1 && playState != 0
				|| midlet.mode == 4 && editorState != 2 && editorState != 4 && editorState != 5 && editorState != 6 || midlet.mode == 3)) {

			// Switch between large and small view
			if (viewMode == 0) {
				viewMode = 1;
				tileSize = 12;
				this.midlet.loadSmallImages();
			} else if (viewMode == 1) {
				viewMode = 0;
				tileSize = 15;
				this.midlet.loadLargeImages();
			}
			
			// Outside the lessons the map recentres on the full screen; the lessons use the 140
			// pixel area below.
			if (midlet.mode != 2 && helpState != 2 || midlet.mode == 2 && helpState == 5) {
				offsetX = (getWidth() - cols * tileSize) / 2;

				offsetY = (getHeight() - rows * tileSize) / 2;

				if (midlet.mode == 1) {
					// The test comes down to cols * 15 > 176, so 12 or more columns. For such maps
					// scrollX is moved so the cursor cell stays on screen after the size change.
					if (cols * 12 > getWidth() || cols * 15 > getWidth()) {
						if (scrollX + offsetX + cursorCol * tileSize < 0) {
							scrollX = -offsetX - cursorCol * tileSize;
						} else if (scrollX + offsetX + cursorCol * tileSize > getWidth() - tileSize) {
							scrollX = -offsetX - cursorCol * tileSize + getWidth() - tileSize;
						} else if (scrollX + offsetX + cursorCol * tileSize > 0
								&& scrollX + offsetX + cursorCol * tileSize <= getWidth() / 2) {
							scrollX = (getWidth() + tileSize - cols * tileSize) / 2 - offsetX;
						} else if (scrollX + offsetX + cursorCol * tileSize > 0
								&& scrollX + offsetX + cursorCol * tileSize > getWidth() / 2) {
							scrollX = (getWidth() - tileSize - cols * tileSize) / 2 - offsetX;
						}
					}

					if (rows * 12 > getHeight() || rows * 15 > getHeight()) {
						if (scrollY + offsetY + cursorRow * tileSize < 0) {
							scrollY = -offsetY - cursorRow * tileSize;
						} else if (scrollY + offsetY + cursorRow * tileSize > getHeight() - tileSize) {
							scrollY = -offsetY - cursorRow * tileSize + getHeight() - tileSize;
						} else if (scrollY + offsetY + cursorRow * tileSize > 0
								&& scrollY + offsetY + cursorRow * tileSize <= getHeight() / 2) {
							scrollY = (getHeight() + tileSize - rows * tileSize) / 2 - offsetY;
						} else if (scrollY + offsetY + cursorRow * tileSize > 0
								&& scrollY + offsetY + cursorRow * tileSize > getHeight() / 2) {
							scrollY = (getHeight() - tileSize - rows * tileSize) / 2 - offsetY;
						}
					}

					// For a map that fits, offsetX was just set to the same expression, so scrollX
					// becomes 0.
					if (cols * tileSize < getWidth()) {
						scrollX = (getWidth() - cols * tileSize) / 2 - offsetX;
					}

					if (rows * tileSize < getHeight()) {
						scrollY = (getHeight() - rows * tileSize) / 2 - offsetY;
					}
				}
				return;
			}

			offsetX = (getWidth() - cols * tileSize) / 2;

			offsetY = (140 - rows * tileSize) / 2;
		}

		// Any key stops the idle blink and restarts its 40 frame wait.
		blinkEnabled = false;	 
		blinkCounter = 0;

		int key = mapKeyToAction(keyCode);

		if (key == ACTION_SELECT) {

			viewMode = 0;

			// Mode 2: in practice play the left soft key pauses, though not while a turn resolves;
			// elsewhere it confirms like FIRE.
			if (midlet.mode == 2) {
				if(helpState ==5){
					if(!swapping && !sweeping && !won && !lost && !fallPending && fallFrames == 0 && !randomAnimating) {
						pauseMenu = true;
						return;
					}
					return;
				}
				advanceMode();
			}
			else if(midlet.mode == 4) {
				// Saving first checks each interior row. A row is invalid when every cell after
				// its first A or B is that same kind or random, and also when no A or B turns up
				// before the end: A, R, A and R, R, R fail, A, B, A passes.
				if(editorState ==7){
					
					// A row whose elements already all match makes the map invalid
					for (int i = 1; i < rows-1; i++) {
						byte value = 0;
						for (int j = 1; j < cols-1; j++) {
							if (value == 0) {
								if (grid[i][j] == tileElementA
										|| grid[i][j] == tileElementB) {
									value = grid[i][j];
								}
							} else if (value != grid[i][j] && grid[i][j] != tileRandom) {
								break;
							}
							if (j == cols-2) {
								System.out.println("wrong---------------");
								invalidConfirm = true;
							}
						}

						if (invalidConfirm) {
							break;
						}
					}
					// A valid map opens the save dialog; an invalid one has already opened the
					// discard dialog.
					if(!invalidConfirm)	saveConfirm = true;
					
					return;
				}
				if(editorState ==9){
					if(!swapping && !sweeping && !won && !lost && !fallPending && fallFrames == 0 && !randomAnimating) {
						pauseMenu = true;
						return;
					}
					return;
				}
				advanceMode();
			}
			
			if (midlet.mode == 1) {
				if(playState ==1){
					if(!swapping && !sweeping && !won && !lost && !fallPending && fallFrames == 0 && !randomAnimating) {
						pauseMenu = true;
						return;
					}
					return;
				}
				advanceMode();
			}
			else if(midlet.mode == 3){
				// Mode 3's pause has two entries and is refused while a turn resolves.
				if(swapping || sweeping || won || lost || fallPending || fallFrames != 0 || randomAnimating) {
					return;
				}
				pauseMenu = true;
			}
			return;
		}
		
		if (key == ACTION_BACK) {

			// During play the right soft key clears the path and its portal state and loads the
			// cursor2 sprite pair for the current tileSize; every branch returns.
			if(midlet.mode == 1 && playState != 0 || midlet.mode == 3 || midlet.mode == 2 && helpState == 5 || midlet.mode == 4 && editorState == 9){
				
				// Cancel the traced path
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < rows * cols; j++) {
						this.path[i][j] = -1;
					}
				}
				portalIndex = -1;
				pathLength = 0;
		
				entryPortalDir = 0;
				exitPortalDir = 0;
				pathStarted = false;
				this.midlet.pathActive = false;
				this.midlet.cursorImage = null;
				this.midlet.shrinkImage = null;
				try {
					if(tileSize==12){
						this.midlet.cursorImage = Image.createImage("/Image/cursor2_b.png");
						this.midlet.shrinkImage = Image.createImage("/Image/shrink2_b.png");
						return;
					}
					if(tileSize==15){
						this.midlet.cursorImage = Image.createImage("/Image/cursor2.png");
						this.midlet.shrinkImage = Image.createImage("/Image/shrink2.png");
					}
					return;
				} catch (IOException e) {
					return;
				}
			}
				
			// Mode 2: from the practice list back to the topics, from the topics to the main menu,
			// and from a lesson back to the topics with its demo and animation state reset.
			if (midlet.mode == 2) {
				if (helpState == 4) {
					helpState = 0;
				} else {
					if (helpState == 0) {
						this.midlet.stopSound();
						stopTimer();
						this.midlet.changeScreen(midlet, this,"返回主菜单");
						return;
					}
					if (helpState !=5){
						helpState = 0;
						this.helpSelection = 0;
						demoStep = 0;
						demoEnd = 0;
						swapping = false;
						swapFrame = 0;
						randomAnimating = false;
						randomFrame = 0;
						sweeping = false;
						sweepFrame = 0;
						finalCheck = false;
						fallPending = false;
						fallFrames = 0;
						textIndex = 0;
						texts=null;
						textScroll = 0;
						specialStep = 0;
					}
				}
				return;
			}
			// Leaving the mode 1 list calls saveProgress first.
			if (midlet.mode == 1 && playState == 0) {
				this.midlet.saveProgress();
				this.midlet.stopSound();
				stopTimer();
				this.midlet.changeScreen(midlet, this,"返回主菜单");
				return;
			}
			// Editor back: the menu exits to the main menu, the picker and resizing return to the
			// edit list on editSlot, the slot lists return to the menu with their entry selected
			// (state - 3, or 0 for the edit list), viewing returns to the view list, and an open
			// delete dialog ignores the key. State 7 ignores it too, and state 9 was handled
			// above.
			if (midlet.mode == 4 && editorState != 7 && editorState != 9) {
				if (editorState == 0) {
					this.midlet.stopSound();
					stopTimer();
					this.midlet.changeScreen(midlet, this,"返回主菜单");
					return;
				}
				if (editorState != 1 && editorState != 3) {
					if (editorState != 2 && editorState != 4 && editorState != 5 && (editorState != 6 || deleteConfirm)) {
						if (editorState == 8) {
							editorState = 4;
							tileSize = 12;
							this.midlet.loadSmallImages();
							offsetX = (getWidth() - cols * tileSize) / 2;

							offsetY = 64 + (140 - rows * tileSize) / 2;
						}
					} else {
						if (editorState == 2) {
							menuIndex = 0;
						} else {
							menuIndex = editorState - 3;
						}
						editorState = 0;
					}
				} else {
					editorState = 2;
					menuIndex = editSlot;
				}
			}
			return;
		}
		
		switch (this.midlet.mode) {
		case 1:
			// Level list: arrows page and reload the preview, FIRE starts the level, and keyHeld
			// lets drawLevelSelect repeat the step while held.
			if (playState==0) {
				switch (key) {

				case Canvas.LEFT:
					keyHeld = true;
					direction = key;
					this.midlet.levelIndex--;
					if (this.midlet.levelIndex < 0) {
						this.midlet.levelIndex = 0;
					}
					if(this.midlet.level[this.midlet.levelIndex] ==1){
						this.midlet.mapNumber = this.midlet.levelIndex+1;
						
						loadLevel();
						
						offsetX = (getWidth() - cols * tileSize) / 2;

						offsetY = 64 + (140 - rows * tileSize) / 2;
					}
					break;

				case Canvas.RIGHT:
					keyHeld = true;
					direction = key;
					this.midlet.levelIndex++;
					
					if (this.midlet.levelIndex > this.midlet.level.length - 1) {
						this.midlet.levelIndex = this.midlet.level.length - 1;
					}
					
					if(this.midlet.level[this.midlet.levelIndex] ==1){
						this.midlet.mapNumber = this.midlet.levelIndex+1;
						
						loadLevel();
						
						offsetX = (getWidth() - cols * tileSize) / 2;

						offsetY = 64 + (140 - rows * tileSize) / 2;
					}
					break;

				case Canvas.FIRE:
					advanceMode();
					break;
				default:
					break;
				}
				break;
			}
			if (playState==1) {
				if(pauseMenu){
					switch (key) {
					case Canvas.UP:
						pauseIndex--;
						if (pauseIndex < 0) {
							pauseIndex = 0;
						}
						break;
					
					case Canvas.DOWN:
						pauseIndex++;
						if (pauseIndex > 2) {
							pauseIndex = 2;
						}
						break;

					// Pause choices: 0 resumes, 1 returns to the level list on the same map in the
					// small view, 2 saves and leaves to the main menu.
					case Canvas.FIRE:
						pauseMenu= false;
						
						switch (pauseIndex) {
						case 0:
							pauseMenu = false;
							break;
							
						case 1:
							effectFrame = 0;
							playState = 0;
							scrollX = 0;
							scrollY = 0;
							// tileSize is set before loadLevel and allocBuffers so the layout
							// below uses the list size.
							tileSize = 12;
							
							loadLevel();
							allocBuffers();
							resetLevelState();

							this.midlet.themeIndex = 1;
							this.midlet.loadSmallImages();
							this.midlet.loadBackground();
							
							offsetX = (getWidth() - cols * tileSize) / 2;

							offsetY = 64 + (140 - rows * tileSize) / 2;
							pauseIndex = 0;
							
							this.midlet.stopSound();
							break;
							
						case 2:
							this.midlet.stopSound();
							this.midlet.saveProgress();
							stopTimer();
							this.midlet.changeScreen(midlet, this,"返回主菜单");
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				}
				handleGameKey(key);
			}
			break;
			
		case 2:
			if (pauseMenu) {
				switch (key) {
				case Canvas.UP:
					pauseIndex--;
					if (pauseIndex < 0) {
						pauseIndex = 0;
					}
					break;
				
				case Canvas.DOWN:
					pauseIndex++;
					if (pauseIndex > 2) {
						pauseIndex = 2;
					}
					break;

				case Canvas.FIRE:
					pauseMenu = false;
					
					switch (pauseIndex) {
					case 0:
						pauseMenu = false;
						break;
					// Practice pause, choice 1: back to the practice list on the same map.
					case 1:
						this.midlet.stopSound();		
						helpState = 4;
						this.midlet.loadSmallImages();
						this.midlet.mapNumber = this.midlet.levelIndex+101;
						loadLevel();
						tileSize=12;
						resetLevelState();
						offsetX = (getWidth() - cols * tileSize) / 2;

						offsetY = 64 + (140 - rows * tileSize) / 2;
						break;
					case 2:
						this.midlet.stopSound();
						stopTimer();
						this.midlet.changeScreen(midlet, this,"返回主菜单");
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			}
			handleHelpKey(key);
			break;
			
		case 3:
			if (pauseMenu) {
				switch (key) {
				case Canvas.UP:
					pauseIndex--;
					if (pauseIndex < 0) {
						pauseIndex = 0;
					}
					break;
				case Canvas.DOWN:
					pauseIndex++;
					if (pauseIndex > 1) {
						pauseIndex = 1;
					}
					break;
				case Canvas.FIRE:
					pauseMenu= false;
					switch (pauseIndex) {
					case 0:
						pauseMenu = false;
						break;
					case 1:
						this.midlet.stopSound();
						stopTimer();
						this.midlet.changeScreen(midlet, this,"返回主菜单");
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			}
			handleGameKey(key);
			break;
			
		case 4:
			if(editorState ==9){
				if (pauseMenu) {
					switch (key) {
					case Canvas.UP:
						pauseIndex--;
						if (pauseIndex < 0) {
							pauseIndex = 0;
						}
						break;
					
					case Canvas.DOWN:
						pauseIndex++;
						if (pauseIndex > 2) {
							pauseIndex = 2;
						}
						break;
	
					case Canvas.FIRE:
						pauseMenu = false;
						
						switch (pauseIndex) {
						case 0:
							pauseMenu = false;
							break;
						// Editor play pause, choice 1: back to the play list with the slot
						// reloaded into grid.
						case 1:
							this.midlet.stopSound();		
							
							editorState = 5;
							this.midlet.loadSmallImages();
							tileSize = 12;
							for(int i=0;i<15;i++){
								for(int j=0;j<15;j++){
									grid[i][j]=this.midlet.customMaps[menuIndex][i][j];
								}
							}
							offsetX = (getWidth() - cols * tileSize) / 2;

							offsetY = 64 + (140 - rows * tileSize) / 2;
							break;
						case 2:
							this.midlet.stopSound();
							this.midlet.saveProgress();
							stopTimer();
							this.midlet.changeScreen(midlet, this,"返回主菜单");							
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				}
				handleGameKey(key);
				break;
			}
			handleEditorKey(key);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Ends the held-key repeat for both play and the lists.
	 */
	public void keyReleased(int keyCode) {
		keyHeld = false;
		repeatCounter = 0;
	}
	
    /**
     * Maps the left soft key to ACTION_SELECT and the right soft key to
     * ACTION_BACK; other keys are mapped to their game action.
     * @param keyCode
     * @return
     */
    public int mapKeyToAction(int keyCode) {
        if (keyCode == 22 || keyCode == -22) {
            return ACTION_SELECT;
        }
        else if (keyCode == 21 || keyCode == -21) {
            return ACTION_BACK;
        }
        else {
            return getGameAction(keyCode);
        }
    }
    
	/**
	 * Paints a frame and advances the animations. Nothing is drawn until the images this mode
	 * needs are loaded; then the screen is cleared, the 176 by 204 layout centred, the mode's
	 * screen drawn and the pause overlay added.
	 */
	public void paint(Graphics g) {
		
		// Wait until the images needed by the current mode are loaded
		if( !(midlet.menuBackground!=null &&midlet.arrowImage!=null &&
				
				(midlet.mode!=1&&midlet.mode!=3&&midlet.mode!=4 ||
				midlet.pathImage!=null &&midlet.cursorImage!=null &&midlet.shrinkImage!=null
				&&midlet.tileImage!=null
				&&midlet.disappearImage!=null
				&&midlet.elementImage!=null) &&

			(midlet.mode!=2 ||
			midlet.keypadImage!=null &&midlet.barImage!=null
			&&midlet.keyHighlightImage!=null
			&&midlet.boyImage!=null &&midlet.girlImage!=null &&midlet.playerTalkImage!=null
			&&midlet.guideBlinkImage!=null &&midlet.guideImage!=null
			&&midlet.textBoxImage!=null &&midlet.expectImage!=null
			&&midlet.keyArrowImage!=null)
			)
			)	return;
		
		// Cycles 1, 2, 0 while a key is held; drawLevelSelect pages on 0.
		if (keyHeld) {
			repeatCounter++;

			if (repeatCounter == 3) {
				repeatCounter = 0;
			}
		}
		// Set the font and fill the screen black
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// With the fixed 176 by 208 size this translates by (0, 2).
		g.translate((getWidth() - 176) / 2, (getHeight() - 204) / 2);
		
		switch (midlet.mode) {
		case 1:
			if (playState==0) {
				g.drawImage(midlet.menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawLevelSelect(g);
				break;
			}
			if (playState==1) {
				drawGameScreen(g);
			}
			break;
			
		case 2:
			drawHelpScreen(g);
			break;
			
		case 3:
			// The mode 3 clock is refreshed on every frame, pause included.
			elapsed = System.currentTimeMillis() - startTime;
			
			drawGameScreen(g);
			break;
			
		case 4:
			drawEditorScreen(g);
			break;
		default:
			break;
		}
		
		if (pauseMenu) {

				// Three entries outside mode 3 and two in it, matching the pauseIndex limits in
				// keyPressed.
				if (midlet.mode != 3) {
					
					boolean e0 = true;
					boolean e1 = false;
					boolean e2 = false;
					
					if (pauseIndex == 0) {
						e0 = true;
						e1 = false;
						e2 = false;
					} else if(pauseIndex == 1){
						e0 = false;
						e1 = true;
						e2 = false;
					}
					else if(pauseIndex == 2){
						e0 = false;
						e1 = false;
						e2 = true;
					}

					g.setColor(0, 0, 0);
					g.setClip(28, 81, 120, 54);
					g.fillRect(28, 81, 120, 54);
					GameMidlet.drawText(g, "返回游戏", 88, 83, Graphics.HCENTER
							| Graphics.TOP, e0);
					GameMidlet.drawText(g, "返回上级菜单", 88, 101, Graphics.HCENTER
							| Graphics.TOP, e1);
					GameMidlet.drawText(g, "返回主菜单", 88, 119, Graphics.HCENTER
							| Graphics.TOP, e2);

				}
				
				else {
						boolean e0 = true;
						boolean e1 = false;
	
						if (pauseIndex == 0) {
							e0 = true;
							e1 = false;
						} else if (pauseIndex == 1) {
							e0 = false;
							e1 = true;
						}

						g.setColor(0, 0, 0);
						g.setClip(28, 90, 120, 36);
						g.fillRect(28, 90, 120, 36);
						GameMidlet.drawText(g, "返回游戏", 88, 92, Graphics.HCENTER
								| Graphics.TOP, e0);
						GameMidlet.drawText(g, "返回主菜单", 88, 110, Graphics.HCENTER
								| Graphics.TOP, e1);
				}
		}
	}

	/**
	 * Draws the editor screen for the current editorState: menus as text, slot lists through
	 * drawLevelSelect with the delete dialog, the resize view with four arrows, the editor or
	 * viewer grid with its dialogs, and play through drawGameScreen.
	 */
	public void drawEditorScreen(Graphics g) {
		g.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		if(editorState==0){
			boolean  e0, e1, e2, e3;
			e0=true;
			e1=false;
			e2=false;
			e3=false;
			
			if (menuIndex == 0) {
				e0=true;
				e1=false;
				e2=false;
				e3=false;
			} else if (menuIndex == 1) {
				e0=false;
				e1=true;
				e2=false;
				e3=false;
			} else if (menuIndex == 2) {
				e0=false;
				e1=false;
				e2=true;
				e3=false;
			} else if (menuIndex == 3) {
				e0=false;
				e1=false;
				e2=false;
				e3=true;
			}
			GameMidlet.drawText(g, "编辑新图",
				88, 40, Graphics.HCENTER | Graphics.TOP, e0);
			GameMidlet.drawText(g, "查看谜图", 88,
				60, Graphics.HCENTER | Graphics.TOP, e1);
			GameMidlet.drawText(g, "挑战谜图", 88,
				80, Graphics.HCENTER | Graphics.TOP, e2);
			GameMidlet.drawText(g, "删除谜图", 88,
				100, Graphics.HCENTER | Graphics.TOP, e3);
		}
		else if (editorState == 1) {
			boolean e0 = true;
			boolean e1 = false;
			if (menuIndex == 0) {
				e0 = true;
				e1 = false;
			} else if(menuIndex==1){
				e0 = false;
				e1 = true;
			}
			
				GameMidlet.drawText(g, "选择行数", 88, 40,
						Graphics.HCENTER | Graphics.TOP, e0);
				GameMidlet.drawText(g, Integer.toString(editRows), 88, 60,
						Graphics.HCENTER | Graphics.TOP, e0);
				GameMidlet.drawText(g, "选择列数", 88, 80,
						Graphics.HCENTER | Graphics.TOP, e1);
				GameMidlet.drawText(g, Integer.toString(editCols), 88, 100,
						Graphics.HCENTER | Graphics.TOP, e1);

		} else if (editorState == 2 || editorState == 4 || editorState == 5 || editorState == 6) {
			
			drawLevelSelect(g);
			if(deleteConfirm){
				boolean e0 = true;
				boolean e1 = false;
				if(deleteChoice ==0){
					e0 = true;
					e1 = false;
				}
				else if(deleteChoice ==1){
					e0 = false;
					e1 = true;
				}
					g.setColor(0, 0, 0);
					g.setClip(28, 90, 120, 35);
					g.fillRect(28, 90, 120, 35);
				GameMidlet.drawText(g, "确定要删除吗？",
						88, 92, Graphics.HCENTER
								| Graphics.TOP, false);
				GameMidlet.drawText(g, "是", 68,
						107, Graphics.HCENTER
								| Graphics.TOP, e0);
				GameMidlet.drawText(g, "否", 108,
						107, Graphics.HCENTER
								| Graphics.TOP, e1);
			}
		}else if (editorState == 3) {
			
			g.translate(offsetX, offsetY);

			// Draw the level
			//
			drawGrid(g);
			
			// Four arrows around the map from different offsets of arrowImage: left, right, top
			// and bottom.
			g.setClip(-10, rows*tileSize/2-5, 15, 10);
			g.drawImage(midlet.arrowImage, -10, rows*tileSize/2-5-25, Graphics.TOP | Graphics.LEFT);
			
			g.setClip(cols * tileSize - 3, rows*tileSize/2-5, 15, 10);
			g.drawImage(midlet.arrowImage, cols * tileSize - 3-15,rows*tileSize/2-5-15, Graphics.TOP | Graphics.LEFT);
			
			g.setClip(cols * tileSize/2-5, -10, 10, 15);
			g.drawImage(midlet.arrowImage, cols * tileSize/2-5-20, -10, Graphics.TOP | Graphics.LEFT);
			
			g.setClip(cols * tileSize/2-5, rows * tileSize - 3, 10, 15);
			g.drawImage(midlet.arrowImage, cols * tileSize/2-5-10, rows * tileSize - 3, Graphics.TOP | Graphics.LEFT);
			
			g.translate(-offsetX, -offsetY);
		} else if (editorState == 7 || editorState == 8) {
			
			g.translate(offsetX, offsetY);

			// Draw the level
			//
			drawGrid(g);
			
			// Edit cursor: the sheet cell two columns and two rows into pathImage, at either size.
			if(tileSize==12&&editorState==7){
				g.setClip(editCol*tileSize, editRow*tileSize, tileSize, tileSize);
				g.drawImage(midlet.pathImage, editCol*tileSize-24, editRow*tileSize-24, Graphics.TOP | Graphics.LEFT);
			}
			else if(tileSize==15&&editorState==7){
				g.setClip(editCol*tileSize, editRow*tileSize, tileSize, tileSize);
				g.drawImage(midlet.pathImage, editCol*tileSize-30, editRow*tileSize-30, Graphics.TOP | Graphics.LEFT);
			}
			
			g.translate(-offsetX, -offsetY);
			
			if(invalidConfirm){
				boolean e0 = true;
				boolean e1 = false;
				if(invalidChoice ==0){
					e0 = true;
					e1 = false;
				}
				else if(invalidChoice ==1){
					e0 = false;
					e1 = true;
				}
					g.setColor(0, 0, 0);
					g.setClip(28, 90, 120, 54);
					g.fillRect(28, 90, 120, 54);

					GameMidlet.drawText(g, "地图不符合要求",
							88, 92, Graphics.HCENTER
									| Graphics.TOP, false);
					
					GameMidlet.drawText(g, "不保存退出吗？",
							88, 107, Graphics.HCENTER
									| Graphics.TOP, false);
				GameMidlet.drawText(g, "是", 68,
						122, Graphics.HCENTER
								| Graphics.TOP, e0);
				GameMidlet.drawText(g, "否", 108,
						122, Graphics.HCENTER
								| Graphics.TOP, e1);
			}

			if(saveConfirm){
				boolean e0 = true;
				boolean e1 = false;
				if(saveChoice ==0){
					e0 = true;
					e1 = false;
				}
				else if(saveChoice ==1){
					e0 = false;
					e1 = true;
				}
					g.setColor(0, 0, 0);
					g.setClip(28, 90, 120, 35);
					g.fillRect(28, 90, 120, 35);
				GameMidlet.drawText(g, "确定要保存吗？",
						88, 92, Graphics.HCENTER
								| Graphics.TOP, false);
				GameMidlet.drawText(g, "是", 68,
						107, Graphics.HCENTER
								| Graphics.TOP, e0);
				GameMidlet.drawText(g, "否", 108,
						107, Graphics.HCENTER
								| Graphics.TOP, e1);
			}
			
		} else if (editorState == 9) {
			drawGameScreen(g);
		}
		
	}

	/**
	 * Draws every cell of the used extent by clipping to the cell and shifting a sprite sheet
	 * under it. tileImage holds the portal frames and random in its first row and border, block
	 * and cleared in its second; elementImage holds B in column 0, A in column 4 and the fixed
	 * kinds three rows down. tileEmpty cells draw nothing.
	 */
	public void drawGrid(Graphics g) {
		for (int i = 0; i < rows; i++) {
			
			for (int j = 0; j < cols; j++) {
				
				currentTile = grid[i][j];
				
				switch (currentTile) {
				case tileWall:
					g.setClip(j * tileSize, i * tileSize,
							tileSize, tileSize);
					g.drawImage(midlet.tileImage,
							j * tileSize,
							i * tileSize - tileSize,
							Graphics.TOP | Graphics.LEFT);
					break;
					
				case tileBlock:
					g.setClip(j * tileSize, i * tileSize,
							tileSize, tileSize);
					g.drawImage(midlet.tileImage,
							j * tileSize - tileSize,
							i * tileSize - tileSize, Graphics.TOP | Graphics.LEFT);
					break;
					
				case tileEntryPortal:
					g.setClip(j * tileSize, i * tileSize,
							tileSize, tileSize);
					g.drawImage(midlet.tileImage,
							j * tileSize - entryPortalFrame * tileSize,
							i * tileSize,
							Graphics.TOP | Graphics.LEFT);
					// The frame flips each time the cell is drawn, so the portal alternates frames
					// on every paint.
					entryPortalFrame++;
					if(entryPortalFrame==2)	entryPortalFrame = 0;
					break;

				case tileExitPortal:
					g.setClip(j * tileSize, i * tileSize,
							tileSize, tileSize);
					g.drawImage(midlet.tileImage,
							j * tileSize - exitPortalFrame * tileSize,
							i * tileSize,
							Graphics.TOP | Graphics.LEFT);
					exitPortalFrame++;
					if(exitPortalFrame==2)	exitPortalFrame = 0;
					break;

				case tileElementA:
					g.setClip(j * tileSize, i * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, j * tileSize - 4 * tileSize, i
							* tileSize, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;

				case tileElementB:
					g.setClip(j * tileSize, i * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, j * tileSize, i * tileSize, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;
					
				case tileRandom:
					g.setClip(j * tileSize, i * tileSize, tileSize, tileSize);
					g.drawImage(midlet.tileImage, j * tileSize - 2 * tileSize, i * tileSize , Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;
				
				case tileFixedA:
					g.setClip(j * tileSize, i * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, j * tileSize - 4 * tileSize, i
							* tileSize - 3*tileSize, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;

				case tileFixedB:
					g.setClip(j * tileSize, i * tileSize, tileSize, tileSize);
					g.drawImage(midlet.elementImage, j * tileSize, i * tileSize - 3*tileSize, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 176, 204);
					break;
				case tileCleared:
					g.setClip(j * tileSize, i * tileSize, tileSize, tileSize);
					g.drawImage(midlet.tileImage, j * tileSize - 2 * tileSize, i
							* tileSize - tileSize, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Draws play for modes 1, 3 and 4 and for practice play. It returns early until the theme
	 * images are loaded, ends a shown result after 20 frames, repeats held moves, scrolls large
	 * maps, draws the theme effect, the grid and the active animation, and finally the clock and
	 * the result banners.
	 */
	public void drawGameScreen(Graphics g) {
		
		// effectEnd is not needed for theme 4, whose effect uses only the start and middle images.
		if(!(midlet.gameBackground != null && midlet.effectStart != null && midlet.effectMiddle != null
				&& (midlet.effectEnd != null || midlet.themeIndex == 4))) return;
		
		if(won||lost) {
			resultTimer++;
			
			// Result over: each mode picks what comes next.
			if(resultTimer==20){
				resultTimer=0;
				won=false;
				lost=false;
				this.midlet.pathActive=false;
				viewMode=0;
				
				switch (this.midlet.mode) {
				case 1:
					
					this.midlet.mapNumber++;
					
					// mapNumber past 100 means the last level is done, which saves and leaves to
					// the main menu.
					if(this.midlet.mapNumber>100){
						stopTimer();
						this.midlet.saveProgress();
						this.midlet.changeScreen(midlet, this,"返回主菜单");
						break;
					}
					
					playState = 0;
					
					tileSize=12;
					this.midlet.loadSmallImages();
					
					// The list reloads the finished map, so mapNumber steps back for loadLevel and
					// forward again; levelIndex is unchanged and the list stays on the same entry.
					this.midlet.mapNumber--;

					loadLevel();
					
					this.midlet.mapNumber++;
					
					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetY = 64 + (140 - rows * tileSize) / 2;
					
					// All ten levels of a group cleared: unlock the next group
					for(int i=0;i<10 && this.midlet.passedFlags[i];i++){
						// The loop goes on only while passedFlags are set, so i reaches 9 only
						// when all ten are. The low nibble g of gateBits then unlocks indices g*10
						// to g*10+9 and rises by one, and the flags reset; with g = 2 that unlocks
						// indices 20 to 29.
						if(i==9 && (this.midlet.gateBits & 0xf)<10){
							int m;
							for(m=(this.midlet.gateBits & 0xf)*10;m<(this.midlet.gateBits & 0xf)*10+10;m++)	this.midlet.level[m]=1;
							this.midlet.gateBits++;
							System.out.println("midlet.gateBits == "+this.midlet.gateBits);
							
							if((this.midlet.gateBits & 0xf)>10)	this.midlet.gateBits = (this.midlet.gateBits & 0xf);
							
							for(m=0;m<10;m++)	this.midlet.passedFlags[m]=false;
						}
					}
					break;
				case 2:
					helpState = 4;
					this.midlet.mapNumber = this.midlet.levelIndex+101;
					loadLevel();
					tileSize=12;
					this.midlet.loadSmallImages();
					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetY = 64 + (140 - rows * tileSize) / 2;		
					break;
					
				case 3:
					// Next map of the run; after the fifth the total time is ranked.
					this.midlet.levelIndex++;

					this.midlet.pathActive = false;
					viewMode=0;

					this.midlet.cursorImage = null;
					this.midlet.shrinkImage = null;

					try {
						this.midlet.cursorImage = Image.createImage("/Image/cursor2.png");
						this.midlet.shrinkImage = Image.createImage("/Image/shrink2.png");
					} catch (IOException e) {
					}
					
					if(this.midlet.levelIndex == this.midlet.level.length){
						
						// Insert the total time into the ranking
						int inserted=0;
						
						// scores holds seven times in tenths of a second, 0 meaning an empty
						// place. The first empty or slower entry takes the new time and the rest
						// shift down one: 120, 300, 0 with a new 250 become 120, 250, 300.
						for(int i = 0; i < 7; i++){
							if(this.midlet.scores[i]==0 || this.midlet.scores[i]> (elapsed + penaltyTime)/100L){
								
								for(int j = 6; j > i; j--){
									this.midlet.scores[j] = this.midlet.scores[j-1];
								}
								
								this.midlet.scores[i] = (int) ((elapsed + penaltyTime)/100L);
								
								inserted=1;
								break;
							}
						}

						// A placed time opens the ranking screen; otherwise the run returns to the
						// main menu.
						if(inserted!=0){
							stopTimer();
							this.midlet.changeScreen(midlet, this, "排行榜");
							break;
						}
						else{
							stopTimer();
							this.midlet.changeScreen(midlet, this, "返回主菜单");
							return;
						}
					}
					
					this.midlet.mapNumber = this.midlet.level[this.midlet.levelIndex];
					
					// The next map is played in the large view, so the large sprites are loaded
					// again if the player left the small view on.
					if (tileSize == 12) {
						tileSize = 15;
						this.midlet.loadLargeImages();
					}
					
					loadLevel();
					
					allocBuffers();
					
					resetLevelState();
					
					this.midlet.playSound(this.midlet.gameMusic, 100);
					break;
				case 4:

					// Editor play ends in the play list with the slot reloaded into grid.
					hasRandomTiles = false;
					
					editorState = 5;
					tileSize = 12;
					
					for(int i=0;i<15;i++){
						for(int j=0;j<15;j++){
							grid[i][j]=this.midlet.customMaps[menuIndex][i][j];
							if(grid[i][j] == tileRandom) hasRandomTiles = true;
						}
					}
					
					this.midlet.themeIndex=1;
					this.midlet.loadSmallImages();
					
					offsetX = (getWidth() - cols * tileSize) / 2;

					offsetY = 64 + (140 - rows * tileSize) / 2;
					break;
				default:
					break;
				}
			}
		}

		// Held-key repeat; handleGameKey refuses the move until the previous one has finished.
		if (keyHeld) {
			handleGameKey(direction);
		}

		// Scroll large maps so that the cursor stays visible
		switch (direction) {
		// Scrolling by 3 pixels per frame happens only on maps larger than the screen, with 13 or
		// more rows or 12 or more columns, when the cursor comes within 4 cells of the edge it
		// moves toward; it is clamped so the map edge does not pass the screen edge.
		case Canvas.UP:
			if (rows >= 13 && rows * tileSize > getHeight() && cursorRow * tileSize + scrollY + offsetY < 4 * tileSize) {
				scrollY += 3;

				if (scrollY + offsetY > 0) {
					scrollY = -offsetY;
				}
			}
			break;
			
		case Canvas.LEFT:
			if (cols >= 12 && cols * tileSize > getWidth() && cursorCol * tileSize + scrollX + offsetX < 4 * tileSize) {
				scrollX += 3;

				if (scrollX + offsetX > 0 && cols * tileSize > getWidth()) {
					scrollX = -offsetX;
				}
			}
			break;
		
		case Canvas.RIGHT:
			// With 14 columns at tileSize 15 the map is 210 wide and offsetX is -17; moving right
			// from column 10 gives 150 - 17 = 133 > 116, so scrollX falls until 210 + scrollX - 17
			// reaches 176, at -17.
			if (cols >= 12 && cols * tileSize > getWidth() && cursorCol * tileSize + scrollX + offsetX > getWidth() - 4 * tileSize) {
				scrollX -= 3;

				if (cols*tileSize+ scrollX + offsetX < getWidth()) {
					scrollX = -cols*tileSize - offsetX + getWidth() ;
				}
			}
			break;
			
		case Canvas.DOWN:
			if (rows >= 13 && rows * tileSize > getHeight() && cursorRow * tileSize + scrollY + offsetY > getHeight() - 4 * tileSize) {
				scrollY -= 3;

				if (rows*tileSize + scrollY + offsetY < getHeight() ) {
					scrollY = -rows*tileSize - offsetY + getHeight() ;
				}
			}
			break;
		default:
			break;
		}
		
		g.drawImage(midlet.gameBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
		
		//--------background effects----------------------------------
		//

		int x = 0;
		int y = 0;
		
		// Theme effects cycled by effectFrame: themes 1 and 2 over 80 frames, theme 3 over 30 and
		// theme 4 over 10. From frame 6, theme 1 scatters 13 copies of effectEnd at random
		// positions on every frame.
		switch (this.midlet.themeIndex) {
		case 1:
			if(effectFrame >= 0&& effectFrame < 3){
				g.drawImage( midlet.effectStart, 25,
						100, Graphics.LEFT
								| Graphics.TOP);
			}
			else if (effectFrame >= 3 && effectFrame < 6) {
				g.drawImage( midlet.effectStart, 25,
							65, Graphics.LEFT
									| Graphics.TOP);
					g.drawImage(midlet.effectMiddle, 50,
							85, Graphics.LEFT
									| Graphics.TOP);
			} else if (effectFrame >= 6){
				for (int i = 0; i < 13; i++) {
					x = Math.abs(random.nextInt() % 176);
					y = Math.abs(random.nextInt() % 204);
					g.drawImage(midlet.effectEnd, x,
							y, Graphics.LEFT
									| Graphics.TOP);
				}
			}
			effectFrame++;
			if(effectFrame == 80)	effectFrame = 0;
			break;
		case 2:
			if(effectFrame >= 0&& effectFrame < 5){
				g.drawImage( midlet.effectStart, 17,
						50, Graphics.LEFT
								| Graphics.TOP);
			}
			else if (effectFrame >= 5 && effectFrame < 10) {
				g.drawImage( midlet.effectMiddle, 77,
							62, Graphics.LEFT
									| Graphics.TOP);
			} else if (effectFrame >= 10){
				g.drawImage(midlet.effectEnd, 77,
							103, Graphics.LEFT
									| Graphics.TOP);
			}
			effectFrame++;
			if(effectFrame == 80)	effectFrame = 0;
			break;
		case 3:
			if(effectFrame >= 0&& effectFrame < 10){
				g.drawImage( midlet.effectStart, 90,
						112, Graphics.LEFT
								| Graphics.TOP);
			}
			else if (effectFrame >= 10 && effectFrame < 13) {
				g.drawImage( midlet.effectMiddle, 94,
							112, Graphics.LEFT
									| Graphics.TOP);
			} else if (effectFrame >= 13){
				g.drawImage(midlet.effectEnd, 94,
							112, Graphics.LEFT
									| Graphics.TOP);
			}
			effectFrame++;
			if(effectFrame == 30)	effectFrame = 0;
			break;
		case 4:
			if(effectFrame < 5){
				g.drawImage( midlet.effectStart, 116,
						6, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 13,
						25, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 72,
						37, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 138,
						49, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 95,
						73, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 34,
						82, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 159,
						98, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 20,
						135, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectStart, 67,
						157, Graphics.LEFT
								| Graphics.TOP);
			}
			else {
				g.drawImage( midlet.effectMiddle, 116,
						6, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 13,
						25, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 72,
						37, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 138,
						49, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 95,
						73, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 34,
						82, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 159,
						98, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 20,
						135, Graphics.LEFT
								| Graphics.TOP);
				g.drawImage( midlet.effectMiddle, 67,
						157, Graphics.LEFT
								| Graphics.TOP);
			}
			effectFrame++;
			if(effectFrame == 10)	effectFrame = 0;
			break;
		default:
			break;
		}
		// The map is drawn in a space shifted by scroll and offset. Path and cursor are drawn only
		// while no turn resolves, then the active animation, and drawFallingTiles runs on every
		// frame because it drives the fall phase itself.
		g.translate(scrollX, scrollY);
		g.translate(offsetX, offsetY);

		// Draw the level
		//
		drawGrid(g);
		
		if(pathStarted && !swapping && !sweeping && !won && !lost && !fallPending && fallFrames == 0 && !randomAnimating){
			drawPathArrows(g);
		}
		
		// Draw the cursor
		//
		if(!swapping && !sweeping && !won && !lost && !fallPending && fallFrames == 0 && !randomAnimating)	drawCursor(g);

		if (swapping)	drawSwapAnimation(g);
		
		if (randomAnimating)	drawRandomAnimation(g);

		if (sweeping)	drawSweep(g);
		
		drawFallingTiles(g);

		g.translate(-offsetX, -offsetY);
		
		g.translate(-scrollX, -scrollY);
		
		// Idle blink timing: 40 frames without a key turn blinkEnabled on, then the counter cycles
		// 0 to 9.
		blinkCounter++;
		
		if(blinkEnabled){
			if(blinkCounter == 10){
				blinkCounter = 0;
			}
		}
		else{
			if(blinkCounter == 40){
				blinkEnabled = true;
				blinkCounter = 0;
			}
		}
		
		if(midlet.mode==3){
			int[] timeParts = new int[3];
			
			// Minutes, seconds and tenths of elapsed plus penalty; 75300 ms shows as 01, 15 and
			// 03.
			timeParts[0] = (int) ((elapsed + penaltyTime)/1000L/60L);
			timeParts[1] = (int) ((elapsed + penaltyTime)/1000L)%60;
			timeParts[2] = (int) ((elapsed + penaltyTime)/100L)%10;
			
			for(int i = 0;i<3;i++){
				int number = timeParts[i];
				int divisor;
				for (divisor = 10; number - divisor >= 0; divisor *= 10) {}
				divisor /= 10;
				
				// Numbers below ten get a leading zero
				int leadingZero;
				// A single digit is drawn one place to the right, and the 0 glyph fills the first
				// place.
				if (number < 10) {
					leadingZero = 1;
				} else {
					leadingZero = 0;
				}
				int pos = leadingZero;
			    
			    while(divisor >= 1){
				        int digit = number/divisor;
				        number%=divisor;
				        divisor/=10; 

				        g.setClip(90+pos*11 +i*30, 10, 10, 10);
				        g.drawImage(midlet.digitsImage, 90+pos*11+i*30-digit*10, 0, Graphics.LEFT | Graphics.TOP); 
				        
				        if(leadingZero==1){
				        	g.setClip(90 +i*30, 10, 10, 10);
				        	g.drawImage(midlet.digitsImage, 90+i*30, 0, Graphics.LEFT | Graphics.TOP); 
				        }
				        pos++;
				 }
			}
			
			// Both separators use the strip's eleventh glyph, 100 pixels in.
			g.setClip(140, 10, 10, 10);
			g.drawImage(midlet.digitsImage, 40, 0, Graphics.LEFT | Graphics.TOP); 
			
			g.setClip(110, 10, 10, 10);
			g.drawImage(midlet.digitsImage, 10, 0, Graphics.LEFT | Graphics.TOP); 
		}
		
		if(won){
			g.setColor(0, 0, 0);
			g.setClip(0, 100, 176, 18);
			g.fillRect(0, 100, 176, 18);
			GameMidlet.drawText(g, "胜利！", 88, 100, Graphics.HCENTER
					| Graphics.TOP, true);
		}
		
		if(lost){
			if(midlet.mode!=3){
				g.setColor(0, 0, 0);
				g.setClip(0, 100, 176, 18);
				g.fillRect(0, 100, 176, 18);
				GameMidlet.drawText(g, "失败！", 88, 100, Graphics.HCENTER
						| Graphics.TOP, true);
			}
			else {
				System.out.println("addTime == "+penaltyCount);
				
				g.setColor(0, 0, 0);
				g.setClip(0, 100, 176, 36);
				g.fillRect(0, 100, 176, 36);
				// Mode 3 shows the penalty instead of the loss text: penaltyCount rows times 60
				// seconds.
				GameMidlet.drawText(g, "加罚时间：", 88, 102, Graphics.HCENTER
						| Graphics.TOP, true);
				GameMidlet.drawText(g, 
						Integer.toString(penaltyCount)+" X "+60
						+" = "+ Integer.toString(penaltyCount*60)+" 秒"
						, 88, 120, Graphics.HCENTER
						| Graphics.TOP, true);
			}
		}
	}
	
	/**
	 * Draws the help mode: the topic menu, the practice list and play, or a lesson screen with the
	 * map, the two characters, the text box and, during a demo, the key being pressed. The demo
	 * also runs from here, applying one scripted key per 20 frames.
	 */
	public void drawHelpScreen(Graphics g){
		
		g.drawImage(midlet.menuBackground, 0, 0, Graphics.LEFT
				| Graphics.TOP);
		
		if(helpState ==0){
			boolean  e0, e1, e2, e3;
			e0=true;
			e1=false;
			e2=false;
			e3=false;
			
			if (helpSelection == 0) {
				e0=true;
				e1=false;
				e2=false;
				e3=false;
			} else if (helpSelection == 1) {
				e0=false;
				e1=true;
				e2=false;
				e3=false;
			} else if (helpSelection == 2) {
				e0=false;
				e1=false;
				e2=true;
				e3=false;
			} else if (helpSelection == 3) {
				e0=false;
				e1=false;
				e2=false;
				e3=true;
			}
			GameMidlet.drawText(g, "基本规则",
				88, 40, Graphics.HCENTER | Graphics.TOP, e0);
			GameMidlet.drawText(g, "视点切换", 88,
					60, Graphics.HCENTER | Graphics.TOP, e1);
			GameMidlet.drawText(g, "特殊规则", 88,
					80, Graphics.HCENTER | Graphics.TOP, e2);
			GameMidlet.drawText(g, "练习模式", 88,
					100, Graphics.HCENTER | Graphics.TOP, e3);
		}
		else if(helpState !=4 && helpState !=5){
		
			g.translate(offsetX, offsetY);
			
			// Draw the level
			//
			drawGrid(g);
			
			if(pathStarted && !swapping && !sweeping && !won && !lost && !fallPending && fallFrames == 0 && !randomAnimating){
				drawPathArrows(g);
			}
			
			// Draw the cursor
			//
			if(!swapping && !sweeping && !won && !lost && !fallPending && fallFrames == 0 && !randomAnimating){
				drawCursor(g);
			}
		
			if (swapping)	drawSwapAnimation(g);
	
			if (randomAnimating)	drawRandomAnimation(g);
	
			if (sweeping)	drawSweep(g);
	
			drawFallingTiles(g);
			
			g.translate(-offsetX, -offsetY);
			
			g.setClip(0, 0, getWidth(), getHeight());
			
			g.drawImage(midlet.girlImage, 0, 146,
					Graphics.BOTTOM | Graphics.LEFT);
			
			g.drawImage(midlet.textBoxImage, 88, 204,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(midlet.boyImage, 176, 204,
					Graphics.BOTTOM | Graphics.RIGHT);
			
			switch (helpPhase) {
			case 0:
				// Text phase: the guide's blink frame shows on every eleventh frame from 0 to 55,
				// then guideBlink is -1 and the plain image stays.
				if(guideBlink%11 !=0){
					g.drawImage(midlet.guideImage, 13, 109,
							Graphics.LEFT| Graphics.TOP);
					
					if(guideBlink >=0){
					guideBlink++;
					}
				}
				else if(guideBlink%11 ==0){
					g.drawImage(midlet.guideBlinkImage, 13, 109,
							Graphics.LEFT| Graphics.TOP);
					
					if(guideBlink==55){
						guideBlink=-1;
					}
					else{
						guideBlink++;
					}
				}
				
				g.drawImage(midlet.playerImage, 138, 166,
						Graphics.LEFT| Graphics.TOP);
				
				break;
			case 1:
				
				g.drawImage(midlet.guideImage, 13, 109,
						Graphics.LEFT| Graphics.TOP);

				// Demo phase: the player's talk frame shows on every sixth frame up to 102, then
				// playerBlink stays at -1.
				if(playerBlink%6 !=0){

					g.drawImage(midlet.playerImage, 138, 166,
							Graphics.LEFT| Graphics.TOP);

					if(playerBlink >=0){
						playerBlink++;
						}
					break;
				}

				g.drawImage(midlet.playerTalkImage, 138, 166,
						Graphics.LEFT| Graphics.TOP);
				
				if(playerBlink==102){
					playerBlink=-1;
					break;
				}
				playerBlink++;
				break;
				
			case 2:
				g.drawImage(midlet.guideImage, 13, 109,
						Graphics.LEFT| Graphics.TOP);
				g.drawImage(midlet.playerImage, 138, 166,
						Graphics.LEFT| Graphics.TOP);
				break;
			default:
				break;
			}
			
			///----------------------------------------
			
			int lineLength=8;
	
			// Long texts scroll upwards
			if(texts[textIndex].length()/8>2){
				// Texts of more than two lines scroll up one pixel per frame until the last two
				// lines show; lines are 20 pixels apart, so a three-line text stops at -20.
				textScroll--;
				if(textScroll<=-(texts[textIndex].length()/8 - 2) * 20	)	textScroll = -(texts[textIndex].length()/8 - 2)*20;
			}
			
			// The text box clip holds two lines.
			g.setClip(10, 153, 159, 43);
			
			switch (helpPhase) {
			case 0:
			{
				int lineY=160;
				for (int k = 0; k < texts[textIndex].length()-lineLength;k+=lineLength) {
					GameMidlet.drawText(g,texts[textIndex].substring(k, k+lineLength),12,lineY+textScroll,
							Graphics.TOP | Graphics.LEFT, false);
					lineY+=20;
				}
				break;
			}
			case 1:
			{
				// Demo: show the key being pressed and replay it on the grid
				if(demoEnd==0){
					// helpSelection counts demo frames in blocks of ten. In odd blocks, 10 to 19,
					// 30 to 39 and so on, the arrow highlight shows on counts 0 to 7, the key runs
					// on count 3 and the script steps on count 9, so each scripted key takes 20
					// frames.
					helpSelection++;
					// Directions share one pad image with a highlighted arrow; 8, 48 and -7 show
					// their own parts of keypadImage.
					switch (demoKeys[demoStep]) {
					case -7:
						g.setClip(69,128, 39, 15);
						g.drawImage(midlet.keypadImage, 69,114,
								Graphics.LEFT| Graphics.TOP);
						break;	
					case 1:
						g.setClip(81,128, 14, 14);
						g.drawImage(midlet.keypadImage, 51,128,
								Graphics.LEFT| Graphics.TOP);
						if(helpSelection % 10 <= 7 && helpSelection/10 % 2 == 1)	{
							g.setClip(84,128, 8, 4);
							g.drawImage(midlet.keyHighlightImage, 84,118,
									Graphics.LEFT| Graphics.TOP);
						}
						break;
					case 2:
						g.setClip(81,128, 14, 14);
						g.drawImage(midlet.keypadImage, 51,128,
								Graphics.LEFT| Graphics.TOP);
						if(helpSelection % 10 <= 7 && helpSelection/10 % 2 == 1)	{
							g.setClip(81,132, 4, 6);
							g.drawImage(midlet.keyHighlightImage, 77,128,
									Graphics.LEFT| Graphics.TOP);
						}
						break;	
					case 5:
						g.setClip(81,128, 14, 14);
						g.drawImage(midlet.keypadImage, 51,128,
								Graphics.LEFT| Graphics.TOP);
						if(helpSelection % 10 <= 7 && helpSelection/10 % 2 == 1)	{
							g.setClip(91,132, 4, 6);
							g.drawImage(midlet.keyHighlightImage, 91,128,
									Graphics.LEFT| Graphics.TOP);
						}
						break;	
					case 6:
						g.setClip(81,128, 14, 14);
						g.drawImage(midlet.keypadImage, 51,128,
								Graphics.LEFT| Graphics.TOP);
						if(helpSelection % 10 <= 7 && helpSelection/10 % 2 == 1)	{
							g.setClip(84,138, 8, 4);
							g.drawImage(midlet.keyHighlightImage, 84,138,
									Graphics.LEFT| Graphics.TOP);
						}
						break;		
					case 8:
						g.setClip(80,128, 16, 12);
						g.drawImage(midlet.keypadImage, 66,128,
								Graphics.LEFT| Graphics.TOP);
						break;
					case 48:
						g.setClip(81,128, 14, 12);
						g.drawImage(midlet.keypadImage, 81,128,
								Graphics.LEFT| Graphics.TOP);
						break;
					default:
						break;
					}
				}
				
				if(demoEnd==0){
					if(helpSelection/10 % 2 == 1)	{
						if(helpSelection % 10  == 3){
							// -7 clears the path as the right soft key does in play, but keeps the
							// current cursor sprites.
							if(demoKeys[demoStep]==-7){
								for (int j = 0; j < 2; j++) {
									for (int k = 0; k < rows * cols; k++) {
										path[j][k] = -1;
									}
								}
								portalIndex = -1;
								pathLength = 0;
								entryPortalDir = 0;
								exitPortalDir = 0;
								pathStarted = false;
								midlet.pathActive = false;
							}
							else if(demoKeys[demoStep]==48){
								// 48 toggles the view and recentres in the 140 pixel lesson area,
								// as KEY_NUM0 does in keyPressed.
								if(viewMode==0){
									viewMode=1;
									tileSize=12;
									midlet.loadSmallImages();
								}
								else if(viewMode==1){
									viewMode=0;
									tileSize=15;
									midlet.loadLargeImages();
								}
								
								offsetX = (getWidth() - cols * tileSize) / 2;

								offsetY = (140 - rows * tileSize) / 2;
							}
							else {
								handleGameKey(demoKeys[demoStep]);
							}
						}
						
						if (helpSelection  % 10 == 9) {
							demoStep++;
							// After the last key the demo idles for 40 frames (3.2 s), counted
							// from demoEnd, and then resets. The view lesson skips the idle and
							// goes straight back to its text.
							if(demoStep==demoKeys.length){
								demoStep=0;
								demoEnd=helpSelection;
							}
							
							// Basic lesson milestones: steps 5, 14 and 15 show the next text line,
							// and steps 4 and 16 hand back to the text phase for a key press.
							if(helpState ==1){
								if(demoStep == 5 || demoStep == 14 ||demoStep == 15){
									textIndex++;
									if(textIndex>=texts.length)	textIndex=texts.length-1;
									textScroll=0;
								}
								if(demoStep == 4 || demoStep == 16){
									helpPhase= 0;
									playerBlink=0;
									guideBlink=0;
								}
							}
							
							// The view lesson returns to its text as soon as its script wraps,
							// without the idle wait.
							if(helpState ==2 && demoStep == 0){
								demoEnd=0;
								helpSelection=0;
								helpPhase= 0;
								playerBlink=0;
								guideBlink=0;
							}
						}
					}
				}
				else {
					helpSelection++;
					if(helpSelection == demoEnd+40){
						demoEnd=0;
						helpSelection=0;
						// After the idle the basic lesson starts over from its first text on a
						// reloaded map; the other two lessons only return to their text.
						if(helpState != 3 && helpState != 2){
							textIndex = 0;
							textScroll = 0;
							loadLevel();
							resetLevelState();
							offsetY = (140 - rows * tileSize) / 2;
							helpPhase=0;
							won=false;
							lost=false;
						}
						helpPhase= 0;
						playerBlink=0;
						guideBlink=0;
					}
				}
				
				g.setClip(10, 153, 159, 43);
				int lineY=160;
				for (int k = 0; k < texts[textIndex].length()-lineLength;k+=lineLength) {
					GameMidlet.drawText(g, texts[textIndex].substring(k, k+lineLength),12,lineY+textScroll,
							Graphics.TOP | Graphics.LEFT, false);
					lineY+=20;
				}
				break;
			}
			case 2:
			{
				int lineY=160;
				for (int k = 0; k < texts[textIndex].length()-lineLength;k+=lineLength) {
					GameMidlet.drawText(g,texts[textIndex].substring(k, k+lineLength),12,lineY+textScroll,
							Graphics.TOP | Graphics.LEFT, false);
					lineY+=20;
				}
				break;
			}
			default:
				break;
			}
			
			// The arrow shows where a key press will move the lesson on: on certain text lines of
			// each lesson, after a demo milestone, at the end of a scroll, or after the practice
			// win.
			if(helpState==1&&(textIndex==0||textIndex==1||textIndex==2&&demoStep==4
					||textIndex==7&&textScroll==-60
					||textIndex==8&&won
					||textIndex==9&&demoStep==0)	
					||helpState==2&&(textIndex==0||textIndex==1&&helpPhase==0||textIndex==2||textIndex==4)
					||helpState==3&&helpPhase==0&&
					(textIndex==0||textIndex==1||textIndex==2||textIndex==3||textIndex==4&&textScroll==-(texts[textIndex].length()/8 - 2) * 20)
					)	showNextArrow=true;
			
			else showNextArrow=false;

			if(showNextArrow){
				g.setClip(83,190+arrowBounce*2, 10, 7);
				g.drawImage(midlet.keyArrowImage, 83,190+arrowBounce*2,
						Graphics.LEFT| Graphics.TOP);
				arrowBounce++;
				if(arrowBounce==2)	arrowBounce=0;
			}
		}
		else if(helpState ==4){
			drawLevelSelect(g);
		}
		else if(helpState ==5){
			drawGameScreen(g);
		}
	}
	
	/**
	 * Marks in clearedRows each interior row holding a single element kind, random cells counting
	 * as a match. Cells before the first element are skipped unless one is tileCleared, which
	 * rejects the row; after it, any other code rejects it, and A and fixed A count as different.
	 */
	public void findUniformRows() {
		for (int row = 1; row < rows - 1; row++) {
			byte value = 0;
			for (int col = 1; col < cols - 1; col++) {
				if (value == 0) {
					if (grid[row][col] != tileElementA && grid[row][col] != tileElementB && grid[row][col] != tileFixedA && grid[row][col] != tileFixedB) {
						if (grid[row][col] == tileCleared) {
							break;
						}
					} else {
						value = grid[row][col];
					}
				} else {
					if (grid[row][col] != value && grid[row][col] != tileRandom) {
						break;
					}
					// R, A, R, A is marked A; R, R, A is not, because its value appears only on
					// the last interior column and the mark is set on a later column than the one
					// that set the value.
					if (col == cols - 2) {
						clearedRows[row] = value;
					}
				}
			}
		}
	}
	
	/**
	 * Repaints every 80 ms, about 12.5 frames a second; every frame count in this class is a count
	 * of these ticks. A cancelled java.util.Timer cannot be scheduled again, so each start builds
	 * a new one.
	 */
	public void startTimer() {
		timer = new Timer();
		repaintTask = new TimerTask() {
			public void run() {
				PuzzleCanvas.this.repaint();
			}
		};
		timer.schedule(repaintTask, 0L, 80L);
	}

	/**
	 * Called before the canvas hands over to the main menu or the ranking screen.
	 */
	public void stopTimer() {
		timer.cancel();
	}

}
