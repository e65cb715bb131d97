package co.priveza.android.brewguide.util;

import io.realm.Realm;

/**
 * Every screen and helper opens its Realm here and hands it back to closeRealm when done.
 */
public class RealmUtil {

    public static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    /**
     * Some paths close the same Realm twice (both Parse callback overloads), so a closed or null
     * Realm is left alone.
     */
    public static void closeRealm(Realm realm) {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
}
