/*
 * Shows a remotely drawn image on a SurfaceView, refreshed by a background thread that polls two
 * global queues on MyApplication. Image tile sets are painted into the persistent bitmap m_bmp,
 * and camera frames are copied into m_bmp_cam. Bitmap_Draw then combines the two and scales the
 * result into the rectangle mX, mY, mWidth*mRate, mHeight*mRate. Touch input runs on the UI thread
 * and moves or zooms that rectangle, and a double tap cycles the layout mode through ScreenType.
 * The thread starts in surfaceCreated and stops when surfaceDestroyed clears m_bPlay.
 */
package com.syroza.syroza_air.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.syroza.syroza_air.data.DrawBitmap;
import com.syroza.syroza_air.data.DrawBitmap_Queue;
import com.syroza.syroza_air.libs.MyApplication;

import java.util.Date;

public class BroadcastDrawView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{

	private int actionKey;																	// 터치 이벤트 액션
	private Size size;
	private Display display;
	/**
	 * Volatile so the render thread's loop sees the stop request made from surfaceDestroyed.
	 */
	public volatile boolean m_bPlay = false;															// 그림 그리는 쓰레드를 멈추게 하기 위한 변수
	private SurfaceHolder mHolder;															// 서피스 홀더 생성(실제 그림이 그려지는 곳)

	private Paint paint;																	// pencile
	private Thread thread;																	// 그림이 그려지는 쓰레드
	private Bitmap img;
	private Bitmap src;
	/**
	 * Set to mX, mY each time a tile set arrives; checkImageArea tests touch points against it.
	 */
	private Point m_pImage;																// 현재 스크린에서 이미지의 위치
	private int width, height;																// 스크린의 가로, 세로

	/**
	 * Last touch position; each move shifts the image by the difference from it.
	 */
	private int mCurrentX, mCurrentY;														// 이미지를 움직이기 위헤 필요한 변수

	private Rect m_DrawRect;
	/**
	 * Starts as ORIGINAL_SCREEN, but the first rendered frame switches it to RATIO_SCREEN.
	 */
	private int mScreenState = 1;															// 스크린 상태 값 (멀티 스크린)
	private final int ORIGINAL_SCREEN = 1, FULL_SCREEN = 2, RATIO_SCREEN = 3;

	private boolean m_bImageMove = false;													// 이미지 이동 판별
	private boolean m_bDraw = false;														// 그림 그리기 유무

	/**
	 * mX, mY is the on-screen top-left of the image, and mWidth, mHeight its size before mRate is
	 * applied. mWidth == 0 means no layout has been computed yet.
	 */
	int mX = 0, mY = 0, mWidth = 0, mHeight = 0;											// 이미지 그러지는 가로 세로 위치, 시작점
	/**
	 * Zoom multiplier applied to mWidth and mHeight; ScreenType resets it to 1 and a two-finger
	 * move changes it.
	 */
	private double mRate = 1.0;																// 화면 비율
	private MyApplication myApplication = MyApplication.getInstance();						// 전역변수

	public Bitmap m_bmp = null;
	/**
	 * Arrival time of the last camera frame; the overlay is drawn only within 3000 ms of it.
	 */
	public Date m_CameraTime = new Date(System.currentTimeMillis());
	public Bitmap m_bmp_cam = null;

	private boolean m_bZoom = false;
	private Point m_PosMouse_1 = new Point();
	private Point m_PosMouse_2 = new Point();
	private Point[] m_PosMouse_arr = new Point[2];
	/**
	 * Horizontal finger spread seen on the previous two-finger move; 0 means no baseline yet.
	 */
	private int m_nZoom_Gap = 0;

	/**
	 * GestureDetector needs an OnGestureListener. This one consumes nothing, so only the
	 * double-tap listener acts.
	 */
	private GestureDetector.OnGestureListener mNullListener = new GestureDetector.OnGestureListener() 		// 아무 동작도 하지 않는 제스처 리스너
	{
		public boolean onDown(MotionEvent p1)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent p1)
		{

		}

		@Override
		public boolean onSingleTapUp(MotionEvent p1)
		{
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent p1, MotionEvent p2, float p3, float p4)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent p1)
		{

		}

		@Override
		public boolean onFling(MotionEvent p1, MotionEvent p2, float p3, float p4)
		{
			return false;
		}
	};

	private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {		// 더블 탭 리스너 (화면 모드 전환)
		public boolean onDoubleTap(MotionEvent e) {
			// Double taps cycle original, then ratio, then full screen, then back to original. Before
			// the first frame there is nothing to lay out.
			if(m_bmp == null)
				return false;
			switch (mScreenState) {
				case ORIGINAL_SCREEN:
					mScreenState = RATIO_SCREEN;
					ScreenType(mScreenState);
					break;

				case FULL_SCREEN:
					mScreenState = ORIGINAL_SCREEN;
					ScreenType(mScreenState);
					break;

				case RATIO_SCREEN:
					mScreenState = FULL_SCREEN;
					ScreenType(mScreenState);
					break;

				default:
					break;
			}
			Log.e("DoubleTabListener", String.format("%d , %d , %d , %d", m_DrawRect.left, m_DrawRect.top, m_DrawRect.width(), m_DrawRect.height()));
			return true;
		}

		public boolean onDoubleTapEvent(MotionEvent p1) {
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent p1) {
			return false;
		}
	};

	private GestureDetector mDoubleTapGesture;												// 더블 탭 제스처

	public BroadcastDrawView(Context context, Activity activity)
	{
		super(context);
		display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		width = display.getWidth();
		height = display.getHeight();

		mDoubleTapGesture = new GestureDetector(context, mNullListener);
		mDoubleTapGesture.setOnDoubleTapListener(mDoubleTapListener);

		paint = new Paint();
		mHolder = getHolder();
		mHolder.addCallback(this);
		setFocusable(true);

	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// Each surface creation resets the image position and starts a fresh render thread.
		m_pImage = new Point(0, 0);
		m_bPlay = true;
		thread = new Thread(this);
		thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_bPlay = false;

		// The loop sleeps 10 ms per pass, so it normally ends well inside the one-second join once
		// m_bPlay is false.
		if(thread.isAlive())
		{
			try
			{
				thread.join(1000);		// 쓰레드가 종료될 때까지 최대 1초 동안 기다린다.
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each pass takes at most one tile set and one camera frame, redraws if anything changed or a
	 * drag is in progress, then sleeps 10 ms.
	 */
	public void run()
	{
		while (m_bPlay)
		{
			if(MyApplication.getInstance().m_ImageData_Queue.isEmpty() == false)
			{
				if(MyApplication.getInstance().m_ImageData_Queue.size() > 0)
				{
					try {
						DrawBitmap_Queue drawBitmap_Queue = MyApplication.getInstance().m_ImageData_Queue.poll();
						if (drawBitmap_Queue != null) {
							// Only sets whose bEnd is 200 or 201 are painted; any other set is
							// polled and dropped.
							if (drawBitmap_Queue.bEnd == 200 || drawBitmap_Queue.bEnd == 201) {
								Image_Check_New(drawBitmap_Queue);
							}
						}
					} catch (Exception xx) {
						Log.e("m_ImageData_Queue Ex :", String.format("%s", xx.toString()));
					}
				}
			}

			if(MyApplication.getInstance().m_CameraData_Queue.isEmpty() == false)
			{
				if(MyApplication.getInstance().m_CameraData_Queue.size() > 0)
				{
					try {
						Bitmap bmp_Camera = (Bitmap)MyApplication.getInstance().m_CameraData_Queue.poll();
						if (bmp_Camera != null) {
							m_CameraTime = new Date(System.currentTimeMillis());
							Camera_Draw(bmp_Camera);        // 카메라 그리는 함수
							// The camera bitmap has already been copied into m_bmp_cam, so it is
							// released here; whoever queued it must not use it again.
							bmp_Camera.recycle();
						}
					} catch (Exception xx) {
						Log.e("m_CameraData_Queue Ex :", String.format("%s", xx.toString()));
					}
				}
			}

			// While a finger is down m_bImageMove keeps redrawing every pass so drags show at
			// once. m_bDraw is cleared before drawing, so a frame that arrives meanwhile sets it
			// again.
			if(m_bImageMove == true || m_bDraw == true)
			{
				m_bDraw = false;
				Bitmap_Draw();			// 비트맵 그리는 함수
			}

			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Paints every tile of a set onto m_bmp at its fX, fY offset on top of the earlier content, so
	 * areas no tile covers keep their old pixels. m_bmp is reallocated and filled white only when
	 * the set's fWidth or fHeight differs from it. Each tile bitmap is recycled after painting.
	 */
	private void Image_Check_New(DrawBitmap_Queue drawBitmap_Queue)
	{
		m_pImage.x = mX;
		m_pImage.y = mY;
		if(m_bmp != null && m_bmp.isRecycled() == false)
		{
			if(m_bmp.getWidth() != drawBitmap_Queue.fWidth || m_bmp.getHeight() != drawBitmap_Queue.fHeight)
			{
				m_bmp.recycle();
				m_bmp = Bitmap.createBitmap(drawBitmap_Queue.fWidth, drawBitmap_Queue.fHeight, Bitmap.Config.ARGB_8888);
				Canvas comboImage = new Canvas(m_bmp);

				Paint myPaint = new Paint();
				myPaint.setColor(Color.rgb(255, 255, 255));
				myPaint.setStrokeWidth(10);
				comboImage.drawRect(0, 0, drawBitmap_Queue.fWidth, drawBitmap_Queue.fHeight, myPaint);
			}
		} else {
			m_bmp = Bitmap.createBitmap(drawBitmap_Queue.fWidth, drawBitmap_Queue.fHeight, Bitmap.Config.ARGB_8888);
			Canvas comboImage = new Canvas(m_bmp);

			Paint myPaint = new Paint();
			myPaint.setColor(Color.rgb(255, 255, 255));
			myPaint.setStrokeWidth(10);
			comboImage.drawRect(0, 0, drawBitmap_Queue.fWidth, drawBitmap_Queue.fHeight, myPaint);
		}

		Canvas comboImage = new Canvas(m_bmp);

		DrawBitmap drawBitmap = null;
		// The count is read once, so only the tiles present at this moment are drawn.
		int nSize = drawBitmap_Queue.m_SendData_Queue.size();
		for(int i = 0; i < nSize; i++)
		{
			drawBitmap = (DrawBitmap)drawBitmap_Queue.m_SendData_Queue.poll();
			if (comboImage != null) {
				comboImage.drawBitmap(drawBitmap.m_bmp, drawBitmap.fX, drawBitmap.fY, null);
			}
			drawBitmap.m_bmp.recycle();
			drawBitmap.m_bmp = null;
		}
		drawBitmap_Queue.m_SendData_Queue = null;
		m_bDraw = true;
	}

	/**
	 * Keeps one camera buffer sized to the latest frame: it is reallocated only on a size change,
	 * then overwritten with the frame at 0, 0.
	 */
	private void Camera_Draw(Bitmap bmp_Camera)
	{
		if(m_bmp_cam != null && m_bmp_cam.isRecycled() == false)
		{
			if(m_bmp_cam.getWidth() != bmp_Camera.getWidth() || m_bmp_cam.getHeight() != bmp_Camera.getHeight())
			{
				m_bmp_cam.recycle();
				m_bmp_cam = Bitmap.createBitmap(bmp_Camera.getWidth(), bmp_Camera.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas comboImage = new Canvas(m_bmp_cam);

				Paint myPaint = new Paint();
				myPaint.setColor(Color.rgb(255, 255, 255));
				myPaint.setStrokeWidth(10);
				comboImage.drawRect(0, 0, m_bmp_cam.getWidth(), m_bmp_cam.getHeight(), myPaint);
			}
		} else {
			m_bmp_cam = Bitmap.createBitmap(bmp_Camera.getWidth(), bmp_Camera.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas comboImage = new Canvas(m_bmp_cam);

			Paint myPaint = new Paint();
			myPaint.setColor(Color.rgb(255, 255, 255));
			myPaint.setStrokeWidth(10);
			comboImage.drawRect(0, 0, m_bmp_cam.getWidth(), m_bmp_cam.getHeight(), myPaint);
		}

		Canvas comboImage = new Canvas(m_bmp_cam);
		if(comboImage != null)
			comboImage.drawBitmap(bmp_Camera, 0, 0, null);
		m_bDraw = true;
	}

	/**
	 * Draws under the surface lock. The first frame with mWidth still 0 takes the bitmap's size
	 * and runs the RATIO_SCREEN layout before drawing.
	 */
	private void Bitmap_Draw()
	{
		Canvas canvas1 = null;
		try
		{
			canvas1 = mHolder.lockCanvas(null);		// Surface를 잠그고 그림을 그릴 Canvas를 얻는다.

			synchronized (mHolder)
			{
				if(canvas1 != null && m_bmp != null && m_bmp.isRecycled() == false)
				{
					if(mWidth == 0)
					{
						mWidth = m_bmp.getWidth();
						mHeight = m_bmp.getHeight();
						mScreenState = RATIO_SCREEN;
						ScreenType(mScreenState);
					}
					canvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

					// The camera overlay goes onto a fresh copy, so m_bmp itself never contains
					// the overlay.
					Bitmap bmp_Comp = Bitmap.createBitmap(m_bmp.getWidth(), m_bmp.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas comboImage = new Canvas(bmp_Comp);

					comboImage.drawBitmap(m_bmp, 0, 0, null);
					if(m_bmp_cam != null)
					{
						Date CameraTime = new Date(System.currentTimeMillis());
						// Once the camera has been silent for more than 3 s, or m_nCameraView is
						// 0, the buffer is released and the overlay stays off until the next
						// camera frame arrives.
						if(CameraTime.getTime() - m_CameraTime.getTime() <= 3000 && MyApplication.getInstance().m_nCameraView != 0)
						{
							// Overlay is one fifth of the image width at a 4:3 ratio, 10 px from
							// the bottom. For a 1280x720 image: nW = 256, nH = 256/4*3 = 192, and
							// y = 720 - 192 - 10 = 518. x is 10 on the left, or 1280 - 256 - 10 =
							// 1014 on the right when m_nCameraView is 2.
							int nW = comboImage.getWidth() / 5;
							int nH = nW / 4 * 3;
							int nX_Cam = 10;
							if(MyApplication.getInstance().m_nCameraView == 2)
							{
								nX_Cam = comboImage.getWidth() - nW - 10;
							}
							int nY_Cam = comboImage.getHeight() - nH - 10;
							Rect rect_src = new Rect(0, 0, m_bmp_cam.getWidth(), m_bmp_cam.getHeight());
							Rect rect_dest = new Rect(nX_Cam, nY_Cam, nX_Cam + nW, nY_Cam + nH);
							comboImage.drawBitmap(m_bmp_cam, rect_src, rect_dest, null);
						} else {
							m_bmp_cam.recycle();
							m_bmp_cam = null;
						}
					}

					// The whole composite is scaled into the destination; with mWidth 1080 and
					// mRate 1.2 it is drawn 1296 px wide starting at mX.
					canvas1.drawBitmap(bmp_Comp,
							null, new Rect( mX, mY, mX
									+ (int) (mWidth * mRate), mY
									+ (int) (mHeight * mRate)), null);
				}

			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Unlocking in finally keeps the surface from staying locked when drawing throws.
			if(canvas1 != null)
				mHolder.unlockCanvasAndPost(canvas1);		// 잠근 Canvas를 풀고 이미지를 SurfaceView에 그린다.
		}

	}


	/**
	 * The gesture detector sees every event first so double taps are recognised. Returning true
	 * keeps the later events of the gesture coming to this view.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		actionKey = event.getActionMasked();

		if(mDoubleTapGesture != null)
			mDoubleTapGesture.onTouchEvent(event);
		switch (actionKey)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.e("ACTION_DOWN", "Event");
				m_bImageMove = true;
				mCurrentX = (int) event.getX();
				mCurrentY = (int) event.getY();
				Check_Camera_Click(mCurrentX, mCurrentY);
				break;
			case MotionEvent.ACTION_MOVE:
				// Zoom uses only the horizontal distance between the first two pointers: mRate
				// changes by 0.001 per pixel of change. A spread growing from 300 to 400 px adds
				// 0.1. The first move after a reset only records the baseline.
				if(event.getPointerCount() == 2)
				{
					int nX1 = (int)event.getX(0);
					int nX2 = (int)event.getX(1);

					int nZoom_Gap = Math.abs(nX1 - nX2);
					if(m_nZoom_Gap != 0)
					{
						mRate += (0.001) * (nZoom_Gap - m_nZoom_Gap);
					}
					m_nZoom_Gap = nZoom_Gap;
				} else if(m_bImageMove) {                         // 이미지 이동 중일 경우
					int nX_ = (int)event.getX();
					int nY_ = (int)event.getY();

					// Moving one finger 30 px right shifts mX by 30, and the next move measures
					// from the new position.
					mX += nX_ - mCurrentX;
					mY += nY_ - mCurrentY;
					mCurrentX = nX_;
					mCurrentY = nY_;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				m_bImageMove = false;
				// Clearing the baseline makes the next pinch start fresh rather than jump.
				m_nZoom_Gap = 0;
				break;
		}
		return true;
	}

	/**
	 * Sets m_bImageMove only when x, y lies strictly inside a box of the bitmap's pixel size at
	 * m_pImage; it never clears the flag.
	 */
	private void checkImageArea(int x, int y)
	{
		int imageWidth = m_bmp.getWidth();
		int imageHeight = m_bmp.getHeight();

		if(m_pImage.x < x && x < m_pImage.x + imageWidth)			// 이미지의 위치 값과 x좌표
			if(m_pImage.y < y && y < m_pImage.y + imageHeight)		// 이미지의 위치 값과 y좌표
				m_bImageMove = true;
	}

	private void Check_Camera_Click(int x, int y)
	{
	}

	/**
	 * Lays out for the current mScreenState and resets the zoom to 1; callers set mScreenState
	 * first, and m_bmp must be non-null.
	 */
	private void ScreenType(int nType)
	{
		mRate = 1;
		switch (mScreenState)
		{
			case ORIGINAL_SCREEN:
				mX = 0;
				mY = 0;
				mWidth = m_bmp.getWidth();
				mHeight = m_bmp.getHeight();
				break;
			case FULL_SCREEN:																// 전체 화면
				m_DrawRect = new Rect(0, 0, getWidth(), getHeight() - myApplication.m_MenuBarHeight);

				mX = m_DrawRect.left;
				mY = m_DrawRect.top;
				mWidth = m_DrawRect.width();
				mHeight = m_DrawRect.height();
				break;
			case RATIO_SCREEN:																// 비율에 알맞는 화면
				// Fits width first. In a 1080x1920 view with a 120 px menu bar, a 1280x720 image
				// gets nH = 1080*720/1280 = 607 and is centred at nY = 900 - 303 = 597.
				int nW = getWidth();
				int nH = nW * m_bmp.getHeight() / m_bmp.getWidth();
				int nX = 0;
				int nY = (getHeight() - myApplication.m_MenuBarHeight) / 2 - nH / 2;

				// When the height does not fit, it is capped and width follows. A 720x1280 image
				// would need 1920 > 1800, so nH = 1800, nW = 1800*720/1280 = 1012 and nX = 540 -
				// 506 = 34.
				if(getHeight() - myApplication.m_MenuBarHeight < nH)
				{
					nH = getHeight() - myApplication.m_MenuBarHeight;
					nW = nH * m_bmp.getWidth() / m_bmp.getHeight();
					nX = getWidth() / 2 - nW / 2;
					nY = 0;
				}

				m_DrawRect = new Rect(nX, nY, nX + nW, nY + nH);

				mX = m_DrawRect.left;
				mY = m_DrawRect.top;
				mWidth = m_DrawRect.width();
				mHeight = m_DrawRect.height();
				break;
		}
	}
}
