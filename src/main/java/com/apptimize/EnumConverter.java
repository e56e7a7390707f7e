/*
 * Converts between the constants of one enum type and their ordinal numbers, as a ValueConverter
 * from Number to that enum. The constructor fills a map from ordinal to constant. toViewValue
 * looks numbers up in that map, and fromViewValue turns a constant back into its ordinal.
 * Integer.MAX_VALUE is reserved in both directions to carry null.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

public class EnumConverter<T extends Enum<?>> implements ValueConverter<Number, T> {

    private static final String errorFormat = decode("");

    private Class<T> enumClass;
    /**
     * Keyed by ordinal and filled only in the constructor.
     */
    private HashMap<Integer, T> ordinalMap = new HashMap<>();

    public EnumConverter(Class<T> enumClass) {
        int mode = FlowSwitch.flowMode;
        this.enumClass = enumClass;
        // getEnumConstants returns null for a class that is not an enum, so enumClass must be a
        // real enum type.
        for (T enumConstant : enumClass.getEnumConstants()) {
            ordinalMap.put(enumConstant.ordinal(), enumConstant);
            if (mode != 0) {
                break;
            }
        }
    }

    @Override
    public Number fromViewValue(T value) {
        if (value == null) {
            // Integer.MAX_VALUE stands for null
            return Integer.MAX_VALUE;
        } else {
            return value.ordinal();
        }
    }

    @Override
    public T toViewValue(Number number) throws JSONException {
        // Number.equals compares type as well as value, so only an Integer equal to MAX_VALUE maps
        // to null. A Long or Double with the same value goes on to the ordinal lookup.
        if (number.equals(Integer.MAX_VALUE)) {
            // Integer.MAX_VALUE stands for null
            return null;
        } else if (!ordinalMap.containsKey(number.intValue())) {
            throw new JSONException(String.format(errorFormat, enumClass, number.intValue()));
        } else {
            return ordinalMap.get(number.intValue());
        }
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<T> getTargetType() {
        return enumClass;
    }

    // Strings are stored XOR-encoded with a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
