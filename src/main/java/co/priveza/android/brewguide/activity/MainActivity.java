package co.priveza.android.brewguide.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.model.AccountPreference;

/**
 * The launcher: hosts the account flow (navigation graph navi_main, starting at LaunchFragment).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An account already logged in goes on to home.
        if (new AccountPreference(this).isLoggedIn()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
    }
}
