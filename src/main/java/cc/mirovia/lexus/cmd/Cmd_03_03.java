/*
 * Builds a 0x03/0x03 request from a 32-byte zero-padded name and two 4-byte integers, each
 * byte-reversed from UtilMath.intToByteArray4 output. It also parses the reply body as a name, 4
 * skipped bytes, a reversed index, then raw data. Callers append the fields as setName, setSize,
 * setIndex, in that order.
 */
package cc.mirovia.lexus.cmd;

import cc.mirovia.lexus.util.UtilMath;

public class Cmd_03_03 extends Cmd{
	public String name;
	public byte[] data;
	public int index;
	Cmd_03_03(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_03_03() {
		super(0x03,0x03);
	}
	public Cmd_03_03 setName(String name){
		// String.getBytes uses the platform charset, and a name that encodes to more than 32 bytes
		// makes arraycopy throw.
		byte[] temp = new byte[32];
		System.arraycopy(name.getBytes(), 0, temp, 0, name.getBytes().length);
		addData(temp);
		return this;
	}
	
	public Cmd_03_03 setSize(int size){
		addData(reverse(UtilMath.intToByteArray4(size)));
		return this;
	}
	public Cmd_03_03 setIndex(int index){
		addData(reverse(UtilMath.intToByteArray4(index)));
		return this;
	}
	
	/**
	 * Swaps the array in place and returns that same array, so {1,2,3,4} becomes {4,3,2,1}.
	 */
	private byte[] reverse(byte[] flag){
		for (int i = 0; i < flag.length/2; i++) {
			byte temp = flag[i];
			flag[i] = flag[flag.length-1-i];
			flag[flag.length-1-i] = temp;
		}
		return flag;
	}
	
	@Override
	public void build(byte[] data) {
		if(data.length>39){
			byte[] temp = new byte[data.length-HEAD_LENGTH];
			System.arraycopy(data, HEAD_LENGTH, temp, 0, temp.length);
			byte[] n = new byte[32];
			System.arraycopy(temp, 0, n, 0, n.length);
			name=new String(n).trim();
			byte[] ii = new byte[4];
			System.arraycopy(temp, 32+4, ii, 0, 4);
			index=UtilMath.getInt(reverse(ii));
			int fileIndex = 32+4+4;
			this.data = new byte[temp.length-fileIndex];
			System.arraycopy(temp, fileIndex, this.data, 0, this.data.length);
		}
		
	}
}
