import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.util.Base64;

/**
 * All members are static, so one process run holds the state of exactly one request and its reply.
 */
public class goucs {
    
    /**
     * The two print overloads write only when this equals 1, so with 0 every diagnostic print call
     * is silent.
     */
    private final static int debug = 0; 
    
    /**
     * Printed, followed by an exit, whenever the flags argument contains "version".
     */
    private final static String version = "v1.0.89";
    
    /**
     * sArgs has maxArgs + 1 = 18 slots, indices 0 to 17, and main fills absent arguments with
     * empty strings so later string comparisons never meet null.
     */
    private final static int maxArgs = 17; 
    
    /**
     * PBE password shared by encrypt and decrypt, for both the session file password and the
     * cookie file.
     */
    private static char[] PASSWORD = "CHANGE_ME_PBE_PASSWORD".toCharArray(); 
            /**
             * main replaces this salt with an 8-character key taken from the CLI_USER_KEY property
             * when one is set, so data encrypted under one key makes decrypt return "FAIL" under
             * another.
             */
            private static byte[] SALT = "CHANGEME".getBytes();; 
    
    /**
     * Holds the raw reply characters from SendXMLDoc; at 200 * 1024 * 1024 chars of two bytes each
     * it reserves about 400 MB, and only the first inCounter entries are meaningful.
     */
    private static char[] inByteArray = new char[200 * 1024 * 1024];
    /**
     * Count of valid characters in inByteArray, written through goucs.inCounter because SendXMLDoc
     * shadows it with a local variable.
     */
    private static int inCounter = 0;
    /**
     * Column arrays are sized max_supported_columns + 1 = 101, and the setup loops run m from 0 to
     * max_supported_columns inclusive so every slot is assigned.
     */
    private static int max_supported_columns = 100;
    /**
     * Widest trimmed value per selection slot, measured in the table counting pass; main sets
     * every entry to -1, which later means no width was measured.
     */
    private static int column_count[] = new int[max_supported_columns+1];
    /**
     * Set to 1 only during the first of two table passes; while it is 1, fixFormat records widths
     * and returns "", and no header or row is printed.
     */
    private static int max_column_count_flag = 0;
    /**
     * Moves 0 -> 1 -> 2 through checkPath: 1 once an outConfig, outConfigs, outDn or outDns
     * element is entered, 2 at the first other element after it; name=value output and row cells
     * need 2, and "fpath" sets it to 2 at once.
     */
    private static int resultflag = 0;
    /**
     * Prefix for the "sent.log" copy of the request; the value "NA" turns that log off.
     */
    private static String targetFileName = "";
    /**
     * File read in incache mode and written in outcache mode; in transaction mode it is used as a
     * directory for pair files.
     */
    private static String cachefile = "";
    /**
     * One of incache, outcache, exportdn, transaction or a wait:... string that main breaks up
     * into the wait fields below.
     */
    private static String cachemode = "";
    /**
     * Output file for exportdn mode, taken from sArgs[8].
     */
    private static String exportdnfile = "";
    /**
     * The wait fields come from the colon-separated wait:... cache mode and are compared by
     * SendXMLEvent against each event it receives.
     */
    private static String waitattributevalue = "";
    private static String waitattribute = "";
    private static String waittime = "";
    private static String waitdn = "";
    private static String waitdefaulttime ="";
    /**
     * Set to 1 when the reply comes from cachefile; the xml format then also echoes that file line
     * by line.
     */
    private static int cacheFlag = 0;
    /**
     * When 1, goucscall calls SendXMLEvent after the reply has been parsed and blocks until the
     * wait condition is met or the process exits on timeout.
     */
    private static int eventflag = 0;
    /**
     * Output mode chosen in goucscall: 0 indent, 1 path, 2 xml, 4 xpath, 8 fpath, 16 fxpath, 32
     * axpath, 64 csv, 128 quiet, 256 table.
     */
    private static int Format = 0;
    /**
     * XPath expression taken from the text after the xpath:, fxpath: or axpath: prefix of the
     * flags.
     */
    private static String xpathsearch = "";
    /**
     * Set by the csvnh and tablenh variants so that rows are printed without a header line.
     */
    private static Boolean No_Header = false;
    
    
    /**
     * Raw command-line arguments: 0 session file, 1 sent-log prefix, 2 cache file, 3 cache mode, 4
     * result-log prefix, 5 template, 6 flags, 7 onward substitution values.
     */
    private static String[] sArgs = new String[maxArgs+1];    
    private static String sessionfile = "";
    private static String xmlFileName = "";
    private static String resultfile = "";
    private static String sFlags = "";
    private static String sCookie = "";
    /**
     * Column width: -1 prints CSV values unpadded, -2 fits columns to their content, and a
     * positive value pads or cuts each cell through space.
     */
    private static int width = 15;
    /**
     * Selected column positions in selection order; -1 marks an unused slot, -2 a slot waiting for
     * a name match, and the output walk rewrites a matched slot with that attribute's position in
     * the row.
     */
    private static int columns[] = new int[max_supported_columns+1];
  
    /**
     * Column names requested by name, or "" for a slot chosen by position.
     */
    private static String scolumns[] = new String[max_supported_columns+1];
    
    /**
     * -1 means no column selection; otherwise it is the number of selected slots, and fixFormat
     * loops from 0 to this value inclusive.
     */
    private static int columns2print = -1;
    /**
     * 1-based position of the current attribute inside the current row, reset to 1 whenever a new
     * row starts.
     */
    private static int columncounter = 1;
    /**
     * Position count reached at the end of the counting pass, used to trim columns2print to the
     * attributes a row really has.
     */
    private static int max_columncounter = 1;
    /**
     * After sGet_Session: [0] host, [1] user name, [2] password, in plain text or behind the
     * DPRAOSWS= prefix.
     */
    private static String[] session = new String[10];
    private static String ucsURL = "127.0.0.1";
    private static String cookie_session = "";
    private static StringBuffer result = new StringBuffer();
    /**
     * Index in sArgs of the value for $ARG1$; main sets it to 7.
     */
    private static int arg = 0;
    /**
     * Row header state: 0 before any row, 1 once the first row has started, 2 after the header has
     * been printed.
     */
    private static int PrintHeader = 0;
    /**
     * Header and Line accumulate the current row's column names and values as segments marked
     * {=-N-=}, which fixFormat uses to pick and reorder columns.
     */
    private static String Header = "";
    private static String Line = "";
    /**
     * main derives the real name from the session file name by replacing its last four characters
     * with ".aut".
     */
    private static String SessionFileName = "session.aut";
    /**
     * Computed once when the class loads, so the sent and received logs of one run share the same
     * stamp.
     */
    private static String Stamp = getDateTime() +"_";
    /**
     * Set when a pair element is written in transaction mode; main exits with an error when it
     * stays false.
     */
    private static boolean PairKeyFound = false;
    
   
    
    /**
     * Reset before each template walk and set when a $COOKIE$ attribute value is replaced.
     */
    private static int cookie_flag = 0;
    
    /**
     * The pattern gives the date, an underscore, then hours, minutes, seconds and milliseconds,
     * with SS printing the milliseconds as at least two digits.
     */
    private static String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSS");
        Date date = new Date();
        return dateFormat.format(date);
    }


    /**
     * Derives a PBEWithMD5AndDES key from PASSWORD, runs 20 iterations over SALT, encrypts the
     * bytes of the text in the platform charset, and returns them MIME base64 encoded for the
     * session and cookie files.
     */
    private static String encrypt(String property) throws GeneralSecurityException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
        return base64Encode(pbeCipher.doFinal(property.getBytes()));
    }

    private static String base64Encode(byte[] bytes) {
        return Base64.getMimeEncoder().encodeToString(bytes);
    }

    /**
     * Reverses encrypt with the same key, salt and iteration count; any failure, such as a
     * different salt or text that is not base64, returns the marker "FAIL", which callers compare
     * against.
     */
    private static String decrypt(String property) {
      try {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(new PBEKeySpec(PASSWORD));
        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
        return new String(pbeCipher.doFinal(base64Decode(property)));
      }
      catch (Exception e) { return "FAIL"; }
    }

    private static byte[] base64Decode(String property) throws IOException {
        return Base64.getMimeDecoder().decode(property);
    }

   /**
    * Runs one request and renders its reply; i is the attempt number. When the first attempt (i ==
    * 0) gets the error text "authorization required", it returns 1 before printing anything, so
    * main can log in again and call it once more with i == 1; otherwise it returns 0 or exits the
    * process.
    */
   public static int goucscall(int i)
    {
        Document doc = null;
        Document doc2 = null;
        print("Got filename:" + xmlFileName);
        
        // In incache mode no request is built or sent and the reply is read from cachefile
        // instead.
        if (!cachemode.equalsIgnoreCase("incache")) {
            doc = parseFile(xmlFileName);
            Element docEle = doc.getDocumentElement();
            // Reset here so the cookie check in writeDocumentToOutput reflects only this template.
            cookie_flag = 0;
            
             // Changes doc in place: replaces $COOKIE$ and $ARGn$ placeholders, and in transaction
             // mode writes every pair element to its own file.
             writeDocumentToOutput(docEle, 0); 
            
            doc2=null;
            
           print("NOW: "+targetFileName);
           
           // Transaction mode never sends anything; the pair files written during the walk are its
           // only output.
           if (!cachemode.equalsIgnoreCase("transaction")) {
             if (!targetFileName.equalsIgnoreCase("NA")) {
                  saveXMLDocument(targetFileName+Stamp+"sent.log", doc);
             }
             

           // SendXMLDoc fills the static buffer, sets inCounter and returns that same array.
           inByteArray = SendXMLDoc(doc);
           String X="";
           // Returns "" unless a reply shorter than 256 characters carries an errorDescr value or
           // an outConfig or outConfigs tag.
           X=Check4Error(inByteArray, inCounter);
           // Checked before the error is printed, so the first authorization failure stays silent
           // and main retries after a fresh login.
           if (i==0 && X .equalsIgnoreCase("authorization required")) return 1;        
           print("Result from Check4Error:"+X);
           if (!X .equalsIgnoreCase("")) {
           System.out.println(X);
           if (!resultfile.equalsIgnoreCase("NA")) {
             // Error copies the first inCounter reply characters into a String for the log.
             saveXMLDocument(resultfile+Stamp+"received.log", Error(inByteArray, inCounter), false);
           }           
           System.exit(1);
           }
            // Parsed before any event wait, so the rendered data is the reply to the request
            // itself.
            doc2 = loadDom(); 
            if (eventflag==1) {
                SendXMLEvent(sCookie);
            }
           }
        // Transaction mode leaves doc2 null, which is why docEle is only read outside that mode.
        if (cachemode.equalsIgnoreCase("transaction")) doc2 = null;
        }
        else { cacheFlag = 1;
               doc2 = parseFile(cachefile);
               
              }

         
        Element docEle = null;
        if (!cachemode.equalsIgnoreCase("transaction")) docEle = doc2.getDocumentElement();
        
        // outcache and exportdn only save the parsed reply; every other mode goes on to render it.
        if (!cachemode.equalsIgnoreCase("outcache") && (!cachemode.equalsIgnoreCase("exportdn"))) {
            print("sFlags is now1:"+sFlags);
            

          // The flag checks run one after another, so a later match overrides an earlier one; for
          // example "xpath:/a/b" sets Format 4 and xpathsearch "/a/b", while "xpath:" alone is too
          // short and leaves Format 0.
          Format = 0;
          if (sFlags.equalsIgnoreCase("indent")) Format = 0;
          if (sFlags.equalsIgnoreCase("path")) Format = 1;
          if (sFlags.equalsIgnoreCase("xml")) Format = 2;
          if (sFlags.length()>6) { if (sFlags.substring(0,6).equalsIgnoreCase("xpath:")) { Format = 4; xpathsearch = sFlags.substring(6,sFlags.length()); } }
          // fpath also sets resultflag to 2 at once, so every element from the root down is
          // printed with its full path.
          if (sFlags.equalsIgnoreCase("fpath")) { Format = 8; resultflag = 2; }
          if (sFlags.length()>7) { if (sFlags.substring(0,7).equalsIgnoreCase("fxpath:")) { Format = 16; xpathsearch = sFlags.substring(7,sFlags.length()); } }
          if (sFlags.length()>7) { if (sFlags.substring(0,7).equalsIgnoreCase("axpath:")) { Format = 32; xpathsearch = sFlags.substring(7,sFlags.length()); } }
          // Plain csv prints all attributes, quoted and unpadded.
          if (sFlags.equalsIgnoreCase("csv")) { Format = 64; width = -1; } /* CSV mode */
          // "csv:W" sets only the width; "csv:W:cols" also selects columns. For "csv:10:1-name-3"
          // the first and last colons differ, width becomes 10, and split gives ["1","name","3"],
          // so columns = [1,-2,3,-1,...] and scolumns[1] = "name".
          if (sFlags.length()>4) { if (sFlags.substring(0,4).equalsIgnoreCase("csv:")) {
                Format = 64; //CSV mode
                if (sFlags.indexOf(":")  !=  sFlags.lastIndexOf(":"))
                {
                   // "*" as the width gives -2 here, so with a column list each value is kept at
                   // its own length.
                   if (sFlags.substring(4,sFlags.lastIndexOf(":")).equalsIgnoreCase("*")) { width = -2; } else { width = Integer.parseInt(sFlags.substring(4,sFlags.lastIndexOf(":"))); }
                   String X = sFlags.substring(sFlags.lastIndexOf(":")+1, sFlags.length());
                   print("String split is: "+X);
                   String[] columnArray = split(X,'-');
                   columns2print = columnArray.length;
                   
                   // Every slot up to index max_supported_columns is rewritten, so no selection
                   // left over from an earlier parse survives.
                   for (int m = 0;  m <= max_supported_columns; m++) {
                      if (m < columns2print) {
                          if (isInteger(columnArray[m])) {
                             columns[m] = Integer.parseInt(columnArray[m]);
                             scolumns[m] = "";
                          }
                          else {
                            scolumns[m] = columnArray[m]; columns[m] = -2;
                          }
                        }
                      else {
                         columns[m] = -1;
                         scolumns[m] = "";
                         }
                      }
                    }
                else {
                  // With a single colon, "csv:*" gives width -1 and "csv:12" pads every value to
                  // 12 characters.
                  if (sFlags.substring(4,sFlags.length()).equalsIgnoreCase("*")) 
                  { width = -1; } 
                  else { width = Integer.parseInt(sFlags.substring(4,sFlags.length())); }
                }
               print("Width is: "+width);
               } 
             } /* CSV mode */
             // csvnh and csvnh: repeat the csv parsing with the prefix length shifted to 6 and the
             // header turned off.
             if (sFlags.equalsIgnoreCase("csvnh")) { Format = 64; No_Header = true; width = -1; } /* CSV mode */
             if (sFlags.length()>6) { if (sFlags.substring(0,6).equalsIgnoreCase("csvnh:")) { 
                Format = 64; //CSV mode
                No_Header = true;
                if (sFlags.indexOf(":")  !=  sFlags.lastIndexOf(":"))
                {
                   if (sFlags.substring(6,sFlags.lastIndexOf(":")).equalsIgnoreCase("*")) { width = -2; } else { width = Integer.parseInt(sFlags.substring(6,sFlags.lastIndexOf(":"))); }
                   String X = sFlags.substring(sFlags.lastIndexOf(":")+1, sFlags.length());
                   print("String split is: "+X);
                   String[] columnArray = split(X,'-');
                   columns2print = columnArray.length;
                   
                   for (int m = 0;  m <= max_supported_columns; m++) {
                      if (m < columns2print) {
                          if (isInteger(columnArray[m])) {
                             columns[m] = Integer.parseInt(columnArray[m]);
                             scolumns[m] = "";
                          }
                          else {
                            scolumns[m] = columnArray[m];
                            columns[m] = -2;
                          }
                        }
                      else {
                         columns[m] = -1;
                         scolumns[m] = "";
                         }
                      }
                    }
                else {
                  if (sFlags.substring(6,sFlags.length()).equalsIgnoreCase("*")) 
                  { width = -1; } else { width = Integer.parseInt(sFlags.substring(6,sFlags.length())); }
                }
               print("Width is: "+width);
                } 
             } /* CSV mode */
         
           // Quiet mode has no render branch in writeDocumentResult2stdout, so the request is
           // still sent and logged but nothing is printed.
           if (sFlags.equalsIgnoreCase("quiet")) { Format = 128; }
           // table and table: parse like csv with a space separator; "table:*" with no column list
           // selects positions 1 to 100 with width -2, and the counting pass below cuts that back
           // to the attributes that actually occur.
           if (sFlags.equalsIgnoreCase("table")) { Format = 256; } else if (sFlags.length()>6) { if (sFlags.substring(0,6).equalsIgnoreCase("table:")) { Format = 256;
                      if (sFlags.indexOf(":")  !=  sFlags.lastIndexOf(":")) {
                   if (sFlags.substring(6,sFlags.lastIndexOf(":")).equalsIgnoreCase("*")) { width = -2; } else { width = Integer.parseInt(sFlags.substring(6,sFlags.lastIndexOf(":"))); }
                   String X = sFlags.substring(sFlags.lastIndexOf(":")+1, sFlags.length());
                   print("String split is: "+X);
                   String[] columnArray = split(X,'-');
                   columns2print = columnArray.length;
                   
                   for (int m = 0;  m <= max_supported_columns; m++) {
                      if (m < columns2print) { 
                                  if (isInteger(columnArray[m])) {
                                    columns[m]=Integer.parseInt(columnArray[m]); scolumns[m] = ""; }
                                  else { scolumns[m] = columnArray[m]; columns[m] = -2; }
                                }
                      else { columns[m] = -1; scolumns[m] = ""; }
                      }
                    }
                else {
                  // For m < 100, columns[m] = m + 1, and slot 100 stays -1 as the end marker
                  // fixFormat reaches last.
                  if (sFlags.substring(6,sFlags.length()).equalsIgnoreCase("*")) 
                  { width = -2; columns2print = max_supported_columns; 
                    for (int m = 0;  m <= max_supported_columns; m++) {
                      if (m < columns2print) { columns[m] = m+1; scolumns[m] = ""; }
                      else { columns[m] = -1; scolumns[m] = ""; }
                      }
                    } 
                    else { width = Integer.parseInt(sFlags.substring(6,sFlags.length())); }
                }
                print("Width is: "+width);
                } }                        
           if (sFlags.equalsIgnoreCase("tablenh")) { Format = 256; No_Header = true; }
           // tablenh: uses the table parsing with an 8-character prefix and no header.
           if (sFlags.length()>8) { if (sFlags.substring(0,8).equalsIgnoreCase("tablenh:")) { Format = 256; 
                  No_Header = true;
           
           if (sFlags.indexOf(":")  !=  sFlags.lastIndexOf(":")) {
                        if (sFlags.substring(8,sFlags.lastIndexOf(":")).equalsIgnoreCase("*")) { width = -2; } else { width = Integer.parseInt(sFlags.substring(8,sFlags.lastIndexOf(":"))); }
                        String X = sFlags.substring(sFlags.lastIndexOf(":")+1, sFlags.length());
                        print("String split is: "+X);
                        String[] columnArray = split(X,'-');
                        columns2print = columnArray.length;
                        
                        for (int m = 0;  m <= max_supported_columns; m++) {
                          if (m < columns2print) { 
                            if (isInteger(columnArray[m])) {
                                 columns[m]=Integer.parseInt(columnArray[m]); 
                                 scolumns[m] = ""; 
                                 }
                            else { 
                                 scolumns[m] = columnArray[m]; 
                                 columns[m] = -2; 
                                 }
                            }
                            else { 
                            columns[m] = -1; 
                            scolumns[m] = ""; 
                            }
                          }
                        }
                        else {
                          if (sFlags.substring(8,sFlags.length()).equalsIgnoreCase("*")) { 
                          width = -2; columns2print = max_supported_columns; 
                          for (int m = 0;  m <= max_supported_columns; m++) {
                            if (m < columns2print) { columns[m] = m+1; scolumns[m] = ""; }
                            else { columns[m] = -1; scolumns[m] = ""; }
                          } 
                          } else { width = Integer.parseInt(sFlags.substring(8,sFlags.length())); }
                        }
                        print("Width is: "+width);
                } 
             } 
             // Fit-to-content tables need two walks: this first walk only measures the widest
             // value per selected slot into column_count, because fixFormat records widths and
             // returns "" while max_column_count_flag is 1.
             if (Format == 256 && width == -2) {
             print("CCCCCCCCCCCCCCCCCOOOOOOOOOOOOOOOOOUUUUUUUUUUNNNNNNNNNNNNTTTTTTTTTTT");
             max_column_count_flag = 1; 
             print("Columns2print:"+columns2print);
             if (!cachemode.equalsIgnoreCase("transaction")) writeDocumentResult2stdout(docEle, 0, "", doc2); /* Got Count, now finalize */
             
             // The walk flushes a row only when the next one starts, so the last row's Header and
             // Line are still pending and are measured here.
             if (!No_Header) { fixFormat(Header); }
             fixFormat(Line);
             PrintHeader = 0;
             Header = "";
             Line = "";
             max_column_count_flag = 0; 
             // columncounter ends one past the last row's attribute count; with "table:*" and rows
             // of 5 attributes it is 6, so columns2print becomes 5 and slots 5 to 100 are cleared.
             max_columncounter = columncounter;
             if (columns2print >= max_columncounter) {
                columns2print = max_columncounter - 1;
                for (int m = columns2print;  m <= max_supported_columns; m++) {
                  columns[m] = -1; scolumns[m] = "";
                }
             }
             print("Final count Done:"+columns2print);
             }
             
             // The real output walk; rows are printed as each following row starts, so the final
             // row is still in Line afterwards.
             if (!cachemode.equalsIgnoreCase("transaction")) writeDocumentResult2stdout(docEle, 0, "", doc2);
             
             // Prints the last pending row, plus the header when it was never printed (PrintHeader
             // != 2), which is the case for a reply with a single row.
             if (!Line.equalsIgnoreCase("")) { 
             if (columns2print > -1) {
                // With a column selection the segments are reordered through fixFormat; without
                // one Header and Line are printed as built.
                if (!No_Header && PrintHeader != 2 && Format == 256 && max_column_count_flag == 0) printheaderDynamic(Header);
                if (!No_Header && PrintHeader != 2 && Format == 64) System.out.println(fixFormat(Header));
                System.out.println(fixFormat(Line));
               }
             else { 
                if (!No_Header && PrintHeader != 2 && Format == 256) printheaderStatic(Header);
                if (!No_Header && PrintHeader != 2 && Format == 64) System.out.println(Header);
                System.out.println(Line); 
                }
                Line = "";
             }
        }
        else if (cachemode.equalsIgnoreCase("outcache")) { 
           // outcache writes the reply document to cachefile so a later incache run can render it
           // without a request.
           print("Saving Cache file: "+cachefile);
         saveXMLDocument(cachefile, doc2);
        
         }
        else { 
           // exportdn writes the reply to the file named by sArgs[8].
           print("Saving ExportDN file: "+exportdnfile);
         saveXMLDocument(exportdnfile, doc2);
         }
           
        print("NOW: "+resultfile);         
           // The received log is written in every mode unless the result prefix is "NA"; in
           // transaction mode doc2 is null here.
           if (!resultfile.equalsIgnoreCase("NA")) {
             saveXMLDocument(resultfile+Stamp+"received.log", doc2);
           }
        
        return 0; 
    }
    
   /**
    * Removes one leading '-', then one leading single quote, then one trailing single quote: "-'a
    * b'" becomes "a b". The input must be non-empty, and after the dash is removed it must still
    * be non-empty, since charAt(0) is read.
    */
   public static String trimmer(String str) {
    if (str.charAt(0) == '-') str = str.substring(1);
    if (str.charAt(0) == '\'') str = str.substring(1);
    if (str.charAt(str.length() - 1) == '\'') str = str.substring(0, str.length() - 1);
    return str;
    }
    
   /**
    * Splits s at Character outside single quotes and passes each piece through trimmer, returning
    * exactly the pieces found; at most max_supported_columns + 1 pieces fit in the work array.
    */
   public static String[] split(String s, char Character) { 

       String[] Result = new String[max_supported_columns+1];
       int start = 0; int j = 0; int apostrof = 0; 
       // A quote toggles apostrof, so a separator between quotes is not a split point: "'a-b'-2"
       // gives ["a-b","2"].
       for (int i = 0; i < s.length(); i++) { 
           if (s.charAt(i) == '\'' && apostrof == 0) { 
              apostrof = 1;
            } else if (s.charAt(i) == '\'' && apostrof == 1) { 
              apostrof = 0;
            } 

            // start is set to the separator itself, not the next character, so every piece after
            // the first begins with the separator, and trimmer removes it when the separator is
            // '-': "1-name-3" gives "1", "-name" -> "name", "-3" -> "3".
            if (s.charAt(i) == Character && apostrof == 0) {
             Result[j++] = trimmer(s.substring(start, i));
             start = i;
            } else if ((i + 1) == s.length() && apostrof == 0) {
             Result[j++] = trimmer(s.substring(start, i + 1));
             start = i;
            }
           }

       // Copies the j filled slots into an array sized to the result, so callers can use length as
       // the count of columns.
       String[] Result2 = new String[j];
       for (int k = 0;k < j;k++) { 
       Result2[k] = Result[k];
       } 
       return Result2;
    
    }
    
   /**
    * False for null, empty, non-numeric or out-of-range input, because any exception from parseInt
    * ends up here.
    */
   public static boolean isInteger( String input ) {  
   try {  
      Integer.parseInt( input );  
      return true;  
   }  
   catch( Exception e ) {  
      return false;  
      }  
   } 
   /**
    * Turns the first size characters of the reply into one String for the error log.
    */
   private static String Error(char[] inbytes, int size) {
   String result = "";
   int i = 0; 
   for (i=0;i<size;i++) result = result+inbytes[i];
   return result;
   }
    
   /**
    * Inspects only replies shorter than 256 characters. It returns the errorDescr text up to the
    * next quote; otherwise, if an outConfigs or outConfig tag appears, a fixed not-found message;
    * otherwise "". Each window of trigger_length characters is rebuilt and compared
    * case-insensitively.
    */
   private static String Check4Error(char[] inbytes, int size) {
   String trigger = "errorDescr=\"";
   int trigger_length = trigger.length();
   String result = "";
   String temp = "";
   int i = 0;
   int y = 0; 
   print("size is: "+size);
   // result == "" compares with the same literal assigned above, so the loop ends right after the
   // first match sets result.
   if (size < 256 && result.equalsIgnoreCase("")) { for (i = 0; i < (size-trigger_length) && result == ""; i++) {
      temp = "";
      for (y=i; y < (i+trigger_length); y++) {
        temp = temp + inbytes[y];
      }
      if (temp.equalsIgnoreCase(trigger)) {
        temp = "";
        // Copies characters after the trigger until the closing quote, giving the error text that
        // goucscall prints and exits with.
        for (y=(i+trigger_length); y < (size-trigger_length) && inbytes[y] != '"'; y++) {
           temp = temp + inbytes[y];
        }    
        print("Found ERRROR: "+temp); 
        result = temp;
       }
     }
    }
    
    /* ERROR check was not found, checking for other problems */
   trigger = "<outConfigs>";
   trigger_length = trigger.length();
   // Runs only when no errorDescr was found; the text after the tag goes only to the debug output,
   // and the returned message is fixed.
   if (size < 256 && result.equalsIgnoreCase("")) { for (i = 0; i < (size-trigger_length) && result == ""; i++) {
      temp = "";
      for (y=i; y < (i+trigger_length); y++) {
        temp = temp + inbytes[y];
      }
      print("temp is now: "+temp+" trigger is now: "+trigger);
      
      if (temp.equalsIgnoreCase(trigger)) {
        temp = "";
        for (y=(i+trigger_length); y < (size-trigger_length) && inbytes[y] !=  '<'; y++) {
           temp = temp + inbytes[y];
        }    
        print("OutConfigs is:"+temp); 
        result = "The requested objects does not exist.";
       }
     }
    }
    
    trigger = "<outConfig>";
   trigger_length = trigger.length();
   if (size < 256 && result.equalsIgnoreCase("")) { for (i = 0; i < (size-trigger_length) && result == ""; i++) {
      temp = "";
      for (y=i; y < (i+trigger_length); y++) {
        temp = temp + inbytes[y];
      }
      print("temp is now: "+temp+" trigger is now: "+trigger);
      
      if (temp.equalsIgnoreCase(trigger)) {
        temp = "";
        for (y=(i+trigger_length); y < (size-trigger_length) && inbytes[y] !=  '<'; y++) {
           temp = temp + inbytes[y];
        }    
        print("OutConfigs is:"+temp); 
        result = "The requested object does not exist.";
       }
     }
    }   
    
    
   return result;
   }
    
    /**
     * Copies exactly inCounter characters out of the oversized static buffer and parses them into
     * a DOM; a reply that does not parse prints a syntax message naming the template, writes it to
     * the received log unless the prefix is "NA", and exits with status 1.
     */
    private static Document loadDom() {
         Document doc = null;
         char[] array_tmp = new char[inCounter];
         for (int i = 0; i < inCounter; i++) {
           array_tmp[i] = inByteArray[i];
          }
          CharArrayReader reader = new CharArrayReader(array_tmp);
         try {
             DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
             // the response comes from the network, so external entities are not resolved
             factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
             factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
             DocumentBuilder db = factory.newDocumentBuilder();
              db.setErrorHandler(null);
             doc = db.parse(new InputSource(reader));

         }
         catch (Exception e) { 
         System.out.println("\nSyntax Error."+"\nInvalid xml API attributes or values used in xml wrapper:\n"+xmlFileName);
          if (!resultfile.equalsIgnoreCase("NA")) {
                saveXMLDocument(resultfile+Stamp+"received.log", "Syntax Error, Invalid xml API attributes or values used in xml wrapper: "+xmlFileName, false);
              }
         System.exit(1); 
         }

         return doc;
    }
   
    
     /**
      * Returns the first direct child that is a text node, or "" when the node is null or has
      * none; a whitespace-only text node counts, so indented elements can yield blank values.
      */
     public static final String getElementValue(Node element){
        
        if (element !=  null && element.hasChildNodes()){
            
            
            // Element children are skipped, so text inside nested elements is not gathered.
            Node child = element.getFirstChild();
            
            while (child !=  null){
                
                if (child.getNodeType() == Node.TEXT_NODE){
                    
                    return  child.getNodeValue();
                }
                
                child = child.getNextSibling();
            }
            
        }
        
        return "";
        
    }

    
/**
 * Maps the DOM node type codes 1 to 12 to the names of the Node constants; lookupParent and the
 * debug output use these names.
 */
public static String nodeType(short value){
    switch(value){
        case 1: return "Element";
        case 2: return "Attr";
        case 3: return "Text";
        case 4: return "CDATASection";
        case 5: return "EntityReference";
        case 6: return "Entity";
        case 7: return "ProcessingInstruction";
        case 8: return "Comment";
        case 9: return "Document";
        case 10: return "DocumentType";
        case 11: return "DocumentFragment";
        case 12: return "Notation";
    }
    return "Unidentified";
}

  /**
   * Builds a string of indent spaces for the indented format and debug lines.
   */
  private static String getIndentSpaces(int indent) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < indent; i++) {
      buf.append(' ');
    }
    return buf.toString();
   }

  /**
   * Appends "/" + node to path only once resultflag is above 1, so paths start at the first
   * element inside the result wrapper: with fpath, "" -> "/a" -> "/a/b". The indent argument is
   * not used.
   */
  private static String getPath(int indent, String path, String node) {
    String result = "";
    if (resultflag > 1) {
         result = path+"/"+node; 
      }
    else {
       result = ""; 
    }
    return result;
   }
   
 /**
  * A one-way state machine: a wrapper name moves 0 to 1, the next non-wrapper name moves 1 to 2,
  * and nothing moves it back.
  */
 private static void checkPath(String node) {
    if (resultflag == 0 && (node.equalsIgnoreCase("outConfig") || node.equalsIgnoreCase("outConfigs") || node.equalsIgnoreCase("outDn") || node.equalsIgnoreCase("outDns"))) { resultflag = 1; }
    if (resultflag == 1 && !(node.equalsIgnoreCase("outConfig") || node.equalsIgnoreCase("outConfigs") || node.equalsIgnoreCase("outDn") || node.equalsIgnoreCase("outDns"))) { resultflag = 2; }
   }


  /**
   * Walks every element of the template depth-first, replacing attribute placeholders in place
   * before any child is visited. The cookie check runs right after the first element's attributes,
   * so the root element itself must carry a $COOKIE$ value or the run exits.
   */
  public static void writeDocumentToOutput(Node docEle, int indent) {
    print(getIndentSpaces(indent) + "NodeName: " + docEle.getNodeName() + ", NodeValue: " + getElementValue(docEle));

    
    for (int i = 0; i < docEle.getAttributes().getLength(); i++) {
      
      print(getIndentSpaces(indent + 2) + "AttributeName" + i + ": " + docEle.getAttributes().item(i).getNodeName()
          + ", attributeValue: !" + docEle.getAttributes().item(i).getNodeValue()+"!");
      
      // Only an attribute whose whole value equals $COOKIE$, ignoring case, is replaced with the
      // session cookie.
      if (docEle.getAttributes().item(i).getNodeValue().equalsIgnoreCase("$COOKIE$")) {
         docEle.getAttributes().item(i).setNodeValue(sCookie);
         cookie_flag = 1;
        }
        
        
        
      // With arg = 7, y runs 7 to 16 and the placeholder number is y - 6, so $ARG1$ takes sArgs[7]
      // and $ARG10$ takes sArgs[16]; sArgs[17] is never substituted.
      for (int y = arg; y<=16; y++) {
        // The pattern needs a '$' right after the number, so $ARG1$ does not match inside $ARG10$;
        // quoteReplacement keeps '$' and '\' in argument values literal.
        docEle.getAttributes().item(i).setNodeValue(docEle.getAttributes().item(i).getNodeValue().replaceAll("\\$ARG"+Integer.toString(y-(arg-1))+"\\$",Matcher.quoteReplacement(sArgs[y])));
       }
      
      }
      
     // cookie_flag is never cleared during the walk, so once the root has passed this check every
     // deeper element passes it too.
     if (cookie_flag == 0) {
       System.out.println("Error: cookie label \"$COOKIE$\" missing in XML wrapper.");
       System.exit(1);   
      }
 
    // Recurse down the subtree
    NodeList children = docEle.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node currentChild = children.item(i);
      if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
        writeDocumentToOutput(currentChild, indent + 2);
      }
    }
    print(getIndentSpaces(indent) + "End of NodeName: " + docEle.getNodeName() + ", NodeValue: " + getElementValue(docEle));


    // Runs after the children have been visited, so each pair element is written with its
    // substituted attributes.
    if (cachemode.equalsIgnoreCase("transaction") && docEle.getNodeName().equalsIgnoreCase("pair")) {
            
            //here we convert docEle to string and store to disk
              
            try {
                
               
            // Serializes the pair element without an XML declaration and indented, so successive
            // pairs read as separate fragments in one file.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            //initialize StreamResult with a StringWriter
            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(docEle);
            transformer.transform(source, result);
            String xmlString = result.getWriter().toString();
            
            // Appends to <cachefile>/<flags>.xml, so several pair elements, or repeated runs with
            // the same flags, accumulate in one file.
            saveXMLDocument(cachefile + "/" + sFlags + ".xml", xmlString, true);
            
            PairKeyFound = true;
            
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }
    
  }
    
    
    
    
/**
 * Picks the segments of a Header or Line string in selection order. Each cell is "{=-N-=}" +
 * separator + value; for each selected slot the text after its tag up to the next tag is appended.
 * The first slot's leading separator is dropped, so columns [2,1] turn
 * "{=-1-=},\"a\"{=-2-=},\"b\"" into "\"b\",\"a\"".
 */
public static String fixFormat(String LocalLine) {
   String arg = "";
   String result = ""; 
   String data = "";
   int startpoint = 0;
   int loop = 0;
   print("Line: "+LocalLine);
   // Runs up to columns2print inclusive; the slot at that index is normally -1 and is skipped.
   for (loop = 0; loop <= columns2print; loop++) {
      if (columns[loop] > -1) {
         arg = "{=-"+Integer.toString(columns[loop])+"-=}";
         print("tag: "+arg);
         startpoint = LocalLine.indexOf(arg);
         startpoint += arg.length();
         print("Begining: "+startpoint);
         data = LocalLine.substring(startpoint, LocalLine.length());
         print("Result1:"+data);

         // Cuts the value at the next tag so only this cell's text is taken.
         if (data.indexOf("{=-") > -1) { data = data.substring(0,data.indexOf("{=-")); }
         result += data;
         print("Result2:"+data+" Total: "+result);
         
         if (loop == 0) { result = result.substring(1, result.length()); }
         print("Result2+:"+data+" Total: "+result);
         // column_count is indexed by selection slot, not column number, and trim also removes the
         // space separator used in tables, so only the value's own length is stored.
         if (max_column_count_flag == 1 && column_count[loop] < data.trim().length()) {
           String temp = data.trim(); 
           column_count[loop] = temp.length();
           print("Column: "+columns[loop]+" Loop: "+loop+" Length: "+column_count[loop]+" ColumnInfo: >"+temp+"<");
         }
         }
      }
    print("Final:"+result);
    
    // In the counting pass nothing is returned, so callers that print the result print nothing.
    if (max_column_count_flag == 1) result = "";
    return result;
    } 
    
/**
 * Prints the reordered header and an underline of column_count[i] dashes plus one space per
 * selected slot, matching the widths measured in the counting pass; during that pass it prints
 * nothing.
 */
public static void printheaderDynamic(String LocalHeader) {
   String header = fixFormat(LocalHeader);
   String space = "-";
   String spaceline = "";
   int i = 0;
   int x = 0;
   if (max_column_count_flag == 0) System.out.println(header); 
   for (i = 0; i <= columns2print; i++) {
      if (columns[i] > -1) {
         print("Loop:"+i+" Count: "+column_count[i]); 
         for (x = 0; x < column_count[i]; x++) {        
            spaceline = spaceline+space;
            }
         spaceline = spaceline+" ";
      }
      }
      
   if (max_column_count_flag == 0) System.out.println(spaceline);
   }

/**
 * Prints the header and an underline of the same length with a space at every (width + 1)th
 * position: width 5 gives "----- -----" under two 5-character columns.
 */
public static void printheaderStatic(String LocalHeader) {
   String space = "-";
   String spaceline = "";
   System.out.println(LocalHeader);
   for (int i = 0; i < LocalHeader.length(); i++) {
    if (((i+1)%(width+1)) == 0) {spaceline = spaceline +" "; }
    else { spaceline = spaceline + space; }
   }
   
   System.out.println(spaceline);
  }

    
  /**
   * Renders the reply for every format that is not XPath or raw XML. For csv and table, each
   * element at indent 4 (two levels under the root) starts a row: the previous row is flushed,
   * then the attributes of that element and of its descendants become cells. Other walk formats
   * print name=value lines once resultflag reaches 2; xml and the XPath formats are handled after
   * the walk.
   */
  public static void writeDocumentResult2stdout(Node docEle, int indent, String path, Document doc2) {
       String tempLine = "";
       String tempPath = path;
       print("Indent is now: "+indent);
       print("Format is: "+Format);
       print("Colums2Print:"+columns2print);
       print("Width is: "+width);
       print("PrintHeader is: "+PrintHeader);
       print("Header: "+Header+" Length: "+Header.length());
       
       tempLine = "ERROR Format not Set:";
       // Row boundary: the pending header is printed once and the pending line is flushed before
       // this row's cells are collected.
       if ((Format == 64 || Format == 256) && indent == 4 ) {
         // The header is printed when the second row starts, from the names gathered for the first
         // row, and PrintHeader 2 keeps it from printing again.
         if (PrintHeader == 1) {
         if (Header.length() > 0) {
            if (columns2print > -1) {
                 // With a selection, the fit-to-content table header is underlined from measured
                 // widths and the fixed-width table header from its own length.
                 if (!No_Header && Format == 256 && max_column_count_flag == 0) {
                     if (width == -2) printheaderDynamic(Header);
                     else printheaderStatic(fixFormat(Header)); 
                     }
                 if (!No_Header && Format == 64) System.out.println(fixFormat(Header));
               }
             else { 
                         if (!No_Header && Format == 256) {
                            if (width == -2) printheaderDynamic(Header);
                          else printheaderStatic(Header); 
                          }
                 if (!No_Header && Format == 64) System.out.println(Header); 
                 }
           }
         PrintHeader = 2;  
         }
         
      
      // The first row only sets the state to 1, since there is nothing yet to flush.
      if (PrintHeader == 0) { PrintHeader = 1; } 
      
      print("!!!!!!!!!!!!!!!!!!!!!!!!1");
      
      if (Line.length() > 0) {
      print("Colums2PrintL:"+columns2print);
      
      if (columns2print > -1) {
         // A row whose selected cells are all blank is not printed; in the counting pass fixFormat
         // is called only to measure widths.
         if (max_column_count_flag == 0) { if (fixFormat(Line).trim().length() > 0) { 
          System.out.println(fixFormat(Line)); } }
         else { fixFormat(Line); }
        }
      else { 
         System.out.println(Line); 
         }
      }
        // Cleared for the next row; columncounter restarts at 1 so cell positions are counted from
        // the row's first attribute.
        Header = "";
        Line = "";
        columncounter = 1;
        }
        
            
        print("Format is:"+Format+ " Resultflag is:"+resultflag);
        // Formats 2, 4, 16, 32 and 128 skip this walk entirely.
        if (Format == 0 || Format == 1 || Format == 8 || Format == 64 || Format == 256) {
        // Must run before the name=value check below, since it can move resultflag to 2 on this
        // very element.
        checkPath(docEle.getNodeName());
        if (Format == 0) tempLine = getIndentSpaces(indent)+docEle.getNodeName(); 
        // tempPath is passed on to the children, so each recursion level adds one path step.
        if (Format == 1 || Format == 8) { tempPath = getPath(indent, tempPath, docEle.getNodeName()); tempLine = tempPath; }
        if (Format == 64 || Format == 256) { tempLine = docEle.getNodeName(); }
        if (resultflag == 2 && (Format == 0 || Format == 1 || Format == 2 || Format == 4 || Format == 8 || Format == 16 || Format == 32)) System.out.println(tempLine+"="+getElementValue(docEle));
        
          
        print(getIndentSpaces(indent) + "NodeName: " + docEle.getNodeName() + ", NodeValue: " + getElementValue(docEle));
        
    for (int i = 0; i < docEle.getAttributes().getLength(); i++) {
      if (Format == 0) tempLine = getIndentSpaces(indent+2)+docEle.getAttributes().item(i).getNodeName();
      if (Format == 1) tempLine = tempPath+"/"+docEle.getAttributes().item(i).getNodeName();
      // Only elements at indent 4 or deeper give cells, so the root and the wrapper element add no
      // columns.
      if ((Format == 64) && (indent >= 4)) { 
           tempLine = docEle.getAttributes().item(i).getNodeName(); 
           if (columns2print > -1) {
               for (int q = 0; q <= columns2print; q++) {  
                   // A slot matches by attribute name, or by position when no name was given; on a
                   // match its columns entry is rewritten to the current position, which fixFormat
                   // and the value branch then use.
                   if (tempLine.equals(scolumns[q]) || (scolumns[q].equals("") && columns[q] == columncounter)) {
                     columns[q] = columncounter; 
                     Header = Header + "{=-"+Integer.toString(columncounter)+"-=}";
                     Header = Header + ","; /* CSV */
                     Header = Header + "\""+space(tempLine,width);
                     Header = Header + "\""; /* CSV */
                     }
                  }
              }
           else {
                // Without a selection, cells are separated by a comma from the second attribute
                // on, and width -1 keeps values unpadded.
                if (width == -1) {
                   if (columncounter > 1 && Header.length() > 0) Header = Header + ","; /* CSV */
                    Header = Header + "\"" + tempLine + "\"";
                    } 
                    else {
                    if (columncounter > 1 && Header.length() > 0) Header = Header + ","; /* CSV */
                    Header = Header + "\""+space(tempLine,width);
                    Header = Header + "\""; /* CSV */
                } 
              }
          }
          
       if ((Format == 256) && (indent >= 4)) {
             tempLine = docEle.getAttributes().item(i).getNodeName();
             if (columns2print > -1) {
                  for (int q = 0; q <= columns2print; q++) {  
                    if (tempLine.equals(scolumns[q]) || (scolumns[q].equals("") && columns[q] == columncounter)) {
                        columns[q] = columncounter;              
                        Header = Header + "{=-"+Integer.toString(columncounter)+"-=}";
                        Header = Header + " ";
                        // Fit-to-content width applies only after the counting pass, when
                        // column_count[q] holds a measured width; otherwise the fixed width is
                        // used.
                        if (max_column_count_flag == 0 && width == -2 && column_count[q] > -1) {
                                Header = Header + space(tempLine, column_count[q] );
                                print("Fixing to Width"+column_count[q]+" Header is now: >"+Header+"<");
                              }
                        else { Header = Header + space(tempLine,width); }
                        }
                    }
                }
              else {  
                     if (columncounter > 1 && Header.length() > 0) Header = Header + " "; 
                     Header = Header+space(tempLine, width);
                   }
          }
          
          
          if (resultflag==2 && (Format == 0 || Format == 1 || Format == 2 || Format == 4 || Format == 8 || Format == 16 || Format == 32)) System.out.println(tempLine+"="+docEle.getAttributes().item(i).getNodeValue());
          // Values are matched through columns[q], which the header branch just above rewrote for
          // this same attribute, so the header branch must run first.
          if (resultflag==2 && (Format == 64) && (indent >= 4)) { 
              if (columns2print > -1) {
                  for (int q = 0; q <= columns2print; q++) {  
                      tempLine = docEle.getAttributes().item(i).getNodeValue();
                      if (columns[q] == columncounter) {
                           Line = Line + "{=-"+Integer.toString(columncounter)+"-=}";
                           Line = Line + ","; /* CSV */
                           Line = Line + "\""+space(tempLine,width);
                           Line = Line + "\""; /* CSV */
                           
                        }
                     }
                  }
              else {   
                        if (width == -1) {
                         if (columncounter > 1 && Line.length() > 0) Line = Line + ","; /* CSV */
                        Line = Line + "\""+docEle.getAttributes().item(i).getNodeValue()+"\""; /* CSV */
                      }
                      else {
                        if (columncounter > 1 && Line.length() > 0) Line = Line + ","; /* CSV */
                        Line = Line + "\""+space(docEle.getAttributes().item(i).getNodeValue(),width);
                        Line = Line + "\""; /* CSV */
                      }
                    }
               // Counted per attribute at indent 4 or deeper in CSV mode, so positions follow
               // attribute order across the row element and its descendants.
               columncounter++;     
           }
           
           if (resultflag==2 && (Format == 256) && indent >= 4) { 
              if (columns2print > -1) {      
                  for (int q = 0; q <= columns2print; q++) {  
                      tempLine = docEle.getAttributes().item(i).getNodeValue();
                      if (columns[q] == columncounter) {
                               Line = Line + "{=-"+Integer.toString(columncounter)+"-=}";
                               Line = Line + " ";
                               // Uses the same slot widths as the header so the values line up
                               // under the underline.
                               if (max_column_count_flag == 0 && width == -2 && column_count[q] > -1) {
                                 Line = Line+space(tempLine, column_count[q] );
                                 }
                               else { Line = Line+space(tempLine, width); }
                            }
                     }
               } 
               else { 
                    if (columncounter > 1 && Line.length() > 0) Line = Line + " ";
                    Line = Line + space(docEle.getAttributes().item(i).getNodeValue(),width);
                  }
               columncounter++;     
           }
           
           print(getIndentSpaces(indent+2)+"AttributeName2: " + docEle.getAttributes().item(i).getNodeName()  + ", attributeValue: " + docEle.getAttributes().item(i).getNodeValue());
    }
    
    // Recurse down the subtree
    NodeList children = docEle.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node currentChild = children.item(i);
      if (currentChild.getNodeType() == Node.ELEMENT_NODE) {
        writeDocumentResult2stdout(currentChild, indent + 2, tempPath, doc2);
      }
    }
    


       }  
       // Raw mode prints the reply characters as received; in incache mode inCounter is still 0,
       // so only the cache file lines, each prefixed with "data: ", appear.
       if (Format == 2) {
            if (cacheFlag == 1) {
            BufferedReader reader = null;
            String data = null;
            try {
                reader = new BufferedReader(new FileReader(cachefile));
            } catch (FileNotFoundException ex) {
                System.err.println("could not open file " + cachefile);
            }

            try {
                while ((data = reader.readLine()) != null) {
                System.out.println("data: "+data);
                }
                reader.close();
            } catch (IOException ex) {
                System.err.println("error reading file " + cachefile);
            }
            } 
            
            for (int y = 0; y < inCounter; y++) {
                System.out.print(inByteArray[y]);
            }
            System.out.println("");
       }
       
       // Evaluates xpathsearch against the reply document: xpath prints name=value, fxpath prints
       // the full element path from lookupParent then "=value", and axpath prints only the value.
       if (Format == 4 || Format == 16 || Format == 32) {
         
         
         print("xpathsearch is:"+xpathsearch);
            XPathFactory xpfactory = XPathFactory.newInstance();
            XPath xpath = xpfactory.newXPath();
            try {
               // An invalid expression prints a message and produces no other output.
               NodeList nodelist = (NodeList)xpath.compile(xpathsearch).evaluate(doc2, XPathConstants.NODESET);
               print("Number of nodes found: "+nodelist.getLength());
            for (int k=0; k < nodelist.getLength(); k++) {
               // For an attribute node the DOM parent is null, so lookupParent prints only "/"
               // plus the attribute name.
               if (Format == 16) {
                  print("Type is: "+nodeType(nodelist.item(k).getNodeType()));
                  lookupParent(nodelist.item(k),"");
                  System.out.print("=");
                  System.out.println(getElementValue(nodelist.item(k)));
               }
               
            if ((Format == 4)) {
       
               print(nodeType(nodelist.item(k).getNodeType())+"=");
               System.out.print(nodelist.item(k).getNodeName()+"=");
               System.out.println(getElementValue(nodelist.item(k)));
              }   
            if (Format == 32) {
            System.out.println(getElementValue(nodelist.item(k)));
              }
            }
            } catch (XPathExpressionException e) {
              System.out.println("Wrong XML file structure: " + e.getMessage());
            } 
          }        
    
}
  
/**
 * Builds an XPath-like string for nd by pushing its ancestors onto a stack, stopping below the
 * document node, then popping them from the root down. After the first step, each element is
 * qualified by its id attribute, otherwise its name attribute, otherwise its position among
 * same-named siblings. Returns null for a null node.
 */
public static String getXPath(Node nd) {
	if (null == nd) {
		return null;
	}

	Node parentNode = null;
	Stack hierarchy = new Stack();
	StringBuffer buffer = new StringBuffer();

	hierarchy.push(nd);
	parentNode = nd.getParentNode();
	/*
	 * go up in the hierarchy and build a Stack
	 */
	while (null != parentNode && parentNode.getNodeType() != Node.DOCUMENT_NODE) {
		hierarchy.push(parentNode);
		parentNode = parentNode.getParentNode();
	}

	Object obj = null;
	/*
	 * Build the XPath string based on the Stack
	 */
	while (!hierarchy.isEmpty() && null != (obj = hierarchy.pop())) {
		Node node = (Node) obj;
		boolean handled = false;
		if (node.getNodeType() == Node.ELEMENT_NODE) {

			Element e = (Element) node;
			// e is an element.
			if (buffer.length() == 0) {
				// The first step is the bare top element name, with no qualifier.
				buffer.append(node.getLocalName());
			} else {
				buffer.append("/");
				buffer.append(node.getLocalName());
				// id wins over name when both are present.
				if (node.hasAttributes()) {
					// check the id attribute
					if (e.hasAttribute("id")) {
						buffer.append("[@id='" + e.getAttribute("id") + "']");
						handled = true;
					} else if (e.hasAttribute("name")) {
						buffer.append("[@name='" + e.getAttribute("name")
								+ "']");
						handled = true;
					}

				}

				if (!handled) {
					int index = 1;// index must be 1 not 0
					// Counts earlier siblings of the same node type with the same local name,
					// ignoring case, so the third <x> under one parent gets [3].
					for (Node tempNode = node.getPreviousSibling(); null != tempNode; tempNode = tempNode
							.getPreviousSibling()) {
						if (tempNode.getNodeType() == node.getNodeType()) {
							if (tempNode.getLocalName().equalsIgnoreCase(
									node.getLocalName())) {
								index++;
							}
						}
					}
					buffer.append("[" + index + "]");
				}
			}
		}

	}

	return buffer.toString();
}
    
  /**
   * Prepends parent names one recursion level at a time until the parent is the document node,
   * then prints "/" + path without a newline. For element c under b under root a: "c" -> "b/c" ->
   * "a/b/c" -> prints "/a/b/c". Any exception goes only to the debug output.
   */
  public static void lookupParent (Node currentNode, String xpath) { 
    try {
    if (currentNode !=  null) {    
    // The starting node's own name seeds the path; deeper calls arrive with a non-empty path and
    // keep it.
    if (xpath.equalsIgnoreCase("")) { xpath = currentNode.getNodeName(); }              
        if (nodeType(currentNode.getNodeType()).equalsIgnoreCase("attr")) {
                 }
         if (nodeType(currentNode.getNodeType()).equalsIgnoreCase("Document")) {
                 }
         if (nodeType(currentNode.getNodeType()).equalsIgnoreCase("DocumentFragment")) {
                 } 
         if (nodeType(currentNode.getNodeType()).equalsIgnoreCase("Entity")) {
                 }
         if (nodeType(currentNode.getNodeType()).equalsIgnoreCase("Notation")) {
                }
        if ((currentNode.getParentNode() !=  null) && (!currentNode.getParentNode().getNodeName().equalsIgnoreCase("#document"))) {
                // The value printed after "=" by the caller completes the fxpath line this
                // recursion starts.
                xpath = currentNode.getParentNode().getNodeName() + "/" +xpath;
                lookupParent(currentNode.getParentNode(), xpath);
               }
             else { System.out.print("/"+xpath);  }
	}
       }
      catch (Exception e) { print("Error: "+e.getMessage()); }
   }

 /**
  * Pads with spaces or cuts to exactly length characters, and length -2 returns the text
  * unchanged: space("abc", 5) gives "abc  ", space("abcdef", 4) gives "abcd". length must be -2 or
  * zero or more.
  */
 public static String space(String inputStr, int length) {
    String tmp = inputStr;
    if (length == -2) { length = inputStr.length(); }
    if (inputStr.length() > length) { tmp = inputStr.substring(0,length); }
    if (inputStr.length() < length) { 
        for (int i = inputStr.length();i < length; i++) {
           inputStr = inputStr + " ";
         }
     tmp = inputStr;
    }
    return tmp;
    }    
 
  /**
   * Writes a string to a file, appending when append is true and overwriting otherwise; errors
   * reach only the debug output, and the result is always true.
   */
  public static boolean saveXMLDocument(String fileLocation, String Line, boolean append) {
        print("Saving result to file... " + fileLocation);
        
        try {
            FileWriter fstream = new FileWriter(fileLocation, append);
            
            BufferedWriter out = new BufferedWriter(fstream);

            out.write(Line);
            
            out.close();
            
        } catch(Exception e) {
                  print("Error: " + e.getMessage());
        }
        print("result file saved.");
        return true;
    }  
    
    /**
     * Serializes doc to the file with a default transformer, overwriting it; returns false only
     * when the file cannot be opened or no transformer can be made, and a failed transform is
     * printed but still returns true.
     */
    public static boolean saveXMLDocument(String fileLocation, Document doc) {        
         print( "Saving XML file... " + fileLocation );

         File docFile = new File( fileLocation  );
         FileOutputStream os;
         try {
            os = new FileOutputStream( docFile );
        }
        catch ( FileNotFoundException e ) {
            System.out.println( "Error occured: " + e.getMessage() );
            return false;
        }
        TransformerFactory factory = TransformerFactory.newInstance();    
        
        Transformer transformer;
        try {
            transformer = factory.newTransformer();
        }
        catch ( TransformerConfigurationException e ) {
            System.out.println( "Transformer configuration error: "
                + e.getMessage() );
            return false;
        }
        DOMSource source = new DOMSource( doc );
        StreamResult result = new StreamResult( os );
        try {
            transformer.transform( source, result );
            os.close();
         }
         catch ( TransformerException | IOException e ) {
            System.out.println( "Error transform: " + e.getMessage() );
        }
         print( "XML file saved." );
         return true;
     }

    /**
     * Serializes the whole document for the request body and returns null when the transform
     * fails.
     */
    public static String convertXMLDocToString(Document doc) {   
       try {
       StringWriter sw = new StringWriter();
       TransformerFactory tf = TransformerFactory.newInstance();
       Transformer transformer = tf.newTransformer();
       transformer.transform(new DOMSource(doc), new StreamResult(sw));
        return sw.toString();
        } 
       catch (Exception e) { 
          print("Error: "+e.getMessage());
       }
       return null;
    }

    /**
     * Parses a file into a DOM; returns null on a parser configuration or XML structure error, and
     * after a read error returns the still-null document.
     */
    public static Document parseFile( String fileLocation ) 
    {
        print( "Parsing XML file... " + fileLocation );
        DocumentBuilder parser = null;
        DocumentBuilderFactory builderFactory = null;
        Document doc = null;

        builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setIgnoringElementContentWhitespace( true );
        try {
            parser = builderFactory.newDocumentBuilder();
        } 
        catch ( ParserConfigurationException e ) {
            System.out.println( "Wrong parser configuration: " + e.getMessage() );
            return null;
        }

        File sourceFile = new File( fileLocation );
        try {
            doc = parser.parse( sourceFile );
        }
        catch ( SAXException e ) {
            System.out.println( "Wrong XML file structure: " + e.getMessage() );
            return null;
        }
        catch ( IOException e ) {
            System.out.println( "Could not read source file: " + e.getMessage() );
        }

        print( "XML file parsed" );

        return doc;
    }

    /**
     * Diagnostic output, printed only when debug is 1.
     */
    public static void print( String s) {
        if (debug == 1) System.out.println(s);
    }
    public static void print( int s) {
        if (debug == 1) System.out.println(s);
    }
 

    
    /**
     * Posts the serialized template as the request body with a form content type, then reads the
     * reply one character at a time into the shared buffer. Connection or I/O errors are printed
     * to stderr and processing goes on. The count is published through goucs.inCounter, and the
     * shared array itself is returned.
     */
    public static char[] SendXMLDoc(Document doc) {
    print("Entering SendXMLDoc");
        // Shadows the static counter; the static one is set only once reading finishes.
        int inCounter = 0;
        URL url = null;
        URLConnection con = null;
        OutputStreamWriter wr = null;
        BufferedReader rd = null;

        String xmldata = convertXMLDocToString(doc);
        print ("Sending...\n"+xmldata);
        try {
            url = new URL(ucsURL);
        } catch (MalformedURLException ex) {
            System.err.println("error in creating url");
        }
        try {
            con = url.openConnection();
        } catch (IOException ex) {
            System.err.println("error in opening connection");
        }
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        
        //Create OutputStreamWriter to send Post.
        
        try {
            wr = new OutputStreamWriter(con.getOutputStream());
        } catch (IOException ex) {
            System.err.println("error in creating outputstream writer");
        }
        
        try {
            wr.write(xmldata); 
            wr.flush();
            wr.close();
        } catch (IOException ex) {
            System.err.println("error in writing to outputstream");
        }
        
        //Read server response message
        
        try {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } catch (IOException ex) {
            System.err.println("error in creating reader");
        }
        
        int size = 0;
        char arr[] = new char[1024];
        
        try {
            while ( (size = rd.read(arr, 0, 1)) > -1) {
                // Because the count returns to 0 whenever the only stored character is a space,
                // every leading space is dropped, not just one; the reply must fit in 200 * 1024 *
                // 1024 characters.
                inByteArray[inCounter++] = arr[0];
                // skip a leading space in the response
                if (inCounter == 1 && inByteArray[0] == ' ') { inCounter = 0; } 
            }
            rd.close();
        } catch (IOException ex) {
            System.err.println("error in reading response");
        }
        goucs.inCounter = inCounter;
        return inByteArray;
  } 
    
  /**
   * Subscribes to events with the session cookie and a filter that accepts everything, then reads
   * the stream until an event names the wait DN in quotes and has
   * waitattribute="waitattributevalue". It exits with status 1 once the elapsed time reaches the
   * smallest of waittime minutes, waitdefaulttime minutes and 3600 seconds. Returns the matching
   * event text and resets inCounter to 0.
   */
  public static String SendXMLEvent(String cookie) {
    // Start time in whole seconds; the elapsed time is checked against it after each character
    // read.
    Long ta = (new Date().getTime()/1000);
    Long tb = Long.valueOf(0);
    print("Entering SendXMLDocEvent");
        URL url = null;
        URLConnection con = null;
        OutputStreamWriter wr = null;
        BufferedReader rd = null;

        String xmldata = "";
        xmldata = "<eventSubscribe cookie=\""+cookie+"\"><inFilter><true/></inFilter></eventSubscribe>"; 
        
        try {
            url = new URL(ucsURL);
        } catch (MalformedURLException ex) {
            System.err.println("error in creating url");
        }
        try {
            con = url.openConnection();
        } catch (IOException ex) {
            System.err.println("error in opening connection");
        }
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setUseCaches(false);
        
        //Create OutputStreamWriter to send Post.
        
        try {
            wr = new OutputStreamWriter(con.getOutputStream());
        } catch (IOException ex) {
            System.err.println("error in creating outputstream writer");
        }
        
        try {
            wr.write(xmldata);
            print(xmldata); 
            wr.flush();
            wr.close();
        } catch (IOException ex) {
            System.err.println("error in writing to outputstream");
        }
        
        //Read server response message
        
        try {
            rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
        } catch (IOException ex) {
            System.err.println("error in creating reader");
        }
        
        int size = 0;
        char arr[] = new char[1024];
        String temp = "";
        String result = "";
        int Start = 0;
        int XML = 0;
        
        try {
            // read event lines until the awaited attribute value shows up on the DN, or time runs out
            while (((size = rd.read(arr, 0, 1)) > -1) && Start == 0) { 
                // Each read returns one character, so temp holds just that character.
                temp = (new String(arr)).substring(0,size);
                if (Start == 0) {
                    // An event is collected from its first '<' to the next newline, then cut after
                    // its last '>' to drop trailing characters.
                    if (XML == 0 && temp.indexOf("<") > -1 ) { XML = 1; }
                    else if (XML == 1 && temp.lastIndexOf("\n") > -1) { XML = 0; 
                    result = result.substring(0,result.lastIndexOf(">")+1); }
                    
                    if (XML == 1) { result = result + temp; }
                    temp = "";
                    if (XML == 0 && result.length() > 0) { print("Line Event: "+result); 
                 
                    // A finished event that does not match is discarded, so result never holds
                    // more than one event.
                    if ((result.indexOf("\""+waitdn+"\"") > -1) && (result.indexOf(waitattribute+"=\""+waitattributevalue+"\"") > -1)) Start = 1; else if (XML == 0) result = ""; }
                    
                    }                   
             tb = (new Date().getTime()/1000);
             tb = tb-ta; 
                // The limits are whole minutes: waittime "5" gives 300 seconds; the timeout is
                // tested only when a character arrives, so a silent stream blocks without timing
                // out.
                if ((tb >= Integer.parseInt(waittime)*60) || ((tb >= Integer.parseInt(waitdefaulttime)*60) || tb >= 3600)) { 
                System.out.println("Error, Command timeout value reached.");
                System.out.println("Exceution duration: "+tb+" Seconds.");
                System.out.println("Wait DN: "+waitdn);
                System.out.println("Wait Attribute: "+waitattribute);
                System.out.println("Wait Attribute Value: "+waitattributevalue);
                 if (!resultfile.equalsIgnoreCase("NA")) {
                  saveXMLDocument(resultfile+Stamp+"received.log", "Error, Command timeout value reached, Exceution duration: "+tb+" Seconds on DN: "+waitdn+"Wait Attribute: "+waitattribute+" Wait Attribute Value: "+waitattributevalue, false);
                
              }                  
             System.exit(1);
           }
         }
            rd.close();
        } catch (IOException ex) {
            System.err.println("error in reading response");
        }
        print("Result: "+result);
        goucs.inCounter = 0;
        return result;
  }  



  /**
   * Posts a logout request carrying the cookie. When the reply has no errorDescr, it returns the
   * outCookie value found after the first four characters; otherwise it prints the error, writes
   * the reply to the received log and exits with status 1.
   */
  public static String logoutRequest(String cookie, String url) {
    URL url2 = null;
    URLConnection con = null;
    OutputStreamWriter wr = null;
    BufferedReader rd = null;

    String Message = "<aaaLogout inCookie=\'"+cookie+"\' />";

                      try {
                            url2 = new URL(url);
                        } catch (MalformedURLException ex) {
                            System.err.println("error in creating url");
                        }
                        try {
                            con = url2.openConnection();
                        } catch (IOException ex) {
                            System.err.println("error in opening connection");
                        }
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        con.setUseCaches(false);

                        //Create OutputStreamWriter to send Post.

                        try {
                            wr = new OutputStreamWriter(con.getOutputStream());
                        } catch (IOException ex) {
                            System.err.println("error in creating outputstream writer");
                        }

                        try {
                            wr.write(Message); 
                            wr.flush();
                            wr.close();
                        } catch (IOException ex) {
                            System.err.println("error in writing to outputstream");
                        }

                        //Read server response message

                        try {
                            rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        } catch (IOException ex) {
                            System.err.println("error in creating reader");
                        }

                        String line1 = "";
                        String response = "";
                        
                        try {
                            while ((line1 = rd.readLine()) !=  null) {
                                
                               if (line1 !=  null) {
                                  response = response + line1;
                                    }
                            }
                          rd.close();
                        } catch (IOException ex) {
                            System.err.println("error in reading response");
                        }
       print("Sending to DME: "+Message);    
       print("DME return:"+response);
        String Result = ""; 
     
         if (response.indexOf("errorDescr=") ==  -1) {
                print("Nope");
                // 11 is the length of outCookie=" and 12 below is the length of errorDescr=", so
                // each substring starts at the quoted value.
                String temp = response.substring(4);
		String temp2 = temp.substring(temp.indexOf("outCookie=\"") + 11);
		Result = temp2.substring(0,temp2.indexOf("\""));
            }
         else {  
            String temp2 = response.substring(response.indexOf("errorDescr=\"") + 12);
            Result = temp2.substring(0,temp2.indexOf("\""));
            System.out.println(Result); 
            if (!resultfile.equalsIgnoreCase("NA")) {
               saveXMLDocument(resultfile+Stamp+"received.log", response, false);
              }            
            System.exit(1);
            }
                
              
                return Result;
    }    
    
    
  /**
   * Posts a login request built from the session user and password. An errorDescr reply prints the
   * error and exits with status 1; a reply with no outCookie prints a connection error and exits
   * with status 1; otherwise it returns the outCookie value for use as the session cookie.
   */
  public static String loginRequest(String username, String password, String url) { 
       URL url2 = null;
       URLConnection con = null;
       OutputStreamWriter wr = null;
       BufferedReader rd = null;

    String Message = "<aaaLogin inName="+username+" inPassword="+password+" cookie='' />";

                   
                   
                      try {
                            url2 = new URL(url);
                        } catch (MalformedURLException ex) {
                            System.err.println("error in creating url");
                        }
                        try {
                            con = url2.openConnection();
                        } catch (IOException ex) {
                            System.err.println("error in opening connection");
                        }
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        con.setUseCaches(false);

                        //Create OutputStreamWriter to send Post.

                        try {
                            wr = new OutputStreamWriter(con.getOutputStream());
                        } catch (IOException ex) {
                            System.err.println("error in creating outputstream writer");
                        }

                        try {
                            wr.write(Message); 
                            wr.flush();
                            wr.close();
                        } catch (IOException ex) {
                            System.err.println("error in writing to outputstream");
                        }

                        //Read server response message

                        try {
                            rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                        } catch (IOException ex) {
                            System.err.println("error in creating reader");
                        }

                        String line1 = "";
                        String response = "";
                        
                        try {
                            while ((line1 = rd.readLine()) !=  null) {
                                
                               if (line1 !=  null) {
                                  response = response + line1;
                                    }
                            }
                          rd.close();
                        } catch (IOException ex) {
                            System.err.println("error in reading response");
                        }
       print("Sending to DME: "+Message);    
       print("DME return:"+response);
        String Result = ""; 
         if (response.indexOf("errorDescr=") !=  -1) {  
             String temp2 = response.substring((response.indexOf("errorDescr=\"") + 12));
             Result = temp2.substring(0,temp2.indexOf("\""));
             System.out.println(Result); 
             if (!resultfile.equalsIgnoreCase("NA")) {
               saveXMLDocument(resultfile+Stamp+"received.log", response, false);
              }
             System.exit(1); 
            }
                 String temp = response;
                 // When an outCookie is present, the search starts after the first four characters
                 // of the reply.
                 if (response.indexOf("outCookie=\"") !=  -1) {
                 temp = response.substring(4);
                }
		if (temp.indexOf("outCookie=\"") == -1 && response.indexOf("errorDescr=") == -1)  {
                  Result = "Error: Can't connect to UCS Manager over HTTP, no UCS Manager found."; 
                  System.out.println(Result);  
                  if (!resultfile.equalsIgnoreCase("NA")) {
                    saveXMLDocument(resultfile+Stamp+"received.log", response, false);
                  }
                  System.exit(1); 
                }
                else {
		String temp2 = temp.substring(temp.indexOf("outCookie=\"") + 11);
		Result = temp2.substring(0,temp2.indexOf("\""));
              }
                return Result;    
     }   
  
  
  /**
   * Deletes the cookie file; if that fails it prints a message and ends the process with status 0.
   */
  private static void Del_Cookie(String SessionFileName) {
        File f = new File(SessionFileName);
        if (f.delete()) {
        print(SessionFileName+" file deleted.");
        } else {
            System.out.println("Deletion of "+SessionFileName+" failed.");
            System.exit(0);
          }
     }  
  
  
  /**
   * Overwrites the cookie file with the given text; main always passes the encrypted cookie.
   */
  public static void Put_Cookie(String cookie) {
        // Put the cookie into the cookie file
        print("Entering sPut_Cookie");
        try {
            
            FileWriter fstream = new FileWriter(SessionFileName);
            
            BufferedWriter out = new BufferedWriter(fstream);

            out.write(cookie);
            
            out.close();
            
        } catch(Exception e) {
            print("Error: " + e.getMessage());
        }
  }
  
  /**
   * Returns the last line of the file, or "" when the file does not exist; main then decrypts it.
   */
  public static String sGet_Cookie(String FileName) {
    BufferedReader reader = null;
    String data = null;
    String cookie = "";
    boolean nocookiefile = false;
    try {
        reader = new BufferedReader(new FileReader(FileName));
    } catch (FileNotFoundException ex) {
        nocookiefile = true; 
        print("No active cookie file found: "+FileName);
    }
    try {
       
       if (nocookiefile==false) {
        while ((data = reader.readLine()) != null) {
           if (data != null) { cookie = data; }
        }
        reader.close();
      }
    } catch (IOException ex) {
        System.err.println("error reading file " + FileName );
    }
    return cookie;   
  }
  
  /**
   * Rewrites the whole session file as three lines, IP=, USER= and session[2] as given, so any
   * other lines in it are dropped; main calls it with the DPRAOSWS= form of the password.
   */
  public static void sPut_Session(String FileName) {
        // Put the session data into a file 
        print("Entering sPut_Session");
        try {
            
            FileWriter fstream = new FileWriter(FileName);
            
            BufferedWriter out = new BufferedWriter(fstream);

            out.write("IP=" + session[0] + "\n");
            out.write("USER=" + session[1] + "\n");
            // session[2] already carries its prefix, so it is written without a key.
            out.write(session[2] + "\n");
            out.close();
            
        } catch(Exception e) {
            print("Error: " + e.getMessage());
        }
  }
  
  /**
   * Reads up to 50 lines and takes the host, user and password by key; a DPRAOSWS= line is kept
   * whole so main can detect and decrypt it. It exits with status 1 unless exactly one host line,
   * one user line and one password line of either form were found.
   */
  public static String[] sGet_Session(String FileName) {
   print("Enter sGet_Session");
   BufferedReader reader = null;
   String data = null;
   String[] file_data = new String[51];
   String[] result = new String[51];
   int i = 0;
   int z = 0;
   int pwd_check = 0;
   int user_check = 0;
   int ip_check = 0;
   
    try {
        reader = new BufferedReader(new FileReader(FileName));
    } catch (FileNotFoundException ex) {
        System.err.println("could not open file " + FileName);
    }
    
    try {
        // A missing file leaves reader null, and the error is reported as a read error below.
        while (((data = reader.readLine()) != null) && i < 50) {
          print("Data read: "+data); 
          if (data != null) {  
            file_data[i] = data;
            i++;
          }
        }
        reader.close();
    } catch (IOException ex) {
        System.err.println("error reading file " + FileName);
    }
    
    print("Data read Done");
    
    for (z = 0;z < i;z++) {
    // The value is cut at a fixed offset, so each key must start its line, and the length checks
    // require a non-empty value.
    if (((file_data[z].indexOf("IP=")) !=  -1) && ((file_data[z].length()) > 3))
     { result[0] = file_data[z].substring(3); ip_check++; }
    if (((file_data[z].indexOf("USER=")) !=  -1) && ((file_data[z].length()) > 5))
       { result[1] = file_data[z].substring(5); user_check++; }
    if (((file_data[z].indexOf("PASSWORD=")) !=  -1) && ((file_data[z].length()) > 9))  
       { result[2] = file_data[z].substring(9); pwd_check++;}
    // Counted with PASSWORD= lines, so a file holding both forms fails the exactly-one check.
    if (((file_data[z].indexOf("DPRAOSWS=")) !=  -1) && ((file_data[z].length()) > 9))  
       { result[2] = file_data[z]; pwd_check++;}
    }
    
    print("Data parsing Done");
    
    if ((ip_check != 1 || user_check != 1) || pwd_check != 1)  {
       System.err.println("Session file is incorrectly structured:" + FileName);
       System.exit(1);
       }
    
    return result;
    
  }  
    
    /**
     * Sets up state from the arguments and the CLI_USER_KEY property, handles the force
     * confirmation, loads and if needed encrypts the session file, settles the cookie (stored,
     * fresh login, or logout) and then sends the request through goucscall. Any exception thrown
     * inside is written to the received log and ends the process with status 1.
     */
    public static void main(String[] args) {
    
     try {
       int loginoutflag = 0; 
       // -1 marks widths not yet measured, which the table header and row code test before using a
       // width.
       for (int m = 0; m < column_count.length; m++) { column_count[m] = -1; }
       // Every slot is set, so missing arguments read as "" rather than null.
       for (int j=0;j<=maxArgs;j++) { if (args.length > j) sArgs[j] = args[j]; else sArgs[j] = ""; print("Got: "+j+" :"+sArgs[j]); }
       
       /* Force enable/disable */
       for (int j=maxArgs;j>=1;j--) { 
       // Scans from the last argument backwards; a force:enable preceded by y or yes is removed
       // together with that answer, and j = 0 ends the scan, so only the rightmost force:enable is
       // handled.
       if (sArgs[j].equalsIgnoreCase("force:enable")) { if (sArgs[j-1].equalsIgnoreCase("y") || sArgs[j-1].equalsIgnoreCase("yes")) { sArgs[j] = ""; sArgs[j-1] = ""; j=0; } }
       
       // Otherwise the user is asked until y, n, yes or no is typed; n or no aborts with status 1.
       if (sArgs[j].equalsIgnoreCase("force:enable")) { 
       if (!(sArgs[j-1].equalsIgnoreCase("y")) || sArgs[j-1].equalsIgnoreCase("yes")) {
         String answer = "";
         StreamTokenizer st = new StreamTokenizer(System.in);
         while (!answer.equalsIgnoreCase("y") && !answer.equalsIgnoreCase("n") && !answer.equalsIgnoreCase("yes")  && !answer.equalsIgnoreCase("no")) {
          try {
          System.out.print("Are you sure[y/n]");
          st.nextToken();
          answer = st.sval;
          } catch (Exception e) {
          print("Error: "+e.getMessage());
          }
        }
        if (answer.equalsIgnoreCase("n") || answer.equalsIgnoreCase("no")) { System.out.print("Aborted.");           
        if (!resultfile.equalsIgnoreCase("NA")) {
         saveXMLDocument(resultfile+Stamp+"received.log", "Aborted.", false);
                   
          }                           
          System.exit(1); 
         }
        // After a yes typed at the prompt only force:enable is cleared and its preceding argument
        // stays in place.
        sArgs[j] = ""; j=0;  
        }
      }
    }
       /* Force enable/disable */
       
       sessionfile = sArgs[0];
       // Fixed positions; substitution values start at index 7, as arg records.
       targetFileName = sArgs[1];
       cachefile = sArgs[2];
       cachemode = sArgs[3];
       resultfile = sArgs[4];
       xmlFileName = sArgs[5];
       sFlags = sArgs[6];
       arg = 7;
       
        // The key is forced to exactly 8 characters: "abc" becomes "abcPADDI", longer keys are cut
        // to their first 8, and an unset key or one containing "null" keeps the built-in salt.
        String key = System.getProperty("CLI_USER_KEY", "not_set");
        print("Got User Key: "+key);
        
        if (key.length() < 8 && key.length() > 0) {
           key = key+"PADDING8";
           key = key.substring(0,8);
           print("Key is now set to:"+key);
          }
        
        if (key.length() > 8) { key = key.substring(0,8);
           print("Key is now set to:"+key); }
           
        if (key.toLowerCase().contains("not_set") || key.toLowerCase().contains("null") || key.length() == 0) {
           print("Using default SALT"); }
        else { 
          SALT = key.getBytes(); 
          print("Using SALT:"+key); }
        
        String spart = "";
        
        // A wait mode has the form wait:DN:MIN:ATTR:VALUE:DEFAULTMIN. For
        // "wait:'x':5:state:ok:10", waitdn is "x" after trimmer, waittime "5", waitattribute
        // "state", waitattributevalue "ok" and waitdefaulttime "10". No field may contain a colon.
        if (cachemode.length() > ("wait").length()) spart = cachemode.substring(0,("wait").length());
        if (spart.equalsIgnoreCase("wait")) { 
           eventflag = 1; 
           // After parsing, cachemode keeps only its last two fields ("ok:10" above), which match
           // no cache mode, so the request is sent normally.
           cachemode = cachemode.substring(cachemode.indexOf(":")+1); 
           waitdn = cachemode.substring(0,cachemode.indexOf(":"));
           cachemode = cachemode.substring(cachemode.indexOf(":")+1);
           waittime = cachemode.substring(0,cachemode.indexOf(":"));
           cachemode = cachemode.substring(cachemode.indexOf(":")+1);
           waitattribute = cachemode.substring(0,cachemode.indexOf(":"));
           cachemode = cachemode.substring(cachemode.indexOf(":")+1);
           waitattributevalue = cachemode.substring(0,cachemode.indexOf(":"));
           waitdefaulttime = cachemode.substring(cachemode.indexOf(":")+1);
           waitdn = trimmer(waitdn);
           waittime = trimmer(waittime);
           waitattribute = trimmer(waitattribute);         
           waitattributevalue = trimmer(waitattributevalue);
           waitdefaulttime = trimmer(waitdefaulttime);
          
          }
         
       // Any flag containing "version" prints the version and exits before any session or network
       // work.
       if (sFlags.toLowerCase().contains("version") ) {
          System.out.println(version+"\n");
          System.exit(0);
        }
       
       if (sFlags.toLowerCase().contains("login") ) {
           loginoutflag = 1;
        }
       if (sFlags.toLowerCase().contains("logout") ) {
          loginoutflag = 2;
        }
       
       print("Sessionfile: "+sessionfile);
       // sArgs[8] names the export file, and the later arguments move down one place, so $ARG2$
       // onward take the values that followed it.
       if (cachemode.equalsIgnoreCase("exportdn")) {

           exportdnfile = sArgs[8];
           print("Got exportdn file:"+exportdnfile); 
           for (int m = 8; m < maxArgs; m++) {
            sArgs[m] = sArgs[m+1]; 
           } 
        }        
       
       // Transaction mode and the session file name "cache" skip the session file, the cookie file
       // and any login.
       if (!cachemode.equalsIgnoreCase("transaction") && !sessionfile.equalsIgnoreCase("cache")) {
       
       // "host.cfg" gives "host.aut"; the session file name needs at least four characters.
       SessionFileName = sessionfile.substring(0,sessionfile.length()-4)+".aut";
    
       session = sGet_Session(sessionfile); /* Load session info from sessionfile */
       print("Sessionfilename: "+SessionFileName);
       print("Loginoutflag is: "+loginoutflag);
       
       print("Now I will try to read cfg file, Length is: ");
       print("Session 0 : "+session[0]);
       print("Session 1 : "+session[1]);
       print("Session 2 : "+session[2]);
       print("Password Lenght is: "+session[2].length());
       print("Index is of enqrypted word (DRAPOSWS) is : "+session[2].indexOf("DPRAOSWS="));
       // A password already stored with the prefix is decrypted for use; one that cannot be
       // decrypted, for example under a different CLI_USER_KEY, ends the run with status 1.
       if (session[2].length()>9 && session[2].indexOf("DPRAOSWS=") !=  -1) { 
              print("Password is encrypted: "+session[2]); 
              session[2] = decrypt(session[2].substring(9));

              if (session[2].equalsIgnoreCase("FAIL")) { 
                  String local_result = "Error, Can't decrypt password in file: "+sessionfile;
                  System.out.println(local_result);
                  if (!resultfile.equalsIgnoreCase("NA")) {
                     saveXMLDocument(resultfile+Stamp+"received.log", local_result, false);
                  } 
                  System.exit(1);}
              print("Password is : "+session[2]); }
       else {       
       // A plain password is written back encrypted, so the session file holds it in plain text
       // only until the first run, while this run keeps using the plain value.
       String temp = session[2]; 
       print("Password is : "+session[2]);
       session[2] = "DPRAOSWS="+encrypt(session[2]);
       print("Password is encrypted: "+session[2]);
       print("Writing file..."); 
       sPut_Session(sessionfile);
       session[2] = temp; 
      }
     
      /* Load cookiefile */
       
       cookie_session = sGet_Cookie(SessionFileName);
       // The cookie file holds the encrypted cookie; a missing or undecryptable cookie becomes ""
       // and leads to a login below.
       cookie_session = decrypt(cookie_session);
       
       if (cookie_session.equalsIgnoreCase("FAIL")) { cookie_session = ""; }
       
       print("Cookie from file: "+cookie_session);
       
       for (int f = 0; f <= 2; f++) {
        print("Got Session info: "+session[f]);
       }

   	ucsURL = "http://"+session[0]+"/nuova";
       print("URL is: "+ucsURL);
     // logout acts only when a stored cookie exists: the cookie file is deleted first, then the
     // logout is sent and the process exits with status 0.
     if (loginoutflag == 2 && !cookie_session.equalsIgnoreCase("")) {
       print ("Logout reqest...");
       /* Request to log out */
       Del_Cookie(SessionFileName);
       logoutRequest(cookie_session, ucsURL);
       System.exit(0);
       }
     
       }
     
     /* No IP or session Found */

     if (loginoutflag !=2 && (cookie_session.equalsIgnoreCase("") && !cachemode.equalsIgnoreCase("incache")) && !cachemode.equalsIgnoreCase("transaction")) {     
     // No usable cookie outside incache and transaction: log in and store the new cookie encrypted
     // for later runs.
     print("Can't find session, will login");
     sCookie = loginRequest(session[1], session[2], ucsURL);
     print("Cookie from login; "+sCookie);
     Put_Cookie(encrypt(sCookie));
     }
     
     // A stored cookie is reused as is; in incache mode an empty cookie is acceptable because
     // nothing is sent.
     if ((loginoutflag !=2) && ((!cookie_session.equalsIgnoreCase("")) || (cachemode.equalsIgnoreCase("incache")  && !cachemode.equalsIgnoreCase("transaction"))))  {
        sCookie = cookie_session;
      }
      
     // With the login flag the cookie is written again and goucscall is not called, so the run
     // only sets up a session.
     if (loginoutflag ==  1)  {
        print("Login command found");
     print(sCookie);
     Put_Cookie(encrypt(sCookie));
     }

     print ("Got Cookie: "+sCookie);
     
     // A first call that ends in an authorization error is followed by a fresh login and one more
     // call.
     if ((loginoutflag == 0) && (goucscall(0) == 1)) {
       sCookie = loginRequest(session[1], session[2], ucsURL);
       Put_Cookie(encrypt(sCookie));
       goucscall(1);
       }
       
       
     } catch (Exception e) {
        // Any exception from the steps above ends the run with status 1 after logging its message.
        String local_result = "Exception: " +  e.getMessage();
                print(local_result);
                if (!resultfile.equalsIgnoreCase("NA")) {
                  saveXMLDocument(resultfile+Stamp+"received.log", local_result, false);                
                }
        System.exit(1);
        
     }     
     
     // A transaction template without a pair element produced no files, so the run is reported as
     // a failure.
     if (cachemode.equalsIgnoreCase("transaction") && !PairKeyFound) {
            String string = "Pair key not found, this command can not be used as a transaction.";
            print(string);
            if (!resultfile.equalsIgnoreCase("NA")) saveXMLDocument(resultfile+Stamp+"received.log", string, false);
            System.exit(1);
     }
      
        
    }
    
  }
