/*
 * Collects one element per logical line by mapping each line through getElement. The list is built
 * as a LinkedList during reading, and endLoading copies it into an ArrayList. The factories give a
 * loader that keeps lines as they are and one that applies a function to each line.
 */
package cclo.util.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

public abstract class ListLoader<T> extends LineBaseLoader<List<T>> {

  @Override
  protected boolean startLoading() {
    result = new LinkedList<>();
    return true;
  }

  @Override
  protected void endLoading() {
    // Runs only after doLoad completes without an exception, so callers receive a list with fast
    // index access.
    result = new ArrayList<>(result);
  }

  @Override
  protected void parseLine(String line) throws IOException {
    result.add(getElement(line));
  }

  protected abstract T getElement(String line) throws IOException;

  public static ListLoader<String> stringListLoader() {
    return new ListLoader<String>() {
      @Override
      protected String getElement(String line) throws IOException {
        return line;
      }
    };
  }

  public static <T> ListLoader<T> newListLoader(Function<String, T> map) {
    return new ListLoader<T>() {
      @Override
      protected T getElement(String line) throws IOException {
        return map.apply(line);
      }
    };
  }
}
