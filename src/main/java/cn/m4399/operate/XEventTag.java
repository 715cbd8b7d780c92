/*
 * Names an event by the segment id that EventSegments assigns to a class, plus an offset inside
 * that segment; sticky starts false.
 */
package cn.m4399.operate;

public class XEventTag {
  final public int segmentId;
  final public int offsetId;
  boolean sticky = false;

  public XEventTag(Class segmentClass, int offsetId) {
    this.segmentId = EventSegments.idOf(segmentClass);
    this.offsetId = offsetId;
  }

  @Override
  public String toString() {
    return "XEventTag{" +
        "segmentId=" + segmentId +
        ", offsetId=" + offsetId +
        ", sticky=" + sticky +
        '}';
  }
}
