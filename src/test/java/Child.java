import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one of the tools as a child java process on the built classes, in a given folder, since
 * each tool ends in System.exit.
 */
class Child
{
    int    code;
    String out;

    static ProcessBuilder java( File dir, String... args )
    {
        List<String> cmd = new ArrayList<>( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java", "-cp", new File( "target/classes" ).getAbsolutePath() ) );
        cmd.addAll( Arrays.asList( args ) );
        return new ProcessBuilder( cmd ).directory( dir ).redirectErrorStream( true );
    }

    static Child run( File dir, String input, String... args ) throws Exception
    {
        Process p = java( dir, args ).start();
        p.getOutputStream().write( input.getBytes() );
        p.getOutputStream().close();
        Child c = new Child();
        c.out = new String( p.getInputStream().readAllBytes() ).replace( "\r", "" );
        c.code = p.waitFor();
        return c;
    }
}
