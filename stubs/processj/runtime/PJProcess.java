// Stand-in for the runtime that the compiled program links against; no registry serves it.
// Written from the program's calls, with only the members it uses.
package processj.runtime;

/** A cooperative process: run() does one step and returns; runLabel says where the next resumes. */
public abstract class PJProcess {
  public static Scheduler scheduler;

  protected int runLabel = 0;

  /** False while the process waits on a channel, a par or a timer; the scheduler skips it. */
  boolean ready = true;
  boolean terminated = false;

  public abstract void run();

  public void schedule() {
    scheduler.insert(this);
  }

  /** Marks where run() gives up the processor; every caller returns right after it. */
  protected void yield() {
  }

  /** Marks where run() resumes. */
  protected void resume(int label) {
  }

  protected void label(int label) {
  }

  protected void terminate() {
    terminated = true;
  }

  protected void setNotReady() {
    ready = false;
  }

  /** Called by the scheduler once the process has terminated. */
  public void finalize() {
  }
}
