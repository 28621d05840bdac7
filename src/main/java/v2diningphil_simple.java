/*
 * Simulates three dining philosophers as cooperatively scheduled processes. main starts a
 * scheduler and a top process, and the college process builds six one-to-one Boolean channels and
 * runs three philosophers and three forks in parallel. Each process is a resumable state machine:
 * before yielding it stores a resume point in runLabel, and on its next run a switch on runLabel
 * jumps back there, so values that must outlive a yield live in fields. A philosopher writes true
 * on both of its fork channels to pick the forks up, and again to put them down. A fork reads a
 * pick-up and the matching put-down from the same channel before it alts again, and PJPar counters
 * let a parent wait for the children it scheduled.
 */
import java.util.Arrays;
import java.util.List;

import processj.runtime.PJAlt;
import processj.runtime.PJChannel;
import processj.runtime.PJOne2OneChannel;
import processj.runtime.PJPar;
import processj.runtime.PJProcess;
import processj.runtime.PJTimer;
import processj.runtime.Scheduler;

import std.io;
import std.jl_random;

/// Three philosophers share three forks. Each philosopher thinks and eats
/// for random timed delays; each fork serves its two neighbours through an alt.
///
public class v2diningphil_simple {
  /**
   * Top process: runs the college as its only child and terminates once that child has finalized.
   */
  public static class _proc$main1231766951 extends PJProcess {
    protected String[] args;

    public _proc$main1231766951 (String[] args) {
      this.args = args;
    }

    public synchronized void run () {
      // runLabel 1 means the process yielded while waiting on its par; resuming leads straight to
      // terminate.
      switch (runLabel) {
        case 1:
          // * Resume Point: [1] *
          resume(1);
          label(1);
          break;
        default:
        {
          // Count 1 matches the single child scheduled below, whose finalize decrements it.
          PJPar par = new PJPar(1, this);

          new _proc$college39797() {
            public void finalize () {
              par.decrement();
            }
          }.schedule();

          // While the child is still running, the process stores resume point 1 and yields instead
          // of terminating early.
          if (par.shouldYield()) {
            runLabel = 1;
            yield();
            return;
          }
          break;
        }
      }

      terminate();
    }
  }

  public static void main (String[] args) {
    // The static scheduler is assigned before the first schedule call, and start is called only
    // after the top process is queued.
    PJProcess.scheduler = new Scheduler();
    new _proc$main1231766951(args).schedule();
    PJProcess.scheduler.start();
  }

  // Helper method
  @SuppressWarnings("unchecked")
  public static Object fillArray (Object a, Class cls, int dim) {
    // Recurses dim levels into a nested array and fills each element at the last level with a new
    // instance of cls, so a 2x3 array with dim 2 gets six instances; a non-array argument is
    // returned unchanged.
    if (a.getClass().isArray()) {
      Object[] array = (Object[]) a;
      for (int i=0; i < array.length; ++i) {
        if (dim != 1) {
          fillArray(array[i], cls, dim - 1);
        } else {
          try {
            // If instantiation throws, the exception is dropped and that element keeps its
            // previous value.
            array[i] = cls.newInstance();
          } catch (Exception e) {
            // Ignore..
          }
        }
      }
    }
    return a;
  }

  // Process declaration
  public static class _proc$philosopher$1042819656 extends PJProcess {
    /**
     * The philosopher's ends of its two fork channels; each true written is either a pick-up or a
     * put-down.
     */
    protected PJChannel<Boolean> left, right;
    protected int id;

    // Philosopher with access to left and right
    public _proc$philosopher$1042819656 (int phil, PJChannel<Boolean> left, PJChannel<Boolean> right) {
      this.id    = phil;
      this.left  = left;
      this.right = right;
    }

    /**
     * These are fields rather than locals because run returns at every yield and must find the
     * values again on resume.
     */
    protected PJOne2OneChannel<Boolean> fake;
    protected boolean any;
    protected boolean forever;
    protected PJTimer t;
    protected int random_num;
    protected long current_time;

    public synchronized void run () {
      // Step of the loop body to continue with
      int step;

      // Maps the stored resume point to the loop step to continue with: 1 after thinking, 2 after
      // both pick-ups, 3 after eating, and 0 after both put-downs.
      switch (runLabel) {
        case 1:
          // * Resume Point: [1] *
          resume(1);
          step = 1;
          break;
        case 2:
          // * Resume Point: [2] *
          resume(2);
          label(2);
          step = 2;
          break;
        case 3:
          // * Resume Point: [3] *
          resume(3);
          step = 3;
          break;
        case 4:
          // * Resume Point: [4] *
          resume(4);
          label(4);
          step = 0;
          break;
        default:
          // First run only: sets forever and starts at the thinking step.
          fake = new PJOne2OneChannel<Boolean>();
          forever = true;
          step = 0;
          break;
      }

      // Infinite loop
      while (true) {
        // Steps run in order: 0 think, 1 pick up both forks, 2 eat, 3 put down both forks, then 0
        // again. continue moves to the next step in the same run, while break leaves the switch so
        // that the return below ends the run.
        switch (step) {
          case 0:
            if (forever) {
              io.println(id+": I am thinking");
              // The timer expires random_num * 10 units after now, so a draw of 4 sets it to
              // current_time + 40.
              random_num = jl_random.getRandomNumber(1,10);
              current_time = PJTimer.read();
              t = new PJTimer(this, current_time + (random_num * 10));

              // Thinking
              try {
                t.start();
                // The process is marked not ready before yielding, so this run ends waiting on the
                // timer; resume point 1 continues at the pick-up step.
                setNotReady();
                runLabel = 1;
                yield();
                break;
              } catch (InterruptedException e) {
                System.out.println("An Interrupted exception occurred for a timer!");
                // If starting the timer is interrupted, the thinking delay is skipped and the
                // philosopher goes straight to picking up forks.
                step = 1;
                continue;
              }
            }
            // Reached only if forever is false, and forever is only ever set to true.
            terminate();
            break;
          case 1:
          {
            label(1);

            // par
            PJPar par = new PJPar(2, this);

            // Write fork 'left'
            (new PJProcess() {
              public synchronized void run() {
                switch (runLabel) {
                  case 1:
                    resume(1);
                    label(1);
                    terminate();
                    break;
                  default:
                    // Writes true and yields; the child comes back at resume point 1 only to
                    // terminate.
                    left.write(this, true);
                    runLabel = 1;
                    yield();
                    break;
                }
              }

              public void finalize() {
                par.decrement();
              }
            }).schedule();

            // Write fork 'right'
            (new PJProcess() {
              public synchronized void run() {
                switch (runLabel) {
                  case 1:
                    resume(1);
                    label(1);
                    terminate();
                    break;
                  default:
                    right.write(this, true);
                    runLabel = 1;
                    yield();
                    break;
                }
              }

              public void finalize() {
                par.decrement();
              }
            }).schedule();

            // If either fork has not yet accepted its write, the philosopher yields with resume
            // point 2 and starts eating only when resumed; otherwise it continues directly.
            if (par.shouldYield()) {
              runLabel = 2;
              yield();
              break;
            }
            step = 2;
            continue;
          }
          case 2:
            // Timer
            random_num = jl_random.getRandomNumber(1,10);
            current_time = PJTimer.read();
            t = new PJTimer(this, current_time + (random_num * 10));
            try {
              t.start();
              setNotReady();
              runLabel = 3;
              yield();
              break;
            } catch (InterruptedException e) {
              System.out.println("An Interrupted exception occurred for a timer!");
              // An interrupted eating timer leads straight to putting the forks down.
              step = 3;
              continue;
            }
          default:
          {
            label(3);
            // Printed after the eating delay and before the forks are released.
            io.println(id+": I am eating DONE -------------------- "+id);

            // par
            PJPar par2 = new PJPar(2, this);

            // Put down fork 'left'
            (new PJProcess() {
              public synchronized void run() {
                switch (runLabel) {
                  case 1:
                    resume(1);
                    label(1);
                    terminate();
                    break;
                  default:
                    left.write(this, true);
                    runLabel = 1;
                    yield();
                    break;
                }
              }

              public void finalize() {
                par2.decrement();
              }
            }).schedule();

            // Put down fork 'right'
            (new PJProcess() {
              public synchronized void run() {
                switch (runLabel) {
                  case 1:
                    resume(1);
                    label(1);
                    terminate();
                    break;
                  default:
                    right.write(this, true);
                    runLabel = 1;
                    yield();
                    break;
                }
              }

              public void finalize() {
                par2.decrement();
              }
            }).schedule();

            // Resume point 4 maps to step 0, so the philosopher thinks again once both put-downs
            // are done.
            if (par2.shouldYield()) {
              runLabel = 4;
              yield();
              break;
            }
            step = 0;
            continue;
          }
        }
        // Reached after any break from the switch, ending this run at the resume point just
        // stored.
        return;
      }
    }
  }

  // Process declaration
  public static class _proc$Fork$187484172 extends PJProcess {
    /**
     * A fork reads a pick-up and then a put-down on one channel; the college decides which
     * philosopher writes on each channel.
     */
    protected PJChannel<Boolean> left, right;
    protected boolean any;
    protected int id;
    protected PJTimer t;
    protected boolean forever;
    /**
     * Value from alt.enable, passed back to alt.disable to learn which guard was chosen.
     */
    protected int index;
    protected PJAlt alt;

    // Fork with access to left and right
    public _proc$Fork$187484172 (int fork, PJChannel<Boolean> left, PJChannel<Boolean> right) {
      this.id    = fork;
      this.left  = left;
      this.right = right;
    }

    public synchronized void run () {
      // Each labelled block is a jump target. break pickUpLeft reaches the left pick-up read,
      // break putDownLeft the left put-down read, and break pickUpRight the right pick-up read. A
      // plain break out of the switch reaches the right put-down read, and break nextRound reaches
      // the code that arms the alt again.
      nextRound: {
        pickUpLeft: {
          putDownLeft: {
            pickUpRight: {
              // Resume points 1 to 4 step through one cycle on the left channel, 5 to 8 through
              // the same cycle on the right, and 9 follows the alt; default is the first run.
              switch (runLabel) {
                case 1:
                  resume(1);
                  break pickUpLeft;
                case 2:
                  resume(2);
                  label(2);
                  io.println(id + ": picked up from the right.");
                  // After a left pick-up the fork waits on that same channel for the put-down and
                  // leaves the right channel unread. The other philosopher's write stays pending
                  // until this fork is released.
                  if (!left.isReadyToRead(this)) {
                    runLabel = 3;
                    yield();
                    return;
                  }
                  break putDownLeft;
                case 3:
                  resume(3);
                  // On resume the put-down is read without checking readiness again.
                  break putDownLeft;
                case 4:
                  resume(4);
                  label(4);
                  io.println(id + ": put down from the right.");
                  break nextRound;
                case 5:
                  resume(5);
                  break pickUpRight;
                case 6:
                  resume(6);
                  label(6);
                  io.println(id + ": picked up from the left.");
                  if (!right.isReadyToRead(this)) {
                    runLabel = 7;
                    yield();
                    return;
                  }
                  break;
                case 7:
                  resume(7);
                  break;
                case 8:
                  resume(8);
                  label(8);
                  io.println(id + ": put down from the left.");
                  break nextRound;
                case 9:
                  // * Resume Point: [9] *
                  resume(9);
                  label(9);
                  // disable returns the guard's position in the list given to setGuards, 0 for
                  // left and 1 for right; any other value arms the alt again without reading.
                  switch (alt.disable(index)) {
                    case 0:
                      // The chosen guard is not yet readable, so the fork yields with resume point
                      // 1, which reads the pick-up on resume.
                      if (!left.isReadyToRead(this)) {
                        runLabel = 1;
                        yield();
                        return;
                      }
                      break pickUpLeft;
                    case 1:
                      if (!right.isReadyToRead(this)) {
                        runLabel = 5;
                        yield();
                        return;
                      }
                      break pickUpRight;
                    default:
                      break nextRound;
                  }
                default:
                  // Infinitely in a loop
                  forever = true;
                  break nextRound;
              }

              // Wait for the put-down on 'right'
              label(7);
              // The value read is kept in any and not inspected; only the arrival of a write
              // matters.
              any = right.read(this);
              runLabel = 8;
              yield();
              return;
            }

            // Pick-up on 'right'
            label(5);
            any = right.read(this);
            runLabel = 6;
            yield();
            return;
          }

          // Wait for the put-down on 'left'
          label(3);
          any = left.read(this);
          runLabel = 4;
          yield();
          return;
        }

        // Pick-up on 'left'
        label(1);
        any = left.read(this);
        runLabel = 2;
        yield();
        return;
      }

      // forever is set on the first run and never cleared, so the alt is armed again after every
      // completed cycle and terminate is not reached.
      if (forever) {
        // Serve philosophers through an alt
        alt = new PJAlt(2, this);
        // List of boolean precondition
        List<Boolean> fork_precondition = Arrays.asList(new Boolean[] {true, true});

        // Guard channels, in alt order
        List<Object> fork_chans_timers = Arrays.asList(new Object[] { left, right });

        // Pass guards to the alt construct
        if(alt.setGuards(fork_precondition, fork_chans_timers) == false){
          System.out.println("RuntimeError: One of the boolean pre-guards must be true!");
          System.exit(1);
        }

        // The fork is marked not ready and left at resume point 9, where disable reports which
        // guard the alt chose.
        setNotReady();
        index = alt.enable();
        runLabel = 9;
        yield();
      } else {
        terminate();
      }
    }
  }

  // Process declaration
  public static class _proc$college39797 extends PJProcess {
    /**
     * Philosopher i writes left_i and right_i. Fork i reads left_i and right_(i+1 mod 3), so fork
     * 0 is shared by philosophers 0 and 1, fork 1 by philosophers 1 and 2, and fork 2 by
     * philosophers 2 and 0.
     */
    protected PJOne2OneChannel<Boolean> left0;
    protected PJOne2OneChannel<Boolean> left1;
    protected PJOne2OneChannel<Boolean> left2;
    protected PJOne2OneChannel<Boolean> right0;
    protected PJOne2OneChannel<Boolean> right1;
    protected PJOne2OneChannel<Boolean> right2;

    public _proc$college39797 () {

    }

    public synchronized void run () {
      switch (runLabel) {
        case 1:
          // * Resume Point: [1] *
          resume(1);
          label(1);
          break;
        default:
        {
          // Create channels on the edges
          left0  = new PJOne2OneChannel<Boolean>();
          left1  = new PJOne2OneChannel<Boolean>();
          left2  = new PJOne2OneChannel<Boolean>();
          right0 = new PJOne2OneChannel<Boolean>();
          right1 = new PJOne2OneChannel<Boolean>();
          right2 = new PJOne2OneChannel<Boolean>();

          // par
          PJPar par = new PJPar(6, this);

          // Running Philosophers
          (new _proc$philosopher$1042819656(0, left0, right0) {
            public void finalize() {
              par.decrement();
            }
          }).schedule();

          (new _proc$philosopher$1042819656(1, left1, right1) {
            public void finalize() {
              par.decrement();
            }
          }).schedule();

          (new _proc$philosopher$1042819656(2, left2, right2) {
            public void finalize() {
              par.decrement();
            }
          }).schedule();

          // Running Forks
          (new _proc$Fork$187484172(0, left0, right1) {
            public void finalize() {
              par.decrement();
            }
          }).schedule();

          (new _proc$Fork$187484172(1, left1, right2) {
            public void finalize() {
              par.decrement();
            }
          }).schedule();

          (new _proc$Fork$187484172(2, left2, right0) {
            public void finalize() {
              par.decrement();
            }
          }).schedule();

          // None of the six children ever reaches terminate, so the college waits here at resume
          // point 1.
          if (par.shouldYield()) {
            runLabel = 1;
            yield();
            return;
          }
          break;
        }
      }

      terminate();
    }
  }
}
