/*
 * Records events and experiment values into maps, sets and a list that the caller passes to the
 * constructor, changing those collections in place. An event is recorded only while the
 * eligibility filter is enabled. Each recorded event is stored in currentByKey under its id,
 * merged with any entry for that id in previousByKey, and the id is added to changedKeys. A config
 * item is handled only when the event filter has a current event and eligibility is enabled.
 * Experiment values are then indexed by name, and inputs of detailed items are collected. Both
 * filters are assigned only through the static setters and are used without null checks, so both
 * must be set before any event or config item arrives.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class ChangeTracker extends EventListener {
    private final List<Input> collectedItems;
    private final Map<Long, TestEntry> previousByKey;
    private final Map<Long, TestEntry> currentByKey;
    private final Set<Long> changedKeys;
    private final Map<String, ExperimentValue> valuesByName;
    private final Map<String, Long> idsByName;
    private final Environment environment;
    /**
     * Holds the event being processed; its current event is the one that config items are
     * attributed to.
     */
    private PassThroughConverter eventFilter;
    private EventEligibilityFilter eligibility;
    /**
     * Log message fragments used by trackChange; indices 0 to 5 are filled once in the static
     * block.
     */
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
            // The key repeats every five characters, and applying the same XOR a second time gives
            // back the input.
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
        // Interning means equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }

    /**
     * The collections are stored as given, not copied, so every later write is visible to whoever
     * passed them in.
     */
    public ChangeTracker(final Map<Long, TestEntry> previousByKey, final Map<Long, TestEntry> currentByKey, final Set<Long> changedKeys, final Map<String, ExperimentValue> valuesByName, final Map<String, Long> idsByName, final List<Input> collectedItems, final Environment environment) {
        this.previousByKey = previousByKey;
        this.currentByKey = currentByKey;
        this.changedKeys = changedKeys;
        this.valuesByName = valuesByName;
        this.idsByName = idsByName;
        this.collectedItems = collectedItems;
        this.environment = environment;
    }

    /**
     * When previousByKey holds an entry for this id, the new entry is merged from the event and
     * that entry; otherwise it is built from the event alone. Either way it replaces any current
     * entry for the id.
     */
    private void recordEntry(final Event event) {
        final TestEntry previous = this.previousByKey.get(event.getId());
        TestEntry entry;
        if (previous != null) {
            entry = TestEntry.merge(event, previous);
            // With a nonzero RuntimeFlags.flag, the merged entry is discarded and a fresh one is
            // built from the event alone.
            if (RuntimeFlags.flag != 0) {
                entry = TestEntry.create(event);
            }
        }
        else {
            entry = TestEntry.create(event);
        }
        this.currentByKey.put(event.getId(), entry);
        // changedKeys is a set, so several events with the same id leave a single key.
        this.changedKeys.add(event.getId());
    }

    @Override
    public boolean onEvent(final Event event) {
        if (this.eligibility.isEnabled()) {
            this.recordEntry(event);
        }
        // Returns true whether or not the event was recorded.
        return true;
    }

    @Override
    public boolean onConfigItem(final ConfigItem configItem) {
        if (this.eventFilter.getCurrentEvent() != null && this.eligibility.isEnabled()) {
            this.trackChange(this.eventFilter.getCurrentEvent(), configItem);
        }
        // The base class handles every config item, including those skipped above.
        return super.onConfigItem(configItem);
    }

    /**
     * For an ExperimentValue, the name is looked up in valuesByName first and then in idsByName.
     * Both maps are then overwritten, so the latest value wins. For example, name n seen under
     * event 7 and then under event 9 logs a duplicate message, reports DUPLICATE_NAME, and leaves
     * n mapped to the second value and to id 9.
     */
    private void trackChange(final Event event, final ConfigItem configItem) {
        final int flag = RuntimeFlags.flag;
        if (configItem instanceof ExperimentValue) {
            final ExperimentValue experimentValue = (ExperimentValue) configItem;
            final String name = experimentValue.getName();
            handled: {
                if (this.valuesByName.containsKey(name)) {
                    logged: {
                        // With flag zero, a TestMethodInfo gets only the strings[4] message and
                        // any other value gets only strings[3]; both cases report DUPLICATE_NAME.
                        if (experimentValue instanceof TestMethodInfo) {
                            SdkLog.info(EnrollmentRegistry.LOG_TAG, ChangeTracker.strings[4] + ConfigItem.reorderName(name));
                            if (flag == 0) {
                                break logged;
                            }
                        }
                        SdkLog.info(EnrollmentRegistry.LOG_TAG, ChangeTracker.strings[3] + ConfigItem.reorderName(name));
                    }
                    this.environment.getErrorReporter().recordEvent(ErrorCode.DUPLICATE_NAME);
                    if (flag == 0) {
                        break handled;
                    }
                }
                // With flag zero, this is reached only for names that are not in valuesByName.
                if (this.idsByName.containsKey(name)) {
                    if (experimentValue instanceof TestMethodInfo) {
                        SdkLog.warn(EnrollmentRegistry.LOG_TAG, ChangeTracker.strings[1] + ConfigItem.reorderName(name) + ChangeTracker.strings[0]);
                        if (flag == 0) {
                            break handled;
                        }
                    }
                    SdkLog.warn(EnrollmentRegistry.LOG_TAG, ChangeTracker.strings[2] + ConfigItem.reorderName(name) + ChangeTracker.strings[5]);
                }
            }
            this.valuesByName.put(name, experimentValue);
            this.idsByName.put(name, event.getId());
            // With flag zero, an ExperimentValue never reaches the DetailedItem branch, even when
            // it is one.
            if (flag == 0) {
                return;
            }
        }
        if (configItem instanceof DetailedItem) {
            this.collectedItems.add(((DetailedItem) configItem).getInput());
        }
    }

    /**
     * Returns its argument, so the call can be used inside an assignment expression.
     */
    static PassThroughConverter setEventFilter(final ChangeTracker tracker, final PassThroughConverter eventFilter) {
        tracker.eventFilter = eventFilter;
        return eventFilter;
    }

    static EventEligibilityFilter setEligibility(final ChangeTracker tracker, final EventEligibilityFilter eligibility) {
        tracker.eligibility = eligibility;
        return eligibility;
    }
}
