package com.syroza.syroza_air.data;

import android.graphics.Bitmap;

/**
 * One tile of a frame and its position in the frame.
 */
public class DrawBitmap {
    public Bitmap m_bmp = null;
    public float fX = 0;
    public float fY = 0;
}
