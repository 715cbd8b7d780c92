/*
 * Holds one video row: MP4 path, thumbnail path, duration, type, owner uid, timestamps and key.
 * New recordings are built with the public constructor and rows read back with fromCursor.
 * toSqlArgs supplies the values in table column order for VideoDatabase's positional insert.
 */
package videoshare;

import android.database.Cursor;
import android.provider.BaseColumns;

public class VideoModel implements BaseColumns {

    String key;
    int type = 0;
    String uid;
    String mp4Path;
    long duration;
    String thumbnail;
    long createdAt;
    long updatedAt;
    int published;
    String origin;

    /**
     * key and origin are both createdAt in milliseconds as text; published starts at 0 and type is
     * taken from the argument, so two models built in the same millisecond share a key.
     */
    public VideoModel(String mp4Path, String thumbnail, long duration, int type, String owner) {
        this.uid = owner;
        this.mp4Path = mp4Path;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = createdAt;
        this.published = 0;
        this.type = type;
        key = origin = String.valueOf(createdAt);
    }

    /**
     * Used only by fromCursor, which sets every field.
     */
    private VideoModel() {}

    /**
     * Columns are read by name, so column order does not matter here, unlike in toSqlArgs.
     */
    static VideoModel fromCursor(Cursor cursor) {
        VideoModel model = new VideoModel();

        model.key = cursor.getString(cursor.getColumnIndex("key"));
        model.type = cursor.getInt(cursor.getColumnIndex("type"));
        model.uid = cursor.getString(cursor.getColumnIndex("uid"));
        model.mp4Path = cursor.getString(cursor.getColumnIndex("mp4"));
        model.duration = cursor.getLong(cursor.getColumnIndex("duration"));
        model.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
        model.createdAt = cursor.getLong(cursor.getColumnIndex("createdAt"));
        model.updatedAt = cursor.getLong(cursor.getColumnIndex("updatedAt"));
        model.published = cursor.getInt(cursor.getColumnIndex("published"));
        model.origin = cursor.getString(cursor.getColumnIndex("origin"));

        return model;
    }

    public long getDuration() {
        return duration;
    }

    public String getMp4Path() {
        return mp4Path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * The order must match the ten columns in VideoDatabase.createTableSql, since the insert binds
     * by position; a swap would store values in the wrong columns.
     */
    Object[] toSqlArgs() {
        return new Object[] {
            key, type, uid, mp4Path, duration, thumbnail, createdAt, updatedAt, published, origin
        };
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "StorageModel{"
                + "key='"
                + key
                + '\''
                + ", type="
                + type
                + ", uid='"
                + uid
                + '\''
                + ", mp4='"
                + mp4Path
                + '\''
                + ", duration="
                + duration
                + ", thumbnail='"
                + thumbnail
                + '\''
                + ", createdAt="
                + createdAt
                + ", updatedAt="
                + updatedAt
                + ", published="
                + published
                + ", origin='"
                + origin
                + '\''
                + '}';
    }
}
