/**
 * Pauses sixty seconds, then exits with status zero; an interrupt prints the exception.
 */
class sleep
{
    public static void main (String[] args)
    {
        try 
        {
            Thread.sleep( 1000 * 60 ); // Stall for 60 seconds
            System.exit( 0 );
        }
        catch( Exception e )
        {
            System.out.println( e );
        }
    }
}
