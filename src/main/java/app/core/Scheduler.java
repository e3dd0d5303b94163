package app.core;

/**
 * Interface for handing Runnable work to a runner that can be paused and resumed.
 */
public interface Scheduler {
    void execute(Runnable r);
    void submit(Runnable r);
    void submit(Runnable r, int i);
    void pause();
    void resume();
}
