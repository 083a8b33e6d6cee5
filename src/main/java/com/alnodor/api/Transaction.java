/*
 * Holds an order id and two dates as Long values for JSON exchange, under the keys order_id,
 * order_purchased_date and order_confirmed_date. Instances are filled by the three-argument
 * constructor or by Jackson via the no-arg one, and read only through getters.
 */
package com.alnodor.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Transaction implements Serializable {

    private static final long serialVersionUID = -8309680502818589226L;

    @JsonProperty("order_id")
    private String orderId;

    /**
     * A Long rather than a long, so an absent date stays null instead of zero.
     */
    @JsonProperty("order_purchased_date")
    private Long orderPurchasedDate;

    @JsonProperty("order_confirmed_date")
    private Long orderConfirmedDate;

    /**
     * Empty constructor so that Jackson can build an instance when reading JSON.
     */
    public Transaction(){}

    public Transaction(String orderId, Long orderPurchasedDate, Long orderConfirmedDate) {
        super();
        this.orderId = orderId;
        this.orderPurchasedDate = orderPurchasedDate;
        this.orderConfirmedDate = orderConfirmedDate;
    }

    public String getOrderId() {
        return orderId;
    }

    public Long getOrderPurchasedDate() {
        return orderPurchasedDate;
    }

    public Long getOrderConfirmedDate() {
        return orderConfirmedDate;
    }

}
