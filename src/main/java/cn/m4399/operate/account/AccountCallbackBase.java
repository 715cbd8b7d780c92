package cn.m4399.operate.account;

import cn.m4399.operate.JsonParsable;

/**
 * Base for account callback data parsed from JSON.
 */
abstract class AccountCallbackBase implements JsonParsable {
}
