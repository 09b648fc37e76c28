/*
 * Tracks sessions waiting on index keys or on root pages and wakes them on request. Each map entry
 * is an immutable chain of Value nodes, newest first. pushWaiter and removeWaiter build a new
 * chain and swap it in with conditional map calls, retrying until no other thread changed the
 * entry in between. Keys come as One, a search key whose tail holds the value, or Two, with key
 * and value apart. A One and a Two compare equal when they carry the same key and value bytes.
 */
package xDB.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class WaiterTable {

   private final ConcurrentMap<Key, Value> keyWaiters = new ConcurrentHashMap<>();
   private final ConcurrentMap<Long, Value> pageWaiters = new ConcurrentHashMap<>();

   public static Key makeSearchKey(long rootpage, byte[] searchKey, int valuesize) {
      return new WaiterTable.One(rootpage, searchKey, valuesize);
   }

   public static Key makeExactKey(long rootpage, byte[] key, byte[] value) {
      return new WaiterTable.Two(rootpage, key, value);
   }

   public void addKeyWaiter(Key key, Session session) {
      pushWaiter(this.keyWaiters, key, session);
   }

   public void addPageWaiter(long rootpage, Session session) {
      pushWaiter(this.pageWaiters, Long.valueOf(rootpage), session);
   }

   // Lock-free push of the session onto the waiter chain of the key.
   private static <K> void pushWaiter(ConcurrentMap<K, WaiterTable.Value> map, K key, Session session) {
      do {
         WaiterTable.Value oldValue = map.get(key);
         WaiterTable.Value newValue = new WaiterTable.Value(session, oldValue);
         boolean ok;
         // Value has no equals, so replace succeeds only if the map still holds that exact chain
         // object. Any concurrent push or removal makes the loop read again.
         if(oldValue == null) {
            ok = map.putIfAbsent(key, newValue) == null;
         } else {
            ok = map.replace(key, oldValue, newValue);
         }

         if(ok) {
            return;
         }
      } while(true);
   }

   public void removeKeyWaiter(Key key, Session session) {
      removeWaiter(this.keyWaiters, key, session);
   }

   public void removePageWaiter(long rootpage, Session session) {
      removeWaiter(this.pageWaiters, Long.valueOf(rootpage), session);
   }

   private static <K> void removeWaiter(ConcurrentMap<K, WaiterTable.Value> map, K key, Session session) {
      do {
         WaiterTable.Value oldValue = map.get(key);
         WaiterTable.Value newValue = withoutSession(oldValue, session);
         boolean ok;
         // The two are identical only when no entry exists. withoutSession copies a non-empty
         // chain even when the session is absent, and that copy is then swapped in.
         if(newValue == oldValue) {
            return;
         }

         // Removing the last waiter drops the map entry, but only if the chain is still the one
         // that was read.
         if(newValue == null) {
            ok = map.remove(key, oldValue);
         } else {
            ok = map.replace(key, oldValue, newValue);
         }

         if(ok) {
            return;
         }
      } while(true);
   }

   // Returns a copy of the chain with the first entry of the session left out.
   private static WaiterTable.Value withoutSession(WaiterTable.Value value, Session session) {
      // Nodes after the removed one are shared, not copied. The recursion goes as deep as the
      // session's position, or through the whole chain when the session is absent.
      return value == null?null:(value.session == session?value.next:new WaiterTable.Value(value.session, withoutSession(value.next, session)));
   }

   public void notifyKeyWaiters(Key key, Session notifier) {
      // Walks one snapshot of the chain, so waiters added or removed meanwhile are not seen.
      // Waking removes no entry.
      WaiterTable.Value value = this.keyWaiters.get(key);
      if(value != null) {
         LockManager lockManager = notifier.getServer().getLockManager();

         do {
            lockManager.wakeUp(value.session);
            value = value.next;
         } while(value != null);
      }

   }

   public void notifyPageWaiters(long rootpage) {
      for(WaiterTable.Value value = this.pageWaiters.get(Long.valueOf(rootpage)); value != null; value = value.next) {
         value.session.signal();
      }

   }

   private static int computeHash(byte[] b, int start, int end) {
      int hashCode = 1;

      // The same hash as Arrays.hashCode over [start, end). For example, bytes {1, 2} give 31*1+1
      // = 32, then 31*32+2 = 994.
      for(int i = start; i < end; ++i) {
         hashCode = 31 * hashCode + b[i];
      }

      return hashCode;
   }

   private static boolean compareRanges(byte[] b1, int start1, int length1, byte[] b2, int start2, int length2) {
      if(length1 != length2) {
         return false;
      } else {
         for(int i = 0; i < length2; ++i) {
            if(b1[start1 + i] != b2[start2 + i]) {
               return false;
            }
         }

         return true;
      }
   }

   abstract static class Key {

   }

   /**
    * Immutable chain node; pushWaiter always puts the new node at the head.
    */
   private static final class Value {

      private final Session session;
      private final WaiterTable.Value next;


      private Value(Session session, WaiterTable.Value next) {
         this.session = session;
         this.next = next;
      }

   }

   private static final class Two extends WaiterTable.Key {

      private final long rootPage;
      private final byte[] key;
      private final byte[] value;


      public Two(long rootpage, byte[] key, byte[] value) {
         this.rootPage = rootpage;
         this.key = key;
         this.value = value;
      }

      @Override
      public int hashCode() {
         // Hashes the same ranges as One.hashCode, so equal One and Two keys land in the same
         // bucket. Casting rootPage to int drops its upper 32 bits from the hash only.
         return (int)this.rootPage ^ WaiterTable.computeHash(this.key, 0, this.key.length) ^ WaiterTable.computeHash(this.value, 0, this.value.length);
      }

      @Override
      public boolean equals(Object obj) {
         if(obj == this) {
            return true;
         } else {
            Class<?> objClass = obj.getClass();
            if(objClass == WaiterTable.One.class) {
               WaiterTable.One one = (WaiterTable.One)obj;
               // In One's searchKey, the byte just before the value part is skipped. With length
               // 10 and valueSize 4, bytes 0–5 must match key, byte 6 is ignored and bytes 7–9
               // must match value.
               return one.rootPage == this.rootPage && WaiterTable.compareRanges(one.searchKey, 0, one.searchKey.length - one.valueSize, this.key, 0, this.key.length) && WaiterTable.compareRanges(one.searchKey, one.searchKey.length - one.valueSize + 1, one.valueSize - 1, this.value, 0, this.value.length);
            } else if(objClass == WaiterTable.Two.class) {
               WaiterTable.Two two = (WaiterTable.Two)obj;
               return two.rootPage == this.rootPage && WaiterTable.compareRanges(two.key, 0, two.key.length, this.key, 0, this.key.length) && WaiterTable.compareRanges(two.value, 0, two.value.length, this.value, 0, this.value.length);
            } else {
               return false;
            }
         }
      }

   }

   private static final class One extends WaiterTable.Key {

      private final long rootPage;
      private final byte[] searchKey;
      private final int valueSize;


      public One(long rootpage, byte[] searchKey, int valuesize) {
         this.rootPage = rootpage;
         this.searchKey = searchKey;
         this.valueSize = valuesize;
      }

      @Override
      public int hashCode() {
         int keyEnd = this.searchKey.length - this.valueSize;
         // Leaves out the byte at keyEnd, matching the byte equals skips. With length 10 and
         // valueSize 4, it hashes bytes 0–5 and 7–9.
         return (int)this.rootPage ^ WaiterTable.computeHash(this.searchKey, 0, keyEnd) ^ WaiterTable.computeHash(this.searchKey, keyEnd + 1, this.searchKey.length);
      }

      @Override
      public boolean equals(Object obj) {
         if(obj == this) {
            return true;
         } else {
            Class<?> objClass = obj.getClass();
            if(objClass == WaiterTable.One.class) {
               WaiterTable.One one = (WaiterTable.One)obj;
               // Between two One keys the whole searchKey is compared, including the skipped byte,
               // and valueSize is not compared.
               return one.rootPage == this.rootPage && WaiterTable.compareRanges(one.searchKey, 0, one.searchKey.length, this.searchKey, 0, this.searchKey.length);
            } else if(objClass == WaiterTable.Two.class) {
               WaiterTable.Two two = (WaiterTable.Two)obj;
               return two.rootPage == this.rootPage && WaiterTable.compareRanges(two.key, 0, two.key.length, this.searchKey, 0, this.searchKey.length - this.valueSize) && WaiterTable.compareRanges(two.value, 0, two.value.length, this.searchKey, this.searchKey.length - this.valueSize + 1, this.valueSize - 1);
            } else {
               return false;
            }
         }
      }

   }
}
