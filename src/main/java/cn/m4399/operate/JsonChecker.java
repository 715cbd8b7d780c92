/*
 * Collects checks on a JSON object and reports whether all of them pass. expect and expectNotEmpty
 * each add a check that holds a key path. check walks every path to the object holding its last
 * key and runs the check there, in the order the checks were added. The first missing level or
 * failed check is logged and returns false, while an empty checker passes any input.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonChecker
{
    private static abstract class Check
    {
        final String[] path;

        Check(String[] path) {
            this.path = path;
        }

        /**
         * The last path element is the key tested; the earlier elements only lead to the object
         * that holds it.
         */
        String getKey() {
            return path[path.length - 1];
        }

        abstract boolean matches(JSONObject target);
    }

    private static class NotEmptyCheck extends Check
    {
        NotEmptyCheck(String[] path) {
            super(path);
        }

        @Override
        public boolean matches(JSONObject target) {

            // Find the key directly
            Object val = target.opt(getKey());

            // A missing key gives null from opt.
            if (val == null) {
                return false;
            }

            // String?
            if (val instanceof String) {
                // An empty string fails, so {"result": ""} does not pass.
                return !TextUtils.isEmpty(String.valueOf(val));
            }

            // Array?
            if (val instanceof JSONArray) {
                // An empty array fails; any other value, such as a number or an object, passes.
                return ((JSONArray)val).length() > 0;
            }

            return true;
        }
    }

    private static class EqualsCheck extends Check
    {
        final Object expected;

        EqualsCheck(Object expected, String... keys) {
            super(keys);
            this.expected = expected;
        }

        @Override
        boolean matches(JSONObject target) {

            // Find the key directly
            Object val = target.opt(getKey());

            // String values are compared with the text form of expected, so expect(200, "code")
            // passes for both 200 and "200".
            if (val instanceof String) {
                return val.equals(String.valueOf(expected));
            }

            // A null expected passes only when the key is missing.
            return (expected == null && val == null) || (expected != null && expected.equals(val));
        }
    }


    private final List<Check> checks = new ArrayList<>();

    /**
     * 获取嵌套的 JSONObject, keys 从根开始, 前面的 key 作为数据层次指示,
     * 最后一个作为返回值的 key 名.
     */
    private JSONObject getNestedObject(JSONObject src, String... keys) {
        // No keys gives null, so check fails that entry before getKey is ever reached.
        if (keys == null || keys.length <= 0) {
            return null;
        }

        // 只递归查找到倒数第二个层次
        for (int i = 0; i < keys.length - 1; i++) {
            // For keys a, b, c the loop follows a, then b, and returns the object under b. A
            // single key returns src itself, and a null src or a missing level gives null.
            if (src == null) {
                return null;
            } else {
                src = src.optJSONObject(keys[i]);
            }
        }

        return src;
    }

    /**
     * keys 为嵌套路径, 最后一个为比较的 key.
     *
     * @param expected 期望的结果.
     */
    public JsonChecker expect(Object expected, String... keys) {
        checks.add(new JsonChecker.EqualsCheck(expected, keys));
        return this;
    }

    /**
     * See {@link #expect(Object, String...)}
     */
    public JsonChecker expectNotEmpty(String... keys) {
        checks.add(new NotEmptyCheck(keys));
        return this;
    }

    public boolean check(JSONObject jsonObject) {
        if (checks.size() <= 0) {
            return true;
        }

        for (JsonChecker.Check check : this.checks) {
            // 嵌套的 json 查找
            JSONObject nestedTarget = getNestedObject(jsonObject, check.path);

            if (nestedTarget == null) {
                Logger2.debug("Retrieve '%s' on src failed", Arrays.toString(check.path));
                return false;
            }

            if (!check.matches(nestedTarget)) {
                Logger2.debug("Check '%s' not passed, expect %s",
                        Arrays.toString(check.path),
                        check.getClass().getSimpleName());
                return false;
            }
        }
        return true;
    }
}
