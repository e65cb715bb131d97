package co.priveza.android.brewguide;

import android.app.Application;

import co.priveza.android.brewguide.model.ParseBrew;

import com.parse.Parse;
import com.parse.ParseObject;

import io.realm.Realm;

/**
 * The Application: connects Parse to the server named in res/values/settings.xml and starts
 * Realm before any screen starts.
 */
public class Brewguide extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Subclasses must be registered before Parse is initialised.
        ParseObject.registerSubclass(ParseBrew.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        Realm.init(this);
    }
}
