/*
 * Picks a per-type folder "ysse/<type>" and creates it when absent. The folder is on external
 * storage when that is mounted, and under the app's files directory otherwise. createFile and
 * getGPSFileList share this folder rule for the log and gps types, while writeDataToFile appends
 * raw bytes to a given file.
 */
package com.ixnedor.wisdomsite_helmet_setting.utils;

import android.content.Context;
import android.os.Environment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DESCRIPTION: 文件工具类
 *
 */
public class FileUtils
{

    /**
     * log 文件类型
     */
    public static final String FILE_TYPE_LOG = "log";

    /**
     * gps 缓存文件类型
     */
    public static final String FILE_TYPE_GPS = "gps";

    /**
     *  根据文件名创建文件
     */
    public static File createFile(Context context, String fileType, String fileName)
    {
        File filePath;
        // 在有SD卡情况下，文件夹在SD卡中
        if (isSDCardEnable())
        {
            // getSDCardPath already ends with a separator, so the result is "<external
            // root>/ysse/<type>".
            filePath = new File(getSDCardPath() + "ysse/" + fileType);
        }

        // 否则文件夹在应用私有目录中
        else
        {
            filePath = new File(context.getFilesDir().getPath() + File.separator + "ysse/" + fileType);
        }

        /**************************    创建目录    ***************************/
        if ( ! filePath.exists())
        {
            filePath.mkdirs();
        }
        // For type "log" and name "gpsCollection.log" this gives ".../ysse/log/gpsCollection.log".
        File resultFile = new File(filePath.getAbsolutePath() + "/" + fileName);
        try
        {
            if ( ! resultFile.exists())
            {
                // An existing file is kept as is, not truncated. If creation fails, the error is
                // printed and the File is still returned.
                resultFile.createNewFile();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return resultFile;
    }

    /**
     * 读取所有的GPS数据
     *
     * @param context Context
     * @return File[]
     */
    public static File[] getGPSFileList(Context context){
        File filePath;
        // 在有SD卡情况下，文件夹在SD卡中
        if (isSDCardEnable())
        {
            filePath = new File(getSDCardPath() + "ysse/" + FILE_TYPE_GPS);
        }
        // 否则文件夹在应用私有目录中
        else
        {
            filePath = new File(context.getFilesDir().getPath() + File.separator + "ysse/" + FILE_TYPE_GPS);
        }
        /**************************    创建目录    ***************************/
        if ( ! filePath.exists())
        {
            filePath.mkdirs();
        }
        // listFiles gives an empty array for an empty folder and null if the path cannot be
        // listed.
        File[] files = filePath.listFiles();
        return files;
    }

    /**
     * 以byte数据形式将数据写到文件中
     */
    public static void writeDataToFile(File file, byte[] data)
    {
        DataOutputStream dataOutputStream = null;
        try
        {
            // Opens in append mode, so each call adds to the end. With null data the file is still
            // opened, and created if missing, but nothing is written.
            dataOutputStream = new DataOutputStream(new FileOutputStream(file, true));
            if (data != null)
            {
                dataOutputStream.write(data);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (dataOutputStream != null)
            {
                try
                {
                    // Flush and close run in finally, so the stream is released even when the
                    // write throws.
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * SD卡是否可用
     */
    private static boolean isSDCardEnable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * SD卡路径
     */
    private static String getSDCardPath()
    {
        if (!isSDCardEnable())
        {
            // Returns null when storage is not mounted; both callers check isSDCardEnable first.
            return null;
        }
        return Environment.getExternalStorageDirectory().getPath()+File.separator;
    }
}
