/*
 * Maps one invoice and also carries fields computed for display. Because the class is
 * Serializable, an entry can be written with Java serialization, which covers every non-transient
 * field, including the three display fields. Unknown JSON keys are skipped; missing ones leave
 * strings null and amounts 0.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One invoice of GET /account/{id}/invoices. timestamp, time and sectionDate are filled by the
 * list for display.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetInvoiceListEntry implements java.io.Serializable {
    /**
     * No serialVersionUID is declared, so the runtime derives one from the class shape, and adding
     * or removing a field makes entries serialized earlier unreadable.
     */
    @JsonProperty("id") private int id;
    @JsonProperty("external_id") private String externalId;
    @JsonProperty("invoice_date") private String invoiceDate;
    @JsonProperty("description") private String description;
    /**
     * The incl, excl and vat amounts are stored as sent; nothing here checks that excl plus vat
     * equals incl, e.g. 10.00 + 1.90 against 11.90.
     */
    @JsonProperty("amount_incl_vat") private double amountInclVat;
    @JsonProperty("amount_excl_vat") private double amountExclVat;
    @JsonProperty("amount_vat") private double amountVat;
    @JsonProperty("currency") private String currency;
    @JsonProperty("extra_credit") private double extraCredit;
    /**
     * line1 to line5 are five separate strings, each null when its key is absent.
     */
    @JsonProperty("line1") private String line1;
    @JsonProperty("line2") private String line2;
    @JsonProperty("line3") private String line3;
    @JsonProperty("line4") private String line4;
    @JsonProperty("line5") private String line5;
    @JsonProperty("payment_source") private String paymentSource;
    @JsonProperty("state") private String state;
    @JsonProperty("transaction_id") private String transactionId;
    @JsonProperty("website") private String website;
    /**
     * A long, so a count above 2147483647 fits where an int would overflow.
     */
    public long timestamp;
    /**
     * time and sectionDate share one declaration and stay null until they are set after parsing.
     */
    public String time, sectionDate;

    @JsonIgnore
    public int getId() {
        return id;
    }

    @JsonIgnore
    public String getExternalId() {
        return externalId;
    }

    @JsonIgnore
    public String getInvoiceDate() {
        return invoiceDate;
    }

    @JsonIgnore
    public String getDescription() {
        return description;
    }

    @JsonIgnore
    public double getAmountInclVat() {
        return amountInclVat;
    }

    @JsonIgnore
    public double getAmountExclVat() {
        return amountExclVat;
    }

    @JsonIgnore
    public double getAmountVat() {
        return amountVat;
    }

    @JsonIgnore
    public String getCurrency() {
        return currency;
    }

    @JsonIgnore
    public double getExtraCredit() {
        return extraCredit;
    }

    @JsonIgnore
    public String getLine1() {
        return line1;
    }

    @JsonIgnore
    public String getLine2() {
        return line2;
    }

    @JsonIgnore
    public String getLine3() {
        return line3;
    }

    @JsonIgnore
    public String getLine4() {
        return line4;
    }

    @JsonIgnore
    public String getLine5() {
        return line5;
    }

    @JsonIgnore
    public String getPaymentSource() {
        return paymentSource;
    }

    @JsonIgnore
    public String getState() {
        return state;
    }

    @JsonIgnore
    public String getTransactionId() {
        return transactionId;
    }

    @JsonIgnore
    public String getWebsite() {
        return website;
    }
}
