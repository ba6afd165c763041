/*
 * Posts a message passed in the launching intent as a Facebook status update once the user is
 * logged in with publish permission. A UiLifecycleHelper built with the status callback receives
 * every lifecycle call and activity result, so the Facebook session can open and report its state.
 * The callback and onResume enable the share button only while the active session is open. A click
 * on share either asks for publish_actions or sends an asynchronous status request, whose
 * completion closes the activity on success or enables the button again on error.
 */
package com.brivalor.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.brivalor.R;
import com.brivalor.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * This activity posts a shared item as a Facebook status update.
 */
public class FacebookActivity extends FragmentActivity implements Request.Callback, LoginButton.UserInfoChangedCallback {
    /**
     * The one publish permission asked for when it is missing; checkPermissions looks for the same
     * string.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private UiLifecycleHelper mUiHelper;
    private LoginButton mLoginButton;
    private TextView mUserNameView;
    private Button mShareButton;

    /* Session callback */
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Only the opened and closed states change the button; intermediate states such as
            // opening leave it as it is.
            if (state.isOpened()) {
                setShareButtonEnabled(true);
                Log.d("FacebookActivity", "Facebook session opened.");
            } else if (state.isClosed()) {
                setShareButtonEnabled(false);
                Log.d("FacebookActivity", "Facebook session closed.");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later lifecycle method forwards to this helper, so it must be created here before
        // any of them runs, and its onCreate receives the saved state.
        mUiHelper = new UiLifecycleHelper(this, mStatusCallback);
        mUiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.tritonapp_facebook_login);

        // User name
        mUserNameView = (TextView) findViewById(R.id.textView1);

        // Facebook button
        mLoginButton = (LoginButton) findViewById(R.id.facebookLoginButton);
        mLoginButton.setUserInfoChangedCallback(this);

        // Share button
        mShareButton = (Button) findViewById(R.id.button1);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        // The button starts disabled until the session callback or onResume reports an open
        // session.
        setShareButtonEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();

        // Brings the button back in line with the active session each time the activity returns,
        // for instance after the login or permission screen closes.
        setShareButtonEnabled(Session.getActiveSession().isOpened());
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        mUiHelper.onSaveInstanceState(savedState);
    }

    @Override
    public void onPause() {
        mUiHelper.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mUiHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login and permission requests started from this activity return here as activity
        // results, and the helper needs them to finish updating the session.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCompleted(Response response) {
        // After an error the user is told and may share again; after success the activity closes.
        if (response.getError() != null) {
            Toast.makeText(this, response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
            setShareButtonEnabled(true);
        } else {
            finish();
        }
    }

    @Override
    public void onUserInfoFetched(GraphUser user) {
        // A null user clears the name label.
        mUserNameView.setText(user == null ? null : user.getName());
    }

    private void setShareButtonEnabled(boolean enabled) {
        mShareButton.setEnabled(enabled);
    }

    private void share() {
        // Without publish_actions the first click only asks for the permission; once it is
        // granted, the user must click again to post.
        if (checkPermissions()) {
            // Get the message
            String msg = getIntent().getStringExtra("message");

            // Create the request
            Request request = Request.newStatusUpdateRequest(Session.getActiveSession(), msg, this);

            // Use all the intent extras as request parameters
            request.setParameters(getIntent().getExtras());

            request.executeAsync();
            // Disabling the button while the request is in flight keeps a second click from
            // posting twice. onCompleted then closes the activity, or enables it again on error.
            setShareButtonEnabled(false);
        } else {
            requestPermissions();
        }
    }

    public boolean checkPermissions() {
        Session session = Session.getActiveSession();
        // When there is no active session, the permission counts as missing.
        return (session == null ? false : session.getPermissions().contains("publish_actions"));
    }

    public void requestPermissions() {
        Session session = Session.getActiveSession();
        // With no active session nothing is requested, so the click has no effect.
        if (session != null) {
            session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
        }
    }
}
