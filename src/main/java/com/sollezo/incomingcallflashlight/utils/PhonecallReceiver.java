/*
 * Handles three broadcast actions, each in its own way. An outgoing-call broadcast only records
 * the dialled number. An SMS broadcast joins its parts and reports the sender, the body and a
 * time. A phone-state broadcast maps its state string to a TelephonyManager call state and feeds a
 * small state machine. That machine compares each new state with the previous one, held in static
 * fields, and the pair decides which abstract callback fires, so subclasses see calls as received,
 * answered, missed, ended or outgoing.
 */
package com.sollezo.incomingcallflashlight.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone-state, outgoing-call and SMS broadcasts into call and message callbacks. The
 * call state is static, because a new receiver instance may handle each broadcast.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starts at IDLE, so an OFFHOOK that arrives without a RINGING before it counts as an outgoing
     * call.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set whenever RINGING or OFFHOOK is entered, and lastState only leaves IDLE through those
     * cases, so it is set before any IDLE branch reads it.
     */
    private static Date callStartTime;
    /**
     * Only read when IDLE follows OFFHOOK, to choose between the incoming-ended and outgoing-ended
     * callbacks.
     */
    private static boolean isIncoming;
    /**
     * Carries the number from the ringing or outgoing-call broadcast into later OFFHOOK and IDLE
     * callbacks, whose own broadcasts may carry no number.
     */
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            // No callback here; the outgoing call is reported when the OFFHOOK broadcast that
            // follows finds lastState IDLE.
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
            // A long message arrives as several parts, one per PDU; their bodies are joined in
            // order to give the full text.
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            StringBuilder body = new StringBuilder();
            for (SmsMessage part : parts) {
                body.append(part.getMessageBody());
            }
            // Sender and time come from the first part only, and the time is the part's own
            // timestamp, not the moment of receipt.
            onMessageReceived(context, parts[0].getOriginatingAddress(), body.toString(),
                    new Date(parts[0].getTimestampMillis()));
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Any state string other than RINGING or OFFHOOK, including a missing extra, counts as
            // IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            // The incoming number is passed for every state, but only the RINGING case reads it.
            onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // Repeated states are dropped, so two RINGING broadcasts for one call give one callback,
        // and an IDLE while already idle does nothing.
        if (state == lastState) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callStartTime = new Date();
                // OFFHOOK straight after RINGING means the incoming call was answered; after IDLE
                // it means a call was dialled out.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = true;
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                } else {
                    isIncoming = false;
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE straight after RINGING means the phone never went off hook, so the call was
                // missed; otherwise lastState was OFFHOOK and isIncoming picks the ended callback.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after the callbacks, so every branch above still sees the previous state.
        lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    /**
     * start is the first part's timestamp.
     */
    protected abstract void onMessageReceived(Context ctx, String msgFrom, String msgBody, Date start);
}
