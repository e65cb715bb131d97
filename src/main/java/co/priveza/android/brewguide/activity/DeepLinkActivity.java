package co.priveza.android.brewguide.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import co.priveza.android.brewguide.util.Util;

/**
 * Receives a shared brew link (https://recipes.example/<objectId>, as BrewDetailActivity shares
 * it) and hands its objectId to HomeActivity, which opens that brew once its data is loaded.
 */
public class DeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("ObjectIdFromDeepLink", Util.getQRCodeInUrl(String.valueOf(getIntent().getData())));
        startActivity(intent);
        finish();
    }
}
