package com.lorrivia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

//The start: opens LorriviaActivity under Robolectric, the Android host here, with the stand-in activation server
//on this machine, and prints what its screen holds; given a download code, enters it and prints the answer.
//mvn test -Dtest=LorriviaStart [-Dcode=YOURCODE]
@RunWith(RobolectricTestRunner.class)
public class LorriviaStart{
	static final String IMEI = "490154203237518"; //the host's part: the Robolectric device has none of its own
	
	static LorriviaActivity open(String server){
		Lorrivia.activationServer = server;
		LorriviaActivity activity = Robolectric.buildActivity(LorriviaActivity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		return activity;
	}
	
	//the first view under v, shown or hidden, whose text is the given one
	static View find(View v, String text){
		if(v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())){
			return v;
		}
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++){
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if(found != null){
				return found;
			}
		}
		return null;
	}
	
	static void print(View v, String indent){
		System.out.println(indent + v.getClass().getSimpleName() + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "") + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		for(int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++){
			print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
	
	@Test
	public void start() throws Exception{
		ActivationServer server = new ActivationServer();
		View screen = open(server.address()).findViewById(android.R.id.content);
		print(screen, "");
		String code = System.getProperty("code");
		if(code != null){
			((EditText) find(screen, "Please enter your Download Code")).setText(code);
			find(screen, "Continue").performClick();
			System.out.println("Activation Status: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			print(screen, "");
		}
		server.server.stop(0);
	}
}
