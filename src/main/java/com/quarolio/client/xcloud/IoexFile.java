/*
 * Holds one file entry of the remote file tree, filled by Gson, which sets the capitalized fields
 * straight from the matching JSON keys.
 */
package com.quarolio.client.xcloud;

/**
 * One file of the host's file tree (IoexFileTree.json), read by Gson beside IoexDir. Path is the
 * full remote path, for example "/X-Cloud/docs/a.txt", and Size is in bytes.
 */
public class IoexFile {

    private String Filename;
    private String Path;
    private long Size;

    public String getFilename() {
        return Filename;
    }

    public String getPath() {
        return Path;
    }

    public long getSize() {
        return Size;
    }
}
