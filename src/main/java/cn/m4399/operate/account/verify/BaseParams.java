/*
 * Marks captcha parameter types as parsable from JSON; it adds no members of its own.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.JsonParsable;

abstract class BaseParams implements JsonParsable {
}
