// Stand-in for the Facebook SDK (no sign-in service: the session is never open).
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.model.GraphUser;

/**
 * A plain button: it logs nobody in and never reports a user.
 */
public class LoginButton extends Button {
    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
    }

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }
}
