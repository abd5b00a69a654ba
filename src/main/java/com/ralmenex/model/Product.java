/*
 * Holds four strings, each null until set; the price and due date stay as text exactly as given,
 * with no parsing, formatting or checks.
 */
package com.ralmenex.model;

/**
 * A client's service.
 */
public class Product {
    private String name;
    private String domain;
    private String price;
    private String nextDueDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getNextDueDate() {
        return nextDueDate;
    }

    public void setNextDueDate(String nextDueDate) {
        this.nextDueDate = nextDueDate;
    }
}
