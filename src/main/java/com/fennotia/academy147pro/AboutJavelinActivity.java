package com.fennotia.academy147pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutJavelinActivity extends Activity 
{

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_box);
		
		TextView tvVersion = (TextView)findViewById(R.id.textView_row1);
		String asVer = String.format("%s version: ", JavelinFiles.getProductName());
		// The whole append sits inside the try, so if the package lookup fails the text keeps only
		// the product prefix, such as "X version: ", with no version or build date.
		try {asVer += getPackageManager().getPackageInfo(getPackageName(), 0).versionName+" ["+JavelinGlobal.getBuildDate()+"]";} catch (PackageManager.NameNotFoundException e) {}
		tvVersion.setText(asVer);
		
		TextView tvDesc = (TextView)findViewById(R.id.textView_description);
		String sDesc = "Dear student,\n\n" +
		"Welcome to your Academy 147 training course! The course notes are provided on these tablets " +
		"on the first day of your training, and have been pre-authorised for your convenience.\n\n" +
		"A copy of the notes will also be provided to you on a USB flash drive, along with a " +
		"personalized authorization code which will unlock them on additional " +
		" devices (such as your laptop, desktop or personal Android tablet or mobile device). " +
		"If required, please contact us for details on how to do this. For security, each " +
		"code will only unlock a limited number of copies. Should you need to unlock " +
		"additional copies, feel free to contact us and we will gladly assist you.\n\n" +
		"Please send your enquiries to:\n" +
		"mailto:enquiries@training-office.example\n\n\n\n" +
		"This version of Academy 147 Training Viewer utilizes licensed PDF rendering software from Radaee Studio.";
		
		tvDesc.setText(sDesc);
		// Makes any link spans in the description react to taps; without a movement method they
		// would show but not respond.
		tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
		TextView tvCopyright = (TextView)findViewById(R.id.textView_copyright);
		tvCopyright.setText(JavelinFiles.copyright());
		TextView tvDeviceID = (TextView)findViewById(R.id.textView_device_id);
		tvDeviceID.setText(JavelinGlobal.getUniquePsuedoID(this));
		
		getActionBar().hide();
		ImageView imgJavelin = (ImageView)findViewById(R.id.imageView_javelin);
		imgJavelin.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Leaves the choice of app to the system: any activity that handles ACTION_VIEW
				// for this URI may open it.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(JavelinGlobal.getDrumlinComSite()));
				startActivity(intent);	
			}
		});
	}
	
	@Override
    public void onStart() {super.onStart();}

	@Override
    public void onResume() {super.onResume();}

	@Override
	public void onDestroy() {super.onDestroy();}

}
