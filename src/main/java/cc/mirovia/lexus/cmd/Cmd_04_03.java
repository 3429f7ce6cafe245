/*
 * Reads the first body byte of a 0x04/0x03 reply into sdStatus. The value is compared against the
 * SD_ constants, for example 0x02 matches SD_NONE.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

public class Cmd_04_03 extends Cmd{
	
	public static final int SD_NORMAL = 0x1;
	public static final int SD_NONE = 0x02;
	public static final int SD_FORMATING = 0x03;
	public static final int SD_ERROR = 0x04;
	
	public int sdStatus;
	
	Cmd_04_03(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_04_03() {
		this(0x04,0x03);
	}
	
	@Override
	public void build(byte[] data) {
		if(data.length>9){
			byte[] temp = new byte[data.length-HEAD_LENGTH];
			System.arraycopy(data, HEAD_LENGTH, temp, 0, temp.length);
			this.sdStatus=UtilMath.getInt(temp[0]);
		}
		
	}
}
