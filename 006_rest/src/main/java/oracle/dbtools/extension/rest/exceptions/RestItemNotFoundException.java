/*
 * Reports that a REST item of a given ORDS item type and name was not found, keeping both values
 * for callers and building the localized message from them on every getMessage call.
 */
package oracle.dbtools.extension.rest.exceptions;

import oracle.dbtools.extension.rest.ORDSItemType;
import oracle.dbtools.extension.rest.RestMessages;

/**
 * The exception that is thrown when the REST item was not found
 *
 */
public class RestItemNotFoundException extends RestCallException {
    private static final long serialVersionUID = 1L;
    private ORDSItemType ordsItemType;
    private String restItemName;

    public RestItemNotFoundException(ORDSItemType ordsItemType, String restItemName) {
        super();
        this.ordsItemType = ordsItemType;
        this.restItemName = restItemName;
    }

    public ORDSItemType getOrdsItemType() {
        return ordsItemType;
    }

    public String getRestItemName() {
        return restItemName;
    }

    @Override
    public String getMessage() {
        // Passes the item type first and the item name second as the message arguments.
        return RestMessages.format("REST_Item_Not_Found", ordsItemType, restItemName);
    }

}
