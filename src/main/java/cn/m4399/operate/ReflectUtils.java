/*
 * Creates an object through a class's first declared constructor, which is forced accessible and
 * called with no arguments. Reflection failures are printed and give null.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class ReflectUtils {

  public static Object newInstance(Class cls) {
    if (cls != null) {
      try {
        // The order of declared constructors is not specified, so the class should have a single
        // no-argument constructor. An argument mismatch throws IllegalArgumentException, which is
        // not caught.
        Constructor constructor = cls.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return cls.cast(constructor.newInstance());
      } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  public static Object newInstanceByName(String clsName, Class cls) {
    try {
      if (TextUtils.isEmpty(clsName)) {
        return null;
      }

      Class clazz = Class.forName(clsName);
      Constructor constructor = clazz.getDeclaredConstructors()[0];
      constructor.setAccessible(true);
      // cls.cast throws ClassCastException when the named class is not a cls.
      return cls.cast(constructor.newInstance());
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException |
        InvocationTargetException e) {
      e.printStackTrace();
    }
    return null;
  }
}
