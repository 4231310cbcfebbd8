/*
 * Gathers the app's shared constants and a few global variables into one class of public static
 * fields with no methods. Integer MSG_ codes, filter action strings, and EXTRA_ and BUNDLE_ keys
 * name events and the values that travel with them. Other groups fix command words and splitters
 * for peer messages, JSON field names and endpoint addresses for server calls, preference keys and
 * request codes. Both ends of an exchange have to use the same constant, because a mismatched key
 * or code only shows up as a value that is never found. The non-final fields near the end act as
 * process-wide state that any class can read or overwrite, so their value at any moment depends on
 * which caller assigned last.
 */
package com.quarolio.client;

import com.quarolio.client.xtalk.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ioex.carrier.UserInfo;

/**
 * Every member is static, so the class is reached only through its name. The static final
 * primitives and strings are compile-time constants that Java copies into each class that reads
 * them. After changing one, those classes must be rebuilt, or they keep the old value.
 */
public class Constants {

    /**
     * Unlike the constants around it, this flag is not final. It starts as true, and any class can
     * reassign it at run time, after which every later reader sees the new value.
     */
    public static boolean DBG = true;

    // carrier
    public static final String CARRIER_MSG_FILTER = "carrier_msg_broadcast_receiver_intent_filter";
    // The app's own receivers take broadcasts only from senders holding this signature permission
    public static final String CARRIER_MSG_PERMISSION = "com.quarolio.client.permission.CARRIER_MSG";

    // messages
    public static final int MSG_CARRIER_IS_READY = 0;
    /**
     * The MSG_ codes in this class, including those filed under later headings, run from 0 through
     * 72 with no gaps and no value used twice, so a receiver can switch on them without ambiguity.
     * A new code needs an untaken value, such as 73.
     */
    public static final int MSG_FRIEND_CONNECTED = 1;
    public static final int MSG_FRIEND_ADDED = 2;
    public static final int MSG_FRIEND_REMOVED = 3;
    public static final int MSG_FRIEND_REQUEST = 4;
    public static final int MSG_FRIEND_STATUS_CHANGED = 5;
    public static final int MSG_FRIEND_INF_CHANGED = 6;
    public static final int MSG_RECEIVE_FRIEND_MSG = 7;
    public static final int MSG_CARRIER_SEND_FILE_START = 8;
    public static final int MSG_CARRIER_RECEIVE_FILE_START = 9;
    public static final int MSG_CARRIER_FILE_PROGRESS = 10;
    public static final int MSG_CARRIER_FILE_COMPLETED = 11;
    public static final int MSG_CARRIER_FILE_PAUSED = 12;
    public static final int MSG_CARRIER_FILE_RESUMED = 13;
    public static final int MSG_CARRIER_FILE_CANCELED = 14;
    public static final int MSG_QR_CODE_SCANNED_RESULT = 15;
    public static final int MSG_HOST_ONLINE = 16;
    public static final int MSG_HOST_OFFLINE = 17;
    public static final int MSG_HOST_ADDED = 18;
    public static final int MSG_HOST_INFO_CHANGED = 19;
    public static final int MSG_FILE_TREE_UPDATE = 20;
    public static final int MSG_DEVICE_INFO_RECEIVED = 21;
    public static final int MSG_SAVE_DEVICE_INFO_RESULT = 22;
    public static final int MSG_DEVICE_ONLINE = 23;
    public static final int MSG_DEVICE_OFFLINE = 24;
    public static final int MSG_SELF_ONLINE = 25;
    public static final int MSG_SELF_OFFLINE = 26;
    public static final int MSG_CARRIER_FILE_ABORTED = 27;
    public static final int MSG_CARRIER_TUNNEL_ACCEPTED = 28;
    public static final int MSG_CARRIER_TUNNEL_CREATED = 29;
    public static final int MSG_RC_REQUEST = 30;
    public static final int MSG_CARRIER_RC_SOURCE_CANCEL = 31;
    public static final int MSG_CARRIER_RC_SINK_CANCEL = 32;
    public static final int MSG_CARRIER_SOURCE_REJECT_CAMERA = 33;
    public static final int MSG_SOURCE_REJECT_CAMERA = 34;
    public static final int MSG_SOURCE_ACCEPT_CAMERA = 35;
    public static final int MSG_SOURCE_NOT_SUPPORTED = 36;
    public static final int MSG_CARRIER_FILE_DOWNLOAD = 37;
    public static final int MSG_SURFING_ONLINE = 38;
    public static final int MSG_SURFING_OFFLINE = 39;
    public static final int MSG_SURFING_ADDED = 40;
    public static final int MSG_SURFING_INFO_CHANGED = 41;
    public static final int MSG_CARRIER_TUNNEL_CANCEL = 42;
    public static final int MSG_CARRIER_VPN_DATA = 43;
    public static final int MSG_CARRIER_RC_FILE_COMPLETED = 44;
    public static final int MSG_RCCMD_NOT_SUPPORT_THIS_MODE = 45;
    public static final int MSG_APP_ALLOW_LIST_CHANGED = 46;

    // message filter
    public static final String MSG_FILTER_REMOTE_CAMERA = "remote_camera_request_intent_filter";

    /**
     * Filter actions are matched by exact text, so a receiver catches a broadcast only when it
     * registers the identical string. The five filter strings in this class all differ from one
     * another.
     */
    public static final String OFFLINE_MSG_UPDATE_FILTER = "offline_msg_broadcast_receiver_intent_filter";
    public static final String FILE_LIST_MSG_FILTER = "file_list_msg_broadcast_receiver_intent_filter";

    // connection status
    public static final String INTERNET_CONNECTED = "1";
    /**
     * These "1" and "0" strings are status values, while the ints 47 and 48 below are event codes.
     * The two sets are separate, and a string check must use equals rather than ==.
     */
    public static final String INTERNET_DISCONNECTED = "0";
    public static final int MSG_INTERNET_CONNECTED = 47;
    public static final int MSG_INTERNET_DISCONNECTED = 48;
    /**
     * Codes 49 to 52 cover the start and completion of a download and of an upload, making four
     * distinct events.
     */
    public static final int MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_COMPLETE = 49;
    public static final int MSG_CARRIER_XCLOUD_USAGE_UPLOAD_COMPLETE = 50;
    public static final int MSG_CARRIER_XCLOUD_USAGE_DOWNLOAD_START = 51;
    public static final int MSG_CARRIER_XCLOUD_USAGE_UPLOAD_START = 52;

    // call
    public static final int MSG_CARRIER_FRIEND_CALLED = 53;
    /**
     * Codes 53 to 59 continue the numbering. The two VPN codes, 58 and 59, sit under this heading
     * but are separate events.
     */
    public static final int MSG_CARRIER_FRIEND_ANSWERED = 54;
    public static final int MSG_CARRIER_FRIEND_HANGUP = 55;
    public static final int MSG_CARRIER_VIDEO_RECEIVED = 56;
    public static final int MSG_CARRIER_AUDIO_RECEIVED = 57;
    public static final int MSG_CARRIER_VPN_ACCEPT = 58;
    public static final int MSG_CARRIER_VPN_CANCEL = 59;

    // device request
    public static final int MSG_DEVICE_REQUEST = 60;
    /**
     * Codes 61 to 64 form request and accept pairs that are named like the
     * IOEX_RCCMD_SWITCH_VIDEO_ and IOEX_RCCMD_FACING_SWITCH_ command words further down. The ints
     * and the words are independent values, and nothing in this class maps one to the other.
     */
    public static final int MSG_RC_FRIEND_SWITCH_VIDEO_ACCEPT = 61;
    public static final int MSG_RC_FRIEND_SWITCH_VIDEO_REQUEST = 62;
    public static final int MSG_RC_FRIEND_FACING_SWITCH_ACCEPT = 63;
    public static final int MSG_RC_FRIEND_FACING_SWITCH_REQUEST = 64;

    // group
    public static final int MSG_GROUP_INVITED = 65;
    /**
     * Codes 65 to 71 cover group events.
     */
    public static final int MSG_GROUP_JOINED = 66;
    public static final int MSG_GROUP_LEAVED = 67;
    public static final int MSG_GROUP_MESSAGE = 68;
    public static final int MSG_RECEIVE_GROUP_MSG = 69;
    public static final int MSG_GROUP_TITLE_CHANGED = 70;
    public static final int MSG_GROUP_AUDIO_RECEIVED = 71;

    /**
     * At 72, this is the highest MSG_ code in the class.
     */
    public static final int MSG_CALL_BITRATE_STATUS = 72;

    /**
     * This is another exact-text filter action, separate from the carrier and offline-message
     * filters.
     */
    public static final String MSG_FILTER_FCM_NEW_TOKEN = "fcm_new_token_intent_filter";

    // XCloud remote camera
    public static final String SOCKET_CARRIER_VS_RECEIVER = "CameraDataServerSocket";
    /**
     * SOCKET_CARRIER_VS_RECEIVER just above is a name string and not a port number. This buffer
     * size is a plain count of 1024.
     */
    public static final int VS_BUFFER_SIZE = 1024;
    /**
     * Chat message types run from 1 to 6. No type uses 0, so a stored 0 matches none of them.
     */
    public static final int CHAT_MESSAGE_TYPE_TEXT = 1;
    public static final int CHAT_MESSAGE_TYPE_IMAGE = 2;
    public static final int CHAT_MESSAGE_TYPE_AUDIO = 3;
    public static final int CHAT_MESSAGE_TYPE_VIDEO = 4;
    public static final int CHAT_MESSAGE_TYPE_FILE = 5;
    public static final int CHAT_MESSAGE_TYPE_NOTE = 6;
    /**
     * A message side is either 1 for sent or 2 for received. Any other stored value matches
     * neither constant.
     */
    public static final int CHAT_MESSAGE_SIDE_SENT = 1;
    public static final int CHAT_MESSAGE_SIDE_RECEVE = 2;
    /**
     * Column indexes start at 1 and run to 6. Reading columns by fixed position only works while
     * the query that produces the rows lists its columns in this order, so adding or reordering a
     * column shifts every index after it.
     */
    public static final int CHAT_DB_COLUMN_INDEX_CONTENT = 1;
    public static final int CHAT_DB_COLUMN_INDEX_TIME = 2;
    public static final int CHAT_DB_COLUMN_INDEX_TYPE = 3;
    public static final int CHAT_DB_COLUMN_INDEX_FILE_PATH = 4;
    public static final int CHAT_DB_COLUMN_INDEX_SIDE = 5;
    public static final int CHAT_DB_COLUMN_INDEX_NAME = 6;
    public static final String TAG_RC_AUDIO_FILE = "@-@";
    /**
     * The display text ends in 00:15, which matches MEDIA_RECORD_LIMIT of 15. The text is not
     * derived from that number, so changing the limit means editing both lines.
     */
    public static final String MEDIA_RECORD_LIMIT_TIME = " / 00:15";
    public static final int MEDIA_RECORD_LIMIT = 15;
    /**
     * Neither value states a unit in code. Each has to be compared against times measured in the
     * same unit as the recording timer that produces them.
     */
    public static final int MIN_VOICE_MSG_RECORD_TIME = 1000;
    public static final int MIN_DURATION_BETWEEN_VOICE_MSG = 300;

    /**
     * Each endpoint is a full literal rather than a shared base joined with a path. Moving a
     * server therefore means editing every line from here through URL_GET_ACCOUNT_INFO, and that
     * last one points at a different host.
     */
    public static final String URL_UPDATE_XCLOUD_USAGE = "https://api.backend-service.example/api/xcloud/log";
    public static final String URL_UPDATE_XSURFING_USAGE = "https://api.backend-service.example/api/vpn/log";
    public static final String URL_UPDATE_XTALK_USAGE = "https://api.backend-service.example/api/xtalk/log";
    public static final String URL_UPDATE_XSURFING_APP_LIST = "https://api.backend-service.example/api/vpn/package_name/log";
    public static final String URL_GET_XCLOUD_BONUS = "https://api.backend-service.example/api/bonus/xcloud";
    public static final String URL_GET_XSURFING_BONUS = "https://api.backend-service.example/api/bonus/vpn";
    public static final String URL_GET_XTALK_BONUS = "https://api.backend-service.example/api/bonus/xtalk";
    public static final String URL_GET_INTERNET_STATUS = "https://api.backend-service.example/api/app/get_status";
    public static final String URL_UPDATE_INTERNET_STATUS = "https://api.backend-service.example/api/app/log";
    public static final String URL_SEND_OFFLINE_MSG = "https://api.backend-service.example/api/xtalk/add_message";
    public static final String URL_GET_OFFLINE_MSG = "https://api.backend-service.example/api/xtalk/get_message";
    public static final String URL_GET_ACCOUNT_INFO = "https://www.portal-service.example/getMemberInfoDevice";

    /**
     * Status, role, step and usage values are strings, so they travel as text. Compare them with
     * equals, because == on strings compares object identity and not content.
     */
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAIL = "2";
    public static final String STATUS_UNKNOWN = "1";
    public static final String TIME_UNKNOWN = "-1";
    public static final String UNKNOWN = "unknown";
    /**
     * The sender and receiver roles are "1" and "2" and are used with JSON_KEY_SENDER_ID and
     * JSON_KEY_RECEIVER_ID style fields below.
     */
    public static final String ROLE_TYPE_SENDER = "1";
    public static final String ROLE_TYPE_RECEIVER = "2";
    /**
     * A step is either the start value "1" or the end value "2".
     */
    public static final String STEP_START = "1";
    public static final String STEP_END = "2";
    /**
     * The usage type uses the same "1" and "2" strings as the step values, so the field a value
     * was read from decides its meaning.
     */
    public static final String USAGE_TYPE_START = "1";
    public static final String USAGE_TYPE_USING = "2";

    /**
     * JSON field names are case-sensitive. Each constant has to match the server's field exactly,
     * or the value is dropped or comes back missing.
     */
    public static final String JSON_KEY_STATUS = "iStatus";
    public static final String JSON_KEY_RECEIVER_ID = "vUIDReceive";
    public static final String JSON_KEY_RECEIVER_OS = "vOSReceive";
    public static final String JSON_KEY_SENDER_ID = "vUIDSource";
    public static final String JSON_KEY_SENDER_OS = "vOSSource";
    public static final String JSON_KEY_STEP = "iStep";
    public static final String JSON_KEY_USAGE_TIME = "iUseSecond";
    public static final String JSON_KEY_USAGE_TYPE = "bType";
    public static final String JSON_KEY_IS_UID = "vUID";
    public static final String JSON_KEY_TOKEN_V = "vToken";
    public static final String JSON_KEY_IS_VERSION = "vVersion";
    public static final String JSON_KEY_IS_OS = "vOS";
    public static final String JSON_KEY_FILE_FORMAT = "vFileFormat";
    public static final String JSON_KEY_FILE_SIZE = "iFileSize";
    public static final String JSON_KEY_FILE_TRANSFER_TIME = "iSendSecond";
    public static final String JSON_KEY_ACCOUNT = "vAccount";
    public static final String JSON_KEY_PASSWORD = "vPassword";
    public static final String JSON_KEY_TOP_APP_NAME = "vAppName";
    public static final String JSON_KEY_PACKAGE_NAME = "vPackageName";
    public static final String JSON_KEY_IS_CHOSEN_APP = "bTop";
    public static final String JSON_KEY_RESPONSE_STATUS = "status";
    public static final String JSON_KEY_RESPONSE_TOKEN = "userToken";
    public static final String JSON_KEY_MODEL = "vModel";
    public static final String JSON_KEY_OFFLINE_MSG_COTENT = "vMessage";
    public static final String JSON_KEY_TRANS_ID = "vTransId";
    public static final String JSON_KEY_SESSION_ID = "session";
    public static final String JSON_KEY_VERIFICATION = "vVerification";

    /**
     * Each of these key strings has the same text as its constant name. That makes a stored key
     * easy to trace back to the constant.
     */
    public static final String XCLOUD_LAST_TIME  = "XCLOUD_LAST_TIME";
    public static final String XCLOUD_LARGE_FILE  = "XCLOUD_LARGE_FILE";
    public static final String XCLOUD_STREAM_MEDIA  = "XCLOUD_STREAM_MEDIA";
    public static final String XCLOUD_USAGE_COUNT  = "XCLOUD_USAGE_COUNT";
    public static final String XCLOUD_TOTAL_POINT  = "XCLOUD_TOTAL_POINT";
    public static final String XTALK_LAST_TIME  = "XTALK_LAST_TIME";
    public static final String XTALK_LAST_DATE  = "XTALK_LAST_DATE";
    public static final String XTALK_TOTAL_FRIENDS  = "XTALK_TOTAL_FRIENDS";
    public static final String XTALK_TOTAL_SEND  = "XTALK_TOTAL_SEND";
    public static final String XTALK_TOTAL_RECEIVE  = "XTALK_TOTAL_RECEIVE";
    public static final String XTALK_TOTAL_POINT  = "XTALK_TOTAL_POINT";
    public static final String XSURFING_LAST_TIME  = "XSURFING_LAST_TIME";
    public static final String XSURFING_LAST_DATE  = "XSURFING_LAST_DATE";
    public static final String XSURFING_LAST_COUNT  = "XSURFING_LAST_COUNT";
    public static final String XSURFING_TOTAL_POINT  = "XSURFING_TOTAL_POINT";
    public static final String XSURFING_USAGE_COUNT  = "XSURFING_USAGE_COUNT";
    public static final String XSURFING_TOTAL_TIME = "XSURFING_TOTAL_TIME";
    /**
     * BUNDLE_KEY_ values start with bundle_ while EXTRA_KEY_ values start with extra_, so
     * "bundle_friend_id" and "extra_friend_id" are different keys. Writing a value under one and
     * reading it with the other returns nothing.
     */
    public static final String BUNDLE_KEY_DEVICE_ID  = "bundle_device_id";
    public static final String BUNDLE_KEY_DEVICE_NAME  = "bundle_device_name";
    public static final String BUNDLE_KEY_DEVICE_LOCATION = "bundle_device_location";
    public static final String BUNDLE_KEY_FRIEND_ID = "bundle_friend_id";
    public static final String BUNDLE_KEY_FRIEND_NAME = "bundle_friend_name";
    public static final String BUNDLE_KEY_GROUP_NUMBER = "bundle_group_number";
    public static final String BUNDLE_KEY_GROUP_ID = "bundle_group_id";
    public static final String BUNDLE_KEY_GROUP_NAME = "bundle_group_name";
    public static final String BUNDLE_KEY_SOURCE_TUNNEL_ID  = "bundle_source_tunnel_id";
    public static final String BUNDLE_KEY_SINK_TUNNEL_ID  = "bundle_sink_tunnel_id";
    public static final String BUNDLE_KEY_IS_RC_REQUEST  = "bundle_is_rc_request";
    public static final String BUNDLE_KEY_WALLET_URL = "bundle_wallet_url";

    /**
     * The extra keys are case-sensitive strings, and the reader and the writer have to use the
     * same constant.
     */
    public static final String EXTRA_KEY_BYTE_DATA = "extra_byte_data";
    public static final String EXTRA_KEY_IS_RC_REQUEST  = "extra_is_remote_camera_request";
    public static final String EXTRA_KEY_AUDIO_DB = "extra_audio_db";
    public static final String EXTRA_KEY_FILE_NAME = "extra_file_name";
    public static final String EXTRA_KEY_FILE_SIZE = "extra_file_size";
    public static final String EXTRA_KEY_FILE_PROGRESS = "extra_file_progress";
    public static final String EXTRA_KEY_FILE_COMPLETE_TYPE = "extra_file_complete_type";
    /**
     * These ints 1 and 2 are the values stored under EXTRA_KEY_FILE_COMPLETE_TYPE to tell a sent
     * file from a received one.
     */
    public static final int EXTRA_KEY_FILE_COMPLETE_TYPE_SNED = 1;
    public static final int EXTRA_KEY_FILE_COMPLETE_TYPE_RECEIVE = 2;
    public static final String EXTRA_KEY_FILE_ABORT_TYPE = "extra_file_abort_type";
    /**
     * The abort types reuse 1 and 2. A bare 1 is therefore ambiguous until you know whether it
     * came from the complete key or the abort key.
     */
    public static final int EXTRA_KEY_FILE_ABORT_TYPE_SNED = 1;
    public static final int EXTRA_KEY_FILE_ABORT_TYPE_RECEIVE = 2;
    public static final String EXTRA_KEY_FILE_ID  = "extra_file_id";
    public static final String EXTRA_KEY_FILE_PATH  = "extra_file_path";
    public static final String EXTRA_KEY_FRIEND_ID = "extra_friend_id";
    public static final String EXTRA_KEY_FRIEND_NAME = "extra_friend_name";
    public static final String EXTRA_KEY_GROUP_ID = "extra_group_id";
    public static final String EXTRA_KEY_GROUP_TITLE = "extra_group_title";
    public static final String EXTRA_KEY_GROUP_INVITATION_ID  = "extra_group_invitation_id";
    public static final String EXTRA_KEY_GROUP_NUMBER = "extra_group_number";
    public static final String EXTRA_KEY_PUBLIC_NODE_ID  = "extra_public_node_id";
    public static final String EXTRA_KEY_PUBLIC_NODE_NAME  = "extra_public_node_name";
    public static final String EXTRA_KEY_MSG = "extra_msg";
    public static final String EXTRA_KEY_TUNNEL_ID = "extra_tunnel_id";
    public static final String EXTRA_KEY_QR_CODE_RESULT = "extra_qr_code_result";
    public static final String EXTRA_KEY_DEVICE_INFO = "extra_device_info";
    public static final String EXTRA_KEY_VPN_CONFIG = "extra_vpn_config";
    public static final String EXTRA_KEY_SAVE_DEVICE_INFO_RESULT = "extra_save_device_info_result";
    public static final String EXTRA_KEY_FRIEND_OS = "extra_friend_os";
    public static final String EXTRA_KEY_RECEIVED_GROUP_CONTENT = "extra_received_group_content";
    public static final String EXTRA_KEY_RECEIVED_GROUP_NUMBER = "extra_received_group_number";
    public static final String EXTRA_KEY_RECEIVED_GROUP_ID = "extra_received_group_id";
    public static final String EXTRA_KEY_RECEIVED_FRIEND_CONTENT = "extra_received_friend_content";
    public static final String EXTRA_KEY_RECEIVED_FRIEND_NAME = "extra_received_friend_name";
    public static final String EXTRA_KEY_RECEIVED_PEER_NUMBER = "extra_received_peer_number";

    public static final String EXTRA_KEY_SELECTED_POSITION  = "extra_selected_position";
    /**
     * Remote camera modes are numbered 1 to 4. RC_MODE below starts at 0, which matches none of
     * them. The IOEX_RCCMD_*_MODE words carry the same mode names as text, but no mapping between
     * the two sets lives here.
     */
    public static final int EXTRA_KEY_RC_NEW_MODE = 4;
    public static final int EXTRA_KEY_RC_IMAGE_AUDIO_MODE = 3;
    public static final int EXTRA_KEY_RC_IMAGE_MODE = 2;
    public static final int EXTRA_KEY_RC_VLC_MODE = 1;

    /**
     * Despite its extra_ prefix text, this string is a value that identifies a task, while
     * EXTRA_KEY_TASK_MSG below is a key.
     */
    public static final String EXTRA_VALUE_MSG_CARRIER_HELPER_TASK = "extra_get_offline_msg";
    public static final String EXTRA_KEY_TASK_MSG = "extra_task_msg";


    /**
     * Fields joined with this splitter must not contain it. For example, IOEX_PCCMD_CREATE_FOLDER
     * joined with a path splits back into two parts, but a path that contains the splitter would
     * split into three.
     */
    public static final String IOEX_PCCMD_SPLITTER = "1@eX";
    /**
     * Each command word's text equals its constant name, and the peer has to send the identical
     * text for it to be recognised.
     */
    public static final String IOEX_PCCMD_ASK_FILE_TREE = "IOEX_PCCMD_ASK_FILE_TREE";
    public static final String IOEX_PCCMD_GET_BOX_INFO = "IOEX_PCCMD_GET_BOX_INFO";
    public static final String IOEX_PCCMD_GET_BOX_INFO_RESULT = "IOEX_PCCMD_GET_BOX_INFO_RESULT";
    /**
     * Although it sits among the command words, this is a file name and not a command.
     */
    public static final String IOEX_PC_FILE_TREE = "IoexFileTree.json";
    public static final String IOEX_PCCMD_CREATE_FOLDER = "IOEX_PCCMD_CREATE_FOLDER";
    public static final String IOEX_PCCMD_DELETE_FILE_FOLDER = "IOEX_PCCMD_DELETE_FILE_FOLDER";
    public static final String IOEX_PCCMD_RENAME_FILE_FOLDER = "IOEX_PCCMD_RENAME_FILE_FOLDER";
    public static final String IOEX_PCCMD_DOWNLOAD_FILE = "IOEX_PCCMD_DOWNLOAD_FILE";
    public static final String IOEX_PCCMD_UPLOAD_FILE = "IOEX_PCCMD_UPLOAD_FILE";
    public static final String IOEX_PCCMD_UPLOAD_FILE_ACCEPTED = "IOEX_PCCMD_UPLOAD_FILE_ACCEPTED";

    public static final String IOEX_PCCMD_SET_BOX_INFO = "IOEX_PCCMD_SET_BOX_INFO";
    /**
     * SET_BOX_SUCCESS and SET_BOX_FAIL are the two reply words for IOEX_PCCMD_SET_BOX_INFO.
     */
    public static final String IOEX_PCCMD_SET_BOX_SUCCESS = "IOEX_PCCMD_SET_BOX_SUCCESS";

    public static final String IOEX_PCCMD_SET_BOX_FAIL = "IOEX_PCCMD_SET_BOX_FAIL";

    /**
     * Remote camera command words are exact strings, and both peers must spell them identically,
     * including the request, accept, reject, hangup and cancel words.
     */
    public static final String IOEX_RCCMD_ACCEPTE_CAMERA = "IOEX_RCCMD_ACCEPTE_CAMERA";
    public static final String IOEX_RCCMD_REJECT_CAMERA = "IOEX_RCCMD_REJECT_CAMERA";
    public static final String IOEX_RCCMD_HANGUP = "IOEX_RCCMD_HANGUP";
    public static final String IOEX_RCCMD_REQUEST_CAMERA = "IOEX_RCCMD_REQUEST_CAMERA";
    public static final String IOEX_RCCMD_SOURCE_CANCEL_CAMERA = "IOEX_RCCMD_SOURCE_CANCEL_CAMERA";
    public static final String IOEX_RCCMD_SINK_CANCEL_CAMERA = "IOEX_RCCMD_SINK_CANCEL_CAMERA";
    public static final String IOEX_RCCMD_SOURCE_NOT_SUPPORTED = "IOEX_RCCMD_SOURCE_NOT_SUPPORTED";
    public static final String IOEX_RCCMD_FACING_SWITCH_REQUEST = "IOEX_RCCMD_FACING_SWITCH_REQUEST";
    public static final String IOEX_RCCMD_FACING_SWITCH_ACCEPT = "IOEX_RCCMD_FACING_SWITCH_ACCEPT";
    public static final String IOEX_RCCMD_SWITCH_VIDEO_REQUEST = "IOEX_RCCMD_SWITCH_VIDEO_REQUEST";
    public static final String IOEX_RCCMD_SWITCH_VIDEO_ACCEPT = "IOEX_RCCMD_SWITCH_VIDEO_ACCEPT";

    /**
     * The mode command words share their names with the numeric EXTRA_KEY_RC_*_MODE values. For
     * example, IMAGE_AUDIO corresponds by name to 3, but nothing in this class converts between
     * them.
     */
    public static final String IOEX_RCCMD_NEW_MODE = "IOEX_RCCMD_NEW_MODE";
    public static final String IOEX_RCCMD_VLC_MODE = "IOEX_RCCMD_VLC_MODE";
    public static final String IOEX_RCCMD_IMAGE_MODE = "IOEX_RCCMD_IMAGE_MODE";
    public static final String IOEX_RCCMD_IMAGE_AUDIO_MODE = "IOEX_RCCMD_IMAGE_AUDIO_MODE";
    public static final String IOEX_RCCMD_ACCEPT_NEW_MODE = "IOEX_RCCMD_ACCEPT_NEW_MODE";
    public static final String IOEX_RCCMD_NOT_SUPPORT_THIS_MODE = "IOEX_RCCMD_NOT_SUPPORT_THIS_MODE";
    /**
     * These resolution words are command text. They are separate from HIGH_RESOLUTION and
     * STANDARD_RESOLUTION below, which hold lower-case setting values.
     */
    public static final String IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION = "IOEX_RCCMD_ACCEPT_STANDARD_RESOLUTION";
    public static final String IOEX_RCCMD_STANDARD_RESOLUTION = "IOEX_RCCMD_STANDARD_RESOLUTION";
    public static final String IOEX_RCCMD_ACCEPT_HIGH_RESOLUTION = "IOEX_RCCMD_ACCEPT_HIGH_RESOLUTION";
    public static final String IOEX_RCCMD_HIGH_RESOLUTION = "IOEX_RCCMD_HIGH_RESOLUTION";

    /**
     * Device types are the strings "1", "2" and "3". JSON_KEY_DEVICE_TYPE further down names the
     * related field.
     */
    public static final String DEVICE_TYPE_CLIENT = "1";
    public static final String DEVICE_TYPE_DEVICE = "2";
    public static final String DEVICE_TYPE_VPN_DEVICE = "3";

    /**
     * OS names are lower-case. A case-sensitive equals check fails on any other casing, such as
     * "Android".
     */
    public static final String DEVICE_OS_ANDROID = "android";
    public static final String DEVICE_OS_IOS = "ios";

    public static final String TOKEN_HASH_KEY = "<token-hash-key>";

    public static final String TUNNEL_PASSWORD = "<tunnel-password>";

    /**
     * Both directory constants begin with a slash. Appending a child that also begins with a
     * slash, for example "/X-Cloud" + "/a", gives "/X-Cloud/a" as a plain string join.
     */
    public static final String ROOT_DIR = "/X-Cloud";
    public static final String DEFAULT_TEMP_DIR = "/";
    public static final String DEFAULT_RECEIVED_DIR = "/X-Cloud_Download";
    public static final String EXPORT_WALLET_FILE_NAME = "MyWallet.json";
    /**
     * A comma is the separator for header fields. A file name such as "a,b.txt" would split into
     * two fields wherever this header is split.
     */
    public static final String TRANSFER_FILE_HEADER_SPLITER = ",";
    public static final String FCM_DATA_TITLE = "title";
    public static final String FCM_DATA_BODY = "body";
    public static final String FCM_DATA_MESSAGE = "message";
    public static final String JSON_KEY_DEVICE_TYPE = "iType";
    public static final String DEFAULT_RECORDTIME = "9999_";
    /**
     * This holds only an extension with its leading dot. It is appended to a base name, so no
     * extra dot is needed.
     */
    public static final String MEDIA_RECORD_FILE_NAME = ".aac";
    public static final String ES_FILE_MANAGER_PACKAGE_NAME = "com.estrongs.android.pop";
    public static final String FUBON = "com.fubon.mbank";
    public static final String SURFING_PASSWORD = "<surfing-password>";
    public static final String SURFING_DEVICE_HELLO = "xsurfing_device_hello";

    // Permission
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 999;
    /**
     * Android returns the request code to the result callback, and these distinct values, 999,
     * 1001 and 1002, let that callback tell the requests apart.
     */
    public static final int PERMISSION_ALL = 1001;
    public static final int PERMISSION_CAMERA = 1002;

    // Request or Result Code
    public static final int REQUEST_CODE_QR_SCANNER = 50;
    /**
     * The activity request codes 50, 51, 501 and 9000 differ from each other and from the
     * permission codes above.
     */
    public static final int REQUEST_CODE_FILE_PICKER = 51;
    public static final int REQUEST_CODE_CARRIER_HELPER_TASK = 501;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * This is a boxed Boolean. Reading it into a primitive boolean unboxes it, which throws
     * NullPointerException if any caller has assigned null.
     */
    public static Boolean isSendFileSide = false;
    /**
     * -1 serves as the no-position value, since list positions start at 0.
     */
    public static int sendFilePosition = -1;
    /**
     * RC_MODE starts at 0, outside the 1 to 4 range of the EXTRA_KEY_RC_*_MODE values.
     */
    public static int RC_MODE = 0;
    public static boolean isWaitingCameraRequest = false;
    /**
     * This is a plain HashMap shared by every caller for the life of the process. Entries stay
     * until something removes them, and access from more than one thread needs outside
     * coordination.
     */
    public static HashMap<String, Integer> SendingFileMap = new HashMap<>();
    /**
     * The starting text is equal to STANDARD_RESOLUTION but is a separate literal. Compare it with
     * equals.
     */
    public static String video_resolution = "standard_resolution";
    /**
     * The tunnel ID is kept as a string starting at "0", and TUNNEL_ESTABLISHED starts false. The
     * two are separate fields that callers update on their own.
     */
    public static String TUNNEL_ID = "0";
    public static boolean TUNNEL_ESTABLISHED = false;
    public static boolean VPN_CONNECTED = false;
    /**
     * Each entry maps strings to Object values, so readers have to cast what they take out. The
     * list is shared and grows until cleared.
     */
    public static ArrayList<Map<String, Object>> SurfingAppList = new ArrayList<>();

    /**
     * Like the other splitters, this one must not appear inside the values it joins, or splitting
     * gives extra parts.
     */
    public static final String SP_SPLITTER = "I0eX";
    public static final String VIDEO_RESOLUTION_SETTING = "video_resolution_setting";
    public static final String HIGH_RESOLUTION = "high_resolution";
    public static final String STANDARD_RESOLUTION = "standard_resolution";
    /**
     * The decibel bounds span 120 − 40 = 80. If a level is scaled between them, 80 dB sits at (80
     * − 40) / 80 = 0.5.
     */
    public static final int DECIBEL_MIN = 40;
    public static final int DECIBEL_MAX = 120;
    /**
     * The power modes are the ints 0 and 5, with no named values in between.
     */
    public static final int XSURFING_HIGH_POWER_MODE = 0;
    public static final int XSURFING_LOW_POWER_MODE = 5;
    /**
     * The unit of this period is not stated in code.
     */
    public static final int PERIOD_UPDATE_FILE_PROGRESS = 600;
    /**
     * This equals five UPDATE_TASK_INTERVAL periods, since 5 × 60000 = 300000.
     */
    public static final int USAGE_CHECK_DURATION = 300000; // 5 minutes
    public static final int UPDATE_TASK_INTERVAL = 60000; // 1 minute

    /**
     * For these backend responses "1" means success. The push-server values below use "0" for
     * success, so checking one server's reply against the other's constant reverses the meaning.
     */
    public static final String RESPONSE_VALUE_STATUS_SUCCESS = "1";
    public static final String RESPONSE_VALUE_STATUS_FAIL = "0";
    public static final String RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS = "0";
    /**
     * 1001 and 1002 are success variants that also report a block in one direction or the other.
     * 110 reports that the target lacks push support.
     */
    public static final String RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS_BLOCK_TARGET = "1001";
    public static final String RESPONSE_VALUE_PUSH_SERVER_STATUS_SUCCESS_BLOCK_BY_TARGET = "1002";
    public static final String RESPONSE_VALUE_TARGET_NOT_SUPPORT_FCM = "110";

    /**
     * The unread marker is the string "0".
     */
    public static final String OFFLINE_MSG_NOT_READ = "0";
    /**
     * Result codes run from 0 for success through 4, with each failure cause getting its own int.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_NO_INTERNET = 2;
    public static final int RESULT_DEVICE_OFFLINE = 3;
    public static final int RESULT_CARRIER_NOT_READY = 4;
    /**
     * The chosen flags are "1" and "0", paired with JSON_KEY_IS_CHOSEN_APP.
     */
    public static final String IS_CHOSEN = "1";
    public static final String NOT_CHOSEN = "0";
    /**
     * These are fixed package identifiers. They match an installed app only when its package name
     * equals the text exactly.
     */
    public static final String CHROME = "com.android.chrome";
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String TWITTER = "com.twitter.android";
    public static final String INSTAGRAM = "com.instagram.android";
    public static final String TELEGRAM = "org.telegram.messenger";
    public static final String YOUTUBE = "com.google.android.youtube";
    /**
     * The QR tags are four-character prefixes that tell a friend code from a device code or a
     * surfing code.
     */
    public static final String QR_TAG_FRI = "ifri";
    public static final String QR_TAG_DEV = "idev";
    public static final String QR_TAG_SURFING = "isur";
    /**
     * If this splitter is passed to String.split, which reads its argument as a regular
     * expression, the dollar sign has to be quoted.
     */
    public static final String QR_SPLITTER = "$@";

    /**
     * Every TAG_ value is distinct, so a lookup by tag finds at most one entry.
     */
    public static final String TAG_FRIEND_CHAT = "tag_friend_chat";
    public static final String TAG_FRIEND_CHAT_VIDEO = "tag_friend_chat_video";
    public static final String TAG_GROUP_CHAT = "tag_group_chat";
    public static final String TAG_FORUM = "tag_forum";
    public static final String TAG_FRIEND_SETTING_HOME = "tag_friend_setting_home";
    public static final String TAG_HOME = "tag_home";
    public static final String TAG_SELF_INFO = "tag_self_info";
    public static final String TAG_FORGET_PASSWORD_VERIFY = "tag_forget_password_verify";
    public static final String TAG_FORGET_PASSWORD_RESET = "tag_forget_password_reset";
    public static final String TAG_DEVICE_EDIT = "tag_device_edit";
    public static final String TAG_DEVICE_INVITATION = "tag_device_invitation";
    public static final String TAG_DEVICE_SETTING_HOME = "tag_device_setting_home";
    public static final String TAG_DEVICE_SETTING = "tag_device_setting";
    public static final String TAG_FRIEND_INVITATION = "tag_friend_invitation";
    public static final String TAG_PC_HOME = "tag_pc_home";
    public static final String TAG_PC = "tag_pc";
    public static final String TAG_APP_SETTINGS_HOME = "tag_app_settings_home";
    public static final String TAG_APP_INFO_HOME = "tag_app_info_home";
    public static final String TAG_X_SURFING = "tag_x_surfing";
    public static final String TAG_X_SEARCHING = "tag_x_searching";
    public static final String TAG_WALLET_HOME = "tag_wallet_home";
    public static final String TAG_APP_REWARD_HOME = "tag_app_reward_home";
    public static final String TAG_WALLET = "tag_wallet";
    public static final String TAG_ACCOUNT_SETTING_HOME = "tag_account_setting_home";
    public static final String TAG_BUSINESS_PLATFORM = "tag_business_platform";

    /**
     * URL_SERVER ends with a slash, while URL_BUSINESS_PLATFORM is the same host without one.
     * Paths have to be joined with that difference in mind.
     */
    public static final String URL_SERVER = "https://www.portal-service.example/";
    public static final String URL_LOGIN = "https://www.portal-service.example/doLoginApp";
    public static final String URL_REGISTER = "https://www.portal-service.example/doRegisterApp";
    public static final String URL_FORUM = "https://www.portal-service.example/forum";
    public static final String URL_SEND_VERIFICATION = "https://www.portal-service.example/doSendVerificationApp";
    public static final String URL_RESET_PASSWORD = "https://www.portal-service.example/doResetPasswordApp";
    public static final String URL_WALLET_HOME = "https://www.portal-service.example/wallet/precursor";
    public static final String URL_WALLET_MNEMONIC = "https://www.portal-service.example/wallet_m/index/mainnet";
    public static final String URL_WALLET_KEYSTORE = "https://www.portal-service.example/wallet_k/index/mainnet";
    public static final String URL_BUSINESS_PLATFORM = "https://www.portal-service.example";
    public static final String URL_FCM_APP_SERVER = "http://push.staging-service.example/";
    /**
     * URL_FCM_APP_SERVER ends with "/", so each path here starts without one, giving the base
     * followed by api/xtalk/doFCMRemind. The join is still a compile-time constant.
     */
    public static final String URL_FCM_NOTIFY = URL_FCM_APP_SERVER + "api/xtalk/doFCMRemind";
    public static final String URL_FCM_ADD_FRIEND = URL_FCM_APP_SERVER + "api/xtalk/doFadd";
    public static final String URL_FCM_REMOVE_FRIEND = URL_FCM_APP_SERVER + "api/xtalk/doFremove";
    public static final String URL_FCM_REGISTER = URL_FCM_APP_SERVER + "api/xtalk/doFCMRegister";
    public static final String URL_FCM_ACCEPT_FRIEND = URL_FCM_APP_SERVER + "api/xtalk/doFaccept";
    public static final String URL_TERMS_OF_SERVICE = "https://www.portal-service.example/terms";
    public static final String URL_PRIVACY_POLICY = "https://www.portal-service.example/privacy";

    /**
     * Preference keys are exact strings. KEY_USER_INFO and KEY_TOKEN have the same text as
     * JSON_KEY_USER_INFO and JSON_KEY_TOKEN, though each pair serves a different purpose.
     */
    public static final String KEY_AGREE_TERMS = "agreeterms";
    public static final String KEY_REMEMBER_ME = "rememberme";
    public static final String KEY_FIRST_USE = "firstuse";
    public static final String KEY_VERIFY_EMAIL = "verifyemail";
    public static final String KEY_SHOW_WARNING = "show_warning";
    public static final String KEY_SHOW_XCLOUD_WARNING = "show_xcloud_warning";
    public static final String KEY_USER_INFO = "userinfo";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER_NAME = "username";
    public static final String KEY_FCM_TOKEN = "fcm_token";
    public static final String KEY_USER_CODE = "usercode";
    public static final String KEY_USER_ID = "userid";
    // file transfer
    public static final String KEY_LOCAL_PATH = "localpath";
    /**
     * The file transfer keys are distinct lower-case strings.
     */
    public static final String KEY_REMOTE_PATH = "remotepath";
    public static final String KEY_FILE_NAME = "filename";
    public static final String KEY_FILE_ID = "fileid";
    public static final String KEY_FILE_SIZE = "filesize";
    public static final String KEY_FILE_ID_TASK_LIST = "fileidtasklist";
    public static final String KEY_FILE_PATH_TASK_LIST = "filetasklist";
    public static final String KEY_FILE_POSITION = "position";
    // device info
    public static final String KEY_ACCOUNT = "account";
    /**
     * The device info keys follow the same lower-case style as the keys above.
     */
    public static final String KEY_PASSWORD = "sn";
    public static final String KEY_DEVICE_INFO = "deviceinfo";
    public static final String KEY_XCLOUD_HOST_ID = "hostid";
    public static final String KEY_XSURFING_HOST_ID = "xsurfinghostid";
    public static final String KEY_HOST_LABEL = "hostlabel";
    public static final String KEY_HOST_NAME = "hostname";
    public static final String KEY_HOST_ADDRESS = "hostaddress";
    public static final String KEY_DEVICE_LIST = "device_list";
    public static final String KEY_CARRIER_ID = "carrierid";
    public static final String KEY_FRIEND_INFO = "friendinfo";
    public static final String KEY_FRIEND_LIST = "friend_list";
    public static final String KEY_XSURFING_INFO = "xsurfing_info";
    public static final String KEY_SURFING_LIST = "surfing_list";
    public static final String KEY_NOTIFICATION_ID = "notification";
    public static final String KEY_QR_SCANNED_ADDRESS = "qr_address";
    public static final String KEY_GROUP_LIST = "group_list";
    public static final String KEY_GROUP_INFO = "group_info";
    public static final String KEY_XSURFING_ENABLED = "xsurfing_enabled";
    /**
     * The add targets are 1 to 3. KEY_ADD below starts at 0, which matches none of them.
     */
    public static final int KEY_ADD_DEVICE = 1;
    public static final int KEY_ADD_FRIEND = 2;
    public static final int KEY_ADD_SURFING = 3;

    // user profile
    public static final String JSON_KEY_USER_INFO = "userinfo";
    /**
     * The profile field names are lower-case and snake-case, unlike the backend keys above, and
     * must match the profile JSON exactly.
     */
    public static final String JSON_KEY_USER_IOEX_WALLET_ADDRESS = "IOEX";
    public static final String JSON_KEY_USER_GAS_CONTRIBUTION_ACCOUNT = "GAS";
    public static final String JSON_KEY_USER_ACCOUNT = "account";
    public static final String JSON_KEY_USER_CODE = "user_code";
    public static final String JSON_KEY_USER_PHONE = "contact";
    public static final String JSON_KEY_USER_ADDRESS = "address";
    public static final String JSON_KEY_USER_COUNTRY = "country";
    public static final String JSON_KEY_USER_PHONE_COUNTRY_CODE = "country_code";
    public static final String JSON_KEY_USER_EMAIL = "user_email";
    public static final String JSON_KEY_USER_ID = "user_id";
    public static final String JSON_KEY_USER_NAME = "user_name";

    // xcloud & device json key
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_TOKEN = "token";

    /**
     * JSON_KEY_XTALK_ADDRESS "vaddress" and JSON_KEY_IS_ADDRESS "vAddress" differ only in case.
     * JSON keys are case-sensitive, so they name two different fields.
     */
    public static final String JSON_KEY_XTALK_ADDRESS = "vaddress";
    public static final String JSON_KEY_XTALK_MY_ADDRESS = "vaddress_my";
    public static final String JSON_KEY_XTALK_MY_ID = "vID_my";
    public static final String JSON_KEY_XTALK_MY_NAME = "vnickname_my";
    public static final String JSON_KEY_XTALK_ID = "vID";
    public static final String JSON_KEY_XTALK_FRIEND_ID = "vID_f";
    public static final String JSON_KEY_XTALK_FRIEND_ADDRESS = "vaddress_f";
    public static final String JSON_KEY_XTALK_OS = "iOS_ver";
    public static final String JSON_KEY_XTALK_FCM_TOKEN = "vFCMToken";
    public static final String JSON_KEY_SERIAL_NUMBER = "vSN";
    public static final String JSON_KEY_IS_TELECOM = "vProvider";
    public static final String JSON_KEY_IS_ADDRESS = "vAddress";
    public static final String JSON_KEY_IP = "vIP";

    /**
     * This list is shared across the process, and entries stay until a caller removes them.
     */
    public static ArrayList<String> newMessageList = new ArrayList<>();

    /**
     * In each invitation map, putting a value under a key that already exists replaces the earlier
     * invitation. These maps are plain HashMaps shared by all callers.
     */
    public static HashMap<String, UserInfo> friendInvitationMap = new HashMap<>();
    public static HashMap<String, UserInfo> deviceInvitationMap = new HashMap<>();
    public static HashMap<String, Groups> groupInvitationMap = new HashMap<>();

    /**
     * Like SendingFileMap, this map is a shared HashMap whose entries stay until removed.
     */
    public static HashMap<String, Integer> sendFilePositionMap = new HashMap<>();

    /**
     * KEY_ADD is mutable and starts at 0, outside the KEY_ADD_DEVICE to KEY_ADD_SURFING values of
     * 1 to 3.
     */
    public static int KEY_ADD = 0;
    /**
     * 1024 × 1024 × 100 = 104,857,600, which fits in an int. Compared with a long size, it is
     * widened to long, so a size of 104,857,601 exceeds it.
     */
    public static final int FILE_LIMIT = 1024 * 1024 * 100; //100MB
}
