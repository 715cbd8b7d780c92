/*
 * Collects details about a failed request through chained with* calls and sends them in one form
 * POST when report() is called. Each detail goes into a map that report() turns into a JSON object
 * under "detail". Next to it sit the SDK info fields from the provider registry, the action and
 * the current time in milliseconds. Later calls that write the same key overwrite earlier ones.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.ProviderRegistry;

/***
 * 上报请求流程中的错误信息
 */
public class ErrorReporter {

    /**
     * Raw map whose entries become the JSON "detail" object; every key written here is a string.
     */
    private final Map fields = new HashMap();
    private String action;
    private Object params;

    public ErrorReporter() {
    }

    /**
     * 记录 entry
     *
     * @param entry 入口名称
     */
    public ErrorReporter withEntry(String entry) {
        fields.put("entry", entry);
        return this;
    }

    /**
     * 待请求的目标地址
     *
     * @param url 待请求的地址
     */
    public ErrorReporter withUrl(String url) {
        fields.put("url", url);
        return this;
    }

    /**
     * 上报时的 action
     *
     * @param action 响应时的操作
     */
    public ErrorReporter withAction(String action) {
        // Sent as a top-level form field, not inside the JSON detail.
        this.action = action;
        return this;
    }

    public ErrorReporter withField(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            // Empty or null keys are dropped; a null value is stored as the string "null".
            fields.put(key, String.valueOf(value));
        }

        return this;
    }

    /**
     * 当前的UA
     */
    public ErrorReporter withUserAgent(String userAgent) {
        fields.put("ua", userAgent);
        return this;
    }

    /**
     * 响应码
     */
    public ErrorReporter withStatusCode(int statusCode) {
        fields.put("statusCode", String.valueOf(statusCode));
        return this;
    }

    /**
     * Shares the "errorResponse" key with withErrorResponse, so whichever of the two runs last
     * wins.
     */
    public ErrorReporter withError(Throwable error) {
        fields.put("errorResponse", error.toString());
        return this;
    }

    public ErrorReporter withErrorResponse(String response) {
        fields.put("errorResponse", response);
        return this;
    }

    /**
     * 以 Activity 的类名作为 entry
     */
    public ErrorReporter withEntryActivity(Activity activity) {
        if (activity != null) {
            fields.put("entry", activity.getClass().getSimpleName());
        }

        return this;
    }

    /**
     * 记录 Intent 的 extras 与包名
     */
    public ErrorReporter withIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                fields.put("intentExtras", intent.getExtras().toString());
            }
            // The package is written even when the intent has none, and only non-null extras are
            // added as their toString form.
            fields.put("package", intent.getPackage());
        }

        return this;
    }

    public void report() {
        Map<String, String> reportFields = ProviderRegistry.getInstance().getSdkInfo();
        // The map from getSdkInfo() is written to directly, adding action, timestamp and detail.
        reportFields.put("action", action);
        reportFields.put("timestamp", String.valueOf(System.currentTimeMillis()));
        JSONObject jsonObject = new JSONObject(fields);
        try {

            if (params != null) {
                jsonObject.put("params", params);
            }
        } catch (JSONException e) {
            // A JSON failure is only printed; the report is still sent with the fields gathered so
            // far.
            e.printStackTrace();
        }
        reportFields.put("detail", jsonObject.toString());
        net.Request.post()
                .url("https://sdk-tj.img4399.com/playtime/report_error.html")
                .setBodyParams(reportFields)
                .fire();
    }
}
