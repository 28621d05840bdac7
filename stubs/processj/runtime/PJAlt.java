// Stand-in for the runtime that the compiled program links against; no registry serves it.
// Written from the program's calls, with only the members it uses.
package processj.runtime;

import java.util.List;

/** Chooses among channel guards the first, in setGuards order, whose writer waits. */
public class PJAlt {
  private final PJProcess process;
  private List<Boolean> preconditions;
  private List<Object> guards;

  public PJAlt(int count, PJProcess p) {
    process = p;
  }

  /** False when no precondition is true. */
  public boolean setGuards(List<Boolean> preconditions, List<Object> guards) {
    this.preconditions = preconditions;
    this.guards = guards;
    return preconditions.contains(true);
  }

  /**
   * The index of a guard whose writer waits, making the process ready; else -1, and the first
   * write on any guard makes it ready.
   */
  public int enable() {
    int index = ready();
    if (index >= 0) {
      process.ready = true;
      return index;
    }
    for (int i = 0; i < guards.size(); i++) {
      if (preconditions.get(i)) {
        channel(i).reader = process;
      }
    }
    return -1;
  }

  /** Withdraws the alt from every guard; returns the guard that fired. */
  public int disable(int index) {
    for (int i = 0; i < guards.size(); i++) {
      if (channel(i).reader == process) {
        channel(i).reader = null;
      }
    }
    return index >= 0 ? index : ready();
  }

  private int ready() {
    for (int i = 0; i < guards.size(); i++) {
      if (preconditions.get(i) && channel(i).writer != null) {
        return i;
      }
    }
    return -1;
  }

  private PJChannel<?> channel(int i) {
    return (PJChannel<?>) guards.get(i);
  }
}
