/*
 * Gives each loader several ways to start reading: literal text, a classpath resource or file
 * path, a File, a Path, a stream or a reader. Each entry point records a source name where it has
 * one, then passes the input to the single abstract load(BufferedReader) that subclasses
 * implement. Subclasses put the source string into their error messages, so it is set before the
 * abstract load runs. The volatile close flag is raised by close() and polled by subclasses to
 * stop reading early. Two static helpers list the entries directly inside one directory,
 * optionally filtered by a name regex.
 */
package cclo.util.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractLoader<T> implements AutoCloseable {

  public static final String UNKNOWN_SOURCE = "<unknown source>";

  public static final String LITERAL_SOURCE = "<literal source>";

  /**
   * Holds whatever the last entry point set; load(InputStream) and load(Reader) without a name
   * keep the previous value.
   */
  String source = UNKNOWN_SOURCE;

  /**
   * Volatile so that a close() made on one thread is seen by a read loop running on another.
   */
  volatile boolean close = false;

  public String getSource() {
    return source;
  }

  /**
   * The argument is the text to parse, not a path, so the source name becomes LITERAL_SOURCE.
   */
  public T source(String source) throws IOException {
    Objects.requireNonNull(source);
    this.source = LITERAL_SOURCE;
    return load(new BufferedReader(new StringReader(source)));
  }

  public T load(String path) throws IOException {
    Objects.requireNonNull(path);
    // A resource on the system class path is preferred; the file system is tried only when no
    // resource is found, and the resource is decoded with the default charset.
    InputStream is = ClassLoader.getSystemResourceAsStream(path);
    if (is != null) {
      source = path;
      return load(new BufferedReader(new InputStreamReader(is)));
    } else {
      return load(Paths.get(path));
    }
  }

  public T load(File f) throws IOException {
    Objects.requireNonNull(f);
    return load(f.toPath());
  }

  public T load(Path path) throws IOException {
    Objects.requireNonNull(path);
    // Path.startsWith compares whole name elements, so "~/data/a.txt" becomes
    // <user.home>/data/a.txt, while "~user/x" is left as it is.
    if (path.startsWith("~")) {
      path = Paths.get(System.getProperty("user.home")).resolve(path.subpath(1, path.getNameCount()));
    }
    // Checked first so that a missing file reports FileNotFoundException, with the path as the
    // message.
    if (!Files.exists(path)) {
      throw new FileNotFoundException(path.toString());
    } else {
      this.source = path.toString();
      return load(Files.newBufferedReader(path, Charset.defaultCharset()));
    }
  }

  public T load(InputStream in) throws IOException {
    Objects.requireNonNull(in);
    return load(new BufferedReader(new InputStreamReader(in)));
  }

  public T load(InputStream in, String source) throws IOException {
    Objects.requireNonNull(in);
    Objects.requireNonNull(source);
    this.source = source;
    return load(new BufferedReader(new InputStreamReader(in)));
  }

  public T load(Reader in) throws IOException {
    Objects.requireNonNull(in);
    return load(new BufferedReader(in));
  }

  public T load(Reader in, String source) throws IOException {
    Objects.requireNonNull(in);
    Objects.requireNonNull(source);
    this.source = source;
    return load(new BufferedReader(in));
  }

  public abstract T load(BufferedReader r) throws IOException;

  @Override
  public void close() {
    close = true;
  }

  public boolean isClose() {
    return close;
  }

  public static List<Path> loadFromDirectory(Path p) throws IOException {
    List<Path> ret = new ArrayList<>();
    Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        // Only the start directory is entered and every subdirectory is skipped, so the list holds
        // just the direct entries, in the order the file system gives them.
        return dir.equals(p) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        ret.add(file);
        return FileVisitResult.CONTINUE;
      }
    });
    return ret;
  }

  public static List<Path> loadFromDirectory(Path p, Pattern filter) throws IOException {
    List<Path> ret = new ArrayList<>();
    // One Matcher is reused through reset, and find() matches anywhere in the name, so the pattern
    // "\\.txt$" keeps "a.txt".
    Matcher m = filter.matcher("");
    Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        return dir.equals(p) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (m.reset(file.getFileName().toString()).find()) {
          ret.add(file);
        }
        return FileVisitResult.CONTINUE;
      }
    });
    return ret;
  }
}
