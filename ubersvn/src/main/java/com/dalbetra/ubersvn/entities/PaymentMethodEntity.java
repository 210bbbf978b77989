package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A payment card a user registered in the store: the card type, its masked number and the key
 * the licensing server gave it.
 */
@Entity
@Table(name = "payment_methods")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class PaymentMethodEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -1419736590842546683L;

    private int id;
    private UserEntity user;
    private String provider;
    private String obfuscatedAccNumber;
    private String umpId;

    public PaymentMethodEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @ManyToOne
    @JoinColumn(name = "user_id")
    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getObfuscatedAccNumber() {
        return obfuscatedAccNumber;
    }

    public void setObfuscatedAccNumber(String obfuscatedAccNumber) {
        this.obfuscatedAccNumber = obfuscatedAccNumber;
    }

    public String getUmpId() {
        return umpId;
    }

    public void setUmpId(String umpId) {
        this.umpId = umpId;
    }
}
