package com.quarolio.client.xtalk;

import android.media.AudioTrack;

import com.quarolio.client.fragment.BaseFragment;

// The one-to-one video call.
public class FriendTwoVideoFragment extends BaseFragment {

    // 1: the friend films with its front camera (mirrored), 2: with its back camera
    public static int FRIEND_FACING_MODE = 1;
    // Where CarrierMgr draws the friend's frames and plays its sound while the call is shown
    public static YuvTextureView mRemoteTextureView;
    public static AudioTrack mAudioTrack;
}
