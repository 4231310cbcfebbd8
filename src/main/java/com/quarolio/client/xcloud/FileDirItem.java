/*
 * Mutable record for one entry of a file listing: its path, display name and whether it is a
 * directory, with a child count used for directories and a size used for files.
 */
package com.quarolio.client.xcloud;

public class FileDirItem {
    // file path
    private String mPath;
    // display name
    private String mName;
    /**
     * Decides which of mChildren and mSize FileRecyclerViewAdapter shows; the adapter ignores the
     * other.
     */
    private boolean mIsDirectory;
    // num of files if it is directory
    private int mChildren;
    // file size if it is file
    private long mSize;

    public FileDirItem(String path, String name, boolean isDirectory, int children, long size) {
        mPath = path;
        mName = name;
        mIsDirectory = isDirectory;
        mChildren = children;
        mSize = size;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public void setIsDirectory(boolean isDir) {
        mIsDirectory = isDir;
    }

    public int getChildren() {
        return mChildren;
    }

    public void setChildren(int children) {
        mChildren = children;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }
}
