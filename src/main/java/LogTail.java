/*
 * Reads a log file line by line and, at its end, polls again every second so that newly written
 * lines are picked up. A request header arms checking. The section prints only once a later line
 * holds one of the five call tags. The header is printed then, followed by that line, each later
 * non-blank line up to the end mark, and a blank line. Lines between the header and the matching
 * tag are not printed.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Follows a log file and prints the request sections sent to the server that
 * contain configuration, template, clone, login or logout calls.
 * With "eof" as second argument it stops once the end of the file is reached.
 */
public class LogTail
{
    /**
     * Pause in milliseconds between polls at the end of the file.
     */
    static long sleepTime = 1 * 1000L;

    public static void main( String[] args ) throws IOException
    {
        if( args.length > 0 )
        {
            sleepTime = 1 * 1000L;
            int printThis = 0;
            int checkThis = 0;
            int eof = 0;
            String endMark = "---------------------]";
            String match1 = "<configConfMo";
            String match2 = "<lsInstantiateNTemplate";
            String match3 = "<lsClone";
            String match4 = "[------------- Sending Request to Server ------------";
            String match5 = "<aaaLogin";
            String match6 = "<aaaLogout";
            
            if( args.length > 1 )
                if( args[1].equalsIgnoreCase( "eof" ) )
                    eof = 1;
            BufferedReader brf = new BufferedReader( new FileReader( args[0] ) );
            String line = null;
            // eof is 0 to follow forever and 1 to stop at the next end of file. It becomes 2 at
            // that point, and the loop ends after one more pause.
            while( eof < 2 )
                if( ( line = brf.readLine() ) != null )
                {
                    // A tag line counts only after a header, because each tag test also needs
                    // checkThis.
                    if( line.indexOf( match4 ) > -1 )
                        checkThis = 1;
                    if( ( checkThis == 1 ) && ( line.indexOf( match1 ) > -1 ) )
                        printThis = 1;
                    if( ( checkThis == 1 ) && ( line.indexOf( match2 ) > -1 ) )
                        printThis = 1;
                    if( ( checkThis == 1 ) && ( line.indexOf( match3 ) > -1 ) )
                        printThis = 1;
                    if( ( checkThis == 1 ) && ( line.indexOf( match5 ) > -1 ) )
                        printThis = 1;
                    if( ( checkThis == 1 ) && ( line.indexOf( match6 ) > -1 ) )
                        printThis = 1;
                    // checkThis is cleared once the header is printed, so further tags in the same
                    // section do not print it again.
                    if( ( printThis == 1 ) && ( checkThis == 1 ) )
                    {
                        System.out.println( match4 );
                        checkThis = 0;
                    }
                    if( ( printThis == 1 ) && ( line.trim().length() > 0 ) )
                        System.out.println( line );
                    // The end mark closes the section and resets both flags, so the next section
                    // needs its own header.
                    if( line.indexOf( endMark ) > -1 )
                    {
                        if( printThis == 1 )
                            System.out.println( "" );
                        printThis = 0;
                        checkThis = 0;
                    }
                }
                else
                {
                    if( eof == 1 )
                        eof++;
                    try
                    {
                        Thread.sleep( sleepTime );
                    }
                    catch( InterruptedException e )
                    {
                        // Restores the interrupt status and leaves the loop so the reader is still
                        // closed.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            brf.close();
        }
        else
            System.out.println( "Syntax Error!\nUsage: java LogTail fileName." );
    }
}
