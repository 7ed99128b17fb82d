/*
 * The price record that PriceService makes from a quotation and the client stores in Redis as
 * JSON: the code, the quote time in epoch seconds, and whichever prices the code carries.
 */
package com.meltania.model;

import java.math.BigDecimal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class PriceData {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String code;
    private long quoteTime;
    private BigDecimal askprice;
    private BigDecimal bidprice;
    private BigDecimal high;
    private BigDecimal low;

    /** The six fields as one JSON object; prices that were not set are written as null. */
    public String toJson() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getQuoteTime() {
        return quoteTime;
    }

    public void setQuoteTime(long quoteTime) {
        this.quoteTime = quoteTime;
    }

    public BigDecimal getAskprice() {
        return askprice;
    }

    public void setAskprice(BigDecimal askprice) {
        this.askprice = askprice;
    }

    public BigDecimal getBidprice() {
        return bidprice;
    }

    public void setBidprice(BigDecimal bidprice) {
        this.bidprice = bidprice;
    }

    public BigDecimal getHigh() {
        return high;
    }

    public void setHigh(BigDecimal high) {
        this.high = high;
    }

    public BigDecimal getLow() {
        return low;
    }

    public void setLow(BigDecimal low) {
        this.low = low;
    }
}
