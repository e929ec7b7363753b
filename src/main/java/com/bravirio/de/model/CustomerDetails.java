/*
 * Plain bean of a customer's personal, company, tax and address details, all strings, read and
 * written only through getters and setters that do no checks or conversion.
 */
package com.bravirio.de.model;

public class CustomerDetails {

    /**
     * Every field stays null until its setter runs, and nothing here requires any of them, so a
     * caller of a getter such as getCompanyName must handle null.
     */
    private String gender;
    private String firstName;
    private String lastName;
    private String companyName;
    private String taxNumber;
    private String street;
    private String streetNumber;
    private String city;
    private String postalCode;
    private String country;
    /**
     * Free-form string; this class enforces no set of allowed values.
     */
    private String accountType;

    public String getAccountType() { return accountType; }
    public String getCity() { return city; }
    public String getCompanyName() { return companyName; }
    public String getCountry() { return country; }
    public String getFirstName() { return firstName; }
    public String getGender() { return gender; }
    public String getLastName() { return lastName; }
    public String getPostalCode() { return postalCode; }
    public String getStreet() { return street; }
    public String getStreetNumber() { return streetNumber; }
    public String getTaxNumber() { return taxNumber; }

    /**
     * Each setter stores the given reference as is, null or empty strings included.
     */
    public void setAccountType(String accountType) { this.accountType = accountType; }
    public void setCity(String city) { this.city = city; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public void setCountry(String country) { this.country = country; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public void setGender(String gender) { this.gender = gender; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public void setStreet(String street) { this.street = street; }
    public void setStreetNumber(String streetNumber) { this.streetNumber = streetNumber; }
    public void setTaxNumber(String taxNumber) { this.taxNumber = taxNumber; }
}
