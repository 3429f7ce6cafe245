/*
 * Stores FileInfo records in a binary file and reads them back. Each record is written with
 * DataOutputStream in a fixed order: UTF name, long time, long size, then ints duration, type and
 * e. For example, the name "a.mp4" gives 2 + 5 + 8 + 8 + 4 + 4 + 4 = 35 bytes. saveToLocal writes
 * one record and serializeToFile writes a list; both use the same layout, so unserializeFromFile
 * reads either back. Reading sets the fields by reflection.
 */
package cc.mirovia.lexus.util;

import cc.mirovia.lexus.cmd.Cmd_03_01.FileInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Static methods only; the private constructor blocks instances.
 */
public final class FileInfoSerializer {

    private FileInfoSerializer() {
    }

    /**
     * 存储到本地文件
     * 
     * @param file
     * @param fileInfo
     * @throws Exception
     */
    public static final void saveToLocal(File file, FileInfo fileInfo) throws Exception {
        // A null fileInfo writes nothing and leaves the file untouched.
        if (fileInfo != null) {
            // Opened without append, so the file is replaced by this single record.
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);
    
            dos.writeUTF(fileInfo.getName());
            // The time field is read by reflection, not through a getter, and must be a long
            // declared on FileInfo itself.
            Field timeField = fileInfo.getClass().getDeclaredField("time");
            timeField.setAccessible(true);
            dos.writeLong(timeField.getLong(fileInfo));
    
            dos.writeLong(fileInfo.getSize());
            dos.writeInt(fileInfo.getDuration());
            dos.writeInt(fileInfo.getType());
            dos.writeInt(fileInfo.getE());
            dos.close();
        }
    }
    
    /**
     * 序列化到文件
     * 
     * @param file
     * @param fileInfos
     * @throws Exception
     */
    public static final void serializeToFile(File file, List<FileInfo> fileInfos) throws Exception {
        // A null or empty list writes nothing, so any existing file keeps its old contents.
        if (fileInfos != null && fileInfos.size() != 0) {
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);

            // A null name makes writeUTF throw. Names over 65535 encoded bytes throw
            // UTFDataFormatException. Either way, the records already written stay in a partial
            // file.
            for (FileInfo fileInfo : fileInfos) {
                dos.writeUTF(fileInfo.getName());
                Field timeField = fileInfo.getClass().getDeclaredField("time");
                timeField.setAccessible(true);
                dos.writeLong(timeField.getLong(fileInfo));
                
                dos.writeLong(fileInfo.getSize());
                dos.writeInt(fileInfo.getDuration());
                dos.writeInt(fileInfo.getType());
                dos.writeInt(fileInfo.getE());
            }

            dos.flush();
            fos.flush();

            dos.close();
            fos.close();
        }
    }

    /**
     * 解析序列化文件
     * 
     * @param file
     * @return
     * @throws Exception
     */
    public static final List<FileInfo> unserializeFromFile(File file) throws Exception {
        // A missing file is an error, unlike an empty file, which gives an empty list.
        if (file == null || !file.exists()) {
            throw new Exception("文件不存在!");
        }

        List<FileInfo> fileInfos = new ArrayList<FileInfo>();

        FileInputStream fis = new FileInputStream(file);
        DataInputStream dis = new DataInputStream(fis);
        
        // reads records until the end of the file raises an exception
        try {
            // The read order must match the write order in both save methods exactly, or every
            // later field is misread.
            while (true) {
                String name = dis.readUTF();
                long time = dis.readLong();
                long size = dis.readLong();
                int duration = dis.readInt();
                int type = dis.readInt();
                int e = dis.readInt();
                
                // FileInfo needs a no-argument constructor. The field names used here must match
                // its declared fields, or getDeclaredField throws.
                FileInfo f = new FileInfo();
                Field nameField = f.getClass().getDeclaredField("name");
                nameField.setAccessible(true);
                nameField.set(f, name);
                Field timeField = f.getClass().getDeclaredField("time");
                timeField.setAccessible(true);
                timeField.set(f, time);
                Field sizeField = f.getClass().getDeclaredField("size");
                sizeField.setAccessible(true);
                sizeField.set(f, size);
                Field durationField = f.getClass().getDeclaredField("duration");
                durationField.setAccessible(true);
                durationField.set(f, duration);
                Field typeField = f.getClass().getDeclaredField("type");
                typeField.setAccessible(true);
                typeField.set(f, type);
                Field eField = f.getClass().getDeclaredField("e");
                eField.setAccessible(true);
                eField.set(f, e);
                
                // Only complete records are added. A truncated last record, or any reflection
                // failure, hits the empty catch and ends the loop with the records read so far.
                fileInfos.add(f);
            }
        } catch (Exception e1) {
        }

        // Not reached if the constructor or file opening above throws; otherwise always runs,
        // because the loop's exceptions are caught.
        dis.close();
        fis.close();

        return fileInfos;
    }
}
