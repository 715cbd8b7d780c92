/*
 * An abstract test on an element, paired with a conversion of that element into a continuation
 * array.
 */
package app.concurrent;

public abstract class Matcher2 {
    public abstract boolean matches(Object elm);

    public abstract kotlin.coroutines.Continuation[] toArray(Object elm);
}
