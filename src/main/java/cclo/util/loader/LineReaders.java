/*
 * Reads one line character by character from a Reader, with an optional time limit in milliseconds
 * where -1 means block without a limit. Either CR or LF ends a line, but only after at least one
 * character is collected, so empty lines and the LF of a CRLF pair are skipped. When the reader
 * supports marks, it is marked at the start and reset on a read failure, on a timeout with partial
 * input, and, in the array form, on overflow, so those characters can be read again. The String
 * form returns null on timeout; the array form returns a count or a negative code.
 */
package cclo.util.loader;

import java.io.IOException;
import java.io.Reader;

public class LineReaders {

  /**
   * The codes are negative so they cannot be mistaken for a character count.
   */
  public static final int END_OF_FILE = -1;

  public static final int OUT_OF_SIZE = -2;

  public static final int OUT_OF_TIME = -3;

  private LineReaders() {
    throw new UnsupportedOperationException();
  }

  public static String readLine(Reader reader, long wait) throws IOException {
    long start = System.currentTimeMillis();
    StringBuilder buffer = new StringBuilder();
    String ret = null;
    // マーク可能ならマークする
    if (reader.markSupported()) {
      // The mark stays valid for 1024 characters, which bounds how much of a partial line a reset
      // can give back.
      reader.mark(1024);
    }
    // バッファに追加読み込み
    while (wait == -1 || System.currentTimeMillis() - start < wait) {
      // With a limit, read() is called only when ready() says it will not block, so the clock
      // check keeps running; the loop polls without sleeping.
      if (wait == -1 || reader.ready()) {
        int read = -1;
        try {
          read = reader.read();
        } catch (IOException ex) {
          // 読み戻し可能な場合は読み戻しを試みる
          if (reader.markSupported()) {
            try {
              reader.reset();
            } catch (IOException ex2) {
              ex.addSuppressed(ex2);
            }
          }
          throw ex;
        }
        if (read == -1) {
          // ファイル終端の場合
          ret = buffer.toString();
          break;
        } else if (read == '\n' || read == '\r') {
          // 改行文字の場合
          if (buffer.length() > 0) {
            // とりあえず空行はスキップする
            ret = buffer.toString();
            break;
          }
        } else {
          buffer.append((char) read);
        }
      }
    }
    // A timeout with nothing read has nothing to give back, so the reader is not reset.
    if (ret == null && buffer.length() > 0) {
      // 読み込み途中で時間切れの場合は，読み戻し可能なら読み戻し
      if (reader.markSupported()) {
        reader.reset();
      }
    }

    return ret;
  }
  
  public static int readLine(Reader reader, char[] buffer, int offset, int wait) throws IOException{
    long start = System.currentTimeMillis();
    int off = 0;
    // Space left after offset; with a buffer of length 10 and an offset of 4, lim is 6, and a
    // seventh character gives OUT_OF_SIZE.
    int lim = buffer.length - offset;
    // マーク可能ならマークする
    if (reader.markSupported()) {
      // lim + 1 keeps the mark valid across lim stored characters plus the one that overflows.
      reader.mark(lim + 1);
    }
    // バッファに追加読み込み
    while (wait == -1 || System.currentTimeMillis() - start <= wait){
      if (wait == -1 || reader.ready()) {
        int read = -1;
        try {
          read = reader.read();
        } catch (IOException ex) {
          // 読み戻し可能な場合は読み戻しを試みる
          if (reader.markSupported()) {
            try {
              reader.reset();
            } catch (IOException ex2) {
              ex.addSuppressed(ex2);
            }
          }
          throw ex;
        }
        if (read == -1) {
          // ファイル終端の場合
          return off == 0 ? END_OF_FILE : off;
        } else if (read == '\n' || read == '\r') {
          // 改行文字の場合
          if (off > 0) {
            // とりあえず空行はスキップする
            return off;
          }
        } else {
          if(off >= lim){
            // 読み戻し可能なら読み戻し
            if (reader.markSupported()) {
              reader.reset();
            }
            return OUT_OF_SIZE;
          } else{
            buffer[offset + off++] = (char)read;
          }
        }
      }
    }
    // 読み込み途中で時間切れの場合は，読み戻し可能なら読み戻し
    if (off > 0 && reader.markSupported()) {
      reader.reset();
    }
    // Also returned when time runs out before any character arrives.
    return OUT_OF_TIME;
  }
}
