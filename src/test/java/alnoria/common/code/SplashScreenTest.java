/*
 * Checks SplashScreen's start-up paths under Robolectric. A valid database leads straight to
 * MainActivity. A missing or invalid database is rebuilt from an expansion file, from a finished
 * download or from a fresh download served on this machine, and each of these paths ends with the
 * splash restarting itself. Helpers fake free storage, the Wi-Fi state, and the database and zip
 * files. installed() requires a database that passes checkDB and no EnAmDB.zip left behind.
 */
package alnoria.common.code;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Window;

import com.google.android.vending.expansion.downloader.Helpers;
import com.sun.net.httpserver.HttpServer;

import en.am.alnoria.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The splash sets IsDowloading during a download and clears it afterwards, as
     * downloadsAndInstallsTheDatabase checks.
     */
    private final SharedPreferences settings = context.getSharedPreferences("FlashScreen", Context.MODE_PRIVATE);
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile boolean flaggedWhileServing;

    @After
    public void stopServer() {
        // Frees port 80 so that the next test's HttpServer.create can bind it again.
        if (server != null)
            server.stop(0);
    }

    // external storage with this many free 4,096-byte blocks
    private void freeBlocks(int blocks) {
        ShadowEnvironment.addExternalDir("sdcard");
        // Total, free and available counts are all the same, so the whole volume counts as free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private void wifi(NetworkInfo.DetailedState state) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
    }

    private File database(File dir) {
        File file = new File(dir, "EnAmDB.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // One table makes the file a readable SQLite database, which is all checkDB asks.
        db.execSQL("CREATE TABLE words (word TEXT)");
        db.close();
        return file;
    }

    // EnAmDB.db packed by the app's own zip
    private File archive(File zipFile) throws IOException {
        File dir = new File(context.getCacheDir(), "db");
        dir.mkdirs();
        // The database is built under cache/db, so packing it never touches the files dir that the
        // splash checks.
        SplashScreen.zip(new String[] {database(dir).getPath()}, zipFile.getPath());
        return zipFile;
    }

    // the download server's stand-in, at the code's own fallback URL, on this machine
    private void serve() throws IOException {
        byte[] body = Files.readAllBytes(archive(new File(context.getCacheDir(), "served.zip")).toPath());
        // Port 80 is the HTTP default, so the fallback URL needs no port number; binding it may
        // need extra rights on the machine running the tests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/file/46g2ukocup8j/EnAmDB.zip", exchange -> {
            // Read before the body is sent, so it proves that the splash set the flag before
            // making its request.
            flaggedWhileServing = settings.getBoolean("IsDowloading", false);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SplashScreen start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // 400 ms of looper time lets the splash's delayed step run, since
        // opensTheHomeScreenAfterTheDelay shows nothing starts before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return splash;
    }

    private void click(int button) {
        // Acts only on the most recent dialog, so callers click right after the dialog they expect
        // has appeared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    // the Intent with which the splash restarts itself once the database is installed
    private Intent restart(SplashScreen splash) throws InterruptedException {
        // Tries up to 300 rounds of 100 ms, about 30 seconds, idling the looper each round so that
        // work posted from other threads can finish.
        for (int i = 0; i < 300; i++) {
            idle();
            Intent intent = shadowOf(splash).getNextStartedActivity();
            if (intent != null)
                return intent;
            Thread.sleep(100);
        }
        throw new AssertionError("the splash screen did not restart");
    }

    private boolean installed() {
        // A valid database is not enough: the zip that was unpacked must also be gone.
        return new BisObject(context).checkDB() && !new File(context.getFilesDir(), "EnAmDB.zip").exists();
    }

    @Test
    public void opensTheHomeScreenAfterTheDelay() {
        database(context.getFilesDir());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNotNull(Robolectric.buildActivity(MainActivity.class, home).setup().get().getActionBar());
    }

    @Test
    public void installsFromTheExpansionFile() throws Exception {
        freeBlocks(14880); // the fewest blocks that hold 60,946,125 bytes
        File obb = archive(new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, true, 1)));
        assertEquals(SplashScreen.class.getName(), restart(start()).getComponent().getClassName());
        // The expansion file is used up: the splash deletes it after unpacking.
        assertFalse(obb.exists());
        assertTrue(installed());
    }

    @Test
    public void installsFromAFinishedDownloadWithoutDownloading() throws Exception {
        freeBlocks(14880);
        // A complete zip in the files dir with no IsDowloading flag set is unpacked, and no server
        // runs for this test.
        archive(new File(context.getFilesDir(), "EnAmDB.zip"));
        restart(start());
        assertTrue(installed());
    }

    @Test
    public void refusesAnInvalidDatabaseWhenADownloadDoesNotFit() throws Exception {
        // 21740 × 4,096 gives 89,047,040 bytes, which is 2,985 short, while the 21741 blocks used
        // below give 89,051,136, which is enough.
        freeBlocks(21740); // holds 60,946,125 bytes but not the 89,050,025 that a download needs
        // The file exists but is not SQLite, so checkDB fails and the splash needs room to replace
        // it.
        Files.write(new File(context.getFilesDir(), "EnAmDB.db").toPath(), new byte[4096]);
        SplashScreen splash = start();
        assertEquals("Please re-arrange your device!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button here closes the app without starting anything.
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void downloadsAndInstallsTheDatabase() throws Exception {
        freeBlocks(21741);
        serve();
        wifi(NetworkInfo.DetailedState.CONNECTED);
        restart(start());
        assertTrue(flaggedWhileServing);
        assertFalse(settings.getBoolean("IsDowloading", true));
        assertTrue(installed());
    }

    @Test
    public void downloadsAgainAfterAnInterruptedDownload() throws Exception {
        freeBlocks(21741);
        serve();
        wifi(NetworkInfo.DetailedState.CONNECTED);
        // A zip holding only its two-byte signature, together with a set flag, stands for a
        // download cut off midway; the splash must fetch the file again instead of unpacking this
        // one.
        Files.write(new File(context.getFilesDir(), "EnAmDB.zip").toPath(), new byte[] {'P', 'K'});
        settings.edit().putBoolean("IsDowloading", true).commit();
        restart(start());
        assertTrue(installed());
    }

    @Test
    public void asksBeforeDownloadingWithoutWifi() throws Exception {
        freeBlocks(21741);
        serve();
        wifi(NetworkInfo.DetailedState.DISCONNECTED);
        SplashScreen refused = start();
        assertEquals(context.getString(R.color.abc_search_url_text_pressed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Declining finishes the splash and installs nothing; the second start below shows the
        // same dialog and accepts it.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
        assertFalse(installed());

        SplashScreen accepted = start();
        click(DialogInterface.BUTTON_POSITIVE);
        restart(accepted);
        assertTrue(installed());
    }

    @Test
    public void zipUnzipAndCopyKeepTheBytes() throws Exception {
        // Built but never set up, so onCreate does not run and only the file helpers are
        // exercised.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).get();
        File dir = context.getCacheDir();
        splash.unzip(archive(new File(dir, "db.zip")).getPath(), dir.getPath() + "/out/", null);
        File db = new File(dir, "db/EnAmDB.db");
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(new File(dir, "out/EnAmDB.db").toPath()));
        splash.copyFile(db, new File(dir, "copy.db"));
        assertArrayEquals(Files.readAllBytes(db.toPath()), Files.readAllBytes(new File(dir, "copy.db").toPath()));
    }

    @Test
    public void unzipKeepsEntriesInsideTheFolder() throws Exception {
        File zip = new File(context.getCacheDir(), "outside.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry whose name climbs out with ../ must not be written beside the target
            // folder.
            out.putNextEntry(new ZipEntry("../outside.db"));
            out.write(1);
        }
        Robolectric.buildActivity(SplashScreen.class).get().unzip(zip.getPath(), context.getCacheDir() + "/out/", null);
        // Passes only if unzip returns normally and writes nothing to the cache dir itself.
        assertFalse(new File(context.getCacheDir(), "outside.db").exists());
    }
}
