package com.dalbetra.ubersvn.entities;

import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Local state of an uberApps product: the store's product id, its subscription and state, who
 * bought it and whether every user may use it. Named users are UserEntity.products.
 */
@Entity
@Table(name = "products")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class ProductEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 4957380471245360417L;

    private int id;
    private String productId;
    private String name;
    private SubscriptionState state;
    private String subscriptionId;
    private boolean visibleToAll;
    private UserEntity purchaseUser;

    public ProductEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the id of the product in the store's catalogue
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Enumerated(EnumType.STRING)
    public SubscriptionState getState() {
        return state;
    }

    public void setState(SubscriptionState state) {
        this.state = state;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public boolean isVisibleToAll() {
        return visibleToAll;
    }

    public void setVisibleToAll(boolean visibleToAll) {
        this.visibleToAll = visibleToAll;
    }

    @ManyToOne
    @JoinColumn(name = "purchase_user_id")
    public UserEntity getPurchaseUser() {
        return purchaseUser;
    }

    public void setPurchaseUser(UserEntity purchaseUser) {
        this.purchaseUser = purchaseUser;
    }
}
