/*
 * Keeps the authentications a user has completed, at most one per name (ignoring case) when
 * entries arrive through add, and answers whether they are recent enough or cover what an
 * application asks for. The backing list is synchronized for single calls, but every loop here
 * walks it without holding its lock, so concurrent changes are the caller's to coordinate. The
 * timestamp checks need a strictly later time, while the sufficiency checks match names only.
 */
package com.sap.security.saml2.commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthnContextList implements Iterable<AuthnContext>, Serializable, Cloneable {

    private static final long serialVersionUID = 8453727910758212246L;

    private static final Logger logger = LoggerFactory.getLogger(AuthnContextList.class);

    /**
     * Each single call is atomic, but the for-each loops in this class are not, so they can fail
     * with ConcurrentModificationException if another thread changes the list during a walk.
     */
    private List<AuthnContext> contexts = Collections.synchronizedList(new ArrayList<AuthnContext>());

    public AuthnContextList() {

    }

    /**
     * Adds the context directly, skipping the duplicate-name check in add, which cannot matter for
     * a one-element list.
     */
    public AuthnContextList(final AuthnContext context) {
        contexts.add(context);
    }

    /**
     * Adds a new context to the current list. The caller has to synchronize if there is any parallel operation on the
     * list.
     * 
     * @param context
     *            That shall be added to the context list
     */
    public void add(final AuthnContext context) {
        // Replaces any entry with the same name, ignoring case, then appends the new one at the
        // end. For example, [Password@100] plus password@200 gives [password@200]. A stored entry
        // with a null name throws NullPointerException; a null name on the new context matches
        // nothing.
        AuthnContext acToRemove = null;
        for (AuthnContext ac : contexts) {
            if (ac.getName().equalsIgnoreCase(context.getName())) {
                acToRemove = ac;
                break;
            }
        }
        if (acToRemove != null) {
            // Removing after the loop rather than inside it avoids a
            // ConcurrentModificationException from the for-each iterator.
            contexts.remove(acToRemove);
        }
        contexts.add(context);
    }

    @Override
    public Iterator<AuthnContext> iterator() {
        // Returns the backing list's own iterator, which does not take the list's lock.
        return contexts.iterator();
    }

    public boolean isEmpty() {
        return contexts.isEmpty();
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<String>();
        for (AuthnContext ac : contexts) {
            names.add(ac.getName());
        }
        return names;
    }

    @Override
    public String toString() {
        return contexts.toString();
    }

    /**
     * Returns a live, read-only view, so entries added later through add show up in it.
     */
    public List<AuthnContext> entrySet() {
        return Collections.unmodifiableList(contexts);
    }

    @Override
    public AuthnContextList clone() {
        // Copies each entry through AuthnContext.clone, keeping timestamps, so the copy equals the
        // original and changes to one list do not affect the other.
        AuthnContextList acl = new AuthnContextList();
        for (AuthnContext ac : contexts) {
            acl.add(ac.clone());
        }
        return acl;
    }

    /**
     * Returns true if any entry is strictly newer than ts, or, when checkInteractive is set, any
     * interactive entry. With ts=1000, an entry at 1000 fails and one at 1001 passes. An empty
     * list gives false.
     */
    public boolean hasAuthnContext(final Long ts, final boolean checkInteractive) {
        if (ts == null) {
            // without a timestamp no context is regarded as satisfying it
            return false;
        }
        for (AuthnContext ctx : contexts) {
            if (checkInteractive) {
                // check only interactives if we are searching for interactive
                if (ctx.isInteractive() && ctx.getTimeStamp() > ts) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Authentication context [{}] found after timestamp [{}].", ctx, ts);
                    }
                    return true;
                }
            } else {
                if (ctx.getTimeStamp() > ts) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Authentication context [{}] found after timestamp [{}].", ctx, ts);
                    }
                    return true;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No authentication context found after timestamp [{}]. Authenticated contexts: [{}]", ts,
                    contexts);
        }
        return false;
    }

    /**
     * Needs an interactive entry whose name matches one of inputContexts, ignoring case, and that
     * is strictly newer than ts. The time and interactive flag of the input contexts are ignored.
     * Empty inputContexts gives false.
     */
    public boolean hasAuthnContext(final Long ts, final AuthnContextList inputContexts) {
        if (ts == null) {
            // without a timestamp no context is regarded as satisfying it
            return false;
        }
        for (AuthnContext inputContext : inputContexts) {
            // check only matching interactive authentications with input contexts
            for (AuthnContext authenticatedContext : contexts) {
                if (authenticatedContext.isInteractive()
                        && authenticatedContext.getName().equalsIgnoreCase(inputContext.getName())
                        && authenticatedContext.getTimeStamp() > ts) {
                    if (logger.isDebugEnabled()) {
                        logger
                                .debug(
                                        "Interactive authentication context [{}] after timestamp [{}]. Input contexts: [{}]. Authenticated contexts: [{}]",
                                        new Object[] { authenticatedContext, ts, inputContexts, contexts });
                    }
                    return true;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger
                    .debug(
                            "No interactive authentication context found after timestamp [{}]. Input contexts: [{}]. Authenticated contexts: [{}]",
                            new Object[] { ts, inputContexts, contexts });
        }
        return false;
    }

    /**
     * Matches on name only, ignoring case, so the timestamp, alias and flags play no part.
     */
    public boolean isSufficient(final AuthnContext context) {
        for (AuthnContext ctx : contexts) {
            if (ctx.getName().equalsIgnoreCase(context.getName())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Authentication context [{}] is sufficient.", context);
                }
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Authentication context [{}] is not sufficient. Authenticated contexts: [{}]", context,
                    contexts);
        }
        return false;
    }

    /**
     * True as soon as one of the given contexts is sufficient; an empty argument gives false.
     */
    public boolean hasSufficient(final AuthnContextList authnContexts) {
        for (AuthnContext ctx : authnContexts) {
            if (isSufficient(ctx)) {
                return true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger
                    .debug(
                            "Authentication contexts [{}] are not sufficient against configured authentication contexts for the application [{}].",
                            contexts, authnContexts);
        }
        return false;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof AuthnContextList))
            return false;
        AuthnContextList ctxList = (AuthnContextList) obj;
        // List equality needs the same order and per-element equality, which includes timestamps,
        // so lists holding the same names in a different order are unequal.
        return contexts.equals(ctxList.entrySet());
    }

    @Override
    public int hashCode() {
        return contexts.hashCode();
    }
}
