package com.lorrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorriviaTest{
	LorriviaActivity activity;
	ViewGroup screen;
	
	@Before
	public void open(){
		activity = LorriviaStart.open();
		screen = activity.findViewById(android.R.id.content);
	}
	
	@After
	public void close(){
		LorriviaActivity.version = 2;
	}
	
	View find(String text){
		return LorriviaStart.find(screen, text);
	}
	
	void assertOpensAdvertiserSite(View clicked){
		clicked.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(Lorrivia.advertiserSite), intent.getData());
	}
	
	@Test
	public void splashShowsSponsorAndCopiesImage(){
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
		View launch = find("Launch app");
		LorriviaActivity.version = 1;
		launch.performClick();
		assertTrue(screen.getChildAt(0) instanceof LorriviaBanner);
		assertTrue(new File(activity.getFilesDir(), "mobiroobanner.png").exists());
		
		LorriviaActivity.version = 2;
		launch.performClick();
		ViewGroup over = (ViewGroup) screen.getChildAt(0);
		assertTrue(over.getChildAt(0) instanceof LorriviaBanner);
		assertEquals(View.class, over.getChildAt(1).getClass());
		
		LorriviaActivity.version = 3;
		launch.performClick();
		ViewGroup under = (ViewGroup) screen.getChildAt(0);
		assertEquals(View.class, under.getChildAt(0).getClass());
		assertTrue(under.getChildAt(1) instanceof LorriviaBanner);
		assertOpensAdvertiserSite(under.getChildAt(1));
		
		LorriviaActivity.version = 4;
		launch.performClick();
		assertEquals("Version not supported. Please check version in LorriviaActivity.", ((TextView) screen.getChildAt(0)).getText());
	}
}
