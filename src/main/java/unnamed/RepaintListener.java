package unnamed;

/**
 * Callbacks a host supplies for repainting and for quitting the game.
 */
public abstract interface RepaintListener
{
  public abstract void serviceRepaints();

  public abstract void requestQuit();

  public abstract void repaint();
}
