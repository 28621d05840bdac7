import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class v2diningphil_simpleTest {
  private static final Pattern THINK = Pattern.compile("(\\d): I am thinking");
  private static final Pattern EAT = Pattern.compile("(\\d): I am eating DONE -------------------- \\1");
  private static final Pattern FORK = Pattern.compile("(\\d): (picked up|put down) from the (left|right)\\.");

  /** Starts the program as a user does, stops it after two seconds and returns its whole lines. */
  private static String[] runProgram() throws Exception {
    File out = File.createTempFile("philosophers", ".txt");
    out.deleteOnExit();
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "v2diningphil_simple")
        .redirectOutput(out).redirectErrorStream(true).start();
    assertFalse(p.waitFor(2, TimeUnit.SECONDS), "the program ended by itself");
    p.destroy();
    p.waitFor();
    String text = Files.readString(out.toPath());
    return text.substring(0, text.lastIndexOf('\n') + 1).split("\n");
  }

  @Test
  void philosophersEatOnlyWhileHoldingBothForks() throws Exception {
    // The program can deadlock by its design before every philosopher has eaten: then run it again.
    for (int run = 0; run < 5; run++) {
      Set<Integer> thought = new HashSet<>(), ate = new HashSet<>();
      // The philosopher that holds each fork, or -1
      int[] holder = {-1, -1, -1};
      for (String line : runProgram()) {
        Matcher m;
        if ((m = THINK.matcher(line)).matches()) {
          thought.add(Integer.parseInt(m.group(1)));
        } else if ((m = EAT.matcher(line)).matches()) {
          int phil = Integer.parseInt(m.group(1));
          assertEquals(phil, holder[phil], line);
          assertEquals(phil, holder[(phil + 2) % 3], line);
          ate.add(phil);
        } else if ((m = FORK.matcher(line)).matches()) {
          int fork = Integer.parseInt(m.group(1));
          // Fork i reads left_i from philosopher i ("right") and right_(i+1) from philosopher i+1 ("left").
          int phil = m.group(3).equals("right") ? fork : (fork + 1) % 3;
          if (m.group(2).equals("picked up")) {
            assertEquals(-1, holder[fork], line);
            holder[fork] = phil;
          } else {
            assertEquals(phil, holder[fork], line);
            holder[fork] = -1;
          }
        } else {
          fail("unexpected line: " + line);
        }
      }
      if (ate.size() == 3) {
        assertEquals(Set.of(0, 1, 2), thought);
        return;
      }
    }
    fail("no run in which every philosopher ate");
  }

  @Test
  void fillArrayFillsTheSlotsAtItsDepth() {
    Object[][] nested = new Object[2][3];
    assertSame(nested, v2diningphil_simple.fillArray(nested, StringBuilder.class, 2));
    for (Object[] row : nested) {
      for (Object slot : row) {
        assertTrue(slot instanceof StringBuilder);
      }
    }
    assertNotSame(nested[0][0], nested[0][1]);

    String notArray = "x";
    assertSame(notArray, v2diningphil_simple.fillArray(notArray, StringBuilder.class, 1));

    // Integer has no no-argument constructor.
    Object[] kept = {"a", null};
    v2diningphil_simple.fillArray(kept, Integer.class, 1);
    assertArrayEquals(new Object[] {"a", null}, kept);
  }
}
