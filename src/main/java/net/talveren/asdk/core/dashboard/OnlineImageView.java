package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;

import net.talveren.asdk.core.Logger;
import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.executor.BackgroundTask;
import net.talveren.asdk.core.executor.TaskRunner;
import net.talveren.asdk.core.executor.TaskExecutor;

public class OnlineImageView extends LinearLayout {
	private static final String logTag = "OnlineImageView";

	// zoom scale can't exceed this.
	private static final float maxScale = 5.0f;

	private String imageUrl = null;

	private ImageView imageView = null;
	private ProgressBar progressBar = null;
	private ImageView retryView = null;

	private Bitmap bitmap = null;

	// Scale used to fit bitmap into screen. 1.0: full size, 0.5: half, etc.
	private float fitScale = 1.0f;

	// Offset for translating the bitmap into the screen's center.
	private float offsetX = 0.0f, offsetY = 0.0f;

	// Zoom scale. 1.0: fitScale, 1.5: fitScale * 1.5, etc.
	private float scale = 1.0f;

	// Translation needed as a result of panning the pictures.
	private float translateX = 0.0f, translateY = 0.0f;

	// Set when horizontal panning reaches its positive bound, or on reset.
	private boolean atHorizontalLimit = false;

	// Set when horizontal panning reaches its negative bound, or on reset.
	private boolean atVerticalLimit = false;

	// Set while vertical panning stays within its bounds.
	private boolean verticalPanLocked = false;

	private TaskRunner imageLoader = null;

	public OnlineImageView(Context context) {
		super(context);

		init();
	}

	public OnlineImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	private void init() {
		Context context = getContext();

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		retryView = new ImageView(context);
		retryView.setImageResource(ResourceIds.getDrawableId("gree_spinner"));

		retryView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		retryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imageView.setVisibility(View.VISIBLE);
				retryView.setVisibility(View.GONE);
				// Retry starts a fresh download of the last URL; the task's onPreExecute shows the
				// spinner again.
				imageLoader.executeTask(new ImageDownloadTask(), new String[] { imageUrl });
			}
		});
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded here; no pixel memory is allocated. The size is used as the
		// pivot of the retry icon's scale.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(),
				ResourceIds.getDrawableId("gree_spinner"), options);

		retryView.setScaleType(ScaleType.MATRIX);
		Matrix retryMatrix = new Matrix();
		// Shrink the retry icon to 70%, pivoting on the point at its decoded width and height.
		retryMatrix.postScale(0.7f, 0.7f, options.outWidth,
				options.outHeight);

		retryView.setImageMatrix(retryMatrix);

		addView(retryView);
		retryView.setVisibility(GONE);

		progressBar = new ProgressBar(context);
		Drawable d = ResourcesCompat.getDrawable(getContext().getResources(),
				ResourceIds.getDrawableId("gree_spinner"), null);
		progressBar.setIndeterminateDrawable(d);

		progressBar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(progressBar);
		progressBar.setVisibility(GONE);

		imageView = new ImageView(context);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ScaleType.MATRIX);

		addView(imageView);
		imageView.setVisibility(GONE);

		// The view starts with the spinner showing until a URL is set and loaded.
		showSpinner();
		imageView.setImageMatrix(new Matrix());
		imageLoader = TaskExecutor.create(TaskExecutor.THREAD_POOL);
	}

	/**
	 * Applies translation and zoom scale to bitmap view.
	 */
	private void updateMatrix() {
		if (bitmap == null) {
			// We're not done downloading the bitmap from the network yet. Skip.
			return;
		}

		// Reuse the view's current matrix, or a new one if there is none.
		Matrix m = imageView.getImageMatrix();
		if (m == null)
			m = new Matrix();

		// Translate image to center of screen. Then apply panning from user.
		float tx = offsetX + translateX;
		float ty = offsetY + translateY;
		m.setTranslate(tx, ty);

		// Apply zoom scale.
		float s = fitScale * scale;
		// Scaling about the translated bitmap's center, not the origin, keeps the image centered
		// while zooming and panning.
		float centerX = tx + bitmap.getWidth() * 0.5f;
		float centerY = ty + bitmap.getHeight() * 0.5f;
		m.postScale(s, s, centerX, centerY);

		imageView.setImageMatrix(m);
		imageView.invalidate();
	}

	/**
	 * Returns the current zoom scale.
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * Multiplies the zoom scale by the given factor, keeping it between 1.0
	 * (fit to screen) and maxScale.
	 */
	public void zoomBy(float deltaScale) {
		if (bitmap == null) {
			// We're not done downloading the bitmap from the network yet. Skip.
			return;
		}

		// Zoom multiplies the current scale. For example, 3 * 2 = 6 is clamped to maxScale 5, and
		// any result at or below 1.0 snaps back to the fitted view and sets both limit flags.
		scale *= deltaScale;

		if (scale > 1.0f) {
			// Allow panning.
			atHorizontalLimit = false;
			atVerticalLimit = false;

			if (scale > maxScale)
				scale = maxScale;
		} else {
			// Reset zoom scale and panning flags.
			scale = 1.0f;
			atHorizontalLimit = true;
			atVerticalLimit = true;
			verticalPanLocked = false;
		}

		updateMatrix();
	}

	/**
	 * Pan the image.
	 */
	public void panBy(float deltaX, float deltaY) {
		if (bitmap == null) {
			// We're not done downloading the bitmap from the network yet. Skip.
			return;
		}

		// Half the amount by which the zoomed bitmap is wider than the view, which is how far it
		// may pan either way. For example, a 2160 px wide bitmap at fitScale 0.5 and scale 2 is
		// 2160 px on screen; in a 1080 px view that gives diff 540, so translateX stays within
		// -540..540. At diff 0 or below, the image fits and horizontal panning is reset.
		float diff = 0.5f * (bitmap.getWidth() * fitScale * scale - getWidth());
		if (diff > 0.0f) {
			translateX += deltaX;
			if (translateX > diff) {
				translateX = diff;
				atHorizontalLimit = true;
			} else if (translateX < -diff) {
				translateX = -diff;
				atVerticalLimit = true;
			}
		} else {
			translateX = 0.0f;
		}

		// The same bound vertically. verticalPanLocked is set only while translateY lies strictly
		// inside the bound, and cleared when the image fits vertically.
		diff = 0.5f
				* (bitmap.getHeight() * fitScale * scale - getHeight());
		if (diff > 0.0f) {
			translateY += deltaY;
			if (translateY > diff) {
				translateY = diff;
			} else if (translateY < -diff) {
				translateY = -diff;
			} else {
				verticalPanLocked = true;
			}
		} else {
			translateY = 0.0f;
			verticalPanLocked = false;
		}

		updateMatrix();
	}

	public void showError(int stringId) {
		hideSpinner();
		imageView.setVisibility(GONE);
		retryView.setVisibility(VISIBLE);
	}

	public void setImageUrl(String imageUrl) {
		if (imageUrl == null) {
			return;
		}
		// Download again when the URL changes or no bitmap is held; otherwise only refit the
		// bitmap already shown. The URL is stored afterwards because the retry button reloads from
		// it.
		if (this.imageUrl == null || !this.imageUrl.equals(imageUrl)
				|| bitmap == null) {
			imageLoader.executeTask(new ImageDownloadTask(), new String[] { imageUrl });
		} else {
			resetFit();
		}
		this.imageUrl = imageUrl;
	}

	public void clearBitmap() {
		// Detach the drawable first so the view never draws a bitmap after it is recycled.
		imageView.setImageDrawable(null);
		// Release any memory consumed by this view.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Drops the bitmap, zoom and panning and forgets the URL, so the next setImageUrl downloads
	 * again. The view is reused for another photo.
	 */
	public void reset() {
		clearBitmap();
		imageUrl = null;
		scale = 1.0f;
		translateX = 0.0f;
		translateY = 0.0f;
		atHorizontalLimit = true;
		atVerticalLimit = true;
		verticalPanLocked = false;
	}

	/**
	 * Forgets the URL being loaded and leaves the view blank. A download still running is dropped
	 * when it ends.
	 */
	public void cancelLoading() {
		imageUrl = null;
		showBlank();
	}

	/**
	 * Resets the image to the size needed to fit the screen.
	 */
	public void resetFit() {
		if (bitmap == null) {
			// We're not done downloading the bitmap from the network yet. Skip.
			return;
		}

		scale = 1.0f;
		translateX = 0.0f;
		translateY = 0.0f;

		float screenWidth = getWidth();
		float screenHeight = getHeight();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Take the smaller ratio so the whole bitmap fits. For example, in a 1080x1920 view a
		// 2160x1440 bitmap gives scaleX 0.5 and scaleY 1.33, so fitScale is 0.5.
		float scaleX = screenWidth / bitmapWidth;
		float scaleY = screenHeight / bitmapHeight;

		if (scaleX < scaleY)
			fitScale = scaleX;
		else
			fitScale = scaleY;

		// The offset centers the unscaled bitmap. With the numbers above, offsetX is -540 and
		// offsetY is 240. updateMatrix then scales about the bitmap's own center, so the center
		// stays at the view's center (-540 + 1080 = 540).
		offsetX = (screenWidth - bitmapWidth) * 0.5f;
		offsetY = (screenHeight - bitmapHeight) * 0.5f;

		atHorizontalLimit = true;
		atVerticalLimit = true;

		updateMatrix();
	}

	/**
	 * Is vertical image panning locked?
	 */
	public boolean isVerticalPanLocked() {
		return verticalPanLocked;
	}

	public boolean isAtHorizontalLimit() {
		// While no bitmap is loaded, the view reports itself at both limits.
		return bitmap == null || atHorizontalLimit;
	}

	public boolean isAtVerticalLimit() {
		return bitmap == null || atVerticalLimit;
	}

	public boolean isRetryVisible() {
		return retryView.getVisibility() == VISIBLE;
	}

	public void showSpinner() {
		Animation rotate = AnimationUtils.loadAnimation(getContext(),
				ResourceIds.getAnimId("gree_rotate"));
		rotate.setRepeatCount(Animation.INFINITE);
		progressBar.startAnimation(rotate);

		progressBar.setVisibility(VISIBLE);
		imageView.setVisibility(GONE);
		retryView.setVisibility(GONE);
	}

	public void hideSpinner() {
		progressBar.setVisibility(GONE);
		progressBar.clearAnimation();
	}

	public void showBlank() {
		hideSpinner();
		imageView.setVisibility(GONE);
		retryView.setVisibility(GONE);
	}

	public void showImage() {
		hideSpinner();
		imageView.setVisibility(VISIBLE);
		retryView.setVisibility(GONE);
	}

	private class ImageDownloadTask extends BackgroundTask {

		@Override
		protected void onPreExecute() {

			showSpinner();

			// Recycle the previous bitmap before the new download so only one is held at a time.
			clearBitmap();
		}

		protected void onBitmapLoaded(final Bitmap bitmap) {
			if (bitmap == null) {
				showError(ResourceIds.getStringId("gree_image_view_failed_to_download_the_photo"));
			} else {
				// The bitmap is stored before resetFit, because resetFit and updateMatrix return
				// early while it is null.
				OnlineImageView.this.bitmap = bitmap;
				imageView.setImageBitmap(OnlineImageView.this.bitmap);

				showImage();
				// resetFit uses the view's current width and height, so it runs after the image
				// view is made visible.
				resetFit();

			}
		}

		protected Bitmap download(String... params) {
			String url = params[0];
			HttpURLConnection imageconn;
			try {
				URL imageUrl = new URL(url);

				imageconn = (HttpURLConnection) imageUrl.openConnection();
				imageconn.setRequestMethod("GET");
				imageconn.connect();

				if (imageconn.getResponseCode() < 404) {
					InputStream is = imageconn.getInputStream();
					// decodeStream returns null for data it cannot decode, and onBitmapLoaded then
					// shows the retry view.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					return bitmap;
				} else {
					return null;
				}
			} catch (MalformedURLException e) {
				Logger.error(logTag, e);
			} catch (UnknownServiceException e) {
				Logger.error(logTag, e);
			} catch (IOException e) {
				Logger.error(logTag, e);
			}
			// Any failure to connect or read ends in null, which takes the same error path as a
			// failed decode.
			return null;
		}

		@Override
		protected void onPostExecute(Object bitmap) {
			// Cancelled or reset while downloading.
			if (imageUrl == null) {
				if (bitmap != null) {
					((Bitmap) bitmap).recycle();
				}
				return;
			}
			onBitmapLoaded((Bitmap) bitmap);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return download((String[])params);
		}
	}
	
}
