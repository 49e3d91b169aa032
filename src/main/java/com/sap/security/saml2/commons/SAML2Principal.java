/*
 * Holds the identity produced by a SAML 2.0 login: the NameID with its format and qualifiers, the
 * IdP and SP names, session indexes, authentication contexts, an optional proxy context and
 * attributes. Principals are built once through constructors. Each constructor either sets fields
 * from arguments or derives them from a source principal, then computes and caches a hash. The
 * `equals` and `hashCode` methods rely on that cached value, so every constructor must finish by
 * calling `computeHashCode`. After construction, only the IdP certificate and the
 * unsigned-assertion flag can be changed, through setters.
 */
package com.sap.security.saml2.commons;

import com.sap.engine.lib.security.Principal;
import com.sap.security.api.logon.NonDuplicable;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Extends `Principal`, so `getName()` returns the formatted NameID passed to `super`.
 * `super.equals` and `super.hashCode` also feed into `equals` and `computeHashCode`.
 */
public class SAML2Principal extends Principal implements Serializable, NonDuplicable {

	private static final long serialVersionUID = -509230275440284203L;
	/**
	 * Every constructor passes this value to `setAuthenticationMethod`.
	 */
	public static final String AUTH_METHOD_SAML2 = "SAML2";

    private String nameId;

    private String nameIdFormat;

    private String nameIdSPNameQualifier;

    private String nameIdNameQualifier;

    private String spProvidedId;

    private String idpName;

    private String spName;

    /**
     * Never holds null, because constructors and `addSessionIndex` both skip null indexes.
     * Constructors that start from a source principal receive a fresh list from
     * `getSessionIndexes()`, so adding to it leaves the source's list untouched.
     */
    private List<String> sessionIndexes;

    private AuthnContextList authnContexts;

    /**
     * Points to the most recently added context. Copying constructors re-resolve it by name inside
     * this principal's own `authnContexts`, so it refers to an entry of that list. It stays null
     * when no name matches.
     */
    private AuthnContext lastAuthnContext;

    private IdPProxyContext idpProxyContext;

    private boolean isMNITerminated;

    /**
     * Cached result of computeHashCode. It is returned by hashCode() and compared in equals.
     */
    private int hashCode;
    
    /**
     * Only set through `setAssertionUnsigned`. It is not part of `equals` or `computeHashCode`,
     * and no constructor copies it, so it is false on every new principal.
     */
    private boolean isAssertionUnsigned;
    
    /**
     * Only set through `setSaml2IdpCert`. No constructor copies it, so a principal built from a
     * source starts with null here.
     */
    private Certificate saml2IdpCert;

    /**
     * Stored as the exact Set reference passed in or taken from the source. Constructors without
     * an attributes argument or source leave it null.
     */
    private Set<Attribute> attributes;
    
    /**
     * `spName` is not set here and stays null, so `isLocalProvider` treats this principal as
     * local.
     */
    @Deprecated
    public SAML2Principal(String formattedNameID, String idpName, String nameID, String nameIDFormat, String sessionIndex, AuthnContext authnContext) {
        super(formattedNameID);
        this.idpName = idpName;
        this.nameId = nameID;
        this.nameIdFormat = nameIDFormat;
        this.sessionIndexes = new ArrayList<String>();
        if (sessionIndex != null) {
            sessionIndexes.add(sessionIndex);
        }
        // The list starts with the single given context, and `lastAuthnContext` refers to that
        // same object.
        this.authnContexts = new AuthnContextList(authnContext);
        this.lastAuthnContext = authnContext;
        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        // Must run after every field is assigned, because it reads them all. Calling it earlier
        // would cache a hash built from partly set fields.
        computeHashCode();
    }

    @Deprecated
    public SAML2Principal(String formattedNameID, String idpName, String spName, String nameId, String nameIdFormat, String sessionIndex, AuthnContext authnContext) {
        super(formattedNameID);
        this.idpName = idpName;
        this.spName = spName;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.sessionIndexes = new ArrayList<String>();
        if (sessionIndex != null) {
            sessionIndexes.add(sessionIndex);
        }
        this.authnContexts = new AuthnContextList(authnContext);
        this.lastAuthnContext = authnContext;
        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

    @Deprecated
    public SAML2Principal(String formattedNameID, String idpName, String spName, String nameId, String nameIdFormat, String nameIdSPNameQualifier,
                          String nameIdNameQualifier, String sessionIndex, AuthnContext authnContext) {
        super(formattedNameID);
        this.idpName = idpName;
        this.spName = spName;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.nameIdSPNameQualifier = nameIdSPNameQualifier;
        this.nameIdNameQualifier = nameIdNameQualifier;
        this.sessionIndexes = new ArrayList<String>();
        if (sessionIndex != null) {
            sessionIndexes.add(sessionIndex);
        }
        this.authnContexts = new AuthnContextList(authnContext);
        this.lastAuthnContext = authnContext;
        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

    /**
     * Constructs a SAML2Principal using the data from the sourceSAML2Principal and new nameID
     *
     * @param sourceSAML2Principal
     * @param newNameID
     */
    @Deprecated
    public SAML2Principal(SAML2Principal sourceSAML2Principal, String newNameID) {
        super(sourceSAML2Principal.getName());
        this.idpName = sourceSAML2Principal.getIdPName();
        this.spName = sourceSAML2Principal.getSPName();
        this.nameId = newNameID;
        this.nameIdFormat = sourceSAML2Principal.getNameIdFormat();
        this.nameIdSPNameQualifier = sourceSAML2Principal.getNameIdSPNameQualifier();
        this.nameIdNameQualifier = sourceSAML2Principal.getNameIdNameQualifier();
        // `spProvidedId`, `idpProxyContext`, `isMNITerminated` and `attributes` are not taken from
        // the source here, so they keep their defaults (null or false).
        this.sessionIndexes = sourceSAML2Principal.getSessionIndexes();
        this.authnContexts = sourceSAML2Principal.getAuthnContexts().clone();

        // resolve the last AuthnContext object:
        String sLastAuthnContext = sourceSAML2Principal.getLastAuthnContext();
        // The first entry whose non-null name equals the source's last context name wins. For
        // example, with source contexts [A, B] and last B, this list's B is chosen. If the source
        // had no last context, `equals(null)` is false for every entry and `lastAuthnContext`
        // stays null.
        for (AuthnContext authnContext : this.authnContexts) {
            if (authnContext.getName() != null && authnContext.getName().equals(sLastAuthnContext)) {
                this.lastAuthnContext = authnContext;
                break;
            }
        }

        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

    @Deprecated
    public SAML2Principal(String formattedNameID, String idpName, String spName, String nameId, String nameIdFormat, String nameIdSPNameQualifier,
            String nameIdNameQualifier, String sessionIndex, AuthnContext authnContext, IdPProxyContext idpProxyContext) {
        super(formattedNameID);
        this.idpName = idpName;
        this.spName = spName;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.nameIdSPNameQualifier = nameIdSPNameQualifier;
        this.nameIdNameQualifier = nameIdNameQualifier;
        this.sessionIndexes = new ArrayList<String>();
        if (sessionIndex != null) {
            sessionIndexes.add(sessionIndex);
        }
        this.authnContexts = new AuthnContextList(authnContext);
        this.lastAuthnContext = authnContext;
        this.idpProxyContext = idpProxyContext;
        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

    /**
     * The full non-deprecated constructor; every field except `attributes`, the certificate and
     * the unsigned flag comes from arguments.
     */
    public SAML2Principal(String formattedNameID, String idpName, String spName, String nameId, String nameIdFormat, String spProvidedId,
                          String nameIdSPNameQualifier, String nameIdNameQualifier, String sessionIndex, AuthnContext authnContext,
                          IdPProxyContext idpProxyContext, boolean isMNITerminated) {
        super(formattedNameID);
        this.idpName = idpName;
        this.spName = spName;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.spProvidedId = spProvidedId;
        this.nameIdSPNameQualifier = nameIdSPNameQualifier;
        this.nameIdNameQualifier = nameIdNameQualifier;
        this.sessionIndexes = new ArrayList<String>();
        if (sessionIndex != null) {
            sessionIndexes.add(sessionIndex);
        }
        this.authnContexts = new AuthnContextList(authnContext);
        this.lastAuthnContext = authnContext;
        this.idpProxyContext = idpProxyContext;
        this.isMNITerminated = isMNITerminated;
        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

    public SAML2Principal(String formattedNameID, String idpName, String nameId, String nameIdFormat, AuthnContext authnContext) {
        super(formattedNameID);
        this.idpName = idpName;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;

        // No session index argument exists here, so the list starts empty rather than null;
        // `equals` and `getSessionIndexes` need a non-null list.
        this.sessionIndexes = new ArrayList<String>();

        this.authnContexts = new AuthnContextList(authnContext);
        this.lastAuthnContext = authnContext;

        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

    /**
     * Copies the data of the sourceSAML2Principal into all fields of current to form a new object     
     * @param sourceSAML2Principal
     */
    public SAML2Principal(SAML2Principal sourceSAML2Principal) {
    	// Copies every field except `saml2IdpCert` and `isAssertionUnsigned`. `attributes` ends up
    	// as the same Set object, because `getAttributes()` returns the field itself.
    	super(sourceSAML2Principal.getName());
        this.idpName = sourceSAML2Principal.getIdPName();
        this.spName = sourceSAML2Principal.getSPName();
        this.nameId = sourceSAML2Principal.getNameId();
        this.nameIdFormat = sourceSAML2Principal.getNameIdFormat();
        this.spProvidedId = sourceSAML2Principal.getSPProvidedID();
        this.nameIdSPNameQualifier = sourceSAML2Principal.getNameIdSPNameQualifier();
        this.nameIdNameQualifier = sourceSAML2Principal.getNameIdNameQualifier();
        this.sessionIndexes = sourceSAML2Principal.getSessionIndexes();
        this.authnContexts = sourceSAML2Principal.getAuthnContexts().clone();
        String sLastAuthnContext = sourceSAML2Principal.getLastAuthnContext();
        // resolve the last AuthnContext object:
        if (sLastAuthnContext != null) {
			for (AuthnContext authnContext : this.authnContexts) {
				if (sLastAuthnContext.equals(authnContext.getName())) {
					this.lastAuthnContext = authnContext;
					break;
				}
			}
		}
        this.idpProxyContext = sourceSAML2Principal.getIdPProxyContext();
        this.isMNITerminated = sourceSAML2Principal.isMNITerminated();
        this.attributes = sourceSAML2Principal.getAttributes();
        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

    public SAML2Principal(SAML2Principal sourceSAML2Principal, String formattedNameID,
    		String nameID) {
    	// Same copying as the single-argument copy constructor, except the formatted name given to
    	// `super` and `nameId` come from the arguments.
    	super(formattedNameID);
    	this.idpName = sourceSAML2Principal.getIdPName();
    	this.spName = sourceSAML2Principal.getSPName();
    	this.nameId = nameID;
    	this.nameIdFormat = sourceSAML2Principal.getNameIdFormat();
    	this.spProvidedId = sourceSAML2Principal.getSPProvidedID();
    	this.nameIdSPNameQualifier = sourceSAML2Principal.getNameIdSPNameQualifier();
    	this.nameIdNameQualifier = sourceSAML2Principal.getNameIdNameQualifier();
    	this.sessionIndexes = sourceSAML2Principal.getSessionIndexes();
    	this.authnContexts = sourceSAML2Principal.getAuthnContexts().clone();
    	String sLastAuthnContext = sourceSAML2Principal.getLastAuthnContext();
    	// resolve the last AuthnContext object:
    	if (sLastAuthnContext != null) {
    		for (AuthnContext authnContext : this.authnContexts) {
    			if (sLastAuthnContext.equals(authnContext.getName())) {
    				this.lastAuthnContext = authnContext;
    				break;
    			}
    		}
    	}
    	this.idpProxyContext = sourceSAML2Principal.getIdPProxyContext();
    	this.isMNITerminated = sourceSAML2Principal.isMNITerminated();
    	this.attributes = sourceSAML2Principal.getAttributes();
    	this.setAuthenticationMethod(AUTH_METHOD_SAML2);
    	computeHashCode();
    }
    
	/**
	 * Constructs a SAML2Principal using the data from the sourcePrincipal and
	 * new session_index and AuthnContext
	 * 
	 * @param sourcePrincipal
	 * @param newSessionIndex
	 * @param newAuthnContext
	 */
	public SAML2Principal(SAML2Principal sourcePrincipal, String newSessionIndex, AuthnContext newAuthnContext) {
		// Delegation copies everything first. The hash computed inside that call is overwritten
		// below once the session index and context are added.
		this(sourcePrincipal);
		if (newSessionIndex != null) {
			// `addSessionIndex` skips duplicates. For example, a source with ["s1"] plus "s1"
			// stays ["s1"], while plus "s2" gives ["s1", "s2"].
			addSessionIndex(newSessionIndex);
		}
		// The new context goes after the source's contexts and becomes the last one, replacing the
		// one resolved by name in the copy constructor.
		this.authnContexts.add(newAuthnContext);
		this.lastAuthnContext = newAuthnContext;
		// The hash is recomputed after the changes.
		computeHashCode();
	}

    /**
     * Constructs a SAML2Principal using the data from the sourceSAML2Principal and new nameID and SPProvidedID 
     * 
     * @param sourceSAML2Principal
     * @param newNameID
     * @param newSPProvidedID
     * @param isNameIDTerminated
     */
    public SAML2Principal(SAML2Principal sourceSAML2Principal, String newNameID, String newSPProvidedID, boolean isNameIDTerminated) {
        super(sourceSAML2Principal.getName());
        this.idpName = sourceSAML2Principal.getIdPName();
        this.spName = sourceSAML2Principal.getSPName();
        this.nameId = newNameID;
        this.nameIdFormat = sourceSAML2Principal.getNameIdFormat();
        // A null argument keeps the source's value, so this constructor cannot reset
        // `spProvidedId` to null.
        this.spProvidedId = newSPProvidedID != null ? newSPProvidedID : sourceSAML2Principal.getSPProvidedID();
        this.nameIdSPNameQualifier = sourceSAML2Principal.getNameIdSPNameQualifier();
        this.nameIdNameQualifier = sourceSAML2Principal.getNameIdNameQualifier();
        this.sessionIndexes = sourceSAML2Principal.getSessionIndexes();
        this.authnContexts = sourceSAML2Principal.getAuthnContexts().clone();
        // Taken from the argument, not the source, so a caller can mark the NameID as terminated.
        this.isMNITerminated = isNameIDTerminated;
        // resolve the last AuthnContext object:
        String sLastAuthnContext = sourceSAML2Principal.getLastAuthnContext();
        for (AuthnContext authnContext : this.authnContexts) {
            if (authnContext.getName() != null && authnContext.getName().equals(sLastAuthnContext)) {
                this.lastAuthnContext = authnContext;
                break;
            }
        }

        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }
    
    
    /**
    *
    * Constructs a SAML2Principal using the data from the sourcePrincipal;
    * the new sessionIndex, the new AuthnContext and a set of attributes.
    * 
    * @param sourcePrincipal
    * @param newSessionIndex
    * @param newAuthnContext
    * @param attributes
    */
   public SAML2Principal(SAML2Principal sourcePrincipal, String newSessionIndex, AuthnContext newAuthnContext,
           Set<Attribute> attributes) {
       // `idpProxyContext` is not set here and stays null; the attributes come from the argument
       // instead of the source.
       super(sourcePrincipal.getName());
       this.idpName = sourcePrincipal.getIdPName();
       this.spName = sourcePrincipal.getSPName();
       this.nameId = sourcePrincipal.getNameId();
       this.nameIdFormat = sourcePrincipal.getNameIdFormat();
       this.spProvidedId = sourcePrincipal.getSPProvidedID();
       this.nameIdSPNameQualifier = sourcePrincipal.getNameIdSPNameQualifier();
       this.nameIdNameQualifier = sourcePrincipal.getNameIdNameQualifier();
       // Must be assigned before `addSessionIndex` runs, because that method iterates over
       // `sessionIndexes` and would fail on a null list.
       this.sessionIndexes = sourcePrincipal.getSessionIndexes();
       if (newSessionIndex != null) {
           addSessionIndex(newSessionIndex);
       }
       this.authnContexts = sourcePrincipal.getAuthnContexts().clone();
       // Appended after the cloned source contexts; the new context is then recorded as the last
       // one.
       this.authnContexts.add(newAuthnContext);
       this.lastAuthnContext = newAuthnContext;
       this.isMNITerminated = sourcePrincipal.isMNITerminated();
       this.attributes = attributes;
       this.setAuthenticationMethod(AUTH_METHOD_SAML2);
       computeHashCode();
   }

    /**
     * Same as the twelve-argument constructor, plus the attributes Set, which is stored as given.
     */
    public SAML2Principal(String formattedNameID, String idpName, String spName, String nameId, String nameIdFormat, String spProvidedId,
            String nameIdSPNameQualifier, String nameIdNameQualifier, String sessionIndex, AuthnContext authnContext,
            IdPProxyContext idpProxyContext, boolean isMNITerminated,Set<Attribute> attributesList) {
        super(formattedNameID);
        this.idpName = idpName;
        this.spName = spName;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.spProvidedId = spProvidedId;
        this.nameIdSPNameQualifier = nameIdSPNameQualifier;
        this.nameIdNameQualifier = nameIdNameQualifier;
        this.sessionIndexes = new ArrayList<String>();
        if (sessionIndex != null) {
            sessionIndexes.add(sessionIndex);
        }
        this.authnContexts = new AuthnContextList(authnContext);
        this.lastAuthnContext = authnContext;
        this.idpProxyContext = idpProxyContext;
        this.isMNITerminated = isMNITerminated;
        this.attributes = attributesList;
        this.setAuthenticationMethod(AUTH_METHOD_SAML2);
        computeHashCode();
    }

   
    public String getIdPName() {
        return idpName;
    }

    public String getSPName() {
        return spName;
    }

    /**
     * Determines whether this SAML2Principal is set as the local provider,
     * i.e. it has no SP name.
     *
     * @param localPName the name of the current local provider
     * @return true if the SP name is null
     * @throws Exception if the SP name is null but the IdP name differs from localPName
     */
    public boolean isLocalProvider(String localPName) throws Exception {
        // Example: with `spName` null, `idpName` "IdP1" and `localPName` "idp1", the result is
        // true, since the comparison ignores case. With "IdP2" it throws. When `spName` is set,
        // the result is false and `idpName` is not checked.
        boolean ret = (spName == null);
        if (ret && !idpName.equalsIgnoreCase(localPName)) {
            // the SPName is null, but the IdPName differs from the local provider's name
            throw new Exception("Local provider in SAML2Principal [" + idpName + "] is different from " +
                                "current provider [" + localPName + "].");
        }
        return ret;
    }

    public String getNameId() {
        return nameId;
    }

    public String getNameIdFormat() {
        return nameIdFormat;
    }

    public String getNameIdSPNameQualifier() {
        return nameIdSPNameQualifier;
    }

    public String getNameIdNameQualifier() {
        return nameIdNameQualifier;
    }

    public String getSPProvidedID() {
        return spProvidedId;
    }

    public List<String> getSessionIndexes() {
        // Returns a new ArrayList each call, so callers and copying constructors can modify the
        // result without affecting this principal.
        List<String> temp = new ArrayList<String>(sessionIndexes.size());
        temp.addAll(sessionIndexes);
        return temp;
    }

    public AuthnContextList getAuthnContexts() {
        // Returns `clone()` of the held list rather than the field itself.
        return authnContexts.clone();
    }

    public String getLastAuthnContext() {
        // Exposes only the context name, which copying constructors use to find the matching entry
        // in their own list.
        return (this.lastAuthnContext == null) ? null : this.lastAuthnContext.getName();
    }

    public boolean isIdPProxyRequest() {
        return this.idpProxyContext != null;
    }

    public IdPProxyContext getIdPProxyContext() {
        return this.idpProxyContext;
    }

    public boolean isMNITerminated() {
        return isMNITerminated;
    }

    public Set<Attribute> getAttributes() {
		// Returns the field itself, so callers share the same Set object.
		return attributes;
	}
    public Certificate getSaml2IdpCert() {
		return saml2IdpCert;
	}

	public void setSaml2IdpCert(Certificate saml2IdpCert) {
		this.saml2IdpCert = saml2IdpCert;
	}
	public boolean isAssertionUnsigned() {
		return isAssertionUnsigned;
	}

	public void setAssertionUnsigned(boolean isAssertionUnsigned) {
		this.isAssertionUnsigned = isAssertionUnsigned;
	}

	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces the superclass text, then a bracketed block with IdP, SP, NameID, format and
        // contexts, followed by the attributes. Each optional field gets its own line only when it
        // is non-null. The MNI flag is always printed.
        sb.append(super.toString()).append("\n");
        sb.append(" [IdP=").append(idpName).append(", SP=").append(spName);
        sb.append("; NameID=").append(nameId).append("; NameIDFormat=").append(nameIdFormat);
        sb.append("; AuthnContexts=").append(authnContexts).append("]\n");
        sb.append("; Attributes=").append(attributes).append("\n");
        if (nameIdNameQualifier != null) {
            sb.append("NameIDNameQualifier=").append(nameIdNameQualifier).append("\n");
        }
        if (nameIdSPNameQualifier != null) {
            sb.append("NameIDSPNameQualifier=").append(nameIdSPNameQualifier).append("\n");
        }
        if (spProvidedId != null) {
            sb.append("SPProvidedID=").append(spProvidedId).append("\n");
        }
        if (idpProxyContext != null) {
            sb.append("IdPProxyContext=").append(idpProxyContext).append("\n");
        }
        sb.append("MNI terminated=").append(isMNITerminated).append("\n");
        return sb.toString();
    }


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check runs first. `getClass()` then requires the exact same class, so a
		// subclass instance never equals a `SAML2Principal`.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SAML2Principal other = (SAML2Principal) obj;
		if (authnContexts == null) {
			if (other.authnContexts != null)
				return false;
		} else if (!authnContexts.equals(other.authnContexts))
			return false;
		// The cached hash is compared as well. It is computed from the other fields as they stood
		// when the principal was built.
		if (hashCode != other.hashCode)
			return false;
		// Every remaining field is compared with the same null-safe pattern. `isAssertionUnsigned`
		// is not among them.
		if (idpName == null) {
			if (other.idpName != null)
				return false;
		} else if (!idpName.equals(other.idpName))
			return false;
		if (idpProxyContext == null) {
			if (other.idpProxyContext != null)
				return false;
		} else if (!idpProxyContext.equals(other.idpProxyContext))
			return false;
		if (isMNITerminated != other.isMNITerminated)
			return false;
		if (lastAuthnContext == null) {
			if (other.lastAuthnContext != null)
				return false;
		} else if (!lastAuthnContext.equals(other.lastAuthnContext))
			return false;
		if (nameId == null) {
			if (other.nameId != null)
				return false;
		} else if (!nameId.equals(other.nameId))
			return false;
		if (nameIdFormat == null) {
			if (other.nameIdFormat != null)
				return false;
		} else if (!nameIdFormat.equals(other.nameIdFormat))
			return false;
		if (nameIdNameQualifier == null) {
			if (other.nameIdNameQualifier != null)
				return false;
		} else if (!nameIdNameQualifier.equals(other.nameIdNameQualifier))
			return false;
		if (nameIdSPNameQualifier == null) {
			if (other.nameIdSPNameQualifier != null)
				return false;
		} else if (!nameIdSPNameQualifier.equals(other.nameIdSPNameQualifier))
			return false;
		if (sessionIndexes == null) {
			if (other.sessionIndexes != null)
				return false;
		} else if (!sessionIndexes.equals(other.sessionIndexes))
			return false;
		if (spName == null) {
			if (other.spName != null)
				return false;
		} else if (!spName.equals(other.spName))
			return false;
		if (spProvidedId == null) {
			if (other.spProvidedId != null)
				return false;
		} else if (!spProvidedId.equals(other.spProvidedId))
			return false;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (saml2IdpCert == null) {
			if (other.saml2IdpCert != null)
				return false;
		} else if (!saml2IdpCert.equals(other.saml2IdpCert))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
        // Returns the value cached by the last `computeHashCode` call; nothing is recomputed here.
        return hashCode;
    }

    private void computeHashCode() {
        final int prime = 31;
        // Each step is `result = 31 * result + fieldHash`, with 0 for null fields. Example: if
        // `super.hashCode()` were 1 and both `authnContexts` and `idpName` were null, the result
        // would be 31 after the first step and 961 after the second. Overflow wraps silently in
        // int arithmetic.
        int result = super.hashCode();
        result = prime * result + ((authnContexts == null) ? 0 : authnContexts.hashCode());
        result = prime * result + ((idpName == null) ? 0 : idpName.hashCode());
        result = prime * result + ((idpProxyContext == null) ? 0 : idpProxyContext.hashCode());
        // 1231 and 1237 are the values `Boolean.hashCode` uses for true and false.
        result = prime * result + (isMNITerminated ? 1231 : 1237);
        result = prime * result + ((lastAuthnContext == null) ? 0 : lastAuthnContext.hashCode());
        result = prime * result + ((nameId == null) ? 0 : nameId.hashCode());
        result = prime * result + ((nameIdFormat == null) ? 0 : nameIdFormat.hashCode());
        result = prime * result + ((nameIdNameQualifier == null) ? 0 : nameIdNameQualifier.hashCode());
        result = prime * result + ((nameIdSPNameQualifier == null) ? 0 : nameIdSPNameQualifier.hashCode());
        result = prime * result + ((sessionIndexes == null) ? 0 : sessionIndexes.hashCode());
        result = prime * result + ((spName == null) ? 0 : spName.hashCode());
        result = prime * result + ((spProvidedId == null) ? 0 : spProvidedId.hashCode());
        result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
        result = prime * result + ((saml2IdpCert == null) ? 0 : saml2IdpCert.hashCode());
        this.hashCode = result;
    }

    private void addSessionIndex(String sessionIndex) {
        // Null is ignored and an equal existing index stops the add, so the list keeps its
        // insertion order without duplicates; the scan is linear in the list size.
        if (sessionIndex == null)
            return;
        for (String tempSessionIndex : sessionIndexes) {
            if(tempSessionIndex.equals(sessionIndex)) {
                return;
            }
        }
        sessionIndexes.add(sessionIndex);
    }
}
