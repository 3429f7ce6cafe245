/*
 * Parses a 0x04/0x01 reply body into four consecutive 10-byte text fields: device version, device
 * date, software version, software date.
 */
package cc.mirovia.lexus.cmd;

public class Cmd_04_01 extends Cmd{
	public String deviceVersion;
	public String deviceDate;
	public String softVersion;
	public String softDate;
	Cmd_04_01(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_04_01() {
		this(0x04,0x01);
	}
	
	@Override
	public void build(byte[] data) {
		if(data.length>39){
			byte[] temp = new byte[data.length-HEAD_LENGTH];
			System.arraycopy(data, HEAD_LENGTH, temp, 0, temp.length);
			// One buffer is reused, and every copy overwrites all 10 bytes, so no field leaks into
			// the next. The strings are not trimmed.
			byte[] v = new byte[10];
			System.arraycopy(temp, 0, v, 0, v.length);
			deviceVersion=new String(v);
			
			System.arraycopy(temp, 10, v, 0, v.length);
			deviceDate=new String(v);
			
			System.arraycopy(temp, 20, v, 0, v.length);
			softVersion=new String(v);
			
			System.arraycopy(temp, 30, v, 0, v.length);
			softDate=new String(v);
		}
		
	}
}
