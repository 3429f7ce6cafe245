/*
 * Tracks the chunked transfer of one file: the constructor splits the total size into unitSize
 * chunks and counts a trailing partial one, and nextIndex marks the chunk to request next.
 * Subclasses turn that state into the request command.
 */
package cc.mirovia.lexus.document.data;

import cc.mirovia.lexus.cmd.Cmd;
import cc.mirovia.lexus.cmd.Cmd_03_01;

public abstract class Download {

    public Cmd_03_01.FileInfo fileInfo;

    private String name;
    private int lastSize;
    private int unitSize;
    private int maxIndex;

    private int nextIndex;

    public Download(String name, long size, int unitSize, int nextIndex, Cmd_03_01.FileInfo info) {
        this.name = name;
        this.unitSize = unitSize;
        this.fileInfo = info;
        // Example: size 700 with unitSize 300 gives maxIndex 2 and lastSize 100, then maxIndex
        // becomes 3; a size of 600 leaves maxIndex at 2.
        maxIndex = (int) (size / unitSize);
        lastSize = (int) (size % unitSize);
        if (lastSize != 0) {
            maxIndex++;
        }
        this.nextIndex = nextIndex;
    }

    public String getName() {
        return name;
    }

    public int getMaxIndex() {
        return maxIndex;
    }

    public int getCurrentIndex() {
        return nextIndex - 1;
    }

    public int getNextIndex() {
        return nextIndex;
    }

    public void setNextIndex(int index) {
        nextIndex = index;
    }

    /**
     * Returns unitSize for indices below maxIndex, lastSize at maxIndex and 0 beyond it; 0 is what
     * callers treat as finished.
     */
    public int getNextSize() {
        int index = getNextIndex();
        if (index < maxIndex) {
            return unitSize;
        } else if (index == maxIndex) {
            return lastSize;
        } else {
            return 0;
        }
    }

    public abstract Cmd getNextCmd();

}
