/*
 * Fills a notice's fields from a JSON object after the base item's own parsing. Missing strings
 * become empty, and missing numbers become 0.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NoticeItem extends BaseItem {
    public String itemId;
    public String title;
    public String content;
    public String tips;
    public String funcName;
    public boolean onlyFirst;
    public int sort;
    public int type;

    @Override
    void parseJson(JSONObject obj) {
        super.parseJson(obj);
        // Only the value 1 counts as true.
        onlyFirst = obj.optInt("only_first", 0) == 1;
        itemId = obj.optString("id");

        content = obj.optString("content");
        funcName = obj.optString("funcname");
        tips = obj.optString("tips");
        title = obj.optString("title");
        sort = obj.optInt("sort", 0);
        type = obj.optInt("type", 0);
    }
}
