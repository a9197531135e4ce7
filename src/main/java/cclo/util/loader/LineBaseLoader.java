/*
 * Splits a reader into logical lines and passes each one to the abstract parseLine, while
 * subclasses build their output in result. Every physical line is stripped by each ignore pattern
 * in list order. By default these remove a # comment and leading and trailing whitespace. Empty
 * lines can be dropped, and a line ending in a backslash is joined to the next one. load calls
 * startLoading, doLoad and endLoading in that order and runs the last two only when startLoading
 * returns true. It always sets close and closes the reader afterwards, and failures are rewrapped
 * with the source name and line number.
 */
package cclo.util.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public abstract class LineBaseLoader<T> extends AbstractLoader<T> {

  private final List<Pattern> ignorePatternList = new ArrayList<>();

  private boolean checkContinueLineChar = true;

  private boolean skipEmptyLine = true;

  /**
   * Counts physical lines, so for a joined logical line it is the number of its last physical
   * line.
   */
  int lineNumber = 0;

  T result = null;

  public LineBaseLoader() {
    // The order matters: "a = 1   # x" first loses the comment, then the trailing-whitespace
    // pattern turns "a = 1   " into "a = 1".
    ignorePatternList.add(Pattern.compile("#.*$"));
    ignorePatternList.add(Pattern.compile("^\\s+"));
    ignorePatternList.add(Pattern.compile("\\s+$"));
  }

  /**
   * Copies only the ignore patterns; both flags keep their default of true.
   */
  public LineBaseLoader(LineBaseLoader loader) {
    ignorePatternList.addAll(loader.ignorePatternList);
  }

  /**
   * Returns the live list, so changes made through it apply to later loads.
   */
  public List<Pattern> getIgnorePatternList() {
    return ignorePatternList;
  }

  public void addIgnorePattern(Pattern ignorePattern) {
    ignorePatternList.add(ignorePattern);
  }

  public void addIgnorePattern(String ignorePattern) {
    ignorePatternList.add(Pattern.compile(ignorePattern));
  }

  public void resetIgnorePatternList(Collection<Pattern> ls) {
    ignorePatternList.clear();
    ignorePatternList.addAll(ls);
  }

  public void clearIgnorePatternList() {
    ignorePatternList.clear();
  }

  public boolean isCheckContinueLineChar() {
    return checkContinueLineChar;
  }

  public void setCheckContinueLineChar(boolean checkContinueLineChar) {
    this.checkContinueLineChar = checkContinueLineChar;
  }

  public boolean isSkipEmptyLine() {
    return skipEmptyLine;
  }

  public void setSkipEmptyLine(boolean skipEmptyLine) {
    this.skipEmptyLine = skipEmptyLine;
  }

  public int currentLineNumber() {
    return lineNumber;
  }

  public T getResult() {
    return result;
  }
  
  protected void setResult(T result){
    this.result = result;
  }

  @Override
  public synchronized T load(BufferedReader r) throws IOException {
    Objects.requireNonNull(r);
    // Cleared because the previous load left it true in its finally block, which would stop the
    // read loop before the first line.
    close = false;
    try {
      if (startLoading()) {
        doLoad(r);
        endLoading();
      }
    } catch (IOException ex) {
      throw new IOException(source + ": line " + lineNumber, ex);
    } finally {
      // Set after every load, so isClose() is true once load returns; a close() from another
      // thread during doLoad stops the loop before the next line.
      this.close = true;
      try {
        r.close();
      } catch (IOException ex) {
        // nop
      }
    }
    return result;
  }

  protected void doLoad(BufferedReader r) throws IOException {
    String line = null;
    StringBuilder buffer = new StringBuilder();
    lineNumber = 0;
    try {
      // close is checked before each read, so stopping takes effect between lines, not in the
      // middle of a line.
      while (!close && (line = r.readLine()) != null) {
        lineNumber++;
        for (Pattern p : ignorePatternList) {
          line = p.matcher(line).replaceAll("");
        }
        // Skipped lines do not end a pending continuation, so "a\\", "", "b" still join to "a b".
        if (skipEmptyLine && line.isEmpty()) {

        } else if (checkContinueLineChar && line.endsWith("\\")) {
          // The backslash becomes a single space, so "x=1,\\" followed by "2" is parsed as "x=1,
          // 2".
          buffer.append(line.substring(0, line.length() - 1)).append(" ");
        } else {
          if (buffer.length() == 0) {
            parseLine(line);
          } else {
            parseLine(buffer.append(line).toString());
            buffer.setLength(0);
          }
        }
      }
      // line is null only when the reader ran out; a loop stopped by close drops any pending
      // continuation.
      if (line == null && buffer.length() > 0) {
        // A continued line pending at end of input is the last logical line.
        line = buffer.toString();
        parseLine(line);
      }
    } catch (IOException ex) {
      throw new IOException(String.format("(%s:%d) %s", source, lineNumber, line), ex);
    } catch (RuntimeException ex) {
      throw new RuntimeException(String.format("(%s:%d) %s", source, lineNumber, line), ex);
    }
  }

  /**
   * Returning false makes load skip doLoad and endLoading and return the current result.
   */
  protected boolean startLoading() {
    result = null;
    return true;
  }

  protected void endLoading() {
    // nop
  }

  protected abstract void parseLine(String line) throws IOException;
}
