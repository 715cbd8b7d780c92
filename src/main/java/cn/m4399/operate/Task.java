/*
 * A single action with no arguments and no result, run through execute.
 */
package cn.m4399.operate;

public interface Task {
    void execute();
}
