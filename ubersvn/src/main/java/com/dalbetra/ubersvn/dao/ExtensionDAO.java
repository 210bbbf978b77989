package com.dalbetra.ubersvn.dao;

import java.io.Serializable;

/**
 * An extension tab: a named link shown in the top navigation (the first three, by
 * order) or in the Extensions menu. It opens in a new browser tab or inside uberSVN;
 * an app extension belongs to an uberApps product and is shown only to the users the
 * product is visible to.
 */
public class ExtensionDAO implements Serializable {

    private static final long serialVersionUID = 5216094407531839256L;

    private String name;
    private String link;
    private int order;
    private boolean useNewTab;
    private boolean appExtension;

    public ExtensionDAO() {
    }

    public ExtensionDAO(String name, String link) {
        this.name = name;
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return the position of the extension, from 1
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isUseNewTab() {
        return useNewTab;
    }

    public void setUseNewTab(boolean useNewTab) {
        this.useNewTab = useNewTab;
    }

    public boolean isAppExtension() {
        return appExtension;
    }

    public void setAppExtension(boolean appExtension) {
        this.appExtension = appExtension;
    }

    @Override
    public String toString() {
        return "ExtensionDAO [name=" + name + ", link=" + link + ", order=" + order + ", useNewTab=" + useNewTab
                + ", appExtension=" + appExtension + "]";
    }
}
