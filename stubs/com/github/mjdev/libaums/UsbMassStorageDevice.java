// Stand-in for libaums (USB mass storage; not served by any registry): see README.md.
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A USB mass-storage device that UsbManager reports. Its one partition serves the files of the
 * folder that stands for the stick: the folder named by the device's name.
 */
public class UsbMassStorageDevice {
    private final UsbDevice _usbDevice;
    private List<Partition> _partitions = new ArrayList<>();

    private UsbMassStorageDevice(UsbDevice usbDevice) {
        _usbDevice = usbDevice;
    }

    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbMassStorageDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    devices.add(new UsbMassStorageDevice(device));
                    break;
                }
            }
        }
        return devices.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return _usbDevice;
    }

    public void init() throws IOException {
        File root = new File(_usbDevice.getDeviceName());
        if (!root.isDirectory())
            throw new IOException("no file system on " + _usbDevice.getDeviceName());
        _partitions = Collections.singletonList(new Partition(new FileSystem(root)));
    }

    public List<Partition> getPartitions() {
        return _partitions;
    }

    public void close() {
        _partitions = new ArrayList<>();
    }
}
