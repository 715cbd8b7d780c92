/*
 * Fills an announcement from one JSON object: its id and content text, a link thread, an optional
 * final time and text, and the action of the first entry in the buttons array.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

public class Announcement {
  public String id;
  public String content;
  public ForumThread link;
  public PopupAction buttons;

  public String finalText;
  /**
   * Stays -1 when the JSON has no "final" object or that object lacks "time".
   */
  public long finalTime = -1;

  void parse(JSONObject jsonAnn) {
    this.content = jsonAnn.optString("content");
    this.id = jsonAnn.optString("id");
    JSONObject linkJO = jsonAnn.optJSONObject("link");
    link = new ForumThread();
    link.parseFrom(linkJO);
    JSONObject finalObj = jsonAnn.optJSONObject("final");
    if (finalObj != null) {
      finalTime = finalObj.optLong("time", -1);
      finalText = finalObj.optString("text", "");
    }
    buttons = new PopupAction();
    JSONArray actions = jsonAnn.optJSONArray("buttons");
    if (actions != null) {
      buttons.parseJson(actions.optJSONObject(0));
    }
  }
}
