/*
 * Measures elapsed time with System.nanoTime. pause freezes the reading, and resume moves the
 * start forward by the paused span so the pause is not counted; a startTime of 0 means not
 * started.
 */
package co.pritavio.androidcore;

public class Stopwatch {

    private long startTime = 0;
    private long stopTime = 0;
    private boolean running = false;


    public void start() {
        this.startTime = System.nanoTime();
        this.running = true;
    }


    public void pause() {
        this.stopTime = System.nanoTime();
        this.running = false;
    }


    public void resume() {
        // The start moves on by the paused span, so the pause is not counted.
        if (!this.running) {
            this.startTime += System.nanoTime() - this.stopTime;
        }
        this.stopTime = 0;
        this.running = true;
    }

    public void reset() {
        this.startTime = 0;
        this.stopTime = 0;
        this.running = false;
    }

    /**
     * True from start until reset, including while paused.
     */
    public boolean isStarted() {
        return this.startTime != 0;
    }

    //elaspsed time in nanoseconds
    public long getElapsedTime() {
        long elapsed;
        if (running) {
            elapsed = (System.nanoTime() - startTime);
        } else {
            elapsed = (stopTime - startTime);
        }
        return elapsed;
    }

    //elaspsed time in seconds
    public long getElapsedTimeSecs() {
        long elapsed;
        if (running) {
            elapsed = ((System.nanoTime() - startTime) / 1000000000L);
        } else {
            elapsed = ((stopTime - startTime) / 1000000000L);
        }
        return elapsed;
    }
}
