/*
 * Loads a directory tree from IoexFileTree.json under a root path with Gson and answers listing
 * queries for slash-separated paths inside it. update replaces mFileTree with the file's contents
 * when the file exists, and clear deletes the file and resets the tree to an empty one.
 * getDirectoryItems checks the path's first segment against the tree's root name, walks down the
 * rest with searchDir, and turns the target's subdirectories and then its files into FileDirItem
 * entries. Queries made before update see only the empty tree built in init.
 */
package com.quarolio.client.xcloud

import android.util.Log
import com.google.gson.Gson
import com.quarolio.client.Constants
import java.io.File

class ItemMgr(rootPath:String) {
    var TAG = "ItemMgr"

    val mRootPath:String
    /**
     * The whole tree is replaced at once by update or clear, and the lookups only read it.
     */
    var mFileTree:IoexDir
    lateinit var mSourceFile:File

    init {
        mFileTree = IoexDir("", "", listOf(), listOf())
        mRootPath = rootPath
    }

    fun clear(){
        if (Constants.DBG) {
            Log.d(TAG, "mRootPath = ${mRootPath}")
        }
        val iofile = File("$mRootPath/IoexFileTree.json")
        if(iofile.exists()){
            iofile.delete()
        }
        // With the file gone, update keeps the tree in memory, so it is emptied here first.
        mFileTree = IoexDir("", "", listOf(), listOf())
        update()
    }


    fun update(){
        // When the file is missing, mFileTree keeps whatever tree it held before.
        mSourceFile = File("$mRootPath/IoexFileTree.json")
        if(mSourceFile.exists()){
            val gson = Gson()
            val ifstream = mSourceFile.inputStream()

            // Get jsonString from file
            val jsonString = ifstream.bufferedReader().use {
                it.readText()
            }

            if (Constants.DBG) {
                Log.d(TAG, "mSourceFile: ${mSourceFile.toString()}")
            }
            // Gson builds the tree directly from the JSON text, so the subdirectory and file lists
            // come only from the file.
            mFileTree = gson.fromJson(jsonString, IoexDir::class.java)
        }

        if (Constants.DBG) {
            Log.d(TAG, "dirName: ${mFileTree.dirName}")
        }
        if (Constants.DBG) {
            Log.d(TAG, "dirPath: ${mFileTree.dirPath}")
        }
    }

    fun getDirectoryItems(path:String): ArrayList<FileDirItem>?{
        // Cut leading slash '/'
        val cutPath = path.removePrefix("/")
        val dirNames = cutPath.split("/").toMutableList()


        val returnList = ArrayList<FileDirItem>()

        // Check if path is root path
        val rootDirName = dirNames[0]
        // A path whose first segment is not the tree's root name yields null.
        if(rootDirName != mFileTree.dirName){
            return null
        }

        dirNames.removeAt(0) // remove root dir name
        // With only the root segment left, the root itself is listed. Otherwise searchDir walks
        // down the list and consumes it as it goes.
        val targetDir = when (dirNames.size) {
            0 -> {
                mFileTree
            }
            else -> {
                searchDir(dirNames, mFileTree)
            }
        }


        // Add Sub Directories
        if(targetDir == null){
            if (Constants.DBG) {
                Log.d(TAG, "No Such Directory: ${path}")
            }
            return null
        }
        else{
            // The !! throws if the loaded JSON left subDirs null.
            if(targetDir.subDirs!!.isEmpty()){
                if (Constants.DBG) {
                    Log.d(TAG, "No Sub Directories in this directory: ${targetDir.dirName}")
                }
            }
            else{
                targetDir.subDirs!!.forEach{dir ->
                    if (Constants.DBG) {
                        Log.d(TAG, "Directory name: ${dir.dirName}")
                    }

                    val dirPath = dir.dirPath
                    val dirName = dir.dirName
                    // This count covers direct children only. A folder holding 2 files and 3
                    // subfolders gives 5.
                    val dirDescendantCount = dir.files.size + dir.subDirs.size
                    val item = FileDirItem(dirPath, dirName, true, dirDescendantCount, 0)
                    returnList.add(item)
                }
            }

        }

        // Add Files
        if(targetDir.files!!.isEmpty()){
            if (Constants.DBG) {
                Log.d(TAG, "No Files in this directory: ${targetDir.dirName}")
            }
        }
        else{
            targetDir.files!!.forEach{file ->
                if (Constants.DBG) {
                    Log.d(TAG, "File name: ${file.filename}")
                }

                val filePath = file.path
                val fileName = file.filename
                val fileSize = file.size
                // File entries use a child count of 0 and carry the stored size.
                val item = FileDirItem(filePath, fileName, false, 0, fileSize)
                returnList.add(item)
            }
        }

        // Directories come before files, each group in the order it appears in the tree.
        return returnList
    }


    /**
     * Looks for path[0] among ioexDir's direct subdirectories, and the first name match wins. For
     * ["a", "b"], it matches "a", drops it so path becomes ["b"], and then searches inside "a".
     * There, "b" is the last segment, so that directory is returned. Returns null when no child
     * matches.
     */
    private fun searchDir(path:MutableList<String>, ioexDir:IoexDir): IoexDir? {
        var searchResult:IoexDir? = null

        // targetCount only numbers the log lines.
        var targetCount = 1
        val targetDir = path[0]

        var fullDir = StringBuilder()
        for(dirname in path){
            fullDir.append("$dirname/")
        }

        if (Constants.DBG) {
            Log.d(TAG, "-------------------------------- FullDir: ${fullDir} ---------------------------------")
        }
        if (Constants.DBG) {
            Log.d(TAG, "Parent Directory: ${ioexDir.dirName}")
        }
        if (Constants.DBG) {
            Log.d(TAG, "Target: [[$targetDir]]")
        }

        if(ioexDir.subDirs == null){
            if (Constants.DBG) {
                Log.d(TAG, "ioexDir!!.SubDirs == null")
            }
            return null
        }

        // The labeled run lets return@lit leave the forEach at the first match, without returning
        // from searchDir.
        run lit@ {
            ioexDir.subDirs!!.forEach{ comparedDir ->
                if (Constants.DBG) {
                    Log.d(TAG, "(${targetCount})Compared dir: ${comparedDir.dirName}")
                }

                if(comparedDir.dirName == targetDir){
                    if(path.size == 1){
                        if (Constants.DBG) {
                            Log.d(TAG, "========= (${targetCount})Target Dir Name Found! => Search End ========")
                        }
                        searchResult = comparedDir
                        return@lit
                    }
                    else{
                        // Removing the head changes the caller's list, so the recursive call finds
                        // the next segment at index 0.
                        val foundDirName = path.removeAt(0)

                        if (Constants.DBG) {
                            Log.d(TAG, "(${targetCount})Target Dir $foundDirName Found! => SearchNext: ${path[0]}...")
                        }
                        searchResult = searchDir(path, comparedDir)
                        return@lit
                    }
                }
                targetCount++
            }
        }


        return searchResult


    }



}
