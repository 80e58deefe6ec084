package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * Index store "ref"+name holds these records: 1 version, 2 maxBytes, 3 capacity, 4 byteSize, 5
 * count, 6 entry table, 8 nextId, 9 clean flag. Each entry's data lives in its own store, whose
 * name starts with the cache name.
 */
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
    RecordStore recordstore = null;

    try {
      recordstore = RecordStore.openRecordStore(recordStoreName(name), false);
      int current = MainCanvas.byteArrayToInt(recordstore.getRecord(0x01));
      if (current == version)
        return true;
      else
        AppLog.debug(new StringBuffer().append(name)
                                       .append(" cache is obsolete: current version is ")
                                       .append(current)
                                       .append(", new version is ")
                                       .append(version)
                                       .toString());
    } catch (Exception e) {
    } finally {
      try {
        if (null != recordstore)
          recordstore.closeRecordStore();
      } catch (Exception ex) {}
    }

    return false;
  }

  /**
   * Create and store new cache in rms
   */
  public static boolean create(String name, int version, int maxCount, int maxBytes)
  {
    RecordStore recordstore = null;
    // The old stores are deleted first. The version check then passes only if deletion failed and
    // the store already matches, and in that case nothing is rewritten and false is returned.
    deleteCache(name);

    if (isUpToDate(name, version))
      return false;

    boolean flag = true;
    try {
      byte b4[] = new byte[4];
      recordstore = RecordStore.openRecordStore(recordStoreName(name), true);
      // Records are added in this order so their IDs 1..9 match the IDs read by open and written
      // by store. byteSize, count and nextId start at zero, and the clean flag at 1.
      recordstore.addRecord(MainCanvas.intToByteArray(version), 0, 4);
      recordstore.addRecord(MainCanvas.intToByteArray(maxBytes), 0, 4);
      recordstore.addRecord(MainCanvas.intToByteArray(maxCount), 0, 4);
      recordstore.addRecord(b4, 0, 4);
      recordstore.addRecord(b4, 0, 4);
      recordstore.addRecord(b4, 0, 0);
      recordstore.addRecord(b4, 0, 0);
      recordstore.addRecord(b4, 0, 4);
      byte[] b = new byte[1];
      b[0] = 1;
      recordstore.addRecord(b, 0, 1);
      AppLog.debug(new StringBuffer().append(name).append(" cache has been created").toString());
    } catch (Exception e) {
      flag = false;
    } finally {
      try {
        recordstore.closeRecordStore();
      } catch (Exception ex) {}
    }

    return flag;
  }

  /**
   * Delete cache from rms
   */
  public static boolean deleteCache(String name)
  {
    // Deletes every store whose name starts with name, which covers all item stores. "ref"+name
    // does not share that prefix, so it is deleted separately, and its result is returned.
    String rmsName[] = RecordStore.listRecordStores();
    if (rmsName == null)
      return true;

    for (int i = rmsName.length - 1; i >= 0; i--)
    {
      String s = rmsName[i];
      if (s.indexOf(name) != 0)
        continue;

      try {
        RecordStore.deleteRecordStore(s);
      } catch (Exception e) {
        AppLog.debug(new StringBuffer().append("Cache.deleteCache(): cann't delete ")
                               .append(s)
                               .toString());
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
    return new StringBuffer().append("ref")
                             .append(name)
                             .toString();
  }

  /**
   * Nothing is loaded here. open must succeed before any other method, because the arrays are
   * still null.
   */
  public ImageCache(String name)
  {
    cacheName = name;
  }

  /**
   * Open cache from records store
   */
  public final boolean open()
  {
    RecordStore recordstore = null;
    DataInputStream datainputstream = null;
    boolean flag = false;

    try {
      recordstore = RecordStore.openRecordStore(recordStoreName(cacheName), true);
      version = MainCanvas.byteArrayToInt(recordstore.getRecord(1));
      nextId = MainCanvas.byteArrayToInt(recordstore.getRecord(8));
      maxBytes = MainCanvas.byteArrayToInt(recordstore.getRecord(2));
      capacity = MainCanvas.byteArrayToInt(recordstore.getRecord(3));
      byteSize = MainCanvas.byteArrayToInt(recordstore.getRecord(4));
      count = MainCanvas.byteArrayToInt(recordstore.getRecord(5));
      // The arrays are sized from capacity, so count must never exceed capacity.
      names = new String[capacity];
      labels = new String[capacity];
      storeNames = new String[capacity];
      useCounts = new int[capacity];
      timestamps = new long[capacity];
      byte[] recordata = recordstore.getRecord(6);
      if (null != recordata)
      {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordata);
        datainputstream = new DataInputStream(bytearrayinputstream);
        for (int i = 0; i < count; i++)
        {
          names[i] = datainputstream.readUTF();
          storeNames[i] = datainputstream.readUTF();
          labels[i] = datainputstream.readUTF();
          useCounts[i] = datainputstream.readInt();
          timestamps[i] = datainputstream.readLong();
        }
      }

      // open clears the flag and store sets it again. A 0 here means the last session never
      // stored, so item stores with this prefix that are not listed in the table are deleted.
      if (recordstore.getRecord(9)[0] == 0)
      {
        AppLog.debug(new StringBuffer().append("cache ").append(cacheName).append(" is corrupted").toString());
        String[] sa = RecordStore.listRecordStores();
        if (null != sa)
        {
          for (int i = sa.length - 1; i >= 0; i--)
          {
            String s1 = sa[i];
            if (s1.indexOf(cacheName) != 0)
              continue;
            int j;
            for (j = 0; j < count && !storeNames[j].equals(s1); j++) {}
            if (j == count)
            {
              RecordStore.deleteRecordStore(s1);
              AppLog.debug(new StringBuffer().append(cacheName).append(" cache corrupted item (")
                                           .append(s1)
                                           .append(") has been deleted")
                                           .toString());
            }
          }
        }
      } else {
        recordstore.setRecord(9, new byte[1], 0, 1);
      }
      AppLog.debug(new StringBuffer().append("init cache ").append(cacheName).append(" - OK").toString());
      AppLog.debug(new StringBuffer().append("cache ").append(cacheName).append(" byteSize: ").append(byteSize).toString());
      AppLog.debug(new StringBuffer().append("cache ").append(cacheName).append(" count: ").append(count).toString());
      flag = true;
    } catch (Exception e) {
      flag = false;
    } finally {
      try {
        if (null != recordstore)
          recordstore.closeRecordStore();
        if (null != datainputstream)
          datainputstream.close();
      } catch (Exception ex) {}
    }

    return flag;
  }

  /**
   * Store cache in rms
   */
  public final boolean store()
  {
    RecordStore recordstore = null;
    DataOutputStream dataoutputstream = null;
    boolean flag = false;
    try {
      recordstore = RecordStore.openRecordStore(recordStoreName(cacheName), true);
      // The clean flag is written last, so it reads 1 only after every other record was written.
      recordstore.setRecord(8, MainCanvas.intToByteArray(nextId), 0, 4);
      recordstore.setRecord(4, MainCanvas.intToByteArray(byteSize), 0, 4);
      recordstore.setRecord(5, MainCanvas.intToByteArray(count), 0, 4);
      ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
      dataoutputstream = new DataOutputStream(bytearrayoutputstream);
      for (int i = 0; i < count; i++)
      {
        // The field order must match the reads in open: name, storeName, label, useCount,
        // timestamp.
        dataoutputstream.writeUTF(names[i]);
        dataoutputstream.writeUTF(storeNames[i]);
        dataoutputstream.writeUTF(labels[i]);
        dataoutputstream.writeInt(useCounts[i]);
        dataoutputstream.writeLong(timestamps[i]);
      }

      dataoutputstream.flush();
      byte[] b = bytearrayoutputstream.toByteArray();
      recordstore.setRecord(6, b, 0, b.length);
      byte[] b1 = new byte[1];
      b1[0] = 1;
      recordstore.setRecord(9, b1, 0, 1);
      flag = true;
    } catch (Exception e) {
      // On failure the cache and all its item stores are recreated empty with the same limits, and
      // the in-memory table is emptied with them. The index store is closed first, since an open
      // store cannot be deleted.
      AppLog.warning("cache is corrupted and will be reset");
      try {
        recordstore.closeRecordStore();
      } catch (Exception ex) {}
      recordstore = null;
      deleteCache(cacheName);
      create(cacheName, version, capacity, maxBytes);
      count = 0;
      byteSize = 0;
      flag = false;
    } finally {
      try {
        recordstore.closeRecordStore();
      } catch (Exception ex) {}
      try {
        dataoutputstream.close();
      } catch (Exception ex1) {}
    }

    return flag;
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

    RecordStore recordstore = null;
    String s1 = nextStoreName();
    try {
      recordstore = RecordStore.openRecordStore(s1, true);
      // The generated name may already exist, for example after nextId wraps, so record 1 is
      // overwritten rather than duplicated.
      if (recordstore.getNumRecords() > 0)
        recordstore.setRecord(1, data, 0, data.length);
      else
        recordstore.addRecord(data, 0, data.length);
    } catch (Exception e) {
      return -1;
    } finally {
      try {
        recordstore.closeRecordStore();
      } catch (Exception ex) {}
    }

    byteSize += data.length;
    storeNames[count] = s1;
    names[count] = name;
    labels[count] = label;
    useCounts[count] = 0;
    timestamps[count] = Calendar.getInstance().getTime().getTime();
    count++;

    s1 = new StringBuffer().append("CACHE ").append(cacheName)
                        .append(": save ")
                        .append(count - 1)
                        .toString();
    AppLog.debug(s1);

    // Indices shift down whenever an earlier entry is removed, so they stay valid only until the
    // next eviction or remove.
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
    RecordStore recordstore = null;
    byte data[] = null;

    try {
      recordstore = RecordStore.openRecordStore(storeNames[index], false);
      data = recordstore.getRecord(1);
      // Reads raise the use count, which keeps the entry from being evicted.
      useCounts[index]++;
    } catch (Exception e) {
      data = null;
    } finally {
      try {
        if (null != recordstore)
        {
          recordstore.closeRecordStore();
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
    RecordStore recordstore = null;
    boolean flag = true;
    try {
      recordstore = RecordStore.openRecordStore(storeNames[index], false);
      int k = recordstore.getRecordSize(1);
      recordstore.closeRecordStore();
      RecordStore.deleteRecordStore(storeNames[index]);

      // Later entries shift down one slot, keeping slots 0..count-1 dense and in order.
      System.arraycopy(names, index + 1, names, index, count - index - 1);
      System.arraycopy(storeNames, index + 1, storeNames, index, count - index - 1);
      System.arraycopy(useCounts, index + 1, useCounts, index, count - index - 1);
      System.arraycopy(labels, index + 1, labels, index, count - index - 1);
      System.arraycopy(timestamps, index + 1, timestamps, index, count - index - 1);
      count--;
      byteSize -= k;
      String s = new StringBuffer().append("CACHE ")
                                   .append(cacheName)
                                   .append(": deleted ")
                                   .append(index)
                                   .toString();
      AppLog.debug(s);
    } catch (Exception e) {
      flag = false;
    } finally {
      try {
        if (null != recordstore)
          recordstore.closeRecordStore();
      } catch (Exception ex) {}
    }

    return flag;
  }

  // Store name is the cache name followed by nextId with digits mapped to 'a'..'j'
  private String nextStoreName()
  {
    StringBuffer sb = new StringBuffer(cacheName);
    String s = Integer.toString(nextId);
    for (int k = 0; k < s.length(); k++)
      sb.append((char)(97 + s.charAt(k) - 48));

    nextId++;
    // Wraps at Integer.MAX_VALUE back to 0.
    if (nextId == 0x7fffffff)
      nextId = 0;
    return sb.toString();
  }

  /**
   * Chooses by use count, not by timestamp. Ties go to the lowest index. Returns -1 when the cache
   * is empty or every count is at least 10000.
   */
  private int findOldest()
  {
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
    for (int j = 0; j < count; j++)
    {
      if (names[j].equals(name))
        return j;
    }

    return -1;
  }

  public final String getLabel(int i)
  {
    return labels[i];
  }

  public final boolean isExpired(int i, long t)
  {
    Calendar calendar = Calendar.getInstance();
    long l1 = calendar.getTime().getTime();

    // For example, an entry stamped at 1000 ms with t = 500 counts as expired from 1500 ms on.
    // touch restarts the period.
    if (timestamps[i] + t <= l1)
      return true;
    else
      return false;
  }

  public final void touch(int i)
  {
    timestamps[i] = Calendar.getInstance().getTime().getTime();
  }
}
