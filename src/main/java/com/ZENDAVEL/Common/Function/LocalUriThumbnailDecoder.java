/*
 * Image decoder for the image loader that falls back to video thumbnails when normal decoding
 * gives no bitmap. decode tries four sources in order and stops at the first bitmap: the base
 * decoder, a MediaStore thumbnail found by file path, a thumbnail built from the file, and an
 * embedded picture read by MediaMetadataRetriever. The MediaStore and retriever steps use the
 * Context passed to the two-argument constructor. bitmapOverlay separately draws one bitmap over
 * another and scales the result to the requested target size.
 */
package com.ZENDAVEL.Common.Function;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class LocalUriThumbnailDecoder extends BaseImageDecoder {

	/**
	 * Null when the one-argument constructor is used; the MediaStore lookup then fails into its
	 * catch and the next fallback runs.
	 */
	private Context context;
	
	public LocalUriThumbnailDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}
	
	public LocalUriThumbnailDecoder(boolean loggingEnabled, Context context) {
		this(loggingEnabled);
		this.context = context;
	}

	@SuppressLint("NewApi")
	@Override
	public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
		Bitmap bitmap = null;
		
		try {
			// Failures are logged and turned into null so the fallbacks run; the timeout catch
			// must come before the IOException catch because SocketTimeoutException is a subclass
			// of it.
			bitmap = super.decode(decodingInfo);
		} catch(SocketTimeoutException socketTimeoutException) {
			DebugLog.log(socketTimeoutException);
			bitmap = null;
		} catch(IOException ioException) {
			DebugLog.log(ioException);
			bitmap = null;
		}
		
		// Fall back to video thumbnails when the image itself can't be decoded
		String videoPath = decodingInfo.getImageUri().replace("file://", "");
		if(bitmap == null)
		{
			try {
				Cursor cursor = context.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
						new String[] { MediaStore.Video.Media._ID }, 
						MediaStore.Video.Media.DATA + "=? ", 
						new String[] { videoPath }, null);

				int _id = -1;
				
				if(cursor != null) {
					if(cursor.moveToFirst())
						_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					cursor.close();
				}
	
				// An ID of -1 means no indexed video matched, so the system thumbnail lookup is
				// skipped.
				if(_id > -1)
					bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), _id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			} catch(Exception e) {
				DebugLog.log(e);
				bitmap = null;
			}
		}
		
		if(bitmap == null) {
			try {
				// Builds a thumbnail directly from the file when MediaStore has none.
				bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
			} catch(Exception e) {
				DebugLog.log(e);
				bitmap = null;
			}
		}
		
		// Created even when it is not needed, so the release below runs on every path.
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		if(bitmap == null) {
			try {
				File videoFile = new File(videoPath);
				Uri videoUri = Uri.fromFile(videoFile);
				mmr.setDataSource(context, videoUri);
				// Embedded artwork is the last fallback; when there is none, the result stays
				// null.
				byte[] rawArt = mmr.getEmbeddedPicture();
				if(rawArt != null)
					bitmap = BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length, bfo);
			} catch(IllegalArgumentException illegalArgumentException) {
				DebugLog.log(illegalArgumentException);
				bitmap = null;
			} catch(Exception e) {
				DebugLog.log(e);
				bitmap = null;
			}
		}
		try {
			mmr.release();
		} catch(Exception e) {
			DebugLog.log(e);
		}

		return bitmap;
	}
	
	public static Bitmap bitmapOverlay(Bitmap bottomBitmap, Bitmap overlayBitmap, ImageDecodingInfo decodingInfo)
	{
		Bitmap bitmap = null;
		try {
			// The overlay is stretched to the bottom bitmap's size and drawn over it, then the
			// composite is scaled to the target size. Any exception, including one from a null
			// input, returns null.
			Bitmap bmOverlay = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), bottomBitmap.getConfig());
			Bitmap bmTop = Bitmap.createScaledBitmap(overlayBitmap, bottomBitmap.getWidth(), bottomBitmap.getHeight(), false);
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bottomBitmap, 0, 0, null);
			canvas.drawBitmap(bmTop, 0, 0, null);
			// createScaledBitmap can return its input when no scaling is needed, so only a new
			// copy is recycled.
			if (bmTop != overlayBitmap) {
				bmTop.recycle();
			}
			bitmap = Bitmap.createScaledBitmap(bmOverlay, decodingInfo.getTargetSize().getWidth(), decodingInfo.getTargetSize().getHeight(), false);
		} catch (Exception e) {
			DebugLog.log(e);
			bitmap = null;
		}
		
		return bitmap;
	}
}
