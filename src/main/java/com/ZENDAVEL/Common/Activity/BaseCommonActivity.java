/*
 * Records the activity's current lifecycle stage in mActivityState, reports each start and stop to
 * EasyTracker analytics, and builds screens from one shared layout with header, main client and
 * footer containers. The add helpers each get a LayoutInflater from the system and pass a layout
 * id to addChildView. addChildView inflates that layout into the matching container, or hides the
 * container when the id is 0. onCreate must set the base layout first, because the containers are
 * found by id inside it.
 */
package com.ZENDAVEL.Common.Activity;

import android.support.v7.app.AppCompatActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ZENDAVEL.NVR.VMobile.R;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseCommonActivity extends AppCompatActivity {

    public static final int ACTIVITY_STATE_CREATE  = 0x00;
    public static final int ACTIVITY_STATE_RESTART = 0x01;
    public static final int ACTIVITY_STATE_START   = 0x02;
    public static final int ACTIVITY_STATE_RESUME  = 0x03;
    public static final int ACTIVITY_STATE_PAUSE   = 0x04;
    public static final int ACTIVITY_STATE_STOP    = 0x05;
    public static final int ACTIVITY_STATE_DESTROY = 0x06;
    public static final int ACTIVITY_STATE_COUNT   = 0x07;

    /**
     * Starts at ACTIVITY_STATE_COUNT, which lies outside the 0 to 6 stage codes, so it means no
     * lifecycle callback has run yet.
     */
    protected int mActivityState = ACTIVITY_STATE_COUNT;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Installs the layout that holds the three containers, so a subclass must call
        // super.onCreate before any add helper or the container lookups find nothing.
        setContentView(R.layout.base_common_activity);

        mActivityState = ACTIVITY_STATE_CREATE;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        mActivityState = ACTIVITY_STATE_RESTART;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics sees each span in which the activity is
        // started.
        EasyTracker.getInstance().activityStart(this);

        mActivityState = ACTIVITY_STATE_START;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mActivityState = ACTIVITY_STATE_RESUME;
    }

    @Override
    protected void onPause() {
        super.onPause();

        mActivityState = ACTIVITY_STATE_PAUSE;
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);

        mActivityState = ACTIVITY_STATE_STOP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mActivityState = ACTIVITY_STATE_DESTROY; 
    }
    
    /**
     * Returns false only when all three ids are 0 or no inflater is available; otherwise it
     * returns true, because the results of addChildView are ignored. A zero id among nonzero ones
     * hides that container. For example, (main, header, 0) fills main and header and hides the
     * footer.
     */
    public boolean addContentView( int main_client_id, int header_id, int footer_id ){
    	
    	boolean isSuccess = false; 
    	
    	if ( ( main_client_id != 0 ) || ( header_id != 0 ) || ( footer_id != 0 ) ){
    		LayoutInflater mInflater = (LayoutInflater) getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
    		
    	    if ( mInflater != null ){
    	    	addChildView( mInflater, R.id.IDLINEAR_MAIN_CLIENT_CONTAINER, main_client_id);
    	    	addChildView( mInflater, R.id.IDLINEAR_HEADER_CONTAINER, header_id);
    	    	addChildView( mInflater, R.id.IDLINEAR_FOOTER_CONTAINER, footer_id);
    	    	
    	    	isSuccess = true;
    	    }
    	}
    	
    	return isSuccess;
    }
    
    /**
     * Works like the three-id version but leaves the footer container as it is.
     */
    public boolean addContentView( int main_client_id, int header_id ){
    	
    	boolean isSuccess = false; 
    	
    	if ( ( main_client_id != 0 ) || ( header_id != 0 ) ){
    		LayoutInflater mInflater = (LayoutInflater) getSystemService(
    		        Context.LAYOUT_INFLATER_SERVICE);
    	    if ( mInflater != null ){
    	    	addChildView( mInflater, R.id.IDLINEAR_MAIN_CLIENT_CONTAINER, main_client_id);
    	    	addChildView( mInflater, R.id.IDLINEAR_HEADER_CONTAINER, header_id);
    	    	
    	    	isSuccess = true;
    	    }
    	}
    	
    	return isSuccess;
    }
    
    /**
     * Does nothing for id 0, so unlike the header and footer helpers it never hides its container.
     */
    public boolean addMainClient( int main_client_id ){
    	
    	boolean isSuccess = false; 
    	
    	if ( ( main_client_id != 0 ) ){
    		LayoutInflater mInflater = (LayoutInflater) getSystemService(
    		        Context.LAYOUT_INFLATER_SERVICE);
    	    if ( mInflater != null ){
    	    	addChildView( mInflater, R.id.IDLINEAR_MAIN_CLIENT_CONTAINER, main_client_id);
    	    	isSuccess = true;
    	    }
    	}
    	
    	return isSuccess;
    }
    
    /**
     * Has no zero check, so an id of 0 reaches addChildView and hides the header container;
     * returns true once an inflater is found.
     */
    public boolean addHeadrBar( int header_id ){
    	
    	boolean isSuccess = false; 
    	
    	LayoutInflater mInflater = (LayoutInflater) getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
    	if ( mInflater == null ){
    		return isSuccess;		
    	}
    	
    	addChildView( mInflater, R.id.IDLINEAR_HEADER_CONTAINER, header_id);
    	return true;
    }

    public boolean addFooterBar( int footer_id ){
	
    	boolean isSuccess = false; 
    	
    	LayoutInflater mInflater = (LayoutInflater) getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
    	if ( mInflater == null ){
    		return isSuccess;		
    	}
    	
    	addChildView( mInflater, R.id.IDLINEAR_FOOTER_CONTAINER, footer_id);
    	return true;
	}
    
    /**
     * Returns true when the parent is found and is either hidden (child_id 0) or gets the new
     * child appended. It returns false for a null inflater, a parentViewGroup of 0, a missing
     * parent or a failed inflation. The cast requires each container to be a RelativeLayout.
     */
    protected boolean addChildView( LayoutInflater inflater, int parentViewGroup, int child_id ){
		
    	boolean isSuccess = false; 
    	
    	if ( ( inflater == null ) || ( parentViewGroup == 0 ) ){
    		return isSuccess;		
    	}
    	
		RelativeLayout parent = 
			( RelativeLayout ) findViewById( parentViewGroup );
		
		if ( parent != null ){
			if ( child_id == 0 ) {
				parent.setVisibility(View.GONE);
			}
			else{
				// Inflating with a null root means the container does not supply the child's
				// layout params, and addView appends after existing children, so repeated calls
				// stack views.
				View child = 
					inflater.inflate( child_id, null );
				
				if ( child == null ){
					return isSuccess;		
				}
				
				parent.addView(child);
			}
			isSuccess = true;
		}
		
		return isSuccess;
	}    	
    
}
