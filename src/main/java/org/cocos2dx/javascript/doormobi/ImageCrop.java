/*
 * Picks or captures a photo, crops it to 300x300 through the system crop activity, saves it as
 * PNG, then notifies the JavaScript side and uploads it. The open methods start an activity with a
 * request code, and the results are expected in onActivityResult, which chains the steps: camera
 * and gallery-for-crop results go to startPhotoZoom, whose crop result returns as PHOTORESOULT,
 * while the plain gallery pick goes straight to startPhotoSelect. The steps share static state
 * (the activity from init, savePath, photoName and imgUri), so init must run first and each step
 * reads what the previous one set.
 */
package org.cocos2dx.javascript.doormobi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.javascript.AppActivity;

public class ImageCrop {
	// 拍照的req值
	public static final int PHOTOHRAPH = 1;
	// 照片裁剪req值
	public static final int PHOTORESOULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int NONE = 0;
	public static final int PHOTOZOOM = 2;

	public static final int RESULT_LOAD_IMAGE = 4;

	private static String TAG = "ImageCrop";
	private static String savePath = Environment
			.getExternalStorageDirectory()
			+ "/CropImage";
	/**
	 * Base file name shared by the crop output (name.jpg) and the saved PNG (name.png).
	 */
	private static String photoName = "";
	/**
	 * Output location of the camera shot, then of the crop; PHOTORESOULT decodes whatever it last
	 * points to.
	 */
	private static Uri imgUri = null;
	private static String callbackFunc = "";

	private static Activity activity = null;

	private static ImageCrop instance = null;

	public static ImageCrop getInstance() {
		if (instance == null) {
			instance = new ImageCrop();
		}
		return instance;
	}

	public void init(Activity act) {
		activity = act;
	}

	public static void openCamera() {
		savePath = Const.QPPPNGDIR;
		File dir = new File(savePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// With this name the crop output later becomes temp.jpg.jpg and the saved image
		// temp.jpg.png, since startPhotoZoom and savePhoto each add an extension.
		photoName = "temp.jpg";
		imgUri = Uri.fromFile(new File(savePath + "/" + photoName));
		// 调用系统相机

		Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intentCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imgUri);
		activity.startActivityForResult(intentCamera,
				PHOTOHRAPH);

	}

	public static void openCropPhoto(String name, String cb) {
		photoName = name;
		callbackFunc = cb;
		savePath = Const.QPPPNGDIR;
		// 调用系统图库
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		activity.startActivityForResult(intent, PHOTOZOOM);
	}

	public static void openPhoto(String name) {
		photoName = name;
		savePath = Const.QPPPNGDIR;
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent,
				RESULT_LOAD_IMAGE);
	}

	public static String savePhoto(Bitmap bitmap, String path, String photoName) {
		String strFileName = null;
		boolean isSdcardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// Returns null when external storage is not mounted, the bitmap is null, compression fails
		// or writing throws; on an exception the partly written file is deleted.
		if (isSdcardExist) {
			File fileDir = new File(path);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}

			File file1 = new File(path,photoName+".png");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file1);
				if ((bitmap != null)
						&& bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
					strFileName = file1.getPath();
					fos.flush();
				}
			} catch (FileNotFoundException e) {
				file1.delete();
				e.printStackTrace();
			} catch (IOException e) {
				file1.delete();
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return strFileName;
	}

	private void uploadPic(Bitmap bitmaps) {
		String imagePath = ImageCrop.savePhoto(bitmaps, ImageCrop.savePath, ImageCrop.photoName);
		//接口回调
		Log.e("imagePath", imagePath + "");
		if (imagePath != null) {
			// The path is placed between double quotes in a JavaScript call, so the JS side
			// receives it as a string literal.
			AppActivity.doJsFunction("cc.vv.Tools.triggerEvent(\"openPhotoSuccess\", \"" + imagePath + "\")");


			// Only the file name, not the full path, is passed to the upload.
			NativeAPI.uploadFile(NativeAPI.UploadUrl, ImageCrop.photoName+".png"
			);

		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is Activity.RESULT_CANCELED, so a cancelled camera, gallery or crop screen ends the
		// chain here.
		if (resultCode == NONE)
			return;
		// 拍照
		if (requestCode == PHOTOHRAPH) {
			if (imgUri == null) {
				Log.e(TAG, "PHOTOHRAPH imgUri is null");
				return;
			}
			startPhotoZoom(imgUri);
		}

		// 读取相册缩放图片
		if (requestCode == PHOTOZOOM) {
			if (data == null) {
				Log.e(TAG, "data is null");
				return;
			}
			if (data.getData() == null) {
				Log.e(TAG, "data.getData() is null");
				return;
			}
			startPhotoZoom(data.getData());
		}
		// 处理结果
		if (requestCode == PHOTORESOULT) {
			 // imgUri here is the crop output set by startPhotoZoom; a null bitmap is still passed
			 // on, and savePhoto then returns null, so no event fires.
			 Bitmap bitmaps = decodeUriAsBitmap(imgUri);
			if (bitmaps == null) {
				Log.e(TAG, "bitmap is null");
			}
			uploadPic(bitmaps);
		}



		//打开相册
		if (requestCode ==
				RESULT_LOAD_IMAGE) {
			if (data == null) {
				Log.e(TAG, "data is null");
				return;
			}
			if (data.getData() == null) {
				Log.e(TAG, "data.getData() is null");
				return;
			}
			startPhotoSelect(data.getData());
		}

	}

	protected void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap bm = extras.getParcelable("data");
			uploadPic(bm);
		}
	}

	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		// try-with-resources closes the stream; a failure to open or read returns null instead of
		// throwing.
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	public void startPhotoSelect(Uri uri){
		Bitmap bitmaps = decodeUriAsBitmap(uri);
		if (bitmaps == null) {
			Log.e(TAG, "bitmap is null");
		}
		uploadPic(bitmaps);
	}

	public void startPhotoZoom(Uri uri) {
		String tempName = photoName + ".jpg";
		// The crop writes to savePath/photoName.jpg, which decodeUriAsBitmap reads back when
		// PHOTORESOULT arrives.
		imgUri = Uri.fromFile(new File(savePath, tempName));
		//裁剪图片
		Intent intent2 = new Intent("com.android.camera.action.CROP");
		intent2.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent2.putExtra("crop", "true");
		intent2.putExtra("aspectX", 1);// 输出是X方向的比例
		intent2.putExtra("aspectY", 1);
		intent2.putExtra("outputX", 300);// 输出X方向的像素
		intent2.putExtra("outputY", 300);
		intent2.putExtra("return-data", false);// 设置为不返回数据
		intent2.putExtra("output", imgUri);// 裁剪结果的输出位置
		intent2.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent2.putExtra("noFaceDetection", true); // 取消人脸识别
		activity.startActivityForResult(intent2, PHOTORESOULT);
	}

}
