/*
 * Runs LorriviaActivity under Robolectric against a fresh loopback ActivationServer for each test,
 * started in open and stopped in close. Views are found by their visible text through
 * LorriviaStart.find and then clicked. The tests check the resulting layouts, the files written to
 * the app's files directory, started intents, dialog messages and the query the server last
 * received.
 */
package com.lorrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LorriviaTest{
	ActivationServer server;
	LorriviaActivity activity;
	ViewGroup screen;
	EditText field;
	
	@Before
	public void open() throws Exception{
		server = new ActivationServer();
		activity = LorriviaStart.open(server.address());
		screen = activity.findViewById(android.R.id.content);
		// The prompt is the field's own text rather than a hint, so matching it finds the EditText
		// itself, and clicking the field clears it.
		field = (EditText) find("Please enter your Download Code");
	}
	
	@After
	public void close(){
		server.server.stop(0);
		// version is static and the launch test leaves it at 4, so it is set back to the default
		// here.
		LorriviaActivity.version = 2;
	}
	
	View find(String text){
		return LorriviaStart.find(screen, text);
	}
	
	/**
	 * Types the code, clicks Continue and returns the newest alert dialog's message, which is
	 * where each activation outcome is shown.
	 */
	String activationStatus(String code){
		field.setText(code);
		find("Continue").performClick();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
	
	void assertOpensAdvertiserSite(View clicked){
		clicked.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(Lorrivia.advertiserSite), intent.getData());
	}
	
	@Test
	public void splashShowsSponsorAndCopiesImage(){
		// The splash is the Launch button's parent: child 0 is the sponsor caption and child 1 is
		// the sponsor image.
		ViewGroup splash = (ViewGroup) find("Launch app").getParent();
		assertEquals("This app has been brought to you by:", ((TextView) splash.getChildAt(0)).getText());
		assertNotNull(((ImageView) splash.getChildAt(1)).getDrawable());
		assertNotNull(find("Go to Advertiser's Site"));
		assertTrue(new File(activity.getFilesDir(), "mobiroosplash.png").exists());
	}
	
	@Test
	public void advertiserButtonOpensSite(){
		assertOpensAdvertiserSite(find("Go to Advertiser's Site"));
	}
	
	@Test
	public void launchAppPlacesBannerByVersion(){
		// The button keeps its listener after each screen swap, and version is read on every
		// click, so one reference drives all four cases.
		View launch = find("Launch app");
		LorriviaActivity.version = 1;
		launch.performClick();
		assertTrue(screen.getChildAt(0) instanceof LorriviaBanner);
		assertTrue(new File(activity.getFilesDir(), "mobiroobanner.png").exists());
		
		LorriviaActivity.version = 2;
		launch.performClick();
		// Version 2 puts the banner first and the plain app view second, and version 3 reverses
		// that order.
		ViewGroup over = (ViewGroup) screen.getChildAt(0);
		assertTrue(over.getChildAt(0) instanceof LorriviaBanner);
		assertEquals(View.class, over.getChildAt(1).getClass());
		
		LorriviaActivity.version = 3;
		launch.performClick();
		ViewGroup under = (ViewGroup) screen.getChildAt(0);
		assertEquals(View.class, under.getChildAt(0).getClass());
		assertTrue(under.getChildAt(1) instanceof LorriviaBanner);
		assertOpensAdvertiserSite(under.getChildAt(1));
		
		// An unsupported version puts a message TextView in place of any banner.
		LorriviaActivity.version = 4;
		launch.performClick();
		assertEquals("Version not supported. Please check version in LorriviaActivity.", ((TextView) screen.getChildAt(0)).getText());
	}
	
	@Test
	public void firstOpenShowsActivationScreenOverHiddenSplash(){
		// On the activation screen, child 0 is an image and child 2 is the Continue button, while
		// the splash behind it is GONE.
		ViewGroup activation = (ViewGroup) field.getParent();
		assertEquals(View.VISIBLE, activation.getVisibility());
		assertNotNull(((ImageView) activation.getChildAt(0)).getDrawable());
		assertEquals("Continue", ((TextView) activation.getChildAt(2)).getText().toString().trim());
		assertEquals(View.GONE, ((View) find("Launch app").getParent()).getVisibility());
		field.performClick();
		assertEquals("", field.getText().toString());
	}
	
	@Test
	public void continueSendsCodeAndShowsRefusal(){
		// A code with a space is refused before any request is sent, which the empty received map
		// confirms.
		assertEquals("Please remove all spaces in the download code and try again.", activationStatus("AB 12"));
		assertTrue(server.received.isEmpty());
		
		// A well-formed code sends all four query parameters, and the stub's refusal keeps the
		// activation screen up and writes no auth file.
		String answer = activationStatus("AB12");
		assertEquals(Lorrivia.campaignCode, server.received.get("campaign_code"));
		assertEquals(Lorrivia.appCode, server.received.get("app_code"));
		assertEquals(LorriviaStart.IMEI, server.received.get("device_pin"));
		assertEquals("AB12", server.received.get("download_code"));
		assertTrue(answer, answer.contains("AB12") && answer.contains(Lorrivia.appCode));
		assertEquals(View.VISIBLE, ((View) field.getParent()).getVisibility());
		assertEquals(View.GONE, ((View) find("Launch app").getParent()).getVisibility());
		assertFalse(new File(activity.getFilesDir() + Lorrivia.authURI).exists());
	}
	
	@Test
	public void continueWithNoServerShowsNetworkError(){
		// With the server stopped, the request fails and the network error message is shown.
		server.server.stop(0);
		assertEquals("Network error: Please connect to the internet to authenticate your app.", activationStatus("AB12"));
	}
	
	@Test
	public void continueWithHexDeviceIdShowsErrorAndSendsNothing(){
		// A device id containing hex letters gives the support error and sends no request at all.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("A1000021ABCDEF");
		assertEquals("Connection error. Please contact support@helpdesk.example", activationStatus("AB12"));
		assertTrue(server.received.isEmpty());
	}
}
