/*
 * Shows a charge prompt for the current locked mode and turns the user's choice into a purchase or
 * a return to the menu. On FIRE or the select code it asks SmsSender to send; only STATUS_SUCCESS
 * stops the repaint timer, adds the mode's flag to midlet.purchaseFlags, saves it through
 * midlet.prefs and goes to "loading", while a cancelled or failed send leaves the prompt open for
 * another try. The back code stops the timer and returns to the main menu, and UP and DOWN are
 * passed to midlet.scrollUp and midlet.advanceIfPossible.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PayPromptCanvas extends Canvas {
    final static int KEY_SELECT = 90000001;
    final static int KEY_BACK = 90000002;

    GameMidlet midlet;
    SmsSender smsSender;
    /**
     * Index 0 names the key for sending and index 1 the key for returning, as they appear in the
     * prompt text.
     */
    static String[] softKeyLabels = {"右软键", "左软键"};
    static String[] modeNames = {"教学模式", "迷图模式", "计时模式", "编辑模式"};
    TimerTask payTask;
    Timer timer;

    /**
     * One SmsSender is created here and reused for every send attempt on this screen.
     */
    PayPromptCanvas(GameMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
		smsSender=new SmsSender();
        startTimer();
    }

    public int getHeight() {
        return 208;
    }

    public int getWidth() {
        return 176;
    }

    protected void keyPressed(int key) {
        int keyEvent = mapKey(key);
        
        if(keyEvent==Canvas.FIRE||keyEvent == KEY_SELECT)
        {
			if(smsSender.send()==SmsSender.STATUS_SUCCESS)
			{
				stopTimer();
				// modeFlags and modeNames share modeIndex().
				midlet.purchaseFlags += midlet.modeFlags[modeIndex()];
		    	midlet.prefs.saveFlags(midlet.purchaseFlags);
		    	midlet.changeScreen(midlet, null, "loading");
			}
        }
        else if(keyEvent==KEY_BACK)
        {
            // The timer is stopped on both exits, because nothing else in this class cancels it.
            stopTimer();
            midlet.changeScreen(midlet, null, "返回主菜单");
        }
        else if(keyEvent==Canvas.UP)
        {
        	midlet.scrollUp();
        }
        else if (keyEvent == Canvas.DOWN)
        {
        	midlet.advanceIfPossible();

        }
    }

    /**
     * modeNames and modeFlags follow the menu order 教学模式, 迷图模式, 计时模式, 编辑模式, while
     * mode 1 is 迷图模式 and 2 教学模式, so mode 1 is entry 1 and modes 3 and 4 are entries 2 and 3.
     */
    int modeIndex() {
        if (midlet.mode == 1) {
            return 1;
        } else {
            return midlet.mode - 1;
        }
    }

    /**
     * 软键映射为选择/返回，其余按键映射为游戏动作
     */
    public int mapKey(int key) {
        if (key == 22 || key == -22) {
            return KEY_SELECT;
        } else if (key == 21 || key == -21) {
            return KEY_BACK;
        }

        return getGameAction(key);
    }

	static class PayPromptTask extends TimerTask {

        private final PayPromptCanvas owner;

        PayPromptTask(PayPromptCanvas owner) {
            this.owner = owner;
        }

        public void run() {
      System.out.println("Show Pay Message!");
            owner.repaint();
        }
    }


    protected void paint(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xFFFFFF);
        // modeNames[modeIndex()] requires mode to be 1, 3 or 4.
        midlet.drawWrappedText(
            graphics,
            "您还没有开通" 
+ modeNames[modeIndex()] + ",按"
                           + softKeyLabels[0] + "发送短信永久开通(收费一元)。按"
                           + softKeyLabels[1] + "回到主菜单.^欢迎加入星河游戏玩家群：12345678。",
            20,
            25,
            getWidth() - 40,
            getHeight() - 50
        );
        graphics.setColor(0x87E1FF);
        // The bottom bar is the last 23 pixels, from y 185, with 取消 at the left edge and 发送 at the
        // right, both starting at y 188.
        graphics.fillRect(0, getHeight() - 23, getWidth(), 23);
        graphics.setColor(0x000000);
        graphics.drawString("取消", 4, getHeight() - 20,
                            Graphics.TOP | Graphics.LEFT);
        graphics.drawString("发送", getWidth() - 4, getHeight() - 20,
                            Graphics.TOP | Graphics.RIGHT);
    }
    public void startTimer()
    {
        timer = new Timer();

        payTask = new PayPromptTask(this);

        // Repaints every 300 ms until a successful send or the back code cancels the timer.
        timer.schedule(payTask, 0, 300);
    }

    public void stopTimer()
    {
        timer.cancel();
    }
}
