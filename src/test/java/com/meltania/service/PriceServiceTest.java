/*
 * Checks how PriceService.getPrice turns a Quotation into PriceData according to its code.
 * JZJ_au_PS keeps LAST as the ask, with high and low. RH_JZL_PB keeps LAST as the bid, with no
 * high. Au(T+D) and XAU are renamed and take the first depth level on each side. JZJ_xx_PS is kept
 * as it is, with no prices. Further tests cover missing depth and a quote time that does not
 * depend on the host zone.
 */
package com.meltania.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltania.decoder.ProtocolBufferDecoder;
import com.meltania.model.PriceData;
import com.meltania.model.Quotation;
import com.meltania.stub.QuotationGateway;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class PriceServiceTest {

    /**
     * Every price is distinct (last 5, asks 6 and 7, bids 4 and 3, high 9, low 1), so each
     * asserted value shows which field it came from.
     */
    private static Quotation quotation(String code) {
        Quotation q = new Quotation();
        q.setCode(code);
        q.setQuoteTime(LocalDateTime.now());
        q.setHigh(new BigDecimal("9"));
        q.setLow(new BigDecimal("1"));
        Quotation.Rt rt = new Quotation.Rt();
        rt.setLast(new BigDecimal("5"));
        rt.setAskPrice(new BigDecimal[] {new BigDecimal("6"), new BigDecimal("7")});
        rt.setBidPrice(new BigDecimal[] {new BigDecimal("4"), new BigDecimal("3")});
        q.setRt(rt);
        return q;
    }

    @Test
    void fillsPricesByKindOfCode() {
        PriceData sell = PriceService.getPrice(quotation("JZJ_au_PS"));
        assertEquals("JZJ_au", sell.getCode());
        assertEquals(new BigDecimal("5"), sell.getAskprice());
        assertNull(sell.getBidprice());
        assertEquals(new BigDecimal("9"), sell.getHigh());
        assertEquals(new BigDecimal("1"), sell.getLow());

        PriceData buy = PriceService.getPrice(quotation("RH_JZL_PB"));
        assertEquals("RH_JZL", buy.getCode());
        assertEquals(new BigDecimal("5"), buy.getBidprice());
        assertNull(buy.getAskprice());
        assertNull(buy.getHigh());

        PriceData market = PriceService.getPrice(quotation("Au(T+D)"));
        assertEquals("SG5106", market.getCode());
        assertEquals(new BigDecimal("6"), market.getAskprice());
        // The first levels, 6 and 4, are used, not the deeper 7 and 3 or the last price 5.
        assertEquals(new BigDecimal("4"), market.getBidprice());
        assertEquals(new BigDecimal("9"), market.getHigh());

        // A code shaped like JZJ_au_PS but not mapped keeps its name and gets no prices, so the
        // ending alone does not decide the result.
        PriceData other = PriceService.getPrice(quotation("JZJ_xx_PS"));
        assertEquals("JZJ_xx_PS", other.getCode());
        assertNull(other.getAskprice());
        assertNull(other.getHigh());

        // A quotation with nothing set gives null rather than a PriceData.
        assertNull(PriceService.getPrice(new Quotation()));
    }

    @Test
    void marketCodeWithoutDepthLeavesThatSideUnset() {
        Quotation q = quotation("XAU");
        // An empty ask array and a null bid array both leave that side null, with no exception.
        q.getRt().setAskPrice(new BigDecimal[0]);
        q.getRt().setBidPrice(null);
        PriceData pd = PriceService.getPrice(q);
        assertEquals("CFDXAU", pd.getCode());
        assertNull(pd.getAskprice());
        assertNull(pd.getBidprice());
    }

    @Test
    void storesTheGatewayQuoteTimeWhateverTheHostZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is JVM-wide, so it is restored in finally to keep other tests in
            // the same JVM from seeing New York time.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            byte[] frame = QuotationGateway.quotationFrame("XAU 1 2 3 4 5", 1700000000000L);
            Quotation q = ProtocolBufferDecoder.decode(frame).getQuotation()[0];
            // 1700000000000 ms becomes 1700000000 s, the same as under any zone.
            assertEquals(1700000000L, PriceService.getPrice(q).getQuoteTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
