/*
 * Holds app-wide fixed values: the camera host address and the storage paths under a "cc" folder
 * in external storage. The folders hold videos, thumbnails and pictures, and the ".obj" files are
 * caches and saved lists. All values are computed once, when the class is first loaded.
 */
package cc.mirovia.lexus.util;

import android.os.Environment;

/**
 * Because these are static finals, a later change to the device.host property or the storage
 * location is never seen.
 */
public class Constant {

    /** The camera's address: the device.host system property, 192.168.42.1 by default. */
    public static final String DEVICE_HOST = System.getProperty("device.host", "192.168.42.1");
	
    /** 根目录 */
    public static final String DOCUMENT_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/cc/";
    
    /** 视频根目录 */
    public static final String DOCUMENT_VIDEO = DOCUMENT_ROOT + "/video/";
    
    /** 缩略图根目录 */
    public static final String DOCUMENT_THUMB = DOCUMENT_ROOT + "/thumb/";
    
    /** 图片根目录 */
    public static final String DOCUMENT_PICTURE = DOCUMENT_ROOT + "/picture/";
    
    /** 缓存文件 */
    public static final String DOCUMENT_CACHE = DOCUMENT_ROOT + "/cache.obj";
    
    // 缓存图片路径
    public static final String DOCUMENT_PICTURE_CACHE = DOCUMENT_ROOT + "/picture.obj";
    
    /** 缓存文件 */
    public static final String DOCUMENT_VIDEO_CACHE = DOCUMENT_ROOT + "/video.obj";

    /** 普通储存视频的文件 */
    public static final String DOCUMENT_SAVE_VIDEO = DOCUMENT_ROOT + "/savevideo.obj";

    /** 紧急视频文件 */
    public static final String DOCUMENT_SAVE_EMERGENCIES_VIDEO = DOCUMENT_ROOT + "/emergenciesvideo.obj";
    
    /** 紧急视频的文件路径 缓存起来 */
    public static final String DOCUMENT_EMERGENCIES_CACHE = DOCUMENT_ROOT + "/emergencies.obj";
    
    /** 本地视频数据 */
    public static final String DOCUMENT_LOCAL_VIDEO = DOCUMENT_ROOT + "/localvideo.obj";
}
