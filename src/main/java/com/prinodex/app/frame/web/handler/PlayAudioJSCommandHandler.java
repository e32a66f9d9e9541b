/*
 * Opens PlayAudioActivity to play the audio at the request's url.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;

import com.prinodex.app.frame.audio.PlayAudioActivity;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

public class PlayAudioJSCommandHandler extends JSCommandHandler {

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        PlayAudioActivity.startActivity(activity, request.getUrl());
    }
}
