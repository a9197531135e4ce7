/*
 * Exercises LineReaders.readLine in two forms, one returning the line as a String and one copying
 * it into a char buffer at an offset and returning its length. The buffer form reports
 * END_OF_FILE, OUT_OF_TIME or OUT_OF_SIZE through its return value instead of a count. Piped
 * readers check that a time-out leaves the partial line to be finished by the next call.
 */
package cclo.util.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.StringReader;
import org.junit.Test;

/**
 * Job 6: one line from a Reader, with a time limit.
 */
public class LineReadersTest {

  @Test
  public void readsLines() throws IOException {
    Reader r = new StringReader("abc\n\ndef");
    // With "abc\n\ndef", the second call returns "def", so the empty line between them is skipped
    // rather than returned as "".
    assertEquals("abc", LineReaders.readLine(r, -1));
    assertEquals("def", LineReaders.readLine(r, 100));

    char[] buf = new char[10];
    // "\r\n" counts as one terminator: the second call reads "ij" as 2 chars, not an empty line or
    // a leading '\r'.
    r = new StringReader("gh\r\nij");
    assertEquals(2, LineReaders.readLine(r, buf, 0, -1));
    assertEquals("gh", new String(buf, 0, 2));
    assertEquals(2, LineReaders.readLine(r, buf, 0, 100));
    assertEquals(LineReaders.END_OF_FILE, LineReaders.readLine(r, buf, 0, -1));
  }

  @Test
  public void timeOutThenWholeLine() throws IOException {
    PipedWriter w = new PipedWriter();
    Reader r = new BufferedReader(new PipedReader(w));
    w.write("ab");
    w.flush();
    // Only "ab" has arrived, with no newline, so the call times out with null; the next call
    // returns "abc", so the chars read before the time-out were kept.
    assertNull(LineReaders.readLine(r, 50));
    w.write("c\n");
    w.flush();
    assertEquals("abc", LineReaders.readLine(r, 1000));
    w.write("de");
    w.flush();
    char[] buf = new char[10];
    // The buffer form signals the time-out with OUT_OF_TIME, and "de" is then completed to "def"
    // with a count of 3.
    assertEquals(LineReaders.OUT_OF_TIME, LineReaders.readLine(r, buf, 0, 50));
    w.write("f\n");
    w.flush();
    assertEquals(3, LineReaders.readLine(r, buf, 0, 1000));
    assertEquals("def", new String(buf, 0, 3));
  }

  @Test
  public void bufferOffsetAndSize() throws IOException {
    char[] buf = new char[10];
    // Offset 3 puts the line in buf[3..5], and the returned 3 counts only the line's own chars.
    assertEquals(3, LineReaders.readLine(new StringReader("abc\ndef"), buf, 3, -1));
    assertEquals("abc", new String(buf, 3, 3));
    Reader r = new StringReader("abc");
    // From offset 8 only 2 of the 10 slots remain for "abc", so OUT_OF_SIZE; the next read from
    // offset 0 still gets all 3 chars, so the line was not consumed.
    assertEquals(LineReaders.OUT_OF_SIZE, LineReaders.readLine(r, buf, 8, -1));
    assertEquals(3, LineReaders.readLine(r, buf, 0, -1));
  }
}
