/*
 * Declares only constructors; the public one fixes the command code to 0x04/0x07.
 */
package cc.mirovia.lexus.cmd;

public class Cmd_04_07 extends Cmd{
	Cmd_04_07(int majorIndex,int minorIndex) {
		super(majorIndex,minorIndex);
	}
	public Cmd_04_07() {
		this(0x04,0x07);
	}
}
