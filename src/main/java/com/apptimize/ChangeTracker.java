package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class ChangeTracker extends EventListener {
    private final List<Input> collectedItems;
    private final Map<Long, TestEntry> previousByKey;
    private final Map<Long, TestEntry> currentByKey;
    private final Set<Long> changedKeys;
    private final Map<String, ExperimentValue> byName;
    private final Map<String, Long> keysByName;
    private final Environment sink;
    private PassThroughConverter activeSource;
    private EventEligibilityFilter activeScope;
    private static final String[] strings;

    static {
        final String[] values = new String[6];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        values[3] = decode("");
        values[4] = decode("");
        values[5] = decode("");
        strings = values;
    }

    // Reverses the XOR encoding applied to the string table.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 114;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ChangeTracker(final Map<Long, TestEntry> previousByKey, final Map<Long, TestEntry> currentByKey, final Set<Long> changedKeys, final Map<String, ExperimentValue> byName, final Map<String, Long> keysByName, final List<Input> collectedItems, final Environment sink) {
        this.previousByKey = previousByKey;
        this.currentByKey = currentByKey;
        this.changedKeys = changedKeys;
        this.byName = byName;
        this.keysByName = keysByName;
        this.collectedItems = collectedItems;
        this.sink = sink;
    }

    private void recordValue(final Event event) {
        final TestEntry previous = this.previousByKey.get(event.getId());
        TestEntry entry;
        if (previous != null) {
            entry = TestEntry.merge(event, previous);
            if (RuntimeFlags.flag != 0) {
                entry = TestEntry.create(event);
            }
        }
        else {
            entry = TestEntry.create(event);
        }
        this.currentByKey.put(event.getId(), entry);
        this.changedKeys.add(event.getId());
    }

    @Override
    public boolean onEvent(final Event event) {
        if (this.activeScope.isEnabled()) {
            this.recordValue(event);
        }
        return true;
    }

    @Override
    public boolean onConfigItem(final ConfigItem configItem) {
        if (this.activeSource.getCurrentEvent() != null && this.activeScope.isEnabled()) {
            this.trackChange(this.activeSource.getCurrentEvent(), configItem);
        }
        return super.onConfigItem(configItem);
    }

    private void trackChange(final Event event, final ConfigItem configItem) {
        final int flag = RuntimeFlags.flag;
        if (configItem instanceof ExperimentValue) {
            final ExperimentValue experimentValue = (ExperimentValue) configItem;
            final String name = experimentValue.getName();
            handled: {
                if (this.byName.containsKey(name)) {
                    logged: {
                        if (experimentValue instanceof TestMethodInfo) {
                            SdkLog.info(PreprocessUtil.LOG_TAG, ChangeTracker.strings[4] + ConfigItem.reorderName(name));
                            if (flag == 0) {
                                break logged;
                            }
                        }
                        SdkLog.info(PreprocessUtil.LOG_TAG, ChangeTracker.strings[3] + ConfigItem.reorderName(name));
                    }
                    this.sink.getErrorReporter().recordEvent(ErrorCode.DUPLICATE_NAME);
                    if (flag == 0) {
                        break handled;
                    }
                }
                if (this.keysByName.containsKey(name)) {
                    if (experimentValue instanceof TestMethodInfo) {
                        SdkLog.warn(PreprocessUtil.LOG_TAG, ChangeTracker.strings[1] + ConfigItem.reorderName(name) + ChangeTracker.strings[0]);
                        if (flag == 0) {
                            break handled;
                        }
                    }
                    SdkLog.warn(PreprocessUtil.LOG_TAG, ChangeTracker.strings[2] + ConfigItem.reorderName(name) + ChangeTracker.strings[5]);
                }
            }
            this.byName.put(name, experimentValue);
            this.keysByName.put(name, event.getId());
            if (flag == 0) {
                return;
            }
        }
        if (configItem instanceof DetailedItem) {
            this.collectedItems.add(((DetailedItem) configItem).getInput());
        }
    }

    static PassThroughConverter setActiveSource(final ChangeTracker tracker, final PassThroughConverter activeSource) {
        tracker.activeSource = activeSource;
        return activeSource;
    }

    static EventEligibilityFilter setActiveScope(final ChangeTracker tracker, final EventEligibilityFilter activeScope) {
        tracker.activeScope = activeScope;
        return activeScope;
    }
}
