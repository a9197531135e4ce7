/*
 * Reads lines on a background daemon thread and gives them to the caller through the returned
 * Queue iterator rather than a finished result. load returns the Queue at once. The thread runs
 * doLoad, and parseLine adds each element under lock and then waits on lock until a consumer asks
 * for more. A consumer that finds the queue empty loops in waitNext, sets startTime and notifies,
 * which lets the producer add lines without waiting until more than stopTime milliseconds have
 * passed since that moment. close() raises the flag and wakes the producer so its loop ends.
 */
package cclo.util.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

public abstract class QueueLoader<T> extends LineBaseLoader<QueueLoader.Queue> {

  private Deque<T> queue;

  /**
   * -1 means no consumer is waiting, so the producer pauses after each added element.
   */
  private volatile long startTime = -1;

  private final long stopTime = 1000;

  private final Object lock = new Object();

  @Override
  public synchronized Queue load(BufferedReader r) throws IOException {
    Objects.requireNonNull(r);

    Queue ret = new Queue();
    close = false;

    if (startLoading()) {
      queue = new LinkedList<>();
      Thread th = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            doLoad(r);
            endLoading();
          } catch (IOException ex) {
            // Thrown on the background thread, so the caller never receives it; the queue simply
            // ends, because finally sets close.
            throw new RuntimeException(source + ": line " + lineNumber, ex);
          } finally {
            QueueLoader.this.close = true;
            try {
              r.close();
            } catch (IOException ex) {
              // nop
            }
          }
        }
      }, getClass().getName());
      // Daemon, so an unfinished read does not keep the JVM running.
      th.setDaemon(true);
      th.start();
    }

    return ret;
  }

  @Override
  protected void parseLine(String line) throws IOException {
    synchronized (lock) {
      // The element is added before any pause, so the first line is already buffered when the
      // first consumer arrives.
      queue.add(getElement(line));
      if (startTime != -1) {
        // Once the window has passed, startTime is cleared and the next line waits; for example, a
        // request at t and a line at t+1200 ms ends the run.
        if (System.currentTimeMillis() - startTime > stopTime) {
          startTime = -1;
        }
      } else {
        try {
          lock.wait();
        } catch (InterruptedException ex) {
          // nop
        }
      }
    }
  }

  protected abstract T getElement(String line) throws IOException;

  @Override
  public void close() {
    super.close();
    synchronized (lock) {
      // Wakes a producer blocked in parseLine so it returns and doLoad sees close.
      lock.notifyAll();
    }
  }

  public static QueueLoader<String> stringQueueLoader() {
    return new QueueLoader<String>() {
      @Override
      protected String getElement(String line) throws IOException {
        return line;
      }
    };
  }

  public static <T> QueueLoader<T> newQueueLoader(Function<String, T> map) {
    return new QueueLoader<T>() {
      @Override
      protected T getElement(String line) throws IOException {
        return map.apply(line);
      }
    };
  }

  public class Queue implements Iterator<T> {

    /**
     * Throws only when closed and empty; if the wait times out with nothing buffered, pollFirst
     * returns null.
     */
    public T next(long wait) {
      if (close && queue.isEmpty()) {
        throw new NoSuchElementException();
      } else {
        if (!close && queue.isEmpty()) {
          waitNext(System.currentTimeMillis(), wait);
        }
        synchronized (lock) {
          return queue.pollFirst();
        }
      }
    }

    @Override
    public T next() {
      if (!close && queue.isEmpty()) {
        waitNext(System.currentTimeMillis(), -1);
      }
      synchronized (lock) {
        return queue.removeFirst();
      }
    }

    public T peek(long wait) {
      if (close && queue.isEmpty()) {
        throw new NoSuchElementException();
      } else {
        if (!close && queue.isEmpty()) {
          waitNext(System.currentTimeMillis(), wait);
        }
        synchronized (lock) {
          return queue.peekFirst();
        }
      }
    }

    public T peek() {
      if (!close && queue.isEmpty()) {
        waitNext(System.currentTimeMillis(), -1);
      }
      synchronized (lock) {
        return queue.getFirst();
      }
    }

    /**
     * Returns false after a timeout or once the loader is closed and drained.
     */
    public boolean hasNext(long wait) {
      if (!close && queue.isEmpty()) {
        waitNext(System.currentTimeMillis(), wait);
      }
      return !queue.isEmpty();
    }

    @Override
    public boolean hasNext() {
      return hasNext(-1);
    }

    /**
     * Notifies only when startTime is -1, that is, when the producer is paused; once startTime is
     * set, the producer keeps running until its window expires.
     */
    private void waitNext(long start, long wait) {
      if (close) {
        return;
      }
      while (wait == -1 || System.currentTimeMillis() - start < wait) {
        if (close || !queue.isEmpty()) {
          break;
        }
        if (startTime == -1) {
          synchronized (lock) {
            startTime = System.currentTimeMillis();
            lock.notifyAll();
          }
        }
      }
    }

    @Override
    public void remove() {
      next();
    }

    /**
     * Counts only the elements buffered now, not the lines still unread.
     */
    public int nextCount() {
      return queue.size();
    }
  }

}
