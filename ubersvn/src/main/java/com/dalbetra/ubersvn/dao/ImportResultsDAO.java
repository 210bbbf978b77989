package com.dalbetra.ubersvn.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The result of importing users from a CSV or htpasswd file: the users read, how many
 * were imported and how many not, and an error text for every line or user that failed.
 */
public class ImportResultsDAO implements Serializable {

    private static final long serialVersionUID = 1472583069514703361L;

    private Set<UserDAO> users = new HashSet<UserDAO>();
    private ArrayList<String> importErrors = new ArrayList<String>();
    private int noOfUsersImported;
    private int noOfUsersNotImported;

    public void addError(String error) {
        importErrors.add(error);
    }

    public ArrayList<String> getImportErrors() {
        return importErrors;
    }

    public void setUsers(Set<UserDAO> users) {
        this.users = users;
    }

    public Set<UserDAO> getUsers() {
        return users;
    }

    public void setNoOfUsersImported(int noOfUsersImported) {
        this.noOfUsersImported = noOfUsersImported;
    }

    public int getNoOfUsersImported() {
        return noOfUsersImported;
    }

    public void setNoOfUsersNotImported(int noOfUsersNotImported) {
        this.noOfUsersNotImported = noOfUsersNotImported;
    }

    public int getNoOfUsersNotImported() {
        return noOfUsersNotImported;
    }

    /**
     * @return the number of users the import dealt with: those imported plus those not
     */
    public int getTotalNumberResults() {
        return noOfUsersImported + noOfUsersNotImported;
    }
}
