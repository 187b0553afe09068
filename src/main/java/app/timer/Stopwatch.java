/*
 * Adds up elapsed wall-clock milliseconds across runs. start resumes without clearing the total,
 * restart zeroes it, and stop adds the current run to it. A getElapsed call while running also
 * adds the time so far and moves the start point to now, so time is never counted twice.
 */
package app.timer;

public class Stopwatch {
    /**
     * Holds -1 until the first start or restart.
     */
    private long startTimeMillis = -1;
    private long elapsedMillis = 0;
    private boolean stopped = true;

    public long getElapsed() {
        if (stopped) {
            return elapsedMillis;
        }
        elapsedMillis += (System.currentTimeMillis() - startTimeMillis);
        startTimeMillis = System.currentTimeMillis();
        return elapsedMillis;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Starts the stopwatch. there is no effect to calling this more than once while it is running.
     */
    public void start() {
        if (!stopped) {
            return;
        }
        startTimeMillis = System.currentTimeMillis();
        stopped = false;
    }

    public void restart() {
        startTimeMillis = System.currentTimeMillis();
        elapsedMillis = 0;
        stopped = false;
    }

    public long stop() {
        if (stopped) {
            return elapsedMillis;
        }
        stopped = true;
        elapsedMillis += (System.currentTimeMillis() - startTimeMillis);
        return elapsedMillis;
    }

}
