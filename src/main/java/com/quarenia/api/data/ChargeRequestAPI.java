/*
 * Holds a charge request, with its invoices, reference, shopkeeper, total and payment method, and
 * turns it into an encrypted payload. A Builder collects the values and create() copies them into
 * a new request. rawData() then serializes the request to JSON with Gson and returns the result of
 * passing that text to SmrApiClient.encryptData.
 */
package com.quarenia.api.data;

import com.quarenia.api.SmrApiClient;
import com.quarenia.api.SmrException;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.LongSerializationPolicy;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.google.gson.GsonBuilder;

import com.google.gson.stream.JsonWriter;

public class ChargeRequestAPI implements IRequest, Serializable {
    private List<Invoice> invoice;

    public List<Invoice> getInvoice() {
        return invoice;
    }

    @Override
    public String rawData() throws SmrException, UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Builds a default Gson instance and serializes this request without null fields
        LongSerializationPolicy longSerializationPolicy = LongSerializationPolicy.DEFAULT;
        // IDENTITY keeps JSON keys equal to field names, so shopKeeper is written as "shopKeeper".
        FieldNamingPolicy fieldNamingPolicy = FieldNamingPolicy.IDENTITY;
        HashMap instanceCreators = new HashMap<>();
        ArrayList factories = new ArrayList<>();
        ArrayList hierarchyFactories = new ArrayList<>();
        ArrayList allFactories = new ArrayList<>();
        allFactories.addAll(factories);
        Collections.reverse(allFactories);
        allFactories.addAll(hierarchyFactories);
        Gson gson = new GsonBuilder().setFieldNamingPolicy(fieldNamingPolicy).setLongSerializationPolicy(longSerializationPolicy).create();
        StringWriter writer = new StringWriter();
        try {
            // keeps the IOException handler valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            JsonWriter jsonWriter = new JsonWriter(writer);
            // Fields left null, such as a reference that was never set, are omitted from the JSON.
            jsonWriter.setSerializeNulls(false);
            // Uses the runtime class, so a request with method "EFE", total 10.5 and invoice
            // ("A1", 10.5) yields keys invoice, method and total, with no reference or shopKeeper.
            gson.toJson(this, getClass(), jsonWriter);
        } catch (IOException e) {
            // Rethrows the I/O failure as Gson's unchecked JsonIOException.
            throw new JsonIOException(e);
        }
        // Only the encrypted form leaves this method; failures from encryptData propagate through
        // the declared exceptions.
        return SmrApiClient.encryptData(writer.toString());
    }

    /**
     * Source retention means the annotation only documents the expected ChargeMethod codes; any
     * string is accepted at runtime.
     */
    @ChargeMethod
    private String method;
    private String reference;
    private String shopKeeper;
    private double total;

    /**
     * Copies references, so the invoice list is the builder's own list: invoices added to the
     * builder after create() also appear in this request.
     */
    public ChargeRequestAPI(Builder builder) {
        invoice = builder.invoice;
        total = builder.total;
        reference = builder.reference;
        method = builder.method;
        shopKeeper = builder.shopKeeper;
    }

    public String getMethod() {
        return method;
    }

    public String getReference() {
        return reference;
    }

    public String getShopKeeper() {
        return shopKeeper;
    }

    public double getTotal() {
        return total;
    }

    public static class Builder {
        private List<Invoice> invoice;
        private String reference;
        private String shopKeeper;
        private double total;
        @ChargeMethod
        private String method;

        public Builder() {
            // Starts with an empty list so addInvoice works without calling setInvoices first.
            invoice = new ArrayList<>();
        }

        /**
         * Replaces the list and drops invoices added before; later addInvoice calls add to the
         * given list, and passing null makes them throw NullPointerException.
         */
        public Builder setInvoices(List<Invoice> invoice) {
            this.invoice = invoice;
            return this;
        }

        public Builder addInvoice(Invoice invoice) {
            this.invoice.add(invoice);
            return this;
        }

        public Builder setReference(String reference) {
            this.reference = reference;
            return this;
        }

        public Builder setMethod(@ChargeMethod String method) {
            this.method = method;
            return this;
        }

        public Builder setShopKeeper(String shopKeeper) {
            this.shopKeeper = shopKeeper;
            return this;
        }

        /**
         * Stored as given; nothing here sums the invoice amounts into the total.
         */
        public Builder setTotal(double total) {
            this.total = total;
            return this;
        }

        public ChargeRequestAPI create() {
            return new ChargeRequestAPI(this);
        }
    }
}
