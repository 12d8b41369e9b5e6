package com.ZENDAVEL.NVR.VMobile.DataService;

/**
 * Moves a channel's camera to one of its presets: ptz.cgi command=12 with the preset's number as
 * arg, sent by PTZControlTask. presetIndex is the index into the channel's preset array.
 */
public class PTZPresetControlTask extends PTZControlTask {

	public PTZPresetControlTask(QNNVRChannelInformation ch, int presetIndex)
	{
		super(ch, 12, presetNumber(ch, presetIndex));
	}

	private static int presetNumber(QNNVRChannelInformation ch, int presetIndex)
	{
		NVRPresetInfo[] presets = ch.getPresetInfoArray();
		return (presetIndex >= 0 && presetIndex < presets.length) ? presets[presetIndex].getNum() : presetIndex;
	}
}
