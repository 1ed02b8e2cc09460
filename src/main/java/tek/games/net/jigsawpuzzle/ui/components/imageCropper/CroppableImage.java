package tek.games.net.jigsawpuzzle.ui.components.imageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.util.AppUtils;

/**
 * 
 * Loads and handles an image and provides for simple image operations, such as
 * crop, rotate, resize and save.
 * 
 */
public class CroppableImage {
	private Bitmap bitmap = null;
	private Context context;
	private Drawable drawable = null;
	private Uri imageUri;
	private int scaledWidth;
	private int scaledHeight;
	private int targetWidth;
	private int targetHeight;
	
	/**
	 * Constructor
	 * @param context The app's UI context.
	 * @param imageUri The uri of the image to be cropped.
	 * @param targetWidth The required width (in pixels) of the crop area.
	 * @param targetHeight The required height (in pixels) of the crop area.
	 */
	protected CroppableImage(Context context, Uri imageUri, int targetWidth, int targetHeight) {
		this.context = context;
		this.imageUri = imageUri;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		
		// Loading happens here and failures are not thrown, so callers must check isInvalid()
		// after construction.
		loadBitmap();
	}

	/**
	 * Loads the image, as a bitmap and drawable.
	 */
	private void loadBitmap() {
		try {
			//get sample size and image dimensions
			int[] sizes = AppUtils.getImageSampleInfo(context, imageUri, targetWidth, targetHeight);
			// These use the sample size from before the increase below, so the scaled size does
			// not shrink when the decoded bitmap does.
			scaledWidth = sizes[0] * sizes[1];
			scaledHeight = sizes[0] * sizes[2];
			int newSampleSize = AppUtils.computeSampleSizeForArea(sizes[1], sizes[2],
					targetWidth, targetHeight, 1.8f);
		    //only increase sample size, if a larger one was computed
		    if (newSampleSize > 1) {
		      // Sample sizes multiply. For example, 2 and a new size of 2 decode at 4. A computed
		      // size of 1 or less leaves it unchanged.
		      sizes[0] = sizes[0] * newSampleSize;
		    }

			//scale scaledWidth and scaledHeight up to at least the target size
			float ratio = 0;
			// Worked example: scaled 400x300 with target 600x600 gives ratios 1.5 and 2. The
			// larger ratio wins, giving 800x600, so both sides reach the target.
			if (scaledWidth < targetWidth || scaledHeight < targetHeight) {
				ratio = Math.max((float)targetWidth / (float)scaledWidth,
						(float)targetHeight / (float)scaledHeight);
				scaledWidth = (int) ((float) scaledWidth * ratio);
				scaledHeight = (int) ((float) scaledHeight * ratio);
			}
	
			//load bitmap
	   		bitmap = AppUtils.loadBitmap(context, imageUri, sizes[0], Bitmap.Config.ARGB_8888);
	   		drawable = new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception ex) {
			if(imageUri != null && imageUri.toString() != null)
				AppUtils.logDebug("CropperImage", imageUri.toString());
			AppUtils.getExceptionMessage(ex);
		}
	}

    /**
     * Recycles the bitmap and releases the bitmap and drawable.
     */
    protected void recycleBitmap() {
    	if (bitmap != null) {
    		bitmap.recycle();
    	}
    	// Clearing both makes isInvalid() true and leaves no drawable holding the recycled bitmap.
    	drawable = null;
    	bitmap = null;
    }

	/**
	 * Flips image horizontally.
	 */
	protected void flipHorizontal() {
   		bitmap = AppUtils.flipBitmap(bitmap, true);
        // The drawable is rebuilt so getDrawable() returns the flipped bitmap.
        drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Flips image vertically.
	 */
	protected void flipVertical() {
   		bitmap = AppUtils.flipBitmap(bitmap, false);
        drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Gets the current image as a drawable.
	 */
	protected Drawable getDrawable() {
		return drawable;
	}
	
	/**
	 * Gets the height of the scaled image.
	 */
	protected int getScaledHeight() {
		return scaledHeight;
	}

	/**
	 * Gets the width of the scaled image.
	 */
	protected int getScaledWidth() {
		return scaledWidth;
	}

	/**
	 * Gets the requested target height of the image.
	 */
	protected int getTargetHeight() {
		return targetHeight;
	}

	/**
	 * Gets the requested target width of the image.
	 */
	protected int getTargetWidth() {
		return targetWidth;
	}

	/**
	 * Determines if bitmap and drawable are invalid.
	 */
	protected boolean isInvalid() {
		boolean errorFound = false;
		if (bitmap == null) errorFound = true;
   		else if (drawable == null) errorFound = true;
   		else if (bitmap.isRecycled()) errorFound = true;
   		
   		return errorFound;
	}

	/**
	 * Rotates image 90 degrees left.
	 */
	protected void rotateLeft() {
		int swap = scaledWidth;
		scaledWidth = scaledHeight;
		scaledHeight = swap;
		bitmap = AppUtils.rotateBitmap(bitmap, -90);
		
		//scale scaledWidth and scaledHeight up to at least the target size
		float ratio = 0;
		// When the rotated bitmap is smaller than the target, the swapped values above are
		// replaced with values computed from the bitmap size.
		if (bitmap.getWidth() < targetWidth || bitmap.getHeight() < targetHeight) {
			ratio = Math.max((float)targetWidth / (float)bitmap.getWidth(),
					(float)targetHeight / (float)bitmap.getHeight());
			scaledWidth = (int) ((float) bitmap.getWidth() * ratio);
			scaledHeight = (int) ((float) bitmap.getHeight() * ratio);
		}
   		
        drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Rotates image 90 degrees right.
	 */
	protected void rotateRight() {
		int swap = scaledWidth;
		scaledWidth = scaledHeight;
		scaledHeight = swap;
		bitmap = AppUtils.rotateBitmap(bitmap, 90);

		//scale scaledWidth and scaledHeight up to at least the target size
		float ratio = 0;
		if (bitmap.getWidth() < targetWidth || bitmap.getHeight() < targetHeight) {
			ratio = Math.max((float)targetWidth / (float)bitmap.getWidth(),
					(float)targetHeight / (float)bitmap.getHeight());
			scaledWidth = (int) ((float) bitmap.getWidth() * ratio);
			scaledHeight = (int) ((float) bitmap.getHeight() * ratio);
		}
		
        drawable = new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Crops and saves the image.	  
	 * @param croppedRegion
	 *            - the region of the scaled image that was cropped
	 * @param savePath
	 *            - the path to save the image to
	 * @param saveHeight
	 *            - the height of the saved image in pixels
	 * @param maxSizeKb
	 *            - about how many kilobytes the saved image may take
	 * @return true if successful, false otherwise
	 */
	protected boolean cropAndSave(Rect croppedRegion, String savePath, int saveHeight, int maxSizeKb) {
		boolean success = false;
	
	   try {
			//scale save height, if necessary, to maintain aspect ratio
			float ratio = (float)targetWidth / (float)targetHeight;
			// Width follows the target aspect ratio. Target 300x200 with saveHeight 400 gives 600.
			// With saveHeight 100 the result is 150, which is below 300, so it falls back to the
			// 300x200 target.
			int scaledSaveWidth = Math.round(saveHeight * ratio);
			if (targetWidth > scaledSaveWidth) {
				scaledSaveWidth = targetWidth;
				saveHeight = targetHeight;
			}

			//convert the cropped region into the current image dimensions
			Rect cropRectRegion = new Rect(croppedRegion);
			// croppedRegion is in scaled-image coordinates. Example: scaledWidth 1000, bitmap
			// width 500, left 200 gives 20%, then 100 px. When the scaled size is not larger, the
			// region is used as is.
			if (scaledWidth > bitmap.getWidth() || scaledHeight > bitmap.getHeight()) {
				//cropped region size doesn't match image size
				//convert cropped region to image percentage
				RectF cropRectPercent = new RectF();
				cropRectPercent.set((float)((float)croppedRegion.left * 100f / (float)scaledWidth),
						(float)((float)croppedRegion.top * 100f / (float)scaledHeight),
						(float)((float)croppedRegion.right * 100f / (float)scaledWidth),
						(float)((float)croppedRegion.bottom * 100f / (float)scaledHeight));

				//convert percent to actual pixels
				cropRectRegion.set((int)(cropRectPercent.left * bitmap.getWidth() / 100f),
						(int)(cropRectPercent.top * bitmap.getHeight() / 100f),
						(int)(cropRectPercent.right * bitmap.getWidth() / 100f),
						(int)(cropRectPercent.bottom * bitmap.getHeight() / 100f));
			}

			//the bitmap.crop below requires width and height > 0
			int width = cropRectRegion.width();
			int height = cropRectRegion.height();
			
			//crop to selection, if any
			bitmap = Bitmap.createBitmap(bitmap, cropRectRegion.left, cropRectRegion.top, width, height);
			// Resizing happens only when the bitmap is more than about 1.18 times the save size.
			// For a save width of 600, a bitmap width of 706 or more triggers it.
			if (bitmap.getWidth() * 0.85f > scaledSaveWidth || bitmap.getHeight() * 0.85f > saveHeight) {
				bitmap = AppUtils.resizeBitmap(bitmap, scaledSaveWidth, saveHeight);
			}
	        // The bitmap and drawable stay cropped even if the save below fails.
	        drawable = new BitmapDrawable(context.getResources(), bitmap);

			//update scaledWidth and scaledHeight, scaling up to at least the target size
	        scaledWidth = bitmap.getWidth();
	        scaledHeight = bitmap.getHeight();
			if (scaledWidth < targetWidth || scaledHeight < targetHeight) {
				ratio = Math.max((float)targetWidth / (float)scaledWidth,
						(float)targetHeight / (float)scaledHeight);
				scaledWidth = (int) ((float) scaledWidth * ratio);
				scaledHeight = (int) ((float) scaledHeight * ratio);
			}
			
            //save file
            success = AppUtils.saveBitmapAsJpeg(bitmap, savePath, maxSizeKb);
        } catch (Exception ex) {
        	AppUtils.getExceptionMessage(ex);
		}

		// False on any exception or when saving fails.
		return success;
	}

}
