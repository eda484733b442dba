// Called back by BaseTimer when its delay has passed.
interface TimerInterface {

    /**
     * Runs on the timer thread, not on the UI thread.
     */
    void task(int id);
}
