package net.talveren.asdk.core.ui.AvatarView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.asdk.R;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.ImageCallback;
import net.talveren.asdk.core.cache.FileCache;
import net.talveren.asdk.core.cache.StreamCache;
import net.talveren.asdk.core.Logger;

public class AvatarView extends ImageView {
	private static final String CLASS = "AvatarView.java";
	private int resId;
	private Bitmap bitmap;
	private int width;
	private int height;
	private GifDecoder decoder;
	private int index;
	private long time;
	public int imageType = IMAGE_TYPE_UNKNOWN;
	// Written last by the decoding thread, so the UI thread that reads it sees that thread's decoder.
	public volatile int decodeStatus = DECODE_STATUS_UNDECODE;
	private boolean playFlag = false;
	private String filePath;
	StreamCache IOCache = new StreamCache();
	FileCache fileCache;
	// All views share one pool of five threads for fetching GIFs.
	static final ExecutorService executorService = Executors.newFixedThreadPool(5);
	public static final int IMAGE_TYPE_UNKNOWN = 0;
	public static final int IMAGE_TYPE_STATIC = 1;
	public static final int IMAGE_TYPE_DYNAMIC = 2;
	public static final int DECODE_STATUS_UNDECODE = 0;
	public static final int DECODE_STATUS_DECODING = 1;
	public static final int DECODE_STATUS_DECODED = 2;

	public AvatarView(Context context) {
		super(context);
		fileCache=new FileCache(context);
	}

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fileCache=new FileCache(context);
	}

	public static class AvatarGif {
		public String url;
		public int height;
		public int width;
		public AvatarGif(String url,int height,int width){
			this.url=url;
			this.height=height;
			this.width=width;
		}
	}

	public void loadAvatar(final GreeUser user, final int size) {
		// Only URLs ending in ".gif" go through the animated path; any other avatar uses the plain
		// thumbnail callback.
		if (!user.createAvatarGif(size).url.endsWith(".gif")) {
			user.loadThumbnail(size, new ImageCallback() {
				@Override
				public void onFailure(final int errorCode,
						final Map<String, List<String>> headers,
						final String errorMsg) {
					AvatarView.this.setImageResource(R.drawable.default_avatar);
				}

				@Override
				public void onSuccess(final Bitmap image) {
					AvatarView.this.setImageBitmap(image);
				}
			});
		} else{
			setGif(user.createAvatarGif(size)) ;
		}
	}

	public void setGif(final int resId) {
		setGif(resId, BitmapFactory.decodeResource(getResources(),
				resId));
	}

	private void setGif(final int resId, Bitmap bitmap) {
		this.filePath=null;
		this.resId = resId;
		this.imageType = IMAGE_TYPE_UNKNOWN;
		this.decodeStatus = DECODE_STATUS_UNDECODE;
		this.playFlag = false;
		this.bitmap = bitmap;
		// Throws if the resource or file cannot be decoded to a bitmap, since the result is used
		// without a null check.
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
		this.setLayoutParams(new LinearLayout.LayoutParams(this.width,
				this.height));
	}
	/**
	 * Loads a GIF from a local file path; the view is sized to its first decoded frame. A GIF at a
	 * URL goes through loadAvatar, which knows its size before the download.
	 */
	public void setGif(String path) {
		setGif(path,BitmapFactory.decodeFile(path));
	}
	private void setGif(String path,Bitmap bitmap) {
		this.resId=0;
		this.filePath=path;
		this.imageType = IMAGE_TYPE_UNKNOWN;
		this.decodeStatus = DECODE_STATUS_UNDECODE;
		this.playFlag = false;
		this.bitmap = bitmap;
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
		this.setLayoutParams(new LinearLayout.LayoutParams(this.width,
				this.height));
	}
	private void setGif(AvatarGif gif) {
		this.resId=0;
		this.filePath=gif.url;
		this.imageType = IMAGE_TYPE_UNKNOWN;
		this.decodeStatus = DECODE_STATUS_UNDECODE;
		this.playFlag = false;
		this.width = gif.width;
		this.height = gif.height;
		Bitmap b = BitmapFactory.decodeStream(IOCache.get(gif.url));
		if(b!=null){
			this.bitmap=b;
		}else{
			// Placeholder of the requested size shown until PhotosLoader fetches the GIF and
			// decodes it.
			this.bitmap=Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565);
			this.bitmap.eraseColor(0);  
			executorService.submit(new PhotosLoader(gif.url));  
		}
		this.setLayoutParams(new LinearLayout.LayoutParams(this.width,
				this.height));
	}

	private InputStream getInputStream() {
		InputStream is = null;		
		if (this.filePath != null) {
			try {
				// only checks whether the path is a URL; local paths fall through to the file
				new URL(this.filePath);
				is = IOCache.get(this.filePath);
				if(is==null){
					executorService.submit(new PhotosLoader(this.filePath)); 
					return null;
				}
			} catch (MalformedURLException e) {
				try {
					is = new FileInputStream(this.filePath);
				} catch (FileNotFoundException e1) {
				}
			}
		}
		if (is == null && this.resId > 0) {
			is = getContext().getResources().openRawResource(this.resId);
		}
		return is;
	}
	
	/**
	 * Returns the file from fileCache when present, else downloads it into that file and reopens
	 * it. Returns null on any failure, clearing IOCache first if memory ran out.
	 */
	private InputStream getInputStream(String path) {
		InputStream is = null;
		File f=fileCache.getFile(path);
		try {
			is = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			Logger.error(CLASS,e1.getLocalizedMessage());
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
			    // Connect and read each give up after 30 seconds.
			    conn.setConnectTimeout(30000);
			    conn.setReadTimeout(30000);
			    conn.setInstanceFollowRedirects(true);
			    is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				IOUtil.CopyStream(is, os);
				os.close();
				is.close();
				// the network stream is used up by the copy, so read back the cached file
				is = new FileInputStream(f);
			}  catch (Throwable e2) {
				Logger.error(CLASS,e2.getLocalizedMessage());
				if (e2 instanceof OutOfMemoryError)
					IOCache.clear();
				is = null;
				// A download cut off midway leaves no partial file to be served later.
				f.delete();
			}	
		}

		return is;
	}

	public void pause() {
		this.playFlag = false;
		invalidate();
	}

	public void play() {
		this.time = System.currentTimeMillis();
		this.playFlag = true;
		invalidate();
	}

	public void stop() {
		this.playFlag = false;
		// Unlike pause, stop returns to the first frame.
		this.index = 0;
		invalidate();
	}

	public void nextFrame() {
		if (this.decodeStatus == DECODE_STATUS_DECODED) {
			incrementFrameIndex();
			invalidate();
		}
	}

	public void prevFrame() {
		if (this.decodeStatus == DECODE_STATUS_DECODED) {
			decrementFrameIndex();
			invalidate();
		}
	}

	/**
	 * Stops first so the frame index is reset to 0, then play() restarts timing from now under the
	 * new delay.
	 */
	public void setDelay(final int delay) {
		stop();
		if (this.decoder != null) {
			this.decoder.setDelay(delay);
		}
		play();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (this.bitmap != null) {
			switch (this.decodeStatus) {
			case DECODE_STATUS_UNDECODE:
				canvas.drawBitmap(this.bitmap, 0, 0, null);
				// Decoding starts lazily on the first draw after play(); without play the first
				// bitmap is only shown.
				if (this.playFlag) {
					decode();
				} else {
					return;
				}
				break;
			case DECODE_STATUS_DECODING:
				canvas.drawBitmap(this.bitmap, 0, 0, null);
				break;
			case DECODE_STATUS_DECODED:
					switch (this.imageType) {
					case IMAGE_TYPE_STATIC:
						canvas.drawBitmap(this.bitmap, 0, 0, null);
						return;
					case IMAGE_TYPE_DYNAMIC:
						if (!this.playFlag) {
							Bitmap bitmap = this.decoder.getFrame(this.index);
							canvas.drawBitmap(bitmap, 0, 0, null);
							return;
						} else {
							final long now = System.currentTimeMillis();
							// Advances at most one frame per draw and moves time forward by the
							// frame delay rather than to now, so frames keep their spacing. With a
							// 100 ms delay and time at 1000, a draw at 1150 shows frame 1 and sets
							// time to 1100.
							if (time
									+ this.decoder.getDelay(this.index) < now) {
								time += this.decoder.getDelay(this.index);
								incrementFrameIndex();
							}
							Bitmap bitmap = this.decoder.getFrame(this.index);
							if (bitmap != null) {
								canvas.drawBitmap(bitmap, 0, 0, null);
							}
						}
						break;
					default:
						canvas.drawBitmap(this.bitmap, 0, 0, null);
						return;
					}
				break;
			default:
				return;
			}
			// Reached only while decoding or playing, so drawing repeats until decoding ends or
			// playback stops.
			invalidate();
		}
	}

	public void release() {
		// Dropping the decoder does not change decodeStatus; decode() calls this before starting a
		// new read.
		this.decoder = null;
	}

	private void decode() {
		release();
		this.index = 0;
		this.decodeStatus = DECODE_STATUS_DECODING;
		new Thread() {
			@Override
			public void run() {
				// Read into a decoder of this thread's own, and handed to the view only once read,
				// so a decode started meanwhile never sees it half read.
				GifDecoder decoder = new GifDecoder();
				// The stream may be null here, either when the URL is not cached yet (a
				// PhotosLoader is queued and calls decode again once downloaded) or when neither
				// file nor resource opens.
				decoder.read(getInputStream());
				// A zero width or height from the decoder means no GIF frames were read, so the
				// image is drawn as the single static bitmap instead.
				if (decoder.width != 0
						&& decoder.height != 0) {
					AvatarView.this.imageType = IMAGE_TYPE_DYNAMIC;
				} else {
					AvatarView.this.imageType = IMAGE_TYPE_STATIC;
				}
				AvatarView.this.decoder = decoder;
				AvatarView.this.postInvalidate();
				AvatarView.this.time = System.currentTimeMillis();
				// The status is set last, after time, so onDraw never sees DECODED with a stale
				// start time; postInvalidate runs before it, and the next draw picks up the new
				// status.
				AvatarView.this.decodeStatus = DECODE_STATUS_DECODED;
			}
		}.start();
	}

	/**
	 * Wraps to frame 0 after the last frame, so next and play loop.
	 */
	private void incrementFrameIndex() {
		this.index++;
		if (this.index >= this.decoder.getFrameCount()) {
			this.index = 0;
		}
	}

	private void decrementFrameIndex() {
		this.index--;
		if (this.index < 0) {
			// Wraps from the first frame back to the last one.
			this.index = this.decoder.getFrameCount() - 1;
		}
	}
	
	public void clearCache() {
		IOCache.clear();
		fileCache.clear();
	}
	class PhotosLoader implements Runnable {  
		  String url;  
		  PhotosLoader(String url){  
		   this.url=url;  
		  }  
		  @Override  
		  public void run() {  
			  // A failed download ends here: decoding again would queue another loader, and so on
			  // without end.
			  InputStream is=getInputStream(url);
			  if (is == null) {
				  return;
			  }
			  IOCache.put(url, is);
			  // Redecodes on the UI thread, so the decoder is never dropped while a frame is drawn.
			  post(new Runnable() {
				  @Override
				  public void run() {
					  decode();
					  invalidate();
				  }
			  });
		  }  
	 }  
}
