/*
 * Reports any exception by printing its stack trace to standard error.
 */
package unnamed;

public final class ErrorLogger
{	public static final void logError(Exception e)
	{	e.printStackTrace();
	}
}
