import java.util.Timer;
import java.util.TimerTask;

// A one-shot timer task that calls task(id) on its TimerInterface.
class BaseTimer extends TimerTask {

    /**
     * One shared timer thread runs every task, so a slow task(id) delays the others.
     */
    private static final Timer TIMER = new Timer();

    private final TimerInterface target;
    private final int id;

    BaseTimer(TimerInterface target, int id) {
        this.target = target;
        this.id = id;
    }

    public void run() {
        target.task(id);
    }

    // calls target.task(id) once, after ms milliseconds
    static void schedule(long ms, TimerInterface target, int id) {
        TIMER.schedule(new BaseTimer(target, id), ms);
    }
}
