/*
 * Starts local servers bound to port 0, so the system picks a free port that callers read back
 * from the returned server, through port(FtpServer) for ftp. http, ftp and sftp each return a
 * server that has already been started. keyStore runs the JDK's keytool and feeds the tls ftp
 * server. The sftp host key lives in a file beside the served folder, and hostKey reads its public
 * half back for a profile.
 */
package com.belnozo.scan2deploy;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The servers that the deployment jobs talk to, started by the tests on 127.0.0.1: the JDK's
 * HttpServer, Apache FtpServer and Apache SSHD (sftp). Each serves the files of a folder; the
 * ftp and sftp ones take the user "clerk" with the password "pw". The ftp one with tls also takes
 * explicit FTPS, with PROT only after PBSZ as RFC 4217 asks.
 */
public final class Servers {
    private Servers() {
    }

    /** Serves the folder's files; "/short" promises more bytes than it sends. */
    public static HttpServer http(File root) throws Exception {
        // Port 0 lets the system choose a free port, which getAddress returns; a backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is joined under root as given, so "/a/b" serves root/a/b; a missing
            // file or a folder gets 404, and -1 means the response has no body.
            File file = new File(root, exchange.getRequestURI().getPath());
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().equals("/short")) {
                    // The length header says 1000 bytes but only 10 are written, so a client
                    // reading the body meets an early end of stream.
                    exchange.sendResponseHeaders(200, 1000);
                    out.write(new byte[10]);
                } else if (file.isFile()) {
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), out);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        return server;
    }

    /** A PKCS12 keystore in the folder, password "secret", with a new self-signed key for 127.0.0.1. */
    public static File keyStore(File folder) throws Exception {
        File store = new File(folder, "server.p12");
        // -validity 1 makes the certificate good for one day, and inheritIO sends keytool's output
        // to the test console.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        return store;
    }

    public static FtpServer ftp(File root, boolean tls) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        if (tls) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            // The keystore is written to root's parent, so root must have a parent, and the file
            // is not among the files served.
            ssl.setKeystoreFile(keyStore(root.getParentFile()));
            ssl.setKeystorePassword("secret");
            ssl.setKeystoreType("PKCS12");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // Records in the session that PBSZ was seen and lets every other command through; a
            // PROT that arrives before it gets 503 and is skipped.
            factory.getFtplets().put("pbsz", new DefaultFtplet() {
                @Override
                public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                    if (request.getCommand().equals("PBSZ"))
                        session.setAttribute("pbsz", true);
                    if (!request.getCommand().equals("PROT") || session.getAttribute("pbsz") != null)
                        return FtpletResult.DEFAULT;
                    session.write(new DefaultFtpReply(503, "PBSZ first"));
                    return FtpletResult.SKIP;
                }
            });
        }
        // The listener is registered as "default", the name port() looks it up by.
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("clerk");
        user.setPassword("pw");
        user.setHomeDirectory(root.getPath());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    public static int port(FtpServer server) {
        // The cast relies on FtpServerFactory building a DefaultFtpServer; it reads the port the
        // system picked for the "default" listener.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    public static SshServer sftp(File root) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The host key file goes in root's parent; SimpleGeneratorHostKeyProvider creates it on
        // first use and loads it again when it is already there.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(root.getParentFile(), "host.key").toPath()));
        server.setPasswordAuthenticator((user, password, session) -> user.equals("clerk") && password.equals("pw"));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every session is rooted at the folder, so sftp paths are relative to it.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.start();
        return server;
    }

    /** The server's host key as "type base64", the way a profile gives it. */
    public static String[] hostKey(SshServer server) throws Exception {
        // Takes the first key the provider holds; the OpenSSH form splits on its space into the
        // type at index 0 and the base64 key at index 1.
        String entry = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        return entry.split(" ");
    }
}
