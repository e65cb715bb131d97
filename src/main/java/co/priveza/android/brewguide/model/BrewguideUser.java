/*
 * A local Realm copy of a Parse "BrewguideUser" row, keyed by the row's objectId. The ParseObject
 * constructor copies the objectId, the "userId" column and updatedAt; a missing userId becomes
 * null.
 */
package co.priveza.android.brewguide.model;

import com.parse.ParseObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A row of the Parse class "BrewguideUser": an account whose brews show as verified.
 */
public class BrewguideUser extends RealmObject {

    @PrimaryKey
    private String objectId;
    private String userId;
    private Date updatedAt;

    public BrewguideUser() {
    }

    public BrewguideUser(ParseObject parseObject) {
        objectId = parseObject.getObjectId();
        userId = parseObject.getString("userId");
        updatedAt = parseObject.getUpdatedAt();
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
