package com.syroza.syroza_air.data;

/**
 * One packet to send: its command and its body.
 */
public class PacketData {
    public int m_nCommand = 0;
    public Object m_SendData = null;

    public PacketData(int nCommand, Object SendData) {
        m_nCommand = nCommand;
        m_SendData = SendData;
    }
}
