/*
 * Wraps a list of NamedUserDTO entries in one serializable object, starting from an empty
 * ArrayList.
 */
package com.dalbetra.ubersvn.ump.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper holding a list of named users.
 */
public class NamedUsersDTO implements Serializable, UmpDTO {

    private static final long serialVersionUID = 1436105442163224328L;

    private List<NamedUserDTO> namedUsers = new ArrayList<NamedUserDTO>();

    public List<NamedUserDTO> getNamedUsers() {
        // Returns the live list, so callers that add or remove users change this DTO directly.
        return namedUsers;
    }

    public void setNamedUsers(List<NamedUserDTO> namedUsers) {
        // Stores the given reference as is; a null here makes toString print namedUsers=null.
        this.namedUsers = namedUsers;
    }

    @Override
    public String toString() {
        return new StringBuilder("NamedUsersDTO [namedUsers=").append(
                namedUsers).append("]").toString();
    }

}
