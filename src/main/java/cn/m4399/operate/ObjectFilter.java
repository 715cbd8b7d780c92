/*
 * Predicate that returns whether a given item of type T is accepted.
 */
package cn.m4399.operate;

public interface ObjectFilter<T> {
  boolean test(T item);
}
