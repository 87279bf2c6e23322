/*
 * Shows a live camera preview on a SurfaceView and feeds frames and photos to a QR code finder.
 * surfaceChanged opens the camera and sets its preview display, callback, orientation and preview
 * size, then sets previewing so that startPreview acts. Each preview frame is converted from NV21
 * to ARGB and rotated to match the screen. It is then passed to the host LauncherActivity's first
 * page as a MenuPanel, and a recognized code stops the camera. A touch starts autofocus, guarded
 * by the focusing flag, and surfaceDestroyed releases the camera.
 */
package net.talveren.android.pf.greeapp1a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, 
	PreviewCallback, AutoFocusCallback, PictureCallback {
	
    /**
     * Null before surfaceChanged and after stopCamera; startAutoFocus checks for this.
     */
    private Camera camera = null;
    /**
     * Set only after surfaceChanged has configured the camera; startPreview does nothing until
     * then.
     */
    public boolean previewing = false;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270); the preview and captured images are turned
     * by (displayAngle + 90) % 360.
     */
    public int displayAngle;
	private SurfaceHolder holder;
	/**
	 * True while an autofocus request is outstanding, so further touches don't start another;
	 * cleared in onAutoFocus or when autoFocus throws.
	 */
	public boolean focusing = false;
    
    public CameraView(Context context) {
		super(context);
	    holder = getHolder();
	    holder.addCallback(this);
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
    
	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    holder = getHolder();
	    holder.addCallback(this);
	    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
    
    /**
     * Among sizes within 0.05 of the target width/height ratio, picks the one whose height is
     * closest to the requested height; if none match the ratio, picks the closest height overall.
     * For 800x480 (ratio 1.667), 640x384 matches, while 640x480 (1.333) is skipped.
     */
    private Size findBestPreviewSize(List<Size> sizes, int width, int height) {
        final double ASPECT_TOLERANCE = 0.05;
        double targetRatio = (double) width / height;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        double minWidthDiff = Double.MAX_VALUE;

        int targetHeight = height;

        // Try to find an size match aspect ratio and size
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minWidthDiff) {
                optimalSize = size;
                minWidthDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
    
    private void saveBytes(byte[] buffer, String filename) throws IOException {
        FileOutputStream out = null;
        try {
                out = new FileOutputStream(filename);
                out.write(buffer);
                out.close();
        } catch (Exception e) {
                if (out != null) out.close();
                throw e;
        }
    }
    
    /**
     * Converts an NV21 frame to packed ARGB in integer fixed point. rgb needs width*height entries
     * and yuv at least width*height*3/2 bytes. For Y=235 and U=V=128, u=v=0 and
     * y1192=(235-16)*1192=261048, so each channel is 261048>>10=254 and the pixel is 0xFFFEFEFE.
     */
    public static final void yuv420ToArgb(int[] rgb, byte[] yuv, int width, int height) {
		final int frameSize = width * height;
		int y1192, r, g, b, uvp, u, v;
		int yp = 0;
		
		// uvp points at the first element of u or v.
		// (NV21: Y0 Y1 Y2 Y3 .. V0 U0 V1 U1 ..)

		for (int j = 0; j < height; j++) {
			// Each pair of rows shares one row of interleaved V/U bytes after the Y plane, so rows
			// 2 and 3 both read chroma from frameSize + width.
			uvp = frameSize + (j >> 1) * width;
			u = 0;
			v = 0;
			for (int i = 0; i < width; i++) {
				y1192 = 1192 * ((yuv[yp] & 0xff) - 16);
				if (y1192 < 0) y1192 = 0;

				// One V/U pair covers two neighbouring pixels, so it is read on even columns and
				// reused on odd ones.
				if ((i & 1) == 0) {
					v = (yuv[uvp++] & 0xff) - 128;
					u = (yuv[uvp++] & 0xff) - 128;
				}

				r = y1192 + 1634 * v;
				g = y1192 - 833 * v - 400 * u;
				b = y1192 + 2066 * u;

				// 262143 is 2^18 - 1; the clamp keeps each channel within 18 bits, so the shifts
				// below take exactly its top 8 bits.
				if (r < 0) r = 0; else if (r > 262143) r = 262143;
				if (g < 0) g = 0; else if (g > 262143) g = 262143;
				if (b < 0) b = 0; else if (b > 262143) b = 262143;
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)
				| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
				yp++;
			}
		}
	}
    
    private void updateDisplayAngle(){
	    displayAngle = 0;
	    // The cast requires this view to sit in an Activity; a rotation value not listed leaves
	    // the angle at 0.
	    switch (((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
        case Surface.ROTATION_0:
            displayAngle = 0;
            break;
	    case Surface.ROTATION_90:
            displayAngle = 90;
            break;
	    case Surface.ROTATION_180:
            displayAngle = 180;
            break;
	    case Surface.ROTATION_270:
            displayAngle = 270;
            break;
	    }
        System.out.println("angle:" + displayAngle);
	    AppUtils.log("CameraView:updateDeviceAngle:" + displayAngle);
    }
    
    public void startPreview(){
    	if(!this.previewing) return;
    	try{
	    	// Clearing focusing lets the next touch request autofocus again after a restart.
	    	this.focusing = false;
			this.camera.startPreview();
    	}catch (Exception e){
    		AppUtils.log("CameraView:start:" + e);
    	}
    }
	
	public void stopCamera(){
    	if(this.camera != null){
    		AppUtils.log("CameraView:stop0()");
            // The callback is cleared before stopping, so no more frames reach onPreviewFrame, and
            // camera is nulled so later calls see that no camera is open.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            AppUtils.log("CameraView:stop()");
    	}
	}

	public void startAutoFocus(){
		if(this.camera == null){
			AppUtils.log("CameraView:startAutoFocus:camera is null.");
			return;
		}
		try{
			// The flag is set only after autoFocus returns without throwing.
			if(!this.focusing){
				this.camera.autoFocus(this);
				this.focusing = true;
			}
		}catch (Exception e){
			this.focusing = false;
			AppUtils.log("CameraView:startAutoFocus:" + e);
		}
		
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		this.focusing = false;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap rotated = null; 
		Bitmap bitmap = null; 
		try{
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 
            Matrix matrix = new Matrix();
            
            // The rotation matches the preview's: with the screen at 90 degrees the picture is
            // turned by 180.
            float angle = displayAngle;
            angle = (angle + 90) % 360;
            matrix.setRotate(angle);
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(),  matrix,true); 
		}catch (Exception e){
			AppUtils.logException(e);
		}

		if(rotated != null){
			// Requires the host to be a LauncherActivity whose first page is a MenuPanel; the flag
			// passed is false here and true for preview frames.
			MenuPanel menuPanel = ((MenuPanel)((LauncherActivity)this.getContext()).pages[0]);
			menuPanel.findQrCode(rotated, false);
		}

		if(bitmap != null){
			bitmap.recycle();
		}
		if(rotated != null){
			rotated.recycle();
		}
	}
	
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    	
    	// Rotation is checked again on every frame; when it has changed, the preview restarts with
    	// the new display orientation.
    	int lastAngle = displayAngle;
    	updateDisplayAngle();

    	if(displayAngle != lastAngle){
    		camera.stopPreview();
    		camera.setDisplayOrientation((displayAngle + 90) % 360);
    		camera.startPreview();
    		// register the preview callback again after restarting the preview
    		camera.setPreviewCallback(this);
    	}
    	
    	// The preview size chosen in surfaceChanged sets the frame layout; a new w*h pixel array
    	// and bitmap are made for every frame.
    	Size sz = camera.getParameters().getPreviewSize();
    	int w = sz.width;
    	int h = sz.height;
    	
    	int rgb[] = new int[w * h];
    	Bitmap bitmap = null; 
    	Bitmap rotated = null; 
		try{
	        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        
	        yuv420ToArgb(rgb, data, w, h);
	        
	        bitmap.setPixels(rgb, 0, w, 0, 0, w, h);
            Matrix matrix = new Matrix();
            float angle = displayAngle;
            angle = (angle + 90) % 360;
            matrix.setRotate(angle);
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(),  matrix,true); 
		}catch (Exception e){
			AppUtils.log("CameraView:onPreviewFrame:" + e);
		}
		
		if(rotated != null){
			boolean recognized = ((MenuPanel)((LauncherActivity)this.getContext()).pages[0]).findQrCode(rotated, true);
			if(recognized){
				//stop camera preview only when icon is captured.
				stopCamera();
			}
		}
		
		// Both bitmaps are recycled here, so findQrCode must not keep them.
		if(bitmap != null){
			bitmap.recycle();
		}
		if(rotated != null){
			rotated.recycle();
		}
	}


	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first press starts autofocus; returning true keeps the rest of the gesture
        // coming here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	startAutoFocus();
        }
        return true;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	AppUtils.log("CameraView:surfaceChanged");
    	try{
			camera=Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			if(camera != null){
	    		updateDisplayAngle();
				camera.setDisplayOrientation((displayAngle + 90) % 360);
			}
			Camera.Parameters parameters = camera.getParameters();
			List<Size> sizes = camera.getParameters().getSupportedPreviewSizes();
			List<Size> candidate = new ArrayList<Size>();
			if(sizes.size() > 0){
				for(int i = 0; i < sizes.size(); i++){
					Size s = sizes.get(i);
					if(s.width <= 640){
						candidate.add(s);
					}
				}
			}
			// The default is the middle supported size; if any size is at most 640 wide, the best
			// match among those replaces it. An empty list makes get throw, which the catch logs,
			// leaving previewing false.
			Size previewSize = sizes.get(sizes.size() / 2); //get middle one.
			if(candidate.size() > 0){
				previewSize = findBestPreviewSize(candidate, width, height);
			}
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			camera.setParameters(parameters);
			// Set last, so previewing is true only if every setup step succeeded.
			previewing = true;
    	}catch (Exception e){
    		AppUtils.log("CameraView:surfaceChanged:" + e);
    	}
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	AppUtils.log("CameraView:surfaceDestoryed");
    	stopCamera();
    }

}
