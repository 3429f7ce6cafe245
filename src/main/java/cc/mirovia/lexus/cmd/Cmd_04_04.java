/*
 * Parses a 0x04/0x04 reply whose first six body bytes are settings codes. In order they are
 * resolution, duration, audio, gps, gsensor and move. Each byte becomes an int field that callers
 * compare against the constant group of the same prefix.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

public class Cmd_04_04 extends Cmd{
	
	/**
	 * Codes for body byte 0; for example a reply byte of 0x02 gives resolution ==
	 * RESOLUTION_720_60.
	 */
	public static final int RESOLUTION_1080_30 = 0x01;
	public static final int RESOLUTION_720_60 = 0x02;
	public static final int RESOLUTION_720_30 = 0x03;
	
	/**
	 * Codes for body byte 1, numbered 1 to 5.
	 */
	public static final int DURATION_1 = 0x01;
	public static final int DURATION_2 = 0x02;
	public static final int DURATION_3 = 0x03;
	public static final int DURATION_4 = 0x04;
	public static final int DURATION_5 = 0x05;
	
	/**
	 * Codes for bytes 2, 3 and 5: 0x01 means open and 0x02 means close.
	 */
	public static final int AUDIO_OPEN = 0x01;
	public static final int AUDIO_CLOSE = 0x02;
	
	public static final int GPS_OPEN = 0x01;
	public static final int GPS_CLOSE = 0x02;
	
	/**
	 * Codes for body byte 4, with H, M and L mapped to 1, 2 and 3.
	 */
	public static final int GSENSOR_H = 0x01;
	public static final int GSENSOR_M = 0x02;
	public static final int GSENSOR_L = 0x03;
	
	public static final int MOVE_OPEN = 0x01;
	public static final int MOVE_CLOSE = 0x02;
	
	
	public int resolution;
	public int duration;
	public int audio;
	public int gps;
	public int gsensor;
	public int move;

	Cmd_04_04(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_04_04() {
		this(0x04,0x04);
	}
	
	@Override
	public void build(byte[] data) {
		if(data.length>HEAD_LENGTH){
			byte[] temp = new byte[data.length-HEAD_LENGTH];
			System.arraycopy(data, HEAD_LENGTH, temp, 0, temp.length);
			// The indexes are fixed, so a body shorter than six bytes throws
			// ArrayIndexOutOfBoundsException.
			this.resolution=UtilMath.getInt(temp[0]);
			this.duration=UtilMath.getInt(temp[1]);
			
			this.audio=UtilMath.getInt(temp[2]);
			this.gps=UtilMath.getInt(temp[3]);
			this.gsensor=UtilMath.getInt(temp[4]);
			this.move=UtilMath.getInt(temp[5]);
		}
		
	}
}
