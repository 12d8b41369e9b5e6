/*
 * Decodes a local URI to a bitmap, and when the normal decode returns null or throws an I/O error,
 * tries in turn the media store's video thumbnail for the path, a thumbnail built straight from
 * the file, and a picture embedded in the file. Each stage runs only while the bitmap is still
 * null, and each stage's failure is logged and becomes null so the next one is tried.
 */
package com.lanmetro.base.ui.widget.imageprocess;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore.Video;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class QBU_LocalUriThumbnailDecoder extends BaseImageDecoder {

	/**
	 * Application context used by the media store, thumbnail and embedded-picture stages; only the
	 * two-argument constructor sets it.
	 */
	private Context context;

	public QBU_LocalUriThumbnailDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}

	public QBU_LocalUriThumbnailDecoder(boolean loggingEnabled, Context context) {
		this(loggingEnabled);
		this.context = context.getApplicationContext();
	}

	@Override
	public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
		Bitmap bitmap = null;
		try {
			bitmap = super.decode(decodingInfo);
		} catch (SocketTimeoutException e) {
			DebugLog.log(e);
			bitmap = null;
		} catch (IOException e) {
			DebugLog.log(e);
			bitmap = null;
		}
		String path = decodingInfo.getImageUri().replace("file://", "");
		// Stays -1 when no media store row matches the path, which skips the media store thumbnail
		// lookup.
		int videoId = -1;
		// Fall back to the media store's video thumbnail
		if (bitmap == null) {
			Cursor cursor = null;
			try {
				// Finds the video whose stored _data path equals this path; only the first
				// matching row is used.
				cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { path }, null);
				if (cursor != null && cursor.moveToFirst()) {
					videoId = cursor.getInt(cursor.getColumnIndex("_id"));
				}

				if (videoId > -1) {
					bitmap = Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, Video.Thumbnails.MICRO_KIND, null);
				}
			} catch (Exception e) {
				DebugLog.log(e);
				bitmap = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		if (bitmap == null) {
			try {
				bitmap = ThumbnailUtils.createVideoThumbnail(path, Video.Thumbnails.MICRO_KIND);
			} catch (Exception e) {
				DebugLog.log(e);
				bitmap = null;
			}
		}
		// Last resort: picture embedded in the media file
		if (bitmap == null) {
			try {
				Uri uri = Uri.fromFile(new File(path));
				byte[] data = null;
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				try {
					BitmapFactory.Options bfo = new BitmapFactory.Options();
					mmr.setDataSource(this.context, uri);
					data = mmr.getEmbeddedPicture();
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
					}
				} finally {
					// Released in finally so the retriever is freed even when setDataSource or
					// getEmbeddedPicture throws.
					mmr.release();
				}
			} catch (IllegalArgumentException e) {
				DebugLog.log(e);
				bitmap = null;
			} catch (Exception e) {
				DebugLog.log(e);
				bitmap = null;
			}
		}

		return bitmap;
	}

	/**
	 * Draws bmp1, then bmp2 stretched to bmp1's size on top, then scales the result to the decode
	 * target size; returns null if any step throws.
	 */
	public static Bitmap bitmapOverlay(Bitmap bmp1, Bitmap bmp2, ImageDecodingInfo decodingInfo) {
		Bitmap bmOverlay;
		try {
			bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
			
			Bitmap tmpBitmap = Bitmap.createScaledBitmap(bmp2, bmp1.getWidth(), bmp1.getHeight(), false);
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, 0, 0, null);
			canvas.drawBitmap(tmpBitmap, 0, 0, null);
			// createScaledBitmap can hand back its input when the size already matches, so only a
			// separate copy is recycled.
			if (tmpBitmap != bmp2) {
				tmpBitmap.recycle();
			}
			return Bitmap.createScaledBitmap(bmOverlay, decodingInfo.getTargetSize().getWidth(), decodingInfo.getTargetSize().getHeight(), false);
		} catch(Exception e){
			DebugLog.log(e);
			bmOverlay = null;
		}
		return bmOverlay;
	}
}
