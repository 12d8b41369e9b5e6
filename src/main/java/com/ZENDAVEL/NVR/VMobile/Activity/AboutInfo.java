/*
 * Shows one of three HTML text pages in a WebView under a matching title. The "AboutPage" intent
 * extra picks "feature", "disclaimer" or "about". The screen is kept on while the page is shown,
 * the options menu offers feedback, and Back simply finishes the activity.
 */
package com.ZENDAVEL.NVR.VMobile.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.VMobile.R;

public class AboutInfo extends Activity {
	private static int nClickCounter = 0;
	
	@Override
	public void onStart()
	{
		super.onStart();
		
	}
	@Override
	public void onStop(){
		super.onStop();
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_about_info);
        // The theme must provide an action bar for the title to be set.
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.About));
        initAboutContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_feedback: {
            	// Feedback goes to About.DoFeedback, and the item is still passed on to super
            	// afterwards.
            	About.DoFeedback(this);
            	break;
            }
            default:
            	break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    
    private boolean initAboutContent()
    {
    	try{
	    	// Any other extra value keeps this default content but leaves tvTitle with its layout
	    	// text.
	    	int nContentID = R.string.html_content;
	        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
	        WebView wv = (WebView)findViewById(R.id.IDWEBVIEW_INFO);
	        String pageAbout = this.getIntent().getStringExtra("AboutPage");
	        // A missing extra makes compareTo throw on null; the catch then skips loading, so the
	        // WebView stays empty.
	        if(pageAbout.compareTo("feature") == 0){
	        	nContentID = R.string.QNAPDetail;
	            tvTitle.setText(R.string.REQUIREMENT_FEATURES);	            
	        }else if(pageAbout.compareTo("disclaimer") == 0){
	            nContentID = R.string.DisclaimerDetial;
	            tvTitle.setText(R.string.DISCLAIMER);
	        }else if(pageAbout.compareTo("about") == 0){
	            nContentID = R.string.html_content;
	            tvTitle.setText(R.string.about_qnap);
	        }
	        
	        String mimeType = getResources().getString(R.string.mimeType);
	        String encoding = getResources().getString(R.string.encoding);
	        String html_content = getResources().getString(nContentID);
	        
	        // With a null base URL the page has no origin, and the HTML text comes straight from
	        // the string resource.
	        wv.loadDataWithBaseURL(null, html_content, mimeType, encoding, null);
    	}catch(Exception e){}
    	
    	// The result is constant and onCreate ignores it.
    	return true;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

 }
