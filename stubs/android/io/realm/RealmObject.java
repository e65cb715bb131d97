// Stands in for Realm (io.realm), which cannot run on a desktop JVM.
package io.realm;

/** Base of the stored models; a stored object is the one findFirst/findAll hand out. */
public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
