// Stands in for Realm (io.realm), which cannot run on a desktop JVM.
package io.realm;

import java.util.ArrayList;

/** The stored objects a query found, in store order unless sorted. */
public class RealmResults<E> extends ArrayList<E> {
}
