package cn.m4399.operate.main.authenticate;

import cn.m4399.operate.JsonParsable;

/**
 * Response type the authentication request is parsed into.
 */
abstract class AuthCallback implements JsonParsable {
}
