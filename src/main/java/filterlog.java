/*
 * Prints the request sections of a log whose tokens match every trigger given on the command line
 * and, if set, a search string. It can also rewrite trigger values and cookies into placeholders.
 * main loads the mode, the search string and up to nine triggers into static fields and refuses
 * overlapping triggers before calling parselog. parselog splits each line into tokens and uses
 * flag to track being inside a section, marking triggers as they match and buffering the section's
 * tokens. At the end mark the buffer is printed only if every trigger matched. The static fields
 * carry this state across lines and sections.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class filterlog
{
    /**
     * 1 while inside a request section whose tokens are checked and stored. It is reset by the end
     * mark, or earlier when the filter mode or a SECURE METHOD token abandons the section.
     */
    public static int    flag         = 0;
    /**
     * 0 keeps every section; 1 abandons a section once a configResolve or configEstimateImpact
     * token appears; 2 does so on configConf or configEstimateImpact.
     */
    public static int    filter       = 0;
    /**
     * Holds the stored lines of the current section; it grows when a section holds more.
     */
    public static String [] buffer    = new String[1001];
    /**
     * Number of tokens stored in buffer for the current section.
     */
    public static int    buf          = 0;
    public static int    replace      = 0;
    public static String search       = "Ignore";
    /**
     * Set to 1 once a token of the current section contains the search string.
     */
    public static int    searchflag   = 0;
    /**
     * Each used row holds a trigger text and "1" or "0" for whether the current section has
     * matched it. Only the first triggers rows are filled.
     */
    public static String trigs[][]    = new String[11][2];
    public static int    triggers     = 0;
    /**
     * Count of sections printed; from the second one on, a blank separator is printed first.
     */
    public static int    multiple     = 0;
        
    public static void main(String[] args)
    { 
    	// Arguments after the first three are triggers, so the twelve-argument limit allows at
    	// most nine.
    	triggers = args.length - 3;
        if( ( args.length < 3 ) ||
            ( args.length > 12 ) ||
            ( ( args[1].indexOf( "true" ) > -1 ) && ( args[1].indexOf ( "false" ) > -1 ) ) )
        	System.exit( 1 );
        
        String fileName = "";
        
    	fileName = args[0];
       	// The second argument sets the mode. A true or false prefix turns placeholder replacement
       	// on or off, and a co or ro suffix selects filter 1 or 2. Any other value leaves both at
       	// 0.
       	if( args[1].equals( "true" ) )
       	{
       		replace = 1;
       		filter = 0;
       	}
       	if( args[1].equals( "trueco" ) )
       	{
       		replace = 1;
       		filter = 1;
       	}
       	if( args[1].equals( "truero" ) )
       	{
       		replace = 1;
       		filter = 2;
       	}
       	if( args[1].equals( "false" ) )
       	{
       		replace = 0;
       		filter = 0;
       	}
       	if( args[1].equals( "falseco" ) )
       	{
       		replace = 0;
       		filter = 1;
       	}
       	if( args[1].equals( "falsero" ) )
       	{
       		replace = 0;
       		filter = 2;
       	}
 
       	// The word ignore, in any case, keeps the search off.
       	if( !args[2].equalsIgnoreCase( "ignore" ) )
       		search = args[2];
        for( int i=0;i<triggers;i++ )
        {
        	trigs[i][0] = args[i+3];
        	trigs[i][1] = "0";
        }
        
        // If one trigger contains another, for example ls and lsClone, the program stops with
        // status -1.
        for( int i=0;i<triggers;i++ )
            for( int j=i+1;j<triggers;j++ )
                if( ( trigs[i][0].contains( trigs[j][0] ) ) || ( trigs[j][0].contains( trigs[i][0] ) ) )
                {
                    System.out.println( "Error: Args \"" + trigs[i][0] + "\" and \"" + trigs[j][0] + "\" are overlapping.\n" );
                    System.out.println( "Use unique non-overlapping values when performing tasks in GUI." );
                    System.exit( -1 );
                }
        
        parselog( fileName );
        if( multiple > 1 )
            System.out.println( "\n\nTotal of: " + multiple + " possible sections matched your selection." );
    }
    
    /**
     * Reads the file once, token by token, with all section, trigger and replacement state kept in
     * the static fields. A file that cannot be opened exits with status 1.
     */
    public static void parselog( String fileName )
    {
        String		  line    	    = "";
        int           count         = 0;
        // 0 outside a configResolve or configConf call, 1 after its opening tag, and 2 at the
        // token that holds the closing >.
        int           replaced      = 0;
        // 1 once a token of the current call contains cookie.
        int           cookie        = 0;
    	BufferedReader in           = null;
    	String tempLine             = null;
    	int           justStarted   = 0;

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
                if ( line != null )
                {
                    tempLine = line.trim();
                    String value = tempLine;
                    // Each pass takes one token from value. For example, <configConfMo
                    // dn="org-root" cookie="abc"> yields <configConfMo, then dn="org-root", then
                    // cookie="abc">.
                    while ( !value.equals( "" ) )
                    {
                        boolean processedToken = false;

                        // split the line into tokens on spaces outside quoted values
                        if ( !processedToken && value.indexOf( " " ) > -1 && value.indexOf( " " ) < value.indexOf( "\"" ) )
                        {
                            tempLine = value.substring( 0, value.indexOf( " " ) ).trim();
                            value = value.substring( value.indexOf( " " ) + 1, value.length() );
                            processedToken = true;
                        }
                        if ( !processedToken )
                        {
                            // A quoted value ends the token at its closing quote when a space
                            // follows before any further quote. With dn="org-root" cookie="abc">,
                            // firstIndex is 3 and secondIndex is 8, so 3 + 8 + 2 = 13 characters
                            // form dn="org-root".
                            if ( value.indexOf( "\"" ) > -1 )
                            {
                                int firstIndex = value.indexOf( "\"" );
                                String value1 = value.substring( firstIndex + 1 ).trim();
                                if ( value1.indexOf( "\"" ) > -1 )
                                {
                                    int secondIndex = value1.indexOf( "\"" );
                                    String value2 = value1.substring( secondIndex + 1, value1.length() );
                                    if ( value2.indexOf( " " ) > -1 )
                                        if ( value2.indexOf( " " ) < value2.indexOf( "\"" ) )
                                        {
                                            tempLine = value.substring(0, firstIndex + secondIndex + 2 );
                                            value = value.substring( firstIndex + secondIndex + 2, value.length() ).trim();
                                            processedToken = true;
                                        }
                                }
                            }

                        }
                        if ( !processedToken )
                        {
                        	tempLine = value;
                        	value = "";
                        }

                        tempLine = tempLine.trim();
                        // These checks abandon the section: flag drops to 0, so nothing more is
                        // stored and it is never printed.
                        if ( ( filter == 1 ) && ( flag == 1 ) && ( tempLine.indexOf ( "<configResolve" ) > -1 ) )
                            flag = 0;
                        if ( ( filter == 1 ) && ( flag == 1 ) && ( tempLine.indexOf ( "<configEstimateImpact" ) > -1 ) )
                            flag = 0;
                        if ( ( filter == 2 ) && ( flag == 1 ) && ( tempLine.indexOf ( "<configConf" ) > -1 ) )
                            flag = 0;
                        if ( ( filter == 2 ) && ( flag == 1 ) && ( tempLine.indexOf ( "<configEstimateImpact" ) > -1 ) )
                            flag = 0;
                        if ( ( flag == 1 ) && ( tempLine.indexOf ( "SECURE METHOD" ) > -1 ) )
                            flag = 0;
                        // The search is a case-sensitive substring test, and only tokens inside a
                        // section count.
                        if ( ( flag == 1 ) && ( !search.equalsIgnoreCase( "ignore" ) ) )
                            if ( tempLine.indexOf( search ) > -1 )
                                searchflag = 1;		
                        // A plain trigger matches as a substring. A trigger shaped #f1:f2 matches
                        // a token containing f1 and f2, or f1 alone when f2 is *, so #dn:* marks
                        // any token holding dn.
                        if ( flag == 1 )
                            for ( int i = 0; i < triggers; i++ )
                            {
                                if ( tempLine.indexOf ( trigs[i][0] ) > -1 )
                                    trigs[i][1] = "1";
                                else if ( ( trigs[i][1] == "0" )&&( trigs[i][0].indexOf( "#" ) == 0 )&&( trigs[i][0].indexOf( ":" ) > 0 ) )
                                {
                                    String f1 = trigs[i][0].substring( 1, trigs[i][0].indexOf( ":" ) );
                                    String f2 = trigs[i][0].substring( trigs[i][0].indexOf( ":" ) + 1, trigs[i][0].length() );
                                    if ( ( tempLine.indexOf ( f1 ) > -1 )&&( ( tempLine.indexOf ( f2 ) > -1 ) || ( f2.equals( "*" ) ) ) )
                                        trigs[i][1] = "1";
                                }
                            }
                        // justStarted keeps the header token itself out of the buffer. A new
                        // section drops what an aborted one had stored and marked.
                        if ( ( flag == 0 ) && tempLine.startsWith ( "[------------- Sending Request to Server ------------" ) )
                        {
                            justStarted = 1;
                            flag = 1;
                            buf = 0;
                            searchflag = 0;
                            for ( int i = 0; i < triggers; i++ )
                                trigs[i][1] = "0";
                        }
                        // At the end mark, count is the number of triggers the section matched.
                        if ( ( flag == 1 ) && ( tempLine.indexOf( "----------------------------------]" ) > -1 ) )
                        {
                            flag = 0;
                            count = 0;
                            for ( int i = 0; i < triggers; i++ )
                            {
                                if ( trigs[i][1].equals( "1" ) )
                                    count ++;
                            }
                            // Setting count to -1 when the search string was missed means it can
                            // never equal triggers.
                            if ( ( !search.equalsIgnoreCase( "ignore" ) ) && ( searchflag == 0 ) )
                                count = -1;
                            // With no triggers and no search, every completed section prints.
                            if ( triggers == count )
                            {
                                if ( multiple > 0 )
                                    System.out.println( "\n\n" );
                                for ( int i = 0; i < buf; i++ )
                                    System.out.println( buffer[i] );
                                multiple ++;
                            }
                            buf = 0;
                            searchflag = 0;
                            for ( int i = 0; i < triggers; i++ )
                                trigs[i][1] = "0";
                        }

                            /* End of message filtering */
                            if ( replace == 1 )
                            {
                                /* Replace trigger values with argument placeholders */
                                for ( int i = 0; i < triggers;i++ )
                                {
                                    // Replacement runs after trigger matching, so matching always
                                    // sees the original values. The placeholder number is the
                                    // trigger's argument position among the triggers.
                                    if ( ( trigs[i][0].indexOf( "#" ) == 0 )&&( trigs[i][0].indexOf( ":" ) > 0 ) )
                                    {
                                        String f1 = trigs[i][0].substring( 1, trigs[i][0].indexOf( ":" ) );
                                        String f2 = trigs[i][0].substring( trigs[i][0].indexOf( ":" ) + 1, trigs[i][0].length() );
                                        // With #dn:* as the first trigger, dn="org-root/ls-web"
                                        // becomes dn="$ARG1$". This needs at least one character
                                        // between the first and last quote.
                                        if ( ( tempLine.indexOf ( f1 ) > -1 )&&( f2.equals( "*" ) )&&( tempLine.indexOf( "\"" ) + 1 < tempLine.lastIndexOf( "\"" ) ) )
                                        {
                                            f2 = tempLine.substring( tempLine.indexOf( "\"" ) + 1, tempLine.lastIndexOf( "\"" ) );
                                            tempLine = tempLine.replace ( f2, "$ARG" + ( i + 1 ) + "$" );
                                        }
                                        else if ( ( tempLine.indexOf ( f1 ) > -1 )&&( !f2.equals( "*" ) ) )
                                            tempLine = tempLine.replace( f2, "$ARG" + ( i + 1 ) + "$" );
                                    }
                                    // A plain trigger is replaced wherever it occurs in the token.
                                    if ( ( trigs[i][0].indexOf( "#" ) == -1 ) )
                                        tempLine = tempLine.replace( trigs[i][0], "$ARG" + ( i + 1 ) + "$" );
                                }

                                /* Insert cookie */
                                if( ( tempLine.indexOf ( "cookie=\"" ) > -1 ) && ( flag == 1 ) )
                                {
                                    // The offset 8 skips cookie=" so the value up to the next
                                    // quote is swapped. For example, cookie="abc" becomes
                                    // cookie="$COOKIE$".
                                    int cookieAt = tempLine.indexOf( "cookie=\"" );
                                    String head = tempLine.substring( 0, cookieAt + 8 );
                                    String rest = tempLine.substring( cookieAt + 8 );
                                    String tail = rest.substring( rest.indexOf( "\"" ) );
                                    tempLine = head + "$COOKIE$" + tail;
                                }
                                // Marks the start of a call so that a cookie can be added to it if
                                // it has none.
                                if ( tempLine.indexOf ( "<configResolve" ) > -1 )
                                    replaced = 1;
                                if ( tempLine.indexOf ( "<configConfMos" ) > -1 )
                                    replaced = 1;
                                if ( tempLine.indexOf ( "<configConfMo" ) > -1 )
                                    replaced = 1;                            
                                if ( ( replaced == 1 ) && ( tempLine.indexOf ( ">" ) > -1 ) )
                                    replaced = 2;
                                if ( ( ( replaced == 1 ) || ( replaced == 2 ) ) && ( tempLine.indexOf ( "cookie" ) > -1 ) )
                                    cookie = 1;
                                // When the call's tag closes without a cookie, one is prepended to
                                // that token. For example, inHierarchical="false"> becomes
                                // cookie="$COOKIE$" inHierarchical="false">.
                                if ( replaced == 2 )
                                {
                                    replaced = 0;
                                    if ( cookie == 0 )
                                        tempLine = " cookie=\"$COOKIE$\" " + tempLine;
                                    cookie = 0;
                                }                                                            	
            		}
            		// Empty tokens and the header token are not stored. When full, the buffer
            		// doubles, for example from 1001 to 2002 slots.
            		if ( ( flag == 1 ) && ( justStarted == 0 ) && ( !tempLine.equalsIgnoreCase( "" ) ) )
            		{
            			if ( buf == buffer.length )
            				buffer = Arrays.copyOf( buffer, buf * 2 );
            			buffer[buf++] = tempLine;
            		}
            		// Cleared after the header token so the next token is stored.
            		if ( justStarted == 1 )
            		{
            			justStarted = 0;
            		}
                    }
                }
            }
            in.close();
        }
        catch( IOException ex )
        {
            // A read error prints this message and ends parsing, so a section still open is not
            // printed.
            System.err.println( "error reading file " + fileName );
        }
}
}
