/*
 * Runs one HTTP or HTTPS request on a background Thread and relays the outcome to a
 * QpIHttpListener on the main thread through a Handler. Response bytes arrive as QPROGRESS chunks
 * for onHttpReceive, followed by one QSUCCESS or QERROR for onHttpSuccess or onHttpError. The
 * public entry points getData, postData, postHttpsData and postFile first check the network and
 * report -1 synchronously when offline. cancelUpdate interrupts the worker, which the read loops
 * check between chunks, and closeConn detaches the listener so that queued messages are discarded.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.cocos2dx.javascript.AppActivity;

public class QpHttp {
	/**
	 * Values for Message.what, sent from the worker thread and dispatched in handleMessage.
	 */
	private final static int QPROGRESS = 0;
	private final static int QERROR = 1;
	private final static int QSUCCESS = 2;
	/**
	 * Only the most recent worker thread is kept. Starting another request on the same instance
	 * replaces it, so cancelUpdate can reach only the newest one.
	 */
	private Thread th;

	private final static String KEY_STORE_PASSWORD = "YOUR_KEY_STORE_PASSWORD";
	private final static String KEY_STORE_CLIENT_PATH = "";

	private final static String KEY_STORE_TRUST_PASSWORD = "YOUR_KEY_STORE_PASSWORD";
	private final static String KEY_STORE_TRUST_PATH = "";

	private final static String KEY_STORE_TYPE_P12 = "PKCS12";

	private QpIHttpListener mListener;
	/**
	 * Bound to the main Looper, so listener callbacks run on the UI thread whichever worker sent
	 * them.
	 */
	private Handler mHanlder = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			// handleMessage runs on the main thread, so this tests the main thread's interrupt
			// flag and not the worker's.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			// mListener becomes null after closeConn, and any messages still queued are then
			// dropped here.
			if (QpHttp.this == null || mListener == null) {
				return;
			}
			switch (msg.what) {
				case QPROGRESS:
					byte[] buff = (byte[]) msg.obj;
					mListener.onHttpReceive(buff);
					break;

				case QERROR:
					// Every QERROR send in this class sets arg1 to 0, so a failed request gives
					// onHttpError(0), while -1 comes only from the offline checks.
					int code = msg.arg1;
					mListener.onHttpError(code);
					break;

				case QSUCCESS:
					// With no break, this falls into default, which only breaks.
					mListener.onHttpSuccess();
				default:
					break;
			}
		}

	};

	public QpHttp(QpIHttpListener l) {
		mListener = l;
	}

	/**
	 * Builds a TLS context from two PKCS12 assets: a client key store for the key managers and a
	 * trust store for the trust managers. Any exception is logged and null is returned, and a null
	 * context makes getHttpsBody's sc.getSocketFactory() throw, which its catch turns into false.
	 */
	private static SSLContext getSSLContext() {

		KeyStore keyStore, trustStore;
		try {
			keyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);// 本地证书管理库
			trustStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);

			InputStream ksIn = null, tsIn = null;
			ksIn = AppActivity.getContext().getResources().getAssets().open(KEY_STORE_CLIENT_PATH);
			tsIn = AppActivity.getContext().getResources().getAssets().open(KEY_STORE_TRUST_PATH);
			// 我们所要请求的服务器的p12证书保存到本地仓库
			try {
				// A failed load is only printed. An unloaded store then makes the factory init
				// calls below throw, and the method returns null.
				keyStore.load(ksIn, KEY_STORE_PASSWORD.toCharArray());
				trustStore.load(tsIn, KEY_STORE_TRUST_PASSWORD.toCharArray());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				try {
					ksIn.close();
				} catch (Exception ignore) {
				}
				try {
					tsIn.close();
				} catch (Exception ignore) {
				}

			}
			SSLContext sc = SSLContext.getInstance("TLS");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// Unlocking the private keys reuses KEY_STORE_PASSWORD, the same password used to load
			// the key store.
			keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
			sc.init(keyManagerFactory.getKeyManagers(),
					trustManagerFactory.getTrustManagers(), null);
			return sc;
		} catch (Exception e) {
			Log.e("tag", e.getMessage(), e);
		}
		return null;
	}

	public void asynHttpsUpdate(Context context, final String path,
                                final int start, final byte[] body) {

		// The worker posts its QPROGRESS chunks first and then one final QSUCCESS or QERROR to the
		// same handler, which delivers them in order, so the listener sees the end only after
		// every chunk.
		th = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean suc = getHttpsBody(path, start, body);
				Message msg = new Message();
				msg.what = suc ? QSUCCESS : QERROR;
				msg.arg1 = 0;
				mHanlder.sendMessage(msg);
			}
		});
		th.start();
	}

	/**
	 * Same flow as asynHttpsUpdate, but over plain HttpURLConnection without the custom SSL
	 * context.
	 */
	public void asynUpdate(Context context, final String path, final int start,
						   final byte[] body) {
		th = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean suc = getHttpBody(path, start, body);
				Message msg = new Message();
				msg.what = suc ? QSUCCESS : QERROR;
				msg.arg1 = 0;
				mHanlder.sendMessage(msg);
			}
		});
		th.start();

	}

	/**
	 * Same completion messaging as the other async methods, running formUpload on the worker.
	 */
	public void asynUpload(Context context, final String path, final File file) {
		th = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean suc = formUpload(path, file);
				Message msg = new Message();
				msg.what = suc ? QSUCCESS : QERROR;
				msg.arg1 = 0;
				mHanlder.sendMessage(msg);
			}
		});
		th.start();

	}

	public void cancelUpdate() {
		try {
			// interrupt only raises a flag, which the read loops notice between chunks. If no
			// request has started yet, th is null, and the resulting exception is caught and
			// printed.
			th.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeConn() {
		mListener = null;
	}

	public boolean formUpload(String path, File file){
		try {
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "letv";
			// The query comes from NativeAPI's static fields at call time. For example, path P
			// with type 2 and user 15 becomes P?imgType=2&user=15.
			URL uploadUrl = new URL(path+"?imgType="+NativeAPI.ImageType+"&user="+NativeAPI.UserID);
			// A non-HTTPS URL makes this cast throw, and the catch then returns false.
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) uploadUrl
					.openConnection();

			// default trust managers: server certificates are verified
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null,
					new SecureRandom());
			SSLSocketFactory ssf = sslContext.getSocketFactory();

			httpsURLConnection.setReadTimeout(100*1000);
			httpsURLConnection.setConnectTimeout(100*1000);
			httpsURLConnection.setDoInput(true);
			httpsURLConnection.setDoOutput(true);
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setRequestMethod("POST");
			httpsURLConnection.setRequestProperty("Charset", "utf-8");
			httpsURLConnection.setRequestProperty("connection", "keep-alive");
			httpsURLConnection.setRequestProperty("Content-Type",
					"multipart/form-data" + ";boundary=" + boundary);
			httpsURLConnection.setSSLSocketFactory(ssf);

			// A null file sends nothing and returns false, which reaches the listener as QERROR.
			if (file != null) {
				// 当文件不为空，把文件包装并且上传
				DataOutputStream dos = new DataOutputStream(
						httpsURLConnection.getOutputStream());
				StringBuffer sb = new StringBuffer();
				sb.append(twoHyphens + boundary + end);
				// Unlike the audio upload, the filename here is only file.getName() and not the
				// full path, and the field is named ChoosePhotos.
				sb.append("Content-Disposition: form-data; name=\"ChoosePhotos\"; filename=\"" + file.getName() + "\"" + end);
				sb.append("Content-Type: application/octet-stream" + end);
				sb.append(end);// 这里需要再加上一个回车

				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				try {
					byte[] bytes = new byte[1024*1024];// 每次读1M
					int len = 0;
					while ((len = is.read(bytes)) != -1) {
						dos.write(bytes, 0, len);
					}
				} finally {
					is.close();
				}
				dos.write(end.getBytes());
				dos.write((twoHyphens + boundary + twoHyphens + end).getBytes());
				dos.flush();

				// 得到响应码
				int code = httpsURLConnection.getResponseCode();
				// Only a 200 streams the response back as QPROGRESS chunks. Any other code falls
				// through and returns false.
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream in = httpsURLConnection.getInputStream();
					int ch = -1;
					byte[] buff = new byte[8192];
					boolean bError = false;
					while ((ch = in.read(buff)) >= 1) {
						if (Thread.currentThread().isInterrupted()) {
							bError = true;
							break;
						}

						// Each chunk is copied because buff is reused by the next read while the
						// handler may not yet have delivered the previous message.
						byte[] data = new byte[ch];
						System.arraycopy(buff, 0, data, 0, ch);

						Message msg = new Message();
						msg.what = QPROGRESS;
						msg.arg1 = ch;
						msg.obj = data;
						mHanlder.sendMessage(msg);
					}
					in.close();
					return !bError;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void getData(Context context, String path, int start) {
		// When offline, the listener is called straight away on the caller's thread and no worker
		// starts.
		if (!QpUtils.hasNetwork(context)) {
			mListener.onHttpError(-1);
			return;
		}
		asynUpdate(context, path, start, null);

	}

	/**
	 * Sends a GET, or a POST when body is non-null, and streams the response as QPROGRESS chunks.
	 * It returns true only for a 200 or 206 response that is read to the end without interruption.
	 */
	public boolean getHttpBody(String path, int start, byte[] body) {
		HttpURLConnection conn = null;
		InputStream in = null;
		boolean suc = false;

		try {

			conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(15000);
			conn.setRequestProperty("User-Agent", "");
			if (start > 0) {
				// A positive start resumes from that byte. For example, start 1024 sends
				// "bytes=1024-", and the server's 206 Partial Content reply is accepted below
				// alongside 200.
				conn.setRequestProperty("RANGE", "bytes=" + start + "-");
			}
			if (body != null) {
				conn.setRequestProperty("pfver", "");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);

				conn.setRequestProperty("Content-Length",
						String.valueOf(body.length));
				OutputStream outputStream = conn.getOutputStream();
				outputStream.write(body);
			}
			int code = conn.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				int ch = -1;
				in = conn.getInputStream();
				byte[] buff = new byte[8192];
				boolean bError = false;
				while ((ch = in.read(buff)) >= 1) {
					if (Thread.currentThread().isInterrupted()) {
						bError = true;
						break;
					}

					byte[] data = new byte[ch];
					System.arraycopy(buff, 0, data, 0, ch);

					Message msg = new Message();
					msg.what = QPROGRESS;
					msg.arg1 = ch;
					msg.obj = data;
					mHanlder.sendMessage(msg);
				}

				suc = !bError;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The stream is closed outside the try so that it is also released when the read loop ends
		// because of an exception.
		if (in != null) {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}

		return suc;
	}

	/**
	 * Same as getHttpBody over HTTPS. The custom SSL context from getSSLContext is installed only
	 * for POSTs, so a GET uses the connection's default socket factory.
	 */
	public boolean getHttpsBody(String path, int start, byte[] body) {
		HttpsURLConnection conn = null;
		InputStream in = null;
		boolean suc = false;

		try {
			conn = (HttpsURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(15000);
			conn.setRequestProperty("User-Agent", "");
			if (start > 0) {
				conn.setRequestProperty("RANGE", "bytes=" + start + "-");
			}
			if (body != null) {
				SSLContext sc = getSSLContext();

				conn.setRequestProperty("pfver", "");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// Must run before getOutputStream, which opens the connection.
				conn.setSSLSocketFactory(sc.getSocketFactory());
				conn.setRequestProperty("Content-Length",
						String.valueOf(body.length));
				OutputStream outputStream = conn.getOutputStream();
				outputStream.write(body);

			}
			int code = conn.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
				int ch = -1;
				in = conn.getInputStream();
				byte[] buff = new byte[8192];
				boolean bError = false;
				while ((ch = in.read(buff)) >= 1) {
					if (Thread.currentThread().isInterrupted()) {
						bError = true;
						break;
					}

					byte[] data = new byte[ch];
					System.arraycopy(buff, 0, data, 0, ch);

					Message msg = new Message();
					msg.what = QPROGRESS;
					msg.arg1 = ch;
					msg.obj = data;
					mHanlder.sendMessage(msg);
				}

				suc = !bError;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (in != null) {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}
		return suc;
	}

	/**
	 * A POST over plain HTTP through asynUpdate. Start is 0, so no Range header is sent.
	 */
	public void postData(Context context, String path, byte[] data) {
		// post
		if (!QpUtils.hasNetwork(context)) {
			mListener.onHttpError(-1);
			return;
		}
		asynUpdate(context, path, 0, data);
	}

	/**
	 * Uploads through formUpload, which needs an HTTPS URL even though this goes through a
	 * plain-sounding entry point.
	 */
	public void postFile(Context context, String path, File file) {
		// post
		if (!QpUtils.hasNetwork(context)) {
			mListener.onHttpError(-1);
			return;
		}
		asynUpload(context, path, file);
	}
	/**
	 * A POST through getHttpsBody, so the client-certificate SSL context is applied.
	 */
	public void postHttpsData(Context context, String path, byte[] data) {
		// post
		if (!QpUtils.hasNetwork(context)) {
			mListener.onHttpError(-1);
			return;
		}
		asynHttpsUpdate(context, path, 0, data);
	}
}
