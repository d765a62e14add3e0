/*
 * Shows a startup screen that, after a short delay, asks BisObject.checkDB whether the local
 * database is usable and either opens MainActivity or rebuilds the data. makeDB picks the archive
 * source: an installed OBB expansion file, a fully downloaded EnAmDB.zip in the app files
 * directory, or a new download. It then checks free space and asks before downloading without
 * Wi-Fi. Downloads go through a Play licensing check whose callbacks set msUrl1, then
 * DownloadFileAsync fetches the archive if needed, unzips it into the files directory and restarts
 * this activity so the check runs again. A SharedPreferences flag marks an unfinished download.
 */
package alnoria.common.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import en.am.alnoria.R;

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
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SplashScreen extends Activity {
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0; //This is the dialog for progress bar
    private ProgressDialog mProgressDialog;
    /**
     * Download URL, set by makeDB or the licensing callbacks just before each DownloadFileAsync is
     * started; the task reads it only when it has to download.
     */
    public String msUrl1 = "";
    /**
     * Path of an archive already on the device, either the OBB file or a finished EnAmDB.zip; left
     * empty when the archive must be downloaded, which is the test doInBackground uses to decide
     * whether to fetch it.
     */
    public String mZipSource = "";

    /**
     * Buffer size shared by zip and unzip, for both the byte arrays and the buffered streams.
     */
    static final int BUFFER_SIZE = 256 * 1024;


    public byte[] getSALT() {
        return Const.SALT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Const.GetResource(R.layout.activity_splash_screen));

        // The Handler is created on the UI thread, so the delayed Runnable also runs there and may
        // start activities and show dialogs.
        Handler handler = new Handler();

        // check the database after a short delay, then open the home screen or build the database
        handler.postDelayed(new Runnable() {

            public void run() {
                BisObject bisObj = new BisObject(SplashScreen.this);
                boolean bValid = bisObj.checkDB();
                if (!bValid) {
                    makeDB();
                } else {
                    Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(intent);

                    // close this activity
                    finish();
                }
            }

        }, 400);
    }

    /**
     * Looks only at the Wi-Fi network entry; a missing ConnectivityManager or missing Wi-Fi info
     * counts as not connected.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        if (wifi != null)
            if (wifi.isConnected()) {
                return true;
            } else
                return false;
        else
            return false;
    }

    /**
     * Restarts this same activity with its original intent and no animation, so onCreate runs
     * again and re-checks the database after extraction. finish is called before startActivity so
     * the old instance is gone when the new one appears.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Returns the bytes available on external storage. Each factor is an int, so the first is cast
     * to long before multiplying to avoid int overflow on large cards.
     */
    public double GetSDSpace() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Non-cancelable alert whose only button closes the activity, leaving the database unbuilt
     * until the next launch.
     */
    public void ShowLowSpaceMessage() {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(SplashScreen.this);
        alt_bld.setTitle("There is not enought free space on SD card to install DB for this dict");
        alt_bld.setCancelable(false);
        alt_bld.setMessage("Please re-arrange your device!");
        alt_bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog alert = alt_bld.create();
        alert.show();

        alert.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Copies the whole source in one channel transfer starting at position 0; the destination is
     * created or truncated by FileOutputStream.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        FileInputStream sourceStream = new FileInputStream(sourceFile);
        FileOutputStream destStream = new FileOutputStream(destFile);
        FileChannel sourceChannel = sourceStream.getChannel();
        FileChannel destChannel = destStream.getChannel();
        sourceChannel.transferTo(0L, sourceChannel.size(), destChannel);
        sourceStream.close();
        destStream.close();
    }

    /**
     * Chooses where the compressed data comes from and starts the matching path. A complete
     * EnAmDB.zip is reused only if the download flag is clear. If the flag is set, the file is
     * treated as partial, deleted and downloaded again.
     */
    private void makeDB() {
        boolean needDownload = false;
        int nVersion = 1;

        // Builds the file name of the main expansion file for version 1, which is looked up in the
        // app OBB directory.
        String sAPKPathName = Helpers.getExpansionAPKFileName(this, true, nVersion);
        String expansionFilePath = getObbDir().getAbsolutePath() + "/" + sAPKPathName;
        String zipSource = getFilesDir().getAbsolutePath() + "/EnAmDB.zip";

        File obbFile = new File(expansionFilePath);
        boolean hasOBBFile = obbFile.exists();

        File zipFile = new File(zipSource);
        boolean hasZipFile = zipFile.exists();

        boolean isNeedCheckingSpace;

        // The OBB file takes priority; only without it are the downloaded zip and the download
        // flag consulted.
        if (!hasOBBFile) {
            if (hasZipFile) {
                SharedPreferences settings = getSharedPreferences("FlashScreen", MODE_PRIVATE);
                boolean isDownloading = settings.getBoolean("IsDowloading", false);
                if (!isDownloading) {
                    isNeedCheckingSpace = false;
                    this.mZipSource = zipSource;
                } else {
                    // an interrupted download left a partial archive
                    zipFile.delete();
                    needDownload = true;
                    isNeedCheckingSpace = true;
                }
            } else {
                needDownload = true;
                isNeedCheckingSpace = true;
            }
        } else {
            Log.d("Making data", "compressed data stored in obb file");
            isNeedCheckingSpace = false;
            this.mZipSource = expansionFilePath;
        }

        // more free space is required when the archive still has to be downloaded
        double freeSpace = GetSDSpace();
        double requiredSpace;
        // In both branches isNeedCheckingSpace ends up meaning there is enough room. For example,
        // with a download needed and freeSpace below 8.905002480000001E7 bytes, it becomes false
        // and the low-space alert is shown instead of any download.
        if (isNeedCheckingSpace) {
            requiredSpace = 8.905002480000001E7;
            isNeedCheckingSpace = (freeSpace >= requiredSpace);
        } else {
            requiredSpace = 6.0946124800000004E7;
            isNeedCheckingSpace = (freeSpace >= requiredSpace);
        }

        if (!isNeedCheckingSpace) {
            ShowLowSpaceMessage();
        } else {
            // Only the download path asks about Wi-Fi. With a local archive, mZipSource is already
            // set and DownloadFileAsync goes straight to unzipping.
            if (needDownload) {
                // Off Wi-Fi, the user chooses: the positive button runs the licensing request and
                // download, and the negative one closes the activity. The dialog texts are looked
                // up through Const.GetResource.
                if (!isWifiConnected()) {
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(SplashScreen.this);
                    alt_bld.setTitle(getResources().getString(Const.GetResource(R.color.abc_search_url_text_pressed)));
                    alt_bld.setCancelable(false);
                    alt_bld.setMessage(getResources().getString(Const.GetResource(R.color.abc_search_url_text_selected)));
                    alt_bld.setPositiveButton(getResources().getString(Const.GetResource(R.color.abc_secondary_text_material_dark)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            RequestDbUrl();
                        }
                    });
                    alt_bld.setNegativeButton(getResources().getString(Const.GetResource(R.color.abc_secondary_text_material_light)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

                    AlertDialog alert = alt_bld.create();
                    alert.show();

                    alert.getWindow().setGravity(Gravity.BOTTOM);
                } else {
                    // On Wi-Fi the licensing request starts at once. If building or starting it
                    // throws, the code falls back to a fixed URL and downloads directly.
                    try {
                        RequestDbUrl();
                    } catch (Exception e) {
                        Log.e("License Checking", "Checking exception", e);
                        msUrl1 = "http://www.filefactory.com/file/46g2ukocup8j/EnAmDB.zip";
                        if (msUrl1 != null && msUrl1.length() > 0) {
                            DownloadFileAsync taskDl = new DownloadFileAsync();
                            taskDl.execute();
                        }
                    }
                }
            } else {
                DownloadFileAsync taskDl = new DownloadFileAsync();
                taskDl.execute();
            }
        }
    }

    private void RequestDbUrl() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Construct the LicenseChecker with a Policy.
        Log.d("Expanation", getPackageName());
        final APKExpansionPolicy policy = new APKExpansionPolicy(this,
                new AESObfuscator(getSALT(), getPackageName(), deviceId));
        // Clears any stored policy state so the expansion URLs come from this server response
        // rather than an earlier one.
        policy.resetPolicy();
        LicenseChecker checker = new LicenseChecker(this, policy, getPublicKey());

        LicenseCheckerCallback callback = new LicenseCheckerCallback() {
            public void allow(int policyReason) {

                // Uses the first expansion URL the licensing response returned, or the fixed
                // fallback when it returned none.
                if (policy.getExpansionURLCount() >= 1)
                    msUrl1 = policy.getExpansionURL(0);
                else
                    msUrl1 = "http://www.filefactory.com/file/46g2ukocup8j/EnAmDB.zip";

                // The download is skipped if the chosen URL is null or empty.
                if (msUrl1 != null && msUrl1.length() > 0) {
                    DownloadFileAsync taskDl = new DownloadFileAsync();
                    taskDl.execute();
                }
            }

            // A denied license still downloads, using the fallback URL.
            public void dontAllow(int policyReason) {

                msUrl1 = "http://www.filefactory.com/file/46g2ukocup8j/EnAmDB.zip";
                if (msUrl1 != null && msUrl1.length() > 0) {
                    DownloadFileAsync taskDl = new DownloadFileAsync();
                    taskDl.execute();
                }
            }

            // Licensing errors also download from the fallback URL.
            public void applicationError(int errorCode) {
                msUrl1 = "http://www.filefactory.com/file/46g2ukocup8j/EnAmDB.zip";
                if (msUrl1 != null && msUrl1.length() > 0) {
                    DownloadFileAsync taskDl = new DownloadFileAsync();
                    taskDl.execute();
                }
            }
        };

        checker.checkAccess(callback);
    }

    /**
     * Writes each input file as one entry named after its last path segment. Two inputs with the
     * same file name give duplicate entry names, which ZipOutputStream rejects with a
     * ZipException.
     */
    public static void zip(String[] files, String zipFile) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Extracts every entry of src under dstPath and reports progress to task when it is non-null.
     * path is built by plain concatenation, so dstPath must end with a separator, as
     * doInBackground's "/" suffix does. All exceptions are caught here and logged, so the method
     * returns normally even when extraction fails.
     */
    public void unzip(String src, String dstPath, DownloadFileAsync task) throws IOException {
        Log.d("Unzip", "source: " + src + " Dest: " + dstPath);
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            File directory = new File(dstPath);

            if (!directory.isDirectory())
                directory.mkdirs();

            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(src), BUFFER_SIZE));
            try {
                // total size of the unpacked data, used for the progress bar
                long totalSize = 55405568L;
                long currentProcess = 0;
                long currentPercentage = 0;
                try {
                    ZipEntry ze = null;
                    while ((ze = zin.getNextEntry()) != null) {
                        String path = dstPath + ze.getName();
                        String canonicalDstPath = new File(dstPath).getCanonicalPath();
                        String canonicalDstFilePath = new File(path).getCanonicalPath();
                        // Rejects any entry whose canonical path lies outside dstPath. For dstPath
                        // "/d/", entry "a/b.db" resolves to "/d/a/b.db" and passes, while "../x"
                        // resolves to "/x" and throws. The inner catch then stops extraction of
                        // all later entries.
                        if (!canonicalDstFilePath.startsWith(canonicalDstPath + File.separator)) {
                            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalDstFilePath));
                        }

                        if (ze.isDirectory()) {
                            File unzipFile = new File(path);
                            if (!unzipFile.isDirectory())
                                unzipFile.mkdirs();
                        } else {
                            FileOutputStream fout = new FileOutputStream(path, false);
                            BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER_SIZE);
                            try {
                                for (int c = zin.read(buffer, 0, BUFFER_SIZE); c != -1; c = zin.read(buffer, 0, BUFFER_SIZE)) {
                                    bufferOut.write(buffer, 0, c);

                                    // update progress bar
                                    if (task != null) {
                                        currentProcess += c;
                                        // Publishes only after more than 1% of totalSize has been
                                        // written since the last update. A 256 KiB read (262144
                                        // bytes, times 100 = 26214400) is below 55405568, so
                                        // updates come roughly every third buffer.
                                        if ((currentProcess - currentPercentage) * 100 > totalSize) {
                                            task.UpdateProgress((int) (100 * currentProcess / totalSize));
                                            currentPercentage = currentProcess;
                                        }
                                    }
                                }

                                // closeEntry moves the stream to the next entry; the finally block
                                // still closes the output file if the copy fails.
                                zin.closeEntry();
                            } finally {
                                bufferOut.flush();
                                bufferOut.close();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            Log.e("Zip", "Unzip exception", e);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(Const.GetResource(R.color.abc_tint_btn_checkable)));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Runs the fetch and extract work off the UI thread. It reads its inputs from msUrl1 and
     * mZipSource rather than from the execute arguments, and ends by restarting the activity.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                String outPutFileName = mZipSource;
                // An empty mZipSource means no local archive was chosen, so the archive is
                // downloaded to the files directory first. If that file already exists, the
                // download is skipped and the existing file is unpacked.
                boolean bUpdateProgressBar = outPutFileName.isEmpty();
                if (bUpdateProgressBar) {
                    Log.e("Download", "Start download data from link:" + msUrl1);
                    outPutFileName = getFilesDir().getAbsolutePath() + "/EnAmDB.zip";
                    File outputFile = new File(outPutFileName);
                    if (outputFile.exists() == false) {
                        SharedPreferences settings = getSharedPreferences("FlashScreen", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // The flag is committed before any bytes arrive, so if the process dies
                        // mid-download, makeDB finds it set on the next launch and deletes the
                        // partial file.
                        editor.putBoolean("IsDowloading", true);
                        editor.commit();


                        final int BUFFER = 1024 * 10;
                        int count;
                        int currentPercentage = 0;
                        URL url = new URL(msUrl1);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        // this will be useful so that you can show a tipical 0-100% progress bar
                        int lengthOfFile = connection.getContentLength();

                        // download the file
                        InputStream input = new BufferedInputStream(url.openStream());
                        String destFilePath = getFilesDir().getAbsolutePath() + "/EnAmDB.zip";
                        OutputStream output = new FileOutputStream(destFilePath);

                        long total = 0;
                        byte data[] = new byte[BUFFER];
                        while ((count = input.read(data)) != -1) {
                            total += count;

                            // Same 1% throttle as unzip. With lengthOfFile 1000000, the first
                            // 10240-byte read gives 1024000 > 1000000 and publishes "1".
                            if (lengthOfFile > 0 && (total - currentPercentage) * 100 > lengthOfFile) {
                                publishProgress("" + (int) ((total * 100) / lengthOfFile));
                                currentPercentage = (int) total;
                            }
                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();

                        // Cleared only after the streams close normally; any exception before this
                        // leaves the flag set.
                        editor.putBoolean("IsDowloading", false);
                        editor.commit();
                        Log.e("Download", "Cpmplete download data");
                    }
                }
                // update progress bar
                publishProgress("100");

                // The dialog message is changed on the UI thread because this code runs on the
                // worker thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressDialog.setMessage(getResources().getString(Const.GetResource(R.color.button_material_dark)));
                    }
                });

                String destFolder = getFilesDir().getAbsolutePath() + "/";

                // Unzip
                Log.e("Zip", "Start unzip data");
                try {
                    unzip(outPutFileName, destFolder, this);
                } catch (IOException e) {
                    Log.w("Zip", "file: '" + outPutFileName + "' couldn't be uncompress", e);
                }

                try {
                    // Deletes whatever archive was unpacked, including the OBB expansion file when
                    // mZipSource pointed there. This runs even if unzip failed.
                    File zipFile = new File(outPutFileName);
                    zipFile.delete();
                } catch (Exception e) {
                    Log.w("LVLDL", "file: '" + outPutFileName + "' couldn't be deleted", e);
                }


            } catch (Exception e) {
                Log.e("download error", e.toString());
            }
            // Always returns null, so onPostExecute dismisses the dialog and reloads whether or
            // not the work succeeded.
            return null;
        }

        /**
         * Public wrapper so the outer class's unzip can report progress, since publishProgress is
         * protected in AsyncTask.
         */
        public void UpdateProgress(int value) {
            publishProgress("" + value);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // The value is parsed from the string sent by publishProgress, either a percentage or
            // "100".
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            // After reload, onCreate runs checkDB again. If the data is still invalid, makeDB is
            // repeated.
            reload();
        }
    }


    /**
     * Base64-encoded RSA public key used by the Google Play licensing check.
     */
    public String getPublicKey() {
        // Passed to LicenseChecker in RequestDbUrl, which uses it to verify the signed licensing
        // response.
        return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    }
}
