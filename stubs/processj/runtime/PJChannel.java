// Stand-in for the runtime that the compiled program links against; no registry serves it.
// Written from the program's calls, with only the members it uses.
package processj.runtime;

/** A synchronous channel: a write ends only when the reader has read it. */
public abstract class PJChannel<T> {
  private T item;
  /** The writer whose item waits to be read */
  PJProcess writer;
  /** The process (a reader or an alt) to make ready when a writer comes */
  PJProcess reader;

  public void write(PJProcess p, T item) {
    this.item = item;
    writer = p;
    p.ready = false;
    if (reader != null) {
      reader.ready = true;
      reader = null;
    }
  }

  /** Called only once a writer waits. */
  public T read(PJProcess p) {
    T result = item;
    item = null;
    writer.ready = true;
    writer = null;
    return result;
  }

  /** True when a writer waits; otherwise p is not ready until one comes. */
  public boolean isReadyToRead(PJProcess p) {
    if (writer != null) {
      return true;
    }
    reader = p;
    p.ready = false;
    return false;
  }
}
