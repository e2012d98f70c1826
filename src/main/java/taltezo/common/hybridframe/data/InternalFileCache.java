/*
 * Manages four app-private folders, all created in the constructor. Two sit under the cache
 * directory, named cacheDir and fileDir (fields cacheDir and cache2Dir), and two under the files
 * directory, named fileDir and photos_0. JPEGs are saved into the files-side fileDir by name plus
 * .jpg. getFileByKey looks a name up across all four folders in a fixed order, and getBitmapByKey
 * and deleteByKey build on it. getKeys lists and deleteAll empties the three folders other than
 * photos_0, while further methods report partition space through StatFs.
 */
package taltezo.common.hybridframe.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import taltezo.common.hybridframe.tools.StringTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class InternalFileCache {

    private File cacheDir;
    /**
     * Points at cache/fileDir, which is a different folder from the fileDir field (files/fileDir).
     */
    private File cache2Dir;
    private File fileDir;
    /**
     * Searched first by getFileByKey but skipped by getKeys, deleteAll and clear.
     */
    private File photos_0Dir;
    private Context context;

    public InternalFileCache(Context context) {
        this.context = context;

            cacheDir = new File(context.getCacheDir(), "cacheDir");  //接着在根目录上再新建一个本地文件夹

            if (!cacheDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                cacheDir.mkdirs();      //mkdirs()创建文件夹的意思
            }

        cache2Dir = new File(context.getCacheDir(), "fileDir");  //接着在根目录上再新建一个本地文件夹

        if (!cache2Dir.exists()) //如果该文件夹不存在，则进行创建
        {
            //创建文件夹
            cache2Dir.mkdirs();      //mkdirs()创建文件夹的意思
        }

        fileDir = new File(context.getFilesDir(), "fileDir");  //接着在根目录上再新建一个本地文件夹

        if (!fileDir.exists()) //如果该文件夹不存在，则进行创建
        {
            //创建文件夹
            fileDir.mkdirs();      //mkdirs()创建文件夹的意思
        }

        photos_0Dir = new File(context.getFilesDir(), "photos_0");  //接着在根目录上再新建一个本地文件夹

        if (!photos_0Dir.exists()) //如果该文件夹不存在，则进行创建
        {
            //创建文件夹
            photos_0Dir.mkdirs();      //mkdirs()创建文件夹的意思
        }

    }

    public String getExternalStorageMemory()
    {
        return getMemoryInfo(Environment.getExternalStorageDirectory());
    }

    public String getDataMemory()
    {
        return getMemoryInfo(Environment.getDataDirectory());
    }

    /**
     * Bytes are block size times block count. Example: 4096-byte blocks with 1,000,000 total and
     * 250,000 available give 4,096,000,000 and 1,024,000,000 bytes, each turned into a readable
     * size by Formatter.
     */
    private String getMemoryInfo(File path)
    {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return "total:" + Formatter.formatFileSize(context, blockSize * totalBlocks) + ",available: " + Formatter.formatFileSize(context, blockSize * availableBlocks);
    }
    //获取/data分区总空间,返回Byte
    public long getTotalMemory() {
        //获取位于/data 下的总空间大小，返回的是byte
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = stat.getBlockSizeLong();   //获取block的大小，byte为单位
        long totalBlockCount = stat.getBlockCountLong();//block的总个数

        // Both factors are long, so partition sizes beyond the int range do not overflow.
        return blockSize * totalBlockCount;
    }

    //获取/data分区可用空间,返回Byte
    public long getAvailableMemory() {
        //获取位于/data 下的可用空间大小，返回的是byte
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        long blockSize = stat.getBlockSizeLong();       //获取block的大小，byte为单位
        long availableBlockCount = stat.getAvailableBlocksLong();//block的可用个数

        return blockSize * availableBlockCount;
    }
    /**
     * Empties only cacheDir; the other three folders keep their files.
     */
    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }

    /**
     * 保存bitmap为指定文件
     */
    public void saveJpgImage(Bitmap bitmap, String fileName) {
        // Writes fileDir/fileName.jpg at quality 80 and replaces any file of that name; this
        // folder is one of those getFileByKey searches.
        FileOutputStream b = null;
        try {
            if (!fileDir.exists()) //如果该文件夹不存在，则进行创建
            {
                //创建文件夹
                fileDir.mkdirs();      //mkdirs()创建文件夹的意思
            }
            String filePath = fileDir.getPath();  //将要保存图片的路径
            File file = new File(filePath, fileName + ".jpg");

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
     * The key passes through StringTools.cleanString before lookup. The first existing match in
     * the order photos_0, fileDir, cacheDir, cache2Dir wins, and null means no folder holds it.
     */
    public File getFileByKey(String key) {
        key = StringTools.cleanString(key);

        File file = new File(photos_0Dir, key);
        if (file.exists())
            return file;

        file = new File(fileDir, key);
        if (file.exists())
            return file;
        file = new File(cacheDir, key);
        if (file.exists())
            return file;
        file = new File(cache2Dir, key);
        if (file.exists())
            return file;
        return null;
    }

    /**
     * Appends .jpg before the lookup. Returns null when no folder holds the key or when anything
     * throws, since the catch covers both.
     */
    public Bitmap getBitmapByKey(String key) {
        try {
            File file = getFileByKey(key + ".jpg");
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }

            return null;
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes only the first match in getFileByKey's order, so copies of the same name in later
     * folders remain; an entry in photos_0 can be deleted here.
     */
    public void deleteByKey(String fileName) {
        File file = getFileByKey(fileName + ".jpg");
        if (file != null && file.exists())
            file.delete();
    }

    /**
     * Deletes the direct entries of fileDir, cacheDir and cache2Dir; photos_0 is not touched.
     */
    public void deleteAll() {
        File[] files = listFilesOf(getFileDir());
        Log.d("Files", "Size: " + files.length);
        for (int i = 0; i < files.length; i++) {
            Log.d("Files", "FileName:" + files[i].getName());
            if(files[i].exists())
                files[i].delete();
        }

        File[] files1 = listFilesOf(getCacheDir());
        Log.d("Files", "Size: " + files1.length);
        for (int i = 0; i < files1.length; i++) {
            Log.d("Files", "FileName:" + files1[i].getName());
            if(files1[i].exists())
                files1[i].delete();
        }

        File[] files2 = listFilesOf(getCache2Dir());
        Log.d("Files", "Size: " + files2.length);
        for (int i = 0; i < files2.length; i++) {
            Log.d("Files", "FileName:" + files2[i].getName());
            if(files2[i].exists())
                files2[i].delete();
        }
    }

    /** The folder's files, none when the folder is gone, as after cache clearing. */
    private static File[] listFilesOf(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /** Whether key is already one whole entry of the comma-separated list. */
    private static boolean hasKey(String list, String key) {
        // Example: for list "ab,c", key "a" checks ",ab,c," for ",a," and is not found, while key
        // "c" is found.
        return ("," + list + ",").contains("," + key + ",");
    }

    public String getKeys() {
        // Returns a comma-separated list of names with ".jpg" removed, in the order fileDir,
        // cacheDir, cache2Dir. A name already in the list, as a whole key, is skipped.
        String result = "";
        File[] files = listFilesOf(getFileDir());
        Log.d("Files", "Size: " + files.length);
        for (int i = 0; i < files.length; i++) {
            Log.d("Files", "FileName:" + files[i].getName());
            if(files[i].exists()){
                // replace removes every ".jpg" in the name, not only a trailing one, and a name
                // without it is kept whole.
                String key = files[i].getName().replace(".jpg", "");
                // The first key is added without a check because the list is still empty at that
                // point.
                if(result.length()>0){
                    if(hasKey(result, key)){
                        continue;
                    }else{
                        result += ",";
                    }
                }
                result += key;
            }
        }

        File[] files2 = listFilesOf(getCacheDir());
        Log.d("Files2", "Size: " + files2.length);
        for (int i = 0; i < files2.length; i++) {
            Log.d("Files2", "FileName:" + files2[i].getName());
            if(files2[i].exists()){
                String key = files2[i].getName().replace(".jpg", "");
                if(hasKey(result, key)){
                    continue;
                }else{
                    if(result.length()>0){
                        result += ",";
                    }
                    result += key;
                }
            }
        }

        File[] files3 = listFilesOf(getCache2Dir());
        Log.d("Files3", "Size: " + files3.length);
        for (int i = 0; i < files3.length; i++) {
            Log.d("Files3", "FileName:" + files3[i].getName());
            if(files3[i].exists()){
                String key = files3[i].getName().replace(".jpg", "");
                if(hasKey(result, key)){
                    continue;
                }else{
                    if(result.length()>0){
                        result += ",";
                    }
                    result += key;
                }
            }
        }
        Log.d("keys", result);
        return result;
    }

    public File getCache2Dir() {
        return cache2Dir;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public File getFileDir() {
        return fileDir;
    }

}
