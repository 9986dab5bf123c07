/*
 * Plain ImageView subclass that serves as the clickable banner image.
 */
package com.lorrivia;

import android.content.Context;
import android.widget.ImageView;

class LorriviaBanner extends ImageView{
	public LorriviaBanner(Context context){
		super(context);
	}
}
