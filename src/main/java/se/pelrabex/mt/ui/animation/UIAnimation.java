package se.pelrabex.mt.ui.animation;

import javax.swing.Timer;

/** Swing-timer tween: calls back on the EDT with eased values from start to end, the last call with done = true. */
public class UIAnimation {

    private static final int FRAME_MS = 15;

    public interface Callback {
        void update(int value, boolean done);
    }

    private final Callback callback;
    private Timer timer;

    public UIAnimation(Callback callback) {
        this.callback = callback;
    }

    /** Animates from {@code from} to {@code to} in {@code durationMs}; restarts if already running. */
    public void start(int from, int to, int durationMs) {
        if(timer != null) {
            timer.stop();
        }
        long begin = System.currentTimeMillis();
        timer = new Timer(FRAME_MS, null);
        timer.addActionListener(e -> {
            double t = durationMs <= 0 ? 1.0 : Math.min(1.0, (System.currentTimeMillis() - begin) / (double) durationMs);
            double eased = 1 - Math.pow(1 - t, 3);
            boolean done = t >= 1.0;
            if(done) {
                ((Timer) e.getSource()).stop();
            }
            callback.update(from + (int) Math.round((to - from) * eased), done);
        });
        timer.setInitialDelay(0);
        timer.start();
    }

    public boolean isRunning() {
        return timer != null && timer.isRunning();
    }
}
