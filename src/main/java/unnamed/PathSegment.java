package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PathSegment extends Element
{	private Point startPoint;	//Point
	private Point endPoint;	//Point
	
	/**
	 * Interpolates linearly between the two points across frames x to y inclusive. For x=10,
	 * y=19, dx=50, frame 14 gives 50*4/10 = 20. Integer division truncates, and frames outside the
	 * range extrapolate.
	 */
	public final Point frameAt(int frameIndex)
	{	int deltaX = endPoint.pointX-startPoint.pointX;
		int deltaY = endPoint.pointY-startPoint.pointY;
		int frameSpan = y-x+1;
		int relative = frameIndex-x;
		return new Point(startPoint.pointX+deltaX*relative/frameSpan,
						  startPoint.pointY+deltaY*relative/frameSpan);
	}
	
	public final void load(DataInputStream input, Level scene) throws IOException
	{	super.load(input, scene);
		// The four shorts are read in file order: start x and y, then end x and y.
		startPoint = new Point(input.readShort(), input.readShort());
		endPoint = new Point(input.readShort(), input.readShort());
	}
}
