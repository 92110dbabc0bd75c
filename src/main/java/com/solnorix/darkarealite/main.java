/*
 * On first creation, this Android activity makes a darkarealite folder on external storage, copies
 * the raw init resource into it as init.gec, and then builds a gxdriverandroid on that folder.
 * Pause, resume and stop are passed on to that driver only when it exists.
 */
package com.solnorix.darkarealite;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import solnorix.gxdriverandroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class main extends Activity{

	/**
	 * Stays null if the copy fails, so every lifecycle forward below checks it first.
	 */
	gxdriverandroid ptr_gxdriverandroid = null;

	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (ptr_gxdriverandroid==null)
		{

				try
				{
				// Errors from making the folder are ignored; if the folder is missing, the file
				// write below throws instead.
				File ruta = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/darkarealite");
				ruta.mkdirs();
				}
				catch(Exception ex)
				{

				}

				// Copy the bundled init resource to external storage
				try
				{			
					InputStream mifich = getResources().openRawResource(R.raw.init);
					// available() sets the whole buffer size, so the file gets only as many bytes
					// as it reports.
					int buf_len = mifich.available();
					byte[] buf = new byte[buf_len];				
					// One read may return fewer bytes than asked, so reads go on until the buffer is full.
					int buf_pos = 0;
					int buf_read;
					while ((buf_pos < buf_len) && ((buf_read = mifich.read(buf, buf_pos, buf_len - buf_pos)) != -1))
					{
						buf_pos += buf_read;
					}
					mifich.close();	



					File targetFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/darkarealite/init.gec");
					FileOutputStream outStream = new FileOutputStream(targetFile);
					outStream.write(buf);
					outStream.close();	
				}
				catch(Exception ex)
				{
					// Returning here leaves the driver null, so no driver is started for this
					// activity.
					return;
				}


		    ptr_gxdriverandroid = new gxdriverandroid(this, Environment.getExternalStorageDirectory().getAbsolutePath()+"/darkarealite");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
	}	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		if (ptr_gxdriverandroid!=null)
			ptr_gxdriverandroid.onpause();		
	}   

	
	@Override
	protected void onResume() {
		super.onResume();		
		if (ptr_gxdriverandroid!=null)
			ptr_gxdriverandroid.onresume();		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (ptr_gxdriverandroid!=null)
			ptr_gxdriverandroid.onstop();	
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
}
