/*
 * Runs the camera preview on a SurfaceView and scans the frames one at a time for a QR code. The
 * camera starts only once the surface exists: onResume opens it at once if the surface survived,
 * and otherwise surfaceCreated does. Each frame is requested with a one-shot callback and decoded
 * on a new thread, and the result comes back through handler. A miss asks for the next frame; a
 * hit returns the text and finishes. onPause releases the camera.
 */
package com.obderia.my;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obderia.bars.R;
import com.obderia.method.BaseActivity;

/**
 * 扫一扫：相机预览，逐帧解码二维码，扫到后以 RESULT_OK 返回，extras 里 "result" 为二维码文本
 * （AddFriend 请求码 1 读取）。没扫到就继续取下一帧。
 */
public class MipcaActivityCapture extends BaseActivity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * what codes for the messages from the decode thread to handler.
	 */
	private static final int DECODE_SUCCEEDED = 1;
	private static final int DECODE_FAILED = 2;
	private SurfaceView surfaceView;
	private LinearLayout llBack;
	private Camera camera;
	/**
	 * True while the preview surface exists: set in surfaceCreated, cleared in surfaceDestroyed,
	 * read by onResume.
	 */
	private boolean hasSurface = false;

	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_capture);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		llBack = (LinearLayout) findViewById(R.id.capture_ll_back);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backActivity();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// While the surface is not ready, initCamera is left to surfaceCreated.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// The camera is closed before super.onPause, so it is released whenever this page is
		// paused.
		closeCamera();
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Rotates only the on-screen preview by 90 degrees for a portrait screen; the frame
			// bytes given to onPreviewFrame are not rotated.
			camera.setDisplayOrientation(90);
			camera.startPreview();
			// Asks for the first frame. Later frames are asked for only after a failed decode, so
			// at most one decode runs at a time.
			requestFrame();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, whatever was opened is released and the page stays open with a
			// toast.
			closeCamera();
			disPlay("无法打开相机");
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame arrives after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** 取下一帧预览 */
	private void requestFrame() {
		// After onPause has closed the camera, a decode failure that arrives late lands here and
		// does nothing.
		if (camera != null) {
			// A one-shot callback fires for a single frame and must be set again for the next one.
			camera.setOneShotPreviewCallback(this);
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The preview size is read here, on the callback, so the decode thread does not have to
		// touch the camera.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Decoding runs off the main thread; the result is posted to handler, which runs
				// on the main thread.
				String text = decode(data, size.width, size.height);
				Message msg = handler.obtainMessage();
				if (text != null) {
					msg.what = DECODE_SUCCEEDED;
					msg.obj = text;
				} else {
					msg.what = DECODE_FAILED;
				}
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * 解码一帧 NV21 预览数据（前 width*height 字节为亮度），没有二维码返回 null。
	 */
	public static String decode(byte[] data, int width, int height) {
		// Uses the full frame's luminance plane, with no crop and no mirroring, so a 640×480
		// preview reads the first 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return new QRCodeReader().decode(bitmap).getText();
		} catch (ReaderException e) {
			// Any ReaderException, whether no code was found or a code could not be read, comes
			// back as null.
			return null;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DECODE_SUCCEEDED:
				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				// The caller reads the text under the key result.
				bundle.putString("result", (String) msg.obj);
				resultIntent.putExtras(bundle);
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			case DECODE_FAILED:
				// 没扫到，继续扫
				requestFrame();
				break;
			}
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps the camera from being opened twice if the surface is reported again.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of opening the camera at once.
		hasSurface = false;
	}
}
