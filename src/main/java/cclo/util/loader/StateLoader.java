/*
 * Parses lines as a state machine. Each line goes to the @State method whose value equals the
 * current state, and handlers move between states with setState, pushState and pollState. Handlers
 * are found by reflection at construction, on this loader or on a separate target object. An
 * optional @Error method receives the line and the failure. A negative state closes the loader and
 * stops the read loop. After input ends, the current handler is called repeatedly with null until
 * the state turns negative or the loader closes, so handlers must treat null as end of input.
 */
package cclo.util.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class StateLoader<T> extends LineBaseLoader<T> {

  public static final int INIT_STATE = 0;

  /**
   * A negative state that setState and pushState treat as the end, closing the loader.
   */
  public static final int TERMINAL_STATE = -1;

  /**
   * Set by parseLine when the current state has no handler.
   */
  public static final int ILLEGAL_STATE = -2;

  public static final int NOT_INIT_STATE = -3;

  /**
   * The object whose methods are invoked; it is this loader unless the third constructor is used.
   */
  private final Object target;

  private final Map<Integer, MethodHandle> stateMethods;

  private final MethodHandle errorHandle;

  /**
   * States saved by pushState, restored last-in first-out by pollState.
   */
  Deque<Integer> stack = new LinkedList<>();

  int state = INIT_STATE;

  /**
   * Scans only public methods of the runtime class, inherited ones included, since getMethods
   * returns those.
   */
  public StateLoader() {
    stateMethods = getPublicMethod(getClass());
    errorHandle = getErrorHandle(getClass());
    target = this;
  }

  public StateLoader(boolean invokePrivateMethods) {
    if (invokePrivateMethods) {
      stateMethods = getPrivateMethod(getClass());
    } else {
      stateMethods = getPublicMethod(getClass());
    }
    errorHandle = getErrorHandle(getClass());
    target = this;
  }

  /**
   * Scans the target's class instead, so handlers can live outside the loader.
   */
  public StateLoader(Object target, boolean invokePrivateMethods) {
    this.target = target;
    if (invokePrivateMethods) {
      stateMethods = getPrivateMethod(target.getClass());
    } else {
      stateMethods = getPublicMethod(target.getClass());
    }
    errorHandle = getErrorHandle(target.getClass());
  }

  private static Map<Integer, MethodHandle> getPublicMethod(Class cls) {
    Map<Integer, MethodHandle> map = new HashMap<>();
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    try {
      for (Method meth : cls.getMethods()) {
        State st = meth.getAnnotation(State.class);
        if (st != null) {
          Class<?>[] pts = meth.getParameterTypes();
          if (pts.length != 1 || !String.class.isAssignableFrom(pts[0])) {
            throw new IllegalArgumentException(meth.getName());
          }
          map.put(st.value(), lookup.unreflect(meth));
        }
      }
      return map;
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static Map<Integer, MethodHandle> getPrivateMethod(Class cls) {
    Map<Integer, MethodHandle> map = new HashMap<>();
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    try {
      // Walks from the class up to Object, subclass first; only the first method found for a value
      // is kept, so a subclass handler overrides a superclass handler for the same state.
      while (cls != Object.class) {
        for (Method meth : cls.getDeclaredMethods()) {
          State st = meth.getAnnotation(State.class);
          if (st != null) {
            Class<?>[] pts = meth.getParameterTypes();
            if (pts.length != 1 || !String.class.isAssignableFrom(pts[0])) {
              throw new IllegalArgumentException(meth.toGenericString());
            }
            // Needed so this class's Lookup can unreflect private methods declared in other
            // classes.
            meth.setAccessible(true);
            int sv = st.value();
            if (!map.containsKey(sv)) {
              map.put(sv, lookup.unreflect(meth));
            }
          }
        }
        cls = cls.getSuperclass();
      }
      return map;
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  private MethodHandle getErrorHandle(Class cls) {
    MethodHandles.Lookup lookup = MethodHandles.lookup();
    try {
      // Stops before StateLoader or Object, and the first @Error method found, subclass first, is used.
      while (cls != StateLoader.class && cls != Object.class) {
        for (Method meth : cls.getDeclaredMethods()) {
          Error st = meth.getAnnotation(Error.class);
          if (st != null) {
            Class<?>[] pts = meth.getParameterTypes();
            // The error method must take (String, Throwable), receiving the failed line and the
            // failure.
            if (pts.length != 2 || !String.class.isAssignableFrom(pts[0]) || !Throwable.class.isAssignableFrom(pts[1])) {
              throw new IllegalArgumentException(meth.getName());
            }
            meth.setAccessible(true);
            return lookup.unreflect(meth);
          }
        }
        cls = cls.getSuperclass();
      }
      return null;
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  public int getState() {
    return state;
  }

  /**
   * A negative value closes the loader at once; setState(TERMINAL_STATE) ends reading after the
   * current line.
   */
  protected void setState(int state) {
    this.state = state;
    if (state < 0) {
      close();
    }
  }

  /**
   * Saves the current state on the stack before switching, so pollState can return to it.
   */
  protected void pushState(int state) {
    stack.addLast(this.state);
    this.state = state;
    if (state < 0) {
      close();
    }
  }

  protected void pollState() {
    // Without a matching pushState the stack is empty and removeLast throws
    // NoSuchElementException.
    this.state = stack.removeLast();
  }

  @Override
  protected void doLoad(BufferedReader r) throws IOException {
    // Reset for each load, so a reused loader starts again from INIT_STATE with an empty stack.
    state = INIT_STATE;
    stack.clear();
    super.doLoad(r);
    // Runs after input ends; close stays false here unless a handler or another thread closed the
    // loader.
    while (!close && state >= 0) {
      parseLine(null);
    }
  }

  @Override
  protected void parseLine(String line) throws IOException {
    try {
      MethodHandle meth = stateMethods.get(state);
      if (meth == null) {
        // A state with no handler becomes ILLEGAL_STATE, which closes the loader, and then goes to
        // the error handler.
        setState(ILLEGAL_STATE);
        throw new IllegalStateException("illegal state");
      } else {
        // line is null during the calls made after end of input.
        meth.invoke(target, line);
      }
    } catch (Throwable ex) {
      if (errorHandle != null) {
        try {
          // If the error handler returns normally, the failure is dropped and loading continues
          // with the next line.
          errorHandle.invoke(target, line, ex);
          ex = null;
        } catch (Throwable e2) {
          // Rethrowing the same exception leaves it unchanged; a new one carries the original as
          // suppressed.
          if (ex != e2) {
            e2.addSuppressed(ex);
            ex = e2;
          }
        }
      }
      if (ex != null) {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else if (ex instanceof IOException) {
          throw (IOException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
  }

  @Override
  public void close() {
    super.close();
    // Only non-negative states become TERMINAL_STATE, so ILLEGAL_STATE stays visible through
    // getState.
    if (state >= 0) {
      state = TERMINAL_STATE;
    }
  }

  /**
   * value is the state the annotated method handles; it must be public unless private-method
   * scanning is on.
   */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  @Inherited
  public @interface State {

    int value() default INIT_STATE;
  }

  /**
   * Marks the method that receives (line, failure) when a handler fails; only the first one found
   * is used.
   */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  @Inherited
  public @interface Error {
  }
}
