/*
 * Sends a 32-byte zero-padded name with command 0x03/0x04 and reads back that name plus one status
 * byte. The status byte is compared against the FILE_DELETE_ constants.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

public class Cmd_03_04 extends Cmd{
	public static final int FILE_DELETE_SUCCEED = 1;
	public static final int FILE_DELETE_ERROR = 2;
	public static final int FILE_DELETE_NO_EXIST = 3;
	public String name;
	public int status;
	Cmd_03_04(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_03_04() {
		this(0x03,0x04);
	}
	public Cmd setName(String name) {
		byte[] temp = new byte[32];
		System.arraycopy(name.getBytes(), 0, temp, 0, name.getBytes().length);
		addData(temp);
		return this;
	}
	@Override
	public void build(byte[] data) { 
		// The strict greater-than guarantees that index HEAD_LENGTH+32, the status byte, exists.
		if(data.length>HEAD_LENGTH+32){
			byte[] n = new byte[32];
			System.arraycopy(data, HEAD_LENGTH, n, 0, n.length);
			// The name is not trimmed, so zero padding stays in the string.
			this.name=new String(n);
			this.status=UtilMath.getInt(data[HEAD_LENGTH+32]);
		}
	}
}
