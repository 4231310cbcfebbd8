/*
 * Part of the stand-in for the app's P2P carrier SDK (org.ioex.carrier): one file transfer
 * between two nodes of the in-JVM network. The file is really copied, in chunks, on a thread of
 * its own; both sides get progress, pause/resume/cancel, completion (each with its own local
 * path) or an abort when a side goes away. All state is guarded by Carrier.NET.
 */
package org.ioex.carrier;

import org.ioex.carrier.exceptions.IOEXException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FileTransfer {
    private static final int CHUNK = 64 * 1024;

    final String fileId;
    final Carrier sender;
    final Carrier receiver;
    final String srcPath;
    final String fileName;
    final long size;
    private String dstPath;
    private long transferred;
    private FileTransferInfo.Status status = FileTransferInfo.Status.Requested;
    private boolean paused;

    FileTransfer(String fileId, Carrier sender, Carrier receiver, String srcPath, String fileName, long size) {
        this.fileId = fileId;
        this.sender = sender;
        this.receiver = receiver;
        this.srcPath = srcPath;
        this.fileName = fileName;
        this.size = size;
    }

    /** A side's own path: the source for the sender, the destination (or name, before accept) for the receiver. */
    private String pathOf(Carrier side) {
        if (side == sender) return srcPath;
        return dstPath != null ? dstPath : fileName;
    }

    private Carrier peerOf(Carrier side) {
        return side == sender ? receiver : sender;
    }

    private boolean active() {
        return status == FileTransferInfo.Status.Requested || status == FileTransferInfo.Status.Transferring;
    }

    /** Posts the same kind of event to both sides, each with its peer's id and its own path. */
    private void toBoth(SideEvent e) {
        for (Carrier side : new Carrier[] {sender, receiver}) {
            String peerId = peerOf(side).userId;
            String path = pathOf(side);
            side.post((h, c) -> e.deliver(h, c, peerId, path));
        }
    }

    private interface SideEvent {
        void deliver(AbstractCarrierHandler h, Carrier c, String peerId, String path);
    }

    FileTransferInfo info(Carrier side) {
        return new FileTransferInfo(fileId, fileName, pathOf(side), size, transferred, status, paused,
                side == sender ? FileTransmissionDirection.Send : FileTransmissionDirection.Receive);
    }

    /** Receiver accepted: the sender hears of it and the copy starts. Caller holds NET. */
    void accept(String destination) throws IOEXException {
        if (status != FileTransferInfo.Status.Requested)
            throw new IOEXException(Carrier.ERR_WRONG_STATE, "file not awaiting acceptance");
        if (!sender.isReady())
            throw new IOEXException(Carrier.ERR_OFFLINE, "sender not online");
        dstPath = destination;
        status = FileTransferInfo.Status.Transferring;
        String receiverId = receiver.userId;
        sender.post((h, c) -> h.onFriendFileAccepted(c, receiverId, fileId, srcPath, size));
        Thread copier = new Thread(this::copy, "carrier-file-" + fileId.substring(0, 8));
        copier.setDaemon(true);
        copier.start();
    }

    boolean setPaused(boolean pause) {
        if (!active() || paused == pause) return false;
        paused = pause;
        Carrier.NET.notifyAll();
        if (pause) toBoth((h, c, peerId, path) -> h.onFriendFilePaused(c, peerId, fileId, path));
        else toBoth((h, c, peerId, path) -> h.onFriendFileResumed(c, peerId, fileId, path));
        return true;
    }

    boolean cancel() {
        if (!active()) return false;
        status = FileTransferInfo.Status.Canceled;
        Carrier.NET.notifyAll();
        toBoth((h, c, peerId, path) -> h.onFriendFileCanceled(c, peerId, fileId, path));
        return true;
    }

    /** A side went away or I/O failed; the sides still running hear of it. Caller holds NET. */
    void abort() {
        if (!active()) return;
        status = FileTransferInfo.Status.Aborted;
        Carrier.NET.notifyAll();
        long done = transferred;
        toBoth((h, c, peerId, path) -> h.onFriendFileAborted(c, peerId, path, fileId, size, done));
    }

    private void copy() {
        try {
            try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dstPath)) {
                byte[] buffer = new byte[CHUNK];
                while (true) {
                    synchronized (Carrier.NET) {
                        while (paused && status == FileTransferInfo.Status.Transferring) Carrier.NET.wait();
                        if (status != FileTransferInfo.Status.Transferring) return;
                    }
                    int n = in.read(buffer);
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    synchronized (Carrier.NET) {
                        if (status != FileTransferInfo.Status.Transferring) return;
                        transferred += n;
                        long done = transferred;
                        toBoth((h, c, peerId, path) -> h.onFriendFileProgress(c, peerId, path, fileId, size, done));
                    }
                }
            }
            synchronized (Carrier.NET) {
                if (status != FileTransferInfo.Status.Transferring) return;
                status = FileTransferInfo.Status.Completed;
                toBoth((h, c, peerId, path) -> h.onFriendFileCompleted(c, peerId, fileId, path));
            }
        } catch (IOException | InterruptedException e) {
            synchronized (Carrier.NET) {
                abort();
            }
        }
    }
}
