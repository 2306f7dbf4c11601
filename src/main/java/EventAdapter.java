/**
 * Widget requiring open and close handlers; change events are ignored unless overridden.
 */
public abstract class EventAdapter extends Widget {

  public abstract void onOpen();
  public abstract void onClose();
  public void onChange(String key, String value) {
    // Nothing
  }

}
