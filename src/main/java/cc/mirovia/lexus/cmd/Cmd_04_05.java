/*
 * Parses a 0x04/0x05 reply into an SSID from body bytes 0 to 31 and a password from bytes 32 to
 * 63. Both are trimmed of padding.
 */
package cc.mirovia.lexus.cmd;

public class Cmd_04_05 extends Cmd{
	public String ssid;
	public String password;
	Cmd_04_05(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_04_05() {
		this(0x04,0x05);
	}
	@Override
	public void build(byte[] data) {
		if(data.length>63){
			byte[] temp = new byte[data.length-HEAD_LENGTH];
			System.arraycopy(data, HEAD_LENGTH, temp, 0, temp.length);
			// One 32-byte buffer is refilled completely for each field, so nothing carries over
			// between them.
			byte[] n = new byte[32];
			System.arraycopy(temp, 0, n, 0, n.length);
			this.ssid=new String(n).trim();
			
			System.arraycopy(temp, 32, n, 0, n.length);
			this.password=new String(n).trim();
		}
	}
}
