package co.priveza.android.brewguide.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.priveza.android.brewguide.R;

/**
 * The launcher: hosts the account flow (navigation graph navi_main, starting at LaunchFragment).
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
