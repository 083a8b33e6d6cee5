/*
 * Carries the details of one insured item as a JSON payload. Jackson maps most fields to
 * snake_case keys through @JsonProperty, while brand and model keep their field names. Values are
 * set only through the full constructor, or by Jackson through the no-arg one, since there are no
 * setters; every value, the price included, is a string.
 */
package com.alnodor.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ProtectedItem implements Serializable {

    private static final long serialVersionUID = -5392595871921340679L;

    @JsonProperty("item_id")
    private String itemId;

    @JsonProperty("item_name")
    private String itemName;

    private String brand;

    private String model;

    @JsonProperty("item_price")
    private String itemPrice;

    @JsonProperty("item_description")
    private String itemDescription;

    @JsonProperty("serial_number")
    private String serialNumber;

    @JsonProperty("marketing_name")
    private String marketingName;

    @JsonProperty("imei_number")
    private String imeiNumber;

    /**
     * Lets Jackson create an instance before filling its fields when reading JSON.
     */
    public ProtectedItem() {
    }

    /**
     * The argument order matches the field order, and each value is stored as given without
     * checks.
     */
    public ProtectedItem(String itemId, String itemName, String brand, String model, String itemPrice,
            String itemDescription, String serialNumber, String marketingName, String imeiNumber) {
        super();
        this.itemId = itemId;
        this.itemName = itemName;
        this.brand = brand;
        this.model = model;
        this.itemPrice = itemPrice;
        this.itemDescription = itemDescription;
        this.serialNumber = serialNumber;
        this.marketingName = marketingName;
        this.imeiNumber = imeiNumber;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMarketingName() {
        return marketingName;
    }

    public String getImeiNumber() {
        return imeiNumber;
    }

}
