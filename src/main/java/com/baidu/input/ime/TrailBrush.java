/*
 * Draws a speed-sensitive brush stroke by stamping a bitmap along a smoothed curve through touch
 * points. onTouchEvent turns down, move and up events into points carrying a speed. addPoint keeps
 * a short sliding window of those points and hands each full window to drawQuadSegment or
 * drawCubicSegment. These sample the curve about every sampleSpacing pixels and pass each sample
 * to drawPoint, which shrinks the stamp as speed rises. setBrush or setBrushWithMode must run
 * before any touch event, because it builds the bitmap, paint and point lists; release frees them
 * again.
 */
package com.baidu.input.ime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

public class TrailBrush {

	/**
	 * Stamp size in pixels as computed by setBrush; onTouchEvent adds it to the max bounds so the
	 * returned rectangle covers a stamp placed at the far corner.
	 */
	private int brushWidth;
	private int brushHeight;
	/**
	 * Window of raw touch points; addPoint drops the oldest each time it reaches four entries, or
	 * five when useFourPoints is set.
	 */
	private ArrayList<Candidate> recentPoints;
	/**
	 * Curve samples in stamping order; drawPoint always stamps the third-from-last entry, so
	 * stamping runs two samples behind the newest one.
	 */
	private ArrayList<Candidate> drawPoints;
	private float minAlpha;  //笔刷最小缩放比例
	private float blurRadius; //模糊半径
	private float falloffWidth; //高斯衰减参数, 值越大缩放衰减越慢
	private float sampleSpacing; //曲线采样间距, 值越大越松散
	/**
	 * Latest stamp scale, exp(-v*v / (2*falloffWidth)) floored at minAlpha; with falloffWidth 1.4,
	 * v=1 gives about 0.70, while v=2 gives about 0.24 and is raised to 0.53.
	 */
	private float alphaScale;
	private Paint paint;

	// 为 true 时端点与插值点用不同颜色绘制
	private Boolean useTint = false;
	private Boolean useFourPoints = false;//为 true 时用三次曲线连接
	/**
	 * Runs parallel to drawPoints, so drawPoint reads the flag at the same index it stamps; it is
	 * allocated by setBrush only while useTint is true.
	 */
	private ArrayList<Boolean> pointTinted;//每个绘制点是否为端点

	// 测试变量，显示更新区域
	private Boolean showBounds = false;
	/**
	 * Bounding box of accepted points; it is reset on each down event and, when showBounds is set,
	 * after each returned rectangle.
	 */
	private int minX = 0, maxX = 0, minY = 0, maxY = 0;
	private Context mContext;

	// Touch Event
	private Point lastPoint, currentPoint;
	/**
	 * Holds the down time at first, then the time of the last accepted move point, so each
	 * interval is measured from the previous accepted sample.
	 */
	private long downTime;
	private long eventTime;
	/**
	 * Speed in dp per millisecond: pixel distance divided by density, over event times in
	 * milliseconds.
	 */
	private float speed, lastSpeed;
	/**
	 * Display density; it converts pixel distances to dp, and a value below 2 makes setBrush
	 * choose tighter sampling.
	 */
	private float density;

	// Brush Bitmap
	private Bitmap brushBitmap = null;

	private Integer offsetX;//记录X的偏移
	private Integer offsetY;//记录Y的偏移
	private Float scaleX;//记录X的缩放
	private Float scaleY;//记录Y的缩放
	/**
	 * Row-major 3x3 values start as the identity; setMatrixValues writes the scale at indices 0
	 * and 4 and the translation at 2 and 5, so each stamp is scaled and then moved.
	 */
	private Matrix mMatrix;
	private float[] matrixValues;
	/**
	 * Updated only in NORMAL mode: set once on a down event while both left and top are 0, then
	 * lowered by updateBounds.
	 */
	private int dirtyLeft = 0;
	private int dirtyTop = 0;
	private int dirtyRight = 0;
	private int dirtyBottom = 0;
	/**
	 * Holds the full stamp width and height, not half; drawPoint shifts by brushCenter*(1-scale)/2
	 * so a shrunken stamp stays centred in its full-size cell, e.g. width 40 at scale 0.5 shifts
	 * 10 px.
	 */
	private float brushCenterX = 0;
	private float brushCenterY = 0;
	private DrawMode mode = DrawMode.NORMAL;
	
	/**
	 * Sets up the matrix, paint and density only; the bitmap and point lists are created later by
	 * setBrush.
	 */
	public TrailBrush(Context context) {
		mContext = context;
		lastPoint = new Point();
		currentPoint = new Point();
		mMatrix = new Matrix();
		matrixValues = new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
		paint = new Paint();
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Quadratic Bezier in power form, (p1-2p2+p3)t² + 2t(p2-p1) + p1, with velocity blended the
	 * same way and x, y truncated to int; e.g. x values 0,10,0 at t=0.5 give -5+10 = 5.
	 */
	private Candidate quadraticPoint(float t, Candidate p1, Candidate p2,
			Candidate p3) {
		Candidate result = new Candidate(this);
		result.x = (int) ((p1.x - 2 * p2.x + p3.x) * t * t + 2 * t * (p2.x - p1.x) + p1.x);
		result.y = (int) ((p1.y - 2 * p2.y + p3.y) * t * t + 2 * t * (p2.y - p1.y) + p1.y);
		result.velocity = (p1.velocity - 2 * p2.velocity + p3.velocity) * t * t + 2 * t * (p2.velocity - p1.velocity) + p1.velocity;
		result.velocity = result.velocity;
		return result;
	}

	/**
	 * Returns a·t³ + b·t² + c·t + p1 with c=3(p2-p1), b=3(p3-p2)-c and a=p4-p1-c-b; e.g. x values
	 * 0,0,30,30 at t=0.5 give c=0, b=90, a=-60, so -7.5+22.5 = 15.
	 */
	private Candidate cubicPoint(float t, Candidate p1, Candidate p2,
								  Candidate p3, Candidate p4) {
		Candidate result = new Candidate(this);
		float t2 = t * t;
		float t3 = t2 * t;

		// 多项式形式的三次贝塞尔曲线
		float cx = (p2.x - p1.x) * 3.0f;
		float bx = (p3.x - p2.x) * 3.0f - cx;
		result.x = (int) (cx * t + (bx * t2 + (p4.x - p1.x - cx - bx) * t3) + p1.x);
		float cy = (p2.y - p1.y) * 3.0f;
		float by = (p3.y - p2.y) * 3.0f - cy;
		result.y = (int) (cy * t + (by * t2 + (p4.y - p1.y - cy - by) * t3) + p1.y);
		float cv = (p2.velocity - p1.velocity) * 3.0f;
		float bv = (p3.velocity - p2.velocity) * 3.0f - cv;
		result.velocity = t2 * bv + t3 * (p4.velocity - p1.velocity - cv - bv) + cv * t + p1.velocity;
		result.velocity = result.velocity;
		return result;
	}

	private void setMatrixValues(float x, float y, float tx, float ty) {
		matrixValues[0] = x;
		matrixValues[4] = y;
		matrixValues[2] = tx;
		matrixValues[5] = ty;
	}

	/**
	 * Adds a sample and then stamps the one two places back; the first two samples after a clear
	 * stamp nothing until later samples arrive.
	 */
	private void drawPoint(Canvas canvas, Candidate p) {
		drawPoints.add(p);
		int index = drawPoints.size() - 3;
		if (index < 0) return;
		Candidate prev = drawPoints.get(index);

		// 速度越快笔刷缩放越小（高斯函数）
		float sigma = falloffWidth * 2;
		// Higher speed means a smaller stamp; doubling falloffWidth into sigma gives
		// exp(-v²/sigma).
		alphaScale = (float) Math.exp(-1.0f * prev.velocity * prev.velocity / sigma);
		if (alphaScale < minAlpha) alphaScale = minAlpha;

		// In BLESS mode the position is divided by scaleX/scaleY and offset, mapping touch
		// coordinates onto the target canvas; the stamp scale itself is left unchanged.
		if (mode == DrawMode.BLESS) {
			setMatrixValues(alphaScale, alphaScale, (prev.x + brushCenterX * (1 - alphaScale) / 2) / scaleX + offsetX, (prev.y + brushCenterY * (1 - alphaScale) / 2) / scaleY + offsetY);
		} else {
			setMatrixValues(alphaScale, alphaScale, prev.x + brushCenterX * (1 - alphaScale) / 2, prev.y + brushCenterY * (1 - alphaScale) / 2);
		}
		mMatrix.setValues(matrixValues);
		
		// Tint mode paints endpoints red and interpolated samples black, replacing the colour
		// filter set by setBrush until setBrush runs again.
		if (useTint) {
			if (pointTinted.get(index)) {
				paint.setColorFilter(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(brushBitmap, mMatrix, paint);
			} else {
				paint.setColorFilter(new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_ATOP));
				canvas.drawBitmap(brushBitmap, mMatrix, paint);
			}
		} else {
			canvas.drawBitmap(brushBitmap, mMatrix, paint);
		}
	}

	/**
	 * The sample count is the sum of the Chebyshev lengths p1-p2 and p2-p3 divided by the spacing.
	 * Three or fewer stamp the three points as they are. Otherwise the curve runs from the
	 * midpoint of p1p2 to the midpoint of p2p3 with p2 as control, so neighbouring windows meet at
	 * shared midpoints; e.g. (0,0),(6,0),(12,0) with spacing 3 gives count 4, i.e. five samples
	 * from (3,0) to (9,0).
	 */
	private void drawQuadSegment(Canvas canvas, Candidate p1, Candidate p2,
									 Candidate p3) {
		float segment = sampleSpacing;
		int count = (int) ((Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)) + Math
				.max(Math.abs(p2.x - p3.x), Math.abs(p2.y - p3.y)))
				/ segment);
		if (count <= 3) {
			Candidate temp = new Candidate(this);
			temp.x = p1.x;//第一个点坐标
			temp.y = p1.y;//第一个点坐标
			temp.velocity = p1.velocity;
			if ( useTint ) {
				pointTinted.add(true);
			}
			drawPoint(canvas, temp);

			temp = new Candidate(this);
			temp.x = p2.x;
			temp.y = p2.y;
			temp.velocity = p2.velocity;
			if ( useTint ) {
				pointTinted.add(true);
			}
			drawPoint(canvas, temp);

			temp = new Candidate(this);
			temp.x = p3.x;
			temp.y = p3.y;
			temp.velocity = p3.velocity;
			if ( useTint ) {
				pointTinted.add(true);
			}
			drawPoint(canvas, temp);
		} else {
			float t;
			for (int i = 0; i <= count; i++) {
				t = 1.0f / count * i;
				
				Candidate m1 = new Candidate(this);
				m1.x = (p1.x + p2.x) / 2;
				m1.y = (p1.y + p2.y) / 2;
				m1.velocity = (p1.velocity + p2.velocity) / 2;
				
				Candidate m2 = new Candidate(this);
				m2.x = (p2.x + p3.x) / 2;
				m2.y = (p2.y + p3.y) / 2;
				m2.velocity = (p2.velocity + p3.velocity) / 2;
				
				Candidate temp = quadraticPoint(t, m1, p2, m2);
				if ( useTint ) {
					if ( i == 0 || i == count ) {
						pointTinted.add(true);//起始点和终止点
					} else {
						pointTinted.add(false);
					}
				}
				drawPoint(canvas, temp);
			}
		}
	}

	/**
	 * Works like drawQuadSegment over four points: three lengths, direct stamping at four or
	 * fewer, and otherwise a cubic from the midpoint of p1p2 to the midpoint of p3p4 with p2 and
	 * p3 as controls.
	 */
	private void drawCubicSegment(Canvas canvas, Candidate p1, Candidate p2,
									Candidate p3, Candidate p4) {
		float segment = sampleSpacing;
		int count = (int) ((Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)) + Math
				.max(Math.abs(p2.x - p3.x), Math.abs(p2.y - p3.y)) + Math
				.max(Math.abs(p3.x - p4.x), Math.abs(p3.y - p4.y)))
				/ segment);

		if (count <= 4) {//直接画
			Candidate temp = new Candidate(this);
			temp.x = p1.x;//第一个点坐标
			temp.y = p1.y;//第一个点坐标
			temp.velocity = p1.velocity;
			if ( useTint ) {
				pointTinted.add(true);
			}
			drawPoint(canvas, temp);

			temp = new Candidate(this);
			temp.x = p2.x;
			temp.y = p2.y;
			temp.velocity = p2.velocity;
			if ( useTint ) {
				pointTinted.add(true);
			}
			drawPoint(canvas, temp);

			temp = new Candidate(this);
			temp.x = p3.x;
			temp.y = p3.y;
			temp.velocity = p3.velocity;
			if ( useTint ) {
				pointTinted.add(true);
			}
			drawPoint(canvas, temp);
			
			temp = new Candidate(this);
			temp.x = p4.x;
			temp.y = p4.y;
			temp.velocity = p4.velocity * p4.velocity;
			if ( useTint ) {
				pointTinted.add(true);
			}
			drawPoint(canvas, temp);
		} else {
			float t;
			for (int i = 0; i <= count; i++) {
				t = (1.0f / count) * i;
				
				Candidate m1 = new Candidate(this);
				m1.x = (p1.x + p2.x) / 2;
				m1.y = (p1.y + p2.y) / 2;
				m1.velocity = (p1.velocity + p2.velocity) / 2;
				
				Candidate m2 = new Candidate(this);
				m2.x = (p3.x + p4.x) / 2;
				m2.y = (p3.y + p4.y) / 2;
				m2.velocity = (p3.velocity + p4.velocity) / 2;

				Candidate temp = cubicPoint(t, m1, p2, p3, m2);
				if ( useTint ) {
					if ( i == 0 || i == count ) {
						pointTinted.add(true);//起始点和终止点
					} else {
						pointTinted.add(false);
					}
				}
				drawPoint(canvas, temp);
			}
		}
	}

	/**
	 * Once the window is full, draws a segment from its oldest three (or four) points and drops
	 * the oldest, so the newest point is used only on the next call. The three or four seed points
	 * from a down event therefore draw nothing; the first accepted move completes the window.
	 */
	private void addPoint(Canvas canvas, Candidate p) {
		recentPoints.add(p);
		int index = recentPoints.size() - 4;
		if ( useFourPoints ) {
			index = recentPoints.size() - 5;
		}
		if (index >= 0) {
			Candidate p1 = recentPoints.get(index);
			Candidate p2 = recentPoints.get(index + 1);
			Candidate p3 = recentPoints.get(index + 2);
			if ( useFourPoints ) {
				drawCubicSegment(canvas, p1, p2, p3, recentPoints.get(index + 3));
			} else {
				drawQuadSegment(canvas, p1, p2, p3);
			}
			recentPoints.remove(0);
		}
	}

	/**
	 * Grows the box to include the point; in NORMAL mode the dirty left/top follow its minimum.
	 */
	private void updateBounds(int x, int y) {
		if (x > maxX) {
			maxX = x;
		}
		
		if (x < minX) {
			minX = x;
		}

		if (y > maxY) {
			maxY = y;
		}

		if (y < minY) {
			minY = y;
		}
		
		if (mode == DrawMode.NORMAL) {
			if (dirtyLeft > minX) {
				dirtyLeft = minX;
			}
			
			if (dirtyTop > minY) {
				dirtyTop = minY;
			}
		}
	}

	/**
	 * Returns the area to redraw, or null when a move is too small; actions other than down, move
	 * and up still return the current bounds.
	 */
	public Rect onTouchEvent(Canvas surfaceCanvas, MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_DOWN) {
			lastSpeed = 0;
			downTime = event.getDownTime();
			
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (useTint) {
				pointTinted.clear();
			}

			// Starts a new stroke: the lists are emptied and seed points with zero speed are
			// placed diagonally around the touch to prime the window.
			recentPoints.clear();
			drawPoints.clear();
			
			Candidate temp = new Candidate(this);
			temp.x = x - 1;
			temp.y = y - 1;
			temp.velocity = 0;
			addPoint(surfaceCanvas, temp);
			
			temp = new Candidate(this);
			temp.x = x;
			temp.y = y;
			temp.velocity = 0;
			addPoint(surfaceCanvas, temp);

			
			temp = new Candidate(this);
			temp.x = x + 1;
			temp.y = y + 1;
			temp.velocity = 0;
			addPoint(surfaceCanvas, temp);

			if ( useFourPoints ) {
				temp = new Candidate(this);
				temp.x = x + 2;
				temp.y = y + 2;
				temp.velocity = 0;
				addPoint(surfaceCanvas, temp);
			}
			
			// Bounds
			lastPoint.set(x, y);
			// The box restarts as the 3x3 seed area around the touch.
			maxX = x + 1;
			minX = x - 1;
			maxY = y + 1;
			minY = y - 1;
			
			if (dirtyLeft == 0 && dirtyTop == 0) {
				if ( mode == DrawMode.NORMAL ) {
					dirtyLeft = x - 1;
					dirtyTop = y - 1;
				}
			}
		} else if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
			int historySize = event.getHistorySize();
			
			// With more than one historical sample, only the history is processed and the event's
			// current position is not added.
			if (historySize > 1) {//在历史数据大于1的时候
				for (int i = 0; i < historySize; i++) {
					int x = (int) event.getHistoricalX(i);
					int y = (int) event.getHistoricalY(i);
					currentPoint.set(x, y);

					// 忽略微小移动
					float distanceX = Math.abs(x - lastPoint.x);//当前坐标与上次坐标坐标差
					float distanceY = Math.abs(y - lastPoint.y);//当前坐标与上次坐标坐标差
					// If any sample lies within 4 px on both axes of the last accepted point, the
					// whole event is abandoned and the remaining history is skipped.
					if (distanceX < 4 && distanceY < 4) return null;

					double distance = Math.max(distanceX, distanceY) / density;
					eventTime = event.getHistoricalEventTime(i);//取得历史第i次事件发生时间
					float eventInterval = (eventTime - downTime);
					// e.g. 20 px at density 2 is 10 dp; over 16 ms that gives 0.625 dp/ms.
					speed = (float) (distance / eventInterval);
					// A sample is accepted only if its speed changes by less than 0.1 per ms: from
					// lastSpeed 0, 0.625 over 16 ms gives 0.039 and is accepted. A rejected sample
					// leaves lastPoint and downTime unchanged, so the next one is measured from
					// the last accepted point.
					if (Math.abs((speed - lastSpeed) / eventInterval) < 0.1f) {
						Candidate temp = new Candidate(this);
						temp.x = x;
						temp.y = y;
						temp.velocity = speed;

						// Next loop
						lastPoint.set(x, y);
						downTime = eventTime;
						lastSpeed = speed;

						addPoint(surfaceCanvas, temp);
						updateBounds(x, y);//更新画笔刷新区域
					}
					// 历史点不少于4个时隔一个取一个
					i++;
					if ( historySize < 4 ) {
						i--;
					}
				}
			} else {
				int x = (int) event.getX();
				int y = (int) event.getY();
				currentPoint.set(x, y);

				// 忽略微小移动
				float distanceX = Math.abs(x - lastPoint.x);
				float distanceY = Math.abs(y - lastPoint.y);
				if (distanceX < 4 && distanceY < 4) return null;
				
				double distance = Math.max(distanceX, distanceY) / density;
				eventTime = event.getEventTime();
				float eventInterval = (eventTime - downTime);
				speed = (float) (distance / eventInterval);
				if (Math.abs((speed - lastSpeed) / eventInterval) < 0.1f) {
					Candidate temp = new Candidate(this);
					temp.x = x;
					temp.y = y;
					temp.velocity = speed;

					// Next loop
					lastPoint.set(x, y);
					downTime = eventTime;
					lastSpeed = speed;
					
					addPoint(surfaceCanvas, temp);
					updateBounds(x, y);
				}
			}
		} else if ( event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			Candidate temp;
			// No move was accepted since the down event: a midpoint and the lift point get high
			// velocities 3 and 6, whose scales fall to minAlpha, so a tap leaves a small dot.
			if (lastSpeed == 0) {//如果速度为0
				// Drawing a Dot
				temp = new Candidate(this);
				temp.x = (lastPoint.x + x)/2;
				temp.y = (lastPoint.y + y)/2;
				temp.velocity = 3;
				addPoint(surfaceCanvas, temp);

				temp = new Candidate(this);
				temp.x = x;
				temp.y = y;
				temp.velocity = 6;
				addPoint(surfaceCanvas, temp);
			} else {//如果有速度
				// To end a Line
				temp = new Candidate(this);
				temp.x = x;
				temp.y = y;
				temp.velocity = lastSpeed;
				addPoint(surfaceCanvas, temp);
				
				temp = new Candidate(this);
				temp.x = x;
				temp.y = y;
				temp.velocity = lastSpeed;
				addPoint(surfaceCanvas, temp);
			}

			if (useTint) {
				pointTinted.clear();
			}

			// Clearing after the final segments ends the stroke; samples still waiting two places
			// behind in drawPoints are dropped.
			recentPoints.clear();
			drawPoints.clear();
			
			// Update bounds, 计算重绘区域
			updateBounds(x, y);
		}
		
		// Right and bottom are extended by the stamp size because each stamp is placed with its
		// top-left near the point.
		Rect rect = new Rect(minX, minY, maxX + brushWidth, maxY + brushHeight);
		
		// 测试用：绘制更新区域
		if (showBounds) {
			// Bounds for Next time
			minX = lastPoint.x;
			minY = lastPoint.y;
			maxX = lastPoint.x;
			maxY = lastPoint.y;
			
			// Draw the painted rectangle
			paint.setColorFilter(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_ATOP));
			paint.setStyle(Paint.Style.STROKE);
			surfaceCanvas.drawRect(rect, paint);
		}
		
		return rect;
	}

	/**
	 * extractAlpha keeps only the shape, so the SRC_ATOP colour filter sets the stroke colour.
	 * HALF first shrinks the bitmap to 90%, then the size scales it to (ordinal+4)/10; e.g. a 100
	 * px image with HALF and ordinal 2 gives 90*6/10 = 54 px.
	 */
	public void setBrush(BrushSize size,int color,int resId,WidthMode widthMode) {
		// 生成笔刷块

		if (brushBitmap != null) {
			brushBitmap.recycle();
		}
		brushBitmap = BitmapFactory.decodeResource(mContext.getResources(),resId).extractAlpha();
		Bitmap scaledBitmap;
		if (widthMode == WidthMode.FULL) {
			scaledBitmap = Bitmap.createScaledBitmap(brushBitmap, brushBitmap.getWidth(), brushBitmap.getHeight(), false);
		} else {
			scaledBitmap = Bitmap.createScaledBitmap(brushBitmap, brushBitmap.getWidth()*9/10, brushBitmap.getHeight()*9/10, false);
		}
		brushBitmap.recycle();
		brushBitmap = scaledBitmap;
		brushWidth = brushBitmap.getWidth() * (size.ordinal() + 4) / 10;
		brushHeight = brushBitmap.getHeight() * (size.ordinal() + 4) / 10;
		// A size whose factor is 1.0 (ordinal 6) keeps the bitmap as it is.
		if (brushWidth != brushBitmap.getWidth()){
			scaledBitmap = Bitmap.createScaledBitmap(brushBitmap, brushWidth, brushHeight, false);//按笔刷大小重新创建bitmap
			brushBitmap.recycle();
			brushBitmap = scaledBitmap;
		}
		brushCenterX = brushBitmap.getWidth();
		brushCenterY = brushBitmap.getHeight();

		// Defaults are tuned by density; HALF lowers falloffWidth to 0.9 so stamps shrink sooner
		// as speed rises. blurRadius ends up 0 in both width modes, so the mask filter is cleared.
		minAlpha = 0.53f;
		blurRadius = 0f;
		falloffWidth = 1.4f;
		sampleSpacing = 3;
		if ( density < 2 ) {
			falloffWidth = 1.2f;
			sampleSpacing = 2;
		}
		switch ( widthMode ) {
		case FULL:
			break;
		case HALF:
			minAlpha = 0.53f;
			blurRadius = 0.0f;
			falloffWidth = 0.9f;
			sampleSpacing = 3;
			if ( density < 2 ) {
				sampleSpacing = 2;
			}
			break;
		}

		paint.setAntiAlias(true);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		paint.setStrokeWidth(size.ordinal() + 1);

		// Blur
		if (blurRadius > 0) {
			BlurMaskFilter mf = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID);
			paint.setMaskFilter(mf);
		} else {
			paint.setMaskFilter(null);
		}
		// 清理笔迹点
		if (useTint) {
			// New lists drop any stroke in progress, and mode and zoom return to NORMAL and
			// identity, so setBrushWithMode must apply its mode after this call.
			pointTinted = new ArrayList<Boolean>();
		}
		recentPoints = new ArrayList<Candidate>();
		drawPoints = new ArrayList<Candidate>();
		
		mode = DrawMode.NORMAL;//复原
		offsetX = 0;
		scaleX = 1.0f;
		offsetY = 0;
		scaleY = 1.0f;
	}

	// zoom: offsetX, scaleX, offsetY, scaleY, 以及可选的笔刷缩放比例
	public void setBrushWithMode(BrushSize brushSize,int color,int resId,WidthMode widthMode,DrawMode drawMode,Object... zoom){
		setBrush(brushSize, color, resId, widthMode);
		mode = drawMode;
		if (drawMode == DrawMode.BLESS) {
			BlurMaskFilter mf = new BlurMaskFilter(1f, BlurMaskFilter.Blur.SOLID);
			paint.setMaskFilter(mf);
			falloffWidth = 1.9f;
			if ( zoom.length > 3 ) {
				offsetX = (Integer)zoom[0];
				scaleX = (Float)zoom[1];
				offsetY = (Integer)zoom[2];
				scaleY = (Float)zoom[3];
			}
			if ( zoom.length > 4 ) {
				Float scale = (Float)zoom[4];
				if ( scale < 1.0f ) {//目前只支持缩小
					Bitmap scaledBitmap =  Bitmap.createScaledBitmap(brushBitmap, (int) (brushBitmap.getWidth() * scale), (int) (brushBitmap.getHeight() * scale), false);
					brushBitmap.recycle();
					brushBitmap = scaledBitmap;
				}
			}
		}
	}
	
	/**
	 * After this the point lists are null, so setBrush must run again before onTouchEvent is
	 * called.
	 */
	public void release() {
		if (brushBitmap != null) {
			brushBitmap.recycle();
		}
		recentPoints = null;
		drawPoints = null;
	}
}
