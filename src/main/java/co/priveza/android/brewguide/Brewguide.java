package co.priveza.android.brewguide;

import android.app.Application;

import co.priveza.android.brewguide.model.ParseBrew;
import co.priveza.brewguide.BrewguideUploader;
import co.priveza.brewguide.events.PearlSStatusEvent;
import co.priveza.communications.scaleService.ScaleCommunicationService;

import com.parse.Parse;
import com.parse.ParseObject;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The Application: connects Parse to the server named in res/values/settings.xml, starts Realm
 * and the scale's communication service before any screen starts.
 */
public class Brewguide extends Application {

    /**
     * The scale's uploader, handed the brew guide before a sync command.
     */
    public static BrewguideUploader brewguideUploader;
    /**
     * The scale's settings as last reported; the personalization screens start from it.
     */
    public static PearlSStatusEvent pearlSStatusEvent;

    private ScaleCommunicationService scaleCommunicationService;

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

        brewguideUploader = new BrewguideUploader();
        scaleCommunicationService = new ScaleCommunicationService(brewguideUploader);
        scaleCommunicationService.start();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(PearlSStatusEvent event) {
        pearlSStatusEvent = event;
    }

    public ScaleCommunicationService getScaleCommunicationService() {
        return scaleCommunicationService;
    }
}
