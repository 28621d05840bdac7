import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class v2diningphil_simpleTest {
  /**
   * A thinking line carries one digit, so philosopher numbers above 9 would not match.
   */
  private static final Pattern THINK = Pattern.compile("(\\d): I am thinking");
  /**
   * The backreference requires the number after the dashes to be the same digit as the one in
   * front.
   */
  private static final Pattern EAT = Pattern.compile("(\\d): I am eating DONE -------------------- \\1");
  private static final Pattern FORK = Pattern.compile("(\\d): (picked up|put down) from the (left|right)\\.");

  /**
   * Starts the program as a user does, stops it after two seconds and returns its lines; arrivals
   * gets the time in milliseconds at which each line came in.
   */
  private static List<String> runProgram(List<Long> arrivals) throws Exception {
    // Starting a new process with this JVM and this test's class path lets the program resolve its
    // runtime classes the same way the test does.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "v2diningphil_simple")
        .redirectErrorStream(true).start();
    List<String> lines = new ArrayList<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        for (String line; (line = in.readLine()) != null; ) {
          lines.add(line);
          // arrivals and lines grow together, so index i of each describes the same line.
          arrivals.add(System.currentTimeMillis());
        }
      } catch (IOException e) {
        // The stream closes when the program is stopped.
      }
    });
    reader.start();
    // A false result means the program was still running after two seconds, which is what the test
    // expects.
    assertFalse(p.waitFor(2, TimeUnit.SECONDS), "the program ended by itself");
    // Stopping the program closes its output, which ends the reader's loop.
    p.destroy();
    p.waitFor();
    // After join, the reader has finished writing lines and arrivals, so reading them here sees
    // every entry.
    reader.join();
    return lines;
  }

  @Test
  void philosophersEatOnlyWhileHoldingBothForks() throws Exception {
    // The program can deadlock by its design before every philosopher has eaten: then run it again.
    for (int run = 0; run < 5; run++) {
      Set<Integer> thought = new HashSet<>(), ate = new HashSet<>();
      // The philosopher that holds each fork, or -1
      int[] holder = {-1, -1, -1};
      // When each fork was last picked up, and how many meals lasted at least 5 ms
      long[] pickedAt = new long[3];
      int meals = 0, longMeals = 0;
      List<Long> arrivals = new ArrayList<>();
      List<String> lines = runProgram(arrivals);
      for (int i = 0; i < lines.size(); i++) {
        String line = lines.get(i);
        Matcher m;
        if ((m = THINK.matcher(line)).matches()) {
          thought.add(Integer.parseInt(m.group(1)));
        } else if ((m = EAT.matcher(line)).matches()) {
          int phil = Integer.parseInt(m.group(1));
          // Philosopher p eats with fork p and fork (p + 2) % 3; philosopher 0, for example, needs
          // forks 0 and 2.
          assertEquals(phil, holder[phil], line);
          assertEquals(phil, holder[(phil + 2) % 3], line);
          ate.add(phil);
          meals++;
          // A meal is timed from the later of its two pickups; forks picked up at 1000 and 1003
          // with the meal line at 1020 give 17 ms.
          if (arrivals.get(i) - Math.max(pickedAt[phil], pickedAt[(phil + 2) % 3]) >= 5) {
            longMeals++;
          }
        } else if ((m = FORK.matcher(line)).matches()) {
          int fork = Integer.parseInt(m.group(1));
          // Fork i reads left_i from philosopher i ("right") and right_(i+1) from philosopher i+1 ("left").
          int phil = m.group(3).equals("right") ? fork : (fork + 1) % 3;
          if (m.group(2).equals("picked up")) {
            // A fork that is already held must not be picked up again.
            assertEquals(-1, holder[fork], line);
            holder[fork] = phil;
            pickedAt[fork] = arrivals.get(i);
          } else {
            // Only the philosopher who holds a fork may put it down.
            assertEquals(phil, holder[fork], line);
            holder[fork] = -1;
          }
        } else {
          fail("unexpected line: " + line);
        }
      }
      if (ate.size() == 3) {
        assertEquals(Set.of(0, 1, 2), thought);
        // Eating takes 10 to 100 ms; allow for lines that reach the test late.
        assertTrue(longMeals * 2 >= meals, longMeals + " of " + meals + " meals took time");
        return;
      }
    }
    fail("no run in which every philosopher ate");
  }

  @Test
  void fillArrayFillsTheSlotsAtItsDepth() {
    Object[][] nested = new Object[2][3];
    // Depth 2 fills the slots of the inner arrays, and the call returns the same array it was
    // given.
    assertSame(nested, v2diningphil_simple.fillArray(nested, StringBuilder.class, 2));
    for (Object[] row : nested) {
      for (Object slot : row) {
        assertTrue(slot instanceof StringBuilder);
      }
    }
    // Each slot gets its own new instance.
    assertNotSame(nested[0][0], nested[0][1]);

    String notArray = "x";
    assertSame(notArray, v2diningphil_simple.fillArray(notArray, StringBuilder.class, 1));

    // Integer has no no-argument constructor.
    Object[] kept = {"a", null};
    v2diningphil_simple.fillArray(kept, Integer.class, 1);
    assertArrayEquals(new Object[] {"a", null}, kept);
  }
}
