/*
 * Unchecked exception that carries a message but no cause.
 */
package com.zenvatra.ontorefine.exceptions;

public class OntoRefineRuntimeException extends RuntimeException {

    public OntoRefineRuntimeException(String message) {
        super(message);
    }
}
