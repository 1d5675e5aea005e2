/*
 * Runs the screen for one SIP call, incoming or outgoing, and drives it from ringing or ad
 * playback through the end-of-call ad to exit. startCall packs the direction, contact name, number
 * and a background flag into the intent. onCreate reads them, sets up audio, rings for an incoming
 * call or requests a video ad for an outgoing one, and publishes its handler as callHandler so
 * call-state and media-state messages reach handleMessage. An outgoing call is placed from the ad
 * callbacks once the configured ad count or delay allows, optionally skipping repeated ads.
 * endCall runs once: it logs the call, counts missed calls, and 1.5 s later shows a companion or
 * interstitial ad; exitCall then cancels ads, may ask the main screen for share or feedback
 * prompts, and finishes. The live call and its info are shared through BackgroundService's static
 * fields currentCall, calls and currentCallInfo.
 */
package com.galrara.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.text.util.StringUtils;
import com.galrara.ad.AdListener;
import com.galrara.ad.AdLoadListener;
import com.galrara.ad.AdCache;
import com.galrara.ad.AdPlayer;
import com.galrara.ad.AdResource;
import com.galrara.ad.AdView;
import com.galrara.ad.PlaybackListener;
import com.galrara.ad.VastAd;
import com.galrara.ad.VastLoader;
import com.galrara.analytics.TrackerManager;
import com.galrara.database.DatabaseHelper;
import com.galrara.utils.Contact;
import com.galrara.utils.ContactPhotoLoader;
import com.galrara.utils.PhoneNumber;
import com.galrara.utils.Shared;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Implements Handler.Callback for its own handler, AdLoadListener for VAST load results from
 * requestAd, and PlaybackListener for events from the AdPlayer it creates.
 */
public class CallActivity
    extends Activity
    implements Handler.Callback,
               AdLoadListener,
               PlaybackListener {


  private static final String TAG = CallActivity.class.getName();

  /**
   * Filled once in the static block with four SIP final status codes; updateCallState matches a
   * remote end's last status code against it, and any other code falls back to defaultEndStatus.
   */
  private static final HashMap<pjsip_status_code, String> statusMessages;

  /**
   * Read when the class loads, so App's context must already exist before this class is first
   * touched.
   */
  private static final String defaultEndStatus = App.getAppContext().getResources().
                                        getString(R.string.call_end_status_default);

  /**
   * Created with this activity as its Callback, so every message it receives goes to
   * handleMessage; it also carries the delayed end-of-call ad step.
   */
  private final Handler handler = new Handler(this);

  private RingingMode ringingMode = RingingMode.RINGING_MODE_NONE;
  private TextView peerTextView = null;
  private TextView callStateTextView = null;
  private ImageView peerPictureView = null;

  private ImageButton hangupButton = null;
  private ImageButton acceptButton = null;
  private CoordinatorLayout rootLayout = null;

  private Chronometer durationChronometer = null;

  private String contactName = null;
  private String phoneNumber = null;

  private boolean incoming = false;

  /**
   * startTime is wall-clock milliseconds written to the call log; callDuration is set from the
   * chronometer only for a connected call and stays 0 otherwise.
   */
  private long startTime=0, callDuration=0;

  private boolean connected = false;
  private boolean timerStarted = false;

  private PowerManager powerManager=null;
  private PowerManager.WakeLock wakeLock = null;

  private boolean speakerOn = false;

  private ImageButton speakerButton = null;

  /**
   * Created lazily by startRinging and reused across start and stop; it stays null when the device
   * ringer is silent.
   */
  private Flaggable ringer = null;
  private boolean ringing = false;

  /**
   * Set by hangupCall before endCall runs, so endCall skips the end vibration and the missed-call
   * count, and updateCallState shows the default end text instead of a remote status message.
   */
  private boolean localHangup = false;

  /**
   * Holds -1 until saveAudioState runs in configureAudio; restoreAudioState writes the saved mode
   * and speaker state back in onDestroy.
   */
  int previousAudioMode = -1;  // Initialize invalid
  private boolean previousSpeakerphoneOn = false;

  // Response to launching this activity from the background
  private boolean fromBackground = false  ;
  /**
   * finishing makes endCall's body run once, although hangupCall, a disconnected state and
   * onDestroy can each call it; ended is set only when that body completes.
   */
  private boolean finishing = false;  // Prevent duplicate
  private boolean ended = false;    // Call is ended

  /**
   * adLoaded becomes true on the first onAdLoaded and is never cleared; adCompleted is set by
   * onComplete or when the interstitial replaces companions, and cleared each time playback
   * starts.
   */
  private boolean adLoaded = false;
  private boolean adCompleted = false;

  private AudioManager audioManager=null;

  private com.google.android.gms.ads.InterstitialAd interstitialAd = null;
  private Runnable delayedAdRunnable = null;
  private Runnable secondaryRunnable = null;
  private AdPlayer adController = null;
  private AdView adView = null;

  private VastLoader adLoadTask = null;


  private ParamsManager appConfig = null;
  /**
   * Set once the interstitial has been shown; onAdLoaded then returns early so no further VAST ad
   * is played.
   */
  private boolean adRequested = false;

  /**
   * Both are filled from the first call info that carries them and used in error reports and
   * feedback requests; before that they are null.
   */
  private String localAddress = null;
  private String callId = null;

  /**
   * adsPlayedCount counts started playbacks, not finished ones; adLoadCount counts loads since the
   * last new ad id was accepted; adsBeforeCall is the configured number of ads to play before
   * placing an outgoing call.
   */
  private int adsPlayedCount = 0;
  private int adLoadCount = 0;
  private int adsBeforeCall = 0;

  private VastAd currentAd = null;

  /**
   * callDelayMillis is the configured delay in milliseconds; delayScheduled lets
   * scheduleDelayedCall post the delayed call at most once.
   */
  private long callDelayMillis = 0;
  private boolean delayScheduled = false;

  /**
   * Seconds since the current companion was shown; raised on the timer thread and reset on the
   * main thread in startCompanionRotation.
   */
  private int companionCounter = 0;

  private static long initialVolume = 0;

  private TimerTask companionTimerTask = null;

  /**
   * Ids of ads already accepted on this screen; consulted only when ignoreDuplicateAds is on.
   */
  private ArrayList<String> shownAdIds = null;
  private boolean ignoreDuplicateAds = false;

  /**
   * delayedCallRunnable places the call when the configured delay ends; adReloadRetries caps how
   * many loads may return an already-shown ad before the call is placed without a new one.
   */
  private Runnable delayedCallRunnable = null;
  private int adReloadRetries = 0;

  /**
   * Public and static: holds the handler of the call screen created last, set in onCreate and set
   * to null in onDestroy; scheduleDelayedCall also posts the delayed call on it.
   */
  public static Handler callHandler = null;

  /**
   * For an incoming call the mode follows the device ringer mode; an outgoing call always uses
   * audio.
   */
  private enum RingingMode {
    RINGING_MODE_NONE,
    RINGING_MODE_VIBRATE,
    RINGING_MODE_AUDIO
  }


  /*The hashmap of messages to notify corresponding states during the call*/
  static {
    Resources resources = App.getAppContext().getResources();

    statusMessages = new HashMap<>();
    statusMessages.put(pjsip_status_code.PJSIP_SC_OK, resources.getString(R.string.call_end_status_ok));
    statusMessages.put(pjsip_status_code.PJSIP_SC_DECLINE, resources.getString(R.string.call_end_status_decline));
    statusMessages.put(pjsip_status_code.PJSIP_SC_BUSY_HERE, resources.getString(R.string.call_end_status_busy_here));
    statusMessages.put(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE,
        resources.getString(R.string.call_end_status_service_unavailable));
  }


  /**
   * An incoming call from number: an unknown number gets a contact with a null name, and the
   * number's index in that contact selects the line to use.
   */
  static void startIncomingCall(Context context, String number, boolean fromBackground) {
    Contact contact = DatabaseHelper.getInstance().getContactByNumber(number);
    if (contact == null) {
      contact = new Contact(null, number);
    }
    // An unknown number yields a contact whose number list holds it, so indexOf finds it; if the
    // number is missing from a found contact, indexOf gives -1 and startCall sends a null number,
    // which updateCallState later fills from the remote URI.
    startCall(context, true, contact, contact.getPhoneNumberStrings().indexOf(number), fromBackground);
  }

  /**
   * pIndex must be a valid index into the contact's numbers or negative; a negative index sends a
   * null number.
   */
  static void startCall(Context context, boolean incoming, Contact contact, int pIndex, boolean fromBackground) {
    Intent callIntent = new Intent(context, CallActivity.class);

    // Starting an activity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK;
    // otherwise CLEAR_TOP brings an existing call screen forward and closes the activities above
    // it.
    if (fromBackground) {
      callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    } else {
      callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    Bundle bundle = new Bundle();
    bundle.putBoolean("incoming", incoming);
    bundle.putString("contactName", contact.getDisplayName());

    if (pIndex >= 0) {
      PhoneNumber pn = contact.getPhoneNumbers().get(pIndex);
      bundle.putString("phoneNumber", pn.getNumber());
    } else {
      bundle.putString("phoneNumber", null);
    }

    bundle.putBoolean("isFromBackground", fromBackground);

    callIntent.putExtras(bundle);

    context.startActivity(callIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    Bundle bundle = intent.getExtras();

    // Without extras nothing is set up; onDestroy sees the null appConfig and returns early.
    if (bundle == null) {
      finish();
      return;
    }

    // Published before any state can arrive so the service's messages reach this screen.
    callHandler = handler;

    Log.d(TAG, "inside call activity onCreate");

    appConfig = new ParamsManager(getApplicationContext());

    incoming = bundle.getBoolean("incoming");

    fromBackground = bundle.getBoolean("isFromBackground", false);

    shownAdIds = new ArrayList<>();

    setContentView(R.layout.activity_call);

    peerTextView = (TextView) findViewById(R.id.textViewPeer);
    callStateTextView = (TextView) findViewById(R.id.textViewCallState);

    acceptButton = (ImageButton) findViewById(R.id.buttonAccept);
    acceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        acceptCall();
      }
    });

    hangupButton = (ImageButton) findViewById(R.id.buttonHangup);
    hangupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hangupCall();
      }
    });

    rootLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayoutCallActivity);

    setupAdView();

    setupSpeakerButton();

    durationChronometer = (Chronometer) findViewById(R.id.chronometerCallDuration);
    peerPictureView = (ImageView) findViewById(R.id.imageViewPeerPic);

    // The number is looked up again only to find the contact for the photo; the photo is loaded
    // asynchronously only when the found contact's id equals 1.
    String pNumber = bundle.getString("phoneNumber");
    Contact contact = DatabaseHelper.getInstance().getContactByNumber(pNumber);
    if (contact != null) {
      String lookupKey = contact.getLookupKey();

      if (contact.getId() == 1) {
        ContactPhotoLoader.LoadRequest request = new ContactPhotoLoader.LoadRequest(this, true, lookupKey, peerPictureView);
        new ContactPhotoLoader().execute(request);
      }
    }

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Must run after setupSpeakerButton, because setSpeakerphone updates the speaker button's
    // images.
    configureAudio();

    adsBeforeCall = appConfig.getParamAsInteger(R.string.number_of_ads_played_before_call);
    // Seconds are converted to milliseconds, so a configured 5 becomes 5000.
    callDelayMillis = appConfig.getParamAsInteger(R.string.delay_call_time_in_seconds) * 1000;

    adReloadRetries = appConfig.getParamAsInteger(R.string.reload_retries_per_ad);

    delayedCallRunnable = new Runnable() {
      @Override
      public void run() {
        placeCall();
      }
    };

    ignoreDuplicateAds = appConfig.getParamAsInteger(R.string.ignore_duplicated_ads) == 1;

    contactName = bundle.getString("contactName");
    phoneNumber = bundle.getString("phoneNumber");

    // The outgoing call is not placed here; onAdLoaded, delayedCallRunnable, onAdLoadFailed or
    // onError place it once the ad rules allow.
    if (!incoming) {
      // outgoing call
      requestAd();
    }

    // Incoming calls ring at once; an outgoing call rings later from the ad callbacks.
    if (incoming && !ringing) {
      startRinging();
    }

    if (!incoming) {
      speakerButton.setVisibility(View.VISIBLE);
    } else {
      // Show over the lock screen and keep the screen on
      setWindowFlags();

      callStateTextView.setText(getString(R.string.incoming_call));

      TrackerManager.sendEvent(this, getResources().getString(R.string.number_of_calls),
          getResources().getString(R.string.incoming_calls),
          getResources().getString(R.string.calls), 1);
    }

    if (incoming)
      placeCall();

    // The name wins over the number; if both are empty the label stays blank until updateCallState
    // fills the number from the remote URI.
    if (contactName != null && !contactName.isEmpty()) {
      peerTextView.setText(contactName);
    } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
      peerTextView.setText(PhoneNumber.formatInternational(phoneNumber, ""));
    }

    // Set only once so a repeated setup keeps the original start time for the call log.
    if (startTime == 0) {
      startTime = System.currentTimeMillis();
    }

    if (powerManager == null) {
      powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    }

    initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

    // Check if call is already in processing.
    if (BackgroundService.currentCallInfo != null) {
      // Replays the state of a call the service is already handling so the screen matches it; any
      // failure is only printed.
      try {
        updateCallState(BackgroundService.currentCallInfo);
      }catch (Exception e) {
          System.out.println(e);
      }
    }

    // The interstitial is loaded for every call and shown after the call ends, either by the
    // delayed ad step or in place of missing companions.
    interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);

    // Set the ad unit ID for the interstitial ad
    interstitialAd.setAdUnitId(getResources().getString(R.string.admob_unit_id));

    // Leave the call screen once the interstitial ad is closed.
    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
      @Override
      public void onAdClosed() {
        exitCall();
      }
    });

    // Load the interstitial ad.
    loadAd();

    // Needs powerManager, assigned just above.
    acquireWakeLock();

    // Sends message 11, without payload, to the main screen's handler when that handler exists.
    notifyMainCallStarted();
  }

  /**
   * Starts with the ad view and all its companion parts hidden; closing a companion acts like
   * Back, which after the call has ended leaves the screen.
   */
  private void setupAdView() {
    adView = (AdView) findViewById(R.id.viewAd);

    if (adView != null) {
      adView.setOnCompanionAdCloseClickListener(new AdListener() {
        @Override
        public void onFinished() {
          onBackPressed();
        }
      });

      adView.setVisibility(View.GONE);
      adView.setCompanionAdVisibility(false);
      adView.setPlayButtonVisibility(false);
      adView.setCompanionAdCounterVisibility(false);
    }
  }
  /**
   * Acts only for an outgoing call with a number; it stores a new ActiveCall in
   * BackgroundService.currentCall and dials audio only, with one audio stream and no video. Any
   * failure ends the call through hangupCall.
   */
  private void placeCall() {
    if (!incoming && phoneNumber != null) {
      String sipUri=buildSipUri(phoneNumber);

      BackgroundService.currentCall=new ActiveCall(BackgroundService.endpointManager.getAccount(), -1);
      CallOpParam prm = new CallOpParam();
      CallSetting opt=prm.getOpt();
      opt.setAudioCount(1);
      opt.setVideoCount(0);

      try {
        BackgroundService.currentCall.makeCall(sipUri, prm);
      } catch (Exception e) {
        // The call could not be placed: the screen ends it.
        hangupCall();
      }
    }
  }

  /**
   * Wraps the number in a SIP URI with a fixed host, e.g. 5551234 becomes sip:5551234@ followed by
   * that host.
   */
  private String buildSipUri(String phoneNumber) {
    return "sip:" + phoneNumber + "@calls.example";
  }

  /**
   * Saves the current audio state first so restoreAudioState can undo these changes. Outgoing
   * calls use communication mode on the earpiece; incoming calls use normal mode with the speaker
   * on.
   */
  private void configureAudio() {
    saveAudioState();

    if (! incoming) {
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      setSpeakerphone(false);
    } else {
      audioManager.setMode(AudioManager.MODE_NORMAL);
      setSpeakerphone(true);
    }

    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    // Received audio starts at level 0; setupMediaVolume raises it once the call is confirmed.
    try {
      SipEngine.endpoint
              .audDevManager()
              .getPlaybackDevMedia()
              .adjustRxLevel(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void saveAudioState() {
    previousAudioMode = audioManager.getMode();
    previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();
  }

  /**
   * Sets ringing to true even when no ringer exists, as in silent mode, which stops onAdLoadFailed
   * and onError from ringing and placing the call again.
   */
  public void startRinging() {
    if (ringer == null) {
      if (incoming) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int mode = audioManager.getRingerMode();

        // A ringer mode outside these three leaves ringingMode unchanged.
        switch (mode) {
          case AudioManager.RINGER_MODE_SILENT:
            ringingMode = RingingMode.RINGING_MODE_NONE;
            break;

          case AudioManager.RINGER_MODE_VIBRATE:
            ringingMode = RingingMode.RINGING_MODE_VIBRATE;
            break;

          case AudioManager.RINGER_MODE_NORMAL:
            ringingMode = RingingMode.RINGING_MODE_AUDIO;
            break;
        }
      } else {
        ringingMode = RingingMode.RINGING_MODE_AUDIO;
      }

      if (ringingMode == RingingMode.RINGING_MODE_AUDIO) {
        ringer = new RingtonePlayer(incoming);
      } else if (ringingMode == RingingMode.RINGING_MODE_VIBRATE) {
        ringer = new VibrationAlarm();
      }
    }

    if (ringer != null) {
      // A failed start is only logged; ringing is still marked true.
      if (!ringer.start()) {
        Log.e(TAG, "start ringing failed");
      }
    }

    ringing = true;
  }

  /**
   * Uses a local AudioManager because the audioManager field is assigned later in onCreate.
   */
  private void setupSpeakerButton() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    speakerOn = audioManager.isSpeakerphoneOn();

    speakerButton = (ImageButton) findViewById(R.id.buttonSpeakerToggle);
    speakerButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        toggleSpeaker((ImageButton) v);
      }
    });
  }

  /**
   * Used only for incoming calls; some of these window flags are deprecated on newer platform
   * levels, hence the suppression.
   */
  @SuppressWarnings("deprecation")
  private void setWindowFlags() {
    final Window window = getWindow();
    window.addFlags(
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * The lock is created once and acquired only when not already held, so repeated calls do not
   * stack acquisitions; onDestroy releases it.
   */
  private void acquireWakeLock() {
    // Turn the screen off while the phone is held close to the face
    if (wakeLock == null) {
      wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
    }

    if (!wakeLock.isHeld()) {
      wakeLock.acquire();
    }
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  /**
   * Order matters: the call is ended before restoreAudioState, because endCall's resetAudioMode
   * changes the audio mode and the saved state must be applied last.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Finished in onCreate for want of extras: nothing was set up, and callHandler may be another
    // call screen's.
    if (appConfig == null) {
      return;
    }

    // Cleared so that nothing posts to this screen after it is gone.
    callHandler = null;

    releaseWakeLock();
    // ad related
    releaseAd();
    if (companionTimerTask != null) {
      companionTimerTask.cancel();
    }

    if (! ended)
      endCall();

    restoreAudioState();
  }

  /**
   * Only a task that has not finished is cancelled, and this activity is detached as its listener.
   */
  private void cancelAdLoad() {
    if (adLoadTask != null && adLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
      adLoadTask.cancel(true);
      adLoadTask.detachListener(this);
    }
  }

  /**
   * setSpeakerphone also updates the speaker button to match the restored state.
   */
  private void restoreAudioState() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(previousAudioMode);

    setSpeakerphone(previousSpeakerphoneOn);
  }

  public void acceptCall() {
    // Answer incoming call with 200/OK
    CallOpParam prm = new CallOpParam();
    prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

    // The call is answered only if it is still listed; ringing stops even when no answer was sent.
    // An answer that fails leaves the call ringing, to be answered again or declined.
    if (BackgroundService.currentCall != null && BackgroundService.calls.contains(BackgroundService.currentCall)) {
      try {
        BackgroundService.currentCall.answer(prm);
      } catch (Exception e) {
          return;
      }
    }


    if (ringing)
      stopRinging();
  }

  /**
   * Ends the call from this side with a DECLINE status, for both rejecting an incoming call and
   * ending a running one. The SIP hangup is sent only while the call is still listed, and its
   * errors are ignored.
   */
  public void hangupCall() {
    Log.d(TAG, "inside hangupCall");
    stopDurationTimer();

    // Must be set before endCall so that endCall treats the end as local.
    localHangup = true;

    // Hangup call
    CallOpParam prm = new CallOpParam();
    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);

    if (BackgroundService.currentCall != null && BackgroundService.calls.contains(BackgroundService.currentCall)) {
      try {
        BackgroundService.currentCall.hangup(prm);
      } catch (Exception e) {
          // do nothing
      }
    }

    callStateTextView.setText(defaultEndStatus);

    endCall();
  }

  /**
   * Flips the tracked speaker state through setSpeakerphone, which also updates the button.
   */
  private void toggleSpeaker(ImageButton button) {
    if (! speakerOn) {
      setSpeakerphone(true);
    } else {
      setSpeakerphone(false);
    }
  }

  /**
   * Message 2 carries a CallInfo2 and updates the screen; message 9 carries a Call2 and reports a
   * media error when its state is NONE or ERROR. Only these two return true.
   */
  @Override
  public boolean handleMessage(Message message) {
    boolean result = false;

    if (message.what == 2) {
      CallInfo2 callInfo = (CallInfo2)message.obj;
      updateCallState(callInfo);
      result=true;
    } else if (message.what == 9) {
      Call2 call = (Call2)message.obj;
      if (call.getState() == Call2.CallState.NONE || (call.getState() == Call2.CallState.ERROR)) {
        showMediaError();
        reportMediaError(call);
      }

      result = true;
    }

    return result;
  }

  /**
   * The snackbar is indefinite, so it stays until it is dismissed.
   */
  private void showMediaError() {
    String msg = getString(R.string.media_error_on_call);

    Snackbar.
    make(rootLayout, msg, Snackbar.LENGTH_INDEFINITE).
    show();
  }

  private void reportMediaError(Call2 call) {
    HashMap <String, String> info = buildCallParams();
    info.put("mediaStatus", call.getState().toString());
    ErrorReporter errorReporter = new ErrorReporter("media", info);
    errorReporter.send();
  }

  /**
   * callid and from stay null until the first call info arrives; mobileType is added only on
   * mobile networks, and natType only when the endpoint can report it.
   */
  private HashMap<String, String> buildCallParams() {
    HashMap <String, String> params = new HashMap<>();
    params.put("to", phoneNumber);
    params.put("from", localAddress);
    params.put("callid", callId);

    NetworkChecker ns = new NetworkChecker(getApplicationContext());

    // Add network params
    params.put("hasInternet", String.valueOf(ns.isOnline()));
    params.put("connectionType", ns.getTypeName());

    if (ns.isMobile()) {
      params.put("mobileType", ns.getMobileSubtypeName());
    }

    try {
      params.put("natType", SipEngine.endpoint.natGetType().toString());
    } catch (Exception ex) {
      // silently ignore errors.
    }


    return params;
  }
  /****
   * Function updates the details of active  call
   * @param ci current CallInfo
   ***/

  private void updateCallState(CallInfo2 ci) {
    String callInfo = "";

    // A null info means no call remains: the default end text is shown and the screen exits
    // directly, without the end-of-call ad step.
    if (ci == null) {
      callInfo = defaultEndStatus;
      callStateTextView.setText(callInfo);
      exitCall();
    } else {

      if (!ci.isIncoming()) {
        acceptButton.setVisibility(View.GONE);
      } else {
        acceptButton.setVisibility(View.VISIBLE);
      }

      // Before CONFIRMED an incoming call shows the incoming text and an outgoing call shows
      // ringing only in EARLY; e.g. an outgoing call in CONNECTING gets an empty status.
      if (ci.getState() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
        if (ci.isIncoming()) {
          callInfo = getString(R.string.incoming_call);
        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue()) {
          callInfo = getString(R.string.ringing);
        }

      } else if (ci.getState() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
        acceptButton.setVisibility(View.GONE);

        // On confirmation, received audio is raised, ringing stops, a running ad is paused and
        // hidden, and the duration timer starts only once.
        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
          // call is confirmed
          setupMediaVolume();

          if (ringing) {
            stopRinging();
          }

          speakerButton.setVisibility(View.VISIBLE);

          // stop the ad if it is still playing
          if (adLoaded && !adCompleted) {
            pauseAd();

            hideAdView();
          }

          if (!timerStarted) {
            startDurationTimer();
          }

          connected = true;
          callStateTextView.setVisibility(View.GONE);

        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
          // endCall runs first; for a remote end the last status code is matched by its numeric
          // value, e.g. a busy-here code shows its busy text, while a code absent from the map
          // shows the default.
          endCall();
          if (!localHangup) {
            int statusCode = ci.getLastStatusCode();

            for (Map.Entry<pjsip_status_code, String> entry : statusMessages.entrySet()) {
              if (entry.getKey().swigValue() == statusCode) {
                callInfo = entry.getValue();
                break;
              }
            }
          } else {
            callInfo = "";
          }

          if (callInfo.isEmpty()) {
            callInfo = defaultEndStatus;
          }
        }
      }


      Log.d(TAG, "ci.getRemoteUri() " + ci.getRemoteUri());

      // callId is refreshed from every info, but the number and local address are filled only
      // while empty, from the user part that StringUtils.extractUser takes from each URI.
      callId = ci.getCallId();

      if (phoneNumber == null || phoneNumber.isEmpty()) {
        phoneNumber = StringUtils.extractUser(ci.getRemoteUri());
        peerTextView.setText(PhoneNumber.formatInternational(phoneNumber, ""));
      }

      if (localAddress == null || localAddress.isEmpty()) {
        localAddress = StringUtils.extractUser(ci.getLocalUri());
      }

      callStateTextView.setText(callInfo);
    }
  }

  /**
   * Switches to communication mode on the earpiece even if the speaker was on before the call was
   * answered.
   */
  private void setupMediaVolume() {
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    setSpeakerphone(false);
    try {
      // The stream's maximum volume index is passed as the received audio level.
      int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
      SipEngine.endpoint
              .audDevManager()
              .getPlaybackDevMedia()
              .adjustRxLevel(maxLevel);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces the call layout with the ad view on a black background.
   */
  private void showCompanionAd() {
    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutCallActivity);
    linearLayout.setVisibility(View.GONE);
    rootLayout.setBackgroundColor(Color.BLACK);

    if (adView != null) {
      adView.setVisibility(View.VISIBLE);
      adView.setCompanionAdVisibility(true);

      if (adView.getNumberOfCompanionAds() > 1) {
        adView.setCurrentCompanionNumberVisibility(true);
      }

      // Without companions, a connected call shows the interstitial and marks the VAST ad
      // complete; an unconnected call shows a bundled promotional image instead.
      if (!adView.hasCompanions()) {
        if (connected) {
          // No companions: show the interstitial ad instead.
          interstitialAd.show();
          adRequested = true;

          adController.stop();
          adCompleted = true;
        } else {
          // if not connected, display our promotional ad.
          String promoUrl = "file:///android_asset/ic_logo_headline.png";
          adView.loadCompanionUrl(promoUrl);
        }
      } else {
        startCompanionRotation();
      }

      // display the play button
      if (adController != null && !adController.isPlaying() && !adCompleted) {
        adView.setPlayButtonVisibility(true);
      }
    }
  }

  /**
   * The timer ticks every second from time zero. companionCounter is raised on the timer thread
   * and reset on the UI thread once it reaches delaySeconds. With 5, each companion stays for about
   * five ticks.
   */
  private void startCompanionRotation() {
    // With a single companion it is only shown, without a timer or counter.
    adView.showCurrent();

    if (adView.getNumberOfCompanionAds() > 1) {
      final int delaySeconds = appConfig.getParamAsInteger(R.string.delay_between_changing_companions_in_seconds);

      // The task is kept in companionTimerTask so that onDestroy or the handler below can cancel
      // it.
      Timer timer = new Timer();

      // Created on the main thread, since this runs from a handler callback, so handleMessage runs
      // there.
      final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          if (adView.getNumberOfCompanionAds() >= 1) {
            adView.setCompanionAdCounterVisibility(true);
            adView.setCloseAdButtonVisibility(false);

            if (companionCounter >= delaySeconds) {
              adView.advance();
              companionCounter = 0;
            }
          } else {
            // With no companions left, the counter is hidden, the close button is shown and the
            // rotation stops.
            adView.setCompanionAdCounterVisibility(false);
            adView.setCloseAdButtonVisibility(true);
            if (companionTimerTask != null) {
              companionTimerTask.cancel();
            }
          }
        }
      };

      adView.setCompanionAdCounterVisibility(true);
      adView.setCloseAdButtonVisibility(false);
      timer.scheduleAtFixedRate(companionTimerTask = new TimerTask() {

        @Override
        public void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Shows the seconds left; with delaySeconds 5, a counter of 0 shows 6 and a counter
              // of 4 shows 2.
              adView.setCompanionAdDuration(delaySeconds + 1 - companionCounter);
            }
          });

          // Raised after the label update is posted; the main-thread handler then switches
          // companions once the counter reaches delaySeconds.
          companionCounter++;
          uiHandler.obtainMessage(1).sendToTarget();
        }
      }, 0, 1000);
    }
  }

  /**
   * A failed stop is only logged; ringing is cleared either way.
   */
  private void stopRinging() {
    if (ringer != null) {
      if (!ringer.stop()) {
        Log.e(TAG, "ringing stop failed");
      }
    }

    ringing = false;
  }

  /**
   * Posts the end-of-call ad step. A loaded VAST ad with companions or with unfinished playback
   * gets the companion display; otherwise an outgoing call shows a loaded interstitial, whose
   * closing calls exitCall; otherwise the screen exits.
   */
  private void scheduleCallAfterDelay(int delayMillis) {
    delayedAdRunnable = new Runnable() {

      @Override
      public void run() {
        if (adLoaded && (adView.hasCompanions() || !adCompleted)) {
          showCompanionAd();
        } else if (interstitialAd.isLoaded() && !incoming) {
          interstitialAd.show();
          adRequested = true;
        } else {
          exitCall();
        }
      }
    };

    // Posted on this screen's handler so exitCall can remove it if the user leaves first.
    handler.postDelayed(delayedAdRunnable, delayMillis);
  }

  private void loadAd() {
    // Create an ad request
    AdRequest adRequest = new AdRequest.Builder().build();

    // Begin loading the interstitial ad.
    interstitialAd.loadAd(adRequest);
  }

  /**
   * Runs its body once, guarded by finishing, and records the end of the call in this order:
   * controls, audio, timers, missed count, call log, delayed ad step.
   */
  private void endCall() {
    if (finishing)
      return;

    finishing = true;

    SharedPreferences missedCallsPrefs;
    SharedPreferences.Editor missedCallsPrefsEditor;

    // vibrate the device
    if (!localHangup)
      vibrateOnEnd();

    hideCallControls();
    resetAudioMode();

    if (timerStarted)
      stopDurationTimer();

    if (ringing)
      stopRinging();

    // The duration is elapsed time since the chronometer base, in milliseconds.
    if (connected) {
      callDuration = SystemClock.elapsedRealtime() - durationChronometer.getBase();
    } else {
      // A remote-ended, unanswered incoming call raises the count for its number: an absent number
      // gets 1, a count of 1 becomes 2.
      if (incoming && !localHangup) {
        missedCallsPrefs = getApplicationContext().getSharedPreferences("missed_calls_sharedpreferences", Context.MODE_PRIVATE);
        missedCallsPrefsEditor = missedCallsPrefs.edit();
        if (!missedCallsPrefs.contains(phoneNumber)) {
          missedCallsPrefsEditor.putInt(phoneNumber, 1);
        } else {
          int missedCalls = missedCallsPrefs.getInt(phoneNumber, 0);
          missedCalls++;
          missedCallsPrefsEditor.putInt(phoneNumber, missedCalls);
        }

        missedCallsPrefsEditor.commit();

        showMissedCallNotification();
      }
    }

    // first log the call. If that is OK, do other formalities
    int callMode;
    // An incoming call declined with the hang-up button is logged as MISSED but, with localHangup
    // set, is not counted in the missed-call preferences.
    if (incoming) {
      if (connected) {
        callMode = CallLog.Calls.INCOMING_TYPE;
      } else {
        callMode = CallLog.Calls.MISSED_TYPE;
      }
    } else {
      callMode = CallLog.Calls.OUTGOING_TYPE;
    }

    if (!logCall(phoneNumber, contactName, callMode, startTime, callDuration)) {
      Log.e(TAG, "unable to add call info to log provider");
    }

    // The ad step runs 1500 ms after the call ends.
    scheduleCallAfterDelay(1500);

    ended = true;

    maybeShowAppRater();
  }

  /**
   * Shows nothing itself: it only raises the stored call counter, e.g. from 3 to 4, for an
   * outgoing call lasting at least the configured minimum. An absent counter, read as -1, is left
   * alone.
   */
  public void maybeShowAppRater(){
    // Count calls that are long enough for the app rater.
    Integer minDuration = appConfig.getParamAsInteger(R.string.min_call_duration_app_rater);

    if (minDuration == null || incoming || callDuration < minDuration) {
      return;
    }

    SharedPreferences sharedPreferences = getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
    int numberOfCalls = sharedPreferences.getInt(Shared.PrefKey.NUMBER_OF_CALLS.getValue(), -1);

    if (numberOfCalls == -1) {
      return;
    } else {
      numberOfCalls++;
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putInt(Shared.PrefKey.NUMBER_OF_CALLS.getValue(), numberOfCalls);
      editor.commit();
    }
  }

  /**
   * Outgoing calls are set to communication mode on Lollipop and later and to MODE_IN_CALL before
   * that; incoming calls keep their mode. Focus is abandoned with the same null listener used in
   * configureAudio.
   */
  private void resetAudioMode() {
    if (! incoming) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      } else {
        audioManager.setMode(AudioManager.MODE_IN_CALL);
      }
    }

    // reset audio focus
    audioManager.abandonAudioFocus(null);
  }

  /**
   * The peer and status labels stay visible to carry the end-of-call text.
   */
  private void hideCallControls() {
    callStateTextView.setVisibility(View.VISIBLE);
    peerTextView.setVisibility(View.VISIBLE);

    speakerButton.setVisibility(View.GONE);
    acceptButton.setVisibility(View.GONE);
    hangupButton.setVisibility(View.GONE);
    durationChronometer.setVisibility(View.GONE);
  }

  /**
   * Sums every stored count; e.g. entries with counts 2 and 1 give "3 Missed Calls" and "From 2
   * persons".
   */
  private void showMissedCallNotification() {
    SharedPreferences missedCallsPrefs;
    SharedPreferences.Editor missedCallsPrefsEditor;

    String title, subTitle;

    missedCallsPrefs = getApplicationContext().getSharedPreferences("missed_calls_sharedpreferences", Context.MODE_PRIVATE);
    missedCallsPrefsEditor = missedCallsPrefs.edit();
    Map<String, ?> allEntries = missedCallsPrefs.getAll();
    int numberOfPeople = 0;
    int totalCount = 0;
    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
      // Every value in this preferences file is expected to be an int, as endCall writes them.
      int eachCount = (Integer) entry.getValue();
      totalCount += eachCount;
      numberOfPeople++;
    }
    if (totalCount == 1) {
      title = String.valueOf(totalCount) + " Missed Call";
    } else {
      title = String.valueOf(totalCount) + " Missed Calls";
    }

    if (numberOfPeople == 1) {
      subTitle = "From " + String.valueOf(numberOfPeople) + " person";
    } else {
      subTitle = "From " + String.valueOf(numberOfPeople) + " persons";
    }

    NotificationCompat.Builder myNotBuilder = (new NotificationCompat.Builder(this))
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(title)
        .setAutoCancel(true)
        .setContentText(subTitle);

    Intent intent = new Intent(CallActivity.this ,
        MainActivity.class);
    Bundle bundle = new Bundle();
    bundle.putBoolean("goToHistory", true);
    intent.putExtras(bundle);
    // FLAG_UPDATE_CURRENT keeps the pending intent's extras current; tapping it opens the main
    // screen with goToHistory set.
    PendingIntent pendingIntent = PendingIntent.getActivity(CallActivity.this,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    myNotBuilder.setContentIntent(pendingIntent);

    Notification myNotification = myNotBuilder.build();
    NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The fixed id 1 makes each new notification replace the previous one.
    myNotificationManager.notify(1, myNotification);
  }

  /**
   * Requires speakerButton to exist, since it always updates the button images along with the
   * flag.
   */
  private void setSpeakerphone(boolean onOff) {
    audioManager.setSpeakerphoneOn(onOff);

    speakerOn = onOff;

    if (! speakerOn) {
      speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_off));
      speakerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_speaker_off));
    } else {
      speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker));
      speakerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_speaker_on));
    }
  }

  /**
   * Writes through DatabaseHelper and always reports success.
   */
  private boolean logCall(String peer, String contactName, int type, long startTime, long duration) {
    DatabaseHelper.getInstance().insertCallLog(peer, type, startTime, duration);
    return true;
  }

  /**
   * The base is taken from elapsedRealtime so that endCall can compute the duration; e.g. base
   * 100000 and end 165000 give 65000 ms.
   */
  private void startDurationTimer() {
    durationChronometer.setBase(SystemClock.elapsedRealtime());
    durationChronometer.start();
    durationChronometer.setVisibility(View.VISIBLE);

    timerStarted = true;
  }

  /**
   * Leaves timerStarted and the base untouched, so endCall can still compute the duration after a
   * hang-up.
   */
  private void stopDurationTimer() {
    durationChronometer.stop();
    durationChronometer.setVisibility(View.GONE);
  }

  /**
   * Hangs up while the call runs; after it has ended, leaves the screen and cancels any pending
   * ad.
   */
  @Override
  public void onBackPressed() {
    if (! ended) {
      hangupCall();
    } else {
      exitCall();
    }
  }

  /**
   * Removes pending runnables, cancels ad loading and releases the player before leaving, so
   * nothing posts to a finished screen.
   */
  private void exitCall() {
    if (delayedAdRunnable != null){
      handler.removeCallbacks(delayedAdRunnable);
      delayedAdRunnable = null;
    }

    if (secondaryRunnable != null) {
      handler.removeCallbacks(secondaryRunnable);
      secondaryRunnable = null;
    }

    cancelAdLoad();
    releaseAd();

    // A screen started from the background just finishes, without share or feedback requests.
    if (fromBackground) {
      Log.i(TAG, "CallActivity starts from background, so it's killed at the end of the call.");

      finish();
    } else {
      if (shouldPromptShare()) {
        sendShareRequest();
      }

      // Send request to post-call module
      if (connected) {
        // A number matching the override prefixes always gets a feedback request and skips the
        // random draw.
        boolean skipPick = false;

        if (matchesFeedbackOverride(phoneNumber)) {
          sendFeedbackRequest();
          skipPick = true;
        }

        // Don't send any random feedback requests,
        // if drawn explicitly.
        if (!skipPick) {
          Random rn = new Random();
          Float limit = appConfig.getParamAsFloat(R.string.feedback_frequency);

          // With a frequency of 0.2, about one connected call in five gets a feedback request; a
          // missing value sends none.
          if (limit != null && rn.nextFloat() <= limit) {
            sendFeedbackRequest();
          }
        }
      }

      finish();
    }

  }

  /**
   * Needs all three settings and a connected call lasting at least the minimum duration. After an
   * earlier share, the time since it must exceed the popup minimum; otherwise a user never asked
   * gets the prompt, and one asked before needs the ask minimum to have passed.
   */
  private boolean shouldPromptShare() {
    boolean result = false;

    Integer minCallDuration = null, minTimeForSharePopup = null, minTimeForAskShare = null;
    if (appConfig != null) {
      minCallDuration = appConfig.getParamAsInteger(R.string.min_call_duration_share);
      minTimeForSharePopup = appConfig.getParamAsInteger(R.string.min_time_for_share_popup);
      minTimeForAskShare = appConfig.getParamAsInteger(R.string.min_time_for_ask_share);
    }

    if (minCallDuration == null || minTimeForAskShare == null || minTimeForSharePopup == null) {
      return result;
    }

    if (!connected) {
      return result;
    }

    if (callDuration >= minCallDuration) {
      long time = System.currentTimeMillis();
      long lastShared = BranchShareHelper.getLastShared();

      if (lastShared > 0) {
        long diff = time - lastShared;
        if (diff > minTimeForSharePopup) {
          result = true;
        }

      } else {
        long lastAsked = BranchShareHelper.getLastAskedToShare();

        if (lastAsked <= 0) {
          // never asked to share before.
          result = true;
        } else {
          long diff = time - lastAsked;
          if (diff > minTimeForAskShare) {
            result = true;
          }
        }
      }
    }

    return result;
  }
  /**
   * Sends message 5, without payload, only when the main screen's handler exists.
   */
  private void sendShareRequest() {
    if (MainActivity.mainHandler != null) {
      Message msg = Message.obtain(MainActivity.mainHandler, 5, null);
      if (msg != null) {
        msg.sendToTarget();
      }
    }
  }

  /**
   * The array holds the call id, the caller and the callee: the peer comes first for incoming
   * calls and the local address first for outgoing calls. arg1 is 1 for incoming calls.
   */
  private void sendFeedbackRequest() {
    if (MainActivity.mainHandler != null) {
      String[] peersArr = new String[3];
      peersArr[0] = callId;
      peersArr[1] = incoming ? phoneNumber : localAddress;
      peersArr[2] = incoming ? localAddress : phoneNumber;

      Message msg = Message.obtain(MainActivity.mainHandler, 10, peersArr);

      if (msg != null) {
        msg.arg1 = incoming ? 1 : 0;
        msg.sendToTarget();
      }
    }
  }

  private boolean matchesFeedbackOverride(String phoneNumber) {
    boolean result = false;
    String prefixes = new ParamsManager(getApplicationContext()).
        getParam(R.string.feedback_override);
    String prefixPtrns[];

    if (prefixes == null || prefixes.isEmpty()) {
      return result;
    }

    // Prefixes are not trimmed, so with "100, 200" the number 2005 does not match " 200"; with
    // "100,200" it does.
    prefixPtrns = prefixes.split(",");

    for (int i = 0; i < prefixPtrns.length; i++) {
      if (phoneNumber.startsWith(prefixPtrns[i])) {
        result = true;
        break;
      }
    }

    return result;
  }

  private void notifyMainCallStarted() {
    if (MainActivity.mainHandler != null) {
      Message msg = Message.obtain(MainActivity.mainHandler, 11, null);
      if (msg != null) {
        msg.sendToTarget();
      }
    }
  }

  /**
   * Volume keys are always consumed here; other keys go to the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = true;

    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      adjustVolume(false);
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      adjustVolume(true);
    } else {
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
  }

  /**
   * The voice-call stream is adjusted during the call and the music stream afterwards; the level
   * is saved only during the call.
   */
  private void adjustVolume(boolean higher) {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    boolean inCall = !ended;
    int streamType = (inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);

    audioManager.adjustStreamVolume(streamType,
        higher ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

    if (inCall) {
      saveVolumeLevel(audioManager);
    }
  }
  /**
   * Stores the voice-call volume index as a long under VOLUME_LEVEL; any failure is only printed.
   */
  private void saveVolumeLevel(AudioManager audioManager) {
    try {
      Log.d(TAG, "New volume is " + audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
      SharedPreferences myPrefs =  getApplicationContext().getSharedPreferences(Shared.PrefKey.GALRARA.getValue(), Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = myPrefs.edit();
      editor.putLong(Shared.PrefKey.VOLUME_LEVEL.getValue(), audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
      editor.commit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * Vibrates for 500 ms; endCall calls it only when the call did not end from this side.
   */
  private void vibrateOnEnd() {
    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    vibrator.vibrate(500);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onPause(){
    super.onPause();
  }

  @Override
  public void onResume(){
    super.onResume();
  }

  /**
   * A cached ad that is still fresh is delivered synchronously through onAdLoaded; otherwise a
   * VastLoader fetches one asynchronously from the mediator URL. A missing ad id is only printed.
   */
  private void requestAd() {
    VastAd cachedAd = AdCache.getInstance().getLoadedAd();
    if (cachedAd != null && AdCache.getInstance().isFresh()) {
      onAdLoaded(cachedAd);
    } else {
      try {
        adLoadTask = new VastLoader(this);
        adLoadTask.execute(ServerConfig.getInstance().getAdMediatorUrl());
      } catch (ServerConfig.AdIdUnavailableException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs from both exitCall and onDestroy; the cache is cleared only once an ad has been loaded.
   */
  private void releaseAd() {
    if (adController != null) {
      adController.release();
    }

    if (adLoaded) {
      AdCache.getInstance().clear();
    }
  }

  private void startAdPlayback() {
    if (adController != null) {
      adController.prepare();
      // Counted when playback is prepared, so adsPlayedCount counts started ads.
      adsPlayedCount++;

      adCompleted = false;
    }
  }

  private void pauseAd() {
    if (adController != null) {
      adController.pause();
    }
  }

  private void hideAdView() {
    if (adView != null) {
      adView.setVisibility(View.GONE);
    }
  }

  /**
   * Every load is recorded and counted, but playback starts only when no interstitial has been
   * shown, the call is not connected and the ad has tracking events.
   */
  @Override
  public void onAdLoaded(VastAd vastAd) {
    adLoaded = true;
    adLoadCount++;
    currentAd = vastAd;

    AdCache.getInstance().load();

    if (adRequested || connected || currentAd.getTrackingEvents() == null) {
      return;
    }

    if (ringing) {
      stopRinging();
    }

    // Gives the 300x250 size pair and static resources the score 255.
    AdPlayer.ScoreTable scoreTable = new AdPlayer.ScoreTable();
    scoreTable.setPairScore(new Pair<Short, Short>((short)300, (short)250), (short)255);
    scoreTable.setResourceScore(AdResource.ResourceType.STATIC_RESOURCE, (short)255);

    adController = new AdPlayer(this, currentAd, adView, this, scoreTable);

    // Duplicate checks apply in two cases: several ads before the call, or a call delay.
    if (ignoreDuplicateAds) {
      if (adsBeforeCall > 1) {
        // First case
        if (adsPlayedCount >= adsBeforeCall) {
          // Once enough ads have played, the call is placed without playing this one.
          placeCall();
          return;
        }

        if (shownAdIds.isEmpty()) {
          shownAdIds.add(currentAd.getAdId());
        } else {
          // E.g. with 3 retries, a repeated id triggers new loads until adLoadCount exceeds 3,
          // then the call is placed without a new ad; a new id is recorded and resets the count to
          // 0.
          if (shownAdIds.contains(currentAd.getAdId())) {
            if (adLoadCount <= adReloadRetries) {
              requestAd();
              return;
            } else {
              placeCall();
              return;
            }
          } else {
            shownAdIds.add(currentAd.getAdId());
            adLoadCount = 0;
          }
        }

      } else if (callDelayMillis != 0){
        // Second case
        if (shownAdIds.isEmpty()) {
          shownAdIds.add(currentAd.getAdId());
        }

        // Repeats are checked only after the delayed call is scheduled; when retries run out, the
        // pending call is removed and placed at once.
        if (delayScheduled) {
          if (shownAdIds.contains(currentAd.getAdId())) {
            // Same ad again: retry loading, else place the call now.
            if (adLoadCount <= adReloadRetries) {
              requestAd();
              return;
            } else {
              callHandler.removeCallbacks(delayedCallRunnable);
              placeCall();
              return;
            }
          } else {
            shownAdIds.add(currentAd.getAdId());
            adLoadCount = 0;
          }
        }
      }
    }

    // Start ad playback.
    startAdPlayback();

    // With adsBeforeCall 1 the call is placed while the first ad plays; with 0 ads and no delay it
    // is placed at once; with 0 ads and a delay it is scheduled once; with 2 ads, onComplete
    // requests the next one.
    if (isAdRequirementMet()) {
      placeCall();
    } else {
      if (adsBeforeCall == 0 && callDelayMillis > 0) {
        if (scheduleDelayedCall()) {
          Log.i(TAG, "Call is being delayed");
        }
      }
    }

  }

  /**
   * E.g. adsBeforeCall 2 with 1 ad played is false, and with 2 played is true.
   */
  private boolean isAdRequirementMet() {
    return (callDelayMillis == 0 && adsBeforeCall == 0) || (adsBeforeCall >= 1 && adsPlayedCount >= adsBeforeCall);
  }

  /**
   * Returns false if the delayed call was already scheduled.
   */
  private boolean scheduleDelayedCall() {
    boolean scheduled = true;
    if (! delayScheduled){
      delayScheduled = true;

      callHandler.postDelayed(delayedCallRunnable, callDelayMillis);
    } else {
      scheduled = false;
    }

    return scheduled;
  }

  @Override
  public void onAdLoadFailed(Enum reason) {
    Log.i(TAG, "Couldn't load ad");

    // Rings and places the call unless the call has ended, connected, or already rings; the
    // ringing flag keeps this from repeating.
    if (! ended && !connected && !ringing) {
      startRinging();
      placeCall();
    }
  }

  /**
   * Stops the ringer before showing the ad.
   */
  @Override
  public void onPlaybackStart() {
    if (ringing) {
      stopRinging();
    }

    adView.setVisibility(View.VISIBLE);
  }

  /**
   * With the requirement met, the call has already been placed from onAdLoaded, so only ringing
   * starts; otherwise the next ad is requested.
   */
  @Override
  public void onComplete() {
    adCompleted = true;

    if (ended || connected) {
      return;
    }

    if (ringing) {
      // Ringing already started, i.e.,
      // call will be placed later. Do nothing.
    } else {
      // Ring not started.
      if (isAdRequirementMet()) {
        startRinging();
      } else {
        // Request next ad.
        requestAd();
      }
    }
  }

  @Override
  public void onError() {
    if (ended || connected || ringing) {
      return;
    }

    // Same fallback as a failed load: ring and place the call.
    startRinging();
    placeCall();
  }


}
