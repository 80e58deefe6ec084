/*
 * Keeps a named, size-limited cache of byte blobs in RMS. Each entry lives in its own record
 * store. An index store named "ref" plus the cache name holds the version, the limits, the
 * counters, the serialized entry table and a clean flag. create lays out that index; open loads it
 * into parallel arrays and marks it dirty; put, getEntry and remove change the arrays and the item
 * stores; store writes the counters and table back and marks the index clean. Changes survive a
 * restart only after store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class ImageCache
{
  private final String cacheName;
  private int maxBytes;
  private int capacity;
  private int version;
  private int count;
  private int byteSize;
  private String names[];
  private String labels[];
  private String storeNames[];
  private int useCounts[];
  private int nextId;
  private long timestamps[];

  /**
   * Check whether cache with given name and version exists and not obsolete
   */
  public static boolean isUpToDate(String name, int version)
  {
    RecordStore indexStore = null;

    try {
      indexStore = RecordStore.openRecordStore(recordStoreName(name), false);
      // Record 1 holds the version written by create. A missing store or record throws, and that
      // leads to false.
      int current = MainCanvas.byteArrayToInt(indexStore.getRecord(1));
      if (current == version)
        return true;
      else
        AppLog.debug(name + " cache is obsolete: current version is " + current
                     + ", new version is " + version);
    } catch (Exception e) {
    } finally {
      try {
        if (null != indexStore)
          indexStore.closeRecordStore();
      } catch (Exception ex) {}
    }

    return false;
  }

  /**
   * Create and store new cache in rms
   */
  public static boolean create(String name, int version, int maxCount, int maxBytes)
  {
    RecordStore indexStore = null;
    // The cache's item stores and index are deleted first, so the isUpToDate test that follows
    // normally finds no store and returns false.
    deleteCache(name);

    if (isUpToDate(name, version))
      return false;

    boolean success = true;
    try {
      // Records are added in order, so their ids run 1 to 9: version, maxBytes, maxCount, byteSize
      // and count as zero, an empty table, an empty record 7, nextId as zero, and a clean flag of
      // 1. open and store reach them by these ids.
      byte zeros[] = new byte[4];
      indexStore = RecordStore.openRecordStore(recordStoreName(name), true);
      indexStore.addRecord(MainCanvas.intToByteArray(version), 0, 4);
      indexStore.addRecord(MainCanvas.intToByteArray(maxBytes), 0, 4);
      indexStore.addRecord(MainCanvas.intToByteArray(maxCount), 0, 4);
      indexStore.addRecord(zeros, 0, 4);
      indexStore.addRecord(zeros, 0, 4);
      indexStore.addRecord(zeros, 0, 0);
      indexStore.addRecord(zeros, 0, 0);
      indexStore.addRecord(zeros, 0, 4);
      byte[] cleanFlag = new byte[1];
      cleanFlag[0] = 1;
      indexStore.addRecord(cleanFlag, 0, 1);
      AppLog.debug(name + " cache has been created");
    } catch (Exception e) {
      success = false;
    } finally {
      try {
        indexStore.closeRecordStore();
      } catch (Exception ex) {}
    }

    return success;
  }

  /**
   * Delete cache from rms
   */
  public static boolean deleteCache(String name)
  {
    String allStores[] = RecordStore.listRecordStores();
    if (allStores == null)
      return true;

    // Every store whose name begins with the cache name counts as an item store (see
    // nextStoreName) and is deleted. A failure here is only logged, and the index store is still
    // deleted afterwards.
    for (int i = allStores.length - 1; i >= 0; i--)
    {
      String storeName = allStores[i];
      if (storeName.indexOf(name) != 0)
        continue;

      try {
        RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
        AppLog.debug("Cache.deleteCache(): cann't delete " + storeName);
      }
    }

    try {
      RecordStore.deleteRecordStore(recordStoreName(name));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private static String recordStoreName(String name)
  {
    return "ref" + name;
  }

  public ImageCache(String name)
  {
    cacheName = name;
  }

  /**
   * Open cache from records store
   */
  public final boolean open()
  {
    RecordStore indexStore = null;
    DataInputStream in = null;
    boolean success = false;

    try {
      // Passing true creates an empty store if none exists. getRecord then throws on it, so open
      // returns false rather than loading a cache that was never created.
      indexStore = RecordStore.openRecordStore(recordStoreName(cacheName), true);
      version = MainCanvas.byteArrayToInt(indexStore.getRecord(1));
      nextId = MainCanvas.byteArrayToInt(indexStore.getRecord(8));
      maxBytes = MainCanvas.byteArrayToInt(indexStore.getRecord(2));
      capacity = MainCanvas.byteArrayToInt(indexStore.getRecord(3));
      byteSize = MainCanvas.byteArrayToInt(indexStore.getRecord(4));
      count = MainCanvas.byteArrayToInt(indexStore.getRecord(5));
      // The arrays are sized by the capacity saved at create time, so the stored count must not
      // exceed it.
      names = new String[capacity];
      labels = new String[capacity];
      storeNames = new String[capacity];
      useCounts = new int[capacity];
      timestamps = new long[capacity];
      byte[] tableData = indexStore.getRecord(6);
      if (null != tableData)
      {
        in = new DataInputStream(new ByteArrayInputStream(tableData));
        // Fields are read in the same order store writes them: name, store name, label, use count,
        // timestamp.
        for (int i = 0; i < count; i++)
        {
          names[i] = in.readUTF();
          storeNames[i] = in.readUTF();
          labels[i] = in.readUTF();
          useCounts[i] = in.readInt();
          timestamps[i] = in.readLong();
        }
      }

      // A flag of 0 means an earlier open was not followed by a successful store. Item stores may
      // then exist that the table does not list, and each of those is deleted.
      if (indexStore.getRecord(9)[0] == 0)
      {
        AppLog.debug("cache " + cacheName + " is corrupted");
        String[] allStores = RecordStore.listRecordStores();
        if (null != allStores)
        {
          for (int i = allStores.length - 1; i >= 0; i--)
          {
            String storeName = allStores[i];
            if (storeName.indexOf(cacheName) != 0)
              continue;
            int j;
            for (j = 0; j < count && !storeNames[j].equals(storeName); j++) {}
            if (j == count)
            {
              RecordStore.deleteRecordStore(storeName);
              AppLog.debug(cacheName + " cache corrupted item (" + storeName + ") has been deleted");
            }
          }
        }
      } else {
        // Marks the index dirty for this session; a successful store sets the flag back to 1.
        indexStore.setRecord(9, new byte[1], 0, 1);
      }
      AppLog.debug("init cache " + cacheName + " - OK");
      AppLog.debug("cache " + cacheName + " byteSize: " + byteSize);
      AppLog.debug("cache " + cacheName + " count: " + count);
      success = true;
    } catch (Exception e) {
      success = false;
    } finally {
      try {
        if (null != indexStore)
          indexStore.closeRecordStore();
        if (null != in)
          in.close();
      } catch (Exception ex) {}
    }

    return success;
  }

  /**
   * Store cache in rms
   */
  public final boolean store()
  {
    RecordStore indexStore = null;
    DataOutputStream out = null;
    boolean success = false;
    try {
      indexStore = RecordStore.openRecordStore(recordStoreName(cacheName), true);
      // Version and limits are left as create wrote them; only nextId, the counters, the table and
      // the flag are rewritten.
      indexStore.setRecord(8, MainCanvas.intToByteArray(nextId), 0, 4);
      indexStore.setRecord(4, MainCanvas.intToByteArray(byteSize), 0, 4);
      indexStore.setRecord(5, MainCanvas.intToByteArray(count), 0, 4);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      out = new DataOutputStream(buffer);
      for (int i = 0; i < count; i++)
      {
        out.writeUTF(names[i]);
        out.writeUTF(storeNames[i]);
        out.writeUTF(labels[i]);
        out.writeInt(useCounts[i]);
        out.writeLong(timestamps[i]);
      }

      out.flush();
      byte[] tableData = buffer.toByteArray();
      indexStore.setRecord(6, tableData, 0, tableData.length);
      byte[] cleanFlag = new byte[1];
      cleanFlag[0] = 1;
      indexStore.setRecord(9, cleanFlag, 0, 1);
      success = true;
    } catch (Exception e) {
      // On failure the cache and all its item stores are recreated empty with the same limits, and
      // the in-memory table is emptied with them. The index store is closed first, since an open
      // store cannot be deleted.
      AppLog.warning("cache is corrupted and will be reset");
      try {
        indexStore.closeRecordStore();
      } catch (Exception ex) {}
      indexStore = null;
      deleteCache(cacheName);
      create(cacheName, version, capacity, maxBytes);
      count = 0;
      byteSize = 0;
      success = false;
    } finally {
      try {
        indexStore.closeRecordStore();
      } catch (Exception ex) {}
      try {
        out.close();
      } catch (Exception ex1) {}
    }

    return success;
  }

  /**
   * Store new object in cache and return it's index
   * @param name
   * @param label
   * @param data
   * @return object index or -1 if error occured
   */
  public final int put(String name, String label, byte[] data)
  {
    // Evicts the least-used entry until a slot is free and byteSize is below maxBytes. The count >
    // 0 test stops eviction once the cache is empty; an entry that cannot be evicted (none left
    // below the use limit, or its store cannot be removed) fails the put. The new data is not
    // counted beforehand, so byteSize may exceed maxBytes afterwards.
    for (; (count >= capacity) || (count > 0 && byteSize >= maxBytes); )
      if (!remove(findOldest()))
        return -1;

    RecordStore itemStore = null;
    String storeName = nextStoreName();
    try {
      itemStore = RecordStore.openRecordStore(storeName, true);
      // After nextId wraps, a store name can be reused while its store still holds a record; that
      // record is overwritten in place.
      if (itemStore.getNumRecords() > 0)
        itemStore.setRecord(1, data, 0, data.length);
      else
        itemStore.addRecord(data, 0, data.length);
    } catch (Exception e) {
      return -1;
    } finally {
      try {
        itemStore.closeRecordStore();
      } catch (Exception ex) {}
    }

    // The entry is appended at index count. Its use count of 0 makes it an early candidate for
    // eviction. The timestamp is in milliseconds since the epoch.
    byteSize += data.length;
    storeNames[count] = storeName;
    names[count] = name;
    labels[count] = label;
    useCounts[count] = 0;
    timestamps[count] = Calendar.getInstance().getTime().getTime();
    count++;

    AppLog.debug("CACHE " + cacheName + ": save " + (count - 1));

    return count - 1;
  }

  public final byte[] get(String name)
  {
    int index = indexOf(name);
    if (index == -1)
      return null;
    else
      return getEntry(index);
  }

  public final byte[] getEntry(int index)
  {
    RecordStore itemStore = null;
    byte data[] = null;

    try {
      itemStore = RecordStore.openRecordStore(storeNames[index], false);
      data = itemStore.getRecord(1);
      // Only a successful read raises the use count, so findOldest keeps entries that are read
      // often.
      useCounts[index]++;
    } catch (Exception e) {
      data = null;
    } finally {
      try {
        if (null != itemStore)
        {
          itemStore.closeRecordStore();
        }
      } catch (Exception ex) {}
    }

    return data;
  }

  /**
   * Remove element from cache
   * @param index index of element to remove
   */
  public final boolean remove(int index)
  {
    RecordStore itemStore = null;
    boolean success = true;
    try {
      itemStore = RecordStore.openRecordStore(storeNames[index], false);
      // The size is read before deleting so that byteSize can be lowered. The item store is closed
      // before deletion, because RMS will not delete an open store.
      int dataSize = itemStore.getRecordSize(1);
      itemStore.closeRecordStore();
      RecordStore.deleteRecordStore(storeNames[index]);

      // Later entries shift down one slot. For example, with count = 3 and index 0, two elements
      // move, and the old last slot keeps a copy that lies beyond the new count.
      System.arraycopy(names, index + 1, names, index, count - index - 1);
      System.arraycopy(storeNames, index + 1, storeNames, index, count - index - 1);
      System.arraycopy(useCounts, index + 1, useCounts, index, count - index - 1);
      System.arraycopy(labels, index + 1, labels, index, count - index - 1);
      System.arraycopy(timestamps, index + 1, timestamps, index, count - index - 1);
      count--;
      byteSize -= dataSize;
      AppLog.debug("CACHE " + cacheName + ": deleted " + index);
    } catch (Exception e) {
      success = false;
    } finally {
      try {
        if (null != itemStore)
          itemStore.closeRecordStore();
      } catch (Exception ex) {}
    }

    return success;
  }

  // Store name is the cache name followed by nextId with digits mapped to 'a'..'j'
  private String nextStoreName()
  {
    // For example, a cacheName of "img" and a nextId of 42 give "imgec".
    StringBuffer sb = new StringBuffer(cacheName);
    String digits = Integer.toString(nextId);
    for (int k = 0; k < digits.length(); k++)
      sb.append((char)(97 + digits.charAt(k) - 48));

    nextId++;
    // The id goes back to 0 once the increment reaches Integer.MAX_VALUE, so it stays non-negative
    // when it starts that way.
    if (nextId == Integer.MAX_VALUE)
      nextId = 0;
    return sb.toString();
  }

  private int findOldest()
  {
    // Picks the lowest use count, taking the first index on ties. Entries with 10000 or more reads
    // are never picked, and -1 is returned when none qualify or the cache is empty.
    int pos = -1;
    int min = 10000;

    for (int i = 0; i < count; i++)
    {
      if (useCounts[i] >= min)
        continue;
      min = useCounts[i];
      pos = i;
    }
    return pos;
  }

  public final int indexOf(String name)
  {
    // Exact-name linear search. put does not reject duplicate names, so the earliest matching
    // entry wins.
    for (int j = 0; j < count; j++)
    {
      if (names[j].equals(name))
        return j;
    }

    return -1;
  }

  public final String getLabel(int index)
  {
    return labels[index];
  }

  public final boolean isExpired(int index, long maxAge)
  {
    // Uses the same millisecond clock as put and touch, so the timestamp and maxAge compare in
    // milliseconds.
    long now = Calendar.getInstance().getTime().getTime();

    // For example, an entry stamped at 1000 ms with maxAge = 500 counts as expired from 1500 ms on.
    // touch restarts the period.
    if (timestamps[index] + maxAge <= now)
      return true;
    else
      return false;
  }

  public final void touch(int index)
  {
    // Changes only the in-memory timestamp; a later store persists it.
    timestamps[index] = Calendar.getInstance().getTime().getTime();
  }
}
