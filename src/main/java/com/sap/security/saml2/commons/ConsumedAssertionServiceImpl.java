package com.sap.security.saml2.commons;

import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionService;
import com.sap.security.saml2.commons.interfaces.services.ConsumedAssertionStorage;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.exceptions.SAML2AlreadyConsumedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;

import java.util.Date;

/**
 * This is an implementation of the service that could check and store consumed assertions. The implementation
 * delegates to a consumed assertion storage, keyed by issuer name and assertion ID.
 * 
 */
public class ConsumedAssertionServiceImpl implements ConsumedAssertionService {

    // the assertion storage
    private ConsumedAssertionStorage assertionStorage;

    /**
     * Constructor
     * 
     * @param assertionStorage
     *            where the assertions should be stored
     */
    ConsumedAssertionServiceImpl(ConsumedAssertionStorage assertionStorage) {
        // Fails fast at construction so that later calls never meet a null storage.
        if (assertionStorage == null) {
            throw new IllegalArgumentException("Storage for consumed assertions cannot be null");
        }
        this.assertionStorage = assertionStorage;
    }

    @Override
    public boolean isAlreadyConsumed(SAML2Assertion saml2Assertion) throws SAML2Exception {
        // Entries are keyed by issuer name plus assertion ID, so equal IDs from different issuers
        // are tracked apart.
        return assertionStorage.isAlreadyConsumed(saml2Assertion.getIssuer().getName(), saml2Assertion.getID());
    }

    @Override
    public void consume(SAML2Assertion assertion, Date subjectConfirmationNotAfterWithClockSkew)
            throws SAML2AlreadyConsumedException, SAML2Exception {
        // The expiry date goes to the storage unchanged; any refusal of an assertion already
        // consumed comes from the storage as SAML2AlreadyConsumedException.
        assertionStorage.consume(assertion.getIssuer().getName(), assertion.getID(),
                subjectConfirmationNotAfterWithClockSkew);
    }

}
