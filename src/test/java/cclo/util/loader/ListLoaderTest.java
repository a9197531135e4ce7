/*
 * Checks the logical-line rules a ListLoader applies before turning each line into a value with
 * its converter. By default, whitespace is trimmed, "#" comments are removed, blank lines and
 * comment-only lines are dropped, and a trailing backslash joins a line to the next one. The
 * switches and the ignore-pattern list can change each of these rules. A conversion failure comes
 * back as a RuntimeException that names the source and the physical line number.
 */
package cclo.util.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

/**
 * Job 1: logical lines into a list, and the LineBaseLoader rules they rest on.
 */
public class ListLoaderTest {

  @Test
  public void readsLogicalLines() throws IOException {
    assertEquals(Arrays.asList("a", "b  c", "d"),
        ListLoader.stringListLoader().source("  a   # comment\n\n# only\nb \\\nc\n\td\n"));
    assertEquals(Arrays.asList(1, 2), ListLoader.newListLoader(Integer::valueOf).source("1\n 2 "));
    ListLoader<String> loader = ListLoader.stringListLoader();
    loader.source("x");
    // Each source call returns only its own lines; the earlier "x" isn't carried over.
    assertEquals(Arrays.asList("y"), loader.source("y"));
  }

  @Test
  public void switchesAndIgnorePatterns() throws IOException {
    ListLoader<String> loader = ListLoader.stringListLoader();
    loader.setSkipEmptyLine(false);
    loader.setCheckContinueLineChar(false);
    // With both switches off, the backslash stays as literal text and the empty line comes back as
    // "".
    assertEquals(Arrays.asList("a \\", "", "b"), loader.source("a \\\n\nb"));

    loader = ListLoader.stringListLoader();
    // Clearing the list removes the default "#" comment handling, and "^x" removes just the
    // matched text, so the rest, " a # c ", comes back untrimmed.
    loader.clearIgnorePatternList();
    loader.addIgnorePattern("^x");
    assertEquals(Arrays.asList(" a # c "), loader.source("x a # c "));
  }

  @Test
  public void continuedLineAtEndOfInputIsKept() throws IOException {
    // A backslash on the last line has nothing to join, yet "d  " is still returned, with its
    // trailing spaces, instead of being dropped.
    assertEquals(Arrays.asList("a", "d  "), ListLoader.stringListLoader().source("a\nd \\"));
  }

  @Test
  public void errorCarriesSourceAndLineNumber() throws IOException {
    try {
      ListLoader.newListLoader(Integer::valueOf).source("1\n\nx");
      fail();
    } catch (RuntimeException ex) {
      assertEquals("(" + AbstractLoader.LITERAL_SOURCE + ":3) x", ex.getMessage());
      assertTrue(ex.getCause() instanceof NumberFormatException);
    }
  }
}
