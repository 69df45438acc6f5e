/*
 * Contract for tracked objects: a public clone and a diff against an earlier snapshot.
 */
package com.alvafen.app.changes;

import java.util.Map;

public interface ChangesObservable extends Cloneable {

    Object clone() throws CloneNotSupportedException;

    Map<String, Object> getChanges(ChangesObservable o);

}
