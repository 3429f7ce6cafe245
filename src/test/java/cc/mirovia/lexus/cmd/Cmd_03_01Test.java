/*
 * Builds a file-list reply byte by byte and checks that Cmd_03_01.build turns its three 50-byte
 * records into three FileInfo objects with the right name, size, type, flag and duration.
 */
package cc.mirovia.lexus.cmd;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class Cmd_03_01Test {

    @Test
    public void buildsOneFileForEachOfTheRecords() {
        String[] names = {"a.mp4", "b.mp4", "c.jpeg"};
        // The reply is a 12-byte header plus 50 bytes per record, little-endian: 12 + 3 × 50 = 162
        // bytes.
        ByteBuffer reply = ByteBuffer.allocate(12 + 50 * names.length).order(ByteOrder.LITTLE_ENDIAN);
        // After four fixed bytes come an int body length of 150 and an int set to zero.
        reply.put(new byte[]{(byte) 0xEE, (byte) 0xAA, 0x03, 0x01}).putInt(50 * names.length).putInt(0);
        for (int i = 0; i < names.length; i++) {
            byte[] name = new byte[32];
            System.arraycopy(names[i].getBytes(), 0, name, 0, names[i].length());
            // Each record holds a zero-padded 32-byte name, int duration 60, a long, int size
            // 1024·(i+1), a type byte (2 only for the third, read as PICTURE) and the byte getE
            // returns (1 only for the second): 32+4+8+4+1+1 = 50.
            reply.put(name).putInt(60).putLong(1000L * i).putInt(1024 * (i + 1)).put((byte) (i == 2 ? 2 : 1))
                    .put((byte) (i == 1 ? 1 : 0));
        }
        Cmd_03_01 cmd = new Cmd_03_01();
        cmd.build(reply.array());

        assertEquals(3, cmd.getFiles().size());
        Cmd_03_01.FileInfo last = cmd.getFiles().get(2);
        assertEquals("c.jpeg", last.getName());
        assertEquals(3072, last.getSize());
        assertEquals(Cmd_03_01.PICTURE, last.getType());
        assertEquals(1, cmd.getFiles().get(1).getE());
        assertEquals(60, cmd.getFiles().get(0).getDuration());
    }
}
