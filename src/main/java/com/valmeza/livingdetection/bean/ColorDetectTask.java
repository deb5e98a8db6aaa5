/*
 * Runs one detection step as a Runnable: passes the frame and color index to the native detector,
 * then reports the result and bitmap to the listener.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;
import android.graphics.Bitmap;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.a.a;
import com.valmeza.livingdetection.a.b;
import com.valmeza.livingdetection.jni.EsLivingDetection;
import com.valmeza.livingdetection.jni.LDTResult;

public class ColorDetectTask implements Runnable {
	/**
	 * Its width and height are taken from newBitmap when it is passed to startDetect.
	 */
	byte[] imageData;
	Bitmap newBitmap;
	int colorIndex;
	b cameraListener;
	a helper;
	Context context;

	public ColorDetectTask(Context context, byte[] imageData, Bitmap newBitmap, int colorIndex, b cameraListener, a helper) {
		this.context = context;
		this.imageData = imageData;
		this.newBitmap = newBitmap;
		this.colorIndex = colorIndex;
		this.cameraListener = cameraListener;
		this.helper = helper;
	}

	@Override
	public void run() {
		/**
		 * 与sdk交互 获取数据
		 */
		LDTResult result = EsLivingDetection.startDetect(context, EsLivingDetectionManager._token, imageData, newBitmap.getWidth(), newBitmap.getHeight(), colorIndex);

		// Any progress from 100 up counts as finished; the listener then gets the 98 result and
		// the bitmap before the real result and the bitmap again.
		if (result.process >= 100) {
			// 检测完成，通知保存视频
			helper.a(true);
			LDTResult resultFinish = new LDTResult(98, "保存视频中", "");
			cameraListener.a(resultFinish);
			cameraListener.a(newBitmap);
			helper.a();
		}

		// 把结果交给监听器
		cameraListener.a(result);
		// 把图片交给监听器
		cameraListener.a(newBitmap);
	}

}
