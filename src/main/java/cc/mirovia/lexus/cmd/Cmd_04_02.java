/*
 * Reads a 0x04/0x02 reply body as two 8-byte values converted by UtilMath.getDouble, first lng
 * then lat. Each is divided by 100, so a decoded 12034.5 becomes 120.345.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

public class Cmd_04_02 extends Cmd{
	public double lng;
	public double lat;
	public double speed;
	
	Cmd_04_02(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_04_02() {
		this(0x04,0x02);
	}
	
	@Override
	public void build(byte[] data) {
		if(data.length>HEAD_LENGTH){
			byte[] temp = new byte[data.length-HEAD_LENGTH];
			System.arraycopy(data, HEAD_LENGTH, temp, 0, temp.length);
			byte[] coordinate =new byte[8]; 
			System.arraycopy(temp, 0, coordinate, 0, coordinate.length);
			this.lng = UtilMath.getDouble(coordinate)/100;
			
			System.arraycopy(temp, 8, coordinate, 0, coordinate.length);
			this.lat = UtilMath.getDouble(coordinate)/100;
		}
		
	}
}
