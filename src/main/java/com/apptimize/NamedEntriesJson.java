/*
 * A JSON object that fills itself from a NamedEntries owner as it is built. It writes the owner's
 * serialised inputs, name and category under three keys taken from a table that is built when the
 * class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The actual assembly of the json goes into this.
 */
class NamedEntriesJson extends JSONObject {
  final NamedEntries owner;
  private final static String[] keys;

  static {
    String[] ss = new String[3];
    String[] encoded = {"", "", ""};
    // Each table string is XORed character by character with a cycle of five key values, picked by
    // the character's position, and then interned.
    for (int i = 0; i < encoded.length; i++) {
      char[] cs = encoded[i].toCharArray();
      int length = cs.length;
      for (int n3 = 0; n3 < length; n3++) {
        int key;
        switch (n3 % 5) {
          case 0:
            key = 10;
            break;
          case 1:
            key = 17;
            break;
          case 2:
            key = 102;
            break;
          case 3:
            key = 103;
            break;
          default:
            key = 53;
            break;
        }
        cs[n3] = (char) (cs[n3] ^ key);
      }
      ss[i] = new String(cs).intern();
    }
    keys = ss;
  }

  NamedEntriesJson(NamedEntries owner) throws JSONException {
    super();
    this.owner = owner;
    // Any JSONException from put passes out of the constructor to its caller.
    this.put(keys[1], Input.toJson(owner.entries));
    this.put(keys[2], owner.name);
    put(keys[0], owner.category);
  }
}
