/*
 * One instrument's quotation as ProtocolBufferDecoder reads it from a pushed frame: its code, the
 * quote time, the day's prices, and the real-time part (last price and the depth levels).
 */
package com.meltania.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * A plain mutable holder whose fields stay null until their setters run, with no checks or derived
 * values. Open, close and preClose have setters but no getters, so only code, quoteTime, high, low
 * and rt can be read back.
 */
public class Quotation {
    private String code;
    /**
     * LocalDateTime carries no zone or offset, so turning it into an epoch value needs a zone
     * chosen by the caller.
     */
    private LocalDateTime quoteTime;
    private BigDecimal open;
    private BigDecimal high;
    private BigDecimal low;
    private BigDecimal close;
    private BigDecimal preClose;
    /**
     * Stays null until setRt is called, so callers of getRt must handle a quotation with no
     * real-time part.
     */
    private Rt rt;

    /** 实时行情：最新价和各档买卖价 */
    public static class Rt {
        private BigDecimal last;
        /**
         * One entry per depth level; the setters and getters pass the same array reference along,
         * so changes to its elements show through every holder.
         */
        private BigDecimal[] askPrice;
        private BigDecimal[] bidPrice;

        public BigDecimal getLast() {
            return last;
        }

        public void setLast(BigDecimal last) {
            this.last = last;
        }

        public BigDecimal[] getAskPrice() {
            return askPrice;
        }

        public void setAskPrice(BigDecimal[] askPrice) {
            this.askPrice = askPrice;
        }

        public BigDecimal[] getBidPrice() {
            return bidPrice;
        }

        public void setBidPrice(BigDecimal[] bidPrice) {
            this.bidPrice = bidPrice;
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LocalDateTime getQuoteTime() {
        return quoteTime;
    }

    public void setQuoteTime(LocalDateTime quoteTime) {
        this.quoteTime = quoteTime;
    }

    public void setOpen(BigDecimal open) {
        this.open = open;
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

    public void setClose(BigDecimal close) {
        this.close = close;
    }

    public void setPreClose(BigDecimal preClose) {
        this.preClose = preClose;
    }

    public Rt getRt() {
        return rt;
    }

    public void setRt(Rt rt) {
        this.rt = rt;
    }
}
