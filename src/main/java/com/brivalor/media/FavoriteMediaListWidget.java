/*
 * Keeps a list of favorite media in step with the favorites database through local broadcasts.
 * Once the activity exists, a receiver adds an item on each MEDIA_ADDED and, on MEDIA_REMOVED,
 * removes it and opens a dialog offering to undo the removal. The database is opened in
 * refreshListData and released with the view. Items reach the list only through those broadcasts
 * or refreshListData, since the public setItems refuses direct calls. The undo dialog is a child
 * fragment that reaches back to this widget's database to re-add the media.
 */
package com.brivalor.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivalor.R;
import com.brivalor.TdDialogFragment;
import com.brivalor.data.MediaBundle;
import com.brivalor.util.Assert;

import java.util.ArrayList;

public abstract class FavoriteMediaListWidget extends MediaListWidget {
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView; null when no view is
     * live.
     */
    private BroadcastReceiver mFavoriteReceiver;
    /**
     * Set by refreshListData and read by the undo dialog; null means there is nothing to re-add
     * into.
     */
    private FavoriteMediaDatabase mMediaDatabase;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create and register a BroadcastReceiver to be notified by the FavoriteMediaDatabase
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle media = intent.getBundleExtra("com.brivalor.extra.Bundle");
                String action = intent.getAction();

                // Only the two actions added to the filter below can arrive, so the final branch
                // reports anything else as an unhandled value.
                if (action.equals("com.brivalor.FavoriteMediaDatabase.action.MEDIA_ADDED"))
                    addItem(media);
                else if (action.equals("com.brivalor.FavoriteMediaDatabase.action.MEDIA_REMOVED")) {
                    removeItem(media);
                    // The item leaves the list at once; the dialog can bring it back through the
                    // database.
                    showRemoveFavoriteDialog(media);
                }
                else
                    Assert.failUnhandledValue(getTag(), action);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.FavoriteMediaDatabase.action.MEDIA_ADDED");
        intentFilter.addAction("com.brivalor.FavoriteMediaDatabase.action.MEDIA_REMOVED");
        // The unregister in onDestroyView matches this registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);

        final Bundle sortBundle = new Bundle();
        sortBundle.putString("Id", "SortByTitle");
        sortList(sortBundle);
    }


    @Override
    public void onDestroyView() {
        // Unregistered the receiver
        if (mFavoriteReceiver != null) {
            // Unregistering before super.onDestroyView, while getActivity still returns the
            // activity, and clearing the field keeps a second call from unregistering twice.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        if (mMediaDatabase != null) {
            // Nulling the field also tells an open undo dialog not to re-add its media.
            mMediaDatabase.release();
            mMediaDatabase = null;
        }

        super.onDestroyView();
    }

    protected void refreshListData() {
        mMediaDatabase = new FavoriteMediaDatabase(getActivity());
        final ArrayList<Bundle> medias = mMediaDatabase.getAllFavorites();
        // Goes straight to super.setItems because this class's own setItems override only asserts.
        super.setItems(medias);
    }

    protected int getLabelId() {
        return R.string.tritonApp_favorites_media_label;
    }

    //----------------------------------------------------------------------------------------------
    // Dialog
    //----------------------------------------------------------------------------------------------

    /**
     * Returns the default layout id for the dialogs used by this class.
     */
    abstract public int getDialogDefaultLayoutId();

    @Override
    public void setItems(ArrayList<Bundle> items) {
        // Should never be called.
        // When the user manually remove a media, FavoriteMediaDatabase will broadcast a message,
        // then this object will update the list according to this message.
        Assert.fail(getTag(), "Should never be called.");
    }

    private void showRemoveFavoriteDialog(final Bundle media) {
        // A removal broadcast without the media bundle leaves nothing to show or re-add.
        if (media == null) {
            Assert.fail(); // Should never happen
            return;
        }

        String msg = getActivity().getString(R.string.tritonApp_favorites_remove_item_message);
        String title = media.getString("Title");
        if (title == null)
            title = "";
        // String.replace throws on a null replacement, hence the empty-string fallbacks. With a
        // message such as "Remove [MEDIA_TITLE] by [ARTIST_NAME]?", a title "Blue" and no artist
        // give "Remove Blue by ?".
        msg = msg.replace("[MEDIA_TITLE]", title);

        String artistName = MediaBundle.getMainArtistName(media);
        if (artistName == null)
            artistName = "";
        msg = msg.replace("[ARTIST_NAME]", artistName);

        final FragmentManager fm = getChildFragmentManager();
        // The widget's tag doubles as the dialog tag in the child manager, so a removal arriving
        // while a dialog is already shown opens no second one.
        Fragment existingDialog = fm.findFragmentByTag(getTag());

        if (existingDialog == null) {
            TdAlertDialog dialog = new TdAlertDialog(getDialogDefaultLayoutId(), msg, media);

            // Showing it through the child fragment manager makes this widget the dialog's parent
            // fragment, which onCancelDialog relies on.
            dialog.show(fm, getTag());
        }
    }

    // Custom alert dialog showing a message with a cancel and an ok button. A public static
    // class, as the fragment manager requires of every fragment it adds.
    @SuppressWarnings("ValidFragment")
    public static class TdAlertDialog extends TdDialogFragment {
        /**
         * Built through this constructor; the fragment manager restores it through the public
         * one, from the arguments. button1 is Cancel (undo) and button2 is OK (keep the removal).
         */
        String mMessage;
        int mLayoutId;
        Bundle mMedia;

        public TdAlertDialog() {
        }

        protected TdAlertDialog(int layoutId, String msg, Bundle media) {
            Bundle args = new Bundle();
            args.putInt("Layout", layoutId);
            args.putString("Message", msg);
            args.putBundle("Media", media);
            setArguments(args);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads back what the three-argument constructor stored, both on first creation and
            // after the fragment manager restores the dialog.
            Bundle args = getArguments();
            mLayoutId = args.getInt("Layout");
            mMessage = args.getString("Message");
            mMedia = args.getBundle("Media");
        }

        @Override
        public int getTitleResourceId() {
            return R.string.tritonApp_favorites_label;
        }

        @Override
        public View onCreateContentView(LayoutInflater inflater) {
            // Inflated without a parent; a null view, or a layout lacking the message or either
            // button id, just leaves that part out.
            final View view = inflater.inflate(mLayoutId, null);

            if (view != null) {
                final TextView textView = (TextView) view.findViewById(android.R.id.message);
                if (textView != null)
                    textView.setText(mMessage);

                final Button btn1 = (Button) view.findViewById(android.R.id.button1);
                if (btn1 != null) {
                    btn1.setText(R.string.tritonApp_common_cancel);
                    btn1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-adds the media before closing; dismiss does not trigger onCancel,
                            // so the media is added only once.
                            onCancelDialog();
                            dismiss();
                        }
                    });
                }

                final Button btn2 = (Button) view.findViewById(android.R.id.button2);
                if (btn2 != null) {
                    btn2.setText(R.string.tritonApp_common_ok);
                    btn2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK only closes, leaving the removal in place.
                            dismiss();
                        }
                    });
                }
            }

            return view;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // A back press or a touch outside cancels the dialog and, like Cancel, undoes the
            // removal.
            super.onCancel(dialog);
            onCancelDialog();
        }

        protected void onCancelDialog() {
            // The list widget that shows this dialog. A null database means the view was
            // destroyed or never loaded. The media is then not re-added.
            FavoriteMediaDatabase mediaDatabase = ((FavoriteMediaListWidget) getParentFragment()).mMediaDatabase;
            if (mediaDatabase != null)
                mediaDatabase.addFavorite(mMedia);
        }
    }
}
