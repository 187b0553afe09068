/*
 * Base activity that rotates an ImageView in 45-degree steps while resumed. A subclass supplies
 * the view through setSpinnerView. onCreate builds eight step animations. From onResume, a task
 * runs every 200 ms and posts the next step to the UI thread, so a full turn takes 1.6 seconds.
 * onPause cancels the task, and onDestroy shuts down the executor.
 */
package com.mideria.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.mideria.mcm.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SpinnerAnimationActivity extends BaseActivity 
{

    
    private ArrayList<Animation> rotationFrames;
    private ImageView spinnerView = null;
    private int frameIndex = 0;
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> spinTask;
    
    protected void setSpinnerView(ImageView imageView){
    	spinnerView = imageView;
    }
    
   
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        
        executor = new ScheduledThreadPoolExecutor(2);
     
        rotationFrames = new ArrayList<Animation>();
        for (int i = 0; i < 8; i++) {
        	// Step i turns from 45*i to 45*(i+1) degrees, so step 7 ends at 360 and the cycle
        	// joins up.
        	RotateAnimation rotateAnimation = new RotateAnimation(45*i, 45*(i+1),
        			RotateAnimation.RESTART, 0.5f, RotateAnimation.RESTART, 0.5f);
        	
        	rotateAnimation.setFillAfter(true);  //so that the view stays at the same rotation after the animation completes
        	rotationFrames.add(rotateAnimation);
        }                
    }
    
    protected void onDestroy() 
    {
    	executor.shutdown();
    	super.onDestroy();
	}
	
	protected void onPause()
	{
		if (spinTask != null)
			spinTask.cancel(true);
		
        super.onPause();
	}
	
	
	protected void onResume()
	{
		super.onResume();
		
		// setSpinnerView must be called before this, for example in a subclass's onCreate;
		// otherwise only an error is logged and nothing spins.
		if (spinnerView != null)
			spinTask = executor.scheduleAtFixedRate(new RotateTask(), 200, 200, TimeUnit.MILLISECONDS); //this should be canceled onPause
		else
			Log.e("com.mideria.mcm", "SpinnerAnimationActivity - ImageView to rotate not set");
	}
		
   
   private class RotateTask implements Runnable
   {
     public void run()
     {
         runOnUiThread(new Runnable() 
         {
		   public void run() 
		   {
		      spinnerView.startAnimation(rotationFrames.get(frameIndex));
		      // Wraps from 7 back to 0. The index is read and written only in this UI-thread
		      // runnable.
		      frameIndex = (frameIndex == 7) ? 0 : frameIndex + 1;
		   }
    	 });

     }
   }

}
