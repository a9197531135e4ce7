/*
 * Checks, through ListLoader, that a loader gives the same lines whether it reads a literal
 * string, a path string, a File, a Path, an InputStream or a Reader, and that a parse failure
 * names its source and line. It also pins down how path strings are resolved and how
 * AbstractLoader.loadFromDirectory lists a folder. Each test gets its own TemporaryFolder.
 */
package cclo.util.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 2: every source a loader reads from; job 5: a folder's files.
 */
public class AbstractLoaderTest {

  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so the tests can
   * reuse names such as "a.txt".
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * assertEquals compares lists by their elements, so this fixed-size list matches whatever List
   * type the loader returns.
   */
  private static List<String> list(String... lines) {
    return Arrays.asList(lines);
  }

  @Test
  public void loadsFromEverySource() throws IOException {
    File f = tmp.newFile("a.txt");
    Files.write(f.toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
    // source treats its argument as the text itself, not as a name, so "s" yields the single line
    // "s".
    assertEquals(list("s"), ListLoader.stringListLoader().source("s"));
    assertEquals(list("x"), ListLoader.stringListLoader().load(f.getPath()));
    assertEquals(list("x"), ListLoader.stringListLoader().load(f));
    assertEquals(list("x"), ListLoader.stringListLoader().load(f.toPath()));
    assertEquals(list("i"), ListLoader.stringListLoader().load(new ByteArrayInputStream("i".getBytes())));
    assertEquals(list("r"), ListLoader.stringListLoader().load(new StringReader("r")));

    Files.write(f.toPath(), "1\nx\n".getBytes(StandardCharsets.UTF_8));
    try {
      ListLoader.newListLoader(Integer::valueOf).load(f);
      fail();
    } catch (RuntimeException ex) {
      assertEquals("(" + f.getPath() + ":2) x", ex.getMessage());
    }
    try {
      // The two-argument Reader form takes a label that stands in the message where a file path
      // would otherwise go.
      ListLoader.newListLoader(Integer::valueOf).load(new StringReader("y"), "label");
      fail();
    } catch (RuntimeException ex) {
      assertEquals("(label:1) y", ex.getMessage());
    }
  }

  @Test
  public void pathRules() throws IOException {
    // The test resource target/same.txt says "resource"; a file at the same path says "file".
    Path file = Paths.get("target", "same.txt");
    // The assertion expects "resource", so a classpath resource wins over a file at the same
    // relative path; the finally deletes the file so later runs don't find it.
    Files.write(file, "file\n".getBytes(StandardCharsets.UTF_8));
    try {
      assertEquals(list("resource"), ListLoader.stringListLoader().load("target/same.txt"));
    } finally {
      Files.delete(file);
    }

    String home = System.getProperty("user.home");
    // user.home is a JVM-wide property, so it is pointed at the temp folder for "~/h.txt" and
    // restored in finally to keep other tests unaffected.
    System.setProperty("user.home", tmp.getRoot().getPath());
    try {
      Files.write(tmp.newFile("h.txt").toPath(), "home\n".getBytes(StandardCharsets.UTF_8));
      assertEquals(list("home"), ListLoader.stringListLoader().load("~/h.txt"));
    } finally {
      System.setProperty("user.home", home);
    }

    try {
      // A missing File is expected to surface as FileNotFoundException itself, not wrapped in a
      // RuntimeException.
      ListLoader.stringListLoader().load(new File(tmp.getRoot(), "missing.txt"));
      fail();
    } catch (FileNotFoundException ex) {
      // expected
    }
  }

  @Test
  public void listsDirectoryWithoutSubfolders() throws IOException {
    Path a = tmp.newFile("a.txt").toPath();
    Path b = tmp.newFile("b.csv").toPath();
    tmp.newFolder("sub");
    tmp.newFile("sub/c.txt");
    Path root = tmp.getRoot().toPath();
    // The listing order isn't asserted, so it is sorted first; both the folder "sub" and sub/c.txt
    // are expected to be left out.
    List<Path> all = AbstractLoader.loadFromDirectory(root);
    Collections.sort(all);
    assertEquals(Arrays.asList(a, b), all);
    // "\\.txt$" matches only the end of a name, so the expectation shows the pattern is searched
    // within the name rather than required to match all of it.
    assertEquals(Arrays.asList(a), AbstractLoader.loadFromDirectory(root, Pattern.compile("\\.txt$")));
  }
}
