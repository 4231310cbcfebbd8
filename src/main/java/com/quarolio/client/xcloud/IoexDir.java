/*
 * Mutable holder for one directory node, with its name, its path, the files directly inside it and
 * child nodes of the same type, so a whole folder tree is built by nesting instances.
 */
package com.quarolio.client.xcloud;

import java.util.List;

public class IoexDir {

    private String DirName;
    private String DirPath;
    private List<IoexFile> Files;
    private List<IoexDir> SubDirs;

    /**
     * The lists are kept by reference, not copied, so later changes to the caller's lists show
     * through the getters; null lists stay null.
     */
    public IoexDir(String dirName, String dirPath, List<IoexFile> files, List<IoexDir> subDirs) {
        DirName = dirName;
        DirPath = dirPath;
        Files = files;
        SubDirs = subDirs;
    }

    public String getDirName() {
        return DirName;
    }

    public void setDirName(String dirName) {
        DirName = dirName;
    }

    public String getDirPath() {
        return DirPath;
    }

    public void setDirPath(String dirPath) {
        DirPath = dirPath;
    }

    public List<IoexFile> getFiles() {
        return Files;
    }

    public void setFiles(List<IoexFile> files) {
        Files = files;
    }

    public List<IoexDir> getSubDirs() {
        return SubDirs;
    }

    public void setSubDirs(List<IoexDir> subDirs) {
        SubDirs = subDirs;
    }
}
