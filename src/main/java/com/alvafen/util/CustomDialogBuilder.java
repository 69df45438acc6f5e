/*
 * Dialog builder that replaces the standard alert layout with custom_dialog_layout. It routes the
 * title, subtitle, icon, message, image and extra content into views of that layout instead of the
 * platform's own. The constructor inflates the layout and caches the title-area views. Most
 * setters write to those views and return the builder for chaining, and show hides the title panel
 * when no title text was set.
 */
package com.alvafen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

public class CustomDialogBuilder extends AlertDialog.Builder {

	private LinearLayout mTopPanel;

	private TextView mTitle;
	private TextView mSubTitle;

	private View mDivider;
	private View mDialogView;

	private ImageView mIcon;

	public CustomDialogBuilder(Context context) {
		// Uses the app's dialog style on Lollipop and later. On older versions it passes 0, so the
		// builder falls back to the context's default alert theme.
		super(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.style.AvionAlertDialog : 0);

		mDialogView = View.inflate(context, R.layout.custom_dialog_layout, null);
		setView(mDialogView);
		mTopPanel = (LinearLayout) mDialogView.findViewById(R.id.top_panel);
		mTitle = (TextView) mDialogView.findViewById(R.id.title_text);
		mSubTitle = (TextView) mDialogView.findViewById(R.id.subtitle);
		mDivider = (View) mDialogView.findViewById(R.id.title_divider);
		mIcon = (ImageView) mDialogView.findViewById(R.id.title_icon);
	}

	/**
	 * Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
	 * IllegalArgumentException for anything it cannot parse. The same holds for
	 * setTitleColor(String).
	 */
	public CustomDialogBuilder setDividerColor(String color){
		mDivider.setBackgroundColor(Color.parseColor(color));
		return this;
	}
	
	public CustomDialogBuilder setDividerColor(int color){
		mDivider.setBackgroundColor(color);
		return this;
	}

	/**
	 * Sends the text to the custom title view and leaves the platform title unset, which is why
	 * show judges the panel by this view's text.
	 */
	public CustomDialogBuilder setTitle(CharSequence text) {
		mTitle.setText(text);
		return this;
	}

	public CustomDialogBuilder setTitle(int resource) {
		mTitle.setText(resource);
		return this;
	}

	public CustomDialogBuilder setTitleColor(String color) {
		mTitle.setTextColor(Color.parseColor(color));
		return this;
	}

	public CustomDialogBuilder setTitleColor(int color) {
		mTitle.setTextColor(color);
		return this;
	}

	/**
	 * Setting a subtitle also makes its view visible, and nothing here hides it again.
	 */
	public CustomDialogBuilder setSubTitle(CharSequence text) {
		mSubTitle.setText(text);
		mSubTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public CustomDialogBuilder setSubTitle(int resource) {
		mSubTitle.setText(resource);
		mSubTitle.setVisibility(View.VISIBLE);
		return this;
	}

	@Override
	public CustomDialogBuilder setIcon(int resId) {
		mIcon.setImageResource(resId);
		return this;
	}

	@Override
	public CustomDialogBuilder setIcon(Drawable icon) {
		mIcon.setImageDrawable(icon);
		return this;
	}

	/**
	 * Each call adds another child to the customPanel frame, so repeated calls stack views instead
	 * of replacing them.
	 */
	public CustomDialogBuilder setCustomView(int resource, Context context) {
		View customPanel = View.inflate(context, resource, null);
		FrameLayout customContent = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
		customContent.addView(customPanel);
		return this;
	}

	public CustomDialogBuilder setCustomView(View v){
		FrameLayout customContent = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
		customContent.addView(v);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		TextView messageTextView = (TextView) mDialogView.findViewById(R.id.alertMessage);
		messageTextView.setText(message);
		messageTextView.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog.Builder setMessage(int messageId) {
		TextView messageTextView = (TextView) mDialogView.findViewById(R.id.alertMessage);
		messageTextView.setText(messageId);
		messageTextView.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog.Builder setSecondaryMessage(int messageId){
		TextView messageTextView = (TextView) mDialogView.findViewById(R.id.secondaryMessage);
		messageTextView.setText(messageId);
		messageTextView.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog.Builder setImage(int imageId) {
		ImageView contentImage = (ImageView) mDialogView.findViewById(R.id.alertImage);
		contentImage.setImageResource(imageId);
		contentImage.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * Compares the title view's text with the empty string. When they match, the top panel is set
	 * to GONE before the base builder creates and shows the dialog, which overrides an earlier
	 * setTitleVisible(true).
	 */
	public AlertDialog show() {
		if (mTitle.getText().equals("")) {
			mDialogView.findViewById(R.id.top_panel).setVisibility(View.GONE);
		}
		return super.show();
	}

	/**
	 * These three setters return nothing, so unlike the others they cannot be chained.
	 */
	public void setTitleBackground(int color) {
		mTopPanel.setBackgroundColor(color);
	}

	public void setTitleVisible(boolean visible) {
		mTopPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setTitleTextSize(int sp) {
		mTitle.setTextSize(sp);
	}
}
