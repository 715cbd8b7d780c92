package app.concurrent;

public abstract class ArrayUtils {
  /**
   * One shared zero-length array, usable instead of allocating a new empty result each time.
   */
  public static final app.runtime.Waiter[] EMPTY_ARRAY = new app.runtime.Waiter[0];
}
