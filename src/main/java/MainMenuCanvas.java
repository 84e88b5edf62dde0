/*
 * Runs the main menu: a cover image, then, once any key has set midlet.menuShown, a three-row
 * carousel of nine items with the selected one in the middle. keyPressed moves selectedIndex with
 * wraparound and recomputes prevIndex and nextIndex, toggles sound for item 5, and for any other
 * item stops the repaint timer and passes the item text and puzzleCanvas to midlet.changeScreen. A
 * Timer repaints every 100 ms, and paint returns early until the cover, bar, arrow and menu-text
 * images are all loaded. Labels are drawn from slices of the menuTextImage strip, not from
 * menuItems.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MainMenuCanvas extends Canvas {

    final static int KEY_SELECT = 90000001;
    final static int KEY_BACK = 90000002;
    /**
     * Neighbours of selectedIndex in 0..8, wrapping at both ends; they start at 0 and 2 with item
     * 1 selected.
     */
    int prevIndex;
    int nextIndex;
    final GameMidlet midlet;
    int selectedIndex;

    String[] menuItems;
    PuzzleCanvas puzzleCanvas;

    /**
     * soundLabel is only ever set to one of these two fields, so comparing it with == against them
     * decides which one it holds.
     */
    String soundOnText = "\u58f0\u97f3\u5f00";
    String soundOffText = "\u58f0\u97f3\u5173";
    String soundLabel;

    TimerTask repaintTask;
    Timer timer;

    /**
     * 构造程序的主菜单类
     * @param midlet
     */
    public MainMenuCanvas(GameMidlet midlet) {

        soundLabel = soundOnText;
        // Index 5 holds the sound label and is overwritten from soundLabel on every paint; the
        // other texts name screens for changeScreen.
        menuItems = new String[]{"教学模式","迷图模式","计时模式",
        "编辑模式","游戏帮助",soundLabel,"更多下载","关于","退出游戏"};
        selectedIndex = 1;
        prevIndex = 0;
        nextIndex = 2;
        // Passed unchanged to every changeScreen call from this menu.
        puzzleCanvas = new PuzzleCanvas();
        setFullScreenMode(true);
        this.midlet = midlet;
        startTimer();
    }

    public void startTimer()
    {
        timer = new Timer();

        repaintTask = new MainMenuRepaintTask(this);

        // Repaints every 100 ms from the start, so paint keeps checking until the images exist.
        timer.schedule(repaintTask, 0, 100);
    }

    public void stopTimer()
    {
        timer.cancel();
    }

    public int getHeight() {
        return 208;
    }

    public int getWidth() {
        return 176;
    }

    static class MainMenuRepaintTask extends java.util.TimerTask {

        private final MainMenuCanvas owner;

        MainMenuRepaintTask(MainMenuCanvas owner) {
            this.owner = owner;
        }

        public void run() {
            owner.repaint();
        }
    }
    /**
     * 按键消息处理
     * @param key
     */
    public void keyPressed(int key)
    {
        // The first key only dismisses the press-key prompt and is otherwise ignored.
        if(!midlet.menuShown)
        {
            midlet.menuShown =true;
            midlet.pressKeyImage=null;
            return;
        }
        int localKey = mapKey(key);
        if (localKey == KEY_SELECT) {
            // Item 5 toggles sound instead of leaving the menu; soundEnabled is written too,
            // because paint reads it back to choose the label.
            if (selectedIndex == 5) {
                if (soundLabel == soundOnText) {
                    soundLabel = soundOffText;
                    midlet.soundEnabled = false;
                    midlet.stopSound();
                } else if (soundLabel == soundOffText) {
                    soundLabel = soundOnText;
                    midlet.soundEnabled = true;
                }

                repaint();
            } else {
                // A cancelled java.util.Timer cannot be scheduled again, so startTimer must build
                // a new Timer if this menu is shown again.
                stopTimer();
                // The item text itself names the target passed to changeScreen.
                midlet.changeScreen(midlet, puzzleCanvas, menuItems[selectedIndex]);
            }
        }

        if (localKey==Canvas.UP) {
            // Example: moving up from item 0 wraps selectedIndex to 8, giving prevIndex 7 and
            // nextIndex 0.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 8;
            }
            prevIndex = selectedIndex - 1;
            if (prevIndex < 0) {
                prevIndex = 8;
            }
            nextIndex = selectedIndex + 1;
            if (nextIndex > 8) {
                nextIndex = 0;
            }
            repaint();
        }
        else if (localKey == Canvas.DOWN) {
            selectedIndex++;
            if (selectedIndex > 8) {
                selectedIndex = 0;
            }
            prevIndex = selectedIndex - 1;
            if (prevIndex < 0) {
                prevIndex = 8;
            }
            nextIndex = selectedIndex + 1;
            if (nextIndex > 8) {
                nextIndex = 0;
            }
            repaint();
        } else if (localKey == Canvas.FIRE) {
            if (selectedIndex == 5) {
                if (soundLabel == soundOnText) {
                    soundLabel = soundOffText;
                    midlet.soundEnabled = false;
                    midlet.stopSound();
                } else if (soundLabel == soundOffText) {
                    soundLabel = soundOnText;
                    midlet.soundEnabled = true;
                }
                repaint();
            } else {
                stopTimer();
                midlet.changeScreen(midlet, puzzleCanvas, menuItems[selectedIndex]);
            }
        }
    }

    /**
     * 软键映射为选择/返回，其余按键映射为游戏动作
     */
    public int mapKey(int key) {
        if (key == 22 || key == -22) {
            return KEY_SELECT;
        }
        if (key == 21 || key == -21) {
            return KEY_BACK;
        }

        return getGameAction(key);
    }

    public void paint(Graphics g) {
            if (midlet.coverImage == null || midlet.barMenuImage == null || midlet.arrowImage == null || midlet.menuTextImage==null) 
            {
                return;
            }


            // soundEnabled decides the label on every frame, so a change made elsewhere shows up
            // at the next repaint.
            if (midlet.soundEnabled) {
                soundLabel = soundOnText;
            } else {
                soundLabel = soundOffText;
            }

            menuItems[5] = soundLabel;

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());

            // Centres a 176x204 layout; at the fixed 176x208 size this shifts drawing 2 pixels
            // down and 0 across.
            g.translate((getWidth() - 176) / 2, (getHeight() - 204) / 2);

            g.drawImage(midlet.coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            if (midlet.menuShown) {
                g.drawImage(midlet.barMenuImage, 88, 120, Graphics.TOP
                    | Graphics.HCENTER);

                // The arrow image holds two 13-pixel arrows; placed at x 35, the left clip at x 48
                // shows its columns 13 to 25, and placed at x 115 the right clip shows columns 0
                // to 12.
                g.setClip(48, 152, 13, 10);

                g.drawImage(midlet.arrowImage, 35, 152, Graphics.TOP
                    | Graphics.LEFT);

                g.setClip(115, 152, 13, 10);

                g.drawImage(midlet.arrowImage, 115, 152, Graphics.TOP
                    | Graphics.LEFT);

                // menuTextImage is a strip of 13-pixel rows, row k for item k, and placing it at y
                // = clipTop - 13k lines row k up with the clip. The selected row is drawn at x 14,
                // so the clip at x 63 shows image columns 49 to 97, while the neighbours placed at
                // x 63 show columns 0 to 48.
                if (selectedIndex != 5) {
                    g.setClip(63, 150, 49, 13);

                    g.drawImage(midlet.menuTextImage, 14, 150
                        - selectedIndex * 13, Graphics.TOP | Graphics.LEFT);
                } else {
                    // For the sound item the row depends on state: 150 - 85 = 65 picks row 5 when
                    // sound is on and 150 - 33 = 117 picks row 9 when it is off; the previous and
                    // next rows use the same rows 5 and 9.
                    if (soundLabel == soundOffText) {
                        g.setClip(63, 150, 49, 13);

                        g.drawImage(midlet.menuTextImage, 14, 33, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(63, 150, 49, 13);

                        g.drawImage(midlet.menuTextImage,14,85,Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (prevIndex != 5) {
                    g.setClip(63, 130, 49, 13);

                    g.drawImage(midlet.menuTextImage, 63, 130
                        - prevIndex * 13, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (soundLabel == soundOffText) {
                        g.setClip(63, 130, 49, 13);

                        g.drawImage(midlet.menuTextImage, 63, 13, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(63, 130, 49, 13);

                        g.drawImage(midlet.menuTextImage,63,65,Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (nextIndex != 5) {
                    g.setClip(63, 170, 49, 13);

                    g.drawImage(midlet.menuTextImage, 63, 170
                        - nextIndex * 13, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (soundLabel == soundOffText) {
                        g.setClip(63, 170, 49, 13);

                        g.drawImage(midlet.menuTextImage, 63, 53, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(63, 170, 49, 13);

                        g.drawImage(midlet.menuTextImage,63,105,Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            else 
            {
                
                // Before menuShown is set, only a black strip and the centred pressKeyImage are
                // drawn over the cover.
                g.setColor(0,0,0);
                g.fillRect(0, 160, 176, 13);
                g.drawImage(midlet.pressKeyImage, 88, 160, Graphics.TOP
                    | Graphics.HCENTER);
            }
    }
}
