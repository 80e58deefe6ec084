package unnamed;

/**
 * A single-slot handoff: put blocks until the slot is empty, while take never waits and returns
 * null when empty.
 */
public final class Mailbox implements Runnable
{
  public Event slot;
  private volatile Event pending;

  public final boolean isEmpty()
  {
    return slot == null;
  }

  public final synchronized Event take()
  {
    Event event = null;
    if (!isEmpty())
    {
      event = slot;
      slot = null;
      // Wakes producers blocked in put.
      notifyAll();
    }
    return event;
  }

  public final synchronized void put(Event event)
  {
    while (!isEmpty())
    {
      try
      {
        wait();
      }
      catch(InterruptedException ex) { }
    }

    slot = event;
  }

  public final synchronized boolean offer(Event event)
  {
    if (isEmpty())
    {
      slot = event;
      return true;
    } else {
      return false;
    }
  }

  public final synchronized void startAsync(Event event)
  {
    // Spins until the previous thread has taken its pending event; callers take turns on the
    // lock, and run clears pending without it. The new thread does the blocking put, so the
    // caller never waits on a full slot.
    for (; pending != null; Thread.yield());
    pending = event;
    new Thread(this).start();
  }

  public final void run()
  {
    Event event = pending;
    pending = null;
    put(event);
  }
}
