/*
 * Runs a control-message channel to a server over a StateMachine transport. It opens the
 * connection only while the instance is not stopped, suspended or backgrounded. Inbound commands
 * are dispatched by their type field to the experiment manager, the registry or an optional
 * CommandHandler. Outbound messages either go straight out through sendMessage, which wraps them
 * in an envelope, or go through sendOrQueue, which holds them in a pending queue until a ready
 * command sets serverReady and drains it. The lifecycle flags and serverReady are read and written
 * under the instance monitor; foreground changes arrive through attach, and experiment run events
 * through an observer registered in the constructor.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles control message traffic to and from the server.
 */
public class ServerMessenger {
    /**
     * Shared static switch that changes control flow throughout the class. When it is false, each
     * matched command branch returns after acting. When it is true, execution falls through to
     * later checks, and the send loops stop after their first element.
     */
    public static boolean guard;
    final StateMachine transport;

    final String appKey;
    final String environment;
    final String deviceId;

    private final ExperimentManager stateManager;
    private final ExperimentRegistry experimentRegistry;
    /**
     * Holds messages from sendOrQueue while the server is not ready; created with a size argument
     * of 10 and replayed by drainQueue when the ready command arrives.
     */
    private final JsonQueue<JSONObject> pendingQueue = new JsonQueue<>(10);
    CommandHandler commandHandler;
    Environment env;

    /**
     * Set to true only by the ready command through setServerReady, and read through the
     * synchronized isServerReady so both sides use the same monitor.
     */
    private boolean serverReady = false;

    /**
     * Starts true, so no connection is opened until a foreground notification calls
     * setBackgrounded(false).
     */
    private boolean backgrounded = true;

    /**
     * stopped is set only by stop and is never cleared here, so after stop neither connectIfWanted
     * nor flushIfReady will connect again.
     */
    private boolean suspended, stopped;

    static final String logTag;

    private static final String[] stringTable;

    static {
        // Filled once in static initialisation; the methods below index entries 0 through 68.
        String[] table = new String[69];
        for (int index = 0; index < table.length; index++) {
            table[index] = decode("");
        }
        stringTable = table;
        logTag = ServerMessenger.class.getSimpleName();
    }

    // Strings are stored XOR-encoded with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ServerMessenger(String appKey, String environment, String deviceId, String endpoint, ConnectionFactory connectionFactory, ExperimentManager stateManager, ExperimentRegistry experimentRegistry, Environment env, boolean suspended) {
        this.appKey = appKey;
        this.environment = environment;
        this.deviceId = deviceId;
        // The transport is given a StateListener bound to this messenger, so the connection it
        // manages can report back to this instance.
        this.transport = new StateMachine(endpoint, connectionFactory, new StateListener(this), env);
        this.stateManager = stateManager;
        this.experimentRegistry = experimentRegistry;
        this.env = env;
        this.suspended = suspended;
        // Registers an observer so experiment run events from the manager are forwarded through
        // this messenger.
        stateManager.addRunObserver(new ServerEventForwarder(this));
        if (guard) {
            SdkLog.guard = !SdkLog.guard;
        }
    }

    /**
     * Applies the same three-flag check as connectIfWanted, exposed publicly so callers can
     * request a connection attempt.
     */
    public synchronized void flushIfReady() {
        if(!this.stopped && !this.suspended && !this.backgrounded) {
            this.transport.connect();
        }
    }

    synchronized void setServerReady(boolean ready) {
        this.serverReady = ready;
    }

    private synchronized boolean isServerReady() {
        return this.serverReady;
    }

    public void attach(ForegroundObservable callback) {
        callback.addListener(new MessengerForegroundListener(this));
    }

    public void setCommandHandler(CommandHandler handler) {
        this.commandHandler = handler;
    }

    /**
     * Moving to the background drops the connection; returning to the foreground reconnects only
     * if the instance is also not stopped or suspended.
     */
    synchronized void setBackgrounded(boolean backgrounded) {
        this.backgrounded = backgrounded;
        if(backgrounded) {
            this.disconnect();
            if(!guard) {
                return;
            }
        }
        this.connectIfWanted();
    }

    public synchronized void setSuspended(boolean suspended) {
        // An unchanged value returns early, which avoids a redundant disconnect or reconnect.
        if(this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if(suspended) {
            this.disconnect();
            if(!guard) {
                return;
            }
        }
        this.connectIfWanted();
    }

    public synchronized void stop() {
        this.stopped = true;
        this.disconnect();
    }

    /**
     * Not synchronized itself; every caller shown already holds the instance monitor.
     */
    private void disconnect() {
        this.transport.disconnect();
    }

    private synchronized void connectIfWanted() {
        if(!this.stopped && !this.suspended && !this.backgrounded) {
            this.transport.connect();
        }
    }

    /**
     * Compares the command type against table entries one after another. With guard false, the
     * first match handles the message and returns. A type matching no entry reaches the end, where
     * it is logged as an error and the connection is reset.
     */
    public void handleServerMessage(JSONObject message, Environment env) {
        String commandType = message.optString(stringTable[36]);
        if(commandType == null) {
            SdkLog.error(logTag, stringTable[39]);
            this.transport.resetConnection();
            if(!guard) {
                return;
            }
        }

        // Clears experiments first; the handler refresh happens only when a handler is set,
        // otherwise the method returns early.
        if(commandType.equals(stringTable[48])) {
            this.stateManager.clearExperiments();
            if(this.commandHandler == null) {
                return;
            }
            this.commandHandler.refresh();
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[21])) {
            this.logReceived(message);
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[23])) {
            this.notSupported(message);
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[28])) {
            this.resetState();
            if(!guard) {
                return;
            }
        }

        // This type is accepted with no action and returns whatever guard holds.
        if(commandType.equals(stringTable[25])) {
            return;
        }

        if(commandType.equals(stringTable[31])) {
            this.experimentRegistry.refresh();
            if(!guard) {
                return;
            }
        }

        // Every handler-backed command follows the same pattern: with no handler set, it logs a
        // warning and returns (when guard is false) instead of dereferencing null.
        if(commandType.equals(stringTable[30])) {
            if(this.commandHandler == null) {
                SdkLog.warn(logTag, stringTable[32]);
                if(!guard) {
                    return;
                }
            }
            this.commandHandler.handleInspect(message);
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[26])) {
            if(this.commandHandler == null) {
                SdkLog.warn(logTag, stringTable[20]);
                if(!guard) {
                    return;
                }
            }
            this.commandHandler.handleHighlight(message);
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[17])) {
            if(this.commandHandler == null) {
                SdkLog.warn(logTag, stringTable[19]);
                if(!guard) {
                    return;
                }
            }
            this.commandHandler.handleCapture(message);
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[18])) {
            if(this.commandHandler == null) {
                SdkLog.warn(logTag, stringTable[42]);
                if(!guard) {
                    return;
                }
            }
            this.commandHandler.handleEdit(message);
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[38])) {
            if(this.commandHandler == null) {
                SdkLog.warn(logTag, stringTable[24]);
                if(!guard) {
                    return;
                }
            }
            // An update is applied and then followed by a refresh, so the handler rebuilds after
            // the change.
            this.commandHandler.handleUpdate(message);
            this.commandHandler.refresh();
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[35])) {
            // Marks the server ready before draining, so sendOrQueue calls made from here on send
            // directly rather than adding to the queue being replayed.
            this.setServerReady(true);
            ServerSession.markReady();
            this.drainQueue();
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[49])) {
            if(this.commandHandler == null) {
                SdkLog.warn(logTag, stringTable[29]);
                if(!guard) {
                    return;
                }
            }
            this.commandHandler.handleSelect(message);
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[41])) {
            try {
                // Parses the nested snapshot, applies it, and then reports the resulting
                // assignments using a context built after the apply. A MalformedResponseException
                // is logged and ends handling; a JSONException is logged and returns unless guard
                // is set.
                ExperimentSnapshot snapshot = ExperimentSnapshot.fromJson(message.getJSONObject(stringTable[45]), env);
                this.stateManager.applyExperiments(snapshot);
                EvaluationContext context = this.stateManager.buildContext();
                this.sendAssignments(snapshot.getAssignments(), context);
                return;
            } catch (MalformedResponseException e) {
                SdkLog.error(logTag, stringTable[37], e);
                return;
            } catch (JSONException e) {
                SdkLog.error(logTag, stringTable[46], e);
                if(!guard) {
                    return;
                }
            }
        }

        if(commandType.equals(stringTable[27])) {
            this.sendKnownKeys();
            if(!guard) {
                return;
            }
        }

        if(commandType.equals(stringTable[47])) {
            // When the integer field equals 8, the messenger stops itself permanently and logs an
            // info line, adding the connection description when it differs from a fixed table
            // entry. Any other value is logged as an error and the connection is reset.
            if(message.optInt(stringTable[22]) == 8) {
                this.stop();
                String detail = "";
                if(!stringTable[34].equals(this.transport.describeConnection())) {
                    detail = stringTable[33] + this.transport.describeConnection();
                }

                SdkLog.info(logTag, stringTable[40] + detail + stringTable[43]);
                if(!guard) {
                    return;
                }
            }
            SdkLog.error(logTag, stringTable[44] + message);
            this.transport.resetConnection();
            if(!guard) {
                return;
            }
        }

        SdkLog.error(logTag, stringTable[16] + message);
        this.transport.resetConnection();
    }

    public boolean isReady() {
        return this.transport.isConnected();
    }

    /**
     * Wraps the payload under a fixed type entry and sends it through the transport at once,
     * bypassing the ready check. On a JSONException the message is dropped with a warning.
     */
    public void sendMessage(JSONObject message) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put(stringTable[63], stringTable[62]);
            wrapper.put(stringTable[61], message);
            this.transport.send(wrapper);
        } catch (JSONException e) {
            SdkLog.warn(logTag, stringTable[60], e);
        }
    }

    /**
     * With guard false, a ready server receives the message now and nothing is queued; otherwise
     * the message waits in pendingQueue for the ready command.
     */
    public void sendOrQueue(JSONObject message) {
        if(this.isServerReady()) {
            this.sendMessage(message);
            if(!guard) {
                return;
            }
        }
        this.pendingQueue.add(message);
    }

    /**
     * Replays the queued messages in the order getAll returns them, each through sendMessage so
     * each gets the envelope.
     */
    private void drainQueue() {
        for (JSONObject message : this.pendingQueue.getAll()) {
            this.sendMessage(message);
            if(guard) {
                break;
            }
        }
    }

    /**
     * A missing data field is logged as a warning instead of being thrown back to
     * handleServerMessage.
     */
    public void logReceived(JSONObject message) {
        try {
            String data = message.getString(stringTable[57]);
            SdkLog.info(logTag, stringTable[59] + data);
        } catch (JSONException e) {
            SdkLog.warn(logTag, stringTable[58], e);
        }
    }

    /**
     * Always throws, so this command type propagates an UnsupportedOperationException out of
     * handleServerMessage to its caller.
     */
    private void notSupported(JSONObject message) {
        throw new UnsupportedOperationException(stringTable[50]);
    }

    private void resetState() {
        this.stateManager.clearExperiments();
    }

    /**
     * Sent directly through sendMessage rather than queued. The properties map becomes a nested
     * JSON object alongside the name and the type's key.
     */
    public void sendTypedEvent(String name, KeyedItem type, Map<String, Object> properties) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(stringTable[56], stringTable[54]);
            msg.put(stringTable[53], name);
            msg.put(stringTable[51], type.getKey());
            msg.put(stringTable[55], new JSONObject(properties));
            this.sendMessage(msg);
        } catch (JSONException e) {
            SdkLog.error(logTag, stringTable[52]);
        }
    }

    /**
     * Routed through sendOrQueue, so events raised before the ready command are held and sent
     * later.
     */
    public void sendEvent(String eventName) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(stringTable[3], stringTable[0]);
            msg.put(stringTable[1], eventName);
            this.sendOrQueue(msg);
        } catch (JSONException e) {
            SdkLog.error(logTag, stringTable[2]);
        }
    }

    /**
     * Also queued until ready. The reflection log entry is written after the message is handed
     * off, and is skipped when building the message throws.
     */
    public void sendEnrollment(long experimentId) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(stringTable[68], stringTable[67]);
            msg.put(stringTable[64], experimentId);
            this.sendOrQueue(msg);
            ReflectionLog.log(stringTable[66]);
        } catch (JSONException e) {
            SdkLog.error(logTag, stringTable[65]);
        }
    }

    /**
     * Entries without a variant id are skipped when guard is false. Each remaining entry is
     * wrapped in an AssignmentEntry that carries the shared context. For example, entries with
     * variant ids 7, null and 9 yield a two-element array.
     */
    public void sendAssignments(List<Event> sortedEntries, EvaluationContext context) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(stringTable[5], stringTable[6]);
            JSONArray assignments = new JSONArray();

            for (Event entry : sortedEntries) {
                Long variantId = entry.getVariantId();
                if(variantId == null && !guard) {
                    continue;
                }
                assignments.put(new AssignmentEntry(this, variantId, entry, context));
                if(guard) {
                    break;
                }
            }

            msg.put(stringTable[7], assignments);
            this.sendMessage(msg);
        } catch (JSONException e) {
            SdkLog.error(logTag, stringTable[4]);
        }
    }

    /**
     * Sends the keys of the settings for the current attribute scope. It calls transport.send
     * directly, so this message gets neither the envelope nor the ready check.
     */
    public void sendKnownKeys() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(stringTable[11], stringTable[10]);
            JSONArray array = new JSONArray();

            for (String key : this.stateManager.getSettingsFor(AttributeScope.current()).keySet()) {
                array.put(key);
                if(guard) {
                    break;
                }
            }

            msg.put(stringTable[8], array);
            this.transport.send(msg);
        } catch (JSONException e) {
            SdkLog.error(logTag, stringTable[9]);
        }
    }

    /**
     * Each registry value is a list of ApptimizeVar, cast from a raw iterator. Every variable
     * becomes a VariableEntry holding its name and current value, and the result is sent raw
     * through the transport like sendKnownKeys.
     */
    public void sendVariables() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(stringTable[13], stringTable[12]);
            JSONArray vars = new JSONArray();
            Iterator iterator = VariantRegistry.getRegistry().values().iterator();

            while(iterator.hasNext()) {
                for (ApptimizeVar var : (List<ApptimizeVar>) iterator.next()) {
                    String name = VariableAccess.getName(var);
                    Object value = VariableAccess.getValue(var);
                    vars.put(new VariableEntry(this, var, name, value));
                    if(guard) {
                        break;
                    }
                }

                if(guard) {
                    break;
                }
            }

            msg.put(stringTable[14], vars);
            this.transport.send(msg);
        } catch (JSONException e) {
            SdkLog.error(logTag, stringTable[15]);
        }
    }
}
