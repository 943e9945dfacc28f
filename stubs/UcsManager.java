/*
 * A plain stand-in for a UCS Manager's XML API, so that goucs can run on this machine; it is not
 * the manager and commands no machines. It listens on 127.0.0.1, answers POSTs to /nuova and
 * keeps in memory the managed objects loaded from an XML file: each child of the root is one
 * object, its element name the class, its attributes the properties, dn among them. An
 * eventSubscribe stream stays open and sends each later change, with a bare newline each second
 * while nothing changes.
 *
 * Start: java stubs/UcsManager.java <port> <objects.xml> <user> <password>
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

public class UcsManager
{
    static Document                   store;
    static final Map<String, Element> objects = new LinkedHashMap<>();
    static final Set<String>          cookies = new HashSet<>();
    /** The change events waiting to go out on each open eventSubscribe stream. */
    static final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
    static int                        eid;
    static String                     user;
    static String                     password;

    public static void main( String[] args ) throws Exception
    {
        user = args[2];
        password = args[3];
        store = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( args[1] );
        for( Node n = store.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling() )
            if( n instanceof Element )
                objects.put( ( (Element) n ).getAttribute( "dn" ), (Element) n );
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[0] ) ), 0 );
        server.createContext( "/nuova", exchange -> {
            String answer;
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            try
            {
                answer = answer( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).trim(), events );
            }
            catch( Exception e )
            {
                answer = "<error response=\"yes\" errorCode=\"400\" errorDescr=\"" + escape( e.toString() ) + "\"/>";
            }
            byte[] body = answer.getBytes( StandardCharsets.UTF_8 );
            if( streams.contains( events ) )
                try( OutputStream out = exchange.getResponseBody() )
                {
                    exchange.sendResponseHeaders( 200, 0 );
                    for( String event = answer; ; event = events.poll( 1, TimeUnit.SECONDS ) )
                    {
                        out.write( ( event == null ? "\n" : event ).getBytes( StandardCharsets.UTF_8 ) );
                        out.flush();
                    }
                }
                catch( IOException | InterruptedException gone )
                {
                    streams.remove( events );
                }
            else
            {
                exchange.sendResponseHeaders( 200, body.length );
                exchange.getResponseBody().write( body );
            }
            exchange.close();
        } );
        server.setExecutor( Executors.newCachedThreadPool() );
        server.start();
        System.out.println( "UCS Manager stand-in listening on 127.0.0.1:" + args[0] );
    }

    /** Answers one request; an eventSubscribe opens a stream that events then fills. */
    static synchronized String answer( String request, BlockingQueue<String> events ) throws Exception
    {
        if( request.startsWith( "<aaaLogin " ) )
        {
            // goucs sends inName=USER inPassword=PW unquoted, so this one is read as it stands
            int name = request.indexOf( "inName=" ) + 7, pw = request.indexOf( " inPassword=" );
            String password = request.substring( pw + 12, request.indexOf( " cookie=", pw ) );
            if( !request.substring( name, pw ).equals( user ) || !password.equals( UcsManager.password ) )
                return reply( "aaaLogin", "", " errorCode=\"551\" invocationResult=\"unidentified-fail\" errorDescr=\"Authentication failed\"", "" );
            String cookie = System.currentTimeMillis() / 1000 + "/" + UUID.randomUUID();
            cookies.add( cookie );
            return reply( "aaaLogin", "", " outCookie=\"" + cookie + "\" outRefreshPeriod=\"600\" outPriv=\"admin\"", "" );
        }
        Element in = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse( new ByteArrayInputStream( request.getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement();
        String method = in.getTagName(), cookie = in.getAttribute( "cookie" );
        if( method.equals( "aaaLogout" ) )
        {
            cookies.remove( in.getAttribute( "inCookie" ) );
            return reply( method, "", " outStatus=\"success\"", "" );
        }
        // Cookies here stay valid until aaaLogout, and aaaRefresh falls to the unknown-method
        // error below; the manager expires a cookie not refreshed within its refresh period and
        // answers aaaRefresh.
        if( !cookies.contains( cookie ) )
            return reply( method, cookie, " errorCode=\"552\" invocationResult=\"unidentified-fail\" errorDescr=\"Authorization required\"", "" );
        StringBuilder out = new StringBuilder();
        switch( method )
        {
            // inHierarchical is ignored by every resolve here, so only flat objects come back; the
            // manager also returns each object's children when it is true.
            case "configResolveClass":
            case "configResolveChildren":
                for( Element o : objects.values() )
                    if( ( method.endsWith( "Class" ) || parent( o.getAttribute( "dn" ) ).equals( in.getAttribute( "inDn" ) ) )
                        && ( in.getAttribute( "classId" ).isEmpty() || o.getTagName().equals( in.getAttribute( "classId" ) ) ) )
                        out.append( xml( o ) );
                return reply( method, cookie, "", "<outConfigs>" + out + "</outConfigs>" );
            case "configResolveDn":
                Element found = objects.get( in.getAttribute( "dn" ) );
                return reply( method, cookie, " dn=\"" + escape( in.getAttribute( "dn" ) ) + "\"", "<outConfig>" + ( found == null ? "" : xml( found ) ) + "</outConfig>" );
            case "configConfMo":
                return reply( method, cookie, " dn=\"" + escape( in.getAttribute( "dn" ) ) + "\"",
                    "<outConfig>" + xml( conf( in.getAttribute( "dn" ), child( child( in ) ) ) ) + "</outConfig>" );
            case "configConfMos":
                for( Element pair = child( child( in ) ); pair != null; pair = next( pair ) )
                    out.append( "<pair key=\"" + escape( pair.getAttribute( "key" ) ) + "\">" + xml( conf( pair.getAttribute( "key" ), child( pair ) ) ) + "</pair>" );
                return reply( method, cookie, "", "<outConfigs>" + out + "</outConfigs>" );
            case "eventSubscribe":
                // one line an object, the way the manager streams its change events
                out.append( reply( method, cookie, "", "" ) ).append( '\n' );
                for( Element o : objects.values() )
                    out.append( event( o ) );
                streams.add( events );
                return out.toString();
            default:
                return reply( method, cookie, " errorCode=\"100\" invocationResult=\"unidentified-fail\" errorDescr=\"Unknown method " + escape( method ) + "\"", "" );
        }
    }

    /**
     * Creates the object at dn, with every property of its class's objects empty, or sets the given
     * attributes on it; status="deleted" removes it. The open streams get the change.
     */
    static Element conf( String dn, Element given )
    {
        Element o = objects.get( dn );
        if( o == null )
        {
            o = store.createElement( given.getTagName() );
            for( Element same : objects.values() )
                if( same.getTagName().equals( o.getTagName() ) )
                    for( int i = 0; i < same.getAttributes().getLength(); i++ )
                        o.setAttribute( same.getAttributes().item( i ).getNodeName(), "" );
            objects.put( dn, o );
        }
        NamedNodeMap a = given.getAttributes();
        for( int i = 0; i < a.getLength(); i++ )
            o.setAttribute( a.item( i ).getNodeName(), a.item( i ).getNodeValue() );
        o.setAttribute( "dn", dn );
        if( o.getAttribute( "status" ).contains( "deleted" ) )
            objects.remove( dn );
        for( BlockingQueue<String> stream : streams )
            stream.add( event( o ) );
        return o;
    }

    /** One line of an eventSubscribe stream, the way the manager sends a change. */
    static String event( Element o )
    {
        return "<configMoChangeEvent cookie=\"\" inEid=\"" + ++eid + "\"><inConfig>" + xml( o ) + "</inConfig></configMoChangeEvent>\n";
    }

    static String parent( String dn )
    {
        return dn.lastIndexOf( '/' ) < 0 ? "" : dn.substring( 0, dn.lastIndexOf( '/' ) );
    }

    static Element child( Element e )
    {
        Node n = e.getFirstChild();
        while( n != null && !( n instanceof Element ) )
            n = n.getNextSibling();
        return (Element) n;
    }

    static Element next( Element e )
    {
        Node n = e.getNextSibling();
        while( n != null && !( n instanceof Element ) )
            n = n.getNextSibling();
        return (Element) n;
    }

    static String reply( String method, String cookie, String attributes, String inner )
    {
        return "<" + method + " cookie=\"" + escape( cookie ) + "\" response=\"yes\"" + attributes + "> " + inner + " </" + method + ">";
    }

    static String xml( Element o )
    {
        StringBuilder b = new StringBuilder( "<" + o.getTagName() );
        NamedNodeMap a = o.getAttributes();
        for( int i = 0; i < a.getLength(); i++ )
            b.append( ' ' ).append( a.item( i ).getNodeName() ).append( "=\"" ).append( escape( a.item( i ).getNodeValue() ) ).append( '"' );
        return b.append( "/>" ).toString();
    }

    static String escape( String s )
    {
        return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }
}
