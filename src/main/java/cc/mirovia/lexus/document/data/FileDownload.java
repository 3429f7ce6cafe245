/*
 * Builds the chunk request for a Download: a Cmd_03_03 with the file name, the size getNextSize
 * reports and the next chunk index.
 */
package cc.mirovia.lexus.document.data;

import cc.mirovia.lexus.cmd.Cmd;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.cmd.Cmd_03_03;

public class FileDownload extends Download {

    public FileDownload(String name, long size, int unitSize, int nextIndex, Cmd_03_01.FileInfo info) {
        super(name, size, unitSize, nextIndex, info);
    }

    @Override
    public Cmd getNextCmd() {
        return new Cmd_03_03().setName(getName()).setSize(getNextSize()).setIndex(getNextIndex());
    }
}
