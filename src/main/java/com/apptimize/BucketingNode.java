/*
 * A config node that reads and writes its seeds, hide and show conditions and child items, and
 * works out a user's bucket. getBucket feeds the seeds in order through an inner digest into an
 * outer one, then reads the last four bytes of the outer result as a big-endian int and keeps its
 * low 30 bits. A missing seed list, an unknown seed kind, an unavailable algorithm or charset, or
 * a user id that is not hex is logged and gives null. As a RuleSource it exposes its conditions
 * and children to a RuleVisitor.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BucketingNode implements ConfigElement, RuleSource
{
    private static final String TAG = BucketingNode.class.getSimpleName();
    private final List<BucketSeed> seeds;
    private final HideConditions hideConditions;
    private final ShowConditions showConditions;
    private final List<ConfigItem> children;
    /**
     * Decoded at class load by the static block below; the methods use the entries by index.
     */
    private static final String[] STRINGS;

    static
    {
        // the string table is XOR-encoded with a five-character repeating key
        final String[] strings = {"", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < strings.length; index++)
        {
            final char[] chars = strings[index].toCharArray();
            for (int position = 0; position < chars.length; position++)
            {
                final int key;
                switch (position % 5)
                {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 20;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 17;
                        break;
                    default:
                        key = 119;
                        break;
                }
                // XOR undoes itself, so the same key cycle restores each character; position 7
                // uses the key of position 2, which is 3.
                chars[position] = (char) (chars[position] ^ key);
            }
            // Interning lets equal decoded entries share one String instance.
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    private BucketingNode(List<BucketSeed> seeds, HideConditions hideConditions,
               ShowConditions showConditions, List<ConfigItem> children)
    {
        // Both lists are held as read-only views, so nothing can change them through this node.
        this.seeds = Collections.unmodifiableList(seeds);
        this.hideConditions = hideConditions;
        this.showConditions = showConditions;
        this.children = Collections.unmodifiableList(children);
    }

    public static BucketingNode fromJson(JSONObject json, Environment env)
    {
        final int flag = RuntimeFlags.controlFlag;
        try
        {
            final List<BucketSeed> seeds = new ArrayList<>();
            // A missing seeds array leaves the list empty, which later makes getBucket return
            // null.
            JSONArray seedsJson = json.optJSONArray(STRINGS[18]);
            if (seedsJson != null)
            {
                for (int i=0; i < seedsJson.length(); i++)
                {
                    seeds.add(BucketSeed.fromJson(seedsJson.getJSONObject(i)));
                    if (flag != 0)
                        break;
                }
            }

            final HideConditions hideConditions = HideConditions.fromJson(json, env);
            final ShowConditions showConditions = ShowConditions.fromJson(json, env);
            final List<ConfigItem> children = new ArrayList<>();
            JSONArray childrenJson = json.optJSONArray(STRINGS[17]);
            if (childrenJson != null)
            {
                for (int i=0; i < childrenJson.length(); i++)
                {
                    children.add(ConfigItem.fromJson(childrenJson.getJSONObject(i), env));
                    if (flag != 0)
                        break;
                }
            }

            return new BucketingNode(seeds, hideConditions, showConditions, children);
        }
        catch (final JSONException ex)
        {
            // rethrowUnchecked always throws; the throw keyword here only tells the compiler the
            // method ends there, so the checked JSONException escapes undeclared.
            throw rethrowUnchecked(ex);
        }
    }

    public JSONObject toJson()
    {
        final int flag = RuntimeFlags.controlFlag;
        final JSONObject json = new JSONObject();
        try
        {
            // Empty seeds or children are left out of the JSON rather than written as empty
            // arrays.
            if (!this.seeds.isEmpty())
            {
                final JSONArray seedsJson = new JSONArray();

                for (final BucketSeed seed : this.seeds)
                {
                    seedsJson.put(seed.toJson());
                    if (flag != 0)
                        break;
                }

                json.put(STRINGS[19], seedsJson);
            }

            // Each condition holder writes its own keys straight into this object.
            this.hideConditions.writeTo(json);
            this.showConditions.writeTo(json);
            if(!this.children.isEmpty())
            {
                final JSONArray childrenJson = new JSONArray();
                for(final ConfigItem child : this.children)
                {
                    childrenJson.put(child.toJson());
                    if (flag != 0)
                        break;
                }

                json.put(STRINGS[20], childrenJson);
            }
        }
        catch (final JSONException ex)
        {
            throw rethrowUnchecked(ex);
        }

        return json;
    }

    public Integer getBucket(String userId, String experimentId)
    {
        // Without seeds there is nothing to hash, so no bucket is given.
        if (this.seeds.isEmpty())
        {
            SdkLog.info(TAG, STRINGS[13]);
            return null;
        }

        try
        {
            // topDigest gathers one inner digest per seed; the algorithm is named by the string
            // table.
            MessageDigest topDigest = MessageDigest.getInstance(STRINGS[9]);
            String hashedText;

            // With an experiment id, its bytes in the table's charset take the place of the user
            // id bytes, and a table text takes the place of the user id in the logged text;
            // otherwise the user id is parsed as hex.
            if (null != experimentId)
            {
                hashedText = this.digestSeeds(STRINGS[16], experimentId.getBytes(STRINGS[11]), topDigest);
                if (RuntimeFlags.controlFlag != 0)
                    hashedText = this.digestSeeds(userId, hexToBytes(userId), topDigest);
            }
            else
                hashedText = this.digestSeeds(userId, hexToBytes(userId), topDigest);

            byte[] top = topDigest.digest();
            // Only the last four bytes are used, read big-endian: a digest ending 01 02 03 04
            // gives 0x01020304, which is 16909060.
            int topWord = top.length - 4;
            int bucket = (top[topWord + 3] & 0xFF) << 0 | (top[topWord + 2] & 0xFF) << 8 | (top[topWord + 1] & 0xFF) << 16 | (top[topWord + 0] & 0xFF) << 24;
            // Masking with 0x3FFFFFFF keeps the low 30 bits, so the bucket is never negative and
            // is below 2^30; 0xC1020304 becomes 0x01020304.
            bucket &= 1073741823;
            SdkLog.info(TAG, STRINGS[12] + hashedText + STRINGS[15] + String.valueOf(bucket));
            return bucket;
        }
        catch (final NoSuchAlgorithmException ex)
        {
            SdkLog.debug(TAG, STRINGS[10], ex);
        }
        catch (final UnsupportedEncodingException ex)
        {
            SdkLog.debug(TAG, STRINGS[7], ex);
        }
        catch (final IllegalArgumentException ex)
        {
            // hexToBytes throws this when the user id has odd length or a character that is not a
            // hex digit.
            SdkLog.info(TAG, STRINGS[14] + ex.getMessage());
        }
        catch (final ConfigException ex)
        {
            // digestSeeds throws this when it meets a seed that is neither a ConstantSeed nor a
            // UserIdSeed.
            SdkLog.info(TAG, STRINGS[8] + ex.getMessage());
        }

        return null;
    }

    private String digestSeeds(final String userId, final byte[] userIdBytes, final MessageDigest digest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConfigException {
        final int flag = RuntimeFlags.controlFlag;
        String hashedText = "";
        // The inner digest is reused: digest() resets it, so each seed's hash covers only that
        // seed's bytes.
        MessageDigest localDigest = MessageDigest.getInstance(STRINGS[4]);
        for (final BucketSeed seed : this.seeds)
        {
            if (seed instanceof ConstantSeed)
            {
                final String value = ((ConstantSeed) seed).getSeed();
                localDigest.update(value.getBytes(STRINGS[3]));
                digest.update(localDigest.digest());
                // hashedText only records for the log what went into the hash, each value followed
                // by a table text.
                hashedText += value + STRINGS[2];
                if (flag == 0)
                    continue;
            }
            if (seed instanceof UserIdSeed)
            {
                localDigest.update(userIdBytes);
                digest.update(localDigest.digest());
                hashedText += userId + STRINGS[6];
                if (flag == 0)
                    continue;
            }
            // A seed of any other subclass ends the hashing with a ConfigException.
            throw new ConfigException(STRINGS[5] + seed);
        }
        return hashedText;
    }

    private static byte[] hexToBytes(String hex)
    {
        final int flag = RuntimeFlags.controlFlag;
        hex = hex.replace("", "");
        final int len;
        // An odd length cannot split into byte pairs, so "abc" is rejected while "0a1B" is
        // accepted.
        if ((len = hex.length()) % 2 != 0) throw new IllegalArgumentException(STRINGS[1] + hex);
        final byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
        {
            final int digit1 = hexDigit(hex.charAt(i));
            final int digit2 = hexDigit(hex.charAt(i + 1));
            // Character.digit gives -1 for any character that is not a hex digit, in either case.
            if (digit1 == -1 || digit2 == -1) throw new IllegalArgumentException(STRINGS[0] + hex);
            // Two digits make one byte, high digit first: "f3" gives 15*16+3 = 243, stored as the
            // byte -13.
            data[i / 2] = (byte) ((digit1 * 16) + digit2);
            if (flag != 0)
                break;
        }
        return data;
    }

    private static int hexDigit(final char ch)
    {
        return Character.digit(ch, 16);
    }

    @Override
    public List<Condition> getHideConditions()
    {
        return this.hideConditions.getItems();
    }

    @Override
    public List<Condition> getShowConditions()
    {
        return this.showConditions.getItems();
    }

    @Override
    public boolean accept(RuleVisitor visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public List<RuleSource> getChildren()
    {
        // Children are copied into a new list typed as RuleSource and then wrapped read-only.
        return Collections.unmodifiableList(new ArrayList<RuleSource>(this.children));
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site, and the cast is erased, so the
        // original exception object is thrown unchanged even when it is checked.
        throw (T) thrown;
    }
}
