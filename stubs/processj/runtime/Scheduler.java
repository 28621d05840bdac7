// Stand-in for the runtime that the compiled program links against; no registry serves it.
// Written from the program's calls, with only the members it uses.
package processj.runtime;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.PriorityQueue;

/** Runs the queued processes in turn on one thread, and wakes the processes whose timers are due. */
public class Scheduler {
  private final ArrayDeque<PJProcess> queue = new ArrayDeque<>();
  final PriorityQueue<PJTimer> timers = new PriorityQueue<>(Comparator.comparingLong(t -> t.deadline));
  Thread thread;

  void insert(PJProcess p) {
    queue.add(p);
  }

  public void start() {
    thread = Thread.currentThread();
    // How many processes in a row were skipped as not ready
    int skipped = 0;
    while (!queue.isEmpty()) {
      // Timers fire only between runs, so a wake-up never lands before the process's setNotReady().
      while (!timers.isEmpty() && timers.peek().deadline <= PJTimer.read()) {
        timers.poll().process.ready = true;
      }
      PJProcess p = queue.poll();
      if (p.ready) {
        p.run();
        skipped = 0;
      } else {
        skipped++;
      }
      if (p.terminated) {
        p.finalize();
      } else {
        queue.add(p);
      }
      // No process is ready: sleep until the next timer is due, or a while when none is queued
      // (a deadlock, which nothing here can end).
      if (skipped > 0 && skipped >= queue.size()) {
        skipped = 0;
        long wait = timers.isEmpty() ? 100 : timers.peek().deadline - PJTimer.read();
        try {
          if (wait > 0) {
            Thread.sleep(wait);
          }
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }
}
