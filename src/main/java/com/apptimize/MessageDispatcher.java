package com.apptimize;

import android.os.Message;

class MessageDispatcher implements Runnable {
    final BroadcastHandler handler;
    final Message msg;
    MessageDispatcher(BroadcastHandler handler, Message message) {
        this.handler = handler;
        this.msg = message;
    }
    @Override
    public void run() {

        switch (msg.what) {
            case 1 : {
                handler.target.onAppForegrounded(msg);
                break;
            }
            case 2 : {
                handler.target.onSynced(msg);
                break;
            }
            case 3 : {
                handler.target.onInitialized(msg);
                break;
            }
            case 4 : {
                handler.target.onUserIdChanged(msg);
                break;
            }
            case 5 : {
                handler.target.onCustomerUserIdChanged(msg);
                break;
            }
            case 6 : {
                handler.target.onCustomerUserAttributesChanged();
                break;
            }
            default : {
                BroadcastHandler.handleUnknown(handler, msg);
                break;
            }
        }
    }
}
