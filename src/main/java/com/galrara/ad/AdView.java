/*
 * A LinearLayout that shows companion ads in a WebView, plus close, play and time controls for an
 * AdPlayer. Companions are queued with addCompanion; the head of the queue is the one on screen,
 * and advance drops it and shows the next. Each time a companion is shown, the load callback
 * stored for it is called. The close button stops the player and then notifies the close listener,
 * and the play button toggles between pause and resume. showRemainingTime may be called off the UI
 * thread, but only when the view's context is an Activity.
 */
package com.galrara.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrara.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class AdView extends LinearLayout{
	private static final String logTag = AdView.class.getName();
	private WebView companionWebView;
	private TextView durationText;
	private TextView companionDurationText;
	private TextView companionNumberText;
	private ImageButton playButton;
	private ImageButton closeButton;
	private AdPlayer adPlayer;
	private AdListener companionCloseListener;

	/**
	 * Queue of companions in order; index 0 is the current one.
	 */
	private ArrayList<AdResource> companions = null;
	/**
	 * Keyed by the resource itself, so adding an equal companion again replaces its callback.
	 */
	private HashMap<AdResource, AdPlayer.LoadListener> callbacks;
	
	/**
	 * Total for the "n/total" counter, taken from the queue size after the last add.
	 */
	private int companionCount = 0;
	
	public AdView(Context context) {
		super(context);
		initViews();
	}
	
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
    private void initViews() {
		View.inflate(getContext(), R.layout.view_ad, this);
		companionWebView = (WebView)findViewById(R.id.webViewCompanionAd);
		durationText = (TextView)findViewById(R.id.textViewDuration);
		playButton = (ImageButton) findViewById(R.id.imageButtonPlay);
		closeButton = (ImageButton) findViewById(R.id.buttonCloseAd);
		companionDurationText = (TextView)findViewById(R.id.textViewCompanionAdDuration);
		companionNumberText = (TextView)findViewById(R.id.textViewCurrentCompanionNumber);
		
		companionWebView.getSettings().setJavaScriptEnabled(true);
		
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The player may not be set yet, so both calls are guarded.
				if (adPlayer != null) {
					adPlayer.stop();
				}
				if (companionCloseListener != null) {
					companionCloseListener.onFinished();
				}
			}
		});
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adPlayer != null) {
					if(adPlayer.isPlaying()) {
						adPlayer.pause();
					} else {
						adPlayer.resume();
					}
				}
			}
		});

		// The time stays hidden until showRemainingTime gets a positive value.
		durationText.setText("00:00");
		durationText.setVisibility(View.GONE);

		setCurrentCompanionNumberVisibility(false);
		
		companions = new ArrayList<AdResource>();
		callbacks = new HashMap<AdResource, AdPlayer.LoadListener>();
	}
	
	/**
	 * Needs at least one queued companion. When the last one is removed, nothing new is loaded and
	 * the WebView keeps its old page.
	 */
	public void advance() {
		if (companions != null) {
			companions.remove(0);
			
			if (!companions.isEmpty()) {
				showCompanion(companions.get(0));
			}
		}
	}

	public void setCurrentCompanionNumberVisibility(Boolean display) {
		if(display){
			companionNumberText.setVisibility(VISIBLE);
		} else {
			companionNumberText.setVisibility(GONE);
		}
		
	}
	
	/**
	 * Needs a non-empty queue.
	 */
	public void showCurrent() {
		if (companions != null) {
			showCompanion(companions.get(0));
		}
	}
	public void addCompanion(AdResource companion, AdPlayer.LoadListener callback) {
		companions.add(companion);
		// Adding after advance resets the total to the remaining size, so the counter restarts.
		companionCount = getNumberOfCompanionAds();
		
		callbacks.put(companion, callback);
	}
	
	public int getNumberOfCompanionAds() {
		return companions.size();
	}
	
	public void showCompanion(AdResource companion) {
		// The position comes from how many have been removed: with 3 added and one advance, this
		// gives 3-2+1, shown as "2/3".
		companionNumberText.setText((companionCount-getNumberOfCompanionAds()+1) + "/" + companionCount);
		// Clears the previous handler, so only static resources forward taps to the player.
		companionWebView.setOnTouchListener(null);
		if(companion.getType().equals(AdResource.ResourceType.STATIC_RESOURCE)) {
			companionWebView.loadUrl(companion.getUrl());
			companionWebView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Acting only on ACTION_UP gives one click per tap. Returning true consumes
					// every touch, so the WebView itself never handles it.
					if (adPlayer != null && event.getAction() == MotionEvent.ACTION_UP) {
						adPlayer.handleClick();
					}
					return true;
				}
			});
		} else if (companion.getType().equals(AdResource.ResourceType.IFRAME_RESOURCE)) {
			companionWebView.loadUrl(companion.getUrl());
		} else {
			// For any other type, the value from getUrl is loaded as HTML markup, not as an
			// address.
			companionWebView.loadData(companion.getUrl(), "text/html", null);
		}
		
		// Called right after loading starts; the WebView may still be fetching the page.
		if (callbacks != null && callbacks.containsKey(companion)) {
			callbacks.get(companion).onLoaded();
		}
	}
	
	public void setAdPlayer(AdPlayer player) {
		adPlayer = player;
	}
	
	public void setOnCompanionAdCloseClickListener(AdListener listener) {
		companionCloseListener = listener;
	}
	
	public void showRemainingTime(final int millis) {
		// Throws ClassCastException if the view was built with a non-Activity context.
		Activity activity = (Activity) getContext();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Zero or negative time hides both the time and the play button.
				if (millis <= 0) {
					durationText.setVisibility(GONE);
					playButton.setVisibility(GONE);
					setPlayButtonVisibility(false);
				} else {

					TimeZone tz = TimeZone.getTimeZone("UTC");
					// With UTC and "mm:ss", 75000 ms prints "01:15"; minutes wrap at 60, so
					// 3660000 ms prints "01:00".
					SimpleDateFormat df = new SimpleDateFormat("mm:ss");
					df.setTimeZone(tz);
					String timestampString = df.format(new Date(millis));
					Log.d(logTag,"ad time remaining is "+ timestampString);

					durationText.setVisibility(VISIBLE);
					durationText.setText("Ad " + timestampString);
				}
			}
		});
	}
	
	public void setCompanionAdVisibility(boolean display) {
		if (companionWebView != null) {
			if(display){
				companionWebView.setVisibility(VISIBLE);
				// The close button always follows the companion's visibility.
				setCloseAdButtonVisibility(display);
			} else {
				companionWebView.setVisibility(GONE);
				setCloseAdButtonVisibility(display);
			}
		}
	}
	
	public void setCloseAdButtonVisibility(boolean display) {
		if(display){
			closeButton.setVisibility(VISIBLE);
		} else {
			closeButton.setVisibility(GONE);
		}
	}
	
	public void setCompanionAdCounterVisibility(boolean display) {
		if(display){
			companionDurationText.setVisibility(VISIBLE);
		} else {
			companionDurationText.setVisibility(GONE);
		}
	}
	
	/**
	 * Shows the raw second count, unformatted.
	 */
	public void setCompanionAdDuration(int seconds) {
		if (companionDurationText != null) {
			companionDurationText.setText(String.valueOf(seconds));
		}
	}
	
	/**
	 * Loads directly, without the queue, counter or callbacks.
	 */
	public void loadCompanionUrl(String url) {
		if (companionWebView != null) {
			companionWebView.loadUrl(url);
		}
	}
	
	public void setPlayIcon(boolean play) {
		if (playButton != null) {
			if(play){
				// The bitmap is decoded again on every call.
				playButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.ic_play_circle_outline));
			} else {
				playButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.ic_pause_circle_outline));
			}
		}
	}
	
	public void setPlayButtonVisibility(boolean display) {
		if (playButton != null) {
			if(display){
				playButton.setVisibility(VISIBLE);
			} else {
				playButton.setVisibility(GONE);
			}
		}
	}
	
	public boolean hasCompanions() {
		// Stays true while any companion is queued, including the one on screen.
		return (companions.size()>0);
	}
}
