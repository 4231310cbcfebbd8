/*
 * Runs one chat screen, with a single friend or with a carrier group, depending on whether the
 * arguments carry bundle_group_id. Messages come from the SQLite table named by mChatId, and
 * loadHistory redraws them in full on each resume, on each sent text and on each relevant
 * broadcast. A friend chat adds file sending, tracked in mSendingFiles until the transfer ends,
 * plus the video call and remote camera menu. A group chat adds settings and a voice call that
 * streams the microphone through CarrierMgr. onDestroyView unregisters the receivers set up in
 * onCreateView and ends any call.
 */
package com.quarolio.client.xtalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarolio.client.Constants;
import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;
import com.quarolio.client.carrier.TaskMgr;
import com.quarolio.client.common.SQLiteDB;
import com.quarolio.client.fragment.BaseFragment;

import org.ioex.carrier.GroupFriendInfo;
import org.ioex.carrier.exceptions.IOEXException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import co.eldarix.chatui.ChatView;
import co.eldarix.chatui.models.ChatMessage;
import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;
import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

// The conversation with a friend or a group.
public class FriendChatFragment extends BaseFragment {

    private static final String TAG = "FriendChatFragment";

    // Set while this side asked a friend for its camera; CarrierMgr then takes the tunnel as ours
    public static boolean mIsRequestedRC = false;
    // Group call: one playing track per talking member, while the call is on
    public static Map<String, AudioTrack> mAudioTracks = new HashMap<>();
    /**
     * Static, like mAudioTracks, so every instance of this fragment shares it; it is set just
     * before recording starts and cleared first on hang-up.
     */
    public static boolean isCalling = false;

    /**
     * Opens a 48 kHz mono 16-bit streaming track on the voice-call stream, using the smallest
     * buffer the platform allows for that format. The track is started at once so later writes
     * play immediately. Tracks are keyed by friendId, and stopGroupCall stops and releases every
     * track in the map.
     */
    public static void createNewAudioTrack(String friendId, Context context) {
        int bufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 48000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        mAudioTracks.put(friendId, track);
    }

    private IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;
    private TaskMgr mTaskMgr;
    /**
     * Opened for each view and closed in onDestroyView, so it is only used between those two.
     */
    private SQLiteDB mDB;

    // A friend conversation: the friend's carrier id and name
    private String mFriendId = "";
    private String mFriendName = "";
    // A group conversation: its title, the carrier's local group number and the global group id
    private String mGroupName = "";
    /**
     * Kept as a string: it is parsed with Integer.parseInt where the carrier needs the number, and
     * compared as text against broadcast extras.
     */
    private String mGroupNumber = "-1";
    private String mGroupID = "";
    private boolean mIsGroup;
    // Opened from a remote-camera request (MainActivity); the remote-camera mode starts from here
    private boolean mIsRcRequest;
    // The message table and the open-chat id: the group id for a group, else the friend id
    private String mChatId = "";
    // A friend conversation: the friend's camera watched from here, or the own camera filmed for the friend
    private RemoteCamera mRemoteCamera;

    private TextView mTitleTV;
    private ChatView mChatView;
    private EditText mInputET;

    // Files this side is sending in this conversation, by carrier file id, with their bubbles
    private LinkedHashMap<String, ChatMessage> mSendingFiles = new LinkedHashMap<>();
    private HashMap<String, Integer> mSendingProgress = new HashMap<>();
    private HashSet<String> mPausedFiles = new HashSet<>();

    // Group call: the microphone while the call is on (null otherwise), the control and the members
    private volatile AudioRecord mAudioRecord;
    private TextView mGroupCallBtn;
    private RecyclerView mGroupCallRV;
    private GroupCallRecyclerViewAdapter mGroupCallAdapter;
    // When this view opened; onDestroyView stores how long it stayed open under XTALK_LAST_TIME
    private long createViewTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_chat, container, false);

        mApp = (IoexClientApp) getContext().getApplicationContext();
        mCarrierMgr = mApp.getCarrierMgr();
        mTaskMgr = new TaskMgr(getContext().getApplicationContext());
        mDB = new SQLiteDB(getContext());
        createViewTime = System.currentTimeMillis();
        // Stores the opening time in seconds under XTALK_LAST_DATE, whereas the duration written
        // in onDestroyView is in milliseconds.
        getContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putLong(Constants.XTALK_LAST_DATE, createViewTime / 1000).commit();

        Bundle args = getArguments();
        // Without arguments, every field keeps its default and the screen acts as a friend chat.
        if (args != null) {
            // The key's presence alone makes this a group chat, even if its value is empty.
            mIsGroup = args.containsKey("bundle_group_id");
            mFriendId = args.getString("bundle_device_id", "");
            mFriendName = args.getString("bundle_device_name", "");
            mGroupName = args.getString("bundle_group_name", "");
            mGroupNumber = args.getString("bundle_group_number", "-1");
            mGroupID = args.getString("bundle_group_id", "");
            mIsRcRequest = args.getBoolean("bundle_is_rc_request", false);
        }
        mChatId = mIsGroup ? mGroupID : mFriendId;

        mTitleTV = view.findViewById(R.id.title);
        mTitleTV.setText(mIsGroup ? mGroupName : mFriendName);
        mChatView = view.findViewById(R.id.chat_message_list);
        mInputET = view.findViewById(R.id.chat_input_et);

        // The back button goes through onBackPressed, so it pops the back stack and does nothing
        // when the stack is empty.
        view.findViewById(R.id.back_btn).setOnClickListener(v -> onBackPressed());
        view.findViewById(R.id.chat_send_btn).setOnClickListener(v -> sendText());

        View settingBtn = view.findViewById(R.id.setting_btn);
        View fileBtn = view.findViewById(R.id.select_file_btn);
        if (mIsGroup) {
            settingBtn.setVisibility(View.VISIBLE);
            settingBtn.setOnClickListener(v -> openGroupSetting());
            // Files go to a friend only
            fileBtn.setVisibility(View.GONE);
            // The group voice call, under the title
            View callBar = inflater.inflate(R.layout.group_call_bar, (ViewGroup) view, false);
            ((ViewGroup) view).addView(callBar, 1);
            // The bar sits at index 1 of the root, just below its first child.
            mGroupCallBtn = callBar.findViewById(R.id.group_call_btn);
            mGroupCallRV = callBar.findViewById(R.id.group_call_rv);
            mGroupCallBtn.setOnClickListener(v -> {
                // mAudioRecord doubles as the call flag: non-null means a call is on, so the same
                // button starts the call or hangs up.
                if (mAudioRecord == null) startGroupCall(); else stopGroupCall();
            });
        } else {
            fileBtn.setOnClickListener(v -> pickFile());
        }

        // Every bubble reports its clicks, but only bubbles of files being sent react.
        mChatView.setOnMessageClickListener(this::onMessageClick);

        // The carrier receiver is app-wide and accepts only senders holding
        // CARRIER_MSG_PERMISSION. Offline messages arrive through LocalBroadcastManager inside
        // this app. onDestroyView unregisters both.
        getContext().registerReceiver(mReceiver, new IntentFilter("carrier_msg_broadcast_receiver_intent_filter"), Constants.CARRIER_MSG_PERMISSION, null);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mOfflineMsgReceiver,
                new IntentFilter("offline_msg_broadcast_receiver_intent_filter"));

        // A friend conversation offers the video call and the friend's camera
        if (!mIsGroup) {
            setHasOptionsMenu(true);
            mRemoteCamera = new RemoteCamera(getContext(), mCarrierMgr, mFriendId, mFriendName);
            // args cannot be null here, because mIsRcRequest is only true when it was read from
            // args.
            if (mIsRcRequest) {
                // once: the conversation shown again later films no more
                args.remove("bundle_is_rc_request");
                mRemoteCamera.share();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the app which conversation is on screen; onPause clears it again.
        mApp.chatFragmentResumed(mChatId);
        if (mIsGroup) {
            showGroupTitle();
        }
        // Reloads on every resume, so messages stored while this screen was hidden appear.
        loadHistory();
    }

    @Override
    public void onPause() {
        mApp.chatFragmentPaused();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // A running call is ended before the view goes, so the microphone thread stops and group
        // AV is turned off.
        if (mAudioRecord != null) {
            stopGroupCall();
        }
        getContext().unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOfflineMsgReceiver);
        if (mRemoteCamera != null) {
            mRemoteCamera.release();
        }
        mDB.close();
        getContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putLong(Constants.XTALK_LAST_TIME, System.currentTimeMillis() - createViewTime).commit();
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_friend_chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_video_call:
                FriendTwoVideoFragment.open(getActivity(), mFriendId, false);
                return true;
            case R.id.action_remote_camera:
                mRemoteCamera.request();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the stored conversation, oldest first, then the files still being sent. Everything
     * listed counts as read.
     */
    private void loadHistory() {
        // Full redraw: the list is emptied and refilled, so repeated calls never duplicate
        // bubbles.
        mChatView.clearMessages();
        // A conversation with nothing stored yet has no table; then only files still being sent
        // are shown.
        if (mDB.checkForTableExists(mChatId)) {
            // The id is wrapped in single quotes before it goes to selectByTime and insert, but
            // not to checkForTableExists or createTable.
            Cursor cursor = mDB.selectByTime("'" + mChatId + "'");
            while (cursor.moveToNext()) {
                mChatView.addMessage(toChatMessage(cursor));
            }
            cursor.close();
        }
        // Transfers are stored only when they finish, so they come from memory and always appear
        // below the stored history.
        for (ChatMessage sending : mSendingFiles.values()) {
            mChatView.addMessage(sending);
        }
        // Removing the entry is what marks this conversation as read.
        Constants.newMessageList.remove(mChatId);
    }

    private ChatMessage toChatMessage(Cursor cursor) {
        ChatMessage.ContentType contentType;
        // Any type code not listed here, the text type included, shows as TEXT.
        switch (cursor.getInt(Constants.CHAT_DB_COLUMN_INDEX_TYPE)) {
            case Constants.CHAT_MESSAGE_TYPE_IMAGE:
                contentType = ChatMessage.ContentType.IMAGE;
                break;
            case Constants.CHAT_MESSAGE_TYPE_AUDIO:
                contentType = ChatMessage.ContentType.AUDIO;
                break;
            case Constants.CHAT_MESSAGE_TYPE_VIDEO:
                contentType = ChatMessage.ContentType.VIDEO;
                break;
            case Constants.CHAT_MESSAGE_TYPE_FILE:
                contentType = ChatMessage.ContentType.FILE;
                break;
            case Constants.CHAT_MESSAGE_TYPE_NOTE:
                contentType = ChatMessage.ContentType.NOTE;
                break;
            default:
                contentType = ChatMessage.ContentType.TEXT;
                break;
        }
        // Only the sent marker counts as SENT; any other side value shows as RECEIVED.
        ChatMessage.Type side = cursor.getInt(Constants.CHAT_DB_COLUMN_INDEX_SIDE) == Constants.CHAT_MESSAGE_SIDE_SENT
                ? ChatMessage.Type.SENT : ChatMessage.Type.RECEIVED;
        return new ChatMessage(cursor.getString(Constants.CHAT_DB_COLUMN_INDEX_CONTENT),
                cursor.getLong(Constants.CHAT_DB_COLUMN_INDEX_TIME),
                side,
                contentType,
                cursor.getString(Constants.CHAT_DB_COLUMN_INDEX_FILE_PATH),
                cursor.getString(Constants.CHAT_DB_COLUMN_INDEX_NAME));
    }

    /**
     * A group gets the text through the carrier group, an online friend directly, an offline
     * friend through the server, which hands it over at the friend's next get_message. CarrierMgr
     * stores only received messages, so the sent one is stored here.
     */
    private void sendText() {
        // Empty input does nothing, but whitespace-only text is still sent because nothing is
        // trimmed.
        if (TextUtils.isEmpty(mInputET.getText())) {
            return;
        }
        String text = mInputET.getText().toString();

        if (mIsGroup) {
            mCarrierMgr.sendGroupMessage(Integer.parseInt(mGroupNumber), text);
        } else if (mCarrierMgr.isFriendOnline(mFriendId)) {
            try {
                // On failure the text is neither stored nor cleared from the input, so the user
                // can send it again.
                mCarrierMgr.sendFriendMessage(mFriendId, text);
            } catch (IOEXException e) {
                Log.e(TAG, "sendFriendMessage: IOEX Error Code: " + Integer.toHexString(e.getErrorCode()));
                Toast.makeText(getContext(), getResources().getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            mTaskMgr.sendOfflineMsg(mCarrierMgr.getSelfId(), mFriendId, text);
        }

        // The table is created by whichever side writes first, here by the first text this side
        // sends.
        if (!mDB.checkForTableExists(mChatId)) {
            mDB.createTable(mChatId);
        }
        // Stored with the local clock as its time, the TEXT type, the sent side and empty file
        // path and name.
        mDB.insert("'" + mChatId + "'", text, System.currentTimeMillis(), Constants.CHAT_MESSAGE_TYPE_TEXT, "",
                Constants.CHAT_MESSAGE_SIDE_SENT, "");
        mInputET.setText("");
        loadHistory();
    }

    /**
     * The stored title, which a member or the group settings may have changed since the
     * conversation was opened.
     */
    private void showGroupTitle() {
        String title = GroupInfoMgr.INSTANCE.getGroupTitle(mGroupID);
        // An empty title means none is stored, and the current title stays.
        if (!title.equals("")) {
            mGroupName = title;
            mTitleTV.setText(title);
        }
    }

    /**
     * Turns group AV on, lists the members and sends the microphone to the group in 20 ms frames.
     * CarrierMgr plays the members' audio while isCalling is set and reports who talks (msg 71).
     */
    private void startGroupCall() {
        final int groupNumber = Integer.parseInt(mGroupNumber);
        // If group AV cannot be turned on, nothing else changes and the button keeps its start
        // label.
        if (!mCarrierMgr.setGroupAv(groupNumber, true)) {
            Toast.makeText(getContext(), getResources().getString(R.string.msg_unknown_error), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<GroupCallFriendInfo> members = new ArrayList<>();
        // Members are listed once, when the call starts; the list does not follow later joins.
        for (GroupFriendInfo member : mCarrierMgr.getGroupFriends(groupNumber)) {
            members.add(new GroupCallFriendInfo(member));
        }
        mGroupCallAdapter = new GroupCallRecyclerViewAdapter(getContext(), members);
        mGroupCallRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mGroupCallRV.setAdapter(mGroupCallAdapter);
        mGroupCallRV.setVisibility(View.VISIBLE);
        mGroupCallBtn.setText(R.string.group_call_hangup);

        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        // The field is set before the thread starts, so the loop's identity check passes. Clearing
        // the field in stopGroupCall, or replacing it with another call's recorder, ends this
        // loop.
        mAudioRecord = record;
        isCalling = true;
        record.startRecording();
        new Thread(() -> {
            // 960 samples at 48000 Hz is 20 ms (960 / 48000 = 0.02 s), so one frame goes out per
            // send.
            short[] pcm = new short[960];
            while (mAudioRecord == record) {
                int samples = record.read(pcm, 0, pcm.length);
                // A read that returns zero or an error code sends nothing, and the loop reads
                // again.
                if (samples > 0) {
                    mCarrierMgr.sendGroupAudio(groupNumber, pcm, samples, 1, 48000);
                }
            }
            // The recorder is stopped and released on this thread only after the loop has left, so
            // read never runs on a released recorder.
            record.stop();
            record.release();
        }, "group-call-microphone").start();
    }

    /** Hangs up: the microphone stops, the members' tracks end and group AV is turned off. */
    private void stopGroupCall() {
        isCalling = false;
        // Clearing the field is what ends the microphone loop; that thread then releases the
        // recorder itself.
        mAudioRecord = null;
        for (AudioTrack track : mAudioTracks.values()) {
            track.stop();
            track.release();
        }
        mAudioTracks.clear();
        mCarrierMgr.setGroupAv(Integer.parseInt(mGroupNumber), false);
        mGroupCallAdapter = null;
        mGroupCallRV.setVisibility(View.GONE);
        mGroupCallBtn.setText(R.string.group_call_start);
    }

    private void openGroupSetting() {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_group_name", mGroupName);
        bundle.putString("bundle_group_number", mGroupNumber);
        bundle.putString("bundle_group_id", mGroupID);
        GroupEditFragment fragment = new GroupEditFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // The settings replace the whole main content and are pushed on the back stack, so back
        // returns to this conversation.
        transaction.replace(R.id.main_content, fragment, "tag_group_edit");
        transaction.addToBackStack("tag_group_edit");
        transaction.commit();
    }

    private void pickFile() {
        Intent intent = new Intent(getContext(), ExFilePickerActivity.class);
        intent.putExtra("CAN_CHOOSE_ONLY_ONE_ITEM", true);
        intent.putExtra("START_DIRECTORY", Environment.getExternalStorageDirectory().toString());
        intent.putExtra("CHOICE_TYPE", ExFilePicker.ChoiceType.FILES);
        intent.putExtra("SORTING_TYPE", ExFilePicker.SortingType.NAME_ASC);
        intent.putExtra("HIDE_HIDDEN_FILES", true);
        startActivityForResult(intent, Constants.REQUEST_CODE_FILE_PICKER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != Constants.REQUEST_CODE_FILE_PICKER || resultCode != Activity.RESULT_OK) {
            return;
        }
        ExFilePickerResult result = ExFilePickerResult.getFromIntent(data);
        if (result != null && result.getCount() > 0) {
            // The full path is the picker's directory string followed directly by the chosen name.
            // Only the first name is used, since the picker allows one item.
            sendFile(result.getPath() + result.getNames().get(0));
        }
    }

    /**
     * The file shows as a transfer until CarrierMgr reports it completed; CarrierMgr then stores
     * it in the conversation on both sides.
     */
    private void sendFile(String filePath) {
        // Files need the friend online; unlike text, they have no offline route through the
        // server.
        if (!mCarrierMgr.isFriendOnline(mFriendId)) {
            Toast.makeText(getContext(), getResources().getString(R.string.msg_friend_offline), Toast.LENGTH_SHORT).show();
            return;
        }
        String fileId = mCarrierMgr.sendFile(mFriendId, filePath);
        // An empty id from sendFile means the transfer did not start.
        if (fileId.equals("")) {
            Toast.makeText(getContext(), getResources().getString(R.string.chat_send_file_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        // CarrierMgr then leaves this friend off the new-message list when the transfer completes
        Constants.isSendFileSide = true;
        // The bubble starts at 0%. It is found again by object identity in mSendingFiles, which
        // onMessageClick relies on.
        ChatMessage sending = new ChatMessage("", System.currentTimeMillis(), ChatMessage.Type.SENT,
                ChatMessage.ContentType.TRANSMISSION, filePath, "");
        mSendingFiles.put(fileId, sending);
        mSendingProgress.put(fileId, 0);
        updateTransmission(fileId);
        mChatView.addMessage(sending);
    }

    private void updateTransmission(String fileId) {
        // For example, progress 40 on a paused file reads "40%" followed by a space and the paused
        // text.
        String label = mSendingProgress.get(fileId) + "%";
        if (mPausedFiles.contains(fileId)) {
            label += " " + getResources().getString(R.string.chat_file_paused);
        }
        ChatMessage sending = mSendingFiles.get(fileId);
        sending.setMessage(label);
        mChatView.updateMessage(sending);
    }

    private void endTransmission(String fileId) {
        mSendingFiles.remove(fileId);
        mSendingProgress.remove(fileId);
        mPausedFiles.remove(fileId);
        // The flag stays true while any other file in this conversation is still being sent.
        Constants.isSendFileSide = !mSendingFiles.isEmpty();
    }

    /**
     * A file still being sent offers pause or resume, and cancel.
     */
    private void onMessageClick(ChatMessage message) {
        String fileId = null;
        // Matches by reference, so only the exact bubble object created in sendFile counts; clicks
        // on stored messages find no id.
        for (Map.Entry<String, ChatMessage> entry : mSendingFiles.entrySet()) {
            if (entry.getValue() == message) {
                fileId = entry.getKey();
            }
        }
        if (fileId == null) {
            return;
        }
        final String id = fileId;
        final boolean paused = mPausedFiles.contains(id);
        String[] items = {
                getResources().getString(paused ? R.string.chat_file_resume : R.string.chat_file_pause),
                getResources().getString(R.string.btn_cancel)
        };
        new AlertDialog.Builder(getContext())
                .setItems(items, (dialog, which) -> {
                    // Item 0 is pause or resume, item 1 is cancel. The dialog only asks
                    // CarrierMgr, and the bubble changes when the matching broadcast arrives.
                    if (which == 0) {
                        if (paused) {
                            mCarrierMgr.resumeFile(id);
                        } else {
                            mCarrierMgr.pauseFile(id);
                        }
                    } else {
                        mCarrierMgr.cancelFile(id);
                    }
                })
                .show();
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int msg = intent.getIntExtra("extra_msg", 0);
            if (Constants.DBG) {
                Log.d(TAG, "onReceive: msg = " + msg);
            }
            String fileId = intent.getStringExtra("extra_file_id");
            switch (msg) {
                case Constants.MSG_RECEIVE_FRIEND_MSG: // stored by CarrierMgr
                    if (!mIsGroup && mFriendId.equals(intent.getStringExtra("extra_friend_id"))) {
                        loadHistory();
                    }
                    break;
                case Constants.MSG_GROUP_JOINED: // a member joined: CarrierMgr stored a note
                case Constants.MSG_RECEIVE_GROUP_MSG: // stored by CarrierMgr
                    if (mIsGroup && mGroupID.equals(intent.getStringExtra("extra_received_group_id"))) {
                        loadHistory();
                    }
                    break;
                case Constants.MSG_GROUP_TITLE_CHANGED:
                    // The int extra, -1 when absent, is turned into text to compare with
                    // mGroupNumber.
                    if (mIsGroup && mGroupNumber.equals(String.valueOf(intent.getIntExtra("extra_received_group_number", -1)))) {
                        showGroupTitle();
                    }
                    break;
                case Constants.MSG_GROUP_AUDIO_RECEIVED: // during the group call: mark that member as the one talking
                    if (mGroupCallAdapter != null && mGroupNumber.equals(String.valueOf(intent.getIntExtra("extra_received_group_number", -1)))) {
                        String talking = intent.getStringExtra("extra_friend_id");
                        // Every member is set to talking or not, so only the sender stays marked.
                        // Only rows whose status changed, with a position other than -1, are
                        // redrawn.
                        for (GroupCallFriendInfo member : mGroupCallAdapter.getMDataSet()) {
                            String memberId = member.getGroupFriendInfo().getUserId();
                            int changed = mGroupCallAdapter.updateItemStatus(memberId, memberId.equals(talking));
                            if (changed != -1) {
                                mGroupCallAdapter.notifyItemChanged(changed);
                            }
                        }
                    }
                    break;
                case Constants.MSG_CARRIER_FILE_PROGRESS: // of a file this side sends
                    // Only this side's own transfers are keyed in mSendingFiles, so progress of
                    // received files or of other conversations is ignored.
                    if (mSendingFiles.containsKey(fileId)) {
                        mSendingProgress.put(fileId, intent.getIntExtra("extra_file_progress", 0));
                        updateTransmission(fileId);
                    }
                    break;
                case Constants.MSG_CARRIER_FILE_PAUSED:
                    if (mSendingFiles.containsKey(fileId)) {
                        mPausedFiles.add(fileId);
                        updateTransmission(fileId);
                    }
                    break;
                case Constants.MSG_CARRIER_FILE_RESUMED:
                    if (mSendingFiles.containsKey(fileId)) {
                        mPausedFiles.remove(fileId);
                        updateTransmission(fileId);
                    }
                    break;
                case Constants.MSG_CARRIER_FILE_COMPLETED: // sent or received; CarrierMgr stored it
                case Constants.MSG_CARRIER_FILE_CANCELED:
                case Constants.MSG_CARRIER_FILE_ABORTED:
                    // Our transfer is dropped from memory before reloading, so loadHistory shows
                    // only the stored message, not the bubble as well. A finished file of this
                    // friend that was not ours just reloads.
                    if (mSendingFiles.containsKey(fileId)) {
                        endTransmission(fileId);
                        loadHistory();
                    } else if (!mIsGroup && mFriendId.equals(intent.getStringExtra("extra_friend_id"))) {
                        loadHistory();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // TaskMgr stored messages kept by the server while this side was offline. The broadcast names
    // only the first sender of the batch, so the conversation is read again whoever it names.
    BroadcastReceiver mOfflineMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A group chat ignores this broadcast, since offline messages are only reloaded into
            // friend chats.
            if (!mIsGroup) {
                loadHistory();
            }
        }
    };
}
