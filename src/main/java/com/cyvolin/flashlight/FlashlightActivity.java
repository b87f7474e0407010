/*
 * Runs a full-screen flashlight that lights either the camera's torch (LED mode) or a white screen
 * at full brightness (LCD mode). onResume opens the camera on a background thread behind a spinner
 * dialog, and onPause joins that thread, turns the light off and releases the camera. The static
 * flags beClosed and isLED carry the on/off state and the chosen mode between these lifecycle
 * callbacks and the click handlers. The main button toggles the light, the two mode buttons pick
 * the mode while it is off, and a battery receiver forces the light off and disables the main
 * button below 10 percent.
 */
package com.cyvolin.flashlight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class FlashlightActivity extends Activity implements OnClickListener{

	/**
	 * Also the divisor in setBrightness, so 255 maps to a window brightness of 1.0.
	 */
	private static final int MAXIMUM_BACKLIGHT = 255;
	private static final String DISABLE_POWER_KEY_ACTION	= "android.intent.action.DISABLE_POWER_KEY";
	
	private Button mybutton = null;
	private Button lcdbutton = null;
	private Button ledbutton = null;
	private ImageView bgView = null;
	private RelativeLayout mainLayout = null;
	private Camera camera = null;
	private Camera.Parameters param = null;
	private Thread cameraThread = null;
	private ProgressDialog mpDialog;
	
	/**
	 * Static, so the on/off state and the mode in isLED outlive one activity instance within the
	 * process; true means the light is off.
	 */
	private static boolean beClosed = true;
	private static boolean  resumeOpen = false;
	private static int batteryLevel = 0;
	/**
	 * Only ever set to false, so the low-battery toast appears at most once per process.
	 */
	private static boolean showToast = true;
	private static boolean isLED = true;
	
	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            	int level = intent.getIntExtra("level", 0);
            	int scale = intent.getIntExtra("scale", 100);
            	// Integer percentage: level 45 of scale 50 gives 4500 / 50 = 90; a missing scale
            	// extra defaults to 100, so level is then taken as a percent already.
            	batteryLevel = level * 100 / scale;
            	Log.d("mira","batteryLevel="+batteryLevel);
            	if (batteryLevel < 10) {
            		if (!beClosed) {
            			// Shows the mode buttons again, as the main button does when it turns the light off.
            			selectFlashlight();
            			closeFlashlight();
            		}
            		// Stays disabled until a later broadcast reports 10 percent or more.
            		mybutton.setEnabled(false);
            		if (showToast){
            			Toast.makeText(context,getString(R.string.no_power), Toast.LENGTH_LONG).show();
            			showToast = false;
            		}
            	} else {
            		mybutton.setEnabled(true);
            	}
            }
		}
	};    
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
 	   	// Must come before setContentView, since window features can't be requested after the
 	   	// content is set.
 	   	requestWindowFeature(Window.FEATURE_NO_TITLE);        	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);        

        setContentView(R.layout.main);
 	   	
        mybutton = findViewById(R.id.mybutton);
        lcdbutton = findViewById(R.id.lcdbutton);
 	   	ledbutton = findViewById(R.id.ledbutton);
 	   	bgView = findViewById(R.id.bgView);
 	   	mainLayout = findViewById(R.id.relativelayout);
        mybutton.setOnClickListener(this);
        lcdbutton.setOnClickListener(this);
        ledbutton.setOnClickListener(this);	        
        mpDialog = new ProgressDialog(this);
    	mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mpDialog.setMessage(getResources().getString(R.string.initializing));
    	mpDialog.setCancelable(false);
    	// Not cancelable by the user; the camera thread started in onResume closes it when it
    	// finishes, whether or not the open succeeded.
    	mpDialog.show();
    }
    
    /**
     * Sends the action with state=true; enablePowerKey sends the same action with state=false, and
     * the two are paired across onResume and onPause/onStop.
     */
    private void disablePowerKey() {
    	Intent disablePowerKeyIntent = new Intent(DISABLE_POWER_KEY_ACTION);
		disablePowerKeyIntent.putExtra("state", true);
		sendBroadcast(disablePowerKeyIntent);
		Log.i("tobin", "send disablePowerKey broadcast: "+DISABLE_POWER_KEY_ACTION);
    }

    private void enablePowerKey() {
    	Intent disablePowerKeyIntent = new Intent(DISABLE_POWER_KEY_ACTION);
		disablePowerKeyIntent.putExtra("state", false);
		sendBroadcast(disablePowerKeyIntent);
		Log.i("tobin", "send enablePowerKey broadcast: "+DISABLE_POWER_KEY_ACTION);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Battery-changed is a sticky broadcast, so the receiver gets the current battery state
    	// right after registering.
    	registerReceiver(batteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	disablePowerKey();
    	mainLayout.setBackgroundColor(Color.BLACK);
    	// Shows the mode buttons again, in case the activity was paused while the light was on and
    	// had hidden them.
    	selectFlashlight();
    	// Opens the camera off the UI thread; camera and param are written here and read later by
    	// the click handlers and by onPause.
    	cameraThread = new Thread(new Runnable(){
    		public void run(){
    			try{
    				camera = Camera.open();
    				param = camera.getParameters();
    		    	camera.startPreview();
    			}catch(Exception e){
    				e.printStackTrace();
    			} finally {
    				mpDialog.cancel();
    			}
    		}
    	});
    	cameraThread.start();
    }
   
    /**
     * Makes both mode buttons visible, then disables the button for the current mode so it reads
     * as selected, and enables the other.
     */
    private void selectFlashlight(){
    	displayAllButton();
    	if(isLED){
    		disableledButton();
    		enablelcdButton();
    	}else{
    		disablelcdButton();
    		enableledButton();
    	}
    }
    
    @Override
    protected void onPause() {
    	Log.d("mira","onPause");
    	super.onPause();
    	// Waits for a camera thread that is still opening, so the camera it opens is released below.
    	try {
    		cameraThread.join();
    	} catch (InterruptedException e) {
    	}
    	// Turns off whichever light is on; in LCD mode this also puts back the system brightness.
    	if (!beClosed) {
    		ReleaseFlashlight();
    	}
    	unregisterReceiver(batteryChangedReceiver);
    	enablePowerKey();
    	if (camera != null) {
    		camera.release();
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Repeats the state=false broadcast already sent by onPause.
    	enablePowerKey();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d("mira","onKeyDown");
    	boolean isConsumed = false;
        switch (keyCode) {
        // Back turns a lit flashlight off before finishing, and returns true so the default back
        // handling does not also run.
        case KeyEvent.KEYCODE_BACK:
        	exitFlashlight();
        	isConsumed = true;
        	break;
        default:
        	isConsumed = super.onKeyDown(keyCode, event);
        	break;
        }
        return isConsumed;
    }
    
    private void exitFlashlight(){
    	if(beClosed){
    		finish();
    	}else{
    		if(!beClosed){
    			closeFlashlight();
    			finish();
    		}
    	}
    	
    }    
    
	public void onClick(View v) {
		
        switch (v.getId()) {
	        case R.id.mybutton:
        	// Toggles on beClosed; turning the light off first shows the mode buttons again,
        	// because openFlashlight hid them.
        	if(beClosed){
        		openFlashlight();
        	}else{
        		selectFlashlight();
        		closeFlashlight();
        	}
	        	break;
	        case R.id.ledbutton:
	        	// The mode can change only while the light is off, since turning it on hides and
	        	// disables both mode buttons.
	        	isLED=true;
	        	disableledButton();
	        	enablelcdButton();
	        	break;
	        case R.id.lcdbutton:
	        	isLED=false;
	        	disablelcdButton();
	        	enableledButton();
	        	break;
	        default:
	        	break;		        
	        	
		}
		
	}
	
	private void openFlashlight() {
    	if (!isLED) {
    		openLCD();
    		beClosed = false;
    		undisplayAllButton();
    		disableAllButton();
    		mainLayout.setBackgroundColor(Color.WHITE);
    	}else{
        // Torch mode goes on the cached parameters first; it takes effect only once setParameters
        // applies them to the camera.
        if (param != null){
        	param.setFlashMode(Parameters.FLASH_MODE_TORCH);
        }
        if(camera != null){
	        try{
	        	// Throws when the held Camera can no longer be used, for example after it was
	        	// released; the catch reopens the camera.
	        	camera.setParameters(param);	
	        	bgView.setImageResource(R.drawable.bgon);
	        	undisplayAllButton();
	        	disableAllButton();
	        }catch(Exception e1){
	        	Log.e("kato","runtime exception occur:method called after release()");
	        	mpDialog.show();
	        	// reopen the camera in the background and retry turning on the torch
	        	cameraThread = new Thread(new Runnable(){
	        		public void run(){
	        			try{
	        				camera = Camera.open();
	        				camera.startPreview();
	        				param.setFlashMode(Parameters.FLASH_MODE_TORCH);
	        		        camera.setParameters(param);
	        			}catch(Exception e){
	        				e.printStackTrace();
	        				// the torch did not come on, so the light counts as off again
	        				beClosed = true;
	        			} finally {
	        				mpDialog.cancel();
	        			}
	        		}
	        	});
	        	cameraThread.start();
	        }
        }else {
        	// The open at resume failed: opens synchronously on the UI thread and reads the parameters.
        	try {
        		camera = Camera.open();
        	} catch (RuntimeException e) {
        		Log.e("kato", "camera open failed: " + e);
        		return;
        	}
        	param = camera.getParameters();
        	param.setFlashMode(Parameters.FLASH_MODE_TORCH);
        	camera.setParameters(param);
        	bgView.setImageResource(R.drawable.bgon);
        	undisplayAllButton();
        	disableAllButton();			
		}
    	// Marked on while the background reopen is still in progress; a failed reopen marks it off.
    	beClosed = false;
    	}
    }

    private void closeFlashlight() {
    	Log.d("mira","closeFlashlight->isLED="+isLED);
    	if (!isLED) {
    		closeLCD();
    		beClosed = true;
    		mainLayout.setBackgroundColor(Color.BLACK);
    	}else{
    		bgView.setImageResource(R.drawable.bgoff);
    		beClosed = true;
    		if (param != null) {
    			param.setFlashMode(Parameters.FLASH_MODE_OFF);
    		}
    		if (camera != null) {
    			camera.setParameters(param);	
    		} else {
    			// With no camera held, opens one so the off mode is still applied to it.
    			camera = Camera.open();
    			camera.setParameters(param);
    		}
    	}
    }
    //same as "closeFlashlight()" however release the camera
    private void ReleaseFlashlight() {

       	Log.d("mira","closeFlashlight->isLED="+isLED);
    	if (!isLED) {
    		ReleaseLCD();
    		beClosed = true;
    	}else{
    		bgView.setImageResource(R.drawable.bgoff);
    		param.setFlashMode(Parameters.FLASH_MODE_OFF);
    		camera.setParameters(param);
    		beClosed = true;
    	}
    	if(camera != null){
    		camera.release();
    	}
    }
    
    private void openLCD() {
		bgView.setImageResource(R.drawable.bgwhite);
		setBrightness(MAXIMUM_BACKLIGHT);
    }
    
    private void closeLCD(){
		Log.d("mira","closeLCD");
    	// Puts back the system brightness setting; for example, a stored 128 gives a window
    	// brightness of 128 / 255 ≈ 0.50.
    	setBrightness(getBrightnessBySetting());
    	bgView.setImageResource(R.drawable.bgoff);
    }
    
    private void ReleaseLCD(){
    	setBrightness(getBrightnessBySetting());
    	bgView.setImageResource(R.drawable.bgoff);
		Log.d("mira","ReleaseLCD");
    }
    
    private void setBrightness(int value){
    	Log.i("tobin", "setBrightness "+value);
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
    	// Float division maps 0..255 to 0.0..1.0; without the cast, integer division would give
    	// only 0 or 1.
    	lp.screenBrightness = (float) value / MAXIMUM_BACKLIGHT;
    	getWindow().setAttributes(lp);
    }
    
    private int getBrightnessBySetting(){
    	// Falls back to full brightness if the system setting can't be read.
    	int value = MAXIMUM_BACKLIGHT;
    	try {
    		value = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    	} catch (SettingNotFoundException e) {
    	}
    	return value;
    }
    
    private void enableAllButton(){
    	enablelcdButton();
    	enableledButton();
    	
    }
    
    private void disableAllButton(){
    	disablelcdButton();
    	disableledButton();
    }
    
    private void disablelcdButton(){
    	lcdbutton.setEnabled(false);
    }
    
    private void disableledButton(){
    	ledbutton.setEnabled(false);
    }
    private void enablelcdButton(){
    	lcdbutton.setEnabled(true);
    }
    private void enableledButton(){
    	ledbutton.setEnabled(true);
    } 
    
    /**
     * Uses GONE rather than INVISIBLE, so the hidden buttons take no space in the layout.
     */
    private void undisplayAllButton(){
    	undisplaylcdButton();
    	undisplayledButton();
    }
    
    private void displayAllButton(){
    	displaylcdButton();
    	displayledButton();
    } 
    private void undisplaylcdButton(){
    	lcdbutton.setVisibility(View.GONE);
    }
    
    private void undisplayledButton(){
    	ledbutton.setVisibility(View.GONE);
    }
    
    private void displaylcdButton(){
    	lcdbutton.setVisibility(View.VISIBLE);
    }
    
    private void displayledButton(){
    	ledbutton.setVisibility(View.VISIBLE);
    } 
    
    private void startMyVibrator(){
		Vibrator vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(50);    	
    }

    @Override
    protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
    	// Leaving through Home puts back the system brightness, whether or not the light was on.
    	setBrightness(getBrightnessBySetting());
    }
}
