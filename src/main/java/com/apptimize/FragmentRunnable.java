/*
 * Keeps a fragment, its position, a listener and a root node, then on run looks up a cached
 * reflective value for the fragment's class and position and attaches it to the root under the
 * listener's view-tracker rules.
 */
package com.apptimize;

/**
 * Attaches the node for a fragment at a position to the root node.
 */
class FragmentRunnable implements Runnable {
  final ObjectUpdateListener listener;
  final Object fragment;
  final int pos;
  final ViewTreeRoot rootNode;
  private final static String key;

  static {
    char[] cs = "".toCharArray();
    int length = cs.length;
    int n3 = 0;
    while (n3 < length) {
      int mask;
      // Each character is XORed with a mask picked by its index mod 5; index 7 gives 7 % 5 = 2, so
      // mask 59.
      switch (n3 % 5) {
        case 0:
          mask = 38;
          break;
        case 1:
          mask = 105;
          break;
        case 2:
          mask = 59;
          break;
        case 3:
          mask = 57;
          break;
        default:
          mask = 62;
          break;
      }
      cs[n3] = (char) (cs[n3] ^ mask);
      n3++;
    }
    // Built once when the class loads and interned, so every instance shares one key string.
    key = new String(cs).intern();
  }

  FragmentRunnable(ObjectUpdateListener listener, Object fragment, int pos, ViewTreeRoot rootNode) {
    this.listener = listener;
    this.fragment = fragment;
    this.pos = pos;
    this.rootNode = rootNode;
  }

  @Override
  public void run() {
    rootNode.attach(ReflectionCache.getCached(key, fragment.getClass(), null, pos), listener.viewTracker.rules);
  }
}
