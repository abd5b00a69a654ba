/*
 * One class serves several row kinds, so each kind fills only the fields it needs. The rest keep
 * their defaults: null for strings, 0 for quantity and false for autoRenew. Nothing is validated
 * or converted, so a reader must know which kind of row it holds before trusting a field.
 */
package com.ralmenex.model;

/**
 * A generic row: a renewable service or domain, a payment method, a product group or a name/value detail.
 */
public class ServiceInfo {
    private String name;
    private String type;
    private String domain;
    private String status;
    private String description;
    private String nextDueDate;
    /**
     * Defaults to 0, which cannot be told apart from an explicit zero.
     */
    private int quantity;
    /**
     * Defaults to false when never set.
     */
    private boolean autoRenew;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNextDueDate() {
        return nextDueDate;
    }

    public void setNextDueDate(String nextDueDate) {
        this.nextDueDate = nextDueDate;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }

    public void setAutoRenew(boolean autoRenew) {
        this.autoRenew = autoRenew;
    }
}
