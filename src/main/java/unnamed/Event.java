/*
 * Carries an input or lifecycle message to a Screen. Static factories fix the numeric type code
 * and fill in whichever of value, index, text, secondary or target that kind needs. dispatch
 * switches on the code to call the matching Screen handler or static query, and returns its
 * answer.
 */
package unnamed;

public final class Event
{
  /**
   * Kind code set by the factory; dispatch switches on it.
   */
  public final int type;
  /**
   * Holds the key code for key events, the direction for moves and scrolls, and the new index for
   * index changes.
   */
  public int value;
  public int index;

  private String text;
  private String secondary;

  public HttpLoader target;

  /**
   * Private, so every event is built through a factory that pairs the code with the fields that
   * code uses.
   */
  private Event(int type)
  {
    this.type = type;
  }

  public static Event keyUp(int type)
  {
    Event event = new Event(1);
    event.value = type;
    return event;
  }

  public static Event keyPress(int keyCode)
  {
    Event event = new Event(2);
    event.value = keyCode;
    return event;
  }

  public static Event keyDown(int keyCode)
  {
    Event event = new Event(11);
    event.value = keyCode;
    return event;
  }

  public static Event itemClick(HttpLoader loader, int index, String text)
  {
    Event event = new Event(4);
    event.target = loader;
    event.index = index;
    event.text = text;
    return event;
  }

  public static Event itemCommand(HttpLoader loader, int index, String text)
  {
    Event event = new Event(18);
    event.target = loader;
    event.index = index;
    event.text = text;
    return event;
  }

  public static Event select(HttpLoader loader)
  {
    Event event = new Event(17);
    event.target = loader;
    return event;
  }

  /**
   * Builds the same code 19 and the same fields as scrollTo, so dispatch treats the two alike; it
   * answers code 19 with Screen.isLocked().
   */
  public static Event moveTo(int direction, int target)
  {
    Event event = new Event(19);
    event.value = direction;
    event.index = target;
    return event;
  }

  public static Event scrollTo(int direction, int target)
  {
    Event event = new Event(19);
    event.value = direction;
    event.index = target;
    return event;
  }
  
  public static Event indexChange(int i)
  {
    Event event = new Event(21);
    event.value = i;
    return event;
  }

  public static Event destroy()
  {
    return new Event(22);
  }

  public static Event hide()
  {
    return new Event(23);
  }

  public static Event message(String text, String secondary)
  {
    Event event = new Event(25);
    event.text = text;
    event.secondary = secondary;
    return event;
  }

  public static Event idle()
  {
    return new Event(24);
  }

  /**
   * Key, item and select events return the handler's own answer. Codes 3, 9, 10, 16, 19 and 20 ask
   * Screen statics and never touch the screen instance. Codes 21, 22, 23 and 25 call a handler and
   * then return true, and 24 or any unlisted code just returns true.
   */
  public final boolean dispatch(Screen screen)
  {
    switch (type)
    {
      case 1:
        return screen.onKeyUp(value);

      case 2:
        return screen.onKeyPress(value);

      case 3:
        return Screen.canBack();

      case 4:
        return screen.onItemClick(target, index, text);

      case 9:
        return Screen.canSave();

      case 10:
        return Screen.canExit();
      
      case 11:
        return screen.onKeyDown(value);

      case 16:
        return Screen.isModal();

      case 17:
        return screen.canSelect(target);

      case 18:
        return screen.onItemCommand(target, index, text);

      case 19:
        return Screen.isLocked();

      case 20:
        return Screen.isBusy();
      
      case 21:
        screen.onIndexChanged(value);
        return true;
      
      case 22:
        screen.onDestroy();
        return true;

      case 23:
        screen.onHide();
        return true;

      case 25:
        screen.onMessage(text, secondary);
        return true;

      case 24:
        return true;
    }
    return true;
  }
}
