package hui.surf.editor;

import java.awt.Image;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;

/**
 * Displays a splash image on startup and clears it after a short delay.
 */
public class SplashScreen {

    ShaperFrame2 frame;

    static final int SPLASH_DELAY_MS = 3000;

    /**
     * The overlay is set and a repaint requested at once. A java.util.Timer clears it after
     * SPLASH_DELAY_MS.
     */
    public void showSplash(final ShaperFrame2 frame) {
        ClassLoader cl = getClass().getClassLoader();
        URL url = cl.getResource("images/splash.png");
        // If the resource is missing, url is null and the ImageIcon constructor throws.
        ImageIcon icon = new ImageIcon(url);

        frame.setSplashImage(icon.getImage());
        frame.getGlassPane().repaint();

        // The task runs on the timer's own thread, not the Swing event thread. The timer thread is
        // a daemon, so it never keeps the program running.
        Timer timer = new Timer("splash", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                frame.setSplashImage((Image) null);
                frame.getGlassPane().repaint();
            }
        }, SPLASH_DELAY_MS);

    }


}
