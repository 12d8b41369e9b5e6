package com.ZENDAVEL.Common.Function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.ZENDAVEL.NVR.VMobile.DataService.QNNVRDataService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for loading, saving, scaling and overlaying bitmaps.
 */
public class BmpFunc {
	/**
	 *load bitmap from image resource
	 */
	public static Bitmap loadPictureResource(Context context, int picID) {
		// Stays null when decoding runs out of memory, so callers must handle a null bitmap.
		Bitmap pic = null;
		InputStream inStream = context.getResources().openRawResource(picID);
		if (inStream != null) {
			try{
				pic = BitmapFactory.decodeStream(inStream);
			}catch (OutOfMemoryError ee){
				ee.printStackTrace();
			}finally{
				try{
					inStream.close();
				}catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		return pic;
	}
	
	/**
	 * Save BMP to the Vmobile folder under DCIM
	 * @param strName fileName of PNG or JPG
	 * @param image Save image(Accept PNG or JPG)
	 * @param isPNG PNG(true) or JPG(false)
	 * @param nQuality Image quality (1 to 100)
	 * @param saveToSDCard Save to SD card (fails if no SD card is present)
	 * @return true if the image was written
	 */
	public static boolean savePicture(Activity activity, String strName, Bitmap image, boolean isPNG, int nQuality,boolean saveToSDCard)
	{
		boolean bSaveStatus = false;
		// Quality must be 1 to 100 even for PNG, where compress ignores it. With saveToSDCard
		// false the mount check is skipped, but the file still goes under the DCIM path.
		if(activity == null || strName==null || strName.length()<=0 || image==null || nQuality<=0 || nQuality>100 || (saveToSDCard && !CommFunc.isSDCardPresent()))
		{
			return bSaveStatus;	//Check data
		}
		
		String strPath = CommFunc.getDCIMPath();
		strPath += "/Vmobile";
		
		// A failed mkdirs is ignored here. The FileOutputStream below then throws
		// FileNotFoundException and the method returns false.
		try {
			File file = new File(strPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {}
		
		FileOutputStream imageOutput = null;
		try {
			// An existing file with the same name is overwritten.
			imageOutput = new FileOutputStream(strPath+"/"+strName);
			if(imageOutput != null)
			{
				boolean bCompressed = image.compress(isPNG?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG, nQuality, imageOutput);
				imageOutput.flush();
				imageOutput.close();
				if(!bCompressed)
					return bSaveStatus;
				bSaveStatus = true;

				// Sent only after close, so the media scanner indexes the finished file and it
				// appears in galleries.
				Intent i = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
				Uri uri = Uri.parse("file://" + strPath + "/" + strName);
				i.setData(uri);
				QNNVRDataService.sharedInstance().getContext().sendBroadcast(i);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (imageOutput != null) {
				try {
					imageOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bSaveStatus;
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight)
	{
		if(bitmap==null || newWidth<=0 || newHeight<=0)
			return null;
		
		return resizeBitmap(bitmap, 0,0,bitmap.getWidth(),bitmap.getHeight(), newWidth,newHeight);

	}
	
	/**
	 * Resize bitmap image
	 * @param bitmap The source image
	 * @param x The x coordinate of the first pixel in source
	 * @param y The y coordinate of the first pixel in source
	 * @param width The number of pixels in each row
	 * @param height The number of rows
	 * @param newWidth The width of Salable Bitmap
	 * @param newHeight The height of Salable Bitmap
	 * @return scaled bitmap image
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int x, int y, int width, int height, int newWidth, int newHeight){
		Bitmap resizedBitmap = null;
		if(bitmap == null || x<0 || y<0 || width<=0 || height<=0 || newWidth<=0 || newHeight<=0){
			return resizedBitmap;
		}
		
		Matrix matrix = new Matrix();

		// Clip the source rectangle to the bitmap. Example: a 100-pixel-wide bitmap with x=80 and
		// width=50 keeps width 20.
		if (bitmap.getWidth() < width + x){
			width = bitmap.getWidth()-x;
		}

		if (bitmap.getHeight() < height + y){
			height = bitmap.getHeight() - y;
		}

        // Scales come from the clipped size, so the result is still newWidth by newHeight. In the
        // example above, newWidth=40 gives a scale of 2.0.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        matrix.postScale(scaleWidth, scaleHeight);

		resizedBitmap = Bitmap.createBitmap(bitmap, x,y, width , height, matrix, true);

		return resizedBitmap;
	}
	
	public static Bitmap mergeBitmap(Bitmap bm1, Bitmap bm2){
		
		if(bm1 != null && bm2 != null){
			int w1 = bm1.getWidth();
			int h1 = bm1.getHeight();
			int w2 = bm2.getWidth();
			int h2 = bm2.getHeight();
		
			// The canvas fits the larger of each dimension and both images are centred. Example:
			// 100x50 and 60x80 give a 100x80 canvas with bm1 at (0,15) and bm2 at (20,0). Odd
			// differences round down.
			int w = Math.max(w1, w2);
			int h = Math.max(h1, h2);
		
			try{
				Bitmap mutableBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			
				Paint paint = new Paint();
				// bm2 is drawn on top at alpha 200 of 255, letting bm1 show through.
				paint.setAlpha(200);
			
				Canvas canvas = new Canvas(mutableBitmap);
				canvas.drawBitmap(bm1, (w - w1)/2, (h - h1)/2, null);
				canvas.drawBitmap(bm2, (w - w2)/2, (h - h2)/2, paint);
				
				return mutableBitmap;
			}catch(Exception e){
				return null;
			}
		}else
			return null;
		
	}
}
