/*
 * Plays the first media file of a parsed ad through an Android MediaPlayer, sends GET requests to
 * the ad's tracking URLs at playback milestones, and shows one companion creative in an AdView. A
 * caller builds the player and then calls prepare(), which sets the data source, registers the
 * player callbacks, prepares the player and loads a companion. The prepared callback starts
 * playback and a once-per-second Timer, which updates the remaining time and fires quartile
 * events. pause, resume, stop and release are called from outside, and handleClick opens the
 * companion's click-through. The timer thread and those calls share position and the two quartile
 * fields.
 */
package com.galrara.ad;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.galrara.utils.HttpRequestTask;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdPlayer {
    private static final String TAG = AdPlayer.class.getName();
    private Context context;
    private Timer timer;
    /**
     * The band of playback reached, 0 to 3, judged by remaining time. lastQuartile holds the band
     * from the previous timer tick, so a quartile event fires only on the tick that enters a new
     * band.
     */
    private short lastQuartile;
    private short quartile;
    /**
     * Playback position in milliseconds. Each timer tick and pause save it, and resume uses it to
     * seek back before restarting.
     */
    private int position;
    private MediaPlayer mediaPlayer;
    private VastAd ad;
    /**
     * Companion chosen by loadCompanion. It stays null when the ad has none, which makes click
     * handling and companion tracking do nothing.
     */
    private AdCreative companion;
    private AdView adView;
    private PlaybackListener listener;
    /**
     * Optional ranking for companions. When null, the first companion in the ad's list is used as
     * is.
     */
    private ScoreTable scores;

    /**
     * Hands this player to the view and creates a fresh MediaPlayer, which starts in the idle
     * state, so prepare() has to run before any playback call.
     */
    public AdPlayer(Context context, VastAd ad, AdView adView) {
        this.context = context;
        this.ad = ad;
        this.adView = adView;
        this.adView.setAdPlayer(this);
        this.mediaPlayer = new MediaPlayer();
    }

    /**
     * Listener and scores may be null. A null listener skips every callback, and null scores make
     * selectCompanion take the first companion.
     */
    public AdPlayer(Context context, VastAd ad, AdView adView, PlaybackListener listener,
                    ScoreTable scores) {
        this(context, ad, adView);
        this.listener = listener;
        this.scores = scores;
    }

    /**
     * Only the first item's URI becomes the data source. A failure while setting the source or
     * preparing reports an error and returns before loadCompanion, so no companion is shown. With
     * no items, only a log line is written and no error is reported.
     */
    public void prepare() {
        List<AdItem> items = ad.getTrackingEvents().getItems();
        if (items != null && items.size() > 0) {
            Uri mediaFileUri = items.get(0).getUri();
            if (mediaFileUri == null) Log.e(TAG, "Media file uri is null");
            else {
                try {
                    mediaPlayer.setDataSource(context, mediaFileUri);
                } catch (IllegalArgumentException | SecurityException
                        | IllegalStateException | IOException e) {
                    e.printStackTrace();
                    onPlaybackError();
                    // Returning here leaves the player with no listeners registered, so no later
                    // callback fires for this attempt.
                    return;
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // With quartile at 1, the first tick copies 1 into lastQuartile and, near
                        // the start, drops quartile to 0. The check 1 + 1 == 0 then fails and
                        // nothing fires; events follow the climb from 0 to 3 after that.
                        quartile = 1;
                        startProgressTimer();
                        fireImpressions();
                        fireTrackingEvent(VastAd.TrackingEvent.START);
                        if (listener != null) listener.onPlaybackStart();
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Cancelling and clearing the timer stops ticks after the end, so the view
                        // keeps showing 0 rather than the -1 a later tick would show while not
                        // playing.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        if (adView != null) adView.showRemainingTime(0);
                        fireTrackingEvent(VastAd.TrackingEvent.COMPLETE);
                        if (listener != null)
                            listener.onComplete();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        onPlaybackError();
                        // Returning false tells MediaPlayer the error was not handled, which makes
                        // it call the completion listener next. As a result, COMPLETE is sent and
                        // onComplete runs after onError.
                        return false;
                    }
                });
                try {
                    // This synchronous prepare blocks the calling thread until the source is
                    // ready. If it fails, the error is reported and the companion is skipped.
                    mediaPlayer.prepare();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    onPlaybackError();
                    return;
                }
                loadCompanion();
            }
        } else {
            Log.e(TAG, "No media file uris found");
        }
    }

    /**
     * Shows the first resource of the selected companion. CREATIVE_VIEW is sent from the view's
     * load callback, so it goes out only if the view reports the resource as loaded.
     */
    private void loadCompanion() {
        if (ad != null) {
            companion = selectCompanion(ad.getCompanions());
            if (companion != null) {
                List<AdResource> resources = companion.getResources();
                if (resources != null && resources.size() > 0) {
                    AdResource resource = resources.get(0);
                    adView.addCompanion(
                            resource,
                            new LoadListener() {
                                @Override
                                public void onLoaded() {
                                    fireCompanionTracking(
                                            VastAd.TrackingEvent.CREATIVE_VIEW);
                                }
                            });
                } else {
                    Log.e(TAG, "companion has no resources");
                }
            }
        }
    }

    /**
     * Returns the top-ranked companion, or null for a null or empty list. When scores are set, the
     * list passed in is sorted in place before its first entry is taken.
     */
    private AdCreative selectCompanion(List<AdCreative> companions) {
        AdCreative companion;
        if (companions != null && companions.size() > 0) {
            if (scores == null) {
                companion = companions.get(0);
            } else {
                // Highest size score first; ties are broken by the first resource's type score
                Collections.sort(companions, new Comparator<AdCreative>() {
                    public int compare(AdCreative companion1, AdCreative companion2) {
                        // Sizes are cast to short to build keys that match ScoreTable's
                        // Pair<Short, Short>, and a size with no entry scores 0. For example, with
                        // (300,250) scored 5 and (728,90) scored 3, comparing a 300x250 companion
                        // with a 728x90 one gives 3 - 5 = -2, so the 300x250 sorts first.
                        Pair<Short, Short> lhs = new Pair<>((short)companion1.getWidth(),
                                (short)companion1.getHeight());
                        Pair<Short, Short> rhs = new Pair<>((short)companion2.getWidth(),
                                (short)companion2.getHeight());
                        short lhsScore = scores.getPairScore(lhs);
                        short rhsScore = scores.getPairScore(rhs);

                        int compare = rhsScore - lhsScore;
                        // When either companion has null resources the tie stays at 0. Because
                        // Collections.sort is stable, the two then keep their document order.
                        if (compare == 0 && companion1.getResources() != null
                                && companion2.getResources() != null) {
                            lhsScore = scores.getResourceScore(companion1.getResources().get(0).getType());
                            rhsScore = scores.getResourceScore(companion2.getResources().get(0).getType());
                            compare = rhsScore - lhsScore;
                        }

                        return compare;
                    }
                });

                companion = companions.get(0);
            }
        } else {
            Log.d(TAG, "no companion ads");
            companion = null;
        }

        return companion;
    }

    /**
     * Sends one GET per non-null impression URL, in list order.
     */
    private void fireImpressions() {
        List<URL> impressions = ad.getImpressionUrls();
        if (impressions != null) {
            for (int i = 0; i < impressions.size(); i++) {
                URL url = impressions.get(i);
                if (url != null) sendRequest(url);
            }
        }
    }

    /**
     * A map holds at most one URL per event, so each call sends at most one request. An event with
     * no entry sends nothing.
     */
    private void fireTrackingEvent(VastAd.TrackingEvent event) {
        Map<VastAd.TrackingEvent, URL> map = ad.getTrackingEvents().getUrlMap();
        if (map != null) {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<VastAd.TrackingEvent, URL> entry = (
                        Map.Entry<VastAd.TrackingEvent, URL>) it.next();
                if (entry.getKey().equals(event)) {
                    URL url = entry.getValue();
                    if (url != null) sendRequest(url);
                }
            }
        }
    }


    /**
     * Ticks every 1000 ms starting immediately, on the Timer's own background thread rather than
     * the caller's. Each call creates a new Timer, so pause cancels the old one before resume
     * starts another.
     */
    private void startProgressTimer() {
        timer = new Timer();
        final int period = 1000;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int duration = mediaPlayer.getDuration();
                // While not playing, for example right after pause, -1 is shown. For any
                // non-negative duration, -1 is below every threshold in updateQuartile, so the
                // band stays put.
                int remaining = -1;
                if (mediaPlayer.isPlaying()) {
                    position = mediaPlayer.getCurrentPosition();
                    remaining = duration - position;
                }
                adView.showRemainingTime(remaining);
                // The update runs before the check because the check compares the band just
                // computed with the one from the previous tick.
                updateQuartile(duration, remaining);
                checkQuartile();
            }
        }, 0, period);

    }

    /**
     * Fires only when the band rises by exactly one between ticks: 0 to 1, 1 to 2 or 2 to 3. A
     * band skipped within one tick, for example by a jump in position, sends nothing, and entering
     * band 0 never fires.
     */
    private void checkQuartile() {
        if (lastQuartile + 1 == quartile) {
            switch (quartile) {
                case 1:
                    fireTrackingEvent(VastAd.TrackingEvent.FIRST_QUARTILE);
                    break;
                case 2:
                    fireTrackingEvent(VastAd.TrackingEvent.MIDPOINT);
                    break;
                case 3:
                    fireTrackingEvent(VastAd.TrackingEvent.THIRD_QUARTILE);
                    break;
            }
        }
    }

    /**
     * Bands follow remaining time as a fraction of duration. For example, with duration 20000, a
     * remaining 9000 is not above 15000 or 10000 but is above 5000, so quartile becomes 2. At
     * remaining 0 or below no branch matches and the band keeps its value.
     */
    private void updateQuartile(int duration, int remaining) {
        lastQuartile = quartile;
        if (remaining > duration * 0.75f) {
            quartile = 0;
        } else if (remaining > duration * 0.50f) {
            quartile = 1;
        } else if (remaining > duration * 0.25f) {
            quartile = 2;
        } else if (remaining > 0) {
            quartile = 3;
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            position = mediaPlayer.getCurrentPosition();
        }
        // A cancelled Timer cannot be scheduled again, so resume builds a new one. PAUSE is sent
        // and the play icon shown even when the player was not playing.
        if (timer != null) timer.cancel();
        fireTrackingEvent(VastAd.TrackingEvent.PAUSE);
        adView.setPlayIcon(true);
    }

    public void resume() {
        if (mediaPlayer != null) {
            // Seeks to the position saved by pause or by the last tick, then restarts the timer
            // and sends RESUME.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        }
        startProgressTimer();
        fireTrackingEvent(VastAd.TrackingEvent.RESUME);
        adView.setPlayIcon(false);
    }

    public void stop() {
        // Stops the player without releasing it or cancelling the timer; release does both.
        if (mediaPlayer != null) mediaPlayer.stop();
    }

    public void release() {
        if (timer != null) timer.cancel();
        if (mediaPlayer != null) mediaPlayer.release();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Acts on the companion only; the linear ad's click URLs are not used here.
     */
    public void handleClick() {
        openClickThrough();
    }

    /**
     * Acts only when a companion was selected. It pings the click-tracking URL, then opens the
     * click-through URL in a browser.
     */
    private void openClickThrough() {
        if (companion != null) {
            sendRequest(companion.getClickTrackingUrl());
            URL url = null;
            if (companion != null) url = companion.getClickThroughUrl();
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url.toString()));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Each call creates a new HttpRequestTask for a single GET. A null URL is skipped, so callers
     * such as openClickThrough pass values without checking them.
     */
    private void sendRequest(URL url) {
        if (url != null) {
            HttpRequestTask requestTask = new HttpRequestTask("GET");
            requestTask.execute(url.toString());
        }
    }

    /**
     * Sends every URL listed for the event in the companion's tracking map and skips null entries.
     * With no companion or no map, nothing is sent.
     */
    private void fireCompanionTracking(VastAd.TrackingEvent event) {
        Map<VastAd.TrackingEvent, List<URL>> map = null;
        if (companion != null) {
            map = companion.getUrlsByType();
        }
        if (map != null) {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<VastAd.TrackingEvent, List<URL>> entry = (
                        Map.Entry<VastAd.TrackingEvent, List<URL>>) it.next();
                if (entry.getKey().equals(event)) {
                    for (URL url : entry.getValue()) {
                        if (url != null) sendRequest(url);
                    }
                }
            }
        }
    }

    /**
     * Reached from a failed data source, a failed prepare or the player's error callback. The
     * error URL is sent only if the ad has tracking data. After that the listener is told and the
     * view's play button is hidden.
     */
    private void onPlaybackError() {
        if (ad.getTrackingEvents() != null) {
            URL errorUrl = ad.getTrackingEvents().getErrorUrl();
            if (errorUrl != null) sendRequest(errorUrl);
        }

        if (listener != null) listener.onError();
        adView.setPlayButtonVisibility(false);
    }

    /**
     * Passed to AdView.addCompanion. loadCompanion uses it to send the companion's CREATIVE_VIEW
     * once onLoaded is called.
     */
    public interface LoadListener {
        void onLoaded();
    }

    /**
     * Scores that rank companions by size pair and by resource type; in selectCompanion the larger
     * score sorts first.
     */
    public static class ScoreTable {
        private HashMap<Pair<Short, Short>, Short> pairScores;
        private HashMap<AdResource.ResourceType, Short> resourceScores;

        public ScoreTable() {
            pairScores = new HashMap<>();
            resourceScores = new HashMap<>();
        }

        public short getPairScore(Pair<Short, Short> key) {
            // Absent keys score 0, so an unlisted size ranks below any positive score and above
            // any negative one.
            return pairScores.containsKey(key) ? pairScores.get(key) : 0;
        }

        public void setPairScore(Pair<Short, Short> key, Short score) {
            pairScores.put(key, score);
        }

        public short getResourceScore(AdResource.ResourceType key) {
            return resourceScores.containsKey(key) ? resourceScores.get(key) : 0;
        }

        public void setResourceScore(AdResource.ResourceType key, Short score) {
            resourceScores.put(key, score);
        }
    }
}
