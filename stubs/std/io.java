// Stand-in for the standard library that the compiled program links against; no registry serves it.
package std;

public class io {
  public static void println(String s) {
    System.out.println(s);
  }
}
