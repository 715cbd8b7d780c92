package cn.m4399.operate.account;

import cn.m4399.operate.JsonParsable;

import java.io.Serializable;

/**
 * Base for account API results, parsed from JSON and serializable.
 */
public abstract class AccountResultBase implements JsonParsable, Serializable {
}
