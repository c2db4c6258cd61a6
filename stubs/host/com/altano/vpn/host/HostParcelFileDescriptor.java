/*
 * Host part (see AndroidHost.kt). Robolectric's ParcelFileDescriptor is file-backed, and its dup
 * and detachFd reach Android-only libcore members. Here dup opens the same file again, and
 * detachFd hands the descriptor over while keeping the JVM's handle alive, so that the JVM never
 * closes the descriptor behind its new owner. Written in Java because it replaces a static method.
 */
package com.altano.vpn.host;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class HostParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final List<RandomAccessFile> DETACHED = new CopyOnWriteArrayList<>();

    @RealObject private ParcelFileDescriptor real;

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor orig) throws IOException {
        int fd = ReflectionHelpers.getField(orig, "fd");
        File same = new File("/proc/self/fd/" + fd).getCanonicalFile();
        return ParcelFileDescriptor.open(same, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        DETACHED.add(ReflectionHelpers.getField(this, "file"));
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "file", null);
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
        return fd;
    }
}
