/*
 * Runnable that routes one Android Message to the matching call on the handler's target, chosen by
 * the message's what code.
 */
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

        // Codes 1 through 6 each map to exactly one target call. For example, a message with what
        // == 3 goes to broadcastMessage, and 6 stops the target without reading the message.
        switch (msg.what) {
            case 1 : {
                handler.target.handleRegister(msg);
                break;
            }
            case 2 : {
                handler.target.handleMessage(msg);
                break;
            }
            case 3 : {
                handler.target.broadcastMessage(msg);
                break;
            }
            case 4 : {
                handler.target.handleAcquire(msg);
                break;
            }
            case 5 : {
                handler.target.handleRelease(msg);
                break;
            }
            case 6 : {
                handler.target.stop();
                break;
            }
            // Any other code, including 0 or a negative value, goes to the handler class's static
            // fallback together with the handler, not to the target.
            default : {
                BroadcastHandler.handleUnknown(handler, msg);
                break;
            }
        }
    }
}
