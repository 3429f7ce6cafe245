/*
 * Declares only constructors; the public one fixes the command code to 0x05/0x01.
 */
package cc.mirovia.lexus.cmd;

public class Cmd_05_01 extends Cmd{
	Cmd_05_01(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_05_01() {
		super(0x05,0x01);
	}
	
}
