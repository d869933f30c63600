/*
 * Settings for reaching GraphDB, held in a mutable bean with setters, so Spring can bind it and
 * the whole Auth can be swapped out.
 */
package com.zenvatra.ontorefine.graphdb.model;

import org.apache.commons.lang3.StringUtils;

public class GraphDbConfigurations {

    /**
     * Used while no address is configured.
     */
    private String address = "http://localhost:7200";
    private String repository;
    private Auth auth = new Auth();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRepository() {
        // Never null: an unset repository reads as the empty string.
        return StringUtils.defaultString(repository);
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public Auth getAuth() {
        return auth;
    }

    public void setAuth(Auth auth) {
        this.auth = auth;
    }

    /**
     * Bound under auth, e.g. graphdb.auth.username; method starts as NONE, while username and
     * password stay null until set.
     */
    public static class Auth {

        private AuthMethod method = AuthMethod.NONE;
        private String username;
        private String password;

        public AuthMethod getMethod() {
            return method;
        }

        public void setMethod(AuthMethod method) {
            this.method = method;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
