package cn.m4399.operate;

/** A part of the carrier's one-key login page that LoginPageConfig can carry (a type only: no part is carried). */
public interface CustomBar {
}
