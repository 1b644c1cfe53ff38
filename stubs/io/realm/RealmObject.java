// Stand-in for Realm's model base class (io.realm): the stand-in Realm stores any object, so it
// adds nothing.
package io.realm;

/**
 * No methods, unlike Realm's isValid and deleteFromRealm.
 */
public abstract class RealmObject {
}
