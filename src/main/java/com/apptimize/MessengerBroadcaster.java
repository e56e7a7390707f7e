/*
 * Links this process with other processes of the app through android.os.Messenger. Processes
 * register a reply Messenger; this object acknowledges them, replays cached state bundles, relays
 * broadcasts, and sends change notices. It records which pids reported each key, to detect a
 * differing state id, and grants one active id at a time through acquire and release. Once
 * stopped, it tells every registered process and any that register later. Before each broadcast or
 * notice, processes missing from ActivityManager's running list are dropped. The what codes sent
 * are 1 change notice, 2 state, 3 acquire reply, 4 registration acknowledgement and 5 stop.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"PMD.InsufficientStringBufferDeclaration"})
class MessengerBroadcaster extends MessageBroadcaster {

    static final String TAG = MessengerBroadcaster.class.getSimpleName();
    private final EventRecorder recorder;
    private final Context context;
    private final int pid;

    // Registered pids; always updated together with replyMessengers, so both hold the same pids.
    private Set<Integer> pids = new HashSet<Integer>();
    private Map<Integer, Messenger> replyMessengers = new HashMap<Integer, Messenger>();
    // Latest broadcast bundle for each signature and session id pair, replayed to every process
    // that registers later.
    private Map<String, Bundle> pendingBundles = new HashMap<String, Bundle>();
    private final SessionRegistry registry;
    private Messenger messenger = null;
    private LooperProvider looperHolder;
    private boolean stopped = false;

    // pids that have reported for each key
    private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();

    // id of the process currently allowed to modify state, 0 if none
    private int activeId = 0;

    // string literals are stored encoded and decoded once at class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public MessengerBroadcaster(SessionRegistry registry, Context context, EventRecorder recorder) {
        this.registry = registry;
        this.context = context;
        this.recorder = recorder;
        // This process's own pid, used to ignore its own reports and to skip itself in
        // notifyChanged.
        pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // Created once on first call; the handler runs on the looper supplied by LooperProvider,
        // whose holder stays referenced in looperHolder.
        if (messenger == null) {
            looperHolder = LooperProvider.get();
            messenger = new Messenger(new BroadcastHandler(this, looperHolder.getLooper()));
        }
        return messenger;
    }

    private Set<Integer> pidsFor(String key) {
        if (!pidsByKey.containsKey(key)) {
            pidsByKey.put(key, new HashSet<Integer>());
        }
        return pidsByKey.get(key);
    }

    private void sendWithRetry(Messenger messenger, Message message) {
        boolean retry = true;
        // At most three sends. Only a TransactionTooLargeException on API 15 and up is retried,
        // after a 30 ms pause; if the third attempt fails too, the message is dropped without a
        // log. Any other RemoteException is logged once and not retried.
        for (int i = 0; retry && (i < 3); i++) {
            retry = false;
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e2) {
                        // go on with the next attempt
                    }
                } else {
                    SdkLog.warn(TAG, STRINGS[2], e);
                }
            }
        }
    }

    public void handleRegister(Message msg) {
        int pid = msg.getData().getInt(STRINGS[3]);

        //handle registration
        pids.add(pid);
        // Registering the same pid again replaces its earlier reply Messenger.
        replyMessengers.put(pid, msg.replyTo);

        //respond to registration
        Message response = Message.obtain();
        response.what = 4;
        sendWithRetry(msg.replyTo, response);

        // A process registering after stop still gets the acknowledgement, then the stop message,
        // but no cached state.
        if (stopped) {
            Message stopMessage = Message.obtain();
            stopMessage.what = 5;
            sendWithRetry(msg.replyTo, stopMessage);
            return;
        }

        //send initial states
        for (Map.Entry<String, Bundle> entry : pendingBundles.entrySet()) {
            Message stateMessage = Message.obtain();
            stateMessage.what = 2;
            stateMessage.setData(entry.getValue());
            sendWithRetry(msg.replyTo, stateMessage);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        String key = bundle.getString(STRINGS[9]);
        String channel = bundle.getString(STRINGS[6]);
        long remoteStateId = bundle.getLong(STRINGS[11]);
        Object[] args = (Object[]) bundle.getSerializable(STRINGS[8]);
        Reporter reporter = registry.reporterFor(key);
        final int pid = bundle.getInt(STRINGS[7]);

        pidsFor(key).add(pid);
        //ignore updates sent from this process
        if (pid != this.pid) {
            // report returns this process's state id for the channel, compared below with the
            // sender's id.
            final long localStateId = reporter.report(channel, args);

            //if only one other process has reported for this key but the values differ,
            //record an event to sync them
            if ((pidsFor(key).size() == 1) && remoteStateId != localStateId) {
                // Adding this pid makes the size 2, so later mismatches for the key are not
                // recorded again until notifyChanged clears the set.
                pidsFor(key).add(this.pid);
                SdkLog.info(TAG, String.format(STRINGS[10],
                        channel, key, Arrays.toString(args), remoteStateId, localStateId));
                recorder.recordEventWithData(ErrorCode.NOTIFY, new StateMismatchReport(this, key, channel, args, remoteStateId, localStateId));
            }
        }
        //always flush the reporter
        reporter.getSink().flush();
    }

    @Override
    public void broadcastMessage(Message msg) {
        // The copy is retagged as a state message, so the caller's Message keeps its own what
        // code.
        Message msgCopy = Message.obtain(msg);
        msgCopy.what = 2;
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
            sendWithRetry(entry.getValue(), msgCopy);
        }

        //cache the message as the most recent
        Bundle bundle = msg.getData();
        String sessionId = bundle.getString(STRINGS[0]);
        String signature = bundle.getString(STRINGS[1]);
        // A later broadcast with the same signature and session id replaces the cached bundle.
        pendingBundles.put(signature + "" + sessionId, bundle);
    }

    final void handleAcquire(Message msg) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;

        // Grants when no one holds the id or the requester already holds it; e.g. with activeId 0,
        // a request with 42 succeeds, then 7 is refused with arg1 0 until 42 releases.
        if ((this.activeId == msg.arg1) || (this.activeId == 0)) {
            this.activeId = msg.arg1;
            reply.arg1 = 1;
        }

        sendWithRetry(msg.replyTo, reply);
    }

    final void handleRelease(Message msg) {
        // A release from any id other than the holder changes nothing.
        if (this.activeId == msg.arg1) {
            this.activeId = 0;
        }
    }

    final void stop() {
        // Repeated calls send the stop message only once.
        if (!stopped) {
            stopped = true;
            Message message = Message.obtain();
            message.what = 5;
            for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
                sendWithRetry(entry.getValue(), message);
            }
        }
    }

    private void pruneDeadProcesses() {
        ActivityManager manager = (ActivityManager) context.getSystemService(STRINGS[4]);
        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();
        // With no process list available, nothing is pruned and every registration is kept.
        if (processInfos == null) {
            SdkLog.info(TAG, STRINGS[5]);
            return;
        }
        Set<Integer> livePids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo pInfo : processInfos) {
            livePids.add(pInfo.pid);
        }
        for (Iterator<Integer> it = pids.iterator(); it.hasNext(); ) {
            Integer pid = it.next();
            if (!livePids.contains(pid)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over pids.
                it.remove();
                replyMessengers.remove(pid);
            }
        }
    }

    private boolean isSoleOwner(int pid, String key) {
        // True only when the key's reporter set is exactly this one pid.
        return (pidsFor(key).size() == 1) && (pidsFor(key).contains(pid));
    }

    @Override
    public void notifyChanged(String sessionId, long stateId) {
        pruneDeadProcesses();
        final Bundle bundle = new Bundle();
        bundle.putString(STRINGS[13], sessionId);
        bundle.putLong(STRINGS[12], stateId);

        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);
        //skip this process and the sole owner of the key
        for (Map.Entry<Integer, Messenger> entry : replyMessengers.entrySet()) {
            // Example: reporters for the session {200}, registered pids 200, 300 and own 100 means
            // only 300 is notified; with reporters {200, 100}, 200 is notified as well.
            if (!entry.getKey().equals(pid) && !isSoleOwner(entry.getKey(), sessionId)) {
                sendWithRetry(entry.getValue(), message);
            }
        }

        // Clearing the set makes the next round of reports for this session start empty.
        pidsFor(sessionId).clear();
    }
}
