/*
 * Stand-in for the X-Cloud PC / storage box, the device the app's X-Cloud pages talk to over the
 * carrier network (it can't be had). It is one carrier peer node (Carrier.createNode, in this JVM)
 * that serves one local folder as the remote root "/X-Cloud" and answers the app's text commands
 * (IOEX_PCCMD_*, fields joined by "1@eX") with real work on that folder:
 *
 *   ASK_FILE_TREE            -> the tree of the folder, sent as the file IoexFileTree.json
 *                               ({"DirName","DirPath","Files":[{"Filename","Path","Size"}],"SubDirs"})
 *   GET_BOX_INFO             -> GET_BOX_INFO_RESULT1@eX<box settings as IoexDeviceInfo JSON>
 *   SET_BOX_INFO1@eX<json>   -> stores the settings: SET_BOX_SUCCESS, or SET_BOX_FAIL if invalid
 *   UPLOAD_FILE1@eX<ts>1@eX<remote path>
 *                            -> UPLOAD_FILE_ACCEPTED1@eX<ts>1@eX<remote path>; the file then
 *                               offered by the app is received into that path
 *   DOWNLOAD_FILE1@eX<path>  -> the file is sent to the app
 *   CREATE_FOLDER1@eX<path>, DELETE_FILE_FOLDER1@eX<path>
 *                            -> the folder is created / the file or folder deleted
 *
 * After every change (upload received, folder created, item deleted) the tree is sent again. Friend
 * requests are accepted. The box settings and the node's carrier identity are kept in a state
 * folder of their own, outside the served folder.
 */
package com.quarolio.stubs.pc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.ioex.carrier.AbstractCarrierHandler;
import org.ioex.carrier.Carrier;
import org.ioex.carrier.UserInfo;
import org.ioex.carrier.exceptions.IOEXException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PcNode extends AbstractCarrierHandler {

    private static final String SEP = "1@eX";
    private static final String ROOT_NAME = "X-Cloud";
    private static final String ROOT_PATH = "/" + ROOT_NAME;
    private static final String TREE_FILE = "IoexFileTree.json";
    private static final List<String> STORAGE_SOURCES =
            Arrays.asList("STORAGE_SYSTEM", "STORAGE_SDCARD", "STORAGE_SATA", "STORAGE_USB");
    private static final List<String> BANDWIDTHS = Arrays.asList("CB_BANDWIDTH_AUTO",
            "CB_BANDWIDTH_SMALLER_THAN_10KB", "CB_BANDWIDTH_SMALLER_THAN_100KB",
            "CB_BANDWIDTH_SMALLER_THAN_500KB", "CB_BANDWIDTH_SMALLER_THAN_1MB",
            "CB_BANDWIDTH_LARGER_THAN_1MB");

    private final File mRoot;
    private final File mStateDir;
    private final File mBoxInfoFile;
    private final CountDownLatch mReady = new CountDownLatch(1);
    private Carrier mCarrier;
    private int mTreeCount = 0;

    /** Announced uploads per sender and file name, oldest first: where each one is to land. */
    private final Map<String, Deque<File>> mPendingUploads = new HashMap<>();
    /** Transfers this node receives (uploads); their completion changes the tree. */
    private final Set<String> mIncomingFiles = new HashSet<>();
    /** Tree files being sent, removed once the transfer is over. */
    private final Map<String, File> mOutgoingTrees = new HashMap<>();

    private PcNode(File root, File stateDir) {
        mRoot = root;
        mStateDir = stateDir;
        mBoxInfoFile = new File(stateDir, "boxinfo.json");
    }

    /**
     * Starts a box serving folder (created if missing) with its state in stateDir, and returns once
     * its carrier node is ready.
     */
    public static PcNode start(File folder, File stateDir) throws IOEXException, InterruptedException {
        folder.mkdirs();
        stateDir.mkdirs();
        PcNode node = new PcNode(folder, stateDir);
        Carrier.Options options = new Carrier.Options();
        options.setPersistentLocation(stateDir.getAbsolutePath());
        options.setStorageLocation(stateDir.getAbsolutePath() + "/storage");
        options.setKeyFile(stateDir.getAbsolutePath() + "/key");
        node.mCarrier = Carrier.createNode(options, node);
        node.mCarrier.start(100);
        if (!node.mReady.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("PC node did not become ready");
        }
        return node;
    }

    /** The carrier address the app adds as its host (what the box shows as a QR code). */
    public String getAddress() throws IOEXException {
        return mCarrier.getAddress();
    }

    public String getUserId() throws IOEXException {
        return mCarrier.getUserId();
    }

    public void stop() {
        mCarrier.kill();
    }

    @Override
    public void onReady(Carrier carrier) {
        try {
            UserInfo self = carrier.getSelfInfo();
            if (self.getName().equals("")) {
                self.setName("PC-" + mRoot.getName());
                carrier.setSelfInfo(self);
            }
        } catch (IOEXException e) {
            e.printStackTrace();
        }
        mReady.countDown();
    }

    @Override
    public void onFriendRequest(Carrier carrier, String userId, UserInfo info, String hello) {
        try {
            carrier.acceptFriend(userId);
        } catch (IOEXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onFriendMessage(Carrier carrier, String from, String message) {
        String[] parts = message.split(SEP, -1);
        try {
            switch (parts[0]) {
                case "IOEX_PCCMD_ASK_FILE_TREE":
                    sendTree(from);
                    break;
                case "IOEX_PCCMD_GET_BOX_INFO":
                    carrier.sendFriendMessage(from, "IOEX_PCCMD_GET_BOX_INFO_RESULT" + SEP + readBoxInfo());
                    break;
                case "IOEX_PCCMD_SET_BOX_INFO":
                    String json = message.substring(parts[0].length() + SEP.length());
                    carrier.sendFriendMessage(from, saveBoxInfo(json)
                            ? "IOEX_PCCMD_SET_BOX_SUCCESS" : "IOEX_PCCMD_SET_BOX_FAIL");
                    break;
                case "IOEX_PCCMD_UPLOAD_FILE":
                    if (parts.length == 3) {
                        File target = resolve(parts[2]);
                        if (target != null && target.getParentFile().isDirectory() && !target.isDirectory()) {
                            String key = from + "\n" + target.getName();
                            if (!mPendingUploads.containsKey(key)) {
                                mPendingUploads.put(key, new ArrayDeque<File>());
                            }
                            mPendingUploads.get(key).add(target);
                            carrier.sendFriendMessage(from, "IOEX_PCCMD_UPLOAD_FILE_ACCEPTED"
                                    + SEP + parts[1] + SEP + parts[2]);
                        }
                    }
                    break;
                case "IOEX_PCCMD_DOWNLOAD_FILE":
                    File file = parts.length == 2 ? resolve(parts[1]) : null;
                    if (file != null && file.isFile()) {
                        carrier.sendFriendFile(from, file.getAbsolutePath());
                    }
                    break;
                case "IOEX_PCCMD_CREATE_FOLDER":
                    File dir = parts.length == 2 ? resolve(parts[1]) : null;
                    if (dir != null && dir.mkdir()) {
                        sendTree(from);
                    }
                    break;
                case "IOEX_PCCMD_DELETE_FILE_FOLDER":
                    File item = parts.length == 2 ? resolve(parts[1]) : null;
                    if (item != null && !item.equals(mRoot) && item.exists() && delete(item)) {
                        sendTree(from);
                    }
                    break;
                default:
                    break;
            }
        } catch (IOEXException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onFriendFileRequest(Carrier carrier, String from, String fileId, String fileName, long size) {
        Deque<File> targets = mPendingUploads.get(from + "\n" + new File(fileName).getName());
        if (targets == null || targets.isEmpty()) {
            return; // only announced uploads are taken
        }
        File target = targets.poll();
        try {
            carrier.acceptFriendFile(fileId, target.getName(), target.getParentFile().getAbsolutePath());
            mIncomingFiles.add(fileId);
        } catch (IOEXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onFriendFileCompleted(Carrier carrier, String friendId, String fileId, String fullPath) {
        if (mIncomingFiles.remove(fileId)) {
            try {
                sendTree(friendId);
            } catch (IOEXException | IOException e) {
                e.printStackTrace();
            }
        }
        removeTreeFile(fileId);
    }

    @Override
    public synchronized void onFriendFileCanceled(Carrier carrier, String friendId, String fileId, String filePath) {
        mIncomingFiles.remove(fileId);
        removeTreeFile(fileId);
    }

    @Override
    public synchronized void onFriendFileAborted(Carrier carrier, String friendId, String fileName, String fileId, long total, long transferred) {
        mIncomingFiles.remove(fileId);
        removeTreeFile(fileId);
    }

    /** Writes the folder's tree as IoexFileTree.json (a folder of its own per send) and sends it. */
    private void sendTree(String to) throws IOEXException, IOException {
        File dir = new File(mStateDir, "tree/" + (++mTreeCount));
        dir.mkdirs();
        File tree = new File(dir, TREE_FILE);
        Files.write(tree.toPath(), describeDir(mRoot, ROOT_NAME, ROOT_PATH).toString()
                .getBytes(StandardCharsets.UTF_8));
        String fileId = mCarrier.sendFriendFile(to, tree.getAbsolutePath());
        mOutgoingTrees.put(fileId, dir);
    }

    private void removeTreeFile(String fileId) {
        File dir = mOutgoingTrees.remove(fileId);
        if (dir != null) {
            delete(dir);
        }
    }

    private JsonObject describeDir(File dir, String name, String path) {
        JsonArray files = new JsonArray();
        JsonArray subDirs = new JsonArray();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                String childPath = path + "/" + child.getName();
                if (child.isDirectory()) {
                    subDirs.add(describeDir(child, child.getName(), childPath));
                } else {
                    JsonObject file = new JsonObject();
                    file.addProperty("Filename", child.getName());
                    file.addProperty("Path", childPath);
                    file.addProperty("Size", child.length());
                    files.add(file);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("DirName", name);
        result.addProperty("DirPath", path);
        result.add("Files", files);
        result.add("SubDirs", subDirs);
        return result;
    }

    /** The remote path "/X-Cloud/a/b" as a file in the served folder; null outside it. */
    private File resolve(String remotePath) throws IOException {
        if (!remotePath.equals(ROOT_PATH) && !remotePath.startsWith(ROOT_PATH + "/")) {
            return null;
        }
        File file = new File(mRoot, remotePath.substring(ROOT_PATH.length()));
        String root = mRoot.getCanonicalPath();
        String canonical = file.getCanonicalPath();
        if (!canonical.equals(root) && !canonical.startsWith(root + File.separator)) {
            return null;
        }
        return new File(canonical);
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /** The stored settings; a new box has cloud backup on, system storage, 1000 MB, auto bandwidth. */
    private String readBoxInfo() throws IOException {
        if (mBoxInfoFile.isFile()) {
            return new String(Files.readAllBytes(mBoxInfoFile.toPath()), StandardCharsets.UTF_8);
        }
        JsonObject info = new JsonObject();
        info.addProperty("mGasAccount", "");
        info.addProperty("mWalletAddress", "");
        info.addProperty("mStorageSource", "STORAGE_SYSTEM");
        info.addProperty("mIsCBEnabled", true);
        info.addProperty("mCBStorageSize", 1000);
        info.addProperty("mCBBandwidthLimitation", "CB_BANDWIDTH_AUTO");
        return info.toString();
    }

    /** Stores the settings if they are a complete, valid settings object. */
    private boolean saveBoxInfo(String json) throws IOException {
        JsonObject info;
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return false;
            }
            info = element.getAsJsonObject();
            if (!STORAGE_SOURCES.contains(info.get("mStorageSource").getAsString())
                    || !BANDWIDTHS.contains(info.get("mCBBandwidthLimitation").getAsString())
                    || info.get("mCBStorageSize").getAsInt() < 0) {
                return false;
            }
            info.get("mIsCBEnabled").getAsBoolean();
        } catch (RuntimeException e) {
            return false; // not JSON, or a field missing or of the wrong kind
        }
        Files.write(mBoxInfoFile.toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
