/*
 * Stand-in for the carrier SDK's file-transfer description returned by Carrier.getFileInfo
 * (org.ioex.carrier). The app only reads its getters, never names the type. A snapshot taken on
 * the local node: path and direction are the local side's.
 */
package org.ioex.carrier;

public class FileTransferInfo {
    /** State of a transfer. */
    public enum Status { Requested, Transferring, Completed, Canceled, Aborted }

    private final String fileId;
    private final String fileName;
    private final String filePath;
    private final long totalFileSize;
    private final long transferredSize;
    private final Status status;
    private final boolean pausedStatus;
    private final FileTransmissionDirection direction;

    FileTransferInfo(String fileId, String fileName, String filePath, long totalFileSize,
                     long transferredSize, Status status, boolean pausedStatus,
                     FileTransmissionDirection direction) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.totalFileSize = totalFileSize;
        this.transferredSize = transferredSize;
        this.status = status;
        this.pausedStatus = pausedStatus;
        this.direction = direction;
    }

    public String getFileId() { return fileId; }
    public String getFileName() { return fileName; }
    public String getFilePath() { return filePath; }
    public long getTotalFileSize() { return totalFileSize; }
    public long getTransferredSize() { return transferredSize; }
    public Status getStatus() { return status; }
    public boolean getPausedStatus() { return pausedStatus; }
    public FileTransmissionDirection getDirection() { return direction; }
}
