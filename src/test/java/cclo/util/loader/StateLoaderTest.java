/*
 * Tests StateLoader, which passes each line to the method annotated with @State for the current
 * state number, and passes null once input ends. Handlers change state with setState, or with
 * pushState and pollState, which save and restore it on a stack. They build the result through
 * setResult and getResult, and an @Error method receives the failing line with its throwable.
 * Handlers live either in a subclass or in a separate target given to the constructor.
 */
package cclo.util.loader;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Job 4: parsing by states, in a subclass or through a separate target.
 */
public class StateLoaderTest {

  /** Lines between "[" and "]" are read in state 1, pushed from and polled back to the first. */
  public static class Sections extends StateLoader<List<String>> {

    /**
     * This runs at the start of each load, so every source call gets a fresh list; the second call
     * in parsesByStates returns only "top:d".
     */
    @Override
    protected boolean startLoading() {
      setResult(new ArrayList<>());
      return true;
    }

    @State(INIT_STATE)
    public void top(String line) {
      // A null line marks end of input; parsesByStates checks that TERMINAL_STATE is the state
      // left afterwards.
      if (line == null) {
        setState(TERMINAL_STATE);
      } else if (line.equals("[")) {
        // pushState keeps INIT_STATE so that pollState at "]" returns to top.
        pushState(1);
      } else if (line.equals("goto")) {
        // No method is annotated for state 7, so the next line has no handler.
        setState(7);
      } else {
        getResult().add("top:" + line);
      }
    }

    @State(1)
    public void inner(String line) {
      if (line.equals("]")) {
        pollState();
      } else {
        getResult().add("in:" + line);
      }
    }

    /**
     * When no handler exists, lineWithoutHandlerReachesError expects an IllegalStateException here
     * and the state left at ILLEGAL_STATE.
     */
    @Error
    public void error(String line, Throwable t) {
      getResult().add("error:" + line + ":" + t.getClass().getSimpleName());
    }
  }

  @Test
  public void parsesByStates() throws IOException {
    Sections loader = new Sections();
    assertEquals(Arrays.asList("top:a", "in:b", "top:c"), loader.source("a\n[\nb\n]\nc"));
    assertEquals(StateLoader.TERMINAL_STATE, loader.getState());
    assertEquals(Arrays.asList("top:d"), loader.source("d"));
  }

  @Test
  public void lineWithoutHandlerReachesError() throws IOException {
    Sections loader = new Sections();
    // Traced: "a" gives "top:a", "goto" adds nothing but moves to state 7, and "x" finds no
    // state-7 handler, so it reaches error.
    assertEquals(Arrays.asList("top:a", "error:x:IllegalStateException"), loader.source("a\ngoto\nx"));
    assertEquals(StateLoader.ILLEGAL_STATE, loader.getState());
  }

  /** A separate target with no @Error method; it closes the loader when input ends. */
  public static class Handler {

    /**
     * CheckedHandler writes its error entries into this same list.
     */
    final List<String> lines = new ArrayList<>();

    /**
     * run sets this before loading, so line can close the loader when input ends.
     */
    StateLoader<Void> loader;

    @StateLoader.State(0)
    public void line(String l) {
      if (l == null) {
        loader.close();
      } else if (l.equals("bad")) {
        // With CheckedHandler the exception reaches error with message "bad", and loading goes on
        // to "b".
        throw new IllegalArgumentException(l);
      } else {
        lines.add(l);
      }
    }
  }

  public static class CheckedHandler extends Handler {

    @StateLoader.Error
    public void error(String l, Throwable t) {
      lines.add("error:" + t.getMessage());
    }
  }

  private static List<String> run(Handler h, String text) throws IOException {
    // The trailing {} makes an anonymous subclass, and h is the target whose annotated methods
    // receive the lines.
    h.loader = new StateLoader<Void>(h, false) {};
    h.loader.source(text);
    return h.lines;
  }

  @Test
  public void separateTarget() throws IOException {
    assertEquals(Arrays.asList("a", "b"), run(new Handler(), "a\nb"));
    assertEquals(Arrays.asList("a", "error:bad", "b"), run(new CheckedHandler(), "a\nbad\nb"));
  }
}
