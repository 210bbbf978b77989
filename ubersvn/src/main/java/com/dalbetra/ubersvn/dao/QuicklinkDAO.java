package com.dalbetra.ubersvn.dao;

import java.io.Serializable;

/**
 * A dashboard quick link: the text shown and the address it opens.
 */
public class QuicklinkDAO implements Serializable {

    private static final long serialVersionUID = -4121389826630745016L;

    private String name;
    private String link;

    public QuicklinkDAO() {
    }

    public QuicklinkDAO(String name, String link) {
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

    @Override
    public String toString() {
        return "QuicklinkDAO [name=" + name + ", link=" + link + "]";
    }
}
