/*
 * Decides where a parsed deployment goes next, reading its connection settings through JsonHandler
 * at construction. On update it first handles a finished self update, then sends USB and
 * local-storage deployments on without any network check. Otherwise it probes the primary and
 * alternate hosts in parallel threads and polls every 200 ms until one answers, all probes end or
 * about check-timeout passes. The winning host is written into the JSON's deployment object before
 * moving to DownloadState. Every failure path ends in ErrorState.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.FtpUtils;
import com.belnozo.util.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scan2Deploy
 * CheckState Class
 * This class is responsible for confirming if the host is reachable
 **/
public class CheckState extends NullState {
  private static final char[] DOTS = new char[] {'.', '.', '.' };

  private final JSONObject _json;
  private       int _counter = 0;
  private final SelfUpdateAppData _selfUpdateAppData;
  private String _scheme, _ftpUsername, _ftpPassword, _sftpHostKeyType, _sftpHostKey;
  private List<String> _hosts;
  private int _port, _checkTimeout;
  private String _storageType;

  /**
   * Shared with the probe threads: the first host to answer, and the flag that the poll loop
   * watches.
   */
  final AtomicReference<String> reachableHost = new AtomicReference<>();
  AtomicBoolean reachable = new AtomicBoolean();

  public CheckState(Context context, Publisher publisher, JSONObject json) {
    super(context, publisher);
    _json = json;

    _selfUpdateAppData=new SelfUpdateAppData(context);

    _scheme          = JsonHandler.getOptString("deployment", "scheme");
    _ftpUsername     = JsonHandler.getOptString("deployment", "ftp-username");
    _ftpPassword     = JsonHandler.getOptString("deployment", "ftp-password");
    _sftpHostKeyType = JsonHandler.getOptString("deployment", "sftp-host-key-type");
    _sftpHostKey     = JsonHandler.getOptString("deployment", "sftp-host-key");

    _hosts           = getAllHosts();
    _port            = JsonHandler.getOptInt("deployment", "port");
    _checkTimeout    = JsonHandler.getOptInt("deployment", "check-timeout");
    _storageType     = JsonHandler.getOptString("deployment","storage-type");

    JSONObject deployment = _json.optJSONObject("deployment");
    if(deployment != null && deployment.length() != 0){
      Log.w("Scan2Deploy", "Deployment is not null--attempting connection to host..." + "deployment length is" + deployment.length());
    }

  }

  @Override
  public void enter() {
    _publisher.show(getAbortText());
  }

  @Override
  public State update() {
    State next = super.update();
    if (next != null) {
      return next;
    }
    
    //Handle updated self update App flag
    if(_selfUpdateAppData.getSelfUpdateComplete()){
      _selfUpdateAppData.setSelfUpdateComplete(false);
      
      return _json.has("blobs") && !_selfUpdateAppData.getSelfUpdateInProgress()
            ? new DeserializeState(getContext(), _publisher, _json)
            : new ApplyState(getContext(), _publisher, _json);

    }
    
    // Local storage deployments need no host check
    if (_storageType.equals("usb-drive")) {
      return new UsbDeploymentState(getContext(), _publisher, _json);
    } else if (_storageType.equals("removable-sdcard") || _storageType.equals("internal-storage")) {
      return new InflateState(getContext(), _publisher, _json);
    }

    // The primary host is first in _hosts, so an empty primary host or a non-positive port fails
    // even when alternates exist.
    if (_hosts.isEmpty() || _hosts.get(0).isEmpty() || _port <= 0) {
      _publisher.publish("\r" + getContext().getString(R.string.invalid_host_or_port));
      return new ErrorState(getContext(), _publisher, _json, getFailedText());
    }

    // Registering a null receiver returns the last sticky broadcast for this action, or null if
    // none, giving a one-off read of the device info.
    Intent intent = getContext().registerReceiver(null, new IntentFilter("com.belnozo.device.info.action.DEVICE_INFO"));
    if (intent != null) {
      String deviceName = intent.getStringExtra("device_name");
      // For one specific device name, the probe timeout is raised to at least 3000 ms.
      if (deviceName.equals("Memor 1") && _checkTimeout < 3000) {
        Log.d("scan2deploy", "Detected Memor 1, increasing connection timeout to 3 seconds");
        _checkTimeout = 3000;
      }
    }

    _publisher.publish(getContext().getString(R.string.checking_servers));

    // One thread per host, grouped so the poll loop can count the live ones and interrupt them
    // together.
    ThreadGroup rootThreadGroup = new ThreadGroup("checkState");
    int t = 0;
    for (String host : _hosts) {
      ++t;
      try {
        Connect connectable = new Connect(host);
        Thread thread = new Thread(rootThreadGroup, connectable, "t-" + t);
        thread.start();
      } catch (Exception ex) {
        Log.e("Scan2Deploy", ex.getMessage());
      }
    }

    // The loop runs on the caller's thread, so update blocks for up to about check-timeout plus
    // one 200 ms step.
    try {
      Thread[] threads = new Thread[_hosts.size()];
      int waitPeriod = 200;
      // With a 3000 ms timeout, counter is 15 and index runs 1 to 16, so there are at most 16
      // sleeps of 200 ms.
      int counter = _checkTimeout / waitPeriod;
      int index = 0;
      while (!reachable.get() && rootThreadGroup.enumerate(threads) > 0 && index <= counter) {
        // The dot count cycles 2, 3, 4, 1: index 3 gives "%04d", which formats as "0000" and
        // becomes four dots.
        _publisher.publish("\r" + getContext().getString(R.string.checking_servers) + String.format("%0" + (++index % 4 + 1) + "d", 0).replace("0", "."));
        Thread.sleep(waitPeriod);
      }
    } catch (Exception ex) {
      Log.e("Scan2Deploy", ex.getMessage());
    }

    // Stops probes still running after a hit or a timeout. A probe that starts after a hit skips
    // its network call because it checks reachable first.
    rootThreadGroup.interrupt(); //interrupt all thread at once

    if (reachable.get()) {
      _publisher.publish("\r" + getContext().getString(R.string.host_reachable), reachableHost.get()); // reachability
      JSONObject deployment = _json.optJSONObject("deployment");
      if (deployment != null) {
        try {
          // The answering host replaces the configured one, so the DownloadState given this JSON
          // uses it.
          deployment.put("host", reachableHost.get());

          return new DownloadState(getContext(), _publisher, _json);
        } catch (JSONException e) {
          _publisher.publish(getContext().getString(R.string.error_saving_host));
          return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }
      }

      // Reached only when a host answered but the JSON has no deployment object.
      _publisher.publish(getContext().getString(R.string.invalid_host_or_port));
      return new ErrorState(getContext(), _publisher, _json, getFailedText());
    }

    _publisher.publish(getContext().getString(R.string.host_unreachable));
    return new ErrorState(getContext(), _publisher, _json, getFailedText());
  }

  class Connect implements Runnable {
    private String host;

    Connect(String host) {
      this.host = host;
    }

    @Override
    public void run() {
      Log.d("Scan2Deploy", "Thread " + Thread.currentThread().getName() + " is starting");
      // Schemes containing "ftp" probe through FtpUtils with the credentials and host key; others
      // use a plain NetUtils check.
      boolean r = !reachable.get() && (_scheme.contains("ftp")
          ? FtpUtils.isReachable(_scheme, host, _port, _ftpUsername, _ftpPassword, _sftpHostKeyType, _sftpHostKey, _checkTimeout)
          : NetUtils.isReachable(host, _port, _checkTimeout));

      // Only the first successful probe records its host, then flips the flag.
      if (r && reachableHost.compareAndSet(null, host)) {
        reachable.set(true);
      }
      Log.d("Scan2Deploy", "Thread " + Thread.currentThread().getName() + " is finishing");
    }
  }

  /**
   * Primary host first, then any alternate hosts. An exception while reading the alternates keeps
   * those collected so far.
   */
  private List<String> getAllHosts() {
    List<String> hosts = new ArrayList<>();

    hosts.add(JsonHandler.getOptString("deployment", "host"));

    JSONArray urls = JsonHandler.getOptStringArray("deployment", "alternate-hosts");
    try {
      for (int u = 0; u < urls.length(); u++) {
        String url = urls.getString(u);
        hosts.add(url);
      }
    } catch (Exception ex) {
      Log.d("Scan2Deploy", "JsonUtils getAllHosts()", ex);
    }

    return hosts;
  }
}
