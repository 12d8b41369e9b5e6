package com.ZENDAVEL.Common.View;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Multi-line text for QVideoSurfaceView's OSD and status text. prepare splits the text on '\n'
 * and keeps the lines that fit in maxHeight; draw paints them from the top y down, each at x
 * (with the Paint's alignment, so x is the right edge for Align.RIGHT).
 */
public class TextRect {
	private final Paint mPaint;
	private final ArrayList<String> mLines = new ArrayList<String>();
	private int mLineHeight = 0;
	private int mAscent = 0;

	public TextRect(Paint paint) {
		mPaint = paint;
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		mAscent = -fm.ascent;
		mLineHeight = fm.descent - fm.ascent;
		if (mLineHeight <= 0)
			mLineHeight = (int) Math.ceil(paint.getTextSize());
		if (mAscent <= 0)
			mAscent = mLineHeight;
	}

	/**
	 * Returns the height the kept lines take. A line wider than maxWidth is cut to fit.
	 */
	public int prepare(String text, int maxWidth, int maxHeight) {
		mLines.clear();
		if (text == null)
			return 0;
		int height = 0;
		for (String line : text.split("\n")) {
			if (line.length() == 0)
				continue;
			if (height + mLineHeight > maxHeight)
				break;
			if (maxWidth > 0 && mPaint.measureText(line) > maxWidth) {
				int n = mPaint.breakText(line, true, maxWidth, null);
				line = line.substring(0, Math.max(n, 0));
			}
			mLines.add(line);
			height += mLineHeight;
		}
		return height;
	}

	public void draw(Canvas canvas, int x, int y) {
		int baseline = y + mAscent;
		for (String line : mLines) {
			canvas.drawText(line, x, baseline, mPaint);
			baseline += mLineHeight;
		}
	}
}
