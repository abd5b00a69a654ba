/*
 * Five string fields with getters and setters and no logic or validation. Every value, the last
 * update time included, is kept as raw text and is null until set, so ordering or comparing
 * tickets by date needs parsing elsewhere.
 */
package com.ralmenex.model;

/**
 * A support ticket: paymentMethod holds its subject, total its status, note its department, status its last update.
 */
public class OrderInfo {
    private String id;
    private String paymentMethod;
    private String total;
    private String note;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
