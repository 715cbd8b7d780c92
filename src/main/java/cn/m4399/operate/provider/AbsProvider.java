/*
 * Common base for providers that parse themselves from JSON; it adds nothing to JsonParsable.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.JsonParsable;

public abstract class AbsProvider implements JsonParsable {
}
