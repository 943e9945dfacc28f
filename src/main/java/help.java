/*
 * Prints a help file to standard output line by line. Any line holding <insert="name"/> is
 * replaced by the contents of name.help from the general help location, read through the same
 * method. Inserted files may insert others in turn. A file that cannot be opened exits with status
 * 1, even when it was reached through an insert.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class help
{
    public static int	  flag	       = 0;
    public static String [] buffer     = new String[1001];
    public static int       buf        = 0;
    public static int       replace    = 0;
    public static String    search     = "Ignore";
    public static int       searchflag = 0;
    public static String    trigs[][]  = new String[11][2];
    public static int       triggers   = 0;
    public static int       multiple   = 0;
    public static String    location   = "";
    
    public static void main( String[] args )                
    {
    	triggers = args.length - 3;
        // Exactly two arguments are required: the general help location and the help file to
        // print.
        if( args.length != 2 )
        {
            System.out.println( "Error: Missing arguments: <General help location> <command help_file>" );
            System.out.println( "Example:" );
            System.out.println( "java help c:\\goucs\\help c:\\goucs\\xmlwrappers\\class.help" );
        	System.exit( 1 );
        }
        location = args[0];
        parselog( args[1] );
    }
    
    public static void parselog(String fileName)
    {
        String        line     = "";
    	BufferedReader in      = null;

    	try
    	{
            in = new BufferedReader( new FileReader( fileName ) );
    	}
    	catch( FileNotFoundException ex )
    	{
            System.err.println( "could not open file " + fileName );
            System.exit( 1 );
    	}
        try
        {
            while( ( line = in.readLine() ) != null )
            {
                // an <insert="name"/> line pulls in the named help file from the help location
                if( line.toLowerCase().indexOf( "<insert=" ) > -1 && line.toLowerCase().indexOf( "/>" ) > line.toLowerCase().indexOf( "<insert=" ) )
                    parselog( location + "/" + line.substring( line.toLowerCase().indexOf( "<insert=\"" ) + 9, line.lastIndexOf( "\"/>" ) ) + ".help" );
                else                
                    System.out.println( line );
            }
            in.close();
        }
        catch( IOException ex )
        {
            System.err.println("error reading file " + fileName);
        }
	}
}
