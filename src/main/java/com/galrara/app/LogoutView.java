/*
 * A LinearLayout that inflates view_logout into itself and keeps its text view, letting callers
 * show it, hide it and set its message. Each constructor runs initView, so setText works as soon
 * as the view is built.
 */
package com.galrara.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LogoutView extends LinearLayout {
	private TextView textView = null;
	
	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	public void setText(String text) {
		if (textView != null) {
			textView.setText(text);
		}
	}
	
	private void initView() {
		inflate(getContext(), R.layout.view_logout, this);
		this.textView = (TextView) findViewById(R.id.textViewLogoutView);
	}
	
	public LogoutView(Context context) {
		super(context);
		initView();
	}

	public LogoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LogoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
}
