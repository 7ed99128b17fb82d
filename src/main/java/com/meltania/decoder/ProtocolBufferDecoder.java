/*
 * Hand-decodes Protocol Buffers wire-format bytes into a ResponseData holding Quotation objects,
 * reading tags and values directly instead of using generated message classes. decode checks the
 * input and hands off to decodeQuotationMsg, which walks the top-level fields and passes each
 * field-5 payload to parseQuotationResponse; that method passes each field-1 payload to
 * parseQuotationField, which passes field 7 to parseRealtimeField. Every nesting level wraps its
 * own byte slice in a fresh DataInputStream, so each loop ends at the end of its slice. The
 * low-level readers report failure through sentinel values (-1, 0, "", null), and the parsers
 * catch exceptions, so bad input yields partial or empty results instead of thrown errors. All
 * methods are static and share no mutable state.
 */
package com.meltania.decoder;

import com.meltania.model.Quotation;
import com.meltania.model.ResponseData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolBufferDecoder {

    private static final Logger log = LoggerFactory.getLogger(ProtocolBufferDecoder.class);

    /**
     * 安全的ProtocolBuffer解码方法
     */
    public static ResponseData decode(byte[] binaryData) {
        // Null or empty input returns null, not an empty ResponseData, so callers must null-check
        // the result of decode and decodeFull.
        if (binaryData == null || binaryData.length == 0) {
            return null;
        }

        try {
            return decodeQuotationMsg(binaryData);
        } catch (Exception e) {
            log.error("解码失败", e);
            return null;
        }
    }

    /**
     * 解码QuotationMsg消息
     */
    private static ResponseData decodeQuotationMsg(byte[] data) {
        // The response is created before the try block, so a non-null object is returned even when
        // parsing fails; in that case its quotation array is left unset instead of being set to an
        // empty array.
        ResponseData response = new ResponseData();

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);

            List<Quotation> quotations = new ArrayList<>();

            // The stream is backed by a byte array, so available() is the exact count of unread
            // bytes and the loop ends once the whole message has been consumed.
            while (stream.available() > 0) {
                // A tag read returns -1 on end of data or on a varint longer than five bytes, and
                // either case stops the loop with whatever has been collected.
                int fieldInfo = readVarInt32Safe(dis);
                if (fieldInfo == -1) {
                    break;
                }

                // A tag packs the field number above the low three bits, which hold the wire type;
                // for example, tag byte 0x2A (42) gives field 5 (42 >>> 3) and wire type 2 (42 &
                // 7).
                int fieldNum = fieldInfo >>> 3;
                int wireType = fieldInfo & 0x07;

                switch (fieldNum) {
                    // Fields 1 and 2 are read only to move the stream past them; their values are
                    // dropped.
                    case 1: // int64，读取后忽略
                        if (wireType == 0) {
                            readVarInt64Safe(dis);
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 2: // int64，读取后忽略
                        if (wireType == 0) {
                            readVarInt64Safe(dis);
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 5: // quotation_response - QuotationResponse
                        // A null result, from a wrong wire type or a declared length longer than
                        // the remaining bytes, means nothing from this field is added.
                        byte[] quotationResponseBytes = readBytesSafe(dis, wireType);
                        if (quotationResponseBytes != null) {
                            Quotation[] parsedQuotations = parseQuotationResponse(quotationResponseBytes);
                            if (parsedQuotations != null) {
                                // 将解析出的Quotation添加到列表中
                                for (Quotation q : parsedQuotations) {
                                    // Several field-5 entries may appear, and all of their
                                    // quotations go into one list; entries without a code are left
                                    // out.
                                    if (q != null && q.getCode() != null) {
                                        quotations.add(q);
                                    }
                                }
                            }
                        }
                        break;
                    case 8:
                    case 9:
                    case 17: // string字段
                        // When the wire type is not 2, readStringSafe skips the field using its
                        // wire type and returns an empty string, so this branch advances the
                        // stream either way.
                        readStringSafe(dis, wireType);
                        // 忽略这些字段
                        break;
                    default:
                        skipField(dis, wireType);
                        break;
                }
            }

            // 设置quotation数组
            if (!quotations.isEmpty()) {
                // On a normal finish, the quotation array is always non-null, and it is empty when
                // nothing was decoded.
                response.setQuotation(quotations.toArray(new Quotation[0]));
            } else {
                response.setQuotation(new Quotation[0]);
            }

        } catch (Exception e) {
            log.error("解码QuotationMsg失败", e);
        }

        return response;
    }

    /**
     * 解码QuotationResponse消息
     */
    private static Quotation[] parseQuotationResponse(byte[] data) {
        // Any failure returns an empty array, so this method never returns null.
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);

            List<Quotation> quotations = new ArrayList<>();

            while (stream.available() > 0) {
                int fieldInfo = readVarInt32Safe(dis);
                if (fieldInfo == -1) {
                    break;
                }

                int fieldNum = fieldInfo >>> 3;
                int wireType = fieldInfo & 0x07;

                switch (fieldNum) {
                    // Each repeated Quotation arrives as its own length-delimited occurrence of
                    // field 1, so the loop adds one quotation for each occurrence.
                    case 1: // quotation - repeated Quotation
                        byte[] quotationFieldBytes = readBytesSafe(dis, wireType);
                        if (quotationFieldBytes != null) {
                            Quotation quotation = parseQuotationField(quotationFieldBytes);
                            if (quotation != null && quotation.getCode() != null) {
                                quotations.add(quotation);
                            }
                        }
                        break;
                    default:
                        skipField(dis, wireType);
                        break;
                }
            }

            return quotations.toArray(new Quotation[0]);

        } catch (Exception e) {
            log.error("解码QuotationResponse失败", e);
            return new Quotation[0];
        }
    }

    /**
     * 解码Quotation消息
     */
    private static Quotation parseQuotationField(byte[] data) {
        // Fields that never appear in the data keep the defaults of a new Quotation; the result is
        // kept only if a non-empty code was read.
        Quotation quotation = new Quotation();

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);

            while (stream.available() > 0) {
                int fieldInfo = readVarInt32Safe(dis);
                if (fieldInfo == -1) {
                    break;
                }

                int fieldNum = fieldInfo >>> 3;
                int wireType = fieldInfo & 0x07;

                switch (fieldNum) {
                    case 1: // code - string
                        String code = readStringSafe(dis, wireType);
                        // An empty code is not set, so a quotation whose only code is empty is
                        // later returned as null and dropped.
                        if (code != null && !code.isEmpty()) {
                            quotation.setCode(code);
                        }
                        break;
                    case 3: // quote_time - fixed64
                        // Wire type 1 is an 8-byte little-endian value; if fewer than 8 bytes
                        // remain, readFixed64Safe returns 0, and convertTimestamp then gives the
                        // current time.
                        if (wireType == 1) {
                            long quoteTime = readFixed64Safe(dis);
                            // convertTimestamp picks milliseconds or seconds from the size of the
                            // raw value, so the same field works for either unit.
                            LocalDateTime converted = convertTimestamp(quoteTime);
                            quotation.setQuoteTime(converted);
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 7: // rt - 实时行情
                        // Field 7 is a nested message, decoded by parseRealtimeField, which stores
                        // the result on this quotation.
                        byte[] rtBytes = readBytesSafe(dis, wireType);
                        if (rtBytes != null) {
                            parseRealtimeField(quotation, rtBytes);
                        }
                        break;
                    case 8: // open - fixed64
                        if (wireType == 1) {
                            long bits = readFixed64Safe(dis);
                            // The raw bits are read as an IEEE double, then turned into a decimal
                            // through String.valueOf: 1.1 becomes BigDecimal 1.1, not the long
                            // exact binary expansion that new BigDecimal(1.1) would give. A NaN or
                            // infinite value makes BigDecimal throw; the outer catch then ends
                            // parsing and keeps only the fields read so far.
                            double open = Double.longBitsToDouble(bits);
                            quotation.setOpen(new BigDecimal(String.valueOf(open)));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 9: // high - fixed64
                        if (wireType == 1) {
                            long bits = readFixed64Safe(dis);
                            double high = Double.longBitsToDouble(bits);
                            quotation.setHigh(new BigDecimal(String.valueOf(high)));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 10: // low - fixed64
                        if (wireType == 1) {
                            long bits = readFixed64Safe(dis);
                            double low = Double.longBitsToDouble(bits);
                            quotation.setLow(new BigDecimal(String.valueOf(low)));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 11: // close - fixed64
                        if (wireType == 1) {
                            long bits = readFixed64Safe(dis);
                            double close = Double.longBitsToDouble(bits);
                            quotation.setClose(new BigDecimal(String.valueOf(close)));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 13: // pre_close - fixed64
                        if (wireType == 1) {
                            long bits = readFixed64Safe(dis);
                            double preClose = Double.longBitsToDouble(bits);
                            quotation.setPreClose(new BigDecimal(String.valueOf(preClose)));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    default:
                        skipField(dis, wireType);
                        break;
                }
            }

        } catch (Exception e) {
            // 静默处理解码错误，不打印日志
        }

        // 只有当有效内容时才返回（至少要有code）
        return (quotation.getCode() != null && !quotation.getCode().isEmpty()) ? quotation : null;
    }

    /**
     * 解析实时行情字段
     */
    private static void parseRealtimeField(Quotation quotation, byte[] data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(stream);

            // The Rt is attached only after its loop finishes, so an exception partway through
            // leaves the quotation with no Rt at all.
            Quotation.Rt rt = new Quotation.Rt();

            while (stream.available() > 0) {
                int fieldInfo = readVarInt32Safe(dis);
                if (fieldInfo == -1) {
                    break;
                }

                int fieldNum = fieldInfo >>> 3;
                int wireType = fieldInfo & 0x07;

                switch (fieldNum) {
                    case 1: // last - fixed64
                        if (wireType == 1) {
                            long bits = readFixed64Safe(dis);
                            double last = Double.longBitsToDouble(bits);
                            rt.setLast(new BigDecimal(String.valueOf(last)));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 2: // ask_price - repeated fixed64
                        // Packed repeated fixed64 uses one length prefix followed by back-to-back
                        // 8-byte values; a length of 16 yields two prices, and a length of 0
                        // yields an empty array.
                        if (wireType == 2) {
                            int length = readVarInt32Safe(dis);
                            List<BigDecimal> askPriceList = new ArrayList<>();
                            int remaining = length;
                            // Reading stops when fewer than 8 bytes remain either in the declared
                            // length or in the slice, so a truncated slice still gives the prices
                            // that fit.
                            while (remaining >= 8 && dis.available() >= 8) {
                                // 使用 readLong() 然后转换为 double
                                long bits = dis.readLong();
                                // readLong() 按大端序读取，数据为小端序，需反转字节
                                bits = Long.reverseBytes(bits);
                                double price = Double.longBitsToDouble(bits);
                                askPriceList.add(new BigDecimal(String.valueOf(price)));
                                remaining -= 8;
                            }
                            rt.setAskPrice(askPriceList.toArray(new BigDecimal[0]));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    case 4: // bid_price - repeated fixed64
                        if (wireType == 2) {
                            int length = readVarInt32Safe(dis);
                            List<BigDecimal> bidPriceList = new ArrayList<>();
                            int remaining = length;
                            while (remaining >= 8 && dis.available() >= 8) {
                                // 使用 readLong() 然后转换为 double
                                long bits = dis.readLong();
                                // readLong() 按大端序读取，数据为小端序，需反转字节
                                bits = Long.reverseBytes(bits);
                                double price = Double.longBitsToDouble(bits);
                                bidPriceList.add(new BigDecimal(String.valueOf(price)));
                                remaining -= 8;
                            }
                            rt.setBidPrice(bidPriceList.toArray(new BigDecimal[0]));
                        } else {
                            skipField(dis, wireType);
                        }
                        break;
                    default:
                        skipField(dis, wireType);
                        break;
                }
            }

            // Both setters store arrays built from lists, so Rt always gets a non-null ask or bid
            // array once that field has been parsed with wire type 2.
            quotation.setRt(rt);

        } catch (Exception e) {
            // 静默处理解码错误
        }
    }

    // ========== 字段读取方法 ==========

    private static int readVarInt32Safe(DataInputStream dis) {
        // Decodes a base-128 varint: each byte gives 7 low-order bits, least significant group
        // first, and a set high bit means more bytes follow. For example, bytes 0x96 0x01 give
        // 0x16 | (1 << 7) = 150. At most five bytes are read, enough for 32 bits.
        try {
            int result = 0;
            int shift = 0;
            for (int i = 0; i < 5; i++) {
                int b = dis.read();
                if (b == -1) {
                    return -1;
                }

                result |= ((b & 0x7F) << shift);
                if ((b & 0x80) == 0) {
                    return result;
                }
                shift += 7;
            }
            // Five bytes that all have the continuation bit set are treated as invalid, and the
            // catch below turns this into -1.
            throw new IOException("Invalid varint32");
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * The 64-bit form reads up to ten bytes; end of data or an over-long value returns 0, which
     * callers cannot tell apart from a real zero. Here the value is always discarded anyway.
     */
    private static long readVarInt64Safe(DataInputStream dis) {
        try {
            long result = 0;
            int shift = 0;
            for (int i = 0; i < 10; i++) {
                int b = dis.read();
                if (b == -1) {
                    throw new IOException("Unexpected end of stream");
                }

                // The cast to long comes before the shift because an int shift by 32 or more
                // wraps, as Java uses only the low five bits of an int shift count.
                result |= ((long)(b & 0x7F) << shift);
                if ((b & 0x80) == 0) {
                    return result;
                }
                shift += 7;
            }
            throw new IOException("Invalid varint64");
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Failure returns an empty string, never null, so callers check isEmpty rather than null.
     */
    private static String readStringSafe(DataInputStream dis, int wireType) {
        try {
            if (wireType != 2) {
                skipField(dis, wireType);
                return "";
            }

            int length = readVarInt32Safe(dis);
            if (length < 0) {
                throw new IOException("Invalid length for string: " + length);
            }
            // Checking the length against the remaining bytes before allocating means a corrupt
            // large length fails without creating a huge array.
            if (length > dis.available()) {
                throw new IOException("Could not read expected number of bytes for string");
            }

            byte[] bytes = new byte[length];
            int bytesRead = dis.read(bytes);
            if (bytesRead != length) {
                throw new IOException("Could not read expected number of bytes for string");
            }

            // Bytes are decoded as UTF-8, the encoding protobuf uses for string fields.
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Returns 0 when fewer than 8 bytes remain, so a truncated price or timestamp reads as zero.
     */
    private static long readFixed64Safe(DataInputStream dis) {
        try {
            // 按字节读取fixed64
            byte[] bytes = new byte[8];
            int bytesRead = dis.read(bytes);
            if (bytesRead != 8) {
                throw new IOException("Could not read 8 bytes for fixed64");
            }

            // 手动组合字节为long，注意小端序
            long result = 0;
            // Bytes are taken from index 7 down to 0, so bytes[0] ends up in the lowest 8 bits,
            // which makes the value little-endian. For example, 01 00 00 00 00 00 00 00 gives 1,
            // the same result as the Long.reverseBytes step in parseRealtimeField.
            for (int i = 0; i < 8; i++) {
                result <<= 8;
                result |= (bytes[7-i] & 0xFF);
            }
            return result;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Returns null for a wire type other than 2, a negative length, or a length that runs past the
     * end of the slice.
     */
    private static byte[] readBytesSafe(DataInputStream dis, int wireType) {
        try {
            if (wireType != 2) {
                throw new IOException("Invalid wire type for bytes: " + wireType);
            }

            int length = readVarInt32Safe(dis);
            if (length < 0) {
                throw new IOException("Invalid length for bytes: " + length);
            }
            if (length > dis.available()) {
                throw new IOException("Could not read expected number of bytes");
            }

            byte[] bytes = new byte[length];
            int bytesRead = dis.read(bytes);

            if (bytesRead != length) {
                throw new IOException("Could not read expected number of bytes");
            }

            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Advances past one field value based only on its wire type; wire types 3, 4, 6 and 7 move
     * forward by a single byte.
     */
    private static void skipField(DataInputStream dis, int wireType) {
        try {
            switch (wireType) {
                case 0: // VARINT
                    // A varint is consumed up to and including its first byte without the
                    // continuation bit, or until the data ends.
                    while (true) {
                        int b = dis.read();
                        if (b == -1) break;
                        if ((b & 0x80) == 0) break;
                    }
                    break;
                case 1: // FIXED64
                    dis.skipBytes(8);
                    break;
                case 2: // LENGTH_DELIMITED
                    int length = readVarInt32Safe(dis);
                    // A failed length read returns -1, and this guard makes sure no skip is
                    // attempted for it; a zero length has nothing to skip.
                    if (length > 0) {
                        dis.skipBytes(length);
                    }
                    break;
                case 5: // FIXED32
                    dis.skipBytes(4);
                    break;
                default:
                    dis.skipBytes(1);
                    break;
            }
        } catch (IOException e) {
            // 静默处理
        }
    }

    /**
     * 转换时间戳
     */
    private static LocalDateTime convertTimestamp(long timestamp) {
        // Values above 1e12 are treated as epoch milliseconds (1700000000000 goes this way),
        // values above 1e9 as epoch seconds (1700000000), and smaller values fall back to the
        // current time. The result uses the JVM default time zone, which PriceService uses to turn
        // it back into epoch seconds.
        try {
            if (timestamp > 1000000000000L) {
                return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
            } else if (timestamp > 1000000000) {
                return LocalDateTime.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.systemDefault());
            } else {
                return LocalDateTime.now();
            }
        } catch (Exception e) {
            // Any conversion exception also falls back to the current time, so this method never
            // returns null.
            return LocalDateTime.now();
        }
    }

    /**
     * 完整的解码方法（与 decode 方法功能相同）
     */
    public static ResponseData decodeFull(byte[] binaryData) {
        // Delegates without changes, so null input, empty input and failures behave exactly as in
        // decode.
        return decode(binaryData);
    }
}
