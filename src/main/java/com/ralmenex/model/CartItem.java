/*
 * A plain mutable holder for one cart row, with no validation or conversion; every string field
 * stays null until set. price is kept as text, so any arithmetic needs parsing by the caller. In
 * CartOrderPayTest's fillCart, a plan row carries pid and billing cycle and a domain row carries
 * domain, type and registration period, with the other fields passed as empty strings.
 */
package com.ralmenex.model;

/**
 * A product or domain waiting in the cart, as stored by DatabaseHelper.
 */
public class CartItem {
    /**
     * The only non-string field; it is 0 when never set.
     */
    private int id;
    private String name;
    private String pid;
    private String billingCycle;
    private String domain;
    private String domainType;
    private String regPeriod;
    private String eppCode;
    private String price;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getBillingCycle() {
        return billingCycle;
    }

    public void setBillingCycle(String billingCycle) {
        this.billingCycle = billingCycle;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDomainType() {
        return domainType;
    }

    public void setDomainType(String domainType) {
        this.domainType = domainType;
    }

    public String getRegPeriod() {
        return regPeriod;
    }

    public void setRegPeriod(String regPeriod) {
        this.regPeriod = regPeriod;
    }

    public String getEppCode() {
        return eppCode;
    }

    public void setEppCode(String eppCode) {
        this.eppCode = eppCode;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
