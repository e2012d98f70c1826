/*
 * Keeps an app's files in one folder under the app's internal files directory and lets callers
 * create, append, read, list, delete, move and download files there, each addressed by a subfolder
 * name plus a file name. The constructor fixes the root folder in fileDir, and every name-based
 * method builds its path from that root. Downloads run on a new thread and report to the caller's
 * Handler through a small message code set: 0 for progress, 1 for done with the saved path, 2
 * after the read loop ends, and 3 on an exception. Listing methods return a FileList serialized to
 * JSON by GsonTools, and "{}" when the folder cannot be listed.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.FileData;
import taltezo.common.hybridframe.data.FileList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/**
 * 用來操作內部空間的檔案
 */
public class InternalFileManager {

    private static final String TAG = InternalFileManager.class.getName();
    private static final String ENCODING = "UTF-8";
    /**
     * The root folder name is the app code from the DataConfig singleton plus "_files", read once
     * when the instance is created; relative paths returned by the save and download methods begin
     * with it.
     */
    private String mainFolderName = DataConfig.getInstance().getApp_code()+"_files";
    private Context context;
    /**
     * Shared between the caller's thread and the download threads; each download start sets it
     * back to false, so setting it to true stops only the download that is running now.
     */
    private boolean cancelDownload = false;
    /**
     * The root for every name-based method: the app's files directory joined with mainFolderName.
     * It is set once in the constructor and stays null if that construction throws.
     */
    private File fileDir;

    /**
     * mkdirs creates any missing parents of the root, so later methods only need mkdir for their
     * one subfolder level. An exception here is printed and swallowed, leaving the instance
     * unusable.
     */
    public InternalFileManager(Context context){
        this.context = context;
        try{
            fileDir = new File(context.getFilesDir(),mainFolderName);
            Log.d(TAG,"fileDir:"+fileDir.getAbsolutePath());
            if(!fileDir.exists()){
                fileDir.mkdirs();
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Read by the download loop after each chunk is written; true ends the loop at the next check,
     * and the next download call clears it again.
     */
    public void setCancelDownload(boolean cancelDownload){
        this.cancelDownload = cancelDownload;
    }

    /**
     * 直接把base64編碼的檔案內容存成實體檔案
     * @param folderName 路徑但不包含檔名
     * @param fileName 檔名
     * @param base64 base64編碼過的檔案內容
     * @return 儲存後的相對路徑，失敗時回傳空字串
     */
    public String saveBase64ToFile(String folderName,String fileName,String base64){
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fout = null;

        try{

            // mkdir creates only this last level, so a folderName whose parent folders are missing
            // leaves the directory absent, and the stream opened below then throws into the catch,
            // which returns "".
            File directory = new File(this.fileDir, StringTools.cleanString(folderName));

            if (!directory.exists()) {
                if (directory.mkdir()) {
                    Log.d(TAG, directory.getAbsolutePath() + " is created");
                }
            }

            File file = new File(directory,StringTools.cleanString(fileName));
            // Opening with append false creates or empties the file before the Base64 text is
            // decoded, so text that fails to decode still leaves an empty file behind, while the
            // method returns "".
            fout=new FileOutputStream(file.getAbsoluteFile(), false);

            // The basic java.util.Base64 decoder throws IllegalArgumentException on characters
            // outside its alphabet, including line breaks, which ends up as the "" return.
            byte[] imageArray = Base64.getDecoder().decode(base64);

            bufferedOutputStream = new BufferedOutputStream(fout);
            bufferedOutputStream.write(imageArray);

            // 先關閉緩衝串流，讓緩衝內容寫入檔案
            bufferedOutputStream.close();
            fout.close();

            Log.d(TAG, file.getAbsoluteFile() + " is saved");

            // The absolute path is split on mainFolderName and the part after it is joined back to
            // the name; for the root ending in X_files, folder "img" and file "a.png" the split
            // leaves "/img/a.png" and the result is "X_files/img/a.png".
            String savePath = this.mainFolderName+file.getAbsolutePath().split(mainFolderName)[1];
            Log.d(TAG, "PATH:" + savePath);

            return savePath;

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if (null != bufferedOutputStream) {
                    bufferedOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (null != fout) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after an exception, once the finally block has closed whichever streams
        // were opened.
        return "";

    }

    /**
     * Starts a thread that fetches urlStr into folderName/fileName under the root and returns at
     * once. The handler receives what=0 per chunk with arg1 as percent and arg2 as 100, what=1 at
     * end of stream with arg1 and arg2 set to the content length and a "path" string in the data
     * Bundle, then what=2, or what=3 if anything throws.
     */
    public void downloadFileFromURL(String folderName, String fileName, String urlStr, Handler handler){
        // Cleared on the calling thread before the worker starts, so a cancel set earlier does not
        // stop this download.
        cancelDownload = false;
        new Thread(new Runnable() {
            public void run() {

                BufferedInputStream bis = null;
                FileOutputStream fos = null;

                try {
                    File directory = new File(fileDir, StringTools.cleanString(folderName));

                    if (!directory.exists()) {
                        if (directory.mkdir()) {
                            Log.d(TAG, directory.getAbsolutePath() + " is created");
                        }
                    }

                    File targetFile = new File(directory, StringTools.cleanString(fileName));
                    // An existing file of the same name is removed first, so the target only ever
                    // holds bytes from this download.
                    if (targetFile.exists()) {
                        // 先刪除既有的同名檔案
                        targetFile.delete();
                    }

                    URL url = new URL(urlStr);
                    // The content length comes from this first connection, while the bytes are
                    // read through url.openStream(), which opens a second connection to the same
                    // URL.
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();

                    // Holds the length reported by the server and is the divisor for every
                    // progress figure below.
                    final int total = urlConnection.getContentLength();
                    int downloadSize = 0;
                    bis = new BufferedInputStream(url.openStream());

                    fos = new FileOutputStream(targetFile);
                    byte[] data = new byte[1024];
                    int count = 0;// 檔頭標記初始化
                    downloadSize = 0;// 已經下載好的初始化


                    // The loop ends in one of three ways: read returns 0 or less, the cancel flag
                    // is set after a chunk is written, or an exception leaves for the catch.
                    while (true) {
                        count = bis.read(data);
                        downloadSize += count;
                        // Progress is bytes so far over total; after four 1024-byte reads of a
                        // 16384-byte body, 4096 / 16384 = 0.25, so arg1 is 25.
                        float temp = (float) downloadSize / total;

                        //Message原本是提供給使用者與執行緒之間溝通的機制，透過這個機制就能達到更新主執行緒顯示的需求，讓執行畫面更加有效率。
                        //每一個Message物件內部都會有member field可以存放資料(Object型態)，透過這些物件就能加以傳遞。另外，Message內容還會有
                        //handler的變數，讓開發者判斷目前是哪一個執行緒要發送訊息，或是要接收訊息。
                        Message message = new Message();
                        message.what = 0;//下載到多少
                        message.arg1 = (int) (temp * 100);//顯示目前的容量。
                        message.arg2 = 100;//總長度。

                        handler.sendMessage(message);

                        //判斷，下載成功
                        if (count <= 0) {
                            Log.d(TAG, targetFile.getAbsoluteFile() + " is saved");

                            String savePath = mainFolderName+targetFile.getAbsolutePath().split(mainFolderName)[1];
                            Log.d(TAG, "PATH:" + savePath);

                            Message message2 = new Message();
                            message2.what = 1;
                            message2.arg1 = total;
                            message2.arg2 = total;

                            Bundle data2 = new Bundle();
                            data2.putString("path", savePath);
                            message2.setData(data2);

                            handler.sendMessage(message2);

                            break;
                        }else{
                            fos.write(data, 0, count);
                        }


                        // Checked only after the chunk has been written, so a cancelled download
                        // keeps the bytes read so far in the target file and never sends what=1.
                        if(cancelDownload){
                            break;
                        }
                    }

                    // Sent after every normal exit from the loop, so the handler gets what=2 both
                    // after a finished download's what=1 and after a cancel.
                    handler.sendEmptyMessage(2);

                    fos.close();
                    bis.close();


                } catch (Exception e) {
                    e.printStackTrace();
                    // a failure is told to the handler, as in the progress variant
                    handler.sendEmptyMessage(3);
                }finally {

                    try {
                        if (null != bis) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (null != fos) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Same as downloadFileFromURL, with one difference: a 0% progress message is sent before any
     * file or network work. Any exception is reported as what=3 in both.
     */
    public void downloadFileFromURLUseProgress(String folderName, String fileName, String urlStr, Handler handler){
        cancelDownload = false;
        new Thread(new Runnable() {
            public void run() {

                BufferedInputStream bis = null;
                FileOutputStream fos = null;

                // Because the 0% message is sent inside the try, a bad URL or a failed connection
                // reaches the handler as what=0 with arg1 0 followed by what=3.
                try {

                    //Message原本是提供給使用者與執行緒之間溝通的機制，透過這個機制就能達到更新主執行緒顯示的需求，讓執行畫面更加有效率。
                    //每一個Message物件內部都會有member field可以存放資料(Object型態)，透過這些物件就能加以傳遞。另外，Message內容還會有
                    //handler的變數，讓開發者判斷目前是哪一個執行緒要發送訊息，或是要接收訊息。
                    Message message = new Message();
                    message.what = 0;//下載到多少
                    message.arg1 = 0;//顯示目前的容量。
                    message.arg2 = 100;//總長度。
                    handler.sendMessage(message);

                    File directory = new File(fileDir, StringTools.cleanString(folderName));

                    if (!directory.exists()) {
                        if (directory.mkdir()) {
                            Log.d(TAG, directory.getAbsolutePath() + " is created");
                        }
                    }

                    File targetFile = new File(directory, StringTools.cleanString(fileName));
                    if (targetFile.exists()) {
                        // 先刪除既有的同名檔案
                        targetFile.delete();
                    }

                    URL url = new URL(urlStr);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();

                    final int total = urlConnection.getContentLength();
                    int downloadSize = 0;
                    bis = new BufferedInputStream(url.openStream());

                    fos = new FileOutputStream(targetFile);
                    byte[] data = new byte[1024];
                    int count = 0;// 檔頭標記初始化
                    downloadSize = 0;// 已經下載好的初始化

                    // Same loop and message sequence as downloadFileFromURL: progress per chunk,
                    // what=1 with the "path" Bundle at end of stream, a cancel check after each
                    // write, then what=2.
                    while (true) {
                        count = bis.read(data);
                        downloadSize += count;
                        float temp = (float) downloadSize / total;

                        Message message2 = new Message();
                        message2.what = 0;//下載到多少
                        message2.arg1 = (int) (temp * 100);//顯示目前的容量。
                        message2.arg2 = 100;//總長度。
                        handler.sendMessage(message2);

                        if (count <= 0) {
                            Log.d(TAG, targetFile.getAbsoluteFile() + " is saved");

                            String savePath = mainFolderName+targetFile.getAbsolutePath().split(mainFolderName)[1];
                            Log.d(TAG, "PATH:" + savePath);

                            Message message3 = new Message();
                            message3.what = 1;
                            message3.arg1 = total;
                            message3.arg2 = total;

                            Bundle data2 = new Bundle();
                            data2.putString("path", savePath);
                            message3.setData(data2);

                            handler.sendMessage(message3);

                            break;
                        }else{
                            fos.write(data, 0, count);
                        }


                        if(cancelDownload){
                            break;
                        }
                    }

                    handler.sendEmptyMessage(2);

                    fos.close();
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                }finally {

                    try {
                        if (null != bis) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (null != fos) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 在內部空間產生檔案
     * @return true/false
     */
    public boolean createFile(String folderName,String fileName,String content){
        try {
            // Creates the subfolder one level deep as the other writers do; any failure, including
            // a missing parent or a null name or content, returns false.
            File directory = new File(fileDir, StringTools.cleanString(folderName));

            if (!directory.exists()) {
                if (directory.mkdir()) {
                    Log.d(TAG, directory.getAbsolutePath() + " is created");
                }
            }

            File file = new File(directory,StringTools.cleanString(fileName));

            // Append false replaces any earlier content of the file.
            FileOutputStream fout = new FileOutputStream(file.getAbsoluteFile(),false);
            // getBytes uses the platform default charset, while readFile decodes with ENCODING.
            fout.write(content.getBytes());
            fout.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 附加內容到指定檔案當中，如果該檔案不存在則由系統自動產生
     */
    public boolean appendFile(String folderName,String fileName,String content){
        try {
            File directory = new File(fileDir, StringTools.cleanString(folderName));
            if (!directory.exists()) {
                if (directory.mkdir()) {
                    Log.d(TAG, directory.getAbsolutePath() + " is created");
                }
            }
            File file = new File(directory,StringTools.cleanString(fileName));
            // Append true adds the content to the end of the file and creates the file if it is
            // absent.
            FileOutputStream fout = new FileOutputStream(file.getAbsoluteFile(),true);
            fout.write(content.getBytes());
            fout.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 取得檔案的路徑字串
     * @return 儲存的路徑，如果檔案不存在或是空檔則回傳空字串。
     */
    public String getFilePath(String folderName,String fileName){
        // Returns a path relative to the app's files directory only when the file exists and its
        // stream reports at least one available byte, so missing and zero-length files both give
        // "".
        String resultString = "";
        try{
            if(new File(fileDir.getAbsoluteFile()+"/"+StringTools.cleanString(folderName)+"/"+StringTools.cleanString(fileName)).exists()){
                Log.d("fileDir", fileDir.getAbsolutePath());
                FileInputStream test = new FileInputStream(fileDir.getAbsoluteFile()+"/"+StringTools.cleanString(folderName)+"/"+StringTools.cleanString(fileName));
                // available() is used as the file size here.
                int testSize = test.available();
                Log.d(TAG, "file length:"+testSize);
                if(testSize>0){
                    // Built from folderName and fileName as passed, not from the cleaned names
                    // used for the existence check above.
                    resultString = this.mainFolderName+"/"+folderName+"/"+fileName;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d(TAG,resultString);
        return resultString;
    }

    /**
     * 讀取檔案內容
     */
    public String readFile(String folderName,String fileName){
        // Returns "" when the file does not exist or when any step throws.
        String resultString = "";
        try{
            if(new File(fileDir.getAbsoluteFile()+"/"+StringTools.cleanString(folderName)+"/"+StringTools.cleanString(fileName)).exists()){
                FileInputStream resultFis =new FileInputStream(fileDir.getAbsoluteFile()+"/"+StringTools.cleanString(folderName)+"/"+StringTools.cleanString(fileName));
                // The whole file is read in one read call into a buffer sized by available(), then
                // decoded as UTF-8.
                int testSize = resultFis.available();
                Log.d(TAG, "file length:"+testSize);
                byte[] bytes = new byte[testSize];
                resultFis.read(bytes);

                resultString = new String(bytes,ENCODING);

                resultFis.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d(TAG,resultString);
        return resultString;
    }

    /**
     * Removes the folder's direct entries and then the folder itself, returning true only when the
     * folder existed and its own delete succeeded.
     */
    public boolean deleteFolderWithFiles(String folderName){
        boolean isDeleteSuccess = false;
        try{


            String folderPath = fileDir.getAbsoluteFile()+"/"+StringTools.cleanString(folderName);
            File directory = new File(folderPath);

            if(directory.exists()){

                //1.先刪除裡面的檔案
                File[] files = directory.listFiles();
                if (files != null) {
                    Log.d(TAG, "Files Size: " + files.length);

                    // Each entry gets one delete call; a subfolder that still has content is not
                    // removed, the folder delete below then fails, and the method returns false.
                    for (File file : files) {
                        if(file.delete()){
                            Log.d(TAG, "delete:"+file.getName());
                        }
                    }
                }
                //2.把整個資料夾刪除。
                if(directory.delete()){
                    Log.d(TAG, "delete:"+directory.getName());
                    isDeleteSuccess = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isDeleteSuccess;
    }

    /**
     * 刪除指定資料夾中的單一檔案
     */
    public boolean deleteFile(String folderName, String fileName){

        // True only when the file existed and was deleted; a missing file, a failed delete or an
        // exception all give false.
        boolean isDeleteSuccess = false;

        try{
            String filePath = fileDir.getAbsoluteFile()+"/"+StringTools.cleanString(folderName)+"/"+StringTools.cleanString(fileName);
            File file = new File(filePath);
            if(file.exists()){
                if(file.delete()){
                    isDeleteSuccess = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return isDeleteSuccess;
    }

    /**
     * 把主目錄底下的檔案資訊用列表顯示，底下的資料夾不會列入
     */
    public String getAllFiles(String subdir){
        // Lists only regular files directly in the root folder, with name, absolute path and
        // length for each, plus the total, usable and free space of the volume that holds the
        // root.
        Log.d(TAG, "getAllFiles");
        String result = "{}";
        String targetPath = fileDir.getAbsolutePath();
        File targetFile = new File(targetPath);
        // Listed outside the try; listFiles returns null when the root is not a readable
        // directory, and the result then stays "{}".
        File[] files = targetFile.listFiles();
        try{
            FileList fileList = new FileList();
            if (files != null) {
                Log.d(TAG, "Files Size: " + files.length);

                fileList.setTotalSpace(targetFile.getTotalSpace());
                fileList.setUsableSpace(targetFile.getUsableSpace());
                fileList.setFreeSpace(targetFile.getFreeSpace());

                List<FileData> fileDatas = new ArrayList<>();
                for (File file : files) {

                    // Subfolders are skipped here, so count equals the number of files only.
                    if (file.isFile()) {
                        FileData fileData = new FileData();
                        fileData.setFilename(file.getName());
                        fileData.setAbsolutePath(file.getAbsolutePath());
                        long length = file.length();

                        fileData.setLength(length);
                        fileDatas.add(fileData);
                    }
                }
                fileList.setFiles(fileDatas);
                fileList.setCount(fileDatas.size());

                result = GsonTools.toJson(fileList, FileList.class);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "result:"+result);
        return result;
    }

    /**
     * 把所有的資料夾都取出來
     */
    public String getAllDirs(){
        // Lists only the subfolders directly under the root, giving each one's name, path, length
        // and count of direct children, along with the volume space figures.
        Log.d(TAG, "getAllDirs");
        String result = "{}";
        String targetPath = fileDir.getAbsolutePath();
        File targetFile = new File(targetPath);
        File[] files = targetFile.listFiles();
        try{
            FileList fileList = new FileList();
            if (files != null) {
                Log.d(TAG, "Files Size: " + files.length);

                fileList.setTotalSpace(targetFile.getTotalSpace());
                fileList.setUsableSpace(targetFile.getUsableSpace());
                fileList.setFreeSpace(targetFile.getFreeSpace());

                List<FileData> fileDatas = new ArrayList<>();
                for (File file : files) {
                    if (file.isDirectory()) {
                        FileData fileData = new FileData();
                        fileData.setFilename(file.getName());
                        fileData.setAbsolutePath(file.getAbsolutePath());
                        // requireNonNull throws when a folder cannot be listed; the catch then
                        // leaves the result at "{}", with no partial list.
                        fileData.setChildCount(Objects.requireNonNull(file.list()).length);
                        long length = file.length();
                        fileData.setLength(length);
                        fileDatas.add(fileData);
                    }
                }
                fileList.setDirectory(fileDatas);
                fileList.setCount(fileDatas.size());
                result = GsonTools.toJson(fileList, FileList.class);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "result:"+result);
        return result;
    }

    /**
     * 透過資料夾名稱找到底下所有檔案
     */
    public String getFiles(String dirName){
        // Lists only the regular files directly in one subfolder of the root; the FileList name is
        // the dirName as passed, and a folder that does not exist gives "{}".
        String folderPath = fileDir.getAbsolutePath()+"/"+StringTools.cleanString(dirName);
        File targetFile = new File(folderPath);
        File[] files = targetFile.listFiles();
        String result = "{}";
        FileList fileList = new FileList();
        try{

            fileList.setName(dirName);
            if (files != null) {
                Log.d(TAG, "Files Size: " + files.length);

                fileList.setTotalSpace(targetFile.getTotalSpace());
                fileList.setUsableSpace(targetFile.getUsableSpace());
                fileList.setFreeSpace(targetFile.getFreeSpace());

                List<FileData> fileDatas = new ArrayList<>();
                for (File file : files) {

                    if (file.isFile()) {
                        FileData fileData = new FileData();
                        fileData.setFilename(file.getName());
                        fileData.setAbsolutePath(file.getAbsolutePath());
                        long length = file.length();
                        fileData.setLength(length);
                        fileDatas.add(fileData);
                    }
                }
                fileList.setFiles(fileDatas);
                fileList.setCount(fileDatas.size());

                result = GsonTools.toJson(fileList, FileList.class);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d(TAG, "result:"+result);
        return result;
    }

    /**
     * 檢查所有目錄，把資訊印到log
     */
    public void checkAllFiles(){
        Log.d(TAG, "checkAllFiles");
        // Builds the root path by hand from the package name under /data/data instead of using
        // fileDir, then logs the whole tree below it.
        String filePath = "/data/data/"+this.context.getPackageName()+"/files/"+this.mainFolderName;
        checkFiles(filePath);
    }

    /**
     * 把指定目錄底下的資訊印出來，並且再往底下的目錄繼續遞迴
     */
    public void checkFiles(String filePath){
        // Logs the name of every entry under filePath and recurses into each directory, depth
        // first; a path that cannot be listed logs nothing after the first line.
        Log.d(TAG, "checkFiles filePath:"+filePath);
        File file = new File(filePath);
        File[] files = file.listFiles();
        if (files != null) {
            Log.d(TAG, "Files Size: " + files.length);
            for (File f : files) {
                if (f.isDirectory()) {
                    Log.d(TAG, "FileName:" + f.getName() + " is Directory!!!!");
                    checkFiles(f.getAbsolutePath());
                } else {
                    Log.d(TAG, "FileName:" + f.getName());

                }
            }
        }
    }

    /**
     * 把指定路徑的檔案搬移到另一個路徑，請記得需要搬移檔名
     */
    public boolean moveFile(String path, String targetSource) {
        // Both arguments are relative to the app's files directory, not to the root folder, and
        // targetSource must include the file name. Returns true only after the copy finishes and
        // the source delete has been called.
        Log.d(TAG, "moveFile:"+path + " - " + targetSource);
        File fromFile = new File(context.getFilesDir(),path);
        Log.d(TAG, "init fromFile:"+fromFile.getPath());
        File targetFile = new File(context.getFilesDir(),targetSource);

        Log.d(TAG, "init toFile:" +targetFile.getPath());

        // Checked before anything touches the disk, so a path that resolves outside the files
        // directory, for example "../x", makes no folders and returns false.
        if (!isInsideFilesDir(fromFile) || !isInsideFilesDir(targetFile)) {
            Log.d(TAG, "path is outside of files dir: " + path + " - " + targetSource);
            return false;
        }

        if (fromFile.exists()) {
            if (targetFile.exists()) {
                // deleteOnExit only schedules a delete for when the VM exits; the copy below still
                // opens the target and overwrites its content.
                targetFile.deleteOnExit();
            }

            // Every part of targetSource except the last is created as a folder in order; for
            // "a/b/c.txt" this makes a and then a/b under the files directory.
            String[] dirs = targetSource.split("/");
            String mkdirPath = context.getFilesDir().getPath();
            Log.d(TAG, "init toDir:"+mkdirPath);
            for(int i=0;i<dirs.length-1;i++){
                if(mkdirPath.length() > 0){
                    mkdirPath = mkdirPath +"/"+dirs[i];
                    File toDir = new File(mkdirPath);
                    if (!toDir.exists()) {
                        if (toDir.mkdir()) {
                            Log.d(TAG, "mkdir:"+toDir.getPath());
                        }
                    }
                }
            }
            Log.d(TAG, "toDir:" +mkdirPath);
            try {
                // Copies in 1024-byte chunks until read returns -1; a failure while opening or
                // copying is logged and the method returns false.
                InputStream in = new FileInputStream(fromFile.getPath());
                OutputStream out = new FileOutputStream(targetFile.getPath());

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                out.flush();
                out.close();

                // delete the original file
                fromFile.delete();

                // The return value does not depend on whether the source delete above succeeded.
                return true;
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
        } else {
            Log.d(TAG, path + " is not exists!!");
        }
        return false;
    }

    /**
     * Resolves both paths with getCanonicalPath, which removes ".." segments and follows links,
     * then requires the file to lie strictly below the files directory.
     */
    private boolean isInsideFilesDir(File file) {
        try {
            String basePath = context.getFilesDir().getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is added so that the directory itself and a sibling with a longer name
            // both fail; with base /d/files, /d/files/a passes while /d/files and /d/files2/a do
            // not.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies one File to another with the same chunk loop as moveFile, but takes the File objects
     * as given, with no containment check and no creation of parent folders.
     */
    public boolean copyFile(File fromFile, File targetFile) {
        Log.d(TAG, "copyFile:"+fromFile.getPath() + " - " + targetFile.getPath());

        if (fromFile.exists()) {
            if (targetFile.exists()) {
                targetFile.deleteOnExit();
            }

            try {
                InputStream in = new FileInputStream(fromFile.getPath());
                OutputStream out = new FileOutputStream(targetFile.getPath());

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();

                out.flush();
                out.close();

                // delete the original file
                fromFile.deleteOnExit();

                // The source is only scheduled for deletion when the VM exits, so it is still
                // present when true is returned.
                return true;
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }
        } else {
            Log.d(TAG, fromFile.getPath() + " is not exists!!");
        }
        return false;
    }
}
