/*
 * Shared coroutine symbols used as sentinel values; each is its own object, so code can compare
 * against it by identity.
 */
package app.concurrent;

import kotlinx.coroutines.internal.Symbol;

public abstract class Markers {
    public static final Symbol DONE =
            new Symbol("DONE");
    public static final Symbol NULL =
            new Symbol("NULL");
    public static final Symbol UNINITIALIZED =
            new Symbol("UNINITIALIZED");
}
