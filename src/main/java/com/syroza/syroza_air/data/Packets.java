package com.syroza.syroza_air.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte helpers for packet fields.
 */
public class Packets {
    /**
     * The int as 4 bytes in the given order.
     */
    public static byte[] intTobyte(int nValue, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt(nValue).array();
    }
}
