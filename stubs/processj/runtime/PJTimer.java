// Stand-in for the runtime that the compiled program links against; no registry serves it.
// Written from the program's calls, with only the members it uses.
package processj.runtime;

/** Makes its process ready at or after its deadline, in milliseconds. */
public class PJTimer {
  final PJProcess process;
  final long deadline;

  public PJTimer(PJProcess p, long deadline) {
    process = p;
    this.deadline = deadline;
  }

  /** Queues the timer with the scheduler, which fires it between runs. */
  public void start() throws InterruptedException {
    PJProcess.scheduler.timers.add(this);
  }

  /** The time now in milliseconds. */
  public static long read() {
    return System.currentTimeMillis();
  }
}
