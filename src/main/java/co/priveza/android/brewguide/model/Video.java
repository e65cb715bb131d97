/*
 * Holds one tutorial video as a Realm row. The Parse constructor fills the server fields and
 * leaves thumbnail and duration null until their setters run. VedioSyncHelper builds these from
 * query results and matches them against stored rows by objectId, replacing a stored row only when
 * the server copy's updatedAt is later. The section flag marks list headers in memory only.
 */
package co.priveza.android.brewguide.model;

import com.parse.ParseObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A tutorial video, a row of the Parse class "Tutorial". Duration (ISO 8601, e.g. "PT4M13S") and
 * thumbnail come from the video's host afterwards. Section rows head a category in the list and
 * are never stored.
 */
public class Video extends RealmObject {

    /**
     * The key VedioSyncHelper uses to look up, update and delete stored rows; a second row with
     * the same id replaces the first rather than being added.
     */
    @PrimaryKey
    private String objectId;
    /**
     * Sync replaces a stored copy only when this is strictly later, so an equal time keeps the
     * stored row unchanged.
     */
    private Date updatedAt;
    private String title;
    private String subtitle;
    private String url;
    private String category;
    private String contentType;
    private String thumbnail;
    private String duration;
    /**
     * Realm does not persist ignored fields, so this flag holds only on the in-memory object that
     * set it.
     */
    @Ignore
    private boolean section;

    /**
     * Realm needs a public no-argument constructor to create instances when reading rows.
     */
    public Video() {
    }

    /**
     * A key missing from the row reads as null here; thumbnail, duration and section keep their
     * defaults.
     */
    public Video(ParseObject parseObject) {
        objectId = parseObject.getObjectId();
        updatedAt = parseObject.getUpdatedAt();
        title = parseObject.getString("title");
        subtitle = parseObject.getString("subtitle");
        url = parseObject.getString("url");
        category = parseObject.getString("category");
        contentType = parseObject.getString("contentType");
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCategory() {
        return category;
    }

    public String getContentType() {
        return contentType;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isSection() {
        return section;
    }

    public void setSection(boolean section) {
        this.section = section;
    }
}
