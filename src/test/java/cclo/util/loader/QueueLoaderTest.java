/*
 * Checks QueueLoader's Queue, which hands out parsed lines one at a time through peek, next and
 * hasNext instead of as a finished list. The timed forms return null or false when nothing arrives
 * within the limit, while reading past the end or after close throws NoSuchElementException.
 * Closing ends the current queue, but the same loader can still source new text.
 */
package cclo.util.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.NoSuchElementException;
import org.junit.Test;

/**
 * Job 3: lines streamed through the Queue as they are read.
 */
public class QueueLoaderTest {

  @Test
  public void streamsLines() throws IOException {
    // The comment line "# c" is skipped here as in ListLoader, so the queue holds 1, 2 and 3.
    QueueLoader<String>.Queue q = QueueLoader.stringQueueLoader().source("1\n# c\n2\n3");
    assertEquals("1", q.peek());
    assertEquals("1", q.next());
    assertTrue(q.hasNext());
    assertEquals("2", q.next());
    assertEquals("3", q.next());
    assertFalse(q.hasNext());
    assertEquals(0, q.nextCount());
    // Past the end, next throws NoSuchElementException rather than returning null.
    try {
      q.next();
      fail();
    } catch (NoSuchElementException ex) {
      // expected
    }
  }

  @Test
  public void timedFormsAndClose() throws IOException {
    PipedWriter w = new PipedWriter();
    QueueLoader<String> loader = QueueLoader.stringQueueLoader();
    QueueLoader<String>.Queue q = loader.load(new PipedReader(w));
    // On an empty pipe the timed forms return null or false after the limit instead of blocking.
    assertNull(q.next(50));
    assertNull(q.peek(50));
    assertFalse(q.hasNext(50));
    w.write("a\n");
    w.flush();
    // The longer limit gives the loader time to pick up the line just written to the pipe.
    assertTrue(q.hasNext(5000));
    assertEquals("a", q.peek(50));
    assertEquals("a", q.next(50));
    loader.close();
    assertFalse(q.hasNext());
    // After close, timed next throws instead of returning null, which tells a closed queue apart
    // from a time-out.
    try {
      q.next(50);
      fail();
    } catch (NoSuchElementException ex) {
      // expected
    }
    assertEquals("b", loader.source("b").next());
  }
}
