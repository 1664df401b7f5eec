/*
 * An icon of vertical bars whose heights pulse in a wave. start stores the components to refresh
 * and starts an 80 ms Swing timer; each tick advances the frame counter and repaints those
 * components. paintIcon derives every bar's height from the frame at paint time. stop halts the
 * timer and forgets the components.
 */
package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.Timer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/** Animated 'loading' icon of vertical bars; while running it repaints the given components. */
public class UIBarsLoadIcon implements Icon {

    private final Dimension size;
    private final int bars;
    private final Timer timer;
    private Component[] targets = new Component[0];
    /**
     * Advanced once per timer tick; paintIcon uses it only modulo 12.
     */
    private int frame;

    public UIBarsLoadIcon(Dimension size, int bars) {
        this.size = size;
        this.bars = bars;
        timer = new Timer(80, e -> {
            frame++;
            for(Component c : targets) {
                c.repaint();
            }
        });
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    public void start(Component... components) {
        // Replaces any earlier targets; the icon animates only through these components' own
        // repaints calling paintIcon.
        targets = components;
        timer.start();
    }

    public void stop() {
        timer.stop();
        targets = new Component[0];
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(UIColorScheme.PELRABEX_MAIN_COLOR);
        // Example: width 30 and 5 bars give a 6 px slot, a 4 px bar, and a 1 px margin on each
        // side of the bar.
        int slot = size.width / bars;
        int barWidth = Math.max(1, slot * 2 / 3);
        for(int i = 0; i < bars; i++) {
            // One cycle lasts 12 frames (about 960 ms), and each bar lags its neighbour by 3
            // frames. The sine over 0..π sets the height between 35% and 100%; for example, frame
            // 0 and bar 2 give phase 0.5 and full height.
            double phase = (frame + i * 3) % 12 / 12.0;
            int h = (int) (size.height * (0.35 + 0.65 * Math.abs(Math.sin(phase * Math.PI))));
            g2.fillRect(x + i * slot + (slot - barWidth) / 2, y + (size.height - h) / 2, barWidth, h);
        }
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }
}
