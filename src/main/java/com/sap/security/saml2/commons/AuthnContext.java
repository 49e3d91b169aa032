/*
 * An immutable record of one authentication: a name, an optional alias, a creation time in
 * milliseconds and four flags (interactive, HTTPS, HTTP, custom). Both public constructors stamp
 * the current time, while the private constructor takes the time from its caller, so a clone keeps
 * the original time. Equality and hash code cover every field, the time included.
 */
package com.sap.security.saml2.commons;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Class representing an authentication context
 *
 */
public final class AuthnContext implements Serializable, Cloneable {

    private static final long serialVersionUID = 166863471262539273L;

    /**
     * Milliseconds since the epoch, captured at construction; AuthnContextList compares it
     * strictly against a caller's cutoff to decide whether an authentication is recent enough.
     */
    private long timeStamp;

    private String name;

    private String alias;

    private boolean isInteractive;

    private boolean isHttps;

    private boolean isHttp;

    private boolean isCustom;

    /**
     * Gives a context with no alias and all four flags false, stamped with the current time.
     */
    public AuthnContext(final String name) {
        this(name, null, false, false, false, false);
    }

    public AuthnContext(final String name, final String alias, final boolean isInteractive, final boolean isHttps,
            final boolean isHttp, final boolean isCustom) {
        this(Calendar.getInstance().getTimeInMillis(), name, alias, isInteractive, isHttps, isHttp, isCustom);
    }

    private AuthnContext(final long timeStamp, final String name, final String alias, final boolean isInteractive,
            final boolean isHttps, final boolean isHttp, final boolean isCustom) {
        this.name = name;
        this.alias = alias;
        this.timeStamp = timeStamp;
        this.isInteractive = isInteractive;
        this.isHttps = isHttps;
        this.isHttp = isHttp;
        this.isCustom = isCustom;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isInteractive() {
        return isInteractive;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isHttps() {
        return isHttps;
    }

    public boolean isHttp() {
        return isHttp;
    }

    public boolean isCustom() {
        return isCustom;
    }

    @Override
    public AuthnContext clone() {
        // Going through the private constructor keeps the timestamp, so the clone equals the
        // original; a public constructor would stamp a new time and equals would then fail.
        return new AuthnContext(timeStamp, name, alias, isInteractive, isHttps, isHttp, isCustom);
    }

    @Override
    public String toString() {
        return "[Name: " + name + ", Alias: " + alias + ", TimeStamp: " + timeStamp + "]";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof AuthnContext))
            return false;
        AuthnContext other = (AuthnContext) obj;
        if (alias == null) {
            if (other.alias != null)
                return false;
        } else if (!alias.equals(other.alias))
            return false;
        if (isCustom != other.isCustom)
            return false;
        if (isHttp != other.isHttp)
            return false;
        if (isHttps != other.isHttps)
            return false;
        if (isInteractive != other.isInteractive)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        // Because the time takes part, two contexts with the same name and flags created in
        // different milliseconds are not equal.
        if (timeStamp != other.timeStamp)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((alias == null) ? 0 : alias.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (isCustom ? 1231 : 1237);
        result = prime * result + (isHttp ? 1231 : 1237);
        result = prime * result + (isHttps ? 1231 : 1237);
        result = prime * result + (isInteractive ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // Folds the 64-bit time into an int by XOR-ing its upper and lower halves, as
        // Long.hashCode does.
        result = prime * result + (int) (timeStamp ^ (timeStamp >>> 32));
        return result;
    }

}
