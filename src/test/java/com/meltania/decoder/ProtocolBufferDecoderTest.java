/*
 * Feeds ProtocolBufferDecoder frames built by QuotationGateway.quotationFrame. Two concatenated
 * frames must decode into two quotations with their code, time and prices. Null, empty, a plain
 * reply with no quotation, and a cut-off frame must give null or no quotations, not an exception.
 */
package com.meltania.decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meltania.model.Quotation;
import com.meltania.stub.QuotationGateway;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProtocolBufferDecoderTest {

    /**
     * The quote time is in epoch milliseconds.
     */
    private static final long QUOTE_TIME = 1700000000000L;

    @Test
    void decodesEveryQuotationOfAPushedFrame() {
        byte[] first = QuotationGateway.quotationFrame("JZJ_au_PS 612.5 613 612 615.8 608.2", QUOTE_TIME);
        byte[] second = QuotationGateway.quotationFrame("Au(T+D) 610.1 610.3 610 612 605", QUOTE_TIME);
        // Joining two frames gives one buffer with top-level field 5 twice; both quotations must
        // come back, in order.
        byte[] frame = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, frame, first.length, second.length);

        Quotation[] quotations = ProtocolBufferDecoder.decodeFull(frame).getQuotation();

        assertEquals(2, quotations.length);
        Quotation q = quotations[0];
        assertEquals("JZJ_au_PS", q.getCode());
        // The decoder converts the epoch milliseconds to a LocalDateTime in the system default
        // zone.
        assertEquals(LocalDateTime.ofInstant(Instant.ofEpochMilli(QUOTE_TIME), ZoneId.systemDefault()), q.getQuoteTime());
        assertEquals(new BigDecimal("612.5"), q.getRt().getLast());
        // BigDecimal equality includes scale, and a price decoded from a double gives 613.0, so
        // writing 613 here would fail.
        assertArrayEquals(new BigDecimal[] {new BigDecimal("613.0")}, q.getRt().getAskPrice());
        assertArrayEquals(new BigDecimal[] {new BigDecimal("612.0")}, q.getRt().getBidPrice());
        assertEquals(new BigDecimal("615.8"), q.getHigh());
        assertEquals(new BigDecimal("608.2"), q.getLow());
        assertEquals("Au(T+D)", quotations[1].getCode());
    }

    @Test
    void badOrEmptyInputGivesNoQuotations() {
        assertNull(ProtocolBufferDecoder.decode(null));
        // Null and empty input give null itself, not a ResponseData with an empty array.
        assertNull(ProtocolBufferDecoder.decode(new byte[0]));
        // A handshake reply: type 32, sequence number 0.
        assertEquals(0, ProtocolBufferDecoder.decode(new byte[] {8, 32, 16, 0}).getQuotation().length);
        byte[] frame = QuotationGateway.quotationFrame("XAU 1 2 3 4 5", QUOTE_TIME);
        // Dropping the last 3 bytes cuts into the 8-byte low price, the frame's final field, and
        // decoding yields an empty array.
        byte[] truncated = Arrays.copyOf(frame, frame.length - 3);
        assertEquals(0, ProtocolBufferDecoder.decode(truncated).getQuotation().length);
    }
}
