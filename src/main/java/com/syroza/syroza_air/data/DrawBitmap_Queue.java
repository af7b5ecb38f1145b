package com.syroza.syroza_air.data;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The tiles of one frame, the frame's size and its end mark (200 or 201 for a frame to draw).
 */
public class DrawBitmap_Queue {
    public int bEnd = 0;
    public int fWidth = 0;
    public int fHeight = 0;
    public Queue<Object> m_SendData_Queue = new LinkedList<>();
}
