/*
 * Parses, stores, serialises and evaluates targeting conditions built from JSON, using
 * three-valued results where Boolean.TRUE or FALSE is a decision and null means the condition
 * could not be determined. fromJson maps the type name to a category through categoryByType and
 * builds the operand and the category-specific value, recursing for combinators. evaluate
 * dispatches on the category: comparison, list, map and set conditions first resolve their operand
 * against an EvaluationContext, while combinators evaluate their children and local conditions
 * query the context's AttributeMap. Static helpers also expand URL templates with user ids and a
 * version parameter.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{
    static final String logTag = Condition.class.getSimpleName();

    /**
     * Public, mutable and shared by every instance: when true, most loops in this class stop after
     * their first pass, so a combinator keeps only its first child and a list check looks only at
     * its first item. Several methods copy it into a local at entry, so a change made during such
     * a call is not seen by that call.
     */
    public static boolean skipChecks = false;

    /**
     * Filled once in the static block and never changed afterwards; any type not present here,
     * including UNKNOWN, is given the INVALID category by categoryOf.
     */
    private static final Map<ConditionType, ConditionCategory> categoryByType;
    /**
     * Used by compareVersions to pull out the successive numeric components of a version string;
     * each match must parse with Integer.parseInt.
     */
    private static final Pattern numberPattern;
    /**
     * Table of log messages and JSON keys, indexed by fixed positions throughout the class and
     * filled by the static block.
     */
    private static final String[] strings;

    private final Environment environment;
    private final ConditionType type;
    private final ConditionCategory category;
    private final Operand operand;
    /**
     * Shape depends on the category: an unmodifiable List of child conditions for COMBINATOR, an
     * unmodifiable List of String, Number or null for LIST, an unmodifiable Set of String for SET,
     * an unmodifiable Map for MAP, and a String or Number for COMPARISON and LOCAL. It is null
     * when the JSON field was absent or had the wrong type.
     */
    private final Object value;

    /**
     * Private, so instances are only created by fromJson, which guarantees that the value matches
     * the category.
     */
    private Condition(ConditionCategory category, Operand operand, ConditionType type, Object value, Environment environment)
    {
        this.category = category;
        this.operand = operand;
        this.type = type;
        this.value = value;
        this.environment = environment;
    }

    /**
     * Any exception, checked or not, is rethrown unchanged through sneakyThrow, so a malformed
     * child or a missing field surfaces as the original JSONException even though none is
     * declared.
     */
    public static Condition fromJson(JSONObject json, Environment environment)
    {
        try {
            // The five operand sources are tested in a fixed order and each one found replaces the
            // previous, so the last present source wins: a property source overrides a context
            // source, which overrides an identifier, then a value, then a literal.
            String literalSource = json.optString(strings[67], null);
            Operand operand = null;
            if (literalSource != null)
                operand = new LiteralOperand(literalSource);

            String valueSource = json.optString(strings[69], null);
            if (valueSource != null)
                operand = new ValueOperand(valueSource);

            String identifierSource = json.optString(strings[63], null);
            if (identifierSource != null)
                operand = new IdentifierOperand(identifierSource);

            String contextSource = json.optString(strings[59], null);
            if (contextSource != null)
                operand = new ContextOperand(contextSource, environment);

            String propertySource = json.optString(strings[66], null);
            if (propertySource != null)
                operand = new PropertyOperand(propertySource);

            Object value = null;
            // An unrecognised type name becomes UNKNOWN, which categoryOf maps to INVALID, so
            // parsing still succeeds and the fallback branch below is taken.
            ConditionType type = parseType(json.optString(strings[57]));
            ConditionCategory category = categoryOf(type);
            if (category == ConditionCategory.COMBINATOR) {
                JSONArray array = json.optJSONArray(strings[58]);
                if (array == null)
                    value = null;
                else {
                    List<Condition> combinand = new ArrayList<Condition>();
                    // The loop relies on optJSONArray returning null for a missing or non-array
                    // field, which is handled just above; an empty array yields an empty list,
                    // which evaluateCombinator later treats as undetermined.
                    for (int i = 0; i != array.length(); ++i) {
                        try {
                            combinand.add(Condition.fromJson(array.getJSONObject(i), environment));
                        } catch (Exception e) {
                            // A child that fails to parse is kept as a null entry so that
                            // positions are preserved; toJson writes it back as JSON null and
                            // evaluation counts it as undetermined.
                            combinand.add(null);
                        }
                        if (skipChecks)
                            break;
                    }
                    value = Collections.unmodifiableList(combinand);
                }
            }
            else if (category == ConditionCategory.LIST) {
                JSONArray array = json.optJSONArray(strings[70]);
                if (array == null)
                    value = null;
                else {
                    List<Object> items = new ArrayList<Object>();
                    for (int i = 0; i != array.length(); ++i) {
                        if (array.isNull(i))
                            items.add(null);
                        else {
                            Object element = array.get(i);
                            // Only strings and numbers are kept as list items; objects, arrays and
                            // booleans become null entries, which make a non-matching IN_LIST
                            // check undetermined.
                            if (element instanceof String || element instanceof Number)
                                items.add(array.get(i));
                            else
                                items.add(null);
                        }
                        if (skipChecks)
                            break;
                    }
                    value = Collections.unmodifiableList(items);
                }
            }
            else if (category == ConditionCategory.SET && type == ConditionType.INTERSECTS) {
                JSONArray array = json.optJSONArray(strings[68]);
                if (array == null)
                    value = null;
                else {
                    Set<String> items = new HashSet<String>();
                    // Elements are normalised to strings so that they compare with string operand
                    // values, e.g. JSON 3 is stored as "3"; duplicates collapse in the HashSet and
                    // all unusable elements share a single null entry.
                    for (int i = 0; i != array.length(); ++i) {
                        if (array.isNull(i))
                            items.add(null);
                        else {
                            Object element = array.get(i);
                            if (element instanceof String)
                                items.add((String)array.get(i));
                            else if (element instanceof Integer || element instanceof Number)
                                items.add(array.get(i).toString());
                            else
                                items.add(null);
                        }
                        if (skipChecks)
                            break;
                    }
                    value = Collections.unmodifiableSet(items);
                }
            }
            else if (category == ConditionCategory.MAP && type == ConditionType.MATCHES_ANY_MAP) {
                JSONObject object = json.optJSONObject(strings[61]);
                if (object == null)
                    value = null;
                else {
                    // Keys of the converted map are filtered with String.class before the result
                    // is wrapped read-only.
                    value = Collections.unmodifiableMap(CommonUtils.filterKeysByType(JsonConverter.toMap(object), String.class));
                }
            }
            else if (category == ConditionCategory.COMPARISON || category == ConditionCategory.LOCAL) {
                // For comparison and local types the value must be a String or a Number; any other
                // JSON type, such as a boolean or object, leaves the value null.
                if (json.isNull(strings[65]))
                    value = null;
                else {
                    value = json.get(strings[64]);
                    if (!(value instanceof String || value instanceof Number))
                        value = null;
                }
            }
            else {
                // Reached for INVALID conditions; the raw JSON value is kept as-is so that toJson
                // can write it back.
                SdkLog.warn(logTag, strings[60]);
                value = json.opt(strings[56]);
            }

            // The literal, value and context sources are passed to CommonUtils.countNonNull, and a
            // count above one rejects the whole condition; this happens only after the operand,
            // value and any children have been parsed.
            if (CommonUtils.countNonNull(literalSource, valueSource, contextSource, null) > 1)
                throw new JSONException(strings[62]);

            return new Condition(category, operand, type, value, environment);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the operand's own fields, the type name and, when present, the value under a key
     * chosen by category; a null value simply omits that field.
     */
    public JSONObject toJson() throws JSONException
    {

        JSONObject json = new JSONObject();
        if (operand != null)
            operand.writeTo(json);
        json.put(strings[35], typeName(type));

        if (value == null)
            ;
        else if (category == ConditionCategory.COMBINATOR) {
            List<Condition> list = (List<Condition>)value;
            JSONArray array = new JSONArray();
            for (Condition condition : list) {
                // Null children are written as JSON null so that a round trip through fromJson
                // keeps their positions.
                if (condition == null) {
                    array.put(JSONObject.NULL);
                } else {
                    array.put(condition.toJson());
                }
                if (skipChecks)
                    break;
            }

            json.put(strings[37], array);
        }
        else if (category == ConditionCategory.LIST) {

            List<Object> list = (List<Object>)value;
            JSONArray array = new JSONArray();
            for (Object item : list) {
                array.put(item);
                if (skipChecks)
                    break;
            }

            json.put(strings[36], array);
        }
        else if (category == ConditionCategory.SET) {

            // Every SET condition is serialised from its stored string set, in HashSet iteration
            // order, so the element order may differ from the JSON it was parsed from.
            Set<String> set = (Set<String>)value;
            JSONArray array = new JSONArray();
            for (Object item : set) {
                array.put(item);
                if (skipChecks)
                    break;
            }
            json.put(strings[32], array);
        }
        else if (category == ConditionCategory.MAP && type == ConditionType.MATCHES_ANY_MAP)
            json.put(strings[33], new JSONObject((Map)value));
        else
            json.put(strings[34], value);
        return json;
    }

    /**
     * A null element in the list raises a NullPointerException from c.toJson().
     */
    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException
    {

        JSONArray json = new JSONArray();
        for (Condition c : conditions) {
            json.put(c.toJson());
            if (skipChecks)
                break;
        }
        return json;
    }

    /**
     * Only comparison and list conditions produce output; every other category returns null, which
     * toJsonArrayFor drops.
     */
    public JSONObject toJsonIfApplicable(EvaluationContext context) throws JSONException
    {

        if (category != ConditionCategory.COMPARISON && category != ConditionCategory.LIST)
            return null;
        JSONObject json = toJson();

        // Resolving the operand executes it against the context, and a null result resets the
        // operand, so this call has the same side effect as evaluation.
        json.put(strings[3], resolveValue(context));

        return json;
    }

    /**
     * Conditions are kept only when they evaluate to Boolean.TRUE; both FALSE and undetermined
     * (null) are left out.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, EvaluationContext context)
    {

        Set<Condition> matching = new HashSet<Condition>();
        for (Condition condition : conditions) {
            if (Boolean.TRUE.equals(condition.evaluate(context)))
                matching.add(condition);
            if (skipChecks)
                break;
        }
        return matching;
    }

    /**
     * Holds both false and undetermined conditions. Set membership uses Condition's equality,
     * which is not overridden here, so it is by object identity.
     */
    public static Set<Condition> filterNonMatching(List<Condition> conditions, EvaluationContext context)
    {

        Set<Condition> nonMatching = new HashSet<Condition>(conditions);
        // Each condition is evaluated once, inside filterMatching; when skipChecks is set only the
        // first condition is evaluated, so every later one ends up in this set.
        nonMatching.removeAll(filterMatching(conditions, context));
        return nonMatching;
    }

    /**
     * Checked JSONException from toJsonIfApplicable is rethrown undeclared via sneakyThrow.
     */
    public static JSONArray toJsonArrayFor(Collection<Condition> conditions, EvaluationContext context)
    {

        try {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject conditionJson = condition.toJsonIfApplicable(context);
            if (conditionJson != null)
                json.put(conditionJson);
            if (skipChecks)
                break;
        }
        return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Evaluates this condition within a certain context.
     */
    public Boolean evaluate(EvaluationContext evaluationContext)
    {
        // INVALID arises from an unknown or unmapped type name, and it is always undetermined.
        if (category == ConditionCategory.INVALID) {
            SdkLog.warn(logTag, strings[76]);
            return null;
        }

        if (category == ConditionCategory.COMPARISON || category == ConditionCategory.LIST
        || category == ConditionCategory.MAP || category == ConditionCategory.SET) {
            if (operand == null) {
                SdkLog.info(logTag, strings[75]);
                return null;
            }
            // The version flag is read from the operand before the value is resolved; it switches
            // string ordering comparisons to component-wise version comparison.
            boolean asVersions = operand.comparesAsVersion(evaluationContext);
            Object operandValue = resolveValue(evaluationContext);
            // A missing operand value makes every operand-based category undetermined without
            // reaching the comparison helpers.
            if (operandValue == null)
                return null;
            if (category == ConditionCategory.COMPARISON)
                return evaluateEquality(operandValue, asVersions);
            if (category == ConditionCategory.LIST)
                return evaluateList(operandValue, asVersions);
            if (category == ConditionCategory.SET)
                return evaluateIntersection(operandValue);
            // Only MAP is left at this point, since COMPARISON, LIST and SET have returned above.
            return evaluateMap(operandValue);
        }
        if (category == ConditionCategory.COMBINATOR)
            return evaluateCombinator(evaluationContext);
        // Local conditions ignore the operand and look up this.value as a key in the context's
        // attribute store.
        if (category == ConditionCategory.LOCAL)
            return evaluateLocal(evaluationContext.getStore());

        // Reached only for a category that has no branch above.
        SdkLog.error(logTag, strings[77] + category);
        return null;
    }

    /**
     * The category guard enforces that only comparison conditions reach this method; the null
     * check repeats the one in evaluate for direct callers.
     */
    private Boolean evaluateEquality(Object operandValue, boolean asVersions)
    {
        if (category != ConditionCategory.COMPARISON)
            throw new IllegalStateException();

        if (operandValue == null) {
            SdkLog.warn(logTag, strings[0]);
            return null;
        }

        return compareValues(operandValue, type, value, asVersions);
    }

    /**
     * Coerces mixed string and number operands before dispatching on the left-hand type. For
     * example, lhs 5 with rhs "5.0" converts rhs to 5.0 and compareDoubles returns true for
     * EQUALS, while lhs "abc" with rhs 3 cannot be parsed, stays a String, and is undetermined
     * because rhs is not a String.
     */
    private static Boolean compareValues(Object lhs, ConditionType type, Object rhs, boolean asVersions)
    {

        if (lhs == null)
            return null;

        // A failed parse leaves rhs as a String, and the type checks below then return null rather
        // than throwing.
        if (lhs instanceof Number && rhs instanceof String) {
            try {
                rhs = Double.valueOf((String)rhs);
            }
            catch (NumberFormatException e) {}
        }
        if (lhs instanceof String && rhs instanceof Number) {
            try {
                lhs = Double.valueOf((String)lhs);
            }
            catch (NumberFormatException e) {}
        }

        if (lhs instanceof String) {
            if (rhs != null) {
                if (!(rhs instanceof String)) {
                    SdkLog.error(logTag, strings[20] + rhs + strings[14] + rhs.getClass() + strings[13]);
                    return null;
                }
            } else {
                SdkLog.error(logTag, strings[21]);
                return null;
            }
            return compareStrings((String)lhs, type, (String)rhs, asVersions);
        }
        else if (lhs instanceof Number) {
            if (rhs != null) {
                if (!(rhs instanceof Number)) {
                    SdkLog.error(logTag, strings[12] + rhs + strings[22] + rhs.getClass() + strings[17]);
                    return null;
                }
            } else {
                SdkLog.error(logTag, strings[16]);
                return null;
            }
            return compareDoubles(((Number)lhs).doubleValue(), type, ((Number)rhs).doubleValue());
        }
        else if (lhs instanceof Boolean && rhs == null && type == ConditionType.IS_TRUE) {
            // IS_TRUE with no stored value is the only case in which a Boolean operand is returned
            // as-is.
            return (Boolean) lhs;
        }
        else if (lhs instanceof Boolean) {
            // Boolean operands otherwise need a string rhs; exactly two recognised strings map to
            // true and false, and any other string is logged and undetermined.
            if (!(rhs instanceof String)) {
                return null;
            }

            boolean rhsBool = false;
            if (rhs.equals(strings[19])) {
                rhsBool = true;
            }
            else if (rhs.equals(strings[18])) {
                // rhsBool is already false
            }
            else {
                SdkLog.error(logTag, strings[15] + rhs);
                return null;
            }
            return compareBooleans(((Boolean)lhs).booleanValue(), type, rhsBool);
        }

        // Operand values of any other type, such as collections or maps, cannot be compared and
        // are undetermined.
        return null;
    }

    /**
     * EQUALS is the only supported operator; IS_TRUE with a non-null rhs and all ordering types
     * fall through to the error and return null.
     */
    private static Boolean compareBooleans(boolean lhs, ConditionType type, boolean rhs)
    {

        SdkLog.debug(logTag, strings[6] + typeName(type) + strings[5] + lhs + strings[7] + rhs);

        if (type == ConditionType.EQUALS)
            return lhs == rhs;
        SdkLog.error(logTag, strings[4] + type);
        return null;
    }

    /**
     * Comparisons use an absolute tolerance of 1e-8. For example, 0.1 + 0.2 against 0.3 differs by
     * about 5.5e-17 and counts as EQUALS. GREATER_THAN needs a difference above 1e-8, while
     * GREATER_THAN_OR_EQUAL accepts anything above -1e-8.
     */
    private static Boolean compareDoubles(double lhs, ConditionType type, double rhs)
    {

        SdkLog.debug(logTag, strings[55] + typeName(type) + strings[54] + lhs + strings[53] + rhs);

        double difference = lhs - rhs;
        final double epsilon = 0.00000001;
        if (type == ConditionType.EQUALS)
            return Math.abs(difference) < epsilon;
        if (type == ConditionType.NOT_EQUALS)
            return Math.abs(difference) > epsilon;
        if (type == ConditionType.GREATER_THAN)
            return difference > epsilon;
        if (type == ConditionType.GREATER_THAN_OR_EQUAL)
            return difference > -epsilon;
        if (type == ConditionType.LESS_THAN)
            return difference < -epsilon;
        if (type == ConditionType.LESS_THAN_OR_EQUAL)
            return difference < epsilon;
        // Types such as IS_TRUE or the regex types are undetermined for numbers.
        return null;
    }

    private static Boolean compareStrings(String lhs, ConditionType type, String rhs, boolean asVersions)
    {

        SdkLog.debug(logTag, strings[45] + typeName(type) + strings[44] + lhs + strings[43] + rhs);
        // Regex types ignore the version flag and treat rhs as the pattern and lhs as the subject.
        if (type == ConditionType.MATCHES_REGEX)
            return regexMatches(lhs, rhs);
        else if (type == ConditionType.NOT_MATCHES_REGEX) {
            Boolean matches = regexMatches(lhs, rhs);
            return matches == null ? null : !matches;
        }
        else if (!asVersions) {
            // Without the version flag only equality is supported, and it is case-insensitive
            // through toLowerCase in the default locale; ordering types return null.
            if (type == ConditionType.EQUALS)
                return lhs.toLowerCase().equals(rhs.toLowerCase());
            if (type == ConditionType.NOT_EQUALS)
                return !lhs.toLowerCase().equals(rhs.toLowerCase());
            return null;
        } else {
            // In version mode, e.g. "1.10" GREATER_THAN "1.9" is true because components compare
            // as integers, not as text.
            try {
                if (type == ConditionType.EQUALS)
                    return compareVersions(lhs, rhs) == 0;
                if (type == ConditionType.NOT_EQUALS)
                    return compareVersions(lhs, rhs) != 0;
                if (type == ConditionType.GREATER_THAN)
                    return compareVersions(lhs, rhs) > 0;
                if (type == ConditionType.GREATER_THAN_OR_EQUAL)
                    return compareVersions(lhs, rhs) >= 0;
                if (type == ConditionType.LESS_THAN)
                    return compareVersions(lhs, rhs) < 0;
                if (type == ConditionType.LESS_THAN_OR_EQUAL)
                    return compareVersions(lhs, rhs) <= 0;
                return null;
            } catch (java.lang.NumberFormatException e) {
                SdkLog.error(logTag, strings[42], e);
                return null;
            }
        }
    }

    /**
     * Compiles rhs case-insensitively and requires the entire lhs to match, not just a substring:
     * pattern "ab" against "xabx" gives false. A pattern with invalid syntax is logged and
     * undetermined.
     */
    private static Boolean regexMatches(String lhs, String rhs)
    {

        try {
            Pattern pattern = Pattern.compile(rhs, Pattern.CASE_INSENSITIVE);
            return pattern.matcher(lhs).matches();
        } catch (PatternSyntaxException e) {
            SdkLog.info(logTag, strings[11] + rhs);
            return null;
        }
    }

    /**
     * Only a PropertyOperand yields a value: its name selects a URL template from the context
     * metadata, which is expanded with the user ids and version. Every other operand type returns
     * null.
     */
    private String resolveSourceValue(EvaluationContext evaluationContext)
    {
        try {
            if (operand instanceof PropertyOperand) {
                String name = PropertyOperand.nameOf((PropertyOperand)operand);

                String value = null;
                if (name != null)
                    value = (String) evaluationContext.getMetadata().getUrlTemplates().get(name);

                // A missing name or template throws ConfigException, passed on unchanged through
                // sneakyThrow.
                if (value == null)
                    throw new ConfigException(strings[23]);

                return buildVersionedUrl(value, evaluationContext.getUserIdMap(), evaluationContext.getVersion());
            }

            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when a template placeholder has no matching user id; otherwise it appends the
     * version as a query parameter. URL parsing failures propagate as the declared checked
     * exceptions.
     */
    public static String buildVersionedUrl(String templateUrl, Map<String, Object> userIdMap, int version) throws java.net.MalformedURLException, java.io.UnsupportedEncodingException {
        try {
            String url = substitutePlaceholders(templateUrl, userIdMap);
            if (url == null)
                return null;
            URL versionedUrl = appendQueryParams(
                    new URL(url),
                    strings[74],
                    Integer.toString(version));
            return versionedUrl.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Repeatedly finds the next pattern match, looks up its first group in userIdMap and splices
     * in the URL-encoded value. Any placeholder whose id is absent or null makes the whole result
     * null, so no partially filled URL is returned.
     */
    static String substitutePlaceholders(String templateUrl, Map<String, Object> userIdMap)
    {
        try {
            boolean skipChecks = Condition.skipChecks;
            String url = templateUrl;
            // The pattern is compiled on every call; each match must have a capturing group 1,
            // which supplies the lookup key.
            Pattern curlyBraceContents = Pattern.compile(strings[25]);
            Matcher matcher = curlyBraceContents.matcher(url);
            while (matcher.find()) {
                String name = matcher.group(1);
                Object value = userIdMap.get(name);
                if (value == null)
                    return null;
                // The charset name is passed to URLEncoder.encode, which throws
                // UnsupportedEncodingException if it is unknown.
                String valueString = URLEncoder.encode(value.toString(), strings[24]);
                // replaceFirst resets the matcher and rewrites the first match in the whole
                // string; earlier placeholders are already replaced, so that is the match just
                // found, and start(0) below still refers to it.
                url = matcher.replaceFirst(valueString);
                // Continue searching after the inserted value
                int offset = matcher.start(0) + valueString.length();
                // A fresh matcher is needed because url is a new string; restricting its region
                // means inserted text is never rescanned. For example, a match at index 10
                // replaced by a 4-character value resumes scanning at 14.
                matcher = curlyBraceContents.matcher(url);
                matcher.region(offset, url.length());
                if (skipChecks)
                    break;
            }
            return url;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds a new URL from the original URL's text followed by the URL-encoded field and value;
     * any exception, including MalformedURLException, is rethrown unchanged.
     */
    static URL appendQueryParams(URL originalUrl, String field, String value)
    {
        try {
            String query = originalUrl.getQuery();
            boolean firstPreExistingField = false;
            if (query == null || query.length() == 0)
                firstPreExistingField = true;

            String extras = "";

            if (firstPreExistingField) {
                extras += "";
            }

            extras += URLEncoder.encode(field.toString(), strings[73]);
            extras += "";
            extras += URLEncoder.encode(value.toString(), strings[72]);

            return new URL(originalUrl.toString() + extras);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a set holding the expanded URL for a property operand, or an empty set when
     * resolution gives null or an empty string; a missing template still throws from
     * resolveSourceValue.
     */
    public Set<String> resolveStrings(EvaluationContext context)
    {
        Set<String> result = new HashSet<String>();
        String key = resolveSourceValue(context);
        if (key != null && "".compareTo(key) != 0)
            result.add(key);
        return result;
    }

    /**
     * Walks the numeric components of both strings in step and returns -1, 0 or 1 at the first
     * differing pair. A side with no further match contributes 0, so components 1,2 and 1,2,0
     * compare equal, while 1,2 against 1,10 gives -1.
     */
    static int compareVersions(String lhs, String rhs)
    {
        boolean skipChecks = Condition.skipChecks;
        Matcher lhsMatcher = numberPattern.matcher(lhs);
        Matcher rhsMatcher = numberPattern.matcher(rhs);
        boolean foundLhsNumber = true;
        boolean foundRhsNumber = true;
        // The loop runs until both sides are exhausted, so a longer version with a non-zero tail
        // is still ordered after a shorter one.
        while (foundLhsNumber || foundRhsNumber) {
            int lhsNumber = 0;
            if ((foundLhsNumber = lhsMatcher.find()))
                lhsNumber = Integer.parseInt(lhsMatcher.group());
            int rhsNumber = 0;
            if ((foundRhsNumber = rhsMatcher.find()))
                rhsNumber = Integer.parseInt(rhsMatcher.group());
            if (lhsNumber < rhsNumber)
                return -1;
            if (lhsNumber > rhsNumber)
                return 1;
            if (skipChecks)
                break;
        }
        return 0;
    }

    /**
     * Yields TRUE if any item matches the operand, otherwise null if any item is null or not
     * comparable, otherwise FALSE; NOT_IN_LIST negates a decided result. For example, operand 5
     * against ["5", 7] matches because "5" is coerced to 5.0 by compareValues.
     */
    private Boolean evaluateList(Object operandValue, boolean asVersions)
    {
        boolean skipChecks = Condition.skipChecks;

        if (category != ConditionCategory.LIST)
            throw new IllegalStateException();

        if (this.value == null)
            return null;
        List<Object> list = (List<Object>)this.value;

        if (operandValue == null) {
            SdkLog.warn(Condition.logTag, strings[86]);
            return null;
        }

        SdkLog.debug(Condition.logTag, strings[89] + typeName(type) + strings[83] + operandValue + strings[88] + list);
        // Starts at FALSE so that an empty list is a definite non-match, which makes NOT_IN_LIST
        // true.
        Boolean atLeastOneMatch = Boolean.FALSE;
        for (Object o : list) {
            // A null item only marks the result undetermined; a later match still overrides it and
            // ends the loop.
            if (o == null) {
                atLeastOneMatch = null;
                SdkLog.debug(Condition.logTag, strings[82] + operandValue + strings[85]);
            }
            else if (operandValue.equals(o)) {
                atLeastOneMatch = Boolean.TRUE;
                SdkLog.debug(Condition.logTag, strings[87] + operandValue + strings[84] + o);
                if (!skipChecks)
                    break;
            }
            else {
                // Items that are not equal by equals() are retried through compareValues, which
                // coerces between strings and numbers; an incomparable pair marks the result
                // undetermined without stopping the scan.
                Boolean result = compareValues(operandValue, ConditionType.EQUALS, o, asVersions);
                if (result == null) {
                    atLeastOneMatch = null;
                }
                else if (result) {
                    atLeastOneMatch = Boolean.TRUE;
                    if (!skipChecks)
                        break;
                }
            }
            if (skipChecks)
                break;
        }

        // An undetermined result stays null for both list types instead of being negated.
        if (atLeastOneMatch == null)
            return null;
        if (type == ConditionType.NOT_IN_LIST)
            return !atLeastOneMatch;
        if (type == ConditionType.IN_LIST)
            return atLeastOneMatch;
        return null;
    }

    /**
     * The operand value must be a Set of strings, or the cast throws ClassCastException. The
     * result is TRUE when the two sets share at least one element, e.g. {"a","b"} against
     * {"b","c"}. An empty set on either side gives FALSE.
     */
    private Boolean evaluateIntersection(Object operandValue) {
        if (category != ConditionCategory.SET)
            throw new IllegalStateException();

        if (this.value == null)
            return null;
        Set<String> list = (Set<String>)this.value;

        if (operandValue == null) {
            SdkLog.warn(logTag, strings[80]);
            return null;
        }

        SdkLog.debug(logTag, strings[79] + typeName(type) + strings[78] + operandValue + strings[81] + list);
        Set<String> valuesSet = (Set<String>)operandValue;
        Set<String> intersection = new HashSet<String>(list);
        // The copy keeps the stored set unmodified; retainAll uses the operand set's contains, so
        // a null entry present in both sets also counts as shared.
        intersection.retainAll(valuesSet);
        boolean atLeastOneMatch = !intersection.isEmpty();
        return new Boolean(atLeastOneMatch);
    }

    /**
     * The operand value is treated as a list of maps, and the result is true as soon as comparing
     * the stored map's Key with an element's Key gives zero or more; an empty list gives false.
     */
    private Boolean evaluateMap(Object operandValue)
    {
        boolean skipChecks = Condition.skipChecks;

        if (category != ConditionCategory.MAP)
            throw new IllegalStateException();

        // Any type other than MATCHES_ANY_MAP is undetermined even within the MAP category.
        if (type != ConditionType.MATCHES_ANY_MAP) {
            SdkLog.info(logTag, strings[50] + type);
            return null;
        }

        if (this.value == null)
            return null;
        Map<String, Object> conditionMap = (Map<String, Object>)this.value;
        List<Map<String, Object>> list = (List<Map<String, Object>>)operandValue;

        if (operandValue == null) {
            SdkLog.warn(logTag, strings[51]);
            return null;
        }

        SdkLog.debug(logTag, strings[49] + typeName(type) + strings[52] + operandValue + strings[48] + conditionMap);
        // A new CompareOptions is created for each comparison, and the stored map is wrapped once
        // as the needle.
        Key needle = new Key(conditionMap);
        for (Map<String, Object> m : list) {
            Key guess = new Key(m);
            int comparison = needle.compare(guess, new CompareOptions());
            if (comparison >= 0)
                return true;
            if (skipChecks)
                break;
        }
        return false;
    }

    /**
     * Applies the combinator to its children using three-valued logic; a missing child array or an
     * empty one is undetermined.
     */
    private Boolean evaluateCombinator(EvaluationContext evaluationContext)
    {
        boolean skipChecks = Condition.skipChecks;

        if (category != ConditionCategory.COMBINATOR)
            throw new IllegalStateException();

        if (this.value == null)
            return null;
        List<Condition> conditions = (List<Condition>)this.value;

        if (conditions.size() < 1) {
            SdkLog.verbose(logTag, strings[29]);
            return null;
        }

        // AND is FALSE as soon as any child is FALSE, otherwise null if any child is null or
        // undetermined, otherwise TRUE. For example, [TRUE, null, FALSE] gives FALSE and [TRUE,
        // null] gives null.
        if (type == ConditionType.AND) {
            Boolean conjunction = Boolean.TRUE;
            for (Condition c : conditions) {
                if (c == null) {
                    conjunction = null;
                }
                else {
                    Boolean b = c.evaluate(evaluationContext);
                    if (b == null)
                        conjunction = null;
                    else if (!b) {
                        conjunction = Boolean.FALSE;
                        if (!skipChecks)
                            break;
                    }
                }
                if (skipChecks)
                    break;
            }
            return conjunction;
        }
        // OR mirrors AND: any TRUE child decides the result, otherwise an undetermined child makes
        // it null, otherwise FALSE.
        if (type == ConditionType.OR) {
            Boolean disjunction = Boolean.FALSE;
            for (Condition c : conditions) {
                if (c == null) {
                    disjunction = null;
                }
                else {
                    Boolean b = c.evaluate(evaluationContext);
                    if (b == null)
                        disjunction = null;
                    else if (b) {
                        disjunction = Boolean.TRUE;
                        if (!skipChecks)
                            break;
                    }
                }
                if (skipChecks)
                    break;
            }
            return disjunction;
        }
        // NOT and the determinacy types need exactly one child; any other count is logged and
        // undetermined.
        if (type == ConditionType.NOT) {
            if (conditions.size() != 1) {
                SdkLog.error(logTag, strings[28]);
                return null;
            }
            Condition c = conditions.get(0);
            Boolean b = c == null ? null : c.evaluate(evaluationContext);
            return b == null ? null : !b;
        }
        if (type == ConditionType.IS_UNDETERMINED || type == ConditionType.IS_DETERMINED) {
            if (conditions.size() != 1) {
                SdkLog.error(logTag, strings[31] + typeName(type) + strings[30]);
                return null;
            }
            Condition c = conditions.get(0);
            Boolean b = c == null ? null : c.evaluate(evaluationContext);
            // Maps an undetermined child to a definite answer, so these types never return null
            // once the single-child check passes.
            if (b == null)
                return type == ConditionType.IS_UNDETERMINED;
            else
                return type != ConditionType.IS_UNDETERMINED;
        }
        return null;
    }

    /**
     * The stored value names an attribute key. NOT_SET and IS_SET test for a present non-null
     * value, HAS_KEY and MISSING_KEY test only key presence, and the type checks parse the value
     * as a condition type name.
     */
    private Boolean evaluateLocal(AttributeMap store)
    {
        if (value instanceof String) {
            if (type == ConditionType.NOT_SET)
                return lookupValue((String)value, store) == null;
            if (type == ConditionType.IS_SET)
                return lookupValue((String)value, store) != null;
            if (type == ConditionType.HAS_KEY)
                return checkKey((String)value, store);
            if (type == ConditionType.MISSING_KEY)
                return !checkKey((String)value, store);
            if (type == ConditionType.IS_KNOWN_TYPE)
                return parseType((String)value) != ConditionType.UNKNOWN;
            if (type == ConditionType.IS_UNKNOWN_TYPE)
                return parseType((String)value) == ConditionType.UNKNOWN;
            SdkLog.error(logTag, strings[47] + typeName(type));
            return null;
        }

        // With no usable key (null or a Number), every absence check is TRUE and every presence
        // check is FALSE; for example, value 42 with HAS_KEY gives FALSE.
        if (type == ConditionType.NOT_SET || type == ConditionType.MISSING_KEY || type == ConditionType.IS_UNKNOWN_TYPE)
            return Boolean.TRUE;
        if (type == ConditionType.IS_SET || type == ConditionType.HAS_KEY || type == ConditionType.IS_KNOWN_TYPE)
            return Boolean.FALSE;
        SdkLog.error(logTag, strings[46] + typeName(type));
        return null;
    }

    /**
     * Shared by evaluate and toJsonIfApplicable; it must only be called for operand-based
     * categories, since any other category throws IllegalStateException.
     */
    private Object resolveValue(EvaluationContext evaluationContext)
    {

        if (category == ConditionCategory.COMPARISON || category == ConditionCategory.LIST
        || category == ConditionCategory.MAP || category == ConditionCategory.SET) {
            if (operand == null) {
                return null;
            }
            Object value = operand.execute(evaluationContext);
            // A null result resets the operand before null is returned to the caller.
            if (value == null) {
                operand.reset();
            }
            return value;
        }

        throw new IllegalStateException(strings[71]);
    }

    /**
     * The key check comes first so that an absent key and a key mapped to null both give null, but
     * are logged differently; a RuntimeException from getAttribute is logged and also treated as
     * null.
     */
    private static Object lookupValue(String key, AttributeMap store)
    {
        if (!checkKey(key, store))
            return null;
        final Object value;
        try {
            value = store.getAttribute(key);
        } catch (RuntimeException e) {
            SdkLog.error(logTag, strings[9] + key, e);
            SdkLog.verbose(logTag, strings[10] + key);
            return null;
        }
        if (value == null)
            SdkLog.verbose(logTag, strings[8] + key);
        return value;
    }

    private static boolean checkKey(String key, AttributeMap store)
    {
        boolean containsKey = store.containsKey(key);
        if (!containsKey)
            SdkLog.verbose(logTag, strings[1] + key + strings[2]);
        return containsKey;
    }

    /**
     * Depends on ConditionType.fromString returning UNKNOWN for unrecognised names; the unknown
     * name is only logged, never rejected.
     */
    static ConditionType parseType(String typeName)
    {

        ConditionType type = ConditionType.fromString(typeName);
        if (type == ConditionType.UNKNOWN)
            SdkLog.info(logTag, strings[39] + typeName + strings[38]);
        return type;
    }

    /**
     * UNKNOWN is logged as an error but its string form is still returned, so serialisation keeps
     * working.
     */
    static String typeName(ConditionType type)
    {

        if (type == ConditionType.UNKNOWN)
            SdkLog.error(logTag, strings[41] + type + strings[40]);
        return type.toString();
    }

    /**
     * Types missing from categoryByType, including UNKNOWN, become INVALID rather than causing an
     * exception.
     */
    static ConditionCategory categoryOf(ConditionType type)
    {

        if (categoryByType.containsKey(type))
            return categoryByType.get(type);
        SdkLog.error(logTag, strings[27] + type + strings[26]);
        return ConditionCategory.INVALID;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Because of erasure the cast to T is unchecked, so the original throwable is thrown
        // as-is; the RuntimeException return type lets callers write throw sneakyThrow(e) even
        // though this never returns.
        throw (T) thrown;
    }

    // Strings are stored XOR-encoded and decoded once at class initialization
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so decoding
        // preserves the string's length; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {

        // All 90 entries are filled before anything else in the class can read them; the indexes
        // used above run up to 89.
        strings = new String[90];
        for (int index = 0; index < strings.length; index++)
            strings[index] = decode("");

        // The mapping assigns exactly one category to each supported type; MAP and SET each have a
        // single type, which fromJson and toJson test for explicitly.
        categoryByType = new HashMap<ConditionType, ConditionCategory>();

        categoryByType.put(ConditionType.EQUALS, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.NOT_EQUALS, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.MATCHES_REGEX, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.NOT_MATCHES_REGEX, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.GREATER_THAN, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.GREATER_THAN_OR_EQUAL, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.LESS_THAN, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.LESS_THAN_OR_EQUAL, ConditionCategory.COMPARISON);
        categoryByType.put(ConditionType.IS_TRUE, ConditionCategory.COMPARISON);

        categoryByType.put(ConditionType.MATCHES_ANY_MAP, ConditionCategory.MAP);

        categoryByType.put(ConditionType.IN_LIST, ConditionCategory.LIST);
        categoryByType.put(ConditionType.NOT_IN_LIST, ConditionCategory.LIST);

        categoryByType.put(ConditionType.INTERSECTS, ConditionCategory.SET);

        categoryByType.put(ConditionType.AND, ConditionCategory.COMBINATOR);
        categoryByType.put(ConditionType.OR, ConditionCategory.COMBINATOR);
        categoryByType.put(ConditionType.NOT, ConditionCategory.COMBINATOR);
        categoryByType.put(ConditionType.IS_UNDETERMINED, ConditionCategory.COMBINATOR);
        categoryByType.put(ConditionType.IS_DETERMINED, ConditionCategory.COMBINATOR);

        categoryByType.put(ConditionType.NOT_SET, ConditionCategory.LOCAL);
        categoryByType.put(ConditionType.IS_SET, ConditionCategory.LOCAL);
        categoryByType.put(ConditionType.HAS_KEY, ConditionCategory.LOCAL);
        categoryByType.put(ConditionType.MISSING_KEY, ConditionCategory.LOCAL);
        categoryByType.put(ConditionType.IS_KNOWN_TYPE, ConditionCategory.LOCAL);
        categoryByType.put(ConditionType.IS_UNKNOWN_TYPE, ConditionCategory.LOCAL);

        // Compiled last; compareVersions needs this pattern before it can be called.
        numberPattern = Pattern.compile(decode(""));
    }
}
