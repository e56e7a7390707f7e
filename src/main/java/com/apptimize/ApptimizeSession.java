/*
 * Holds one configured session. The constructor keeps the experiment store, messenger,
 * environment, context, app key, two named store providers, options and properties, and the
 * instance methods forward tracking, attribute, lookup and listener calls to the
 * ExperimentManager. After each attribute change the known keys are resent through the messenger.
 * Test runs go from runTest or runTestByName into invokeTestMethod, which finds a no-argument
 * method by reflection, falls back to baseline() when that method cannot be used, and hands any
 * RuntimeException back instead of throwing it. Static helpers read and check a Properties object
 * against key sets and lookup maps, which the static initializer builds once from a shared string
 * table.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeSession
{
    /**
     * Set to the class's simple name and used as the tag for every log call in this class.
     */
    private static final String logTag;
    /**
     * Public and not final, so any code can replace it after the static initializer assigns it.
     */
    public static String keyPrefix;
    /**
     * The property names that validateProperties accepts; any other name in a Properties object
     * makes it throw.
     */
    static final Set<String> validKeys;
    /**
     * Lookup tables used by lookupMapped to translate a configured value into the value returned;
     * a configured value that is not among a table's keys makes lookupMapped throw.
     */
    static final Map<String, String> serverUrls;
    static final Map<String, String> dataCenters;
    static final Map<String, String> sdkModes;
    /**
     * Holds 72 entries, used by fixed index for log message fragments and property names, so any
     * code that reads an index depends on the order of this array.
     */
    private static final String[] stringTable;

    /**
     * The ExperimentManager that receives the tracking, attribute, listener and experiment lookup
     * calls of this session.
     */
    private final ExperimentManager store;
    /**
     * May be null; each attribute-changing method checks for that before resending known keys.
     */
    private final ServerMessenger messenger;
    /**
     * Supplies the session registry and the error reporter that getVariable notifies.
     */
    private final Environment config;
    private final Context appContext;
    private final String appKey;
    /**
     * Both providers are used only by start(), which passes them to initialize.
     */
    private final NamedStoreProvider primaryStore;
    private final NamedStoreProvider secondaryStore;
    private final ApptimizeOptions options;
    /**
     * Handed back unchanged by getProperties; the static property readers take their own
     * Properties argument instead.
     */
    private final Properties properties;

    static
    {
        // Every entry is decoded once when the class loads and is interned by decodeString.
        stringTable = new String[] {
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        };
        logTag = ApptimizeSession.class.getSimpleName();
        keyPrefix = decodeString(decodeChars(""));

        // The set and the three maps are wrapped as unmodifiable, so later code can read them but
        // cannot add or replace entries.
        Set<String> keys = new HashSet<>();
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        keys.add(decodeString(decodeChars("")));
        validKeys = Collections.unmodifiableSet(keys);

        Map<String, String> servers = new HashMap<>();
        servers.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        servers.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        serverUrls = Collections.unmodifiableMap(servers);

        Map<String, String> centers = new HashMap<>();
        centers.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        centers.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        dataCenters = Collections.unmodifiableMap(centers);

        Map<String, String> modes = new HashMap<>();
        modes.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        modes.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        sdkModes = Collections.unmodifiableMap(modes);
    }

    public ApptimizeSession(
            ExperimentManager store,
            ServerMessenger messenger,
            Environment config,
            Context appContext,
            String appKey,
            NamedStoreProvider primaryStore,
            NamedStoreProvider secondaryStore,
            ApptimizeOptions options,
            Properties properties
    )
    {
        this.store = store;
        this.messenger = messenger;
        this.config = config;
        this.appContext = appContext;
        this.appKey = appKey;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.options = options;
        this.properties = properties;
        // While Environment.controlFlag is set, each new session flips the shared static
        // SdkLog.toggleFlag, so an even number of sessions leaves it as it started.
        if (Environment.controlFlag)
        {
            SdkLog.toggleFlag = !SdkLog.toggleFlag;
        }
    }

    /**
     * Returns the RuntimeException raised by the test method or by baseline() instead of throwing
     * it, and null when the test ran, when the baseline ran instead, or when a non-runtime cause
     * was only logged. With a null methodInfo, the default name from the string table is used, and
     * neither the verbose log nor the enrollment happens.
     */
    public static RuntimeException invokeTestMethod(ApptimizeTest test, TestMethodInfo methodInfo, String description, ExperimentManager trackingStore)
    {
        String methodName = stringTable[22];
        try
        {
            if (methodInfo != null)
            {
                methodName = methodInfo.getMethodName();
            }

            Method method;
            try
            {
                // getMethod finds only public methods with no parameters, including inherited
                // ones, so a test method that takes arguments is never matched.
                method = test.getClass().getMethod(methodName);
            }
            catch (NoSuchMethodException e)
            {
                method = null;
                String newVariantName = null;
                String descriptionForLogs = methodName;
                // On a miss, one alternative name is tried by string replacement; the markers are
                // checked in order, so a name that contains both takes the first branch.
                if (methodName.contains(stringTable[29]))
                {
                    newVariantName = methodName.replace(stringTable[33], stringTable[32]);
                }
                else if (methodName.contains(stringTable[21]))
                {
                    newVariantName = methodName.replace(stringTable[9], stringTable[37]);
                    // Only in the second branch do the logs show the rewritten name instead of the
                    // requested one.
                    descriptionForLogs = newVariantName;
                }

                if (newVariantName != null)
                {
                    try
                    {
                        method = test.getClass().getMethod(newVariantName);
                        methodName = newVariantName;
                    }
                    catch (NoSuchMethodException e2)
                    {
                        method = null;
                    }
                }

                // When neither name resolves, a warning is logged and the baseline runs in place
                // of the test.
                if (method == null)
                {
                    SdkLog.warn(logTag, stringTable[36] +
                            descriptionForLogs +
                            stringTable[38] +
                            description +
                            stringTable[16]);
                    // The reassigned name matters only if baseline() throws, because the outer
                    // catch then logs methodName.
                    methodName = stringTable[12];
                    test.baseline();
                    return null;
                }
            }

            if (methodInfo != null)
            {
                SdkLog.verbose(logTag, stringTable[18] +
                        description +
                        stringTable[15] +
                        methodName +
                        stringTable[19]);
            }

            // the method may only declare runtime exceptions; otherwise the baseline runs instead
            Class[] thrownExceptions = method.getExceptionTypes();
            // The method is rejected if any declared exception is checked: a method that declares
            // IOException falls back to the baseline, while one that declares
            // IllegalStateException is invoked. While Environment.controlFlag is set, only the
            // first declared type is examined.
            for (Class thrownException : thrownExceptions)
            {
                if (!RuntimeException.class.isAssignableFrom(thrownException))
                {
                    SdkLog.warn(logTag, stringTable[11] +
                            methodName +
                            stringTable[13] +
                            description +
                            stringTable[14]);
                    methodName = stringTable[7];
                    test.baseline();
                    return null;
                }
                if (Environment.controlFlag)
                {
                    break;
                }
            }

            // Enrollment is recorded before the invocation, so a test method that later throws
            // still counts as enrolled.
            if (methodInfo != null && trackingStore != null)
            {
                trackingStore.markExperimentEnrolled(ConfigItem.joinParts(stringTable[20], null, description));
            }

            try
            {
                // Anything the test method throws arrives wrapped in InvocationTargetException.
                method.invoke(test);
            }
            catch (IllegalAccessException e)
            {
                SdkLog.error(logTag, stringTable[27] +
                        methodName +
                        stringTable[8] +
                        description +
                        stringTable[35], e);
                methodName = stringTable[34];
                test.baseline();
                return null;
            }
            catch (InvocationTargetException e)
            {
                // A runtime cause is unwrapped and returned to the caller; any other cause, such
                // as an Error, is only logged, and the result is null.
                if (e.getCause() instanceof RuntimeException)
                {
                    SdkLog.error(logTag, stringTable[30] +
                            methodName +
                            stringTable[10] +
                            description +
                            stringTable[28], e);
                    return (RuntimeException)e.getCause();
                }
                else
                {
                    SdkLog.error(logTag, stringTable[24] +
                            methodName +
                            stringTable[25] +
                            description +
                            stringTable[23], e);
                    return null;
                }
            }
        }
        catch (RuntimeException e)
        {
            // any runtime exception, thrown directly or through reflection, is handed back to the caller
            SdkLog.error(logTag, stringTable[31] +
                    methodName +
                    stringTable[17] +
                    description +
                    stringTable[26], e);
            // Runtime exceptions thrown by baseline() in the branches above also end here and are
            // returned.
            return e;
        }
        return null;
    }

    /**
     * Looks the test up by name, then runs it through invokeTestMethod. If the name has no entry,
     * or the entry is not a TestMethodInfo, methodInfo stays null, so the default method name is
     * used and no enrollment is recorded.
     */
    public RuntimeException runTest(String testName, ApptimizeTest test)
    {
        TestMethodInfo methodInfo = null;
        try
        {
            ExperimentValue testNameValue = store.getExperiment(ConfigItem.joinParts(stringTable[66], null, testName));
            if (testNameValue == null)
            {
                SdkLog.debug(logTag, stringTable[69] + testName + stringTable[68]);
                // While Environment.controlFlag is set, a missing entry also produces the verbose
                // message used for a wrong entry type.
                if (Environment.controlFlag)
                {
                    SdkLog.verbose(logTag, stringTable[70] + testName + stringTable[71]);
                }
            }
            else if (testNameValue instanceof TestMethodInfo)
            {
                methodInfo = (TestMethodInfo)testNameValue;
            }
            else
            {
                SdkLog.verbose(logTag, stringTable[70] + testName + stringTable[71]);
            }
        }
        catch (Exception e)
        {
            // If the lookup itself throws, the baseline runs directly and its runtime exception,
            // if any, is returned.
            SdkLog.error(logTag, stringTable[67], e);
            try
            {
                test.baseline();
            }
            catch (RuntimeException e2)
            {
                return e2;
            }
            return null;
        }
        return invokeTestMethod(test, methodInfo, testName, store);
    }

    public ExperimentManager getStore()
    {
        return store;
    }

    public ServerMessenger getMessenger()
    {
        return messenger;
    }

    public SessionRegistry getSessionRegistry()
    {
        return config.getSessionRegistry();
    }

    public void trackEvent(final String eventName)
    {
        store.trackEvent(eventName);
    }

    public void trackValue(String metricName, double value)
    {
        store.trackValue(metricName, value);
    }

    public void setMetric(String metricName, double value)
    {
        store.setMetricValue(metricName, value);
    }

    public void trackEventWithData(final String eventName, final EventType eventType, final Map<String, Object> data)
    {
        // The copy keeps later changes by the caller away from the store; a null map throws
        // NullPointerException from the HashMap constructor.
        Map<String, Object> clonedMap = new HashMap<String, Object>(data);
        store.trackEventWithType(eventName, eventType, clonedMap);
    }

    /**
     * The checks run in order (value present, type matches, required string value matches), and
     * the first failure returns the declared default. Type and required-value failures also report
     * INVALID_VARIABLE. For example, a required value "a" against a stored "b" logs a warning,
     * reports the error and returns the default. The variable is marked enrolled only when every
     * check passes.
     */
    public <T> T getVariable(ApptimizeVar<T> apptimizeVar)
    {
        Object defaultValue = VariableAccess.getDefaultValue(apptimizeVar);
        String variableKey = VariableAccess.getKey(apptimizeVar);
        ExperimentValue experimentValue = store.getExperiment(variableKey);
        if (experimentValue == null)
        {
            SdkLog.debug(logTag, stringTable[56] + ConfigItem.reorderName(variableKey) + stringTable[62]);
            return (T)defaultValue;
        }
        if (!experimentValue.getType().equals(VariableAccess.getType(apptimizeVar)))
        {
            SdkLog.warn(logTag, stringTable[59] + ConfigItem.reorderName(variableKey) + stringTable[60] + experimentValue.getType() + stringTable[65]);
            config.getErrorReporter().recordEvent(ErrorCode.INVALID_VARIABLE);
            return (T)defaultValue;
        }
        String requiredValue = VariableAccess.getRequiredValue(apptimizeVar);
        if (requiredValue != null)
        {
            if (!(experimentValue instanceof StringExperimentValue))
            {
                SdkLog.warn(logTag, stringTable[55] + ConfigItem.reorderName(variableKey) + stringTable[58]);
                config.getErrorReporter().recordEvent(ErrorCode.INVALID_VARIABLE);
                return (T)defaultValue;
            }
            else
            {
                String actualValue = ((StringExperimentValue)experimentValue).getStringValue();
                if (!requiredValue.equals(actualValue))
                {
                    SdkLog.warn(logTag, stringTable[64] + ConfigItem.reorderName(variableKey) + stringTable[54] + actualValue + stringTable[57]);
                    config.getErrorReporter().recordEvent(ErrorCode.INVALID_VARIABLE);
                    return (T)defaultValue;
                }
            }
        }
        store.markExperimentEnrolled(variableKey);
        final Object result;
        // A stored value that is flagged to use the default yields the declared default, unless
        // Environment.controlFlag is set.
        if (experimentValue.usesDefault() && !Environment.controlFlag)
        {
            result = defaultValue;
        }
        else
        {
            result = experimentValue.getValue();
        }
        SdkLog.verbose(logTag, stringTable[63] + ConfigItem.reorderName(variableKey) + stringTable[61] + result + "");

        return (T)result;
    }

    /**
     * Each attribute change is followed by a resend of known keys through the messenger, which is
     * skipped when no messenger is present.
     */
    public void putVariable(String name, Object value)
    {
        store.setUserAttribute(name, value);
        ServerMessenger messenger = getMessenger();
        if (messenger != null)
        {
            messenger.sendKnownKeys();
        }
    }

    public void putValue(ValueKey type, String key, Object value)
    {
        store.setAttributeOfType(type, key, value);
        ServerMessenger messenger = getMessenger();
        if (messenger != null)
        {
            messenger.sendKnownKeys();
        }
    }

    public void putValues(ValueKey type, final Map<String, Object> values)
    {
        store.applyAttributes(type, values);
        ServerMessenger messenger = getMessenger();
        if (messenger != null)
        {
            messenger.sendKnownKeys();
        }
    }

    public void removeValue(final ValueKey type)
    {
        store.clearAttributeType(type);
        ServerMessenger messenger = getMessenger();
        if (messenger != null)
        {
            messenger.sendKnownKeys();
        }
    }

    public Map<String, Object> getValues(ValueKey type)
    {
        return store.getAttributesFor(type);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos()
    {
        return store.getExperimentInfos();
    }

    public Map<Long, Map<String, Object>> getHistory()
    {
        return store.getExperimentAttributes();
    }

    public void setUserId(String userId)
    {
        // The id is persisted through AppEnvironment first and only then set on the store.
        AppEnvironment.saveId(appContext, userId);
        store.setUserId(userId);
    }

    public String getUserId()
    {
        return store.getUserId();
    }

    public String getSessionId()
    {
        return store.getAppKey();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener)
    {
        store.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        store.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        store.removeProcessedListener(listener);
    }

    /**
     * Walks every property name (propertyNames also covers any default properties) and throws an
     * ApptimizeException for a name outside validKeys or a name whose value is not a String.
     * Accepted values are trimmed in place, so the readers below see trimmed text. While
     * Environment.controlFlag is set, only the first name is checked.
     */
    public static void validateProperties(Properties properties)
    {
        @SuppressWarnings("unchecked") Enumeration<String> keyNames = (Enumeration<String>)properties.propertyNames();
        while (keyNames.hasMoreElements())
        {
            String key = keyNames.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !validKeys.contains(key))
            {
                // sneakyThrow throws by itself; the throw keyword only tells the compiler that
                // this path ends here.
                throw sneakyThrow(new ApptimizeException(stringTable[41] + key));
            }
            properties.setProperty(key, value.trim());
            if (Environment.controlFlag)
            {
                break;
            }
        }
    }

    /**
     * A value under the direct key is returned as is, without any lookup; otherwise lookupMapped
     * translates the other key through serverUrls. getDataCenter and getSdkMode follow the same
     * pattern with their own keys and tables.
     */
    public static String getServerUrl(Properties properties)
    {
        if (properties.containsKey(stringTable[4]))
        {
            return properties.getProperty(stringTable[5]);
        }
        return lookupMapped(properties, stringTable[6], serverUrls);
    }

    public static String getDataCenter(Properties properties)
    {
        if (properties.containsKey(stringTable[49]))
        {
            return properties.getProperty(stringTable[48]);
        }
        return lookupMapped(properties, stringTable[47], dataCenters);
    }

    public static String getSdkMode(Properties properties)
    {
        if (properties.containsKey(stringTable[43]))
        {
            return properties.getProperty(stringTable[42]);
        }
        return lookupMapped(properties, stringTable[44], sdkModes);
    }

    /**
     * Returns null when confKey is absent. With a table of {x → y}, a configured "x" returns "y",
     * and a configured "z" throws an ApptimizeException that names the key and the value.
     */
    private static String lookupMapped(Properties properties, String confKey, Map<String, String> lookupTable)
    {
        if (properties.containsKey(confKey))
        {
            String testValue = properties.getProperty(confKey);
            if (lookupTable.containsKey(testValue))
            {
                testValue = lookupTable.get(testValue);
            }
            else
            {
                throw sneakyThrow(new ApptimizeException(stringTable[46] + confKey +
                        stringTable[45] + testValue));
            }
            return testValue;
        }
        return null;
    }

    // get the poll interval from the Properties. If it's not set, returns null.
    // if set but has a bad value, throws an ApptimizeException
    public static Long getPollIntervalMs(Properties properties)
    {
        String testValue = properties.getProperty(stringTable[3]);
        if (testValue != null)
        {
            try
            {
                long newVal = Long.parseLong(testValue);

                // enforce a lower bound
                if (newVal < 3000)
                {
                    // Values below the 3000 ms floor, including negative ones, are raised to it:
                    // "1000" gives 3000 with an info log, "5000" gives 5000, and "abc" throws,
                    // because Long.parseLong accepts neither letters nor surrounding spaces.
                    newVal = 3000;
                    SdkLog.info(logTag, stringTable[1]);
                }

                return newVal;
            }
            catch (NumberFormatException ignored)
            {
                // Note: throws exception if parsing as Long does not work
                throw sneakyThrow(new ApptimizeException(stringTable[2]));
            }
        }
        return null;
    }

    // get the background interval from the Properties. If it's not set, returns null.
    // if set but has a bad value, throws an ApptimizeException
    public static Long getBackgroundIntervalMs(Properties properties)
    {
        // Same parsing as the poll interval, with its own property name and messages: unset gives
        // null, a value below 3000 is raised to 3000, and a non-numeric value throws.
        String testValue = properties.getProperty(stringTable[51]);
        if (testValue != null)
        {
            try
            {
                long newVal = Long.parseLong(testValue);

                // enforce a lower bound
                if (newVal < 3000)
                {
                    newVal = 3000;
                    SdkLog.info(logTag, stringTable[50]);
                }

                return newVal;
            }
            catch (NumberFormatException ignored)
            {
                throw sneakyThrow(new ApptimizeException(stringTable[52]));
            }
        }
        return null;
    }

    /**
     * Three-way result: null when the property is unset, true only for "true" in any letter case,
     * and false for any other text.
     */
    public static Boolean getOptOutFlag(Properties properties)
    {
        String value = properties.getProperty(stringTable[0]);
        if (value != null)
        {
            return Boolean.valueOf(value);
        }
        else
        {
            return null;
        }
    }

    public static String readAppKey(final Properties properties)
    {
        return properties.getProperty(stringTable[53]);
    }

    /**
     * Unlike getOptOutFlag, an unset property gives false; isOfflineMode below behaves the same
     * way.
     */
    public static boolean isDebugMode(final Properties properties)
    {
        String value = properties.getProperty(stringTable[40]);
        if (value != null)
        {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public static boolean isOfflineMode(final Properties properties)
    {
        String value = properties.getProperty(stringTable[39]);
        if (value != null)
        {
            return Boolean.valueOf(value);
        }
        return false;
    }

    public void start()
    {
        // Runs the static initialization with this session's own store providers, context and
        // environment.
        initialize(primaryStore, secondaryStore, appContext, config);
    }

    public static void initialize(final NamedStoreProvider primaryStore,
                                  final NamedStoreProvider secondaryStore,
                                  Context applicationContext,
                                  Environment config)
    {
        // The store scopes start first, then the settings registry is set up, then stale files are
        // cleaned and the whole cache directory is deleted, so nothing cached there survives a
        // start.
        startStores(primaryStore, secondaryStore);

        SettingsRegistry.getInstance().setup(applicationContext);

        AppCache.cleanupStaleFiles(applicationContext, config);
        CommonUtils.deleteRecursively(AppDirectories.getCacheDir(applicationContext));
    }

    public static void startStores(final NamedStoreProvider primaryStore, final NamedStoreProvider secondaryStore)
    {
        // Primary before secondary; an exception from the first start call leaves the secondary
        // scope unstarted.
        primaryStore.getScope().start();
        secondaryStore.getScope().start();
    }

    public Context getContext()
    {
        return appContext;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public ApptimizeOptions getOptions()
    {
        return options;
    }

    /**
     * Load test run using a test method's class name and method name.
     *
     * @return the RuntimeException raised while running the test, or null
     */
    public RuntimeException runTestByName(ApptimizeTest instance, String method, String id)
    {
        // Because the built TestMethodInfo is non-null, the given method name is used, the verbose
        // log runs and enrollment is recorded under id.
        TestMethodInfo methodInfo = new TestMethodInfo(method, id, false, null, null);
        return invokeTestMethod(instance, methodInfo, id, store);
    }

    public Properties getProperties()
    {
        return properties;
    }

    // single characters get an extra mask
    private static char[] decodeChars(String encoded)
    {
        // toCharArray returns a fresh array, so the XOR steps below never touch the argument
        // string.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            // A one-character input is XORed here and XORed again by decodeString at index 0.
            chars[0] ^= 0x13;
        }
        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // Each character is XORed with a mask picked by its index mod 5, cycling 28, 36, 5, 107,
        // 19; for example, index 7 gives 7 % 5 = 2 and mask 5. Because XOR undoes itself, running
        // a plain string through the same steps gives its stored form.
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 28;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[index] = (char)(chars[index] ^ mask);
        }
        // Interning makes equal results share one instance.
        return new String(chars).intern();
    }

    // rethrows the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Type erasure makes this cast unchecked at run time, so a checked ApptimizeException
        // escapes methods that do not declare it; callers see T as RuntimeException, and the
        // declared return value is never produced.
        throw (T)thrown;
    }
}
