// Stand-in for the host's logon marker: a principal of this kind is not to be duplicated by the host.
package com.sap.security.api.logon;

/**
 * Marker interface; it has no members.
 */
public interface NonDuplicable {
}
