// Stand-in for the Facebook SDK 3 LoginButton (sign-in service stand-in): a plain button; no
// session ever opens from it.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.List;

public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
	}

	/**
	 * Permissions are ignored here, unlike the SDK.
	 */
	public void setReadPermissions(List<String> permissions) {
	}
}
