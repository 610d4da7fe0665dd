// Stand-in for the platform: an error in the design of an entity (a property it does not have).
package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

public class ORMDesignException extends KDException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
