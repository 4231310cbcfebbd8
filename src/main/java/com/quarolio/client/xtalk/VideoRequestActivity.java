package com.quarolio.client.xtalk;

import com.quarolio.client.activity.BaseActivity;

// Asks whether to let a friend watch this phone's camera (started with extra_friend_id, extra_friend_name).
public class VideoRequestActivity extends BaseActivity {
}
