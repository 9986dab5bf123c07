/*
 * Builds the views for an advertiser splash screen and a clickable banner, caching each image as a
 * PNG file in app storage. It also gates the splash behind a one-time download-code activation.
 * getLorriviaSplash returns a frame holding the splash layout. If isAuthenticated finds no
 * matching stored value, the frame also holds an activation screen stacked over the hidden splash.
 * That screen sends the code and device ID to activationServer. On a "Success" reply it reveals
 * the splash and writes the XOR-masked device ID and the code to files that later isAuthenticated
 * calls read.
 */
package com.lorrivia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class Lorrivia extends Activity{
	
	//-----------------------
	//SETTINGS
	//-----------------------
	
	//BACKGROUND SETTINGS
	public static int splashBackground = 0xFFFFFFFF; //the background of the splash image
	public static int bannerBackground = 0xFFFFFFFF; //the background of the banner
	/**
	 * Static initializers run in textual order, so this copies splashBackground's value once at
	 * class load. Changing splashBackground afterwards does not change it.
	 */
	public static int authBackground = splashBackground; //background for download code screen
	
	//SERVER/SERVICE SETTINGS
	public static String advertiserSite = "http://www.adsite.example"; //the site opened when the banner or the advertiser button is clicked
	/**
	 * campaignCode and appCode are appended as-is to the activation request as the campaign_code
	 * and app_code query parameters. Unlike the download code, they are not URL-encoded.
	 */
	public static String campaignCode = "abc123";
	public static String appCode = "bestappever";
	/**
	 * The query string is joined on with "?", so this base URL must not already contain a query.
	 */
	public static String activationServer = "http://www.activation.example/test/WebAppActivation/default.aspx";
	
	//PRELOAD SETTINGS
	public static int minUsageTime = 5000;
	
	//DEV SETTINGS
	private static final long magicNumber = 1337; //xor key for the stored authentication value
	
	//---------------------
	//OVERRIDE METHODS
	//---------------------
	
	public static void LorriviaOnOpen(Context con){
		
	}
	
	public static void LorriviaOnClose(Context con){
		
	}
	
	//------------------------
	// DEV LIBRARIES
	//------------------------
	
	public static String splashImageURI = "/mobiroosplash.png";
	/**
	 * These names are concatenated straight onto the files-directory path string, so each must
	 * begin with "/".
	 */
	public static String bannerImageURI = "/mobiroobanner.png";
	
	public static String endTimeURI = "/endtime.end";
	public static String startTimeURI = "/starttime.start";
	public static String bannerCountURI = "/bannercount.cnt";
	/**
	 * This file holds the masked device ID as decimal text. authScreen writes it and
	 * isAuthenticated reads its first line.
	 */
	public static String authURI = "/nothingto.see";
	/**
	 * Receives the accepted download code after a Success reply.
	 */
	public static String downloadCodeURI = "/download.code";
	public static String TAG = "LorriviaLibraries";
	
	/**
	 * A non-appending FileOutputStream replaces any existing content, and the bytes use the
	 * platform default charset. Failures are only logged, so callers cannot tell whether the write
	 * happened.
	 */
	static void writeString(File filename, String data) {
		try (FileOutputStream fos = new FileOutputStream(filename)) {
		    byte[] dataArray = data.getBytes();
			fos.write(dataArray);
		    fos.flush();
		}
		catch (Exception e) {
		    Log.e(TAG,"Error writing file. File: "+filename.toString()+" Data: "+data);
		}
	}
	
	//------------------------------
	//TABLE OF CONTENTS
	//------------------------------
	//1. SPLASH SCREEN
	//2. BANNER
	//3. AUTHENTICATION
	//------------------------------
	
	//-----------------------------
	// 1. SPLASH SCREEN
	//-----------------------------
	public static View[] getLorriviaSplash(final Context context, int splashID){
		File dir = context.getFilesDir();
		// mkdir returns false without throwing when the directory already exists.
		dir.mkdir();
		File splashf = new File(dir.toString()+splashImageURI);
		Drawable splashImg;
		try {
			// The resource is copied to a PNG only on the first call and later calls reuse the
			// cached file. A changed splashID image therefore does not appear until that file is
			// removed.
			if(!splashf.exists()){
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), splashID);
		    FileOutputStream fos = new FileOutputStream(splashf);
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    fos.flush();
		    fos.close();
			}
		    splashImg = Drawable.createFromPath(splashf.toString());
		}
		catch (Exception e) {
		   Log.e(TAG,"Error writing splash image.");
		   e.printStackTrace();
		   // Any failure while decoding, writing or reading falls back to decoding the resource
		   // directly. The splash still shows, just without the cached file.
		   splashImg = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), splashID));
		}
		int spacer;
		Configuration config = context.getResources().getConfiguration();
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			spacer = 5 * 2;
		}
		else{
			spacer = 5;
		}
		ImageView splash = new ImageView(context);
		// The height is the resource bitmap's pixel height, decoded again here independently of
		// the cached file. The width fills the parent.
		LayoutParams splashLayout = new LayoutParams(LayoutParams.FILL_PARENT, BitmapFactory.decodeResource(context.getResources(), splashID).getHeight());
		splash.setLayoutParams(splashLayout);
		splash.setImageDrawable(splashImg);
		splash.setBackgroundColor(splashBackground);
		
		// This empty text row separates the image from the buttons.
		TextView bl = new TextView(context);
		bl.setText("");
		LayoutParams blLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bl.setLayoutParams(blLayout);
		
		final Button web = new Button(context);
		final Button app = new Button(context);
		
		web.setText("Go to Advertiser's Site");
		app.setText("      Launch app       ");
		
		LayoutParams blockLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		web.setLayoutParams(blockLayout);
		app.setLayoutParams(blockLayout);
		
		TextView header = new TextView(context);
		header.setTextColor(Color.BLACK);
		header.setText("This app has been brought to you by:");
		LayoutParams textLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(textLayout);
		header.setGravity(Gravity.CENTER_HORIZONTAL);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LayoutParams mainLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		ll.setLayoutParams(mainLayout);
		// The whole column is hard-coded white, while only the image view takes splashBackground.
		ll.setBackgroundColor(Color.WHITE);
		ll.addView(header);
		ll.addView(splash);
		ll.addView(bl);
		ll.addView(web);
		ll.addView(app);
		ll.setHorizontalGravity(Gravity.CENTER);
		ll.setVerticalGravity(Gravity.TOP);

		web.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
	        	Uri uri = Uri.parse(advertiserSite);
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            v.getContext().startActivity(intent);               
			}
		});
		
		FrameLayout main = new FrameLayout(context);
		main.addView(ll);
		// Until activation succeeds, the splash column is GONE and the activation screen sits on
		// top in the FrameLayout. ll is passed in so that screen can make the column visible on
		// success.
		if(!isAuthenticated(context)){
			ll.setVisibility(View.GONE);
			main.addView(authScreen(context, splashID, ll));
		}
		// Index 0 is the root view to display. Index 1 is the launch button, which gets no
		// listener here so the caller can attach its own.
		View[] views = {main, app};
		return views;
	}
	
	//---------------------------------
	// 2. BANNER
	//---------------------------------
	
	public static View getLorriviaBanner(final Context context, View screen, int bannerID, int version){
		File dir = context.getFilesDir();
		dir.mkdir();
		File bannerf = new File(dir.toString()+bannerImageURI);
		Drawable bannerImg;
		View v;
		try {
			// As with the splash, the PNG is cached only once, so later calls show the stored file
			// rather than bannerID's current image.
			if(!bannerf.exists()){
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bannerID);
	        FileOutputStream fos = new FileOutputStream(bannerf);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        fos.flush();
	        fos.close();
			}
	        bannerImg = Drawable.createFromPath(bannerf.toString());
		}
		catch (Exception e) {
		    Log.e(TAG,"Error writing banner image.");
		    e.printStackTrace();
		    bannerImg = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), bannerID));
		}
        LinearLayout banner_layout = new LinearLayout(context);
		banner_layout.setOrientation(LinearLayout.VERTICAL);
        
        // The banner opens advertiserSite on click, just like the splash's web button.
        LorriviaBanner banner = new LorriviaBanner(context);
        banner.setBackgroundColor(bannerBackground);
        banner.setImageDrawable(bannerImg);
		LayoutParams bannerLayout = new LayoutParams(LayoutParams.FILL_PARENT, BitmapFactory.decodeResource(context.getResources(), bannerID).getHeight());
        banner.setLayoutParams(bannerLayout);
        banner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	Uri uri = Uri.parse(advertiserSite);
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            v.getContext().startActivity(intent);               
			}
		});

		// Version 1 returns the banner alone and ignores screen. Version 2 puts the banner above
		// screen and 3 puts it below. Any other value returns an error TextView. For 2 and 3,
		// screen must not already have a parent, since addView throws IllegalStateException for
		// such a view.
		if(version == 1){
			v = banner;
		}
		else if(version == 2){
			banner_layout.addView(banner);
			banner_layout.addView(screen);
			v = banner_layout;
		}
		else if(version == 3){
			// BOTTOM gravity pushes both children to the bottom when together they are shorter
			// than the layout.
			banner_layout.setGravity(Gravity.BOTTOM);
			banner_layout.addView(screen);
			banner_layout.addView(banner);
			v = banner_layout;
		}
		else{
			TextView err = new TextView(context);
			v = err;
			err.setText("Version not supported. Please check version in LorriviaActivity.");
		}
		return v;
	}
	
	//---------------------------------
	// 3. AUTHENTICATION
	//---------------------------------
	
	private static boolean isAuthenticated(Context context){
		boolean authorized;
		try{
			// A missing file, an empty first line (readLine gives null) or non-numeric text throws
			// here. Any of these lands in the catch and yields false.
			BufferedReader brCount = new BufferedReader(new FileReader(context.getFilesDir().toString()+authURI));
			Long crypto = Long.parseLong(brCount.readLine());
			brCount.close();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
			// A device ID that is not a decimal number throws here, so such a device is never
			// reported as authenticated.
			Long IMEI = Long.parseLong(tm.getDeviceId());
			// The same key masks on write and unmasks on read because (x ^ k) ^ k == x. For
			// example, a stored 1745 ^ 1337 gives 1000, which matches a device ID of 1000.
			authorized = (crypto ^ magicNumber) == IMEI; //this is an xor operation as opposed to encryption
		}
		catch(Exception e){
			e.printStackTrace();
			authorized = false;
		}
		return authorized;
	}
	

	/**
	 * Lays out the splash image, a code field and a Continue button. splashScreen is the view
	 * revealed after a Success reply.
	 */
	private static View authScreen(final Context context, int splashID, final View splashScreen){
		final LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundColor(authBackground);
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		final EditText et = new EditText(context);
		// The prompt is real field content, not a hint.
		et.setText("Please enter your Download Code");
		LayoutParams textLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		et.setLayoutParams(textLayout);
		et.setEms(15);
		et.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				// The field is cleared only while it still holds the exact prompt, so typed input
				// is never erased by a tap.
				if("Please enter your Download Code".equals(""+et.getText())){
				et.setText("");
				}
			}
		});
		Button b = new Button(context);
		b.setText("   Continue   ");
		b.setLayoutParams( new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		b.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				String downloadCode = ""+et.getText();
				String response;
				// trim drops only leading and trailing spaces. " AB12 " becomes "AB12" and passes,
				// but "AB 12" is rejected. An unchanged prompt also contains spaces, so it is
				// rejected here too.
				downloadCode = downloadCode.trim();
				if(downloadCode.indexOf(" ")>=0){ //there are spaces in the download code
					response = "Please remove all spaces in the download code and try again.";
				}
				else{
				
				//connect to the activation server
				try{
					TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
					long IMEI = Long.parseLong(tm.getDeviceId());
					// Only the download code is URL-encoded. The device ID is a parsed long, so it
					// is plain decimal digits.
					HttpURLConnection httpCon = (HttpURLConnection) new URL(activationServer+"?campaign_code="+campaignCode+"&app_code="+appCode+"&device_pin="+IMEI+"&download_code="+URLEncoder.encode(downloadCode, "UTF-8")).openConnection();
					httpCon.setRequestMethod("GET");
					httpCon.connect();
					// HttpURLConnection throws from getInputStream on an HTTP error status, which
					// falls through to the generic catch.
					InputStream is = httpCon.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read;
					while((read = is.read(buffer)) != -1){
						bytes.write(buffer, 0, read);
					}
					// The body is decoded with the default charset. Only a body equal to
					// "Success", ignoring case, unlocks the app. Anything else, even with a
					// trailing newline, is shown as-is in the dialog.
					response = new String(bytes.toByteArray());
					if(response.equalsIgnoreCase("Success")){
						// The UI is unlocked before the files are written. Because writeString
						// only logs failures, the splash opens this session even if persistence
						// fails, and the next launch asks again.
						ll.setVisibility(View.GONE);
						splashScreen.setVisibility(View.VISIBLE);
						File authorized = new File(context.getFilesDir().toString()+authURI);
						writeString(authorized, Long.toString(IMEI^magicNumber));
						File downloadCodeFile = new File(context.getFilesDir().toString()+downloadCodeURI);
						writeString(downloadCodeFile, downloadCode);
					}
				}
				catch(SocketException e){
					// Socket and DNS failures get the network message. Every other exception,
					// including a non-numeric device ID, gets the contact message.
					response = "Network error: Please connect to the internet to authenticate your app.";
					e.printStackTrace();
				}
				catch(UnknownHostException e){
					response = "Network error: Please connect to the internet to authenticate your app.";
					e.printStackTrace();
				}
				catch(Exception e){
					response = "Connection error. Please contact support@helpdesk.example";
					e.printStackTrace();
				}
				}
				// A dialog is shown on every path, including success, with the server reply or the
				// error text.
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				alertDialog.setTitle("Activation Status");
				alertDialog.setMessage(response);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					} });
				alertDialog.show();
			}
			
		});
		
		ImageView splash = new ImageView(context);
		splash.setImageResource(splashID);
		// The 40-pixel bottom padding separates the image from the code field.
		splash.setPadding(0, 0, 0, 40);
		ll.addView(splash);
		ll.addView(et);
		ll.addView(b);
		return ll;
	}
}
