/*
 * Carries a client Messenger and an image checksum into face detection and fans out each batch of
 * found faces in two ways: a FACE_FOUND message to the Messenger when one was given, and a local
 * FOUND_FACES broadcast while the context is still reachable.
 */
package com.dalvinex.detreclib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvinex.detreclib.detection.FBFace;

import java.lang.ref.WeakReference;

public class DetRecMessenger {
    public Messenger messenger;
    public String bitmap_checksum;
    /**
     * Held weakly so that pending detection does not keep the context alive; once it has been
     * collected, the broadcast is skipped.
     */
    private WeakReference<Context> mContext;
    public DetRecMessenger(Context context, Messenger messenger, String bitmap_checksum) {
        mContext = new WeakReference<Context>(context);
        this.messenger = messenger;
        this.bitmap_checksum = bitmap_checksum;
    }
    /**
     * A RemoteException from the client is printed, and the broadcast below is still sent.
     */
    public void sendFaceUpdateMessage(FBFace[] faces) {
        if (messenger != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArray("faces", faces);
            bundle.putString("bitmap_checksum", bitmap_checksum);
            Message message = Message.obtain();
            message.what = DetRecIntentService.FACE_FOUND;
            message.setData(bundle);
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mContext != null) {
            Context context = mContext.get();
            if (context != null) {
                Intent intent = new Intent(DetRecIntentService.INTENT_ACTION_FOUND_FACES);
                intent.putExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM, bitmap_checksum);
                intent.putExtra(DetRecIntentService.INTENT_EXTRA_FACES, faces);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }
}
