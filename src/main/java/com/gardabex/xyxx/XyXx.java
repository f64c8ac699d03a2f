/*
 * Hosts the Cocos2d-x game with its Lua native library and routes requests for SMS purchases, web
 * links, toasts, an ad wall and avatar photos onto the activity. The static sendInteractMessage
 * and callJavaUrl post an integer id, optionally with a string, to the static PayHandler, which
 * dispatches each id to an activity method; ids of 100 and above start a purchase. Results go back
 * through Cocos2dxHelper.setSmsBuyResult: the bought index or 0 for purchases, and 1000 or 999 for
 * the avatar photo. onCreate must run first, since it creates the handler, the device id and the
 * purchase SDK that the other paths use.
 */
package com.gardabex.xyxx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.gardabex.adVideo.XyWall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import mm.sms.purchasesdk.SMSPurchase;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class XyXx extends Cocos2dxActivity {
	private Context context;
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";
	/**
	 * Static so the index chosen in startSmsBuy is still there when the SDK callback reaches
	 * onBillingSuccess.
	 */
	private static int buyIndex = 0;
	private String cid = "";
	private String uuid = "";
	public SMSPurchase purchase;
	private IAPListener mListener;
	/**
	 * Assigned in onCreate; the static senders post to it, so they need onCreate to have run.
	 */
	public static Handler handler = null;
	private XyWall xywall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created here on the UI thread, so each queued id is handled on that
		// thread's looper.
		handler = new PayHandler(this);
		uuid = this.getUDID();
		this.createDirIfMissing("/sdcard/gardabex/");
		this.createDirIfMissing("/sdcard/gardabex/popstar");
		this.createDirIfMissing("/sdcard/gardabex/popstar/avator");
		context = this;
		mListener = new IAPListener(this);
		purchase = SMSPurchase.getInstance();
		try {
			// A failure to register the app keys is only logged; the activity still starts.
			purchase.setAppInfo(APPID, APPKEY, 1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		xywall = new XyWall(this);
	}

	static {
		System.loadLibrary("cocos2dlua");
	}

	/**
	 * Holds the activity weakly so the static handler does not keep it alive.
	 */
	public static class PayHandler extends Handler {
		WeakReference<XyXx> mActivity;

		PayHandler(XyXx activity) {
			mActivity = new WeakReference<XyXx>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			XyXx theActivity = mActivity.get();
			// Ids 0, 1 and 7 carry a string in a UrlMessage (0 opens it, 1 shows it as a toast, 7
			// stores it as cid); ids 5, 6 and 8–12 show fixed toasts.
			if (msg.what == 0) {
				UrlMessage urlmessage = (UrlMessage) msg.obj; // 得到传过来的参数
				theActivity.gotoUrl(urlmessage.urlPath);
			} else if (msg.what == 1) {
				UrlMessage urlmessage = (UrlMessage) msg.obj; // 得到传过来的参数
				theActivity.getInfo(urlmessage.urlPath);
			} else if (msg.what == 2) {
				theActivity.mainChoosePhoto();
			} else if (msg.what == 3) {
				theActivity.mainShowCamera();
			} else if (msg.what == 4) {
				theActivity.playXywall();
			} else if (msg.what == 5) {
				theActivity.getInfo("交易失败或交易取消");
			} else if (msg.what == 6) {
				theActivity.getInfo("购买成功,物品已获得");
			} else if (msg.what == 7) {
				UrlMessage urlmessage = (UrlMessage) msg.obj; // 得到传过来的参数
				theActivity.updateUserId(urlmessage.urlPath);
			} else if (msg.what == 8) {
				theActivity.getInfo("尊敬的用户，您本月消费的金额已累计超过月限额，请下个月再来。");
			} else if (msg.what == 9) {
				theActivity.getInfo("尊敬的用户，您今天消费的金额已累计超过今日限额，请明天再来。");
			} else if (msg.what == 10) {
				theActivity.getInfo("检查手机是否可以发短信");
			} else if (msg.what == 11) {
				theActivity.getInfo("1.确认使用的手机是装有移动卡的设备\n2.换卡或换设备再试");
			} else if (msg.what == 12) {
				theActivity.getInfo("支付权限受阻,请在权限管理\n内开对应用开启权限.");
			} else if (msg.what >= 100) {
				theActivity.startSmsBuy(msg.what);
			}
		};
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new LuaGLSurfaceView(this);
		// Chooses 5-6-5 colour bits, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	public void onResume() {
		super.onResume();
		xywall.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		xywall.onPause();
	}

	public String getUDID() {
		// Locked on the class so two callers cannot both miss the stored id and write different
		// ones.
		synchronized (XyXx.class) {
			final SharedPreferences prefs = getSharedPreferences("gank_device_id", MODE_PRIVATE);
			final String id = prefs.getString("gank_device_id", null);
			if (id != null) {
				return id;
			} else {
				final String androidId = Secure.getString(
						getContentResolver(), Secure.ANDROID_ID);
				String newId;
				try {
					// When ANDROID_ID equals the fixed value checked here, the telephony device id
					// is hashed instead, and a random UUID is used if that device id is null.
					if (!"9774d56d682e549c".equals(androidId)) {
						// nameUUIDFromBytes gives the same UUID for the same bytes, so the id is
						// stable even before it is stored.
						newId = UUID.nameUUIDFromBytes(
								androidId.getBytes("utf8")).toString();
					} else {
						final String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
								.getDeviceId();
						newId = deviceId != null ? UUID.nameUUIDFromBytes(
								deviceId.getBytes("utf8")).toString() : UUID
								.randomUUID().toString();
					}
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				// commit writes synchronously, so later calls read this id back instead of making
				// a new one.
				prefs.edit().putString("gank_device_id", newId).commit();
				return newId;
			}
		}
	}

	/**
	 * The message runs later on the handler's thread, not in the caller.
	 */
	public static void sendInteractMessage(int sid) {
		Message msg = new Message(); // 创建一个message
		msg.what = sid;
		handler.sendMessage(msg);
	}

	/**
	 * Wraps the string in a UrlMessage for the handler's ids 0, 1 and 7.
	 */
	public static void callJavaUrl(final String tUrl, final int sid) {
		Message msg = new Message(); // 创建一个message
		msg.what = sid;
		msg.obj = new UrlMessage(tUrl);
		handler.sendMessage(msg);
	}

	public static class UrlMessage {
		public String urlPath;

		public UrlMessage(String upath) {
			urlPath = upath;
		}
	}

	/**
	 * Null or empty input leaves the previous cid unchanged.
	 */
	public void updateUserId(String cstr) {
		if (cstr != null && !cstr.equals("")) {
			cid = cstr;
		}
	}

	public void onBillingFail() {
		// 0 is the failure value passed back to the game.
		Cocos2dxHelper.setSmsBuyResult(0);
	}

	public void onBillingSuccess() {
		XyXx.sendInteractMessage(6);
		// Reports the stored purchase index, for example 103, as the success value.
		Cocos2dxHelper.setSmsBuyResult(buyIndex);
	}

	public void startSmsBuy(int sindex) {
		buyIndex = sindex;
		// The item code appends sindex minus 99 to the fixed prefix: sindex 100 gives suffix 1,
		// and 112 gives 12.
		String sms_code = "3000088427730" + String.valueOf(sindex - 99);
		String userId = "";
		if (cid.endsWith("")) {
			userId = uuid.substring(0, 16);
			userId = userId.replaceAll("-", "A");
		}
		try {
			// The outcome arrives later through mListener; if this call throws, a permission-help
			// toast is shown and no result is sent to the game.
			purchase.smsOrder(context, sms_code, mListener);
		} catch (Exception e) {
			String str = "支付权限受阻,请在权限管理内开对应用开启权限."
					+ "\n①设置->权限管理->应用程序->小鸡哔哔->信任此应用程序"
					+ "\n②设置完毕后重启游戏即可进行支付。"
					+ "\n③不同手机权限管理的位置不同，请根据手机找到权限管理并开启"
					+ "\n注:一般手机安装的权限管理工具有，安全助手、i 管家、";
			getInfo(str);
			e.printStackTrace();
		}
	}

	public void playXywall() {
		xywall.startShowWall();
	}

	public void gotoUrl(String urlPath) {
		Uri uri = Uri.parse(urlPath);
		Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(downloadIntent);
	}

	public void getInfo(String hTxt) {
		Toast toast = Toast.makeText(this, hTxt, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void mainShowCamera() {
		// Without mounted external storage, 999 is reported at once instead of opening the camera.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "没有发现sdcard,不能使用此功能", Toast.LENGTH_SHORT).show();
			Cocos2dxHelper.setSmsBuyResult(999);
		} else {
			// 用于保存调用相机拍照后所生成的文件
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full photo to temptp.jpg in the external storage root, which
			// case 2 of onActivityResult reads back.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "temptp.jpg")));
			startActivityForResult(intent, 2);
		}
	}

	public void mainChoosePhoto() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, "没有发现sdcard,不能使用此功能", Toast.LENGTH_SHORT).show();
			Cocos2dxHelper.setSmsBuyResult(999);
		} else {
			// Asks the picker to crop to a 1:1, 100x100 image and return it as the data extra, so
			// request code 3 goes straight to savePicToSdcard.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result reports nothing to the game.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 2:// 当选择拍照时调用
				// Request 2 feeds the saved photo into the crop step, whose result comes back as
				// request 3.
				File temp = new File(Environment.getExternalStorageDirectory()
						+ "/temptp.jpg");
				startPhotoZoom(Uri.fromFile(temp));
				break;
			case 3:// 裁剪完成后保存图片
				savePicToSdcard(data);
				break;
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Uses the same 100x100 square crop extras as mainChoosePhoto, so both paths end in
		// savePicToSdcard with a bitmap in data.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	public void createDirIfMissing(String filePath) {
		File f = new File(filePath);
		// mkdirs also creates any missing parent directories.
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	public void savePicToSdcard(Intent picdata) {
		Bundle extras = picdata == null ? null : picdata.getExtras();
		// A missing intent, extras bundle or data bitmap reports 999.
		Bitmap bitmap = extras == null ? null : (Bitmap) extras.get("data");
		if (bitmap == null) {
			Cocos2dxHelper.setSmsBuyResult(999);
			return;
		}
		FileOutputStream b = null;
		// The directories are made again in case they were removed since onCreate.
		createDirIfMissing("/sdcard/gardabex/");
		createDirIfMissing("/sdcard/gardabex/popstar");
		createDirIfMissing("/sdcard/gardabex/popstar/avator");
		String file = "/sdcard/gardabex/popstar/avator/myheader.png";
		boolean issucc = false;
		try {
			b = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 has no effect; issucc stays false if the file
			// cannot be opened.
			issucc = bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Flush and close run even when compress fails; an error here is only logged.
			try {
				if (b != null) {
					b.flush();
					b.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 1000 tells the game the avatar file was written, and 999 that it was not.
		if (issucc) {
			Cocos2dxHelper.setSmsBuyResult(1000);
		} else {
			Cocos2dxHelper.setSmsBuyResult(999);
		}
	}

}
