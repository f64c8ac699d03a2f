/*
 * Shows a full-screen promotional layer over the host activity, driven by JSON POSTs to the server
 * at path. The constructor adds a hidden overlay and starts JudgeSwitch on a background thread; if
 * the reply's "open" is 1, it stores the video URL, download link, package and name, then asks the
 * handler to build the popup. drawPopupUi then downloads the video to external storage when space
 * allows, or falls back to fetching a picture through showImage; either path sets isReady.
 * startShowWall, called by the host, shows the layer only once isReady is nonzero and plays the
 * video when it is 1. Background threads reach the views only through the handler's message codes
 * 100 to 103.
 */
package com.gardabex.adVideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardabex.xyxx.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class XyWall { 
	/**
	 * Static, so it holds the activity passed to the latest instance; getUDID reads it and needs a
	 * constructor to have run first.
	 */
	private static Activity context;
	private static VideoView videoView; 
	/**
	 * Every request is a JSON POST here, told apart by "type": 0 settings, 1 picture, 2 click, 3
	 * installed.
	 */
	public   static  String path = "http://203.0.113.10:8082/myweb/AvPash";
	protected static final String PREFS_FILE = "gank_device_id.xml";
	protected static final String PREFS_DEVICE_ID = "gank_device_id";
	/**
	 * Computed once per process by getUDID and persisted under PREFS_DEVICE_ID in PREFS_FILE.
	 */
	protected static String uuid; 
 
	private ImageView image=null;
	private TextView textview=null;

	private String mpurl = "";
	private String downurl="";
	private String packageName="";
	/**
	 * Filled from the server's "chick" field: any nonzero value skips the click report, and 1
	 * triggers the installed report in JudgeSwitch.
	 */
	private int isClick=0;
	/**
	 * 0 nothing ready, 1 video saved at mpPath, 2 picture loaded; written by download threads and
	 * read by startShowWall.
	 */
	private volatile int isReady = 0;
	private String mpPath = "";
	RelativeLayout videoLayout;
	RelativeLayout piclayout;
	final FrameLayout flayout;
	private FrameLayout sunLayout;
	private Thread videoThread;
	private String gameName;
		// 声明一个Handler对象
		Handler handler = new Handler() {
			// 重写handleMessage方法,根据msg中what的值判断是否执行后续操作
			@Override
			public void handleMessage(Message msg) {
				// Runs on the Looper of the thread that built this object, so view work happens
				// there: 100 builds the popup, 101 plays a file path, 102 falls back to the
				// picture, 103 sets a bitmap.
				if(msg.what == 100)
				{
					drawPopupUi(); 
				}else if(msg.what == 101)
				{
					playVideoByFile((String) msg.obj);					 
				}else if(msg.what == 102)
				{
					startDownPic(); 
				}else if(msg.what == 103)
				{
					image.setImageBitmap((Bitmap) msg.obj);
				}
			}
		};

	    Runnable videoDownload = new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				// mpPath is later built from this absolute directory plus vname, while the
				// download itself is given the relative "tmpdir/".
				String sPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/tmpdir"; // SD卡根目录下的tmpdir

				File file = new File(sPath);
				if (!file.exists()) { //dir
				   file.mkdir();

				}

				// The file name is the text after the last slash, e.g. ".../ads/clip.mp4" gives
				// "clip.mp4"; a URL without a slash yields the whole string.
				String vname =  mpurl.substring(mpurl.lastIndexOf("/")+1);
				HttpDownloadUtil httpDownloadUtil = new HttpDownloadUtil();
				int result = httpDownloadUtil.downFile(mpurl,"tmpdir/",vname);
				System.out.println("-------------------result="+result);
				// An earlier download (1) counts as success, so a cached video is reused without a
				// new fetch.
				if(result==0||result==1)
				{
					 
					mpPath = sPath+"/"+vname;
					isReady=1;
				}else
				{
					// Failure falls back to the picture via message 102, because startDownPic
					// inflates views and must run on the handler's thread.
					handler.obtainMessage(102,"hi").sendToTarget();//发个空消息，通知handler去下载图片
				}
			}
		};

	public XyWall(Activity fcontext) {
		this.context = fcontext;
		// The decor view is cast to FrameLayout so the overlay can sit on top of all window
		// content.
		flayout = (FrameLayout) fcontext.getWindow()
				.getDecorView();
		sunLayout = new FrameLayout(fcontext);
		FrameLayout.LayoutParams wallParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		flayout.addView(sunLayout, wallParams);
		sunLayout.setVisibility(View.GONE);

		// Consuming clicks keeps taps on the overlay from reaching the views beneath it.
		sunLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("touch is being shield");			
			}
		});
		// Created here but started only from drawPopupUi, and only when storage allows the video.
		videoThread= new Thread(videoDownload); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				 
				// JudgeSwitch does network I/O, so it runs off the constructor's thread.
				JudgeSwitch(); 
			}

		}).start(); 
	}
	
	public void startDownPic()
	{
		piclayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.xy_pic_wall, null);

    	sunLayout.addView(piclayout);
		image = piclayout.findViewById(R.id.imageView1);

		
		// showImage posts a network request, so it gets its own thread and returns its bitmap
		// through message 103.
		new Thread(new Runnable() {
			@Override
			public void run() {
				showImage();
			}
		}).start();
	}
	
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 310 dp at density 2.0 gives 620.5, truncated to 620.
		return (int) (dpValue * scale + 0.5f);
	}

	public void playVideoByFile(String fname)
	{
		videoView = new VideoView(context);
		videoView.setVideo(fname);

		videoLayout= new RelativeLayout(context);
		RelativeLayout.LayoutParams videoparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);

		sunLayout.addView(videoLayout, videoparams);
		// A 464-unit design width is mapped onto a 310 dp box and the video takes 70% of 350
		// scaled units: at 620 px, scale is about 1.336, height (int)(327.4) = 327 and width 600.
		int boxWidth = dip2px(context,310);
		float scale = (float)boxWidth/464;
		System.out.println("scale="+scale);
		 
		int videoHeight = (int) (350*scale*0.7);
		System.out.println("boxWidth="+boxWidth+" videoHeight="+videoHeight);
		RelativeLayout.LayoutParams videoLayoutparams = new RelativeLayout.LayoutParams(boxWidth-20, videoHeight);
		videoLayoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoLayout.addView(videoView,videoLayoutparams);
		videoView.setZOrderMediaOverlay(true); 
	}

	public void drawPopupUi(){

		RelativeLayout rbox = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.xy_pic_box, null);

		sunLayout.addView(rbox);

		ImageView iview = rbox.findViewById(R.id.imageView_box);

		int width = iview.getWidth();

		System.err.println("---------------------------width="+width);

		iview.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {

				// The download link opens on every tap; only the report below is guarded by
				// isClick.
				Uri uri = Uri.parse(downurl);
				Intent downloadIntent =
						new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(downloadIntent);
				 
				if(isClick!=0)return;

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Type-2 click report; the response is ignored and exceptions are only
						// printed.
						HttpPost request = new HttpPost(path);

						try {
							String udid = getUDID(); 
							JSONObject obj = new JSONObject();
							obj.put("type", 2);
							obj.put("udid",udid);
							obj.put("pname", packageName); 
							StringEntity entity = new StringEntity(obj.toString()); 
							request.setEntity(entity);  
							//send 
							HttpClient client = new DefaultHttpClient();  

							client.execute(request);  
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();


				
			}
		});

		textview = rbox.findViewById(R.id.textView1);
		 
		textview.setText(gameName);
		
		
		// No mounted storage, or under 1 MB free, selects the picture; otherwise the video is
		// downloaded. Sizes are whole MB, so anything below 1 MB counts as 0.
		boolean isexist = ExistSDCard();
		
		if(!isexist)
		{
			startDownPic();
		}else
		{
		     if(isexist)
		      {
		       if(getSDFreeSize()<1)
		       {
		    	   startDownPic();
		       }else
		       {
		    	   videoThread.start();
		       }
		      }    
			
		}
		
		
		
		
		


		ImageButton button = rbox.findViewById(R.id.imageButton1);		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing hides the layer and drops the video view and its layout; a later
				// startShowWall with isReady 1 rebuilds them through message 101.
				sunLayout.setVisibility(View.GONE);
				if(videoView!=null)
				{
					videoView.stop();

					videoView=null;
					videoLayout.removeAllViews();
					 
					sunLayout.removeView(videoLayout);
				}				
			}
		});
	}
	
	/**
	 * Reads the whole reply into one string and parses it as JSON; any missing key or non-numeric
	 * "open" lands in the catch before message 100 is sent.
	 */
	public void JudgeSwitch() {	 
		HttpPost request = new HttpPost(path);
		try {
			String udid = getUDID(); 
			
			System.err.println("----------------------udid="+udid);
			JSONObject obj = new JSONObject();
			obj.put("type", 0);
			obj.put("udid",udid);
			StringEntity entity = new StringEntity(obj.toString()); 
			request.setEntity(entity);  
			//send 
			HttpClient client = new DefaultHttpClient();  

			HttpResponse response = client.execute(request);  
			if (response.getStatusLine().getStatusCode() == 200) {
				String result = "";
				//get return data
				final HttpEntity entityr = response.getEntity();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(entityr.getContent(),"UTF-8"));

				String str;
				while ((str = br.readLine()) != null) {
					result += str;
				}

				System.err.println("result="+result);
				JSONObject dataJson = new JSONObject(result);

				int open = Integer.parseInt(dataJson.getString("open"));

				mpurl = dataJson.getString("vurl");
				downurl = dataJson.getString("durl");
				packageName = dataJson.getString("pack");
				 
				isClick = dataJson.getInt("chick");
				gameName =  dataJson.getString("name");

				System.err.println("open="+open+" mpurl="+mpurl+" downurl="+downurl+" packageName="+packageName+" gameName="+gameName);
				if(open!=1)
				{
					return;
				}
				//show ui
				handler.obtainMessage(100,"hi").sendToTarget();
				// When "chick" is 1, a type-3 report is sent only if the promoted package is
				// already installed.
				if(isClick==1)
				{
					if(!isPackageInstalled())return;
					HttpPost request1 = new HttpPost(path);
					JSONObject obj1 = new JSONObject();
					obj1.put("type", 3);
					obj1.put("udid",udid);
					obj1.put("pname", packageName); 
					StringEntity entity1 = new StringEntity(obj1.toString()); 
					request1.setEntity(entity1);  
					//send 
					HttpClient client1 = new DefaultHttpClient();  

					HttpResponse response1 = client1.execute(request1); 
					 
				}

			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Skips entries without a versionName and system apps, so only a user-installed app with the
	 * same package name counts.
	 */
	private boolean isPackageInstalled() {
		boolean flag=false;
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0); 
		for (int i = 0; i < packs.size(); i++) { 
			PackageInfo p = packs.get(i); 
			if (p.versionName == null) 
			{ 
				continue; 
			} 
			if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			{
				if(p.packageName.equals(packageName))
				{
					flag=true;
					break;

				}				 			 			 
			}
		} 
		return flag;
	}
	private boolean ExistSDCard() { 

		boolean flag=false;
		if (android.os.Environment.getExternalStorageState().equals(

				android.os.Environment.MEDIA_MOUNTED)) {

			flag = true;

		} else { 
			flag= false; 
		} 
		return flag;
	}
	/** 
	 * 获取SD卡的剩余容量 单位MB 
	 *  
	 * @return 
	 */  
	public long getSDFreeSize() {
		// 取得SD卡文件路径
		File path = Environment.getExternalStorageDirectory(); 
		// Available blocks times block size, integer-divided to MB: 1000 blocks of 4096 bytes make
		// 4,096,000 bytes, which gives 3.
		StatFs sf = new StatFs(path.getPath()); 
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize(); 
		// 空闲的数据块的数量
		long freeBlocks = sf.getAvailableBlocks();  
		// 返回SD卡空闲大小

		return (freeBlocks * blockSize) / 1024 / 1024; // 单位MB
	} 


	public void showImage()
	{ 

		HttpPost request = new HttpPost(path);

		//send String

		try {
			String udid = getUDID();

			 
			JSONObject obj = new JSONObject();
			obj.put("type", 1);//image
			obj.put("udid",udid);
			StringEntity entity = new StringEntity(obj.toString()); 
			request.setEntity(entity);  
			//send 
			HttpClient client = new DefaultHttpClient();  

			HttpResponse response = client.execute(request);  
			if (response.getStatusLine().getStatusCode() == 200) {

				//get return data
				final HttpEntity entityr = response.getEntity();
				BufferedReader br = new BufferedReader(
						new InputStreamReader(entityr.getContent(),"UTF-8"));

				String str="";
				String result="";
				while ((str = br.readLine()) != null) {
					result += str;
				}
				// An empty body leaves isReady unchanged, so startShowWall stays a no-op.
				if(!result.equals(""))
				{

					JSONObject json  = new JSONObject(result);
					String picStr = json.getString("data");
					// The "data" string is Base64-decoded and zlib-decompressed into image bytes;
					// a null bitmap still reaches message 103.
					Bitmap bitmap = getBitmapFromByte(picStr);
					handler.obtainMessage(103,bitmap).sendToTarget();
					isReady = 2;
				}
			}
		}
		catch (Exception e) {
			 e.printStackTrace();
		}

	}


	/**
	 * Returns null for null input or when any decoding step throws.
	 */
	public static Bitmap getBitmapFromByte(String base64Str){ 
		if(null==base64Str){
			return null;  

		} 
		byte[] compress;
		Bitmap bitmap=null;
		try {
			compress = Base64.decode(base64Str); 
			byte[] decompress = ZLibUtils.decompress(compress); 
			bitmap = BitmapFactory.decodeByteArray(decompress, 0, decompress.length);
		} catch (Exception e) { 
			return bitmap;
		} 


		return bitmap; 

	}
	public static String getUDID()
	{
		// The second check under the class lock keeps two threads from creating different ids.
		if (uuid == null) {
			synchronized (XyWall.class) {
				if (uuid == null) {
					final SharedPreferences prefs = context.getSharedPreferences(
							PREFS_FILE, Context.MODE_PRIVATE);
					// A stored id wins, so the value is the same across launches.
					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					if (id != null) {
						uuid = id;
					} else {
						final String androidId = Settings.Secure.getString(
								context.getContentResolver(), Settings.Secure.ANDROID_ID);
						try {
							// Otherwise a name-based UUID comes from the Android ID, or, when it
							// equals this fixed value, from the telephony device ID, or, if that
							// is null, from a random UUID.
							if (!"9774d56d682e549c".equals(androidId)) {
								uuid = UUID.nameUUIDFromBytes(
										androidId.getBytes("utf8")).toString();
							} else {
								final String deviceId = ((TelephonyManager) context.getSystemService(
										Context.TELEPHONY_SERVICE)).getDeviceId();
								uuid = deviceId != null ? UUID
										.nameUUIDFromBytes(
												deviceId.getBytes("utf8"))
												.toString() : UUID.randomUUID()
												.toString();
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}
						prefs.edit().putString(PREFS_DEVICE_ID, uuid)
						.commit();
					}
				}
			}
		} 
		return uuid;
	}
	
	public void onPause()
	{
		// Forwards the host's lifecycle to the video while one exists.
		if(videoView!=null)
		{
			System.out.println("99999999---------------11111111111111");
			videoView.pause();
		}
	}
	public void onResume()
	{
		if(videoView!=null)
		{
			
			videoView.resume();
		}
	}
	
	public void startShowWall()
	{
		// A no-op until a download thread has finished; with isReady 2 the layer appears with the
		// picture set by message 103.
		if(isReady==0)return;
		sunLayout.setVisibility(View.VISIBLE);
		if(isReady==1)
		{
			handler.obtainMessage(101,mpPath).sendToTarget();
		}
	}
}
