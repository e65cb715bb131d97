package co.priveza.android.brewguide.activity;

import android.os.Bundle;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.base.BasicActivity;
import co.priveza.android.brewguide.dao.BrewDao;
import co.priveza.android.brewguide.fragment.ConnectFragment;
import co.priveza.android.brewguide.model.Brew;
import co.priveza.android.brewguide.util.RealmUtil;
import co.priveza.android.brewguide.util.StringUtil;

import io.realm.Realm;

/**
 * Sends one brew guide to the scale: ConnectFragment in brew guide mode, with the brew that
 * BrewDetailActivity hands over the same way it got it (a stored brew's "uuid", or the brew
 * itself as "scaned_brew").
 */
public class BrewguideUploadActivity extends BasicActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brewguide_upload);

        // Mode and brew must be set before the fragment's view is created.
        ConnectFragment connectFragment = new ConnectFragment();
        connectFragment.set_upload_mode(ConnectFragment.UPLOAD_MODE.MODE_BREWGUIDE);
        connectFragment.brew = getBrew();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dynamic_fragment_frame_layout, connectFragment)
                .commit();
    }

    private Brew getBrew() {
        String uuid = getIntent().getStringExtra("uuid");
        if (StringUtil.isNullOrEmpty(uuid)) {
            return (Brew) getIntent().getSerializableExtra("scaned_brew");
        }
        Realm realm = RealmUtil.getRealm();
        Brew brew = new BrewDao(realm).getBrew(uuid);
        RealmUtil.closeRealm(realm);
        return brew;
    }
}
