/*
 * Shows one image full screen, loading it through ImageLoader from the "url" extra or, when there
 * is none, decoding a sampled bitmap from the local file named in the "path" extra; with neither
 * extra the view stays empty.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.db.ImageLoader;

import java.io.File;

public class ImageActivity extends DatabaseLockActivity
{
	public ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.image);

		imageView= (ImageView)findViewById(R.id.imageView);

		Intent intent= getIntent();

		if (intent.hasExtra("url"))
		{
			ImageLoader.getInstance(getApplicationContext()).displayImage(intent.getStringExtra("url"),imageView,800);
		}
		else if (intent.hasExtra("path"))
		{
			imageView.setImageBitmap(ImageLoader.getInstance(getApplicationContext()).decodeSampledBitmap(new File(intent.getStringExtra("path")),1024));
		}
	}
}
