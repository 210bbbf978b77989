package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An extension tab: a named link at a position (tab order, from 1) in the top navigation or the
 * Extensions menu.
 */
@Entity
@Table(name = "extensions")
public class ExtensionEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 3391757106317000516L;

    private int id;
    private String name;
    private String link;
    private int tabOrder;
    private boolean useNewTab;
    private boolean appExtension;

    public ExtensionEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Column(unique = true, nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(length = 1024)
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Column(name = "tab_order")
    public int getTabOrder() {
        return tabOrder;
    }

    public void setTabOrder(int tabOrder) {
        this.tabOrder = tabOrder;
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
}
