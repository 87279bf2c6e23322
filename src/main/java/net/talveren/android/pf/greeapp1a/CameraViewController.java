/*
 * Builds the camera page from the camera layout, puts a CameraView into its container and routes
 * the cancel and autofocus buttons to its own onClick. onCreateView runs from the ViewController
 * constructor, before this class's field initializers, so fields here must not have initializers,
 * which would overwrite what it set. Back and cancel both stop the camera and return to page 0.
 */
package net.talveren.android.pf.greeapp1a;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CameraViewController extends ViewController {
	private CameraView cameraView;
	private Button cancelButton;
	private Button autoFocusButton;
	private TextView hintText;
	public CameraViewController(LauncherActivity activity) {
		super(activity);
	}
	@Override
	public void onCreateView() {

		LayoutInflater inflater = activity.getLayoutInflater();
	    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.camera, null);
	    
	    LinearLayout cameraLayout = (LinearLayout) layout.findViewById(R.id.camera_layout);
	    cameraView = new CameraView(activity);
	    
	    cancelButton = (Button)layout.findViewById(R.id.camera_cancel);
	    cancelButton.setOnClickListener(this);

	    autoFocusButton = (Button)layout.findViewById(R.id.camera_autofocus);
	    autoFocusButton.setOnClickListener(this);
	    
	    cameraLayout.addView(cameraView, createLayoutParams(ViewController.MATCH_PARENT, ViewController.WRAP_CONTENT));

	    hintText = (TextView)layout.findViewById(R.id.camera_text);
	    hintText.setText("QRコードが大きくハッキリ写るように\nカメラの位置やピントを調整してください\n※ドラゴンコレクションのQRコード専用です");
	    
	    // The hint stays hidden until onStart starts the preview.
	    hintText.setVisibility(View.GONE);
	    view = layout;
	}
	/**
	 * onShow and onHide only toggle the camera view's visibility. In this class the camera is
	 * stopped only by stopPreview, back or cancel.
	 */
	public void onShow() {
		cameraView.setVisibility(View.VISIBLE);
	}
	public void onHide() {
		cameraView.setVisibility(View.GONE);
	}
	@Override
	public void onStart() {
		startPreview();
		hintText.setVisibility(View.VISIBLE);
	}
	@Override
	public boolean onBackPressed() {
		AppUtils.log("CameraViewController:backEvent");
		cameraView.stopCamera();
        activity.showPage(0);
        return true; // consumed
	}
	public void startPreview()
	{
		cameraView.startPreview();
	}
	public void stopPreview()
	{
		AppUtils.log("CameraViewController:stop");
		cameraView.stopCamera();
	}
	public void onClick(View v) {
		if( v == cancelButton )
		{
			AppUtils.log("CameraViewController:onClick");
			cameraView.stopCamera();
	        activity.showPage(0);
		}
		else if( v == autoFocusButton )
		{
			cameraView.startAutoFocus();
		}
	}
	
}
