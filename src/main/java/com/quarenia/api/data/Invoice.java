/*
 * Represents one invoice with a number and an amount. Equality and hash code depend only on the
 * number, so ("A1", 5.0) equals ("A1", 7.0).
 */
package com.quarenia.api.data;

import java.io.Serializable;

public class Invoice implements Serializable {
    private double amount;
    private String number;

    public Invoice(String number, double amount) {
        this.number = number;
        this.amount = amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Invoice entry = (Invoice) o;

        // Two invoices with null numbers are equal to each other, and to no invoice that has a
        // number.
        return number != null ? number.equals(entry.number) : entry.number == null;
    }

    @Override
    public int hashCode() {
        // An invoice with a null number hashes to 0, which matches the null case in equals.
        return number != null ? number.hashCode() : 0;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Setters change this object in place and return it; changing the number also changes its hash code.
     */
    public Invoice setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public Invoice setNumber(String number) {
        this.number = number;
        return this;
    }
}
