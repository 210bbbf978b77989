package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user's request that a store product be bought, or that they be given access to it: the product
 * (its id in the store's catalogue and its name), who asked, for whom and why.
 */
@Entity
@Table(name = "product_requests")
public class ProductRequestEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 2284309861795410233L;

    private int id;
    private String productId;
    private String productName;
    private String requester;
    private String notes;
    private String requestFor;

    public ProductRequestEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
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

    @Column(length = 4000)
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
}
