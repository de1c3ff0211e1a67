/*
 * When run, resets the owner session's current value to null through CallSession.setCurrent.
 */
package unnamed;

public final class ClearTask implements Runnable {
    public final CallSession owner;

    public ClearTask(CallSession callSession) {
        this.owner = callSession;
    }

    @Override
    public final void run() {
        CallSession.setCurrent(this.owner, null);
    }
}
