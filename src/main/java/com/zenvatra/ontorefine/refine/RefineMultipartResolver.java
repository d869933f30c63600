/*
 * Keeps CommonsMultipartResolver's behavior unchanged under its own class.
 */
package com.zenvatra.ontorefine.refine;

import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class RefineMultipartResolver extends CommonsMultipartResolver {
}
