/*
 * Holds only a nested click listener, which reads the number from the clicked view and starts an
 * smsto: intent carrying the invite text from resources.
 */
package com.galvano.platform.account.ui.view.friends;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galvano.platform.JR;
import com.galvano.platform.account.internal.Logger;

/**
 * The friends screen. Only its invite listener, which InviteUsersAdapter gives to the rows of
 * contacts that can be invited, is part of the SDK.
 */
public class JoypleFriendsFragment {

    /**
     * Opens the messaging app with an invitation to the phone number that the clicked view holds
     * as its content description.
     */
    public static class InviteSendSmsOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            // A view with no content description gives the text "null" here, which then goes into
            // the smsto: URI.
            String number = String.valueOf(view.getContentDescription());
            Logger.d("InviteSendSmsOnClickListener: invite %s", number);

            // ACTION_SENDTO with an smsto: URI is answered by messaging apps only; startActivity
            // throws ActivityNotFoundException when none is installed.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            intent.putExtra("sms_body", context.getString(JR.string("joyple_friends_invite_sms_body")));
            context.startActivity(intent);
        }
    }
}
