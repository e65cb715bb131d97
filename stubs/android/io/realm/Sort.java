// Stands in for Realm (io.realm), which cannot run on a desktop JVM.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
