package com.lorrivia;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//The start: opens LorriviaActivity under Robolectric, the Android host here, and prints what its screen holds.
//mvn test -Dtest=LorriviaStart
@RunWith(RobolectricTestRunner.class)
public class LorriviaStart{
	
	static LorriviaActivity open(){
		return Robolectric.buildActivity(LorriviaActivity.class).setup().get();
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
	public void start(){
		LorriviaActivity activity = open();
		View screen = activity.findViewById(android.R.id.content);
		print(screen, "");
		find(screen, "Launch app").performClick();
		System.out.println("After \"Launch app\" (version " + LorriviaActivity.version + "):");
		print(screen, "");
	}
}
