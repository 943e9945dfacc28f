/*
 * Runs goucs in a child JVM against the stub manager, which one class-level setup starts on a free
 * loopback port and every test shares, so objects changed by one test stay changed for the rest of
 * the run. Before each test a fresh temp folder gets a config naming that port with a clear
 * password, and XML wrappers whose $COOKIE$ and $ARGn$ labels goucs fills from its session and
 * trailing arguments. Each goucs call passes the config, then four slots (sent-log prefix, cache
 * file or folder, mode, received-log prefix; NA leaves a slot unused), then wrapper, output flags
 * and arguments. The tests check exit codes and printed text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * goucs run as the README starts it, against the manager stand-in in stubs/ on a free loopback port.
 */
public class GoucsTest
{
    /**
     * A new empty folder per test, so the lab.aut session file, logs and cache that one test
     * leaves never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static so the stub starts once for all tests; stopManager kills it.
     */
    static Process manager;
    static int     port;

    /**
     * Expected table for the dn, model and serial columns at width "*": each column is as wide as
     * its longest value, here 21 for sys/chassis-1/blade-1, 12 for UCSB-B200-M5 and 11 for the
     * serials, with a dash rule of that width under the header.
     */
    static final String BLADES = "dn                    model        serial     \n--------------------- ------------ ----------- \n"
        + "sys/chassis-1/blade-1 UCSB-B200-M5 FLM2201A0B1\nsys/chassis-1/blade-2 UCSB-B200-M5 FLM2201A0B2\nsys/chassis-2/blade-1 UCSB-B480-M5 FLM2302C1D3\n";

    @BeforeClass
    public static void startManager() throws Exception
    {
        try( ServerSocket s = new ServerSocket( 0 ) )
        {
            port = s.getLocalPort();
        }
        // The stub runs as a single-file source program, its path relative to the test JVM's
        // working directory, with port, objects file, user and password as goucs must present
        // them.
        manager = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/UcsManager.java", "" + port, "stubs/objects.xml", "admin", "secret" )
            .redirectErrorStream( true ).start();
        // Blocks until the stub prints its listening line, which comes after server.start, so no
        // test connects before the port accepts.
        new BufferedReader( new InputStreamReader( manager.getInputStream() ) ).readLine();
    }

    @AfterClass
    public static void stopManager()
    {
        manager.destroy();
    }

    @Before
    public void files() throws Exception
    {
        // Rewritten before each test because a login replaces the PASSWORD line, as the login test
        // shows.
        write( "lab.cfg", "IP=127.0.0.1:" + port + "\nUSER=admin\nPASSWORD=secret\n" );
        write( "blades.xml", "<configResolveClass cookie=\"$COOKIE$\" classId=\"$ARG1$\" inHierarchical=\"false\"/>" );
        write( "dn.xml", "<configResolveDn cookie=\"$COOKIE$\" dn=\"$ARG1$\" inHierarchical=\"false\"/>" );
        write( "set.xml", "<configConfMo dn=\"$ARG1$\" cookie=\"$COOKIE$\">\n<inConfig>\n<lsServer dn=\"$ARG1$\" descr=\"$ARG2$\"/>\n</inConfig>\n</configConfMo>" );
    }

    Path write( String name, String text ) throws Exception
    {
        return Files.writeString( tmp.getRoot().toPath().resolve( name ), text );
    }

    String read( String name ) throws Exception
    {
        return Files.readString( tmp.getRoot().toPath().resolve( name ) );
    }

    /**
     * Prepends the tool's class name; the empty input closes the child's stdin at once.
     */
    Child goucs( String... args ) throws Exception
    {
        String[] all = new String[args.length + 1];
        all[0] = "goucs";
        System.arraycopy( args, 0, all, 1, args.length );
        return Child.run( tmp.getRoot(), "", all );
    }

    /** Runs a wrapper with the session file and no logs or cache. */
    Child call( String... wrapperFlagsArgs ) throws Exception
    {
        // For example call( "blades.xml", "indent", "computeBlade" ) runs goucs lab.cfg NA NA NA
        // NA blades.xml indent computeBlade.
        String[] all = new String[wrapperFlagsArgs.length + 5];
        System.arraycopy( new String[] { "lab.cfg", "NA", "NA", "NA", "NA" }, 0, all, 0, 5 );
        System.arraycopy( wrapperFlagsArgs, 0, all, 5, wrapperFlagsArgs.length );
        return goucs( all );
    }

    @Test
    public void versionPrintsTheVersion() throws Exception
    {
        Child c = goucs( "NA", "NA", "NA", "NA", "NA", "NA", "version" );
        assertEquals( 0, c.code );
        assertEquals( "v1.0.89\n\n", c.out );
    }

    @Test
    public void loginEncryptsThePasswordAndLogoutMakesTheManagerForgetTheCookie() throws Exception
    {
        assertEquals( 0, call( "blades.xml", "login" ).code );
        // After a login the clear PASSWORD line is replaced by a DPRAOSWS line holding the
        // encrypted password, and lab.aut holds the session cookie.
        assertTrue( read( "lab.cfg" ).matches( "IP=127.0.0.1:\\d+\nUSER=admin\nDPRAOSWS=\\S+\n" ) );
        String cookie = read( "lab.aut" );
        assertEquals( 0, call( "blades.xml", "logout" ).code );
        // Logout deletes the session file as well as making the stub drop the cookie.
        assertFalse( new File( tmp.getRoot(), "lab.aut" ).exists() );
        // the forgotten cookie is refused, so goucs logs in again, repeats the call and keeps the new cookie
        write( "lab.aut", cookie );
        Child c = call( "blades.xml", "table:*:dn-model-serial", "computeBlade" );
        assertEquals( BLADES, c.out );
        assertFalse( cookie.equals( read( "lab.aut" ) ) );
    }

    @Test
    public void resolvePrintsTreePathsXmlAndXpathHits() throws Exception
    {
        // indent nests each object under its class name with properties two spaces deeper; path
        // prints one /class/property=value line each, fpath the full path from the answer's root.
        assertTrue( call( "blades.xml", "indent", "computeBlade" ).out.contains( "    computeBlade=\n      assignedToDn=org-root/ls-db1\n      association=associated\n" ) );
        assertTrue( call( "blades.xml", "path", "computeBlade" ).out.contains( "/computeBlade/serial=FLM2302C1D3\n" ) );
        assertTrue( call( "blades.xml", "fpath", "computeBlade" ).out.contains( "/configResolveClass/outConfigs/computeBlade=FLM2302C1D3\n" ) );
        String xml = call( "blades.xml", "xml", "computeBlade" ).out;
        assertTrue( xml.startsWith( "<configResolveClass " ) && xml.contains( "serial=\"FLM2201A0B2\"" ) && xml.endsWith( "</configResolveClass>\n" ) );
        // xpath prints name=value for each hit; fxpath prefixes each with /, axpath prints bare
        // values; chassisId='1' keeps the first two blades.
        assertEquals( "serial=FLM2201A0B1\nserial=FLM2201A0B2\nserial=FLM2302C1D3\n", call( "blades.xml", "xpath://computeBlade/@serial", "computeBlade" ).out );
        assertEquals( "/model=UCSB-B480-M5\n", call( "blades.xml", "fxpath://computeBlade[@chassisId='2']/@model", "computeBlade" ).out );
        assertEquals( "sys/chassis-1/blade-1\nsys/chassis-1/blade-2\n", call( "blades.xml", "axpath://computeBlade[@chassisId='1']/@dn", "computeBlade" ).out );
        assertEquals( "", call( "blades.xml", "quiet", "computeBlade" ).out );
    }

    @Test
    public void resolvePrintsCsvAndTables() throws Exception
    {
        String[] csv = call( "blades.xml", "csv", "computeBlade" ).out.split( "\n" );
        assertEquals( 4, csv.length );
        // The third blade's row begins with an empty assignedToDn and association none.
        assertTrue( csv[0].startsWith( "\"assignedToDn\",\"association\",\"availability\",\"chassisId\"," ) );
        assertTrue( csv[3].startsWith( "\"\",\"none\",\"available\",\"2\"," ) );
        // Width 6 cuts or pads every value and header to six characters, so model gets a trailing
        // space and FLM2201A0B1 becomes FLM220; 12 picks the twelfth column, here serial.
        assertEquals( "\"model \",\"serial\"\n\"UCSB-B\",\"FLM220\"\n\"UCSB-B\",\"FLM220\"\n\"UCSB-B\",\"FLM230\"\n", call( "blades.xml", "csv:6:model-12", "computeBlade" ).out );
        // nh drops the header; 2-4 picks columns 2 and 4, association and chassisId.
        assertEquals( "\"associated\",\"1\"\n\"associated\",\"1\"\n\"none\",\"2\"\n", call( "blades.xml", "csvnh:*:2-4", "computeBlade" ).out );
        String[] table = call( "blades.xml", "table", "computeBlade" ).out.split( "\n" );
        assertTrue( table[0].startsWith( "assignedToDn    association     availability    " ) );
        assertTrue( table[1].startsWith( "--------------- --------------- " ) );
        assertTrue( table[4].startsWith( "                none            available       2 " ) );
        assertEquals( "model        serial      \n------------ ------------\nUCSB-B200-M5 FLM2201A0B1 \nUCSB-B200-M5 FLM2201A0B2 \nUCSB-B480-M5 FLM2302C1D3 \n",
            call( "blades.xml", "table:12:model-serial", "computeBlade" ).out );
        assertEquals( BLADES, call( "blades.xml", "table:*:dn-model-serial", "computeBlade" ).out );
        // Width 10 cuts both the dn and column 7, the model, to ten characters.
        assertEquals( "sys/chassi UCSB-B200-\nsys/chassi UCSB-B200-\nsys/chassi UCSB-B480-\n", call( "blades.xml", "tablenh:10:dn-7", "computeBlade" ).out );
    }

    @Test
    public void configConfMoChangesAnObjectAndBothLogsAreKept() throws Exception
    {
        // s_ and r_ prefix the sent and received logs; set.xml takes the dn as $ARG1$ and the new
        // descr as $ARG2$.
        Child c = goucs( "lab.cfg", "s_", "NA", "NA", "r_", "set.xml", "table:*:dn-descr", "org-root/ls-db1", "db changed" );
        assertEquals( "dn              descr     \n--------------- ---------- \norg-root/ls-db1 db changed\n", c.out );
        assertEquals( "descr=db changed\n", call( "dn.xml", "xpath://lsServer/@descr", "org-root/ls-db1" ).out );
        String[] logs = tmp.getRoot().list( ( dir, name ) -> name.endsWith( ".log" ) );
        // Sorting puts the r_ received log ahead of the s_ sent log; each name carries an
        // eight-digit date and a number.
        java.util.Arrays.sort( logs );
        assertTrue( logs[0].matches( "r_\\d{8}_\\d+_received.log" ) && read( logs[0] ).contains( "response=\"yes\"" ) && read( logs[0] ).contains( "descr=\"db changed\"" ) );
        assertTrue( logs[1].matches( "s_\\d{8}_\\d+_sent.log" ) && read( logs[1] ).contains( "<lsServer descr=\"db changed\" dn=\"org-root/ls-db1\"/>" ) );
    }

    @Test
    public void outcacheKeepsTheAnswerAndIncacheReadsItWithoutTheManager() throws Exception
    {
        // outcache stores the manager's whole answer in blades.cache and prints nothing.
        Child c = goucs( "lab.cfg", "NA", "blades.cache", "outcache", "NA", "blades.xml", "table:*:dn-model-serial", "computeBlade" );
        assertEquals( "", c.out );
        assertTrue( read( "blades.cache" ).contains( "<outConfigs>" ) );
        // With incache the answer comes from the cache file, so the config named cache, which does
        // not exist, is not needed and no dn argument is given.
        assertEquals( BLADES, goucs( "cache", "NA", "blades.cache", "incache", "NA", "blades.xml", "table:*:dn-model-serial" ).out );
    }

    @Test
    public void exportdnSavesTheAnswerToTheNamedFile() throws Exception
    {
        // exportdn writes the answer to the file named after the dn argument, while quiet keeps
        // stdout empty.
        assertEquals( 0, goucs( "lab.cfg", "NA", "NA", "exportdn", "NA", "dn.xml", "quiet", "sys/chassis-2/blade-1", "blade.xml" ).code );
        assertTrue( read( "blade.xml" ).contains( "<outConfig><computeBlade " ) && read( "blade.xml" ).contains( "serial=\"FLM2302C1D3\"" ) );
    }

    @Test
    public void transactionAppendsPairsAndRefusesAWrapperWithoutOne() throws Exception
    {
        write( "pairs.xml", "<configConfMos cookie=\"$COOKIE$\"><inConfigs><pair key=\"$ARG1$\"><lsServer dn=\"$ARG1$\" descr=\"$ARG2$\"/></pair></inConfigs></configConfMos>" );
        File folder = tmp.newFolder( "tx" );
        // transaction mode appends the filled pair to batch.xml, named after the flags argument,
        // in the folder given in the cache slot.
        assertEquals( 0, goucs( "lab.cfg", "NA", folder.getPath(), "transaction", "NA", "pairs.xml", "batch", "org-root/ls-a", "first" ).code );
        assertEquals( 0, goucs( "lab.cfg", "NA", folder.getPath(), "transaction", "NA", "pairs.xml", "batch", "org-root/ls-b", "second" ).code );
        String pairs = read( "tx/batch.xml" );
        assertTrue( pairs.indexOf( "<pair key=\"org-root/ls-a\">" ) < pairs.indexOf( "<lsServer descr=\"second\" dn=\"org-root/ls-b\"/>" ) );
        // dn.xml has no pair element, so goucs exits 1 and writes its reason to the t_ received
        // log.
        assertEquals( 1, goucs( "lab.cfg", "NA", folder.getPath(), "transaction", "t_", "dn.xml", "batch", "org-root/ls-a" ).code );
        String[] log = tmp.getRoot().list( ( dir, name ) -> name.startsWith( "t_" ) );
        assertEquals( "Pair key not found, this command can not be used as a transaction.", read( log[0] ) );
    }

    @Test
    public void configConfMoCreatesAnObjectWithItsClassProperties() throws Exception
    {
        // ls-new is new to the stub, which creates it with every lsServer property empty, so the
        // name column exists but shows nothing.
        Child c = goucs( "lab.cfg", "NA", "NA", "NA", "NA", "set.xml", "table:*:dn-descr-name", "org-root/ls-new", "new one" );
        assertEquals( 0, c.code );
        assertEquals( "dn              descr   name\n--------------- ------- ---- \norg-root/ls-new new one     \n", c.out );
        assertEquals( "descr=new one\n", call( "dn.xml", "xpath://lsServer/@descr", "org-root/ls-new" ).out );
    }

    @Test
    public void waitEndsOnAValueSetByAnotherCallOrTimesOut() throws Exception
    {
        // Started, not run, because it must still be waiting while the call below changes the
        // object; it sets descr to rack 3, then waits until the stub streams descr rack 4 for that
        // dn.
        Process first = Child.java( tmp.getRoot(), "goucs", "lab.cfg", "NA", "NA", "wait:org-root/ls-web1:1:descr:rack 4:1", "NA", "set.xml", "table:*:descr", "org-root/ls-web1", "rack 3" ).start();
        Thread.sleep( 4000 );
        assertTrue( first.isAlive() );
        assertEquals( 0, call( "set.xml", "quiet", "org-root/ls-web1", "rack 4" ).code );
        assertEquals( 0, first.waitFor() );
        // It prints the answer to its own change, rack 3, not the value it waited for.
        assertEquals( "descr \n------ \nrack 3\n", new String( first.getInputStream().readAllBytes() ) );
        // No call ever sets never, so with the zero values the wait gives up and exits 1.
        Child c = goucs( "lab.cfg", "NA", "NA", "wait:org-root/ls-web1:0:descr:never:0", "NA", "set.xml", "quiet", "org-root/ls-web1", "rack 5" );
        assertEquals( 1, c.code );
        assertTrue( c.out.startsWith( "Error, Command timeout value reached.\n" ) && c.out.contains( "Wait Attribute Value: never\n" ) );
    }

    @Test
    public void forceEnableAsksUnlessAnsweredInTheArguments() throws Exception
    {
        // Without a y among the arguments force:enable prompts on stdin; n aborts with exit 1, the
        // prompt left without a newline.
        Child c = Child.run( tmp.getRoot(), "n\n", "goucs", "lab.cfg", "NA", "NA", "NA", "NA", "blades.xml", "axpath://computeBlade/@serial", "computeBlade", "force:enable" );
        assertEquals( 1, c.code );
        assertEquals( "Are you sure[y/n]Aborted.", c.out );
        c = Child.run( tmp.getRoot(), "y\n", "goucs", "lab.cfg", "NA", "NA", "NA", "NA", "blades.xml", "axpath://computeBlade[@chassisId='2']/@serial", "computeBlade", "force:enable" );
        assertEquals( "Are you sure[y/n]FLM2302C1D3\n", c.out );
        // A y argument ahead of force:enable answers the prompt, so none is printed.
        assertEquals( "FLM2302C1D3\n", call( "blades.xml", "axpath://computeBlade[@chassisId='2']/@serial", "computeBlade", "y", "force:enable" ).out );
    }

    @Test
    public void wrongPasswordMissingCookieLabelAndAnotherKeyAreRefused() throws Exception
    {
        // key.cfg still holds the clear password, so its first run below encrypts it with that
        // run's key.
        write( "key.cfg", read( "lab.cfg" ) );
        write( "bad.cfg", read( "lab.cfg" ).replace( "secret", "wrong" ) );
        Child c = goucs( "bad.cfg", "NA", "NA", "NA", "NA", "blades.xml", "indent", "computeBlade" );
        assertEquals( 1, c.code );
        assertEquals( "Authentication failed\n", c.out );
        write( "nocookie.xml", "<configResolveClass classId=\"computeBlade\" inHierarchical=\"false\"/>" );
        // A wrapper without $COOKIE$ is refused with exit 1.
        c = call( "nocookie.xml", "indent" );
        assertEquals( 1, c.code );
        assertEquals( "Error: cookie label \"$COOKIE$\" missing in XML wrapper.\n", c.out );
        // -DCLI_USER_KEY comes before the class name so it reaches the child JVM as a system
        // property; this run encrypts key.cfg's password with alpha123.
        assertEquals( 0, Child.run( tmp.getRoot(), "", "-DCLI_USER_KEY=alpha123", "goucs", "key.cfg", "NA", "NA", "NA", "NA", "blades.xml", "quiet", "computeBlade" ).code );
        c = Child.run( tmp.getRoot(), "", "-DCLI_USER_KEY=bravo456", "goucs", "key.cfg", "NA", "NA", "NA", "k_", "blades.xml", "quiet", "computeBlade" );
        assertEquals( 1, c.code );
        assertEquals( "Error, Can't decrypt password in file: key.cfg\n", c.out );
        // The refusal also goes to exactly one received log under the k_ prefix.
        assertTrue( tmp.getRoot().list( ( dir, name ) -> name.matches( "k_\\d{8}_\\d+_received.log" ) ).length == 1 );
    }
}
