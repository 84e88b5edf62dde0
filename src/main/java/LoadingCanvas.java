/*
 * Shows a progress bar while the images for the current game mode are loaded and a new
 * PuzzleCanvas is built, then hands over to the "start" screen. A Timer started in the constructor
 * calls repaint every 300 ms, and each paint adds 12 to progress. The loading work runs in paint
 * when progress equals 24, on the third paint, and the tenth paint brings progress to 120, which
 * stops the timer and switches screens.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends Canvas {

    GameMidlet midlet;
    TimerTask repaintTask;
    Timer timer;
    int progress;

    public LoadingCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        startTimer();
    }

    public int getHeight() {
        return 208;
    }

    public int getWidth() {
        return 176;
    }

    public void paint(Graphics g)
    {

        // The check comes before the increment, so the loading runs once, on the paint that finds
        // progress at 24.
        if (progress == 24) {

            midlet.clearGameImages();
            if (midlet.mode == 1 || midlet.mode == 3 || midlet.mode == 4)
                midlet.loadLargeImages();
            else if (midlet.mode == 2)
                midlet.loadBoyGirlImages();
            midlet.loadBackgroundImages();
            System.out.println(midlet.puzzleCanvas == null);
            System.out.println("%%%%%%%%%%%%%%");
            if (midlet.puzzleCanvas != null)
            {
                midlet.puzzleCanvas = null;
            }
            midlet.puzzleCanvas = new PuzzleCanvas(midlet);
        }

        if (progress < 120) {
            progress += 12;
            if (progress == 120) {

                progress = 0;

                stopTimer();

                midlet.changeScreen(midlet, null, "start");

            }
        }

        g.setColor(0,0,0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xffffff);
        g.fillRect(27, 100, 122, 7);
        g.setColor(0);
        // The black fill grows inside the white 122-pixel frame by progress pixels, 12 per tick.
        g.fillRect(28, 101, progress, 5);

    }
        static class LoadingTask extends java.util.TimerTask {

        private final LoadingCanvas owner;

        LoadingTask(LoadingCanvas owner) {
            this.owner = owner;
        }

        public void run() {
            System.out.println("loading-----------");
            owner.repaint();
        }
    }
        public void startTimer()
    {
        timer = new Timer();

        repaintTask = new LoadingTask(this);

        timer.schedule(repaintTask, 0, 300);
    }

    public void stopTimer()
    {
        timer.cancel();
    }

}
