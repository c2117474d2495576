/*
 * Downloads one remote file over SFTP, FTPS or plain FTP and passes its content stream to an
 * IO.Eater, returning a Result with status code, size, bytes read and elapsed time. doIt resets
 * the counters and branches on the "sftp:" prefix: doItSftp uses JSch with an optional pinned host
 * key, while doItFtp tries FTPS through downloadFtp and falls back to plain FTP. The counters and
 * the stopwatch are instance fields that these methods share, so each call overwrites the values
 * from the previous call. onValidate decides success and can be overridden by subclasses.
 */
package com.belnozo.util.ftp;

import android.util.Log;

import com.belnozo.util.Result;
import com.belnozo.util.StopWatch;
import com.belnozo.util.io.IO;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Manages data downloads via the FTP, FTPS or SFTP protocol.
 */
public class FtpClient {
  /**
   * Stays -1 until known; SFTP sets it to 0 after a finished transfer, and FTP stores the last
   * reply code of the attempt.
   */
  private int               _responseStatusCode;
  /**
   * Size taken from lstat or from the FTP listing, cast to int; -1 when no size was found.
   */
  private int               _responseContentLength;
  private int               _requestBytesWritten;
  private int               _responseBytesRead;
  /**
   * Restarted by doItSftp and by each downloadFtp call, so for FTP the reported time covers only
   * the last attempt (FTPS or the plain FTP fallback).
   */
  private StopWatch         _stopWatch;

  public FtpClient() {
    _responseStatusCode = -1;
    _responseContentLength = -1;
    _requestBytesWritten = -1;
    _responseBytesRead = -1;

  }

  // -----------------------------------------------------------------------------------------------
  // protected
  // -----------------------------------------------------------------------------------------------

  protected boolean onValidate( final String uri, final int statusCode, final int contentLength, final int bytesRead ) {
    // SFTP passes only on 0. FTP passes on any 2xx reply, so 226 passes and 550 fails. Content
    // length and bytes read are ignored here but are passed so an override can check them.
    return ( uri.startsWith( "sftp:" )) ? ( statusCode == 0 ) : ( FTPReply.isPositiveCompletion( statusCode ) );
  }

  // -----------------------------------------------------------------------------------------------
  // public
  // -----------------------------------------------------------------------------------------------

  public Result doIt(
    final String uri, final String userName, final String password, final String hostKeyAlgo, final String hostKeyData,
    final IO.Eater onInput, final int timeout )
  {
    // load the preferred data from the specified host...

    Log.d( "Scan2Deploy", String.format( "connecting to '%s'", uri ) );
    // Reset so the Result of this call never carries values from an earlier one.
    _responseStatusCode = _responseContentLength = _requestBytesWritten = _responseBytesRead = -1;

    // The prefix check is case-sensitive: "SFTP:" takes the FTP path.
    return ( uri.startsWith( "sftp:" )) ? doItSftp( uri, userName, password, hostKeyAlgo, hostKeyData, onInput, timeout )
                                     : doItFtp( uri, userName, password, onInput, timeout );
  }
  private Result doItSftp(
    final String uri, final String userName, final String password, final String hostKeyAlgo, final String hostKeyData,
    final IO.Eater onInput, final int timeout )
  {
    Result.Outcomes outcome = Result.Outcomes.FAILURE;

    ChannelSftp channelSftp = null;
    Session     sftpSession = null;

    _stopWatch = new StopWatch();
    {
      final JSch jsch = new JSch();

      try {
        final URI location = new URI( uri );
        // Falls back to the standard SSH port when the URI gives none.
        final int port = ( location.getPort() != -1 ) ? location.getPort() : 22;

        sftpSession = jsch.getSession( userName, location.getHost(), port );
        final Channel sftpChannel;

        // With both an algorithm and key data, a one-line known_hosts entry "host algo key" is
        // loaded, so JSch accepts only that key for this host.
        if (( hostKeyData != null ) && ! hostKeyData.isEmpty() && ( hostKeyAlgo != null ) && ! hostKeyAlgo.isEmpty() ) {
          sftpSession.setConfig ( "server_host_key", hostKeyAlgo );

          String knownHost = location.getHost() + " " + hostKeyAlgo + " " + hostKeyData;

          jsch.setKnownHosts( new ByteArrayInputStream( knownHost.getBytes() ));
        } else {
          // Without a pinned key, strict checking still applies, so the connection goes ahead only
          // if JSch already knows the host key.
          sftpSession.setConfig( "StrictHostKeyChecking", "yes" );

        }

        sftpSession.setPassword( password );
        sftpSession.setTimeout ( timeout  );
        sftpSession.connect();

        {
          sftpChannel = sftpSession.openChannel( "sftp" );
          sftpChannel.connect();

          channelSftp = (ChannelSftp)sftpChannel;
          // The path is not URL-decoded beyond what URI.getPath does; the size is cast from long
          // to int.
          final SftpATTRS  status = channelSftp.lstat( location.getPath() );

          // get the number of bytes...

          _responseContentLength = ( status != null ) ? (int)status.getSize() : -1;

          // get the file content, save it, clean-up and move on...

          final InputStream ftpContent = channelSftp.get( location.getPath() );

          // If get returns null, bytes read stays -1, but the status is still set to 0 below.
          if ( ftpContent != null ) {
            try {
              _responseBytesRead = onInput.doInput( ftpContent, _responseContentLength );
              Log.d("Scan2Deploy", String.format("received %d byte(s)", _responseBytesRead));
            } finally {
              ftpContent.close();
            }
          }

          // Reached only when no exception was thrown, so 0 marks a completed transfer.
          _responseStatusCode = 0;
          outcome = ( onValidate( uri, _responseStatusCode, _responseContentLength, _responseBytesRead ))
                      ? Result.Outcomes.SUCCESS : Result.Outcomes.FAILURE;
        }
      } catch ( final URISyntaxException ex ) {
        Log.e( "Scan2Deploy", "uri syntax exception", ex );

      } catch ( final SftpException ex ) {
        Log.e( "Scan2Deploy", "sftp exception", ex );

      } catch ( final JSchException ex ) {
        Log.e( "Scan2Deploy", "jsch exception", ex );

      } catch ( final IOException ex ) {
        Log.e( "Scan2Deploy", "i/o exception", ex );

      } finally {
        // Runs on success and on every caught exception; the channel is exited before the session
        // is disconnected.
        try {
          if ( channelSftp != null ) channelSftp.exit();
          if ( sftpSession != null ) sftpSession.disconnect();
        } catch ( final Exception ex ) {
          Log.e( "Scan2Deploy", "exception", ex );
        }
      }
    }
    // Elapsed time covers the connection, the host key check and the transfer.
    final long fileFetchTime = _stopWatch.ticks();

    Log.d( "Scan2Deploy", String.format( "completed w/ '%s' in %dms", outcome, fileFetchTime ));

    return new Result(
      outcome,
      _responseStatusCode, null, _responseContentLength, _requestBytesWritten,
      _responseBytesRead, fileFetchTime
    );
  }
  private Result doItFtp(
    final String uri, final String userName, final String password,
    final IO.Eater onInput, final int timeout )
  {
    // prefer FTPS, falling back on FTP unless FTPS was asked for...
    Log.d( "Scan2Deploy", "Attempting FTPS client connection for download" );

    Result.Outcomes outcome = downloadFtp( new FTPSClient(), true, uri.replace( "ftp:", "ftps:" ), userName, password, onInput, timeout );

    // Only FAILURE triggers the fallback: a TIMEOUT is returned as is, and an explicit "ftps:" URI
    // is never downgraded.
    if ( outcome == Result.Outcomes.FAILURE && ! uri.startsWith( "ftps:" ) ) {
      Log.d( "Scan2Deploy", "FTPS unsuccessful, moving to FTP" );
      outcome = downloadFtp( new FTPClient(), false, uri, userName, password, onInput, timeout );
    }

    // Reads the stopwatch that the last downloadFtp call started.
    final long fileFetchTime = _stopWatch.ticks();

    Log.d( "Scan2Deploy", String.format( "completed w/ '%s' in %dms", outcome, fileFetchTime ));

    return new Result(
      outcome,
      _responseStatusCode, null, _responseContentLength, _requestBytesWritten,
      _responseBytesRead, fileFetchTime
    );
  }
  private Result.Outcomes downloadFtp(
    final FTPClient stdOrSecureFtpClient, final boolean isSecure, final String uri,
    final String userName, final String password, final IO.Eater onInput, final int timeout )
  {
    // load the preferred data from the specified host...

    Log.d( "Scan2Deploy", "URI: "+uri );
    _stopWatch = new StopWatch();
    {
      try {
        final URI location = new URI( uri );
        // Falls back to the standard FTP control port when the URI gives none.
        final int port = ( location.getPort() != -1 ) ? location.getPort() : 21;

        // the connect timeout is in milliseconds
        stdOrSecureFtpClient.setConnectTimeout( timeout );
        stdOrSecureFtpClient.connect( location.getHost(), port );

        // request a private (protected) data channel when using FTPS
        if ( isSecure ) {
          // PBSZ 0 and PROT P ask the server for an encrypted data channel. A refusal returns
          // FAILURE so that doItFtp can retry over plain FTP, and the finally block still
          // disconnects.
          try {
            ((FTPSClient)stdOrSecureFtpClient).execPBSZ( 0 );
            ((FTPSClient)stdOrSecureFtpClient).execPROT( "P" );
          } catch ( final IOException ex ) {
            Log.e( "Scan2Deploy", "Exception encountered trying to invoke protocol P for FTPS: "+ex.getMessage() );
            return Result.Outcomes.FAILURE;
          }
        }

        stdOrSecureFtpClient.login( userName, password );
        stdOrSecureFtpClient.enterLocalPassiveMode();
        stdOrSecureFtpClient.setFileType( org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE );

        stdOrSecureFtpClient.setDataTimeout( timeout );
        // Only the latest reply code is checked, here the reply to the TYPE command sent by
        // setFileType; the value returned by login is not checked. If the code is not 2xx, no
        // transfer is tried and onValidate sees that code.
        if ( FTPReply.isPositiveCompletion( stdOrSecureFtpClient.getReplyCode() )) {
          // get the file's details...

          FTPFile status = null;

          try {
            // MLST may be unsupported by the server; the LIST fallback takes the first entry, or
            // null when the list is empty.
            status = stdOrSecureFtpClient.mlistFile( location.getPath() );
          } catch ( final IOException ex ) {
            final FTPFile files[] = stdOrSecureFtpClient.listFiles( location.getPath() );
            status = ( files == null ) ? null : ( files.length <= 0 ) ? null : files[ 0 ];
          }
          // get the number of bytes...

          _responseContentLength = ( status != null ) ? (int)status.getSize() : -1;

          // get the file content, save it, clean-up and move on...

          final InputStream ftpContent = stdOrSecureFtpClient.retrieveFileStream( location.getPath() );

          if ( ftpContent != null ) {
            try {
              _responseBytesRead = onInput.doInput( ftpContent, _responseContentLength );
              Log.d("Scan2Deploy", String.format("received %d byte(s)", _responseBytesRead));

            } finally {
              ftpContent.close();
            }
            // Reads the final transfer reply (for example 226), which becomes the reply code that
            // is validated below.
            stdOrSecureFtpClient.completePendingCommand();
          }
        }

        // The stored status code is the last reply from this client, so after a fallback it
        // belongs to the plain FTP attempt.
        return ( onValidate( uri, _responseStatusCode = stdOrSecureFtpClient.getReplyCode(), _responseContentLength, _responseBytesRead ))
          ? Result.Outcomes.SUCCESS : Result.Outcomes.FAILURE;
      } catch ( final URISyntaxException ex ) {
        // Falls through to the FAILURE return at the end of the method.
        Log.e( "Scan2Deploy", "uri syntax exception", ex );
      } catch ( final SocketTimeoutException ex ){
        Log.e( "Scan2Deploy", "socket timeout exception", ex );
        // Timeouts report TIMEOUT instead of FAILURE, which also stops doItFtp from retrying.
        return Result.Outcomes.TIMEOUT;
      } catch ( final IOException ex ) {
        Log.e( "Scan2Deploy", "i/o exception", ex );
        return Result.Outcomes.FAILURE;
      } finally {
        try {
          // Logout is attempted first, and the disconnect still runs if logout throws.
          if ( stdOrSecureFtpClient.isConnected() ) {
            try {
              stdOrSecureFtpClient.logout();
            } finally {
              stdOrSecureFtpClient.disconnect();
            }
          }
        } catch ( final IOException ex ) {
          Log.e( "Scan2Deploy", "i/o exception", ex );
        }
      }
    }
    return Result.Outcomes.FAILURE;
  }
}
