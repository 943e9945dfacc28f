/*
 * Runs each of LogTail, filterlog, help and sleep as a child JVM on files written into a temp
 * folder, checking exit code and printed text. LOG imitates a client log: sections opened by a
 * Sending or Received banner and closed by END, each holding one XML call, four sent and one
 * received, among them changes, resolve calls and one resolve with no cookie.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LogTail, filterlog, help and sleep, each run as the README starts it.
 */
public class ToolsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String SEND = "[------------- Sending Request to Server ------------";
    static final String END  = "--------------------------------------------------]";

    /**
     * The configConfMo section holds an empty line and indented lines, which the tools drop or
     * split.
     */
    static final String LOG = String.join( "\n",
        "2026-12-16 10:00:01 INFO started",
        SEND, "<configResolveClass cookie=\"1765880000/c1\" classId=\"computeBlade\" inHierarchical=\"false\"/>", END,
        SEND, "<configConfMo dn=\"org-root/ls-web1\" cookie=\"1765880000/c1\" inHierarchical=\"false\">", "",
        "  <inConfig>", "    <lsServer dn=\"org-root/ls-web1\" descr=\"web front\"/>", "  </inConfig>", "</configConfMo>", END,
        "[------------- Received Response from Server ------------",
        "<configConfMo dn=\"org-root/ls-web1\" cookie=\"1765880000/c1\" response=\"yes\"> </configConfMo>", END,
        SEND, "<configResolveDn dn=\"org-root/ls-web1\" inHierarchical=\"false\"/>", END,
        SEND, "<lsClone dn=\"org-root/ls-web1\" cookie=\"1765880000/c1\" inServerName=\"web2\" inTargetOrg=\"org-root\"/>", END, "" );

    /**
     * newFile fails on a name already made, so a test needing the log twice calls this once and
     * then names gui.log directly.
     */
    File log() throws Exception
    {
        File f = tmp.newFile( "gui.log" );
        Files.writeString( f.toPath(), LOG );
        return f;
    }

    @Test
    public void logTailPrintsSentChangeSectionsUpToEndOfFile() throws Exception
    {
        // With eof LogTail stops at the end of the file: it prints the configConfMo and lsClone
        // sections, each without empty lines and followed by a blank line, leaving out the resolve
        // calls and the received answer.
        Child c = Child.run( tmp.getRoot(), "", "LogTail", log().getPath(), "eof" );
        assertEquals( 0, c.code );
        assertEquals( String.join( "\n", SEND,
            "<configConfMo dn=\"org-root/ls-web1\" cookie=\"1765880000/c1\" inHierarchical=\"false\">",
            "  <inConfig>", "    <lsServer dn=\"org-root/ls-web1\" descr=\"web front\"/>", "  </inConfig>", "</configConfMo>", END, "",
            SEND, "<lsClone dn=\"org-root/ls-web1\" cookie=\"1765880000/c1\" inServerName=\"web2\" inTargetOrg=\"org-root\"/>", END, "", "" ), c.out );
        assertEquals( "Syntax Error!\nUsage: java LogTail fileName.\n", Child.run( tmp.getRoot(), "", "LogTail" ).out );
    }

    @Test
    public void logTailFollowsLinesAppendedLater() throws Exception
    {
        File log = log(), out = tmp.newFile( "out" );
        // Without eof LogTail keeps following the file and never exits, so output goes to a file
        // and the process is killed; the first sleep lets it reach the end before the append, the
        // second lets it print the new section.
        Process p = Child.java( tmp.getRoot(), "LogTail", log.getPath() ).redirectOutput( out ).start();
        Thread.sleep( 2500 );
        Files.writeString( log.toPath(), SEND + "\n<aaaLogout inCookie=\"1765880000/c1\"/>\n" + END + "\n", StandardOpenOption.APPEND );
        Thread.sleep( 3000 );
        p.destroy();
        assertTrue( Files.readString( out.toPath() ).endsWith( SEND + "\n<aaaLogout inCookie=\"1765880000/c1\"/>\n" + END + "\n\n" ) );
    }

    @Test
    public void filterlogPrintsEachMatchingSectionAsTokens() throws Exception
    {
        // Arguments are log, mode, a third argument (ignore here) and the text a section must
        // hold; each matching sent section prints one whitespace token a line with blank lines
        // between, then the count, 3, since the received answer holding the same dn is not
        // counted.
        Child c = Child.run( tmp.getRoot(), "", "filterlog", log().getPath(), "false", "ignore", "org-root/ls-web1" );
        assertEquals( 0, c.code );
        assertEquals( String.join( "\n", "<configConfMo", "dn=\"org-root/ls-web1\"", "cookie=\"1765880000/c1\"", "inHierarchical=\"false\">",
            "<inConfig>", "<lsServer", "dn=\"org-root/ls-web1\"", "descr=\"web front\"/>", "</inConfig>", "</configConfMo>", "\n\n",
            "<configResolveDn", "dn=\"org-root/ls-web1\"", "inHierarchical=\"false\"/>", "\n\n",
            "<lsClone", "dn=\"org-root/ls-web1\"", "cookie=\"1765880000/c1\"", "inServerName=\"web2\"", "inTargetOrg=\"org-root\"/>",
            "\n\nTotal of: 3 possible sections matched your selection.", "" ), c.out );
    }

    @Test
    public void filterlogTrueTurnsASectionIntoAWrapper() throws Exception
    {
        // true turns the match into a wrapper: the cookie becomes $COOKIE$, the trigger ls-web1
        // becomes $ARG1$ and no count follows; with web front as the third argument only the
        // section holding it comes out.
        Child c = Child.run( tmp.getRoot(), "", "filterlog", log().getPath(), "true", "web front", "ls-web1" );
        assertEquals( String.join( "\n", "<configConfMo", "dn=\"org-root/$ARG1$\"", "cookie=\"$COOKIE$\"", "inHierarchical=\"false\">",
            "<inConfig>", "<lsServer", "dn=\"org-root/$ARG1$\"", "descr=\"web front\"/>", "</inConfig>", "</configConfMo>", "" ), c.out );
        // a configResolve call that carries no cookie gets one
        c = Child.run( tmp.getRoot(), "", "filterlog", new File( tmp.getRoot(), "gui.log" ).getPath(), "truero", "ignore", "#dn:*" );
        assertTrue( c.out.startsWith( "<configResolveDn\ndn=\"$ARG1$\"\n cookie=\"$COOKIE$\" inHierarchical=\"false\"/>\n" ) );
    }

    @Test
    public void filterlogCoAndRoLeaveOutResolveOrChangeCalls() throws Exception
    {
        // co leaves out the resolve calls and ro the configConf calls; lsClone is neither, so both
        // keep it.
        String co = Child.run( tmp.getRoot(), "", "filterlog", log().getPath(), "falseco", "ignore", "#dn:org-root" ).out;
        assertTrue( co.contains( "<configConfMo" ) && co.contains( "<lsClone" ) && !co.contains( "<configResolve" ) );
        String ro = Child.run( tmp.getRoot(), "", "filterlog", new File( tmp.getRoot(), "gui.log" ).getPath(), "falsero", "ignore", "#dn:org-root" ).out;
        assertTrue( ro.contains( "<configResolveDn" ) && ro.contains( "<lsClone" ) && !ro.contains( "<configConf" ) );
    }

    @Test
    public void filterlogRefusesOverlappingTriggersAndTooFewArguments() throws Exception
    {
        // web is contained in ls-web1, so the two triggers overlap and are refused.
        Child c = Child.run( tmp.getRoot(), "", "filterlog", log().getPath(), "true", "ignore", "web", "ls-web1" );
        assertTrue( c.code != 0 );
        assertTrue( c.out.startsWith( "Error: Args \"web\" and \"ls-web1\" are overlapping." ) );
        c = Child.run( tmp.getRoot(), "", "filterlog", "gui.log", "true" );
        assertEquals( 1, c.code );
        assertEquals( "", c.out );
    }

    @Test
    public void filterlogForgetsAnAbortedSectionKeepsALongOneAndRefusesAMissingLog() throws Exception
    {
        StringBuilder pairs = new StringBuilder();
        // 600 pairs make a section of over 600 lines, to show length does not cut it.
        for ( int i = 0; i < 600; i++ )
            pairs.append( "<pair key=\"ls-" + i + "\"/>\n" );
        File log = tmp.newFile( "long.log" );
        Files.writeString( log.toPath(), String.join( "\n", SEND, "<aaaLogin inName=\"admin\" inPassword=\"SECURE METHOD\"/>", END,
            SEND, "<configConfMos cookie=\"1765880000/c1\">", pairs + "</configConfMos>", END, "" ) );
        // The login section holds admin yet is not printed.
        Child c = Child.run( tmp.getRoot(), "", "filterlog", log.getPath(), "false", "ignore", "admin" );
        assertEquals( 0, c.code );
        assertEquals( "", c.out );
        c = Child.run( tmp.getRoot(), "", "filterlog", log.getPath(), "false", "ignore", "ls-599" );
        assertTrue( c.out.startsWith( "<configConfMos\ncookie=\"1765880000/c1\">\n<pair\nkey=\"ls-0\"/>\n" ) );
        assertTrue( c.out.endsWith( "key=\"ls-599\"/>\n</configConfMos>\n" ) );
        c = Child.run( tmp.getRoot(), "", "filterlog", "none.log", "false", "ignore", "admin" );
        assertEquals( 1, c.code );
        assertEquals( "could not open file none.log\n", c.out );
    }

    @Test
    public void helpPrintsNestedInserts() throws Exception
    {
        // help takes the folder of .help files and the file to print; each <insert="name"/> line
        // is replaced by name.help from that folder, nested to any depth, without the insert
        // line's indentation.
        File dir = tmp.newFolder( "help" );
        Files.writeString( new File( dir, "class.help" ).toPath(), "class top\n<insert=\"common\"/>\nclass end\n" );
        Files.writeString( new File( dir, "common.help" ).toPath(), "common top\n  <insert=\"flags\"/>\n" );
        Files.writeString( new File( dir, "flags.help" ).toPath(), "flags: indent path xml\n" );
        Child c = Child.run( tmp.getRoot(), "", "help", dir.getPath(), dir.getPath() + "/class.help" );
        assertEquals( 0, c.code );
        assertEquals( "class top\ncommon top\nflags: indent path xml\nclass end\n", c.out );
        Files.writeString( new File( dir, "broken.help" ).toPath(), "broken top\n<insert=\"gone\"/>\n" );
        // A missing insert stops the print after what came before it, with exit 1.
        c = Child.run( tmp.getRoot(), "", "help", dir.getPath(), dir.getPath() + "/broken.help" );
        assertEquals( 1, c.code );
        assertEquals( "broken top\ncould not open file " + dir.getPath() + "/gone.help\n", c.out );
        c = Child.run( tmp.getRoot(), "", "help", dir.getPath() );
        assertEquals( 1, c.code );
        assertTrue( c.out.startsWith( "Error: Missing arguments" ) );
    }

    @Test
    public void sleepWaitsAMinute() throws Exception
    {
        // Takes at least a minute of wall time.
        long start = System.currentTimeMillis();
        assertEquals( 0, Child.run( tmp.getRoot(), "", "sleep" ).code );
        assertTrue( System.currentTimeMillis() - start >= 60000 );
    }
}
