/*
 * Declares only constructors; the public one fixes the command code to 0x05/0x03.
 */
package cc.mirovia.lexus.cmd;

public class Cmd_05_03 extends Cmd{
	Cmd_05_03(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_05_03() {
		super(0x05,0x03);
	}
	
}
