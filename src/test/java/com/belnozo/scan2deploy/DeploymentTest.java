/*
 * Exercises the deployment path end to end: the host check, fetching the archive over http, ftp,
 * ftps and sftp from local servers, restoring from the cache, inflating tar and zip archives into
 * the target path, reading from a USB stick, and writing blobs. Each case builds a profile whose
 * paths point under tmp folders. run or inflated then boots, launches with the profile as JSON
 * data, awaits the expected log lines in order and shuts down. Servers are started before their
 * runs and stopped in finally blocks, so a failed assertion still stops them.
 */
package com.belnozo.scan2deploy;

import static com.belnozo.scan2deploy.Host.app;
import static com.belnozo.scan2deploy.Host.awaitLog;
import static com.belnozo.scan2deploy.Host.logged;
import static com.belnozo.scan2deploy.Host.string;
import static com.belnozo.scan2deploy.Host.tmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.belnozo.util.data.ZipInflater;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Host check, download over http, ftp(s) and sftp, the cache, inflate, USB drive and blobs.
 */
public class DeploymentTest extends HostTest {

    /** A folder holding config/settings.txt, packed as a tar or a zip. */
    private static File archive(String name) throws Exception {
        // The content is one file, config/settings.txt holding "hello", which inflated later reads
        // back from the target path.
        File content = tmp("content");
        new File(content, "config").mkdirs();
        Files.write(new File(content, "config/settings.txt").toPath(), "hello".getBytes());
        File archive = new File(tmp("archives"), name);
        // An empty anonymous subclass gives an instance to pack with. The name's extension picks
        // zip or tar, and a false return from packing fails the test.
        ZipInflater packer = new ZipInflater() { };
        assertTrue(name.endsWith(".zip") ? packer.makeZip(content, archive) : packer.makeTar(content, archive));
        return archive;
    }

    private static JSONObject profile(JSONObject deployment) throws Exception {
        // Target and install paths sit under tmp folders. working-archive is put into the given
        // deployment object, which is changed in place and then nested in the profile.
        return Codec.profile()
                .put("global", new JSONObject().put("target-path", tmp("target").getPath()).put("install-path", tmp("install").getPath()))
                .put("deployment", deployment.put("working-archive", new File(tmp("work"), "s2d.archive").getPath()));
    }

    private static JSONObject remote(String scheme, int port, String path) throws Exception {
        return new JSONObject().put("scheme", scheme).put("host", "127.0.0.1").put("port", port).put("path", path);
    }

    /**
     * Texts are awaited in the order given, so each expected line must be logged after the
     * previous one.
     */
    private static void run(JSONObject profile, String... expected) throws Exception {
        Host.boot();
        Host.launch("data", profile.toString(), "encoding", "json");
        for (String text : expected)
            awaitLog(text);
        Host.shutdown();
    }

    /** Runs the profile until its archive is inflated, and checks what landed in the target path. */
    private static void inflated(JSONObject profile) throws Exception {
        Host.boot();
        Host.launch("data", profile.toString(), "encoding", "json");
        // The file is checked after archive_inflated and before done2, so it is read while the run
        // is still finishing.
        awaitLog(string(R.string.archive_inflated));
        File target = new File(profile.getJSONObject("global").getString("target-path"));
        assertEquals("hello", new String(Files.readAllBytes(new File(target, "config/settings.txt").toPath())));
        awaitLog(string(R.string.done2));
        Host.shutdown();
    }

    @Test
    public void hostCheckTakesAnAlternateHostOrReportsNoneOrABadHost() throws Exception {
        HttpServer server = Servers.http(tmp("www"));
        try {
            int port = server.getAddress().getPort();
            run(profile(remote("http", port, "/none").put("host", "127.0.0.2").put("alternate-hosts", new JSONArray().put("127.0.0.1"))),
                    string(R.string.host_reachable, "127.0.0.1"));
            run(profile(remote("http", port, "/none").put("host", "127.0.0.2").put("alternate-hosts", new JSONArray().put("127.0.0.3"))),
                    string(R.string.host_unreachable), string(R.string.failed_strong));
            // Port 0 is expected to be rejected as an invalid host or port before any fetch.
            run(profile(remote("http", 0, "/none")), string(R.string.invalid_host_or_port), string(R.string.failed_strong));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpDownloadIsWrittenAndInflatedAndA404OrAShortBodyFails() throws Exception {
        File www = tmp("www");
        // The tar is copied into the served folder so it is reachable at /s2d.tar.
        Files.copy(archive("s2d.tar").toPath(), new File(www, "s2d.tar").toPath());
        HttpServer server = Servers.http(www);
        try {
            int port = server.getAddress().getPort();
            inflated(profile(remote("http", port, "/s2d.tar")));
            // The "Fetched " prefix shows the archive was downloaded rather than restored.
            assertTrue(logged("Fetched "));
            // No file exists at /none, so the fetch must fail.
            run(profile(remote("http", port, "/none")), string(R.string.fetching_outcome, string(R.string.failed)));
            // The test expects /short to fail; fetch-timeout of 2000 bounds the wait for the rest
            // of the body.
            run(profile(remote("http", port, "/short").put("fetch-timeout", 2000)), string(R.string.fetching_outcome, string(R.string.failed)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ftpFtpsAndSftpDownloadsAreInflatedAndPlainFtpForFtpsOrAnotherOrNoHostKeyIsRefused() throws Exception {
        File files = tmp("files");
        Files.copy(archive("s2d.zip").toPath(), new File(files, "s2d.zip").toPath());
        // The same zip is also placed in the nested sftp folder, so it can be fetched by two
        // paths.
        Files.copy(archive("s2d.zip").toPath(), new File(tmp("files/sftp"), "s2d.zip").toPath());
        FtpServer ftp = Servers.ftp(files, false);
        FtpServer ftps = Servers.ftp(files, true);
        SshServer sftp = Servers.sftp(files);
        SshServer other = Servers.sftp(tmp("other/files"));
        try {
            inflated(profile(remote("ftp", Servers.port(ftp), "/s2d.zip").put("ftp-username", "clerk").put("ftp-password", "pw")));
            // Plain ftp fetches the nested copy by its full path.
            inflated(profile(remote("ftp", Servers.port(ftp), "/sftp/s2d.zip").put("ftp-username", "clerk").put("ftp-password", "pw")));
            inflated(profile(remote("ftps", Servers.port(ftps), "/s2d.zip").put("ftp-username", "clerk").put("ftp-password", "pw")));
            // An ftps profile aimed at the plain ftp server's port must fail to fetch.
            run(profile(remote("ftps", Servers.port(ftp), "/s2d.zip").put("ftp-username", "clerk").put("ftp-password", "pw")),
                    string(R.string.fetching_outcome, string(R.string.failed)));
            // hostKey returns the key type and the key as two strings, and the profile takes both.
            String[] key = Servers.hostKey(sftp);
            JSONObject deployment = remote("sftp", sftp.getPort(), "/s2d.zip").put("ftp-username", "clerk").put("ftp-password", "pw")
                    .put("sftp-host-key-type", key[0]).put("sftp-host-key", key[1]);
            inflated(profile(deployment));
            String[] otherKey = Servers.hostKey(other);
            // Only the key is swapped for the other server's, with the same type, and the
            // connection must be refused. deployment is changed in place, so the next step builds
            // on it.
            run(profile(deployment.put("sftp-host-key", otherKey[1])), string(R.string.host_unreachable));
            deployment.remove("sftp-host-key");
            // With no host key at all the sftp connection is refused as well.
            run(profile(deployment), string(R.string.host_unreachable));
        } finally {
            ftp.stop();
            ftps.stop();
            sftp.stop();
            other.stop();
        }
    }

    @Test
    public void aCachedArchiveIsCopiedInsteadOfFetched() throws Exception {
        HttpServer server = Servers.http(tmp("www"));
        try {
            int port = server.getAddress().getPort();
            String uri = "http://127.0.0.1:" + port + "/s2d.tar";
            // The cache maps the full fetch URI (scheme, host, port and path) to a local archive.
            // The run must log a complete restore from it.
            JSONObject profile = profile(remote("http", port, "/s2d.tar"))
                    .put("cache", new JSONObject().put(uri, archive("s2d.tar").getPath()));
            inflated(profile);
            assertTrue(logged(string(R.string.archive_restore_outcome, string(R.string.complete))));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tarAndZipArchivesAreInflatedWithProgressAfterPurging() throws Exception {
        for (String name : new String[] {"s2d.tar", "s2d.zip"}) {
            File stale = new File(tmp("target"), "stale.txt");
            // The stale file is written into target before each run; with purge-target-path set,
            // it must be gone afterwards.
            Files.write(stale.toPath(), "old".getBytes());
            // No host is given. The working archive is replaced below by the freshly packed local
            // file.
            JSONObject profile = profile(new JSONObject().put("storage-type", "internal-storage"));
            profile.getJSONObject("global").put("purge-target-path", true);
            profile.getJSONObject("deployment").put("working-archive", archive(name).getPath());
            inflated(profile);
            assertFalse(stale.exists());
            // The final progress line reports 100.0 percent.
            assertTrue(logged(string(R.string.inflating_archive_percent, 100.0f)));
        }
    }

    @Test
    public void inflationIsSkippedOrRefusedForAMissingArchiveOrAnEscapingEntry() throws Exception {
        // With skip-inflation set, the run skips inflation and still finishes with done2.
        JSONObject profile = profile(new JSONObject().put("storage-type", "internal-storage").put("skip-inflation", true));
        profile.getJSONObject("deployment").put("working-archive", archive("s2d.tar").getPath());
        run(profile, string(R.string.inflation_skipped), string(R.string.done2));

        File missing = new File(tmp("work"), "missing.tar");
        // The same profile object is changed between runs, so skip-inflation must be turned off
        // again here.
        profile.getJSONObject("deployment").put("skip-inflation", false).put("working-archive", missing.getPath());
        run(profile, string(R.string.archive_not_found, missing.getPath()), string(R.string.failed_strong));

        File target = new File(profile.getJSONObject("global").getString("target-path"));
        File kept = new File(target, "kept.txt");
        // kept.txt shows that a failed inflation leaves existing target content in place.
        Files.write(kept.toPath(), "mine".getBytes());
        File escaping = new File(tmp("work"), "escaping.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(escaping))) {
            // The "../" entry name points outside the target path. Inflation must fail without
            // writing escaped.txt beside the target.
            TarArchiveEntry entry = new TarArchiveEntry("../escaped.txt");
            entry.setSize(2);
            tar.putArchiveEntry(entry);
            tar.write("no".getBytes());
            tar.closeArchiveEntry();
        }
        profile.getJSONObject("deployment").put("working-archive", escaping.getPath());
        run(profile, string(R.string.archive_inflating_outcome, string(R.string.failed)), string(R.string.failed_strong));
        assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
        assertTrue(kept.exists());

        // seen records the current and total counts passed to processed. Returning false stops
        // unZip, which then returns false. With one entry in the zip, both counts are 1.
        int[] seen = new int[2];
        ZipInflater stopping = new ZipInflater() {
            @Override
            protected boolean processed(String name, int current, int total) {
                seen[0] = current;
                seen[1] = total;
                return false;
            }
        };
        assertFalse(stopping.unZip(archive("s2d.zip"), tmp("stopped")));
        assertEquals(1, seen[0]);
        assertEquals(1, seen[1]);
    }

    @Test
    public void aUsbStickArchiveIsCopiedAndInflatedOnceAllowedAndNoStickIsReported() throws Exception {
        File folder = tmp("stick");
        File local = archive("s2d.tar");
        Files.copy(local.toPath(), new File(folder, "s2d.tar").toPath());
        JSONObject profile = profile(new JSONObject().put("storage-type", "usb-drive"));
        // With usb-drive storage, "/s2d.tar" names the archive relative to the stick's folder.
        profile.getJSONObject("deployment").put("working-archive", "/s2d.tar");
        UsbManager usb = app().getSystemService(UsbManager.class);

        // No stick is attached yet, so the run asks for one and fails.
        run(profile, string(R.string.insert_usb_device), string(R.string.failed_strong));

        // The stick is added with permission granted (true), so the archive is copied and
        // inflated.
        shadowOf(usb).addOrUpdateUsbDevice(Host.stick(folder), true);
        inflated(profile);
        JSONObject notOnTheStick = profile(new JSONObject().put("storage-type", "usb-drive"));
        notOnTheStick.getJSONObject("deployment").put("working-archive", local.getPath());
        // A path that exists locally but not on the stick is reported not found.
        run(notOnTheStick, string(R.string.archive_not_found, local.getPath()), string(R.string.failed_strong));

        UsbDevice device = Host.stick(folder);
        // The device is added without permission. The run must wait in UsbDeploymentState; the
        // test polls for it with a limit of 30.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        Host.boot();
        MainActivity activity = Host.launch("data", profile.toString(), "encoding", "json").get();
        Host.await(() -> Host.state(activity).getClass().getSimpleName().equals("UsbDeploymentState"), 30);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        // Permission is granted, then the permission broadcast carries the device, which lets the
        // waiting run continue to inflation.
        app().sendBroadcast(new Intent("com.belnozo.scan2deploy.REQUEST_USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device));
        awaitLog(string(R.string.archive_inflated));
    }

    @Test
    public void blobsAreWrittenThenAppliedAndAnUnwritableOneFails() throws Exception {
        // deep/ sits between the blobs folder and the file; the read after the run shows the file
        // was written through it.
        File file = new File(tmp("blobs"), "deep/note.txt");
        JSONObject profile = Codec.profile().put("global", new JSONObject().put("install-path", tmp("install").getPath()))
                .put("blobs", new JSONArray().put(new JSONObject().put("file", file.getPath())
                        .put("content", Base64.getEncoder().encodeToString("memo".getBytes()))));
        // "memo" decodes to 4 bytes, the count in the writing message.
        run(profile, string(R.string.writing_file_bytes, file.getPath(), 4), string(R.string.done2));
        assertEquals("memo", new String(Files.readAllBytes(file.toPath())));

        // This path lies below the regular file written above, so it cannot be created and the run
        // must fail.
        File blocked = new File(file, "child.txt");
        profile.getJSONArray("blobs").getJSONObject(0).put("file", blocked.getPath());
        run(profile, string(R.string.error_writing, blocked.getPath()), string(R.string.failed_strong));
    }
}
