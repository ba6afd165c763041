// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.model.GraphUser;

/**
 * A plain button that says "Log in": it logs nobody in and never reports a user.
 */
public class LoginButton extends Button {
    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Nobody is ever logged in, so the button always offers to log in.
        setText("Log in");
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
    }

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }
}
