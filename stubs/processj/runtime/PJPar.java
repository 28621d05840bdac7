// Stand-in for the runtime that the compiled program links against; no registry serves it.
// Written from the program's calls, with only the members it uses.
package processj.runtime;

/** Counts the children of a par; the last one to end makes the parent ready again. */
public class PJPar {
  private int count;
  private final PJProcess parent;

  public PJPar(int count, PJProcess parent) {
    this.count = count;
    this.parent = parent;
  }

  /** Called from a child's finalize(). */
  public void decrement() {
    // The JVM's finalizer thread calls finalize() again on an unreachable process that the
    // scheduler has already finalized; only the scheduler's call counts.
    if (Thread.currentThread() != PJProcess.scheduler.thread) {
      return;
    }
    if (--count == 0) {
      parent.ready = true;
    }
  }

  public boolean shouldYield() {
    if (count > 0) {
      parent.ready = false;
    }
    return count > 0;
  }
}
