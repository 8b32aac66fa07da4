/*
 * A capturer that defers choosing the concrete camera implementation until the first startCapture.
 * Until then, most calls do nothing or return fixed defaults. initialize only stores its
 * arguments. The listener proxies are fixed for the object's life, so listeners set at any time
 * reach whichever delegate exists. After dispose the delegate is dropped, and the next
 * startCapture builds a new one.
 */
package com.netease.nrtc.video.capture.camera1;

import android.content.Context;

import com.netease.nrtc.sdk.video.IVideoCapturer;
import com.netease.nrtc.video.capture.BaseVideoCapturer;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;

public class CameraPolicyCapturer extends BaseVideoCapturer {
	private final String tag = "CameraPolicyCapturer";

	/**
	 * The same two proxy instances are handed to every delegate. setListeners only retargets them
	 * and never has to touch the delegate.
	 */
	private final EventCallbackProxy eventCallbackProxy;
	private final StatusCallbackProxy statusCallbackProxy;
	private CameraXCapturer delegate;
	private Context context;
	private SurfaceTextureHelper surfaceTextureHelper;
	private IVideoCapturer.VideoCapturerObserver observer;

	public CameraPolicyCapturer(boolean isScreenCast) {
		super(isScreenCast, false);
		this.eventCallbackProxy = new EventCallbackProxy();
		this.statusCallbackProxy = new StatusCallbackProxy();
	}

	/**
	 * Wires the proxies and passes on the context, helper and observer stored at this moment. It
	 * runs from initialize and from the delegate's creation in startCapture. If startCapture comes
	 * first, the delegate is initialized with whatever is stored then, and again when initialize
	 * arrives.
	 */
	private void applyDelegate() {
		if (delegate == null) {
			return;
		}
		delegate.setListeners(eventCallbackProxy, statusCallbackProxy);
		delegate.initialize(context, surfaceTextureHelper, observer);
	}

	@Override
	public final void setListeners(BaseVideoCapturer.EventListener eventListener, BaseVideoCapturer.StatusCallback statusCallback) {
		this.eventCallbackProxy.setDelegate(eventListener);
		this.statusCallbackProxy.setDelegate(statusCallback);
	}

	@Override
	public void changeCaptureFormat(int width, int height, int framerate) {
		if (delegate == null) {
			return;
		}
		delegate.changeCaptureFormat(width, height, framerate);
	}

	@Override
	public void dispose() {
		if (delegate == null) {
			return;
		}
		delegate.dispose();
		// Clearing the reference lets a later startCapture create and wire a fresh delegate.
		delegate = null;
	}

	@Override
	public Object getCurrentConfig() {
		if (delegate == null) {
			return null;
		}
		return delegate.getCurrentConfig();
	}

	@Override
	public int getCurrentZoom() {
		if (delegate == null) {
			return 0;
		}
		return delegate.getCurrentZoom();
	}

	@Override
	public int getMaxZoom() {
		if (delegate == null) {
			return 0;
		}
		return delegate.getMaxZoom();
	}

	@Override
	public String getName() {
		if (delegate == null) {
			// The name and type reported before a delegate exists.
			return "AUTO";
		}
		return delegate.getName();
	}

	@Override
	public IVideoCapturer.Type getType() {
		if (delegate == null) {
			return IVideoCapturer.Type.CAMERA1;
		}
		return delegate.getType();
	}

	@Override
	public boolean hasMultipleCameras() {
		if (delegate == null) {
			return false;
		}
		return delegate.hasMultipleCameras();
	}

	@Override
	public void initialize(Context context, SurfaceTextureHelper surfaceTextureHelper, IVideoCapturer.VideoCapturerObserver observer) {
		this.context = context;
		this.surfaceTextureHelper = surfaceTextureHelper;
		this.observer = observer;
		applyDelegate();
	}

	@Override
	public int setFlash(boolean isOn) {
		if (delegate == null) {
			return 0;
		}
		return delegate.setFlash(isOn);
	}

	@Override
	public void setFocusAreas(float x, float y) {
		if (delegate == null) {
			return;
		}
		delegate.setFocusAreas(x, y);
	}

	@Override
	public void setMeteringAreas(float x, float y) {
		if (delegate == null) {
			return;
		}
		delegate.setMeteringAreas(x, y);
	}

	@Override
	public void setZoom(int zoom) {
		if (delegate == null) {
			return;
		}
		delegate.setZoom(zoom);
	}

	@Override
	public void startCapture(int width, int height, int framerate) {
		if (delegate == null) {
			// The camera type is decided only when the delegate is created. With texture capture
			// supported for these dimensions and rate, it uses CAMERA2 with texture capture.
			// Otherwise it uses CAMERA1. Later calls with other formats reuse that choice until
			// dispose.
			boolean capTexSupported = VideoCodecSelector.isCapTexSupported(width, height, framerate);
			delegate = new CameraXCapturer(isFrontFacing, (capTexSupported ? IVideoCapturer.Type.CAMERA2 : IVideoCapturer.Type.CAMERA1), capTexSupported);
			applyDelegate();
		}
		delegate.startCapture(width, height, framerate);
	}

	@Override
	public void stopCapture() throws InterruptedException {
		if (delegate == null) {
			return;
		}
		delegate.stopCapture();
	}

	@Override
	public int switchCamera() {
		if (delegate == null) {
			return 0;
		}
		return delegate.switchCamera();
	}

	/**
	 * Forwards each camera event to the listener currently set, and silently drops events while
	 * none is set.
	 */
	static class EventCallbackProxy implements BaseVideoCapturer.EventListener {
		private BaseVideoCapturer.EventListener delegate;

		private EventCallbackProxy() {}

		@Override
		public void onFirstFrameAvailable() {
			if (delegate == null) {
				return;
			}
			delegate.onFirstFrameAvailable();
		}

		public void setDelegate(EventListener delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onCameraError(String s) {
			if (delegate == null) {
				return;
			}
			delegate.onCameraError(s);
		}

		@Override
		public void onCameraClosed() {
			if (delegate == null) {
				return;
			}
			delegate.onCameraClosed();
		}

		@Override
		public void onCameraFreezed(String s) {
			if (delegate == null) {
				return;
			}
			delegate.onCameraFreezed(s);
		}

		@Override
		public void onCameraOpening(String s) {
			if (delegate == null) {
				return;
			}
			delegate.onCameraOpening(s);
		}
	}

	/**
	 * Forwards camera switch results to the current callback, dropping them while none is set.
	 */
	static class StatusCallbackProxy implements BaseVideoCapturer.StatusCallback {

		private BaseVideoCapturer.StatusCallback delegate;

		private StatusCallbackProxy() {}

		public void setDelegate(StatusCallback delegate) {
			this.delegate = delegate;
		}

		@Override
		public void onCameraSwitchError(String s) {
			if (delegate == null) {
				return;
			}
			delegate.onCameraSwitchError(s);
		}

		@Override
		public void onCameraSwitchDone(boolean b) {
			if (delegate == null) {
				return;
			}
			delegate.onCameraSwitchDone(b);
		}
	}
}
