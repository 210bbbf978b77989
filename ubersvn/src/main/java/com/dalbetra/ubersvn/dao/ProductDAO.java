package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;
import com.dalbetra.ubersvn.entities.ProductEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An uberApps store product as this installation sees it: the store's catalogue data
 * (id, name, description, price options, payload, supported uberSVN version) and the
 * local subscription state (state, subscription id, visible to all users or to named
 * users only).
 */
public class ProductDAO implements Serializable {

    private static final long serialVersionUID = -8030416526349727461L;

    private String id;
    private String name;
    private String description;
    private String supportedUberVersion;
    private boolean uberPayload;
    private boolean perUserProductNotifyUmp;
    private List<ProductPriceOptionDAO> priceOptions = new ArrayList<ProductPriceOptionDAO>();
    private SubscriptionState state = SubscriptionState.AVAILABLE;
    private String subscriptionId;
    private boolean visibleToAll = true;

    public ProductDAO() {
    }

    public ProductDAO(ProductEntity entity) {
        this.id = entity.getProductId();
        this.name = entity.getName();
        this.state = entity.getState();
        this.subscriptionId = entity.getSubscriptionId();
        this.visibleToAll = entity.isVisibleToAll();
    }

    /**
     * @return the id of the product in the store's catalogue
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the oldest uberSVN version the product runs on, e.g. "11.07"
     */
    public String getSupportedUberVersion() {
        return supportedUberVersion;
    }

    public void setSupportedUberVersion(String supportedUberVersion) {
        this.supportedUberVersion = supportedUberVersion;
    }

    /**
     * @return whether the product comes with a package that is installed into uberSVN
     */
    public boolean isUberPayload() {
        return uberPayload;
    }

    public void setUberPayload(boolean uberPayload) {
        this.uberPayload = uberPayload;
    }

    /**
     * @return whether the product is charged per named user, so that the store server is
     *         told who the users are
     */
    public boolean isPerUserProductNotifyUmp() {
        return perUserProductNotifyUmp;
    }

    public void setPerUserProductNotifyUmp(boolean perUserProductNotifyUmp) {
        this.perUserProductNotifyUmp = perUserProductNotifyUmp;
    }

    public List<ProductPriceOptionDAO> getPriceOptions() {
        return priceOptions;
    }

    public void setPriceOptions(List<ProductPriceOptionDAO> priceOptions) {
        this.priceOptions = priceOptions;
    }

    public SubscriptionState getState() {
        return state;
    }

    public void setState(SubscriptionState state) {
        this.state = state;
    }

    /**
     * @return whether the product is subscribed to and running here
     */
    public boolean isActive() {
        return state == SubscriptionState.ACTIVE;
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

    @Override
    public String toString() {
        return "ProductDAO [id=" + id + ", name=" + name + ", state=" + state + ", subscriptionId=" + subscriptionId
                + ", visibleToAll=" + visibleToAll + ", uberPayload=" + uberPayload + "]";
    }
}
