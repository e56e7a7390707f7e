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

public class e6 implements ConfigElement, RuleSource
{
    private static final String e = e6.class.getSimpleName();
    private final List<hh> d;
    private final AttributeSet b;
    private final ItemList c;
    private final List<ConfigItem> a;
    private static final String[] f;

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
                chars[position] = (char) (chars[position] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        f = strings;
    }

    private e6(List<hh> conditions, AttributeSet audience,
               ItemList features, List<ConfigItem> subConfigs)
    {
        this.d = Collections.unmodifiableList(conditions);
        this.b = audience;
        this.c = features;
        this.a = Collections.unmodifiableList(subConfigs);
    }

    public static e6 a(JSONObject json, Environment env)
    {
        final int flag = RuntimeFlags.controlFlag;
        try
        {
            final List<hh> conditions = new ArrayList<>();
            JSONArray jsonConditions = json.optJSONArray(f[18]);
            if (jsonConditions != null)
            {
                for (int i=0; i < jsonConditions.length(); i++)
                {
                    JSONObject jsonCondition = jsonConditions.getJSONObject(i);
                    conditions.add(hh.a(jsonCondition));
                    if (flag != 0)
                        break;
                }
            }

            final AttributeSet audience = AttributeSet.fromJson(json, env);
            final ItemList features = ItemList.fromJson(json, env);
            final List<ConfigItem> subConfigs = new ArrayList<>();
            JSONArray csrs = json.optJSONArray(f[17]);
            if (csrs != null)
            {
                for (int i=0; i < csrs.length(); i++)
                {
                    JSONObject csr = csrs.getJSONObject(i);
                    subConfigs.add(ConfigItem.fromJson(csr, env));
                    if (flag != 0)
                        break;
                }
            }

            return new e6(conditions, audience, features, subConfigs);
        }
        catch (final JSONException ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    public JSONObject toJson()
    {
        final int flag = RuntimeFlags.controlFlag;
        final JSONObject json = new JSONObject();
        try
        {
            if (!this.d.isEmpty())
            {
                final JSONArray jsonConditions = new JSONArray();

                for (final hh condition : this.d)
                {
                    jsonConditions.put(condition.a());
                    if (flag != 0)
                        break;
                }

                json.put(f[19], jsonConditions);
            }

            this.b.writeTo(json);
            this.c.toJson(json);
            if(!this.a.isEmpty())
            {
                final JSONArray undos = new JSONArray();
                for(final ConfigItem subConfig : this.a)
                {
                    undos.put(subConfig.toJson());
                    if (flag != 0)
                        break;
                }

                json.put(f[20], undos);
            }
        }
        catch (final JSONException ex)
        {
            throw rethrowUnchecked(ex);
        }

        return json;
    }

    public Integer a(String userId, String experimentId)
    {
        if (this.d.isEmpty())
        {
            SdkLog.info(e, f[13]);
            return null;
        }

        try
        {
            MessageDigest topDigest = MessageDigest.getInstance(f[9]);
            String computedHash;

            if (null != experimentId)
            {
                computedHash = this.a(f[16], experimentId.getBytes(f[11]), topDigest);
                if (RuntimeFlags.controlFlag != 0)
                    computedHash = this.a(userId, a(userId), topDigest);
            }
            else
                computedHash = this.a(userId, a(userId), topDigest);

            byte[] top = topDigest.digest();
            int topWord = top.length - 4;
            int bucket = (top[topWord + 3] & 0xFF) << 0 | (top[topWord + 2] & 0xFF) << 8 | (top[topWord + 1] & 0xFF) << 16 | (top[topWord + 0] & 0xFF) << 24;
            bucket &= 1073741823;
            SdkLog.info(e, f[12] + computedHash + f[15] + String.valueOf(bucket));
            return bucket;
        }
        catch (final NoSuchAlgorithmException ex)
        {
            SdkLog.debug(e, f[10], ex);
        }
        catch (final UnsupportedEncodingException ex)
        {
            SdkLog.debug(e, f[7], ex);
        }
        catch (final IllegalArgumentException ex)
        {
            SdkLog.info(e, f[14] + ex.getMessage());
        }
        catch (final ConfigException ex)
        {
            SdkLog.info(e, f[8] + ex.getMessage());
        }

        return null;
    }

    private String a(final String userId, final byte[] userIdBytes, final MessageDigest digest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConfigException {
        final int flag = RuntimeFlags.controlFlag;
        String computedHash = "";
        MessageDigest localDigest = MessageDigest.getInstance(f[4]);
        for (final hh condition : this.d)
        {
            if (condition instanceof hg)
            {
                final String value = ((hg) condition).b();
                localDigest.update(value.getBytes(f[3]));
                digest.update(localDigest.digest());
                computedHash += value + f[2];
                if (flag == 0)
                    continue;
            }
            if (condition instanceof hc)
            {
                localDigest.update(userIdBytes);
                digest.update(localDigest.digest());
                computedHash += userId + f[6];
                if (flag == 0)
                    continue;
            }
            throw new ConfigException(f[5] + condition);
        }
        return computedHash;
    }

    private static byte[] a(String hex)
    {
        final int flag = RuntimeFlags.controlFlag;
        hex = hex.replace("", "");
        final int len;
        if ((len = hex.length()) % 2 != 0) throw new IllegalArgumentException(f[1] + hex);
        final byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
        {
            final int digit1 = a(hex.charAt(i));
            final int digit2 = a(hex.charAt(i + 1));
            if (digit1 == -1 || digit2 == -1) throw new IllegalArgumentException(f[0] + hex);
            data[i / 2] = (byte) ((digit1 * 16) + digit2);
            if (flag != 0)
                break;
        }
        return data;
    }

    private static int a(final char ch)
    {
        return Character.digit(ch, 16);
    }

    @Override
    public List<Condition> getAttributeItems()
    {
        return this.b.getItems();
    }

    @Override
    public List<Condition> getActionItems()
    {
        return this.c.getItems();
    }

    @Override
    public boolean accept(RuleVisitor visitor)
    {
        return visitor.visit(this);
    }

    @Override
    public List<RuleSource> getChildren()
    {
        return Collections.unmodifiableList(new ArrayList<RuleSource>(this.a));
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
