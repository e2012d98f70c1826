package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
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
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

public class ExternalFileManager {
    private static final String TAG = ExternalFileManager.class.getName();
    private static final String ENCODING = "UTF-8";
    private Context context;
    /**
     * Root for every folder and file argument. It stays null if the constructor's lookup fails;
     * most methods then throw inside their try blocks and return their failure value, but
     * getAllDirs and getFiles read it before their try.
     */
    private File fileDir;
    /**
     * The app code from DataConfig. It is the split marker that turns absolute paths into the
     * returned relative paths, and the subfolder name that checkAllFiles inspects.
     */
    private String mainFolderName;
    /**
     * One flag shared by all download threads of this instance. Setting it true ends every running
     * copy loop, and each new download call resets it to false, which also clears a pending cancel
     * for downloads already running.
     */
    private boolean cancelDownload;

    public ExternalFileManager(Context context) {
        /**
         * 獲取主目錄名稱
         */
        mainFolderName = DataConfig.getInstance().getApp_code();
        this.cancelDownload = false;
        this.context = context;
        try {
            /**
             * 取App的外部Downloads目錄
             */
            fileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // getExternalFilesDir may return null when shared storage is unavailable; this call
            // then throws, the catch swallows it, and fileDir stays null.
            Log.d(TAG, "fileDir:" + fileDir.getAbsolutePath());
            /**
             * 如果目錄不存在就建立一個
             */
            if (!fileDir.exists()) {
                // mkdirs also creates missing parents; its result is not checked.
                fileDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Download threads read the flag only after writing each chunk, so the chunk in progress is
     * still written before the loop stops.
     */
    public void setCancelDownload(boolean cancel_val) {
        this.cancelDownload = cancel_val;
    }

    /**
     * 將base64字串轉成byte[]寫入本地檔案
     *
     * @param folderName
     * @param fileName
     * @param base64
     * @return PATH
     */
    public String saveBase64ToFile(String folderName, String fileName, String base64) {
        String PATH = "";
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File saveDir = new File(fileDir, StringTools.cleanString(folderName));
            // mkdir creates only the last level; exists() is checked first, so an existing folder
            // is simply reused.
            if (!saveDir.exists() && saveDir.mkdir()) {
                Log.d(TAG, saveDir.getAbsolutePath() + " is created");
            }
            /**
             * 存成檔案
             */
            final File newFile = new File(saveDir, StringTools.cleanString(fileName));
            // append=false truncates any existing file of the same name.
            fos = new FileOutputStream(newFile.getAbsoluteFile(), false);
            // getDecoder uses the basic alphabet, so input with line breaks or URL-safe characters
            // throws IllegalArgumentException, and the catch makes the method return "".
            byte[] decode = Base64.getDecoder().decode(base64);
            bos = new BufferedOutputStream(fos);
            bos.write(decode);
            bos.close();
            fos.close();
            Log.d(TAG, newFile.getAbsoluteFile() + " is saved");

            /**
             * 需把檔案路徑中的src folder和目標 folder之間的路徑去掉
             */
            PATH = mainFolderName + newFile.getAbsolutePath().split(mainFolderName)[1];
            Log.d(TAG, "PATH:" + PATH);
        } catch (Exception e) {
            e.printStackTrace();
            PATH = "";
        } finally {
            // Closes the streams on the exception path; on success they were already closed inside
            // the try.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return PATH;
    }

    /**
     * download file from URL
     *
     * @param folderName
     * @param fileName
     * @param AFileURL
     * @param handler
     */
    public void downloadFileFromURL(String folderName, String fileName, String AFileURL, final Handler handler) {
        // Clears any earlier cancel, so a cancel set before this call has no effect. The download
        // runs on its own thread. The handler gets what 0 for progress (arg1 percent, arg2 100),
        // what 1 when done, and then what 2. A failure sends what 3.
        this.cancelDownload = false;
        // The Runnable captures folderName, fileName and AFileURL. The method returns at once, and
        // every result reaches the caller only as handler messages.
        Thread download_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fout = null;
                BufferedInputStream bin = null;
                try {
                    final File saveDir = new File(fileDir, StringTools.cleanString(folderName));
                    if (!saveDir.exists() && saveDir.mkdir()) {
                        Log.d(TAG, saveDir.getAbsolutePath() + " is created");
                    }
                    /**
                     * 如果檔案存在就delete掉重新再建
                     */
                    final File newFile = new File(saveDir, StringTools.cleanString(fileName));
                    if (newFile.exists()) {
                        // The delete result is ignored; the FileOutputStream below truncates the
                        // file anyway.
                        newFile.delete();
                    }
                    URL url = new URL(AFileURL);
                    // This connection serves only getContentLength, which returns -1 when the
                    // length is unknown. The body is read through url.openStream(), which opens a
                    // separate connection.
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // 這方法抓下檔案大小
                    int lengthOfFile = connection.getContentLength();
                    // 下载檔案
                    bin = new BufferedInputStream(url.openStream());
                    fout = new FileOutputStream(newFile);

                    // Each read of up to 1024 bytes sends one progress message, so a 1 MB file
                    // sends at least 1025 what 0 messages, counting the final end-of-stream read.
                    byte data[] = new byte[1024];
                    int count;
                    int total = 0;
                    do {
                        count = bin.read(data);
                        // The final -1 from read is added too. For a 2048-byte file read in two
                        // full chunks, arg1 is 50, then 100, then 99, because the last total is
                        // 2047.
                        total += count;
                        /**
                         * 發送progress
                         */
                        Message msg = new Message();
                        msg.what = 0;
                        // Float division. With a content length of -1 the percentage is negative;
                        // for example, total 1024 yields -102400.
                        msg.arg1 = (int) ((float) total / lengthOfFile * 100.0F);
                        msg.arg2 = 100;
                        handler.sendMessage(msg);
                        // A blocking read into a non-empty buffer returns at least one byte or -1,
                        // so this branch means end of stream.
                        if (count <= 0) {
                            /**
                             * 這裡成功就發送100%和PATH
                             */
                            Log.d(TAG, newFile.getAbsoluteFile() + " is saved");
                            /**
                             * 需把檔案路徑中的src folder和目標 folder之間的路徑去掉
                             */
                            String PATH = mainFolderName + newFile.getAbsolutePath().split(mainFolderName)[1];
                            Log.d(TAG, "PATH:" + PATH);
                            // Each send uses a fresh Message, because a Message must not be reused
                            // once it is queued.
                            Message doneMsg = new Message();
                            doneMsg.what = 1;
                            // Both args carry the header length, not the counted bytes, so they
                            // are -1 when the server sent no length.
                            doneMsg.arg1 = lengthOfFile;
                            doneMsg.arg2 = lengthOfFile;
                            Bundle data_msg = new Bundle();
                            data_msg.putString("path", PATH);
                            doneMsg.setData(data_msg);
                            handler.sendMessage(doneMsg);
                            break;
                        }
                        // The write comes after the end check, so a -1 count never reaches it.
                        fout.write(data, 0, count);
                    } while (!cancelDownload); //檢查是否要取消download
                    // If the loop ended through cancelDownload, no what 1 was sent, but this what
                    // 2 still is, and the partly written file stays on disk.
                    handler.sendEmptyMessage(2);
                    /**
                     * 釋放資源
                     */
                    fout.close();
                    bin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a failed PATH split after all data was written, sends
                    // only what 3; what 2 is not sent.
                    handler.sendEmptyMessage(3);
                } finally {
                    if (bin != null) {
                        try {
                            bin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }//run
        });
        download_Thread.start();
    }

    /**
     * download file from URL with progress messages
     *
     * @param folderName
     * @param fileName
     * @param AFileURL
     * @param handler
     */
    public void downloadFileFromURLUseProgress(String folderName, String fileName, String AFileURL, final Handler handler) {
        // Same flow as downloadFileFromURL, with three differences: it posts 0% first, logs the
        // delete of an old file, and adds "fullpath" (the absolute path) beside "path" in the what
        // 1 bundle.
        this.cancelDownload = false;
        Thread download_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fout = null;
                BufferedInputStream bin = null;
                try {
                    // Sent before any disk or network work, so the receiver sees 0% even when the
                    // connection then fails with what 3.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.arg1 = 0;
                    msg.arg2 = 100;
                    handler.sendMessage(msg);

                    final File saveDir = new File(fileDir, StringTools.cleanString(folderName));
                    if (!saveDir.exists() && saveDir.mkdir()) {
                        Log.d(TAG, saveDir.getAbsolutePath() + " is created");
                    }
                    /**
                     * 如果檔案存在就delete掉重新再建
                     */
                    final File newFile = new File(saveDir, StringTools.cleanString(fileName));
                    if (newFile.exists()) {
                        if (newFile.delete()) {
                            Log.d(TAG, newFile.getAbsolutePath() + " is deleted");
                        }
                    }
                    URL url = new URL(AFileURL);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    //這方法抓下檔案大小
                    int lengthOfFile = connection.getContentLength();
                    //下載檔案
                    bin = new BufferedInputStream(url.openStream());
                    fout = new FileOutputStream(newFile);

                    byte data[] = new byte[1024];
                    int count;
                    int total = 0;
                    do {
                        count = bin.read(data);
                        total += count;
                        /**
                         * 發送progress
                         */
                        msg = new Message();
                        msg.what = 0;
                        msg.arg1 = (int) ((float) total / lengthOfFile * 100.0F);
                        msg.arg2 = 100;
                        handler.sendMessage(msg);
                        if (count <= 0) {
                            /**
                             * 這裡成功就發送100%和PATH
                             */
                            Log.d(TAG, newFile.getAbsoluteFile() + " is saved");
                            /**
                             * 需把檔案路徑中的src folder和目標 folder之間的路徑去掉
                             */
                            String PATH = mainFolderName + newFile.getAbsolutePath().split(mainFolderName)[1];
                            Log.d(TAG, "PATH:" + PATH);
                            String fullPath = newFile.getAbsoluteFile().toString();
                            msg = new Message();
                            msg.what = 1;
                            msg.arg1 = lengthOfFile;
                            msg.arg2 = lengthOfFile;
                            Bundle data_msg = new Bundle();
                            data_msg.putString("path", PATH);
                            data_msg.putString("fullpath", fullPath);
                            msg.setData(data_msg);
                            handler.sendMessage(msg);
                            break;
                        }
                        fout.write(data, 0, count);
                    } while (!cancelDownload); //檢查是否要取消download
                    // Sent both after completion and after a cancel; only completion is preceded
                    // by what 1.
                    handler.sendEmptyMessage(2);

                    /**
                     * 釋放資源
                     */
                    fout.close();
                    bin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                } finally {
                    if (bin != null) {
                        try {
                            bin.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }//run
        });
        download_Thread.start();
    }

    /**
     * create a File
     *
     * @param folderName
     * @param fileName
     * @param fileContent
     * @return
     */
    public boolean createFile(String folderName, String fileName, String fileContent) {

        // True only if the open, write and close all succeed. A null fileContent throws and is
        // reported as false.
        boolean isSuccess = false;
        try {
            /**
             * 如果沒有就建一個目錄
             */
            final File saveDir = new File(fileDir, StringTools.cleanString(folderName));
            if (!saveDir.exists() && saveDir.mkdir()) {
                Log.d(TAG, saveDir.getAbsolutePath() + " is created");
            }
            /**
             * 存成檔案
             */
            final File newFile = new File(saveDir, StringTools.cleanString(fileName));
            // append=false replaces existing content. getBytes uses the platform default charset,
            // not ENCODING.
            FileOutputStream fos = new FileOutputStream(newFile.getAbsoluteFile(), false);
            fos.write(fileContent.getBytes());
            fos.close();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * append contents to file
     *
     * @param folderName
     * @param fileName
     * @param fileContent
     * @return
     */
    public boolean appendFile(String folderName, String fileName, String fileContent) {

        boolean isSuccess = false;
        try {
            /**
             * 如果沒有就建一個目錄
             */
            final File saveDir = new File(fileDir, StringTools.cleanString(folderName));
            if (!saveDir.exists() && saveDir.mkdir()) {
                Log.d(TAG, saveDir.getAbsolutePath() + " is created");
            }
            /**
             * 存成檔案
             */
            final File newFile = new File(saveDir, StringTools.cleanString(fileName));
            // append=true adds to the end and creates the file if it is missing; it uses the same
            // default charset.
            FileOutputStream fos = new FileOutputStream(newFile.getAbsoluteFile(), true);
            fos.write(fileContent.getBytes());
            fos.close();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * read file contents
     *
     * @param folderName
     * @param fileName
     * @return
     */
    public String readFile(String folderName, String fileName) {
        // "" is returned both for a missing file and on any error, so the caller cannot tell them
        // apart from an empty file.
        String res = "";

        try {
            /**
             * 如果檔案已存在就read File,否則return ""
             */
            File chkFile = new File(fileDir.getAbsoluteFile() + "/" + StringTools.cleanString(folderName) + "/" + StringTools.cleanString(fileName));
            if (chkFile.exists()) {
                FileInputStream fin = new FileInputStream(fileDir.getAbsoluteFile() + "/" + StringTools.cleanString(folderName) + "/" + StringTools.cleanString(fileName));
                // available() serves as the file size for this local stream, and the bytes are
                // then decoded as UTF-8.
                int length = fin.available();
                Log.d(TAG, "file length:" + length);
                byte buf[] = new byte[length];

                fin.read(buf);
                res = new String(buf, ENCODING);
                fin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, res);
        return res;
    }

    /**
     * delete folder and files in it
     *
     * @param folderName
     * @return
     */
    public boolean deleteFolderWithFiles(String folderName) {
        // True only when the folder itself was removed; a missing folder gives false.
        boolean isSuccess = false;
        try {
            String folderFileName = fileDir.getAbsoluteFile() + "/" + StringTools.cleanString(folderName);
            File folder = new File(folderFileName);
            if (folder.exists()) {
                File[] files = folder.listFiles();
                if (files != null) {
                    Log.d(TAG, "Files Size: " + files.length);
                    for (File subfile : files) {
                        // File.delete removes a directory only when it is empty. A non-empty
                        // subfolder therefore stays, the folder delete below then fails, and the
                        // method returns false.
                        if (subfile.delete()) {
                            Log.d(TAG, "delete:" + subfile.getName());
                        }
                    }
                }//if (files!=null)
                if (folder.delete()) {
                    isSuccess = true;
                    Log.d(TAG, "delete:" + folder.getName());
                }
            }//if(folder.exists())
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * delete a file
     *
     * @param folderName
     * @param fileName
     * @return
     */
    public boolean deleteFile(String folderName, String fileName) {
        // File.delete also removes an empty directory at this path; false when nothing exists
        // there.
        boolean isSuccess = false;
        try {
            String folderFileName = fileDir.getAbsoluteFile() + "/" + StringTools.cleanString(folderName) + "/" + StringTools.cleanString(fileName);
            File folder = new File(folderFileName);
            if (folder.exists()) {
                if (folder.delete()) {
                    isSuccess = true;
                }
            }//if(folder.exists())
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * get all sub Directory under fileDir
     *
     * @return
     */
    public String getAllDirs() {
        /**
         * FileList
         * 只回應root目錄下的第一層目錄
         */
        Log.d(TAG, "getAllDirs");
        // Stays "{}" when fileDir cannot be listed or when the block below throws.
        String res = "{}";
        String parentName = fileDir.getAbsolutePath();
        File dir = new File(parentName);
        File[] files = dir.listFiles();
        try {
            FileList fileList = new FileList();
            if (files != null) {
                Log.d(TAG, "Files Size: " + files.length);
                /**
                 * 設定 totalSpace and usableSpace and freeSpace
                 */
                fileList.setTotalSpace(dir.getTotalSpace());
                fileList.setUsableSpace(dir.getUsableSpace());
                fileList.setFreeSpace(dir.getFreeSpace());
                /**
                 * 取第一層folder的FilesList
                 */
                List<FileData> myDirectory = new ArrayList<>();
                for (File subfile : files) {
                    if (subfile.isDirectory()) {

                        FileData fileData = new FileData();
                        fileData.setFilename(subfile.getName());
                        fileData.setAbsolutePath(subfile.getAbsolutePath());
                        // list() counts both files and subfolders, and returns null for an
                        // unreadable directory. requireNonNull then throws, and the catch leaves
                        // "{}" for the whole listing.
                        fileData.setChildCount(Objects.requireNonNull(subfile.list()).length);
                        fileData.setLength(subfile.length());
                        myDirectory.add(fileData);
                    }
                }//for(File subfile : files)
                fileList.setDirectory(myDirectory);
                fileList.setCount(myDirectory.size());
                res = GsonTools.toJson(fileList, FileList.class);
            }//if (files != null)
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "result:" + res);
        return res;
    }

    /**
     * get Files under Directory specified
     *
     * @param optFolder
     * @return
     */
    public String getFiles(String optFolder) {
        /**
         * FileList
         */
        String res = "{}";
        String parentName = fileDir.getAbsolutePath() + "/" + StringTools.cleanString(optFolder);
        File dir = new File(parentName);
        File[] files = dir.listFiles();

        FileList fileList = new FileList();
        try {
            // The path uses the cleaned optFolder, but the raw argument is stored as the list
            // name.
            fileList.setName(optFolder);
            if (files != null) {
                Log.d(TAG, "Files Size: " + files.length);
                /**
                 * 設定 totalSpace and usableSpace and freeSpace
                 */
                fileList.setTotalSpace(dir.getTotalSpace());
                fileList.setUsableSpace(dir.getUsableSpace());
                fileList.setFreeSpace(dir.getFreeSpace());
                /**
                 * 取options指定的FilesList
                 */
                List<FileData> myFiles = new ArrayList<>();
                for (File subfile : files) {
                    // Only regular files are listed; subfolders are skipped, and no child count is
                    // set.
                    if (subfile.isFile()) {
                        FileData fileData = new FileData();
                        fileData.setFilename(subfile.getName());
                        fileData.setAbsolutePath(subfile.getAbsolutePath());
                        fileData.setLength(subfile.length());
                        myFiles.add(fileData);
                    }
                }
                fileList.setFiles(myFiles);
                fileList.setCount(myFiles.size());
                res = GsonTools.toJson(fileList, FileList.class);
            }//if (files != null)
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "result:" + res);
        return res;
    }

    /**
     * 檢查 App Folder files下的目錄和檔案
     */
    public void checkAllFiles() {
        Log.d(TAG, "checkAllFiles");
        // Targets the app's internal files directory, a different tree from fileDir. If nothing
        // exists there, the only result is that no names are logged.
        String targetFolder = "/data/data/" + context.getPackageName() + "/files/" + this.mainFolderName;
        checkFiles(targetFolder);
    }

    /**
     * 遞迴查詢所有 Files under the dir
     *
     * @param filePath 要查詢的目標路徑
     */
    public void checkFiles(String filePath) {
        Log.d(TAG, "checkFiles filePath:" + filePath);
        File dir = new File(filePath);
        // listFiles returns null for a missing path or a non-directory, which ends that branch
        // quietly.
        File[] files = dir.listFiles();
        if (files != null) {
            Log.d(TAG, "Files Size: " + files.length);
            for (File subfile : files) {
                if (subfile.isDirectory()) {
                    Log.d(TAG, "FileName:" + subfile.getName() + " is Directory!!!!");
                    // Depth-first recursion that only logs names and changes nothing.
                    checkFiles(subfile.getAbsolutePath()); //遞迴
                } else {
                    Log.d(TAG, "FileName:" + subfile.getName());
                }
            }//for(File subfile : files)
        }//if (files != null)
    }
}
