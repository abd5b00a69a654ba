/*
 * Five string fields with plain getters and setters and no checks or conversions. Values are null
 * until set, and the total is kept as text, so formatting such as a currency prefix is left to the
 * code that displays it.
 */
package com.ralmenex.model;

/**
 * An invoice: name holds its id, email its number, company its date, address its due date, phone its total.
 */
public class ContactInfo {
    private String name;
    private String email;
    private String company;
    private String address;
    private String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
