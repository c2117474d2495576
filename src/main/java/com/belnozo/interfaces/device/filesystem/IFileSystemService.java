/*
 * Defines a Binder contract for a file service that opens a path to an int handle and then reads,
 * writes, seeks, sizes and closes through that handle, with path-level mkdirs, remove, exists,
 * copy and permission setters alongside. A client turns an IBinder into this interface with
 * Stub.asInterface, which returns a same-process Stub directly or wraps a remote binder in a
 * Proxy. Each Proxy call packs the interface token and its arguments into a Parcel and sends them
 * under a fixed transaction code. Stub.onTransact checks the token, reads the arguments back in
 * the same order, calls the implementing subclass, and writes a no-exception header followed by
 * the result. Transaction codes and argument order are shared by both sides and must change
 * together, and a process-wide default set once through setDefaultImpl answers calls the remote
 * side does not handle.
 */
package com.belnozo.interfaces.device.filesystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every operation declares RemoteException because, through a Proxy, it is a blocking
 * cross-process call whose binder can die.
 */
public interface IFileSystemService extends IInterface {
    /**
     * Base class for the service side: it supplies the binder plumbing and leaves all fourteen
     * operations abstract for a subclass to implement.
     */
    public abstract class Stub extends Binder implements IFileSystemService {
        /**
         * Written as the first item of every request and checked by enforceInterface; it is also
         * the key attachInterface registers, so a local Stub is found only when this string
         * matches exactly.
         */
        private static final String DESCRIPTOR = "com.belnozo.interfaces.device.filesystem.IFileSystemService";
        /**
         * The Proxy methods pass these same numbers as literals, from open = 1 to setExecutable =
         * 14, and onTransact matches open and close as literal 1 and 2, so renumbering one side
         * alone routes calls to the wrong method.
         */
        static final int TRANSACTION_close = 2;
        static final int TRANSACTION_copy = 11;
        static final int TRANSACTION_exists = 10;
        static final int TRANSACTION_mkdirs = 8;
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_read = 3;
        static final int TRANSACTION_remove = 9;
        static final int TRANSACTION_seek = 6;
        static final int TRANSACTION_setExecutable = 14;
        static final int TRANSACTION_setReadable = 13;
        static final int TRANSACTION_setWritable = 12;
        static final int TRANSACTION_size = 7;
        static final int TRANSACTION_tell = 5;
        static final int TRANSACTION_write = 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, returns the Stub itself and calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a same-process IFileSystemService is returned as is, and anything else
         * is wrapped in a new Proxy, one per call of this method.
         */
        public static IFileSystemService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the object attached under DESCRIPTOR only when obj belongs to this process;
            // for a remote binder it gives null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof check keeps some other object registered under the same descriptor
            // from being cast to this interface.
            if (iin == null || !(iin instanceof IFileSystemService)) {
                return new Proxy(obj);
            }
            return (IFileSystemService) iin;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // The Stub is its own binder, so the object handed to clients for this service is
            // this.
            return this;
        }

        /**
         * For each known code, enforceInterface first validates the token, which throws
         * SecurityException on a mismatch. The arguments are then read in exactly the order the
         * matching Proxy method wrote them. Returning true marks the request as handled. Codes not
         * listed go to Binder.onTransact.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION: answer with the interface descriptor
            if (code == 1598968902) {
                // Handled before the switch and with neither enforceInterface nor
                // writeNoException, so the reply holds only the descriptor string.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Holds the decoded third argument of the three permission cases. It starts false, and
            // every case returns, so a value set by one request never carries into another.
            boolean _result = false;
            switch (code) {
                // Literal 1 and 2 here are TRANSACTION_open and TRANSACTION_close and must stay
                // equal to them.
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readString is the path
                    // and the second the mode, matching the Proxy's write order.
                    int _result2 = open(data.readString(), data.readString());
                    // Must come before the result, because the Proxy calls readException first and
                    // only then reads the value.
                    reply.writeNoException();
                    reply.writeInt(_result2);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    int _result3 = close(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result3);
                    return true;
                case TRANSACTION_read:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // A new array built from the caller's bytes, or null if a null array was sent.
                    // The implementation may fill it, and it is sent back below.
                    byte[] _arg1 = data.createByteArray();
                    // Offset and count are read after the array, in the same order the Proxy wrote
                    // them.
                    long _result4 = read(_arg0, _arg1, data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result4);
                    // Written after the long so the Proxy can read the result first and then copy
                    // these bytes into the caller's array.
                    reply.writeByteArray(_arg1);
                    return true;
                case TRANSACTION_write:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read left to right as fd, bytes, offset, length. Unlike read,
                    // the array is not written back, so changes the implementation makes to it
                    // never reach the caller.
                    long _result5 = write(data.readInt(), data.createByteArray(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result5);
                    return true;
                case TRANSACTION_tell:
                    data.enforceInterface(DESCRIPTOR);
                    long _result6 = tell(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result6);
                    return true;
                case TRANSACTION_seek:
                    data.enforceInterface(DESCRIPTOR);
                    // The offset is read with readLong between two ints, mirroring the Proxy's
                    // writeLong. Reading it as an int would shift whence onto the wrong bytes.
                    long _result7 = seek(data.readInt(), data.readLong(), data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result7);
                    return true;
                case TRANSACTION_size:
                    data.enforceInterface(DESCRIPTOR);
                    long _result8 = size(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result8);
                    return true;
                case TRANSACTION_mkdirs:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result9 = mkdirs(data.readString());
                    reply.writeNoException();
                    // Booleans travel as 1 or 0; the Proxy treats any non-zero int as true.
                    reply.writeInt(_result9 ? 1 : 0);
                    return true;
                case TRANSACTION_remove:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result10 = remove(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result10 ? 1 : 0);
                    return true;
                case TRANSACTION_exists:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result11 = exists(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result11 ? 1 : 0);
                    return true;
                case TRANSACTION_copy:
                    data.enforceInterface(DESCRIPTOR);
                    // The first string read is the destination (to) and the second the source
                    // (from), the same order copy declares.
                    boolean _result12 = copy(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result12 ? 1 : 0);
                    return true;
                case TRANSACTION_setWritable:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg02 = data.readString();
                    // A non-zero int means true, so ints 1 then 0 give a second argument of true
                    // and a third of false.
                    boolean _arg12 = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        _result = true;
                    }
                    boolean _result13 = setWritable(_arg02, _arg12, _result);
                    reply.writeNoException();
                    reply.writeInt(_result13 ? 1 : 0);
                    return true;
                case TRANSACTION_setReadable:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg03 = data.readString();
                    boolean _arg13 = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        _result = true;
                    }
                    boolean _result14 = setReadable(_arg03, _arg13, _result);
                    reply.writeNoException();
                    reply.writeInt(_result14 ? 1 : 0);
                    return true;
                case TRANSACTION_setExecutable:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg04 = data.readString();
                    boolean _arg14 = data.readInt() != 0;
                    if (data.readInt() != 0) {
                        _result = true;
                    }
                    boolean _result15 = setExecutable(_arg04, _arg14, _result);
                    reply.writeNoException();
                    reply.writeInt(_result15 ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation that forwards each call over mRemote with flags 0, so the
         * caller blocks until the service replies.
         */
        private static class Proxy implements IFileSystemService {
            /**
             * Process-wide fallback shared by all proxies; it is assigned only through
             * Stub.setDefaultImpl.
             */
            public static IFileSystemService sDefaultImpl;
            /**
             * The binder every transaction goes to; asBinder hands this out rather than the Proxy.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not part of the interface; returns the same string the Proxy writes as the token.
             */
            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public int open(String filepath, String mode) throws RemoteException {
                // Both parcels come from Parcel's pool. The finally block recycles them on every
                // exit, including the fallback return and a thrown exception.
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(filepath);
                    _data.writeString(mode);
                    // When transact returns false and a default is registered, the default answers
                    // instead. With no default, the reply is parsed as it stands.
                    if (!this.mRemote.transact(1, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().open(filepath, mode);
                        }
                    }
                    // Rethrows an exception the service recorded in the reply header; otherwise
                    // the next value in the reply is the result.
                    _data2.readException();
                    // This int is what close, read, write, tell, seek and size take as their fd
                    // argument.
                    return _data2.readInt();
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public int close(int fd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fd);
                    if (!this.mRemote.transact(2, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().close(fd);
                        }
                    }
                    _data2.readException();
                    return _data2.readInt();
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public long read(int fd, byte[] bytes, int offset, int count) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fd);
                    // The whole array is sent whatever offset and count say. The array in the
                    // reply is later copied back into this same array.
                    _data.writeByteArray(bytes);
                    _data.writeInt(offset);
                    _data.writeInt(count);
                    // This test is inverted compared with the other methods but gives the same
                    // outcome: the reply is parsed unless transact returned false and a default
                    // exists.
                    if (this.mRemote.transact(3, _data, _data2, 0) || Stub.getDefaultImpl() == null) {
                        _data2.readException();
                        long _result = _data2.readLong();
                        // Copies the service's bytes into the caller's array in place.
                        // Parcel.readByteArray throws if the returned length differs from
                        // bytes.length.
                        _data2.readByteArray(bytes);
                        return _result;
                    }
                    return Stub.getDefaultImpl().read(fd, bytes, offset, count);
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public long write(int fd, byte[] bytes, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fd);
                    // The whole array is sent, with offset and length as separate ints that the
                    // service applies.
                    _data.writeByteArray(bytes);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    if (!this.mRemote.transact(4, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().write(fd, bytes, offset, length);
                        }
                    }
                    _data2.readException();
                    return _data2.readLong();
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public long tell(int fd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fd);
                    if (!this.mRemote.transact(5, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().tell(fd);
                        }
                    }
                    _data2.readException();
                    return _data2.readLong();
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public long seek(int fd, long offset, int whence) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fd);
                    // Written as a long between two ints, so onTransact must use readLong at this
                    // position.
                    _data.writeLong(offset);
                    _data.writeInt(whence);
                    if (!this.mRemote.transact(6, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().seek(fd, offset, whence);
                        }
                    }
                    _data2.readException();
                    return _data2.readLong();
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public long size(int fd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(fd);
                    if (!this.mRemote.transact(7, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().size(fd);
                        }
                    }
                    _data2.readException();
                    return _data2.readLong();
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public boolean mkdirs(String filepath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                // Starts false and becomes true only when the reply int is non-zero.
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(filepath);
                    if (!this.mRemote.transact(8, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().mkdirs(filepath);
                        }
                    }
                    _data2.readException();
                    if (_data2.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public boolean remove(String filepath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(filepath);
                    if (!this.mRemote.transact(9, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().remove(filepath);
                        }
                    }
                    _data2.readException();
                    if (_data2.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public boolean exists(String filepath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(filepath);
                    if (!this.mRemote.transact(10, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().exists(filepath);
                        }
                    }
                    _data2.readException();
                    if (_data2.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public boolean copy(String to, String from) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Destination is written first and source second; onTransact reads them back
                    // in that order.
                    _data.writeString(to);
                    _data.writeString(from);
                    if (!this.mRemote.transact(11, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().copy(to, from);
                        }
                    }
                    _data2.readException();
                    if (_data2.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public boolean setWritable(String filepath, boolean writable, boolean ownerOnly) throws RemoteException {
                // Starts true and is set to false only when the reply int is 0, so any non-zero
                // reply means true, the same rule the other boolean methods apply.
                boolean z = true;
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(filepath);
                    _data.writeInt(writable ? 1 : 0);
                    // Each boolean is sent as 1 or 0 after the path, in the order onTransact reads
                    // them.
                    _data.writeInt(ownerOnly ? 1 : 0);
                    if (!this.mRemote.transact(12, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setWritable(filepath, writable, ownerOnly);
                        }
                    }
                    _data2.readException();
                    if (_data2.readInt() == 0) {
                        z = false;
                    }
                    return z;
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public boolean setReadable(String filepath, boolean readable, boolean ownerOnly) throws RemoteException {
                boolean z = true;
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(filepath);
                    _data.writeInt(readable ? 1 : 0);
                    _data.writeInt(ownerOnly ? 1 : 0);
                    if (!this.mRemote.transact(13, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setReadable(filepath, readable, ownerOnly);
                        }
                    }
                    _data2.readException();
                    if (_data2.readInt() == 0) {
                        z = false;
                    }
                    return z;
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }

            @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
            public boolean setExecutable(String filepath, boolean executable, boolean ownerOnly) throws RemoteException {
                boolean z = true;
                Parcel _data = Parcel.obtain();
                Parcel _data2 = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(filepath);
                    _data.writeInt(executable ? 1 : 0);
                    _data.writeInt(ownerOnly ? 1 : 0);
                    if (!this.mRemote.transact(14, _data, _data2, 0)) {
                        if (Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().setExecutable(filepath, executable, ownerOnly);
                        }
                    }
                    _data2.readException();
                    if (_data2.readInt() == 0) {
                        z = false;
                    }
                    return z;
                } finally {
                    _data2.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Throws IllegalStateException if a default is already set, even when impl is null.
         * Otherwise it returns false and changes nothing for null, or stores impl and returns
         * true. Nothing here clears a stored default.
         */
        public static boolean setDefaultImpl(IFileSystemService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * Returns the stored fallback or null; each Proxy method checks it only after transact
         * returns false.
         */
        public static IFileSystemService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    int close(int fd) throws RemoteException;

    /**
     * Destination comes first and source second.
     */
    boolean copy(String to, String from) throws RemoteException;

    boolean exists(String filepath) throws RemoteException;

    boolean mkdirs(String filepath) throws RemoteException;

    /**
     * The int returned is the handle the fd-based methods below take.
     */
    int open(String filepath, String mode) throws RemoteException;

    /**
     * Through a Proxy, the bytes the service puts in its copy of the array are written back into
     * the caller's data array.
     */
    long read(int fd, byte[] data, int offset, int length) throws RemoteException;

    boolean remove(String filepath) throws RemoteException;

    long seek(int fd, long offset, int whence) throws RemoteException;

    boolean setExecutable(String filepath, boolean executable, boolean ownerOnly) throws RemoteException;

    boolean setReadable(String filepath, boolean readable, boolean ownerOnly) throws RemoteException;

    boolean setWritable(String filepath, boolean writable, boolean ownerOnly) throws RemoteException;

    long size(int fd) throws RemoteException;

    long tell(int fd) throws RemoteException;

    long write(int fd, byte[] data, int offset, int length) throws RemoteException;

    /**
     * Returns 0, false or null from every method without doing anything. Passed to setDefaultImpl,
     * it makes calls the remote side does not handle yield these zero values.
     */
    public static class Default implements IFileSystemService {
        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public int open(String filepath, String mode) throws RemoteException {
            return 0;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public int close(int fd) throws RemoteException {
            return 0;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public long read(int fd, byte[] data, int offset, int length) throws RemoteException {
            return 0;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public long write(int fd, byte[] data, int offset, int length) throws RemoteException {
            return 0;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public long tell(int fd) throws RemoteException {
            return 0;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public long seek(int fd, long offset, int whence) throws RemoteException {
            return 0;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public long size(int fd) throws RemoteException {
            return 0;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public boolean mkdirs(String filepath) throws RemoteException {
            return false;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public boolean remove(String filepath) throws RemoteException {
            return false;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public boolean exists(String filepath) throws RemoteException {
            return false;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public boolean copy(String to, String from) throws RemoteException {
            return false;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public boolean setWritable(String filepath, boolean writable, boolean ownerOnly) throws RemoteException {
            return false;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public boolean setReadable(String filepath, boolean readable, boolean ownerOnly) throws RemoteException {
            return false;
        }

        @Override // com.belnozo.interfaces.device.filesystem.IFileSystemService
        public boolean setExecutable(String filepath, boolean executable, boolean ownerOnly) throws RemoteException {
            return false;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // No binder backs this object, so asBinder returns null.
            return null;
        }
    }
}
