/*
 * Opens with the sponsor splash, and a click on the splash's second view swaps the screen for a
 * banner laid out around an empty view according to version.
 */
package com.lorrivia;

import android.os.Bundle;
import android.view.View;

public class LorriviaActivity extends Lorrivia{
	
	/**
	 * This is read at each click, so a change takes effect on the next one.
	 */
	public static int version = 2; //1: banner alone, 2: banner over the app's screen, 3: banner under it
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LorriviaOnOpen(this);
		View[] splash = getLorriviaSplash(this, R.drawable.splash);
		setContentView(splash[0]);
		splash[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setContentView(getLorriviaBanner(LorriviaActivity.this, new View(LorriviaActivity.this), R.drawable.banner, version));
			}
		});
	}
	
	@Override
	public void onDestroy(){
		LorriviaOnClose(this);
		super.onDestroy();
	}
}
