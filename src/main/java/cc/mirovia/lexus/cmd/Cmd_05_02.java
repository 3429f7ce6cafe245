/*
 * Declares only constructors; the public one fixes the command code to 0x05/0x02.
 */
package cc.mirovia.lexus.cmd;

public class Cmd_05_02 extends Cmd{
	Cmd_05_02(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_05_02() {
		super(0x05,0x02);
	}

}
