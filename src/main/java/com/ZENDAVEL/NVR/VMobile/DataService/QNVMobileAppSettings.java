/*
 * Serializable app-wide preferences for alerts, video display, sequential-view interval, audio,
 * decoding and channel recovery, exposed through plain getters and setters with fixed defaults.
 */
package com.ZENDAVEL.NVR.VMobile.DataService;

import java.io.Serializable;

public class QNVMobileAppSettings implements Serializable {
	/**
	 * Java serialization checks this value, so stored settings load only while it matches.
	 */
	private static final long serialVersionUID = -3603390737450609226L;
	
    private AlertType alertType = AlertType.silent; 	    // Alert mode
    private boolean showMoreInformation = false;
    private boolean showServerName = false;
    private DisplayType display = DisplayType.fill;
    /**
     * Defaults to 10000 and is read and written through the
     * getSequencialTimeInterval/setSequencialTimeInterval pair; no range check is applied.
     */
    private int sequentialTimeInterval = 10000;
    private boolean enableAudio = false;
    private boolean enableVideoLimitation = true;
    private boolean enableHWDecode = false;
    private boolean recoveryPreviousChannel = false;
    
    /**
     * Enum values are serialized by name, so renaming or removing a constant makes previously
     * stored settings fail to deserialize; the same holds for DisplayType.
     */
    public static enum AlertType
    {
        silent,
        ringtone,
        vibrate,
    };
    
    public static enum DisplayType
    {
        fill,
        fitXY,
        original,
    };
 
    public int getSequencialTimeInterval()
    {
    	return this.sequentialTimeInterval;
    }
    public void setSequencialTimeInterval(int timeInterval)
    {
    	this.sequentialTimeInterval = timeInterval;
    }
    
    public boolean isEnableVideoLimitation() {
		return enableVideoLimitation;
	}
	public void setEnableVideoLimitation(boolean enable) {
		this.enableVideoLimitation = enable;
	}
	
    public boolean isEnableAudio() {
		return enableAudio;
	}
	public void setEnableAudio(boolean enableAudio) {
		this.enableAudio = enableAudio;
	}
    public boolean isEnableHWDecode() {
		return enableHWDecode;
	}
	public void setEnableHWDecode(boolean enableHWDecode) {
		this.enableHWDecode = enableHWDecode;
	}
    public AlertType getAlertType() {
		return alertType;
	}
	public void setAlertType(AlertType alertType) {
		this.alertType = alertType;
	}	
    public boolean showMoreInformation() {
		return showMoreInformation;
	}
	public void setShowMoreInformation(boolean showMoreInformation) {
		this.showMoreInformation = showMoreInformation;
	}
    public boolean showServerName() {
		return showServerName;
	}
	public void setShowServerName(boolean showServerName) {
		this.showServerName = showServerName;
	}
    public DisplayType getDisplay() {
		return display;
	}
	public void setDisplay(DisplayType display) {
		this.display = display;
	}
    /**
     * Reports the recoveryPreviousChannel flag, which defaults to false until set.
     */
    public boolean shouldRecoveryPreviousChannel() {
		return recoveryPreviousChannel;
	}
	public void setRecoveryPreviousChannel(boolean recoveryPreviousChannel) {
		this.recoveryPreviousChannel = recoveryPreviousChannel;
	}	
 	
}
