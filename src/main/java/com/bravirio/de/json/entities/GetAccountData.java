/*
 * Maps the full account record into nested Credit, special offer, country node, package list and
 * phone number list objects, each parsed by its own class. Unknown keys are skipped, so extra
 * server fields do not break parsing. Absent keys leave object fields and lists null, ints and
 * floats 0 and booleans false, so a missing mailing key reads as no mailing.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The account record of GET /account/{id}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAccountData {
    /**
     * id is a string here, while the country node id is an int.
     */
    @JsonProperty("id") private String id;
    @JsonProperty("credit") private Credit credit;
    /**
     * The element class is shared with CreditNew, so a change to PaymentPackagesPurchasedEntry
     * affects both answers.
     */
    @JsonProperty("purchased_packages") private ArrayList<PaymentPackagesPurchasedEntry> purchasedPackages;
    @JsonProperty("special_offer") private GetAccountDataSpecialOffer specialOffer;
    /**
     * invoice_count is an int and invoice_total a float, so a total like 19.99 is held as the
     * nearest float.
     */
    @JsonProperty("invoice_count") private int invoiceCount;
    @JsonProperty("invoice_total") private float invoiceTotal;
    @JsonProperty("password") private String password;
    @JsonProperty("email") private String email;
    @JsonProperty("username") private String username;
    @JsonProperty("country_node") private CountryNode countryNode;
    /**
     * Each PhoneNumberEntry is parsed with its own mapping; the list is null if the key is
     * missing.
     */
    @JsonProperty("phone_numbers") private ArrayList<PhoneNumberEntry> phoneNumbers;
    @JsonProperty("cca2") private String cca2;
    @JsonProperty("call_count") private int callCount;
    @JsonProperty("language") private String language;
    @JsonProperty("mailing") private boolean mailing;
    @JsonProperty("service_id") private String serviceId;
    @JsonProperty("status") private String status;

    @JsonIgnore
    public String getId() {
        return id;
    }

    @JsonIgnore
    public Credit getCredit() {
        return credit;
    }

    @JsonIgnore
    public ArrayList<PaymentPackagesPurchasedEntry> getPurchasedPackages() {
        return purchasedPackages;
    }

    @JsonIgnore
    public GetAccountDataSpecialOffer getSpecialOffer() {
        return specialOffer;
    }

    @JsonIgnore
    public int getInvoiceCount() {
        return invoiceCount;
    }

    @JsonIgnore
    public float getInvoiceTotal() {
        return invoiceTotal;
    }

    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonIgnore
    public String getEmail() {
        return email;
    }

    @JsonIgnore
    public String getUsername() {
        return username;
    }

    @JsonIgnore
    public CountryNode getCountryNode() {
        return countryNode;
    }

    @JsonIgnore
    public ArrayList<PhoneNumberEntry> getPhoneNumbers() {
        return phoneNumbers;
    }

    @JsonIgnore
    public String getCca2() {
        return cca2;
    }

    @JsonIgnore
    public int getCallCount() {
        return callCount;
    }

    @JsonIgnore
    public String getLanguage() {
        return language;
    }

    @JsonIgnore
    public boolean isMailing() {
        return mailing;
    }

    @JsonIgnore
    public String getServiceId() {
        return serviceId;
    }

    @JsonIgnore
    public String getStatus() {
        return status;
    }

    /**
     * Static nested class, so Jackson can create it on its own; only id is read and any other keys
     * of the node are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CountryNode {
        @JsonProperty("id") private int id;

        @JsonIgnore
        public int getId() {
            return id;
        }
    }
}
