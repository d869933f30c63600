/*
 * Checked exception for an ID that names no Refine project.
 */
package com.zenvatra.ontorefine.web.rdfmapping;

public class TabularDataResolverException extends Exception {

    private static final long serialVersionUID = 1L;

    public TabularDataResolverException(String message) {
        super(message);
    }
}
