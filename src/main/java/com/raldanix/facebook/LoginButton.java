package com.raldanix.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.raldanix.social.R;

/**
 * Signs in to Facebook when the session is not valid and out when it is; its image shows which.
 */
public class LoginButton extends ImageButton {

	private Facebook mFb;
	private Handler mHandler;
	private String[] mPermissions;
	private Activity mActivity;
	private int mActivityCode;
	private SessionListener mSessionListener;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final int activityCode, final Facebook fb,
			final String[] permissions) {
		mActivity = activity;
		mActivityCode = activityCode;
		mFb = fb;
		mPermissions = permissions;
		mHandler = new Handler();

		setImageResource(fb.isSessionValid() ? R.drawable.logout_button : R.drawable.login_button);

		mSessionListener = new SessionListener();
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
		setOnClickListener(new ButtonOnClickListener());
	}

	/** The button leaves with its screen, and its listener with it. */
	@Override
	protected void onDetachedFromWindow() {
		SessionEvents.removeAuthListener(mSessionListener);
		SessionEvents.removeLogoutListener(mSessionListener);
		super.onDetachedFromWindow();
	}

	private final class ButtonOnClickListener implements OnClickListener {
		public void onClick(View arg0) {
			if (mFb.isSessionValid()) {
				SessionEvents.onLogoutBegin();
				AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
				asyncRunner.logout(getContext(), new LogoutRequestListener());
			} else {
				mFb.authorize(mActivity, mPermissions, mActivityCode, new LoginDialogListener());
			}
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionStore.save(mFb, getContext());
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// the listeners update views, so they are told on the UI thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionStore.clear(getContext());
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			setImageResource(R.drawable.logout_button);
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			setImageResource(R.drawable.login_button);
		}
	}
}
