/*
 * Wraps a pjsua2 call so that its state and media events reach the app's listeners, and every
 * instance joins the shared BackgroundService.calls list as soon as it is built. On each
 * call-state change, onCallState reads CallInfo and packs the id, state, URIs, call-id string,
 * role and last status code into a CallInfo2. It then hands that object to every SipEngine
 * listener's onMessage. On a media change, onCallMediaState reports each audio stream's status as
 * a Call2 through onCall. For audio that is active or held by the remote side, it then sets
 * earpiece routing on the audio devices and connects the sound device to the call's audio in both
 * directions.
 */
package com.galrara.app;

import org.pjsip.pjsua2.AudioDevInfo;
import org.pjsip.pjsua2.AudioDevInfoVector;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.pjmedia_aud_dev_cap;
import org.pjsip.pjsua2.pjmedia_aud_dev_route;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsua_call_media_status;

class ActiveCall extends Call
{
    ActiveCall(SipAccount acc, int callId)
    {
        super(acc, callId);
        BackgroundService.calls.add(this);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            // If pjsua2 cannot supply call info, the event is dropped and no listener hears of it.
            return;
        }

        // Stays -1 when getLastStatusCode throws IllegalArgumentException, as SWIG enum lookups do
        // for a native value with no matching constant.
        int statusCode = -1;

        try {
            statusCode = ci.getLastStatusCode().swigValue();
        } catch(IllegalArgumentException e) {
            // do nothing!
        }

        // The boolean argument is true when the local role is UAS, meaning this side received the
        // INVITE.
        CallInfo2 c2 = new CallInfo2(getId(), ci.getState().swigValue(), ci.getLocalUri(), ci.getRemoteUri(),
                ci.getCallIdString(), ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS, statusCode);
        // Releases the native CallInfo after every field used above has been read; ci must not be
        // touched after this.
        ci.delete();

        for (SipEventListener el : SipEngine.listeners) {
            el.onMessage(c2);
        }
    }

    /**
     * Any status not named here, including PJSUA_CALL_MEDIA_REMOTE_HOLD, falls through to
     * REMOTE_HOLD.
     */
    private static Call2.CallState toMediaStatus(pjsua_call_media_status status) {

        if (status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
            return Call2.CallState.ACTIVE;
        }
        else if (status == pjsua_call_media_status.PJSUA_CALL_MEDIA_ERROR) {
            return Call2.CallState.ERROR;
        }
        else if (status == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE) {
                return Call2.CallState.NONE;
            }
        else if (status == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
            return Call2.CallState.LOCAL_HOLD;
        }
        else {
            return Call2.CallState.REMOTE_HOLD;
        }

    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm)
    {
        CallInfo ci;
        try {
            ci = getInfo();
        } catch (Exception e) {
            return;
        }

        CallMediaInfoVector cmiv = ci.getMedia();

        // Index i is also passed to getMedia(i) below, so the media info and the audio media
        // object refer to the same stream.
        for (int i=0; i < cmiv.size(); i++) {

            CallMediaInfo cmi;
            cmi = cmiv.get(i);

            // Notify Java of audio media state
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) {
                // Every audio stream is reported, whatever its status, before the connect step
                // below decides anything.
                Call2 c2 = new Call2(Call2.MediaType.AUDIO, toMediaStatus(cmi.getStatus()));

                for (SipEventListener el : SipEngine.listeners) {
                    el.onCall(c2);
                }
            }

            // Audio is wired to the sound device only while the stream is active or on remote
            // hold; on local hold, error or none, nothing is connected.
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                    (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD))
            {
                AudioMedia am = AudioMedia.typecastFromMedia(getMedia(i));

                 AudioDevInfoVector devices;

                try {
                    // On each enumerated device's info, sets the earpiece route and adds the input
                    // and output route capability bits, then repeats the same on a fresh
                    // enumeration.
                    devices = SipEngine.endpoint.audDevManager().enumDev();

                    for (int y = 0; y < devices.size(); y++) {
                        AudioDevInfo device = devices.get(y);
                        device.setRoutes(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE.swigValue());
                        device.setCaps(device.getCaps() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_OUTPUT_ROUTE.swigValue() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_INPUT_ROUTE.swigValue());

                    }

                    devices = SipEngine.endpoint.audDevManager().enumDev();
                    for (int y = 0; y < devices.size(); y++) {
                        AudioDevInfo device = devices.get(y);
                        device.setRoutes(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE.swigValue());
                        device.setCaps(device.getCaps() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_OUTPUT_ROUTE.swigValue() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_INPUT_ROUTE.swigValue());

                    }
                    // Applies the same capability bits and earpiece route to the info of the
                    // current playback device, then to that of the capture device.
                    AudioDevInfo dev = SipEngine.endpoint.audDevManager().getDevInfo(SipEngine.endpoint.audDevManager().getPlaybackDev());
                    dev.setCaps(dev.getCaps() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_OUTPUT_ROUTE.swigValue() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_INPUT_ROUTE.swigValue());

                    dev.setRoutes(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE.swigValue());



                    dev = SipEngine.endpoint.audDevManager().getDevInfo(SipEngine.endpoint.audDevManager().getCaptureDev());
                    dev.setCaps(dev.getCaps() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_OUTPUT_ROUTE.swigValue() | pjmedia_aud_dev_cap.PJMEDIA_AUD_DEV_CAP_INPUT_ROUTE.swigValue());
                    dev.setRoutes(pjmedia_aud_dev_route.PJMEDIA_AUD_DEV_ROUTE_EARPIECE.swigValue());

                } catch (Exception e) {
                    // A routing failure is only printed; the audio connection below is still
                    // attempted.
                    e.printStackTrace();
                }
                // Connect the call audio media to sound device
                try {
                    // Capture device to call audio, then call audio to playback device, giving
                    // sound in both directions; a failure in either step is silently ignored.
                    SipEngine.endpoint.audDevManager().getCaptureDevMedia().startTransmit(am);
                    am.startTransmit(SipEngine.endpoint.audDevManager().getPlaybackDevMedia());
                }
                catch (Exception ee) {}
            }
        }
    }
}
