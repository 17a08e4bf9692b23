package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PathSegment extends Element
{	private Point topLeft;	//Point
	private Point bottomRight;	//Point
	
	/**
	 * Interpolates linearly between the two corners across frames x to y inclusive. For x=10,
	 * y=19, dx=50, frame 14 gives 50*4/10 = 20. Integer division truncates, and frames outside the
	 * range extrapolate.
	 */
	public final Point frameAt(int frameIndex)
	{	int deltaX = bottomRight.pointX-topLeft.pointX;
		int deltaY = bottomRight.pointY-topLeft.pointY;
		int frameSpan = y-x+1;
		int relative = frameIndex-x;
		return new Point(topLeft.pointX+deltaX*relative/frameSpan,
						  topLeft.pointY+deltaY*relative/frameSpan);
	}
	
	public final void load(DataInputStream input, Level level) throws IOException
	{	super.load(input, level);
		// The four shorts are read in file order: top-left x and y, then bottom-right x and y.
		topLeft = new Point(input.readShort(), input.readShort());
		bottomRight = new Point(input.readShort(), input.readShort());
	}
}
