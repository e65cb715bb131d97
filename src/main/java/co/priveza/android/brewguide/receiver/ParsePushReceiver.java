/*
 * Handles an incoming push by reading the JSON payload stored under the "com.parse.Data" extra and
 * taking its uuid field. It hands that uuid to BrewguideSyncHelper.syncOneData, which fetches that
 * one brew from the server in the background.
 */
package co.priveza.android.brewguide.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import co.priveza.android.brewguide.util.BrewguideSyncHelper;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    private final String PARSE_DATA_KEY = "com.parse.Data";

    @Override
    public void onPushReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null && !TextUtils.isEmpty(extras.getString(PARSE_DATA_KEY))) {
                String notificationData = extras.getString(PARSE_DATA_KEY);
                JSONObject json = new JSONObject(notificationData);
                // getString throws JSONException when the key is absent. The catch below only
                // prints that exception, so a payload without a uuid syncs nothing.
                String uuid = json.getString("uuid");
                if (!TextUtils.isEmpty(uuid)) {
                    BrewguideSyncHelper.syncOneData(context,uuid);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
