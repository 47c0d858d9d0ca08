/*
 * Flashes the camera torch when the phone rings or an SMS arrives, driven by call and message
 * events from the PhonecallReceiver base class. Each event first passes a gate built from quiet
 * hours, ringer mode, on/off switches, battery level and screen state, all read from
 * MyPreferenceData. A start event sets the IS_HANDLER_ON flag on the application object and sends
 * a message to a Handler. The Handler's delayed runnable starts a chain of CountDownTimers that
 * alternately light and darken the torch, and each step re-arms the next only while that flag
 * stays true. Answering or missing the call clears the flag and switches the torch off. Below
 * Android M the torch is driven through the Camera held by the application, otherwise through
 * CameraManager torch mode.
 */
package com.sollezo.incomingcallflashlight.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.sollezo.incomingcallflashlight.CallFlashApplication;
import com.sollezo.incomingcallflashlight.common.MyPreferenceData;

import java.util.Calendar;
import java.util.Date;

public class CallReceiver extends PhonecallReceiver {
	
	// MARK:- Constant
	
	private static final String TAG = "CallReceiver";
	private static final String TAG_ON = "[ Turn On ]";
	private static final String TAG_OFF = "[ Turn Off ]";
	
	// ---------------------------------------------------------------------------------------- //
	// MARK:- Member variable
	
	private final int MESSAGE_LED_LIGHT_BLINK = 1;
	/**
	 * Message codes understood by both mHandler and smsHandler: BLINK schedules the first flash,
	 * STOP removes one that is still pending.
	 */
	private final int MESSAGE_LED_LIGHT_STOP  = 2;
	
	/**
	 * Copied from cfa.cam on each turnOn or turnOff below API 23.
	 */
	private Camera cam;
	/**
	 * Fetched in turnOn; turnOff on API 23 and above reuses it through setLedLightCondition, so it
	 * is set only once a turnOn has run on this instance.
	 */
	private CameraManager cm;
	private String[] cameraIds = null;
	
	/**
	 * Holds only the most recently started helper thread.
	 */
	private Thread thread;
	
	private MyPreferenceData mpd;
	/**
	 * Shared by the call and SMS chains; each new timer replaces the one held here.
	 */
	private CountDownTimer cdtOn;
	private CountDownTimer cdtOff;
	
	private CallFlashApplication cfa;
	
	/**
	 * Kept from the latest event so turnOn can reach the camera service when a timer fires later;
	 * onIncomingCallAnswered does not update it.
	 */
	private Context context;
	
	/**
	 * Number of SMS on-phases already started in the current blink run.
	 */
	private int cnt = 0;
	
	private boolean isToastOn = false;
	
	// ---------------------------------------------------------------------------------------- //
	// MARK:- Override method
	
	@Override
	protected void onIncomingCallReceived(Context ctx, String number, Date start) {
		L.e(TAG, "-------------------------- onIncomingCallReceived...");
		// The application object, preferences and context are saved in fields because the handler
		// and timer callbacks that run later read them instead of these arguments.
		cfa = (CallFlashApplication) ctx.getApplicationContext();
		mpd = new MyPreferenceData(ctx);
		context = ctx;
		
		// The conditions are checked left to right and stop at the first failure, so the
		// quiet-hours check, which parses the stored times, always runs first.
		if (isTimeProhibitionOn() == false && isAlarmModeAcceptable(ctx) && 
			mpd.getIsTurnOnWholeAlarm() && mpd.getIsTurnOnIncomingCallAlarm() && 
			isBatteryPowerLevelOk() && isScreenOnOk(ctx)) 
		{
			callToast(ctx, "incoming call alarm is on~~!!!", Toast.LENGTH_LONG);
			
			// Set before blinkLEDLight because turnOn and both timer steps do nothing further
			// while the flag is false.
			cfa.IS_HANDLER_ON = true;
			
			blinkLEDLight();
		}
		else {
			callToast(ctx, "incoming call alarm is off", Toast.LENGTH_LONG);
		}
		
		callToast(ctx, "incoming call received... calling number is " + number, Toast.LENGTH_LONG);
	}

	@Override
	protected void onIncomingCallAnswered(Context ctx, String number, Date start) {
		L.e(TAG, "-------------------------- onIncomingCallAnswered...");
		cfa = (CallFlashApplication) ctx.getApplicationContext();
		mpd = new MyPreferenceData(ctx);
		
		// Answering always stops the flashing, as a missed call does, even where the screen has
		// come on since. The flag is cleared before turnOff so that any pending timer stops
		// re-arming the cycle.
		cfa.IS_HANDLER_ON = false;
		
		turnOff();
		
		// The same gate as in onIncomingCallReceived is evaluated again, but here it only picks
		// which toast text to build; the torch stays off either way.
		if (isTimeProhibitionOn() == false && isAlarmModeAcceptable(ctx) && 
			mpd.getIsTurnOnWholeAlarm() && mpd.getIsTurnOnIncomingCallAlarm() && 
			isBatteryPowerLevelOk() && isScreenOnOk(ctx)) 
		{
			callToast(ctx, "incoming call alarm is on~~!!!", Toast.LENGTH_LONG);
		}
		else {
			callToast(ctx, "incoming call alarm is off", Toast.LENGTH_LONG);
		}
		
		callToast(ctx, "incoming call answered...", Toast.LENGTH_LONG);
	}

	@Override
	protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
		L.p(TAG, "incoming call ended...");

		callToast(ctx, "incoming call ended...", Toast.LENGTH_LONG);
	}

	@Override
	protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
		L.p(TAG, "outgoing call started...");
	}

	@Override
	protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
		L.p(TAG, "outgoing call ended...");
	}

	@Override
	protected void onMissedCall(Context ctx, String number, Date start) {
		L.e(TAG, "-------------------------- missed call...");
		cfa = (CallFlashApplication) ctx.getApplicationContext();
		mpd = new MyPreferenceData(ctx);
		context = ctx;
		
		// Clearing the flag first means a timer or delayed runnable that is still pending finds it
		// false, so turnOn leaves the torch dark and neither timer step schedules another.
		cfa.IS_HANDLER_ON = false;
		
		turnOff();
	}
	
	@Override
	protected void onMessageReceived(Context ctx, String msgFrom, String msgBody, Date start) {
		cfa = (CallFlashApplication) ctx.getApplicationContext();
		mpd = new MyPreferenceData(ctx);
		context = ctx;
		
		// The flag is set before the gate below, so turnOn and the SMS timers see it true once any
		// SMS has arrived.
		cfa.IS_HANDLER_ON = true;
		
		L.e(TAG, "onMessageReceived called..");
		
		L.e(TAG, "is screen on = " + isScreenOn(ctx));

		// SMS flashing is gated by the same settings as the incoming-call alarm, with the SMS
		// switch in place of the incoming-call one.
		if (isTimeProhibitionOn() == false && isAlarmModeAcceptable(ctx) && 
			mpd.getIsTurnOnWholeAlarm() && mpd.getIsTurnOnSmsReceivedAlarm() && 
			isBatteryPowerLevelOk() && isScreenOnOk(ctx)) 
		{
			blinkingLEDLightForSMS();
		}
		else {
			callToast(ctx, "sms received alarm is off", Toast.LENGTH_LONG);
		}
		
		callToast(ctx, "New SMS in message box", Toast.LENGTH_LONG);
	}
	
	// ---------------------------------------------------------------------------------------- //
	// MARK:- Custom method
	
	private void turnOn() {
		L.e(TAG, "----------------- cfa.IS_HANDLER_ON = " + cfa.IS_HANDLER_ON);
		
		// Every path into turnOn, from the handler runnables and the on-timers, stops here once
		// the flag has been cleared.
		if (cfa.IS_HANDLER_ON) 
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				L.p(TAG_ON, "######################### 마시멜로 이하 버전 #########################");
				
				cam = cfa.cam;
				if (cam == null) {
					return;
				}
				
				final Camera.Parameters p = cam.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				cam.setParameters(p);
			    
				cam.startPreview();
			}
			else {
				L.p(TAG_ON, "######################### 마시멜로 #########################");
				cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			    
			    setLedLightCondition(true);
			}
		}
	}
	
	/**
	 * Lights the torch and, when the on-duration is non-zero, schedules turnOffLEDLight after that
	 * many milliseconds; with a zero on-duration the torch stays lit and the cycle ends. Example:
	 * an on-duration of 500 and an off-duration of 300 give 500 ms lit, then 300 ms dark,
	 * repeating until the flag is cleared.
	 */
	private void turnOnLEDLight() {
		L.p(TAG, "##### ON #####");
		turnOn();
		
		L.e("--------------------", "mpd.getIncomingCallFlashLightOnDuration() = " + mpd.getIncomingCallFlashLightOnDuration());
		
		if (cfa.IS_HANDLER_ON && mpd.getIncomingCallFlashLightOnDuration() != 0) 
		{
			cdtOn = new CountDownTimer(mpd.getIncomingCallFlashLightOnDuration(), 1000) 
			{
			    public void onTick(long millisUntilFinished) {
			    }
			    public void onFinish() {
			    	cdtOn.cancel();
			    	
			    	turnOffLEDLight();
			    }
			}.start();
		}
	}
	
	/**
	 * Turns the torch off whatever the flag says; below M it returns quietly when the application
	 * holds no camera.
	 */
	private void turnOff() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			L.p(TAG_OFF, "######################### 마시멜로 이하 버전 #########################");
			
			cam = cfa.cam;
			if (cam == null) {
				return;
			}
			
			final Camera.Parameters p = cam.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			cam.setParameters(p);
		    
			cam.stopPreview();
		}
		else {
			L.p(TAG_OFF, "######################### 마시멜로 #########################");
			
			setLedLightCondition(false);
		}
	}
	
	/**
	 * Darkens the torch unconditionally. It re-arms turnOnLEDLight after the off-duration only
	 * while the flag is true and that duration is non-zero, so a zero off-duration leaves the
	 * torch dark and ends the cycle.
	 */
	private void turnOffLEDLight() {
		L.p(TAG, "##### OFF #####");
		turnOff();
		
		L.e("--------------------", "mpd.getIncomingCallFlashLightOffDuration() = " + mpd.getIncomingCallFlashLightOffDuration());
		
		if (cfa.IS_HANDLER_ON && mpd.getIncomingCallFlashLightOffDuration() != 0) 
		{
			cdtOff = new CountDownTimer(mpd.getIncomingCallFlashLightOffDuration(), 1000) 
			{
			    public void onTick(long millisUntilFinished) {
			    }
			    public void onFinish() {
			    	cdtOff.cancel();
			    	
			    	turnOnLEDLight();
			    }
			}.start();
		}
	}
	
	// 핸들러 이용 
	private void blinkLEDLight() {
		// MyThread serves here only as a Runnable; the wrapping thread sends one BLINK message and
		// then ends.
		thread = new Thread(new MyThread());
		thread.start();
	}
	
	class MyThread extends Thread {
		@Override
		public void run() {
			// The message is handled on the looper mHandler is bound to, not on this thread, so
			// the runnable and every timer it starts run there.
			Message msg = mHandler.obtainMessage(MESSAGE_LED_LIGHT_BLINK);
			mHandler.sendMessage(msg);
			
			try {
				Thread.sleep(0);
			}catch(InterruptedException ie) {
				L.p(TAG, "InterruptedException occurred...");
				ie.printStackTrace();
			}
			catch(Exception ee) {
				L.p(TAG, "Exception occurred...");
				ee.printStackTrace();
			}
			
			// Nothing is posted to this thread's looper, so it is quit before it runs and the
			// thread ends once its message is sent.
			Looper.prepare();
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Created with the no-argument constructor, so it binds to the looper of the thread that
	 * constructs this receiver.
	 */
	Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) 
	    {
	    	switch(msg.what){
	    	case MESSAGE_LED_LIGHT_BLINK:
	    		// The first flash waits one incoming-call on-duration, so with 1000 ms the torch
	    		// first lights one second after the message arrives.
	    		mHandler.postDelayed(runnable, mpd.getIncomingCallFlashLightOnDuration());
	    		break;
	    	case MESSAGE_LED_LIGHT_STOP:
	    		// Removes only a runnable that has not yet run; timers it has already started are
	    		// stopped through the flag instead.
	    		mHandler.removeCallbacks(runnable);
	    		break;
	    	}
	    	
	    };
	};
	
	/**
	 * Starts the call flash cycle; exceptions from turnOnLEDLight are printed rather than thrown
	 * into the looper.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				turnOnLEDLight();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Switches torch mode for every camera that reports a flash unit, so a device with several
	 * flashes lights all of them. Any exception, such as a camera access failure, is logged and
	 * ends the loop, leaving later cameras unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void setLedLightCondition(boolean goingToTurnOn) {
		try {
		    for (String id : cm.getCameraIdList()) {
		      CameraCharacteristics characteristics = cm.getCameraCharacteristics(id);
		      // flash available
		      boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		      
		      if (flashAvailable) {
		    	  cm.setTorchMode(id, goingToTurnOn);
		      }
		    }
		} 
		catch (Exception e) {
			Log.e("Error", e.getMessage());
		}
	}
	
	/**
	 * SMS counterpart of blinkLEDLight, sending BLINK to smsHandler instead.
	 */
	private void blinkingLEDLightForSMS() {
		thread = new Thread(new MyMsgThread());
		thread.start();
	}

	class MyMsgThread extends Thread {
		@Override
		public void run() {
			Message msg = smsHandler.obtainMessage(MESSAGE_LED_LIGHT_BLINK);
			smsHandler.sendMessage(msg);
			
			try {
				Thread.sleep(0);
			}catch(InterruptedException ie) {
				L.p(TAG, "InterruptedException occurred...");
				ie.printStackTrace();
			}
			catch(Exception ee) {
				L.p(TAG, "Exception occurred...");
				ee.printStackTrace();
			}
			
			// Nothing is posted to this thread's looper, so it is quit before it runs and the
			// thread ends once its message is sent.
			Looper.prepare();
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	Handler smsHandler = new Handler() {
	    public void handleMessage(Message msg) 
	    {
	    	switch(msg.what){
	    	case MESSAGE_LED_LIGHT_BLINK:
	    		// The delay comes from the incoming-call on-duration setting, not from the SMS
	    		// one.
	    		smsHandler.postDelayed(smsRunnable, mpd.getIncomingCallFlashLightOnDuration());
	    		break;
	    	case MESSAGE_LED_LIGHT_STOP:
	    		smsHandler.removeCallbacks(smsRunnable);
	    		break;
	    	}
	    };
	};
	
	/**
	 * Starts the SMS flash run; unlike runnable, it does not catch exceptions.
	 */
	private Runnable smsRunnable = new Runnable() {
		@Override
		public void run() {
			turnOnLEDLightForSMS();
		}
	};
	
	/**
	 * Example with a blinking count of 2: the first two calls light the torch and schedule the
	 * off-step. The third finds 2 > 2 false, resets cnt to 0 and schedules nothing, so the run
	 * ends with the torch left dark by the previous off-step.
	 */
	private void turnOnLEDLightForSMS() {
		L.p(TAG, "##### --------- ON --------- #####");
		
		boolean goOn = false;
		// The post-increment makes a blinking count of 3 allow the values 0, 1 and 2, which is
		// three on-phases. Once the count is used up, cnt is set back to 0 for the next SMS.
		if (mpd.getReceivedSmsFlashLightBlinkingCount() > cnt++) {
			goOn = true;
		} else {
			cnt = 0;
		}
		
		// cnt has already been incremented, hence the minus one; right after a reset this prints
		// -1.
		L.p(TAG, "is go on = " + goOn + ", blinking count = " + mpd.getReceivedSmsFlashLightBlinkingCount() + ", current count = " + (cnt - 1));
		
		if (goOn) {
			turnOn();
		}
		
		L.e("--------------------", "mpd.getReceivedSmsFlashLightOnDuration() = " + mpd.getReceivedSmsFlashLightOnDuration());
		
		if (cfa.IS_HANDLER_ON && mpd.getReceivedSmsFlashLightOnDuration() != 0 && goOn)
		{
			cdtOn = new CountDownTimer(mpd.getReceivedSmsFlashLightOnDuration(), 1000) 
			{
			    public void onTick(long millisUntilFinished) {
			    }
			    public void onFinish() {
			    	cdtOn.cancel();
			    	
			    	turnOffLEDLightForSMS();
			    }
			}.start();
		}
	}
	
	/**
	 * Darkens the torch, then after the SMS off-duration tries the next on-phase; the blink count
	 * is checked there, not here.
	 */
	private void turnOffLEDLightForSMS() {
		L.p(TAG, "##### --------- OFF --------- #####");
		turnOff();
		
		L.e("--------------------", "mpd.getReceivedSmsFlashLightOffDuration() = " + mpd.getReceivedSmsFlashLightOffDuration());
		
		if (cfa.IS_HANDLER_ON && mpd.getReceivedSmsFlashLightOffDuration() != 0)
		{
			cdtOff = new CountDownTimer(mpd.getReceivedSmsFlashLightOffDuration(), 1000) 
			{
			    public void onTick(long millisUntilFinished) {
			    }
			    public void onFinish() {
			    	cdtOff.cancel();
			    	
			    	turnOnLEDLightForSMS();
			    }
			}.start();
		}
	}
	
	private void callToast(Context context, CharSequence str, int length) {
		if (isToastOn) {
			Toast.makeText(context, str, length);
		}
	}
	
	/**
	 * Returns true only when the quiet-hours switch is on and the current time falls inside the
	 * window. Times are compared as hour*100+minute, so 23:15 becomes 2315. The stored strings
	 * must parse as integers, or Integer.parseInt throws NumberFormatException.
	 */
	private boolean isTimeProhibitionOn() {
		boolean ret = false;
		
		Calendar cal = Calendar.getInstance();
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
    	int currTime = hourOfDay * 100 + minute;
    	
    	int startTime = Integer.parseInt(mpd.getAlarmProhibitionStartTime());
    	int endTime = Integer.parseInt(mpd.getAlarmProhibitionEndTime());
    	
    	L.p(TAG, "currTime = " + currTime + ", startTime = " + startTime + ", endTime = " + endTime);
    	
    	if (mpd.getIsTurnOnAlarmProhibition()) {
    		// A start later than the end means the window wraps past midnight: with start 2200 and
    		// end 700, both 2315 and 630 are inside, while 700 is not.
    		if (endTime < startTime) {
    			if ((startTime <= currTime) || (currTime < endTime)) {
    				ret = true;
    			}
    		} else {
    			// A same-day window excludes its end: start 1200 and end 1400 cover 1330 but not
    			// 1400, and equal start and end cover no time at all.
    			if ((startTime <= currTime) && (currTime < endTime)) {
    				ret = true;
    			}
    		}
		}
		
    	L.p(TAG, "알림 금지 시간 내 여부 확인 => " + ret);
    	
		return ret;
	}
	
	/**
	 * Ringer modes other than the three handled here keep the default of true, so flashing is
	 * allowed for them.
	 */
	private boolean isAlarmModeAcceptable(Context context) {
		boolean ret = true;
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		switch (am.getRingerMode()) {
		    case AudioManager.RINGER_MODE_SILENT:
		        Log.i(TAG, "Silent mode");
		        
		        ret = mpd.getIsFlashLightEnabledOnSilentMode();
		        
		        break;
		    case AudioManager.RINGER_MODE_VIBRATE:
		        Log.i(TAG, "Vibrate mode");
		        
		        ret = mpd.getIsFlashLightEnabledOnVibrateMode();
		        
		        break;
		    case AudioManager.RINGER_MODE_NORMAL:
		        Log.i(TAG, "Normal mode");
		        
		        ret = mpd.getIsFlashLightEnabledOnNormalMode();
		        
		        break;
		}
		
		return ret;
	}
	
	/**
	 * Blocks flashing only when the battery mode is on and the level is strictly below the
	 * threshold: with a threshold of 15, level 15 passes and 14 fails.
	 */
	private boolean isBatteryPowerLevelOk() {
		boolean ret = true;
		
		if (mpd.getIsDisableAlarmDependsOnBatteryPowerLevelModeOn()) {
			L.e(TAG, "Current battery level = " + cfa.CURR_BATTERY_LEVEL);
			
			L.e(TAG, "mpd.getDisableAlarmBatteryPowerLevel() = " + mpd.getDisableAlarmBatteryPowerLevel());
			
			if (cfa.CURR_BATTERY_LEVEL < mpd.getDisableAlarmBatteryPowerLevel()) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * With the screen-on switch enabled this returns true without looking at the screen; otherwise
	 * flashing is allowed only while the screen is off.
	 */
	private boolean isScreenOnOk(Context context) {
		boolean ret     = true;
		boolean bScrOn  = false;
		
		if (!mpd.getIsFlashLightEnabledOnScreenOn()) {
			L.e(TAG, "화면 켜진 상태에 LED 사용 하지 않음");
			
			bScrOn = isScreenOn(context);
			
			ret = bScrOn ? false : true;
			
			L.e(TAG, "화면 켜진 상태 ==> " + isScreenOn(context));
			L.e(TAG, "LED 사용 ==> " + ret);
		}
		
		return ret;
	}
	
	/**
	 * From API 20 the screen counts as on if any display reports a state other than STATE_OFF, so
	 * a dozing display counts as on; older versions ask PowerManager.isScreenOn.
	 */
	public boolean isScreenOn(Context context) {
	    boolean bScreenOn = false;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) { // API 20 이상이면
	        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
	            for (Display display : dm.getDisplays()) {
	                if (display.getState() != Display.STATE_OFF) {
	                    bScreenOn = true;
	                }
	            }
	    } else {
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	        bScreenOn = pm.isScreenOn();
	    }
	    return bScreenOn;
	}
}
