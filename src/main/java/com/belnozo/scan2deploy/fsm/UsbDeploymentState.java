/*
 * Copies a deployment archive from the first attached USB mass-storage device into app storage,
 * then hands off to inflation or to an error state. The constructor registers a receiver for the
 * USB permission reply, and leave() unregisters it. enter() picks the device and either copies at
 * once, if permission is already held, or asks for permission. update() then blocks, polling the
 * volatile returnState until enter() or the receiver's worker thread sets it. copyArchiveFromUsb()
 * does the copy and rewrites the JSON's deployment path so later states read the local file.
 */
package com.belnozo.scan2deploy.fsm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

class UsbDeploymentState extends NullState {
    private UsbMassStorageDevice _usbMassStorageDevice;
    private PendingIntent _permissionIntent;
    private File _workingArchive;
    private UsbManager _usbManager;
    /**
     * Written by enter() or by the receiver's background thread and read by update()'s polling
     * loop, so it must stay volatile for the loop to see the write.
     */
    private volatile State returnState = null;
    private final String ACTION_REQUEST_USB_PERMISSION = "com.belnozo.scan2deploy.REQUEST_USB_PERMISSION";
    private JSONObject _json;

    public UsbDeploymentState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);
        _json = json;
        // Starts as the path named in the JSON, which is searched for on the USB file system, and
        // is replaced by the local copy's path once the copy succeeds.
        _workingArchive = new File(JsonHandler.getOptString("deployment", "working-archive"));
        _usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The system broadcasts this custom action back with the permission result, which the
        // filter below matches.
        _permissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_REQUEST_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_REQUEST_USB_PERMISSION);
        // Must be balanced by exactly one leave(), which unregisters this receiver.
        getContext().registerReceiver(_usbReceiver, filter);
    }

    @Override
    public void enter() {
        // Discover and get permissions to USB device.
        UsbMassStorageDevice devices[] = UsbMassStorageDevice.getMassStorageDevices(getContext());

        if (devices.length > 0) {
            // Only the first device found is used, even when several are attached.
            _usbMassStorageDevice = devices[0];
            if (_usbManager.hasPermission(_usbMassStorageDevice.getUsbDevice())) {
                // Permission is already granted, so the copy runs here on the calling thread and
                // no broadcast is awaited.
                returnState = copyArchiveFromUsb(_usbMassStorageDevice.getUsbDevice());
            } else {
                _usbManager.requestPermission(_usbMassStorageDevice.getUsbDevice(), _permissionIntent);
            }
        } else {
            // Otherwise, consider this a failure.
            _publisher.publish(getContext().getString(R.string.insert_usb_device));
            // With no device there is nothing to wait for, so update() returns this error state at
            // once.
            returnState = new ErrorState(getContext(), _publisher, _json, getFailedText());
        }
    }

    @Override
    public void leave() {
        // Pairs with the registration in the constructor.
        getContext().unregisterReceiver(_usbReceiver);
    }

    @Override
    public State update() {
        State state = super.update();
        if (state != null)
            return state;
        // Waiting for USB device to be ready and in correct state.
        while (returnState == null && !_isAborted) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e("Scan2Deploy", "interrupted exception", e);
                return getUsbFailedState();
            }
        }
        // Returns the state chosen by the copy, or null if the state was aborted before any result
        // was set.
        return returnState;
    }

    private BroadcastReceiver _usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_REQUEST_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denied request also arrives here. copyArchiveFromUsb then sees no
                    // permission and returns the USB-failed state. The copy runs off the main
                    // thread while update() polls returnState.
                    new Thread(() -> returnState = copyArchiveFromUsb(usbDevice)).start();
                }
            }
        }
    };

    private State copyArchiveFromUsb(UsbDevice usbDevice) {
        // Once USB permission is granted, copy the working archive to local storage.
        if (usbDevice != null && _usbMassStorageDevice != null && _usbManager.hasPermission(usbDevice)) {
            try {
                // The device must be initialised before its partitions can be read.
                _usbMassStorageDevice.init();
                // We only deal with the first partition.
                Partition partition = _usbMassStorageDevice.getPartitions().get(0);
                FileSystem fileSystem = partition.getFileSystem();
                UsbFile root = fileSystem.getRootDirectory();
                // Looks up the JSON's archive path relative to the root of the first partition.
                UsbFile workingArchive = root.search(_workingArchive.getAbsolutePath());
                // If the archive is not on the device, nothing is copied and the state ends in
                // ErrorState.
                if (workingArchive != null) {
                    InputStream inputStream = new UsbFileInputStream(workingArchive);
                    // The buffer matches the file system's chunk size, so each read() fills at
                    // most one chunk.
                    byte[] buf = new byte[fileSystem.getChunkSize()];
                    // The destination is fixed, so a later copy overwrites an earlier one.
                    _workingArchive = new File(
                        getContext().getExternalFilesDir(null) + "/scan2deploy.archive");
                    try (inputStream; OutputStream out = com.belnozo.util.io.FileSystem.getFileOutputStream(_workingArchive)) {
                        int len;
                        while ((len = inputStream.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                    // Points later states, starting with InflateState, at the local copy instead
                    // of the USB path.
                    JSONObject deployment = _json.getJSONObject("deployment");
                    deployment.put("working-archive",
                        _workingArchive.getAbsolutePath());
                }
                if (workingArchive == null) {
                    // _workingArchive has not been reassigned on this path, so the message shows
                    // the path that was searched for.
                    _publisher.publish(getContext().getString(R.string.archive_not_found), _workingArchive);
                    return new ErrorState(getContext(), _publisher, _json, getFailedText());
                }
                return new InflateState(getContext(), _publisher, _json);
            } catch (IOException e) {
                // Both catch blocks only log and then fall through to the USB-failed state after
                // the device is closed.
                Log.e("Scan2Deploy", "i/o exception", e);
            } catch (Exception e) {
                Log.e("Scan2Deploy", "exception", e);
            } finally {
                // Runs on every exit from the try, including the returns above.
                _usbMassStorageDevice.close();
            }
        }
        return getUsbFailedState();
    }

    /**
     * Publishes the USB-failed message and builds the shared error state, for both copy failures
     * and interrupted waiting.
     */
    private State getUsbFailedState() {
        _publisher.publish(getContext().getString(R.string.usb_failed));
        return new ErrorState(getContext(), _publisher, _json, getFailedText());
    }
}
