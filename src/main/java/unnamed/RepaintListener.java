package unnamed;

/**
 * Callbacks a host supplies for repainting and per-frame updates.
 */
public abstract interface RepaintListener
{
  public abstract void serviceRepaints();

  public abstract void onUpdate();

  public abstract void repaint();
}
