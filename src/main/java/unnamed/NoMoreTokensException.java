package unnamed;

/**
 * Thrown by StringTokenizer.nextToken when no token is left.
 */
public class NoMoreTokensException extends RuntimeException 
{
}
