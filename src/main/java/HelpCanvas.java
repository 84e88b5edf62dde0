/*
 * Draws a fixed 176x208 information screen whose content depends on viewMode: 0 shows credit
 * lines, 1 shows a two-page help text (rules and keys), and 2 shows the recorded times from
 * midlet.scores over midlet.gradeImage. keyPressed turns raw key codes into game actions or the
 * select and back codes through mapKey, lets back return through midlet.changeScreen, and in mode
 * 1 updates subPage and scrollOffset before asking for a repaint. paint reads those two fields to
 * choose the page and its first character, so every page change resets scrollOffset to 0.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HelpCanvas extends Canvas {
    /**
     * Not changed inside this class; paint draws views 0, 1 and 2, and for any other value only
     * the black background.
     */
    public int viewMode = 1;
    final static int KEY_SELECT = 90000001;

    private PuzzleCanvas puzzleCanvas;
    final static int KEY_BACK = 90000002;
    /**
     * Help page shown in mode 1: 1 is the rules text and 2 the key help; LEFT and RIGHT cycle it
     * within 1..2.
     */
    private int subPage = 1;

    /**
     * Index of the first character drawn on the current help page; the key handling below keeps it
     * at 0 or 60.
     */
    private int scrollOffset = 0;


    String rulesText="游戏中遍布着两种不同的翻翻牌，玩家需要移动光标确定起点后，沿着相邻的格子移动光标描绘轨迹，确定终点后，轨迹上两种翻翻牌会互换。若一横排的格子相同时就会消除。玩家在一次起点终点的过程中若能把翻翻牌全部消除，则可胜利过关。  ";
    String keyHelpText="上导航键或数字键2控制光标向上移动   下导航键或数字键8控制光标向下移动   左导航键或数字键4控制光标向左移动   右导航键或数字键6控制光标向右移动   确定或数字键5确定起点/终点         ";

    private GameMidlet midlet;

    public HelpCanvas(GameMidlet midlet, PuzzleCanvas puzzleCanvas)

    {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.puzzleCanvas = puzzleCanvas;
    }

    /**
     * Fixed size used by every layout calculation in paint, so getWidth() / 2 is always 88.
     */
    public int getHeight() 
    {
        return 208;
    }

    public int getWidth() 
    {
        return 176;
    }

    protected void keyPressed(int key) {
        int keyCode = mapKey(key);

        if (keyCode == KEY_BACK) 
        {
            // No return follows, so the same key still goes through the mode-1 handling below
            // before the repaint.
            midlet.changeScreen(midlet, puzzleCanvas, "返回主菜单");
        }

        if(viewMode == 1)
        {
        switch (keyCode) 
        {
            case Canvas.LEFT:
                // Going left wraps page 1 to 2, and going right wraps 2 to 1, so the two pages
                // loop.
                subPage--;
                if (subPage == 0) {
                    subPage = 2;
                }
                // A new page always starts from its first row.
                scrollOffset = 0;

                break;
            case Canvas.RIGHT:
                subPage++;
                if (subPage == 3) {
                    subPage = 1;
                }
                scrollOffset = 0;

                break;
            default:
                break;
        }

        switch (keyCode) {
            case Canvas.UP:
                if (subPage == 2) {
                    // One step is 60 characters, six 10-character rows; clamping at 0 means UP
                    // from 60 returns to the top and UP at the top does nothing.
                    scrollOffset -= 60;
                    if (scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }
                }

                if (subPage == 1) 
                {
                    scrollOffset -= 60;
                    if (scrollOffset < 0) 
                    {
                        scrollOffset = 0;
                    }
                }
                break;
            case Canvas.DOWN:
                if (subPage == 2)
					{
                    scrollOffset += 60;
                    // DOWN is capped at 60, so each page has two positions only: offset 0 and text
                    // starting at character 60.
                    if (scrollOffset >= 60) 
                    {
                        scrollOffset = 60;
                    }
                }

                if (subPage == 1) 
                {
                    scrollOffset += 60;
                    if (scrollOffset >= 60) 
                    {
                        scrollOffset = 60;
                    }
                }
                break;
            default:
                break;
        }

        }

        // Repaint runs for every key, including ones that changed nothing.
        repaint();
    }

    /**
     * 软键映射为选择/返回，其余按键映射为游戏动作
     */
    public int mapKey(int key) 
    {
        // Codes 22 and 21 with either sign become the select and back codes; anything else goes to
        // getGameAction, which gives 0 for a key with no game action.
        if (key == 22 || key == -22) {
            return KEY_SELECT;
        }
        if (key == 21 || key == -21) {
            return KEY_BACK;
        }

        return getGameAction(key);
    }

    protected void paint(Graphics g) 
    {
        // In ranking mode nothing is drawn until gradeImage has loaded.
        if (viewMode == 2) {
            if (midlet.gradeImage == null) 
            {
                return;
            }
        }

        g.setColor(0, 0, 0);
        // Clears the whole 176x208 screen to black before any view draws.
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));

        if (viewMode == 0) 
        {
            // Credit lines are centred at x 88 and spaced 20 pixels apart from y 30 to y 150.
            midlet.drawText(g, "开发商:", getWidth() / 2, 30,
                         Graphics.HCENTER | Graphics.TOP, true);
            midlet.drawText(g, "星河软件开发",
                         getWidth() / 2, 50, Graphics.HCENTER | Graphics.TOP, true);
            midlet.drawText(g, "工作室",
                         getWidth() / 2, 70, Graphics.HCENTER | Graphics.TOP, true);

            midlet.drawText(g, "更多精彩请访问:",
                         getWidth() / 2, 90, Graphics.HCENTER | Graphics.TOP, true);
            midlet.drawText(g, "wap.portal.example",
                         getWidth() / 2, 110, Graphics.HCENTER | Graphics.TOP, true);

            midlet.drawText(g, "www.studio.example",
                         getWidth() / 2, 130, Graphics.HCENTER | Graphics.TOP, true);

            midlet.drawText(g, "非常感谢您的使用", getWidth() / 2, 150,
                     Graphics.HCENTER | Graphics.TOP, true);

        }

        else if (viewMode == 1)
        {
            // The arrow image holds two arrows; the clip at x 40 shows its columns 0 to 13, and
            // the clip at x 121, with the image placed at x 108, shows its columns 13 to 25.
            g.setClip(40, 25, 14, 13);
            g.drawImage(midlet.arrowImage, 40, 25,
                        Graphics.TOP | Graphics.LEFT);

            g.setClip(121, 25, 13, 10);
            g.drawImage(midlet.arrowImage, 108, 25,
                        Graphics.TOP | Graphics.LEFT);

            // The clip is reset to the full screen so the page title at y 25 is not cut by the
            // arrow clip.
            g.setClip(0, 0, this.getWidth(), this.getHeight());

            if (subPage == 1)
            {
                midlet.drawText(g, "游戏规则",
                             getWidth() / 2, 25, Graphics.HCENTER | Graphics.TOP, true);
                g.setColor(0, 0, 0);
                // Text rows are clipped to y 50 to 169, room for six 20-pixel rows.
                g.setClip(0, 50, 176, 120);
                 // Rows are lineLength-character slices starting at scrollOffset, drawn 20 pixels
                 // apart; with scrollOffset 60 the first row is characters 60 to 69, and the loop
                 // runs only while i + lineLength is less than the text length.
                 int lineLength = 10;
                 int y = 50;
				// 每行显示10个字符
				for (int i = scrollOffset; i < rulesText.length() - lineLength; i += lineLength)
				{
					midlet.drawText(g, rulesText.substring(i, i + lineLength), 88, y, Graphics.TOP
							| Graphics.HCENTER, false);
					y += 20;
				}
            } 
            
            else if (subPage == 2)
            {
				midlet.drawText(g, "按键说明",
                             getWidth() / 2, 25, Graphics.HCENTER | Graphics.TOP, true);
	            g.setColor(0, 0, 0);
	            g.setClip(0, 50, 176, 120);
				int lineLength = 10;
                 int y = 50;
				// Same slicing as the rules page, applied to keyHelpText.
				for (int i = scrollOffset; i < keyHelpText.length() - lineLength; i += lineLength)
				{
					midlet.drawText(g, keyHelpText.substring(i, i + lineLength), 88, y, Graphics.TOP
							| Graphics.HCENTER, false);
					y += 20;
				}

            }
            else if (subPage == 3)
            {
            	
            }
        } else if (viewMode == 2) {
			// Background image at 0,0; the times are drawn over it from x 62.
			g.drawImage(midlet.gradeImage, 0, 0, Graphics.TOP
					| Graphics.LEFT);
           
            // Entry i goes on the row at y = 64 + 16 * i; entries equal to 0 are skipped but keep
            // their row, so later entries do not move up.
            for (int i = 0; i < midlet.scores.length; i++) 
            {
                if (midlet.scores[i] != 0) 
                {
                    boolean flag = false;
                    if (i == 0) 
                    
                    {
                        // Only entry 0 passes true as the last argument of drawText.
                        flag = true;
                    }

                    // 记录以十分之一秒为单位
                    int min = midlet.scores[i] / 10 / 60;
                    // Example: a score of 1234 tenths is 123 seconds, so min is 2, sec 3 and mSec
                    // 4, shown as "2 分 3 秒 4".
                    int sec = (midlet.scores[i] / 10) % 60;
                    int mSec = midlet.scores[i] % 10;

                    midlet.drawText(g, Integer.toString(min) + " 分 " +
                                 Integer.toString(sec) + " 秒 " +
                                 Integer.toString(mSec)

                        , 62, 64 + i * 16, Graphics.TOP | Graphics.LEFT, flag);
                }
            }
        }

    }

    }
