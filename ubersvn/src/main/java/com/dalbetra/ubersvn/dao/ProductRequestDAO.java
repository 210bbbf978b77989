package com.dalbetra.ubersvn.dao;

import java.io.Serializable;

/**
 * A user's request that a store product be bought or that they be given access to it,
 * with the requester's notes and whom it is requested for.
 */
public class ProductRequestDAO implements Serializable {

    private static final long serialVersionUID = 4410983156204378117L;

    private int id;
    private ProductDAO product;
    private String requester;
    private String notes;
    private String requestFor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ProductDAO getProduct() {
        return product;
    }

    public void setProduct(ProductDAO product) {
        this.product = product;
    }

    /**
     * @return the user name of the user who made the request
     */
    public String getRequester() {
        return requester;
    }

    public void setRequester(String requester) {
        this.requester = requester;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getRequestFor() {
        return requestFor;
    }

    public void setRequestFor(String requestFor) {
        this.requestFor = requestFor;
    }

    @Override
    public String toString() {
        return "ProductRequestDAO [id=" + id + ", product=" + product + ", requester=" + requester
                + ", requestFor=" + requestFor + "]";
    }
}
