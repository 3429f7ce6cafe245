/*
 * Reads a 0x04/0x06 reply whose body byte 0 is the mode and byte 1 is the status. They are matched
 * against the MODE_ and STATUS_ constants, for example bytes 0x01, 0x03 give video mode, stopping.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

public class Cmd_04_06 extends Cmd{
	public static final int MODE_VIDEO = 0x01;
	public static final int MODE_DOCUMENT = 0x02;
	public static final int MODE_SETTING = 0x03;
	
	public static final int STATUS_STARTING = 0x01;
	public static final int STATUS_EMERGENCY = 0x02;
	public static final int STATUS_STOPING = 0x03;

	public int mode;
	public int status;
	Cmd_04_06(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_04_06() {
		this(0x04,0x06);
	}
	

	@Override
	public void build(byte[] data) {
		if(data.length>=1){
			// data.length - HEAD_LENGTH is negative for a frame shorter than the header, and new
			// byte[] then throws.
			byte[] temp = new byte[data.length-HEAD_LENGTH];
			System.arraycopy(data, HEAD_LENGTH, temp, 0, temp.length);
			this.mode=UtilMath.getInt(temp[0]);
			this.status=UtilMath.getInt(temp[1]);
		}
		
	}
}
