// Stand-in for the standard library that the compiled program links against; no registry serves it.
package std;

import java.util.concurrent.ThreadLocalRandom;

public class jl_random {
  /** A random int from lo to hi, both included. */
  public static int getRandomNumber(int lo, int hi) {
    return ThreadLocalRandom.current().nextInt(lo, hi + 1);
  }
}
