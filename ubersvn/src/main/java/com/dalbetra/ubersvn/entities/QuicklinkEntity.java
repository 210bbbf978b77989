package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A quick link of the dashboard: the text shown and the address it opens. The links are shown in the
 * order they were stored.
 */
@Entity
@Table(name = "quicklinks")
public class QuicklinkEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 2683515304923517442L;

    private int id;
    private String name;
    private String link;

    public QuicklinkEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Column(nullable = false, length = 100)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(nullable = false, length = 1000)
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
