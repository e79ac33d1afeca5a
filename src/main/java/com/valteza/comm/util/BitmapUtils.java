package com.valteza.comm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

public class BitmapUtils {

	/**
	 * The largest centred circle of the bitmap, transparent around it.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		float dx = (bitmap.getWidth() - size) / 2f;
		float dy = (bitmap.getHeight() - size) / 2f;
		android.graphics.Matrix matrix = new android.graphics.Matrix();
		matrix.setTranslate(-dx, -dy);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	/**
	 * The bitmap inside a transparent margin of left, top, right and bottom pixels.
	 */
	public static Bitmap addPadding(Bitmap bitmap, int[] padding) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + padding[0] + padding[2],
				bitmap.getHeight() + padding[1] + padding[3], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, padding[0], padding[1], null);
		return output;
	}

	/**
	 * The bitmap with the frame drawn over it, stretched to the bitmap's size.
	 */
	public static Bitmap createBitmap(Bitmap bitmap, Bitmap frame) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, 0, 0, null);
		if (frame != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, output.getWidth(), output.getHeight()), null);
		}
		return output;
	}
}
