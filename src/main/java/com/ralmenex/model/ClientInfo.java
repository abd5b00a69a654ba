/*
 * Holds four strings behind getters and setters, with no logic; each is null until set and is
 * stored exactly as given, so dates keep whatever text format the caller passes.
 */
package com.ralmenex.model;

/**
 * A client's domain: email holds the domain name, phone the registration date, address the next due date.
 */
public class ClientInfo {
    private String id;
    private String email;
    private String phone;
    private String address;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
