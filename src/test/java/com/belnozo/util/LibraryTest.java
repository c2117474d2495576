/*
 * Runs library classes through their public calls in the Robolectric host: a kiosk activity with a
 * fragment, masked streams, wildcard matching and stream copying, enum lookup, system and
 * signature checks, permissions, the TLS helpers and a file-system service interface across a
 * binder. Each test builds its own inputs, such as package records in the shadow package manager,
 * a key store for a local HTTPS server, or a temporary directory. It then checks the outcome
 * through return values or Robolectric shadows. Kiosk and Screen are a fixture: the activity adds
 * the fragment while it initializes, so an interaction delivered to the activity can be counted in
 * the fragment.
 */
package com.belnozo.util;

import static com.belnozo.scan2deploy.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.belnozo.interfaces.device.filesystem.IFileSystemService;
import com.belnozo.scan2deploy.Host;
import com.belnozo.scan2deploy.HostTest;
import com.belnozo.scan2deploy.MainActivity;
import com.belnozo.scan2deploy.Servers;
import com.belnozo.util.activity.KioskActivity;
import com.belnozo.util.core.settings.UsbProfiles;
import com.belnozo.util.fragment.KioskFragment;
import com.belnozo.util.io.FileSystem;
import com.belnozo.util.io.IO;
import com.belnozo.util.io.MaskedInputStream;
import com.belnozo.util.io.MaskedOutputStream;
import com.belnozo.util.net.AcceptAllTrustManager;
import com.belnozo.util.net.AllHostNameVerifier;
import com.belnozo.util.system.Permissions;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * The library parts that the app does not call yet, each through its public calls.
 */
public class LibraryTest extends HostTest {

    /** A kiosk screen with a kiosk fragment, as a caller of the library writes one. */
    public static class Kiosk extends KioskActivity {
        /**
         * Held in a field so the test can read the fragment's interaction count after calling the
         * activity.
         */
        final Screen screen = new Screen();

        @Override
        protected void onInitialize() {
            super.onInitialize();
            // The fragment fills the window's content view; commitAllowingStateLoss does not throw
            // if the activity's state was already saved, where commit() would.
            getFragmentManager().beginTransaction().add(android.R.id.content, screen).commitAllowingStateLoss();
        }
    }

    /**
     * Counts each user interaction on top of the base handling, so a test can see that the
     * activity passed the event on.
     */
    public static class Screen extends KioskFragment {
        int interactions;

        @Override
        public void onUserInteraction() {
            super.onUserInteraction();
            interactions++;
        }
    }

    @Test
    public void kioskActivityHidesTheSystemUiKeepsTheScreenOnBlocksKeysAndTerminates() {
        // setup() drives create, start and resume, so the kiosk window settings are in place
        // before the checks.
        ActivityController<Kiosk> controller = Robolectric.buildActivity(Kiosk.class).setup();
        Kiosk kiosk = controller.get();
        View decor = kiosk.getWindow().getDecorView();
        // A non-zero masked value means the hide-navigation flag is set on the decor view.
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertNotEquals(0, kiosk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A true return means the activity consumed the key, so volume up is blocked.
        assertTrue(kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        kiosk.onUserInteraction();
        // A count of exactly one shows that the activity forwarded the single interaction to the
        // fragment once.
        assertEquals(1, kiosk.screen.interactions);
        kiosk.onBackPressed();
        // Back is expected to be ignored, so the activity does not start finishing.
        assertFalse(kiosk.isFinishing());

        // Once paused and stopped, the decor view is expected to carry no system UI flags at all,
        // and keep-screen-on must be cleared.
        controller.pause().stop();
        assertEquals(0, decor.getSystemUiVisibility());
        assertEquals(0, kiosk.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // terminate only starts finishing the activity; destroying it afterwards is expected to
        // kill the current process, which ShadowProcess records by pid.
        kiosk.terminate();
        assertTrue(kiosk.isFinishing());
        controller.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void maskedStreamsReadBackWhatTheyWrote() throws IOException {
        // Both streams get the same mask and the same 4; the read only restores the text when both
        // match the write.
        byte[] mask = {0x5a, 0x13, (byte) 0xc4};
        byte[] data = "provisioning profile".getBytes();
        ByteArrayOutputStream masked = new ByteArrayOutputStream();
        try (MaskedOutputStream out = new MaskedOutputStream(masked, mask, 4)) {
            // The 20 bytes are written as bytes 0 to 4, then byte 5 alone, then the last 14, so
            // the masking must carry its position across the array and single-byte calls.
            out.write(data, 0, 5);
            out.write(data[5]);
            out.write(data, 6, data.length - 6);
        }
        // The masked bytes must not contain the plain word.
        assertFalse(new String(masked.toByteArray()).contains("profile"));
        byte[] read = new byte[data.length];
        try (MaskedInputStream in = new MaskedInputStream(new ByteArrayInputStream(masked.toByteArray()), mask, 4)) {
            // Reads mirror the writes: one byte alone, then one array read that must return all 19
            // remaining bytes.
            read[0] = (byte) in.read();
            assertEquals(data.length - 1, in.read(read, 1, data.length - 1));
        }
        assertArrayEquals(data, read);
    }

    @Test
    public void wildcardsMatchTheirLiteralNamesAndCopiesGoOnAfterShortReads() throws IOException {
        // The plus signs must match literally and ? one character, so "c++1.txt" matches and
        // "ccc1.txt" does not.
        String regex = FileSystem.wildcardToRegex("c++?.txt", true);
        assertTrue("c++1.txt".matches(regex));
        assertFalse("ccc1.txt".matches(regex));

        byte[] data = new byte[10000];
        // A fixed seed gives the same 10000 bytes on every run.
        new Random(7).nextBytes(data);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Each read returns at most 1000 bytes even when 4096 are asked for, so the copy needs ten
        // short reads to reach 10000.
        InputStream trickle = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                return super.read(buffer, offset, Math.min(length, 1000));
            }
        };
        // The copy is expected to return the total count, 10000, and keep the bytes in order.
        assertEquals(data.length, IO.copy(copy, trickle, 4096));
        assertArrayEquals(data, copy.toByteArray());
    }

    @Test
    public void enumUtilsGivesTheConstantOrTheDefault() {
        // The lookup is case-sensitive: "DATA" gives the constant, while "data" falls back to the
        // default BOTH.
        assertEquals(UsbProfiles.DATA, EnumUtils.valueOf("DATA", UsbProfiles.BOTH));
        assertEquals(UsbProfiles.BOTH, EnumUtils.valueOf("data", UsbProfiles.BOTH));
    }

    /**
     * Registers a package with one signature in the shadow package manager, which is all the
     * signature checks below read.
     */
    private static void install(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void systemUtilsTellTheCallerTheSystemUidAndTheSignature() {
        assertEquals(app().getPackageName(), SystemUtils.getCallerPackageName(app()));
        // The system uid name is expected to count as system, and the app's own package is not.
        assertTrue(SystemUtils.isSystem(app(), "android.uid.system:1000"));
        assertFalse(SystemUtils.isSystem(app(), app().getPackageName()));
        // The platform package shares the signature of "android" and the other package does not; a
        // package that was never installed must not count as signed like "android".
        install("android", "0a0b");
        install("com.example.platform", "0a0b");
        install("com.example.other", "0c0d");
        assertTrue(SystemUtils.isSystemSigned(app(), "com.example.platform"));
        assertFalse(SystemUtils.isSystemSigned(app(), "com.example.other"));
        assertFalse(SystemUtils.isSignedAs(app(), "com.example.none", "android"));
    }

    @Test
    public void permissionsAreCheckedRequestedAndTheirResultsRead() throws Exception {
        // Permission requests need a running activity, so MainActivity is launched first.
        MainActivity activity = Host.launch().get();
        // With camera denied the pair is not unlocked, and unlock is expected to request only
        // CAMERA, the one still missing.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA};
        assertFalse(Permissions.unlocked(activity, permissions));
        Permissions.unlock(activity, permissions, 7);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Every result must be PERMISSION_GRANTED; one denied entry or an empty result array gives
        // false.
        assertTrue(Permissions.granted(permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
        assertFalse(Permissions.granted(permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        assertFalse(Permissions.granted(permissions, new int[0]));

        // Allowing OP_WRITE_SETTINGS for this uid and package is expected to make canWrite return
        // true in the host.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(Permissions.canWrite(app()));
        // requestWrite is expected to open the system screen for managing write settings.
        Permissions.requestWrite(activity);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // Neither the test process's uid nor the app is expected to count as system.
        assertFalse(Permissions.isSystemUid());
        assertFalse(Permissions.isSystemApp(app()));
    }

    @Test
    public void trustManagerAndHostNameVerifierLeaveTheDecisionToThePlatform() throws Exception {
        // The key store is read as PKCS12, and the same password opens both the store and its key.
        File store = Servers.keyStore(Host.tmp("tls"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back for the URL; the handler
        // answers 204, and -1 means no body.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            SSLContext client = SSLContext.getInstance("TLS");
            // Even with these two helpers on the connection, the handshake with the server's
            // self-made certificate is expected to fail.
            client.init(null, new TrustManager[] {new AcceptAllTrustManager()}, null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
            connection.setSSLSocketFactory(client.getSocketFactory());
            connection.setHostnameVerifier(new AllHostNameVerifier());
            // getResponseCode opens the connection, so the handshake happens here; reaching fail
            // would mean the certificate was accepted.
            connection.getResponseCode();
            fail("a self-made certificate is refused");
        } catch (SSLHandshakeException expected) {
            // the platform's own trust decision
        } finally {
            // Stopping with no delay releases the port whether the handshake failed or not.
            server.stop(0);
        }
    }

    /** A file service over java.io, as a service process would implement the interface. */
    static class FileService extends IFileSystemService.Stub {
        /**
         * Maps each handle returned by open to its file. The handle is the map size after
         * insertion, so the first open returns 1; -1 reports failure.
         */
        private final Map<Integer, RandomAccessFile> _open = new HashMap<>();

        @Override
        public int open(String path, String mode) throws RemoteException {
            try {
                // A missing file or a bad path ends in an IOException, which becomes -1.
                _open.put(_open.size() + 1, new RandomAccessFile(path, mode));
                return _open.size();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int close(int fd) throws RemoteException {
            try {
                // The handle is dropped from the map before close runs, so it is gone even if
                // close throws.
                _open.remove(fd).close();
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public long read(int fd, byte[] data, int offset, int length) throws RemoteException {
            try {
                // The count read is returned; RandomAccessFile gives -1 at end of file, the same
                // value as an error here.
                return _open.get(fd).read(data, offset, length);
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public long write(int fd, byte[] data, int offset, int length) throws RemoteException {
            try {
                _open.get(fd).write(data, offset, length);
                // RandomAccessFile writes all the bytes or throws, so the requested length is the
                // count written.
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public long tell(int fd) throws RemoteException {
            try {
                return _open.get(fd).getFilePointer();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public long seek(int fd, long offset, int whence) throws RemoteException {
            try {
                // The offset is applied from the start of the file and returned as the new
                // position; the test passes whence 0.
                _open.get(fd).seek(offset);
                return offset;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public long size(int fd) throws RemoteException {
            try {
                return _open.get(fd).length();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public boolean mkdirs(String path) throws RemoteException {
            return new File(path).mkdirs();
        }

        @Override
        public boolean remove(String path) throws RemoteException {
            return new File(path).delete();
        }

        @Override
        public boolean exists(String path) throws RemoteException {
            return new File(path).exists();
        }

        @Override
        public boolean copy(String to, String from) throws RemoteException {
            try {
                // The target comes first and the source second; if the target exists, Files.copy
                // throws and the result is false.
                Files.copy(new File(from).toPath(), new File(to).toPath());
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public boolean setWritable(String path, boolean writable, boolean ownerOnly) throws RemoteException {
            return new File(path).setWritable(writable, ownerOnly);
        }

        @Override
        public boolean setReadable(String path, boolean readable, boolean ownerOnly) throws RemoteException {
            return new File(path).setReadable(readable, ownerOnly);
        }

        @Override
        public boolean setExecutable(String path, boolean executable, boolean ownerOnly) throws RemoteException {
            return new File(path).setExecutable(executable, ownerOnly);
        }
    }

    @Test
    public void fileSystemServiceAnswersThroughTheProxyAcrossABinder() throws Exception {
        FileService service = new FileService();
        // This Binder forwards each transaction to the stub, so asInterface sees a foreign binder
        // and returns a proxy that sends every call through Parcels. asInterface on the stub
        // itself returns the stub.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        IFileSystemService files = IFileSystemService.Stub.asInterface(remote);
        assertFalse(files instanceof FileService);
        assertTrue(IFileSystemService.Stub.asInterface(service) == service);

        // Nested directories, so mkdirs has to create two levels.
        String dir = new File(Host.tmp("fs"), "a/b").getPath();
        assertTrue(files.mkdirs(dir));
        assertTrue(files.exists(dir));
        int fd = files.open(dir + "/f", "rw");
        byte[] text = "binder".getBytes();
        assertEquals(text.length, files.write(fd, text, 0, text.length));
        assertEquals(text.length, files.tell(fd));
        assertEquals(text.length, files.size(fd));
        // After writing "binder", the position and size are both 6; seeking to 2 and reading 4
        // gives "nder".
        assertEquals(2, files.seek(fd, 2, 0));
        byte[] read = new byte[4];
        assertEquals(4, files.read(fd, read, 0, 4));
        assertArrayEquals("nder".getBytes(), read);
        assertEquals(0, files.close(fd));
        // Target first, source second: g becomes a copy of f.
        assertTrue(files.copy(dir + "/g", dir + "/f"));
        assertTrue(files.setReadable(dir + "/g", true, false));
        assertTrue(files.setWritable(dir + "/g", true, true));
        assertTrue(files.setExecutable(dir + "/g", false, true));
        assertTrue(files.remove(dir + "/g"));
        // Only the copy is removed; f stays in the temporary directory.
        assertFalse(files.exists(dir + "/g"));
    }
}
