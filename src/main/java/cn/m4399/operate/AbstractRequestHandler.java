package cn.m4399.operate;

/**
 * Marks handlers as JSON-parsable; it adds no members.
 */
public abstract class AbstractRequestHandler implements JsonParsable {

}
