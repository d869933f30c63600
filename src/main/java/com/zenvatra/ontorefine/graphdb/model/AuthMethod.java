/*
 * Auth modes; the converter trims and upper-cases its input, so " gdb " gives GDB, and an unknown
 * name throws IllegalArgumentException.
 */
package com.zenvatra.ontorefine.graphdb.model;

import org.springframework.core.convert.converter.Converter;

public enum AuthMethod {
    NONE,
    BASIC,
    GDB;

    public static class AuthTypeConverter implements Converter<String, AuthMethod> {

        @Override
        public AuthMethod convert(String source) {
            return AuthMethod.valueOf(source.trim().toUpperCase());
        }
    }
}
