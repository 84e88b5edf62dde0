/*
 * Shows a full-screen splash driven by a 300 ms timer whose ticks request a repaint and advance
 * two counters. The mode copied from the MIDlet's canvasMode picks the branch: mode 1 centres the
 * logo until tickCount passes 5, then stops the timer, loads assets and switches to the start
 * screen; mode 2 fills a dark background and switches to the exit screen after ten ticks.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas // 實體類別 SplashCanvas, 繼承自 Canvas
{

	private Image backgroundImage;
	private int initialCount = 0;
	private int tickCount = 0;
	int elapsedTicks;
	private GameMidlet myMIDlet; // 宣告 myMIDlet 屬性
	int state;
	private Timer timer;

	public SplashCanvas(GameMidlet mIDlet) {
		setFullScreenMode(true);
		String RESOURCE_PATH = "/Image/";
		try {
			backgroundImage = Image.createImage(RESOURCE_PATH + "bbo.png");
		} catch (Exception e) {
			System.out.println("first Image Error!");
		}
		this.myMIDlet = mIDlet;
		// Read once here, so later changes to canvasMode do not affect this canvas.
		state = myMIDlet.canvasMode;

		elapsedTicks = 0;
		startTimer();
	}

	/**
	 * Fixed size used for layout whatever the real display is.
	 */
	public int getHeight() {
		return 208;
	}

	public int getWidth() {
		return 176;
	}

	protected void keyPressed(int keyCode) {
	}

	public void paint(Graphics g) {
		if (state == 1) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			if (tickCount <= 5) {
				if (backgroundImage != null) {
					g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
			} else {
				// splash time is over: stop ticking and hand over to the game
				stopTimer();
				backgroundImage = null;
				myMIDlet.loadCoverImages();
				myMIDlet.loadCommonAssets();
				myMIDlet.changeScreen(myMIDlet, null, "开始");
			}
		} else if (state == 2) {
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(40, 23, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(234, 184, 134);
			if (elapsedTicks >= 10) {
				myMIDlet.changeScreen(myMIDlet, null, "退出游戏");
			}
		}
	}

	public void startTimer() {
		timer = new Timer();
		// Starts at once with no delay, so the logo stays up for roughly six ticks of 300 ms.
		timer.schedule(new RepaintTask(), 0, 300);
	}

	public void stopTimer() {
		timer.cancel();
	}

	private class RepaintTask extends TimerTask {
		public void run() {
			repaint();
			tickCount++;
			elapsedTicks++;
		}
	}
}
