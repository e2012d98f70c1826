/*
 * Keeps app files under one base folder, split into file, favorite and download subfolders that
 * the constructor creates. The base is the app's external DCIM files folder when external storage
 * is mounted, otherwise the internal files folder. Bitmaps are written as JPEG at quality 80.
 * Cache entries are named by the decimal hashCode of a URL or name, so saveFile, getFile,
 * saveFavoriteFile, getFavoriteFile and removeFavoriteFile all resolve the same name to the same
 * file. downloadFile instead names files by the current time and returns the path.
 */
package taltezo.common.hybridframe.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileCache {

    /**
     * Base folder, chosen once in the constructor; the three subfolders below are children of it.
     */
    private File mainDir;
    private File fileDir;
    private File favoriteDir;
    private File downloadDir;
    private Context context;

    /**
     * Any exception is printed and swallowed, so fields that come after the failing step stay
     * null.
     */
    public FileCache(Context context) {
        this.context = context;
        try {
            //通过MEDIA_MOUNTED判断SD卡已插好，可以进行读写操作保存我们的图片
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mainDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM); //外部存储中本应用的DCIM目录
            } else {
                mainDir = context.getFilesDir();  //获得程序数据目录
            }
            fileDir = new File(mainDir, "file");  //接着在根目录上再新建一个本地文件夹
            favoriteDir = new File(mainDir, "favorite");  //接着在根目录上再新建一个本地文件夹
            downloadDir = new File(mainDir, "download");  //接着在根目录上再新建一个本地文件夹
            // The mkdirs results are ignored, and the methods that write into these folders repeat
            // this existence check.
            if (!fileDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                fileDir.mkdirs();      //mkdirs()创建文件夹的意思
            }
            if (!favoriteDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                favoriteDir.mkdirs();      //mkdirs()创建文件夹的意思
            }
            if (!downloadDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                downloadDir.mkdirs();      //mkdirs()创建文件夹的意思
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the path only; the file may not exist. Example: url "ab" has hashCode 97*31+98 =
     * 3105, giving fileDir/3105. A negative hash gives a name with a leading minus, and URLs with
     * equal hashes share one file.
     */
    public File getFile(String url) {
        //将url的hashCode作为缓存的文件名
        String filename = String.valueOf(url.hashCode());
        return new File(fileDir, filename);

    }

    /**
     * Uses the same naming as getFile, but inside favoriteDir, which matches what saveFavoriteFile
     * writes.
     */
    public File getFavoriteFile(String url) {
        //将url的hashCode作为缓存的文件名
        String filename = String.valueOf(url.hashCode());
        return new File(favoriteDir, filename);

    }

    /**
     * Deletes only the direct entries of fileDir; the favorite and download folders are untouched.
     */
    public void clear() {
        File[] files = fileDir.listFiles();
        // listFiles gives null when fileDir is missing or unreadable, so there is nothing to
        // delete.
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }


    /**
     * Writes the bitmap to fileDir under the hash of fileName, which is the same file
     * getFile(fileName) returns; an existing file is overwritten. Errors are only printed, so the
     * caller gets no signal.
     */
    public void saveFile(Bitmap bitmap, String fileName) {
        FileOutputStream b = null;
        try {
            if (!fileDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                fileDir.mkdirs();      //mkdirs()创建文件夹的意思
            }

            String filePath = fileDir.getPath();  //将要保存图片的路径
            File file = new File(filePath, String.valueOf(fileName.hashCode()));

            b = new FileOutputStream(file);
            ///把位图输出到指定的文件中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, b);

            b.flush();
            b.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the absolute path of the new JPEG, or null when opening or writing fails.
     */
    public String downloadFile(Bitmap bitmap, String fileName) {
        FileOutputStream b = null;
        try {
            if (!downloadDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                downloadDir.mkdirs();      //mkdirs()创建文件夹的意思
            }


            String filePath = downloadDir.getPath();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // The name is IMG plus a 14-digit yyyyMMddHHmmss stamp, so two downloads within the
            // same second produce the same name.
            File file = new File(filePath, "IMG"+simpleDateFormat.format(new Date())+".jpg");

            // Only one alternative name is tried. The time is formatted again, so if the second
            // has changed in between, the (1) name carries the newer stamp.
            if (file.exists()) {
                file = new File(filePath, "IMG"+simpleDateFormat.format(new Date())+"(1).jpg");
            }

            b = new FileOutputStream(file);
            ///把位图输出到指定的文件中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, b);

            b.flush();
            b.close();

            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies two cache entries, fileDir/hash(fileFromName) and fileDir/hash(fileName), into
     * favoriteDir under the same names. If the first source is missing, the FileNotFoundException
     * skips the second copy.
     */
    public void saveFavoriteFile(String fileFromName, String fileName) {

        try {
            if (!favoriteDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                favoriteDir.mkdirs();      //mkdirs()创建文件夹的意思
            }


            String filePath = fileDir.getPath();  //将要保存图片的路径
            String filePath2 = favoriteDir.getPath();  //将要保存图片的路径

            File fileFrom = new File(filePath, String.valueOf(fileFromName.hashCode()));

            File file = new File(filePath2, String.valueOf(fileFromName.hashCode()));

            // new file
            InputStream in;
            // Copies in 1024-byte chunks until read reports the end of the stream.
            int byteread = 0;
            in = new FileInputStream(fileFrom);

            // new file and FileOutputStream
            OutputStream out = new FileOutputStream(file);

            // buffer
            byte[] buffer = new byte[1024];

            // read file
            while ((byteread = in.read(buffer)) > 0) {
                out.write(buffer, 0, byteread);
            }
            in.close();
            out.close();

            // new file
            File fileFrom2 = new File(filePath, String.valueOf(fileName.hashCode()));

            File file2 = new File(filePath2, String.valueOf(fileName.hashCode()));

            // new file
            InputStream in2;
            int byteread2 = 0;
            in2 = new FileInputStream(fileFrom2);

            // new file and FileOutputStream
            OutputStream out2 = new FileOutputStream(file2);

            // buffer
            byte[] buffer2 = new byte[1024];

            // read file
            while ((byteread2 = in2.read(buffer2)) > 0) {
                out2.write(buffer2, 0, byteread2);
            }
            in2.close();
            out2.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the favorite copy named by fileName; the fileFromName copy that
     * saveFavoriteFile also made stays.
     */
    public void removeFavoriteFile(String fileName) {
        if (!favoriteDir.exists()) //如果该文件夹不存在，则进行创建
        {
            //创建文件夹
            favoriteDir.mkdirs();      //mkdirs()创建文件夹的意思
        }

        String filePath = favoriteDir.getPath();  //将要保存图片的路径

        File file = new File(filePath, String.valueOf(fileName.hashCode()));

        if (file.exists())
            file.delete();


    }

    public File getMainDir() {
        return mainDir;
    }

    public File getFileDir() {
        return fileDir;
    }

    public File getFavoriteDir() {
        return favoriteDir;
    }

    public File getDownloadDir() {
        return downloadDir;
    }


    /**
     * 保存bitmap为指定文件
     */
    @SuppressLint("DefaultLocale")
    public void saveJpgImage(Bitmap bitmap, String fileName) {
        // Unlike saveFile, the name is used as given plus .jpg and is not hashed.
        FileOutputStream b = null;
        // The finally block sends a media-scan broadcast for fileDir/fileName.jpg whether or not
        // the write succeeded.
        try {
            if (!fileDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                fileDir.mkdirs();      //mkdirs()创建文件夹的意思
            }
            String filePath = fileDir.getPath();  //将要保存图片的路径
            File file = new File(filePath, fileName + ".jpg");
            Log.d("savefile", file.getPath());
            b = new FileOutputStream(file);
            ///把位图输出到指定的文件中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, b);
            b.flush();
            b.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            //通知系统图库更新图片文件
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + getFileDir().getAbsolutePath() + "/" + fileName + ".jpg")));
            Log.d("scan", "file://" + getFileDir().getAbsolutePath() + "/" + fileName + ".jpg");
        }
    }

    /**
     * 保存bitmap为指定文件
     */
    @SuppressLint("DefaultLocale")
    public void saveJpgImage(Bitmap bitmap, String path, String fileName) {
        // Writes to path/fileName exactly, without adding an extension or creating the path. If
        // the folder is missing, FileOutputStream throws and nothing is written.
        FileOutputStream b = null;
        Log.d("saveJpgImage", path+"/"+fileName);
        try {

            File file = new File(path, fileName);

            b = new FileOutputStream(file);
            ///把位图输出到指定的文件中
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, b);

            b.flush();
            b.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
