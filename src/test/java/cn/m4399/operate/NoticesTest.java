/*
 * Parses a notice response built in memory and checks how NoticeInfo and NoticeItem map its JSON
 * fields. isSuccess is given 200 and a body: it accepts the full body and rejects one that holds
 * only the code field, so a missing result counts as failure. parse then reads the result object,
 * and parseJson reads the first element of its items array.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    @Test
    public void noticeAndItsItemsParse() throws Exception {
        JSONObject body = new JSONObject().put("code", 200).put("result", new JSONObject()
                .put("id", "n1").put("title", "停服公告").put("only_first", 1).put("transparency", "0.8")
                .put("link", new JSONObject().put("url", "http://127.0.0.1:9/t.html").put("tid", 7))
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "知道了").put("func", "close")))
                .put("items", new JSONArray().put(new JSONObject().put("id", "i1").put("title", "补偿")
                        .put("only_first", 2).put("sort", 3).put("funcname", "gift"))));
        NoticeInfo notice = new NoticeInfo();
        assertTrue(notice.isSuccess(200, body));
        assertFalse(notice.isSuccess(200, new JSONObject().put("code", 200)));
        notice.parse(body.getJSONObject("result"));
        // The notice's only_first of 1 reads as true, while the item's only_first of 2 reads as
        // false below. transparency arrives as the string "0.8" and is read as the float 0.8.
        assertTrue(notice.onlyFirst);
        assertEquals(0.8f, notice.transparency, 0.001f);
        assertEquals(7, notice.link.topicId);
        assertEquals("close", notice.buttons.func);

        NoticeItem item = new NoticeItem();
        item.parseJson(body.getJSONObject("result").getJSONArray("items").getJSONObject(0));
        assertEquals("i1", item.itemId);
        assertEquals("gift", item.funcName);
        assertEquals(3, item.sort);
        assertFalse(item.onlyFirst);
    }
}
