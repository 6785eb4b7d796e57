package com.gallalio.android.common.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gallalio.ssaobjia.R;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener{

    private Button rateButton, websiteButton, donateButton, closeButton;
    private TextView appNameView, descriptionView, versionView;
    
    /**
     * Reads versionName from the package manager and returns an empty string when the name is null
     * or empty or when the lookup throws.
     */
    private static String  getAppVersion(Context ctx) {  
        String versionName="";  
        try {  
            PackageInfo pi=ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);  
            versionName=pi.versionName;  
            if (versionName==null || versionName.length()<=0) {  
                return "";  
            }  
        } catch (Exception e) {
			
        }  
        return versionName;  
    } 
    
    public static void launch(Context ctx) {
    	Intent intent = new Intent(ctx, AboutActivity.class);
    	// Resource ids are passed rather than resolved values, so onCreate resolves them itself
    	// with getString and getDrawable.
    	intent.putExtra("app_icon", R.drawable.ic_launcher);
    	intent.putExtra("app_name", R.string.app_name);
    	intent.putExtra("app_ver", getAppVersion(ctx));
    	ctx.startActivity(intent);
    }

    /**
     * Buttons are matched by identity against the fields set in onCreate. Any exception, such as
     * no app being able to open the URI, is caught and ignored, and the screen stays open.
     */
    public void onClick(View view)
    {
		try {
			if (view == rateButton) {
				// The market URI is built from this package's name, so it points to the running
				// app's own listing.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else if (view == websiteButton) {
				Uri uri = Uri.parse("http://www.app-author.example/");
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
			} else if (view == donateButton) {
				Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=donate@mail.example&item_name=Donate");
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
				// Unlike the website button, the donate button also closes this screen after
				// starting the viewer.
				finish();
			} else if (view == closeButton) {
				finish();
			}
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.mainLayoutRes);
		
        Intent intent = getIntent();
        // All three extras that launch sets are required, so an Intent without them closes the
        // screen before any view is touched.
        if (intent == null || !intent.hasExtra("app_name") || !intent.hasExtra("app_icon") || !intent.hasExtra("app_ver")) 
		{
            finish();
			return;
        }
		
		rateButton = (Button) findViewById(ViewIds.rateButtonIdRes);
		websiteButton = (Button) findViewById(ViewIds.visitButtonIdRes);
		donateButton = (Button) findViewById(ViewIds.donateButtonIdRes);
		closeButton = (Button) findViewById(ViewIds.closeButtonIdRes);
		appNameView = (TextView)findViewById(ViewIds.appNameIdRes);
		descriptionView = (TextView)findViewById(ViewIds.descriptionTextIdRes);
		versionView = (TextView)findViewById(ViewIds.versionTextIdRes);
		rateButton.setOnClickListener(this);
		websiteButton.setOnClickListener(this);
		donateButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		String appName = getString(intent.getIntExtra("app_name", StringIds.defaultAppNameRes));
		Drawable icon = getResources().getDrawable(intent.getIntExtra("app_icon", DrawableIds.defaultIconRes));
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// the icon's minimum size.
		icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
		
		appNameView.setText(appName);
		appNameView.setCompoundDrawables(icon, null, null, null);
		// The text already in the view is treated as a format pattern whose argument is the
		// resolved app name.
		descriptionView.setText(String.format(descriptionView.getText().toString(), appName));
		versionView.setText(String.format(versionView.getText().toString(), intent.getStringExtra("app_ver")));
		((TextView)findViewById(ViewIds.copyrightTextIdRes)).setText(String.format(getString(StringIds.copyrightFormatRes), Calendar.getInstance().get(Calendar.YEAR)));
		
        // Optional brightness override, read as a float into screenBrightness and falling back to
        // the current value. launch does not set this extra.
        if (intent.hasExtra("app_Brightness"))
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();      
            lp.screenBrightness = intent.getFloatExtra("app_Brightness", lp.screenBrightness);
            getWindow().setAttributes(lp);
        }
    }
}
