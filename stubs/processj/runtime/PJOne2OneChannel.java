// Stand-in for the runtime that the compiled program links against; no registry serves it.
package processj.runtime;

/** A channel with one writer and one reader. */
public class PJOne2OneChannel<T> extends PJChannel<T> {
}
