// Stand-in for the Tencent live player's listener (com.tencent.rtmp.ITXLivePlayListener): outside code, not to be
// had here. Receives the TXLiveConstants.PLAY_EVT_* / TXLivePlayer.PLAY_ERR_* events with their parameters.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    /**
     * No onNetStatus(Bundle) here, unlike the live player's.
     */
    void onPlayEvent(int event, Bundle param);
}
