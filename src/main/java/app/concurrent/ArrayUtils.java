/*
 * Holds one shared zero-length array of coroutine continuations, for use as an empty result.
 */
package app.concurrent;

public abstract class ArrayUtils {
  public static final kotlin.coroutines.Continuation[] EMPTY_ARRAY = new kotlin.coroutines.Continuation[0];
}
