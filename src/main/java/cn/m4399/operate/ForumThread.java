/*
 * Holds one forum thread read from JSON; a missing key leaves "" for url and name and 0 for both
 * ids, and a null source changes nothing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class ForumThread
{
    public int forumsId;
    public int topicId;  // 帖子 id
    public String url;
    public String name;

    public void parseFrom(JSONObject source)
    {
        if (source == null) {
            return;
        }

        url = source.optString("url");
        name = source.optString("name", "");
        forumsId = source.optInt("forums_id");
        topicId = source.optInt("tid", 0);
    }
}
