/*
 * Checks whether a file-transfer server accepts a connection, and returns a boolean instead of
 * throwing. isReachable sends "sftp" to a JSch login attempt and any other protocol string to an
 * FTP probe. That probe tries FTPS first and falls back to plain FTP. Each check opens its
 * connection and closes it right away.
 */
package com.belnozo.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public final class FtpUtils {

    public static boolean isReachable(String protocol, String host, int port, String username, String password, String hostKey, String hostAlgo, int timeout) {
        if (protocol.equals("sftp")) {
            return isSftpReachable(host, port, username, password, hostKey, hostAlgo, timeout);
        } else {
            return isFtpReachable(host, port, timeout);
        }
    }

    /**
     * Without both a host key and an algorithm, strict host-key checking is turned on and no
     * known-hosts entry is supplied here. Otherwise a known-hosts line is built from host, key and
     * algorithm. A true result needs the session and its password login to succeed within the
     * timeout.
     */
    private static boolean isSftpReachable(String host, int port, String username, String password, String hostKey, String hostAlgo, int timeout) {

        try {
            JSch sshClient = new JSch();
            Session session = sshClient.getSession(username, host, port);
            if (hostAlgo == null || hostAlgo.isEmpty() || hostKey == null || hostKey.isEmpty()) {
                session.setConfig("StrictHostKeyChecking", "yes");
            } else {
                session.setConfig("server_host_key", hostKey);
                String description = host + " " + hostKey + " " + hostAlgo;
                sshClient.setKnownHosts(new ByteArrayInputStream(description.getBytes()));
            }
            session.setPassword(password);
            session.setTimeout(timeout);
            session.connect();
            session.disconnect();
            return true;
        } catch (JSchException ignored) {
            return false;
        }

    }

    public static boolean isFtpReachable(String host, int port, int timeout) {
        try {
            FTPClient client = new FTPSClient();
            // An IOException from connecting or from the PBSZ and PROT commands makes it retry
            // with plain FTP on the same host and port. If that also fails, or the disconnect
            // throws, the outer catch returns false.
            try {
                // Connect to server
                client.setConnectTimeout(timeout);
                client.connect(host, port);
                //Start FTPS
                ((FTPSClient)client).execPBSZ(0);
                ((FTPSClient)client).execPROT("P");
            } catch (IOException ioe) {
                //Start FTP
                client.disconnect();
                client = new FTPClient();
                client.setConnectTimeout(timeout);
                client.connect(host, port);
            }
            client.disconnect();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
