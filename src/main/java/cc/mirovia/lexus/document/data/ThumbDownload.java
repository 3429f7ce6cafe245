/*
 * Describes a thumbnail fetch for one file; its next command is always a Cmd_03_02 request
 * carrying only the file name.
 */
package cc.mirovia.lexus.document.data;

import cc.mirovia.lexus.cmd.Cmd;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.cmd.Cmd_03_02;

public class ThumbDownload extends Download {
    public ThumbDownload(String name, long size, Cmd_03_01.FileInfo fileInfo) {
        super(name, size, (int) size, 0, fileInfo);
    }

    @Override
    public Cmd getNextCmd() {
        return new Cmd_03_02()
                .setName(getName());
    }
}
