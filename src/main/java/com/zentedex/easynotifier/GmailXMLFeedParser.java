/*
 * Parses a Gmail Atom feed from a stream into a map of inbox-level values plus a list of
 * GmailMessage objects, one per <entry>. parse sets up a pull parser and hands it to readFeed,
 * which walks the children of <feed>; readEntry and readAuthor do the same one level down. Each
 * reader starts on its element's start tag and returns with the parser on that element's end tag,
 * so the next END_TAG a loop sees belongs to its own parent. skip steps over elements that no
 * reader handles, and every message is given the account passed to the constructor.
 */
package com.zentedex.easynotifier;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GmailXMLFeedParser
{
	private static final String TAG = "GmailXMLFeedParser";
	/**
	 * A null namespace makes every require call below match an element by name alone, whatever its
	 * namespace.
	 */
	private static final String ns = null;
	
	/**
	 * Passed into each GmailMessage built by readEntry.
	 */
	private String account = null;
	
	public GmailXMLFeedParser(String account)
	{
		this.account = account;
	}
	
	/**
	 * Closes the stream in the finally block, so it is closed even when parsing throws, and the
	 * caller cannot read from it afterwards.
	 */
	public Map<String, Object> parse(InputStream in) throws XmlPullParserException, IOException, ParseException
	{
        try
        {
              XmlPullParser parser = Xml.newPullParser();
              // With namespace processing off, getName returns the tag as written, and the
              // plain-name comparisons below depend on that.
              parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
              // A null encoding lets the parser detect the encoding from the stream itself.
              parser.setInput(in, null);
              // Moves past the prologue to the root start tag, which readFeed requires to be
              // <feed>.
              parser.nextTag();
              return readFeed(parser);
        } 
        finally
        {
            in.close();
        }
	}

	/**
	 * Returns a map with the keys "fullcount", "tagline", "modified" and "entries". Each of the
	 * first three stays null if its element is absent, and "entries" is an empty list when the
	 * feed has no <entry>.
	 */
	private Map<String, Object> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
    {
        Map<String, Object> feed = new HashMap<String, Object>();
        List<GmailMessage> entries = new ArrayList<GmailMessage>();
        Integer fullcount = null;
        String tagline = null;
        Date inboxModified = null;

        parser.require(XmlPullParser.START_TAG, ns, "feed");
        // Each reader consumes its element up to and including the end tag, so the first END_TAG
        // reached at this level is </feed>.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            // Text and whitespace between child elements are passed over here.
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            
            String name = parser.getName();
            
            if (name.equals("fullcount"))
                fullcount = readFullCount(parser);
            else if (name.equals("tagline"))
                tagline = readTagline(parser);
            else if (name.equals("modified"))
                inboxModified = readInboxModified(parser);
            else if (name.equals("entry"))
                entries.add(readEntry(parser));
            else
                skip(parser);
        }
        
        feed.put("fullcount", fullcount);
        feed.put("tagline", tagline);
        feed.put("modified", inboxModified);
        feed.put("entries", entries);
        
        return feed;
    }
    
	/**
	 * An empty <fullcount/> makes readText return "", and Integer.valueOf then throws
	 * NumberFormatException.
	 */
	private Integer readFullCount(XmlPullParser parser) throws IOException, XmlPullParserException
	{
        parser.require(XmlPullParser.START_TAG, ns, "fullcount");
        String fullcount = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "fullcount");
        return Integer.valueOf(fullcount);
    }
	
	private String readTagline(XmlPullParser parser) throws IOException, XmlPullParserException
	{
        parser.require(XmlPullParser.START_TAG, ns, "tagline");
        String tagline = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "tagline");
        return tagline;
    }
	
	private Date readInboxModified(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException
    {
        parser.require(XmlPullParser.START_TAG, ns, "modified");
        String inboxModified = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "modified");
        // The literal 'Z' is matched as plain text and the zone is set to GMT, so the time is read
        // as GMT and not in the device's zone. A value that doesn't fit the pattern throws
        // ParseException. readModified and readIssued use the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.parse(inboxModified);
    }
	
	/**
	 * Must start on a start tag and otherwise throws IllegalStateException. It counts nested tags
	 * until it reaches the matching end tag: for <a><b/></a> the depth goes 1, 2, 1, 0 and the
	 * parser stops on </a>.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
	{
	    if (parser.getEventType() != XmlPullParser.START_TAG)
	        throw new IllegalStateException();
	    
	    int depth = 1;
	    while (depth != 0)
	    {
	        switch (parser.next())
	        {
	            case XmlPullParser.END_TAG:
	                depth--;
	                break;
	             
	            case XmlPullParser.START_TAG:
	                depth++;
	                break;
            
	            default:
	                break;
	            }
	        }
	    }
	
	/**
	 * Builds one GmailMessage from an <entry>. Child elements that are absent leave their fields
	 * null; with no <author>, the map stays empty and both sender fields are null.
	 */
	private GmailMessage readEntry(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
	{
	    parser.require(XmlPullParser.START_TAG, ns, "entry");
	    
	    String title = null;
	    String summary = null;
	    String link = null;
	    Date modified = null;
	    Date issued = null;
	    String id = null;
	    HashMap<String, String> author = new HashMap<String, String>();
	    
	    // Loops over the entry's children until </entry>. A child that appears twice keeps only
	    // its last value.
	    while (parser.next() != XmlPullParser.END_TAG)
	    {
	        if (parser.getEventType() != XmlPullParser.START_TAG)
	            continue;
	        
	        String name = parser.getName();
	        
	        if (name.equals("title"))
	            title = readTitle(parser);
	        else if (name.equals("summary"))
	            summary = readSummary(parser); //body
	        else if (name.equals("link"))
	            link = readLink(parser);
	        else if (name.equals("modified"))
	            modified = readModified(parser);
	        else if (name.equals("issued"))
	            issued = readIssued(parser);
	        else if (name.equals("id"))
	            id = readId(parser);
	        else if (name.equals("author"))
	            author = readAuthor(parser);
	        else
	            skip(parser);
	    }
	    
	    // The account and the summary each fill two constructor arguments.
	    return new GmailMessage(account, id, link, issued, modified, author.get("fromName"), author.get("fromAddress"), account, title, summary, summary);
	}
	
	private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException
	{
	    parser.require(XmlPullParser.START_TAG, ns, "title");
	    String title = readText(parser);
	    parser.require(XmlPullParser.END_TAG, ns, "title");
	    return title;
	}
	
	private String readSummary(XmlPullParser parser) throws IOException, XmlPullParserException
	{
	    parser.require(XmlPullParser.START_TAG, ns, "summary");
	    String summary = readText(parser);
	    parser.require(XmlPullParser.END_TAG, ns, "summary");
	    return summary;
	}
	
   /**
    * Expects an empty <link> whose data is held in its attributes. nextTag moves to the end tag,
    * and any non-whitespace text inside the element would make nextTag throw.
    */
   private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException
   {
       String link = "";
       
       parser.require(XmlPullParser.START_TAG, ns, "link");
       String tag = parser.getName();
       String relType = parser.getAttributeValue(null, "rel");
       
       if (tag.equals("link"))
       {
           // Only the alternate link is kept; any other rel, or none, leaves "".
           if ("alternate".equals(relType))
           {
               link = parser.getAttributeValue(null, "href");
           }
           parser.nextTag();
       }
       
       parser.require(XmlPullParser.END_TAG, ns, "link");
       return link;
   }
   
   private Date readModified(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException
   {
       parser.require(XmlPullParser.START_TAG, ns, "modified");
       String modified = readText(parser);
       parser.require(XmlPullParser.END_TAG, ns, "modified");
       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss'Z'");
       sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
       return sdf.parse(modified);
   }
   
   private Date readIssued(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException
   {
       parser.require(XmlPullParser.START_TAG, ns, "issued");
       String issued = readText(parser);
       parser.require(XmlPullParser.END_TAG, ns, "issued");
       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss'Z'");
       sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
       return sdf.parse(issued);
   }
   
   private String readId(XmlPullParser parser) throws IOException, XmlPullParserException
   {
       parser.require(XmlPullParser.START_TAG, ns, "id");
       String id = readText(parser);
       // Drops the first 26 characters. Text of exactly 26 characters gives "", and shorter text,
       // including an empty <id/>, makes substring throw StringIndexOutOfBoundsException.
       String xGmMsgId = id.substring(26);
       Log.i(TAG, "ID -> GID: " + id + " -> " + xGmMsgId);
       parser.require(XmlPullParser.END_TAG, ns, "id");
       return xGmMsgId;
   }
   
   /**
    * Returns the element's text and leaves the parser on its end tag. For an empty element the
    * next event is already END_TAG, so it returns "" and the callers' END_TAG checks still pass.
    * If the element holds a child element instead of text, it returns "" while the parser sits on
    * that child, and the caller's require then throws.
    */
   private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
   {
       String result = "";
       
       if (parser.next() == XmlPullParser.TEXT) //CONTENIDO ENTRE "currentName" y "/"currentName"
      {
           result = parser.getText();
           parser.nextTag();
      }
       
       return result;
   }
   
   /**
    * Collects <name> and <email> from an <author>. The returned map always holds both keys, with a
    * null value for any child that is absent.
    */
   private HashMap<String, String> readAuthor(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
   {
       parser.require(XmlPullParser.START_TAG, ns, "author");
       
       String fromName = null;
       String fromAddress = null;
       
       while (parser.next() != XmlPullParser.END_TAG)
       {
           if (parser.getEventType() != XmlPullParser.START_TAG)
               continue;
           
           String name = parser.getName();
           if (name.equals("name"))
               fromName = readFromName(parser);
           else if(name.equals("email"))
               fromAddress = readFromAddress(parser);
           else
               skip(parser);
       }
      
       HashMap<String, String> author = new HashMap<String, String>();
       
       author.put("fromName", fromName);
       author.put("fromAddress", fromAddress);
       
       return author;
   }
   
   private String readFromName(XmlPullParser parser) throws IOException, XmlPullParserException
   {
       parser.require(XmlPullParser.START_TAG, ns, "name");
       String fromName = readText(parser);
       parser.require(XmlPullParser.END_TAG, ns, "name");
       return fromName;
   }
   
   private String readFromAddress(XmlPullParser parser) throws IOException, XmlPullParserException
   {
       parser.require(XmlPullParser.START_TAG, ns, "email");
       String fromAddress = readText(parser);
       parser.require(XmlPullParser.END_TAG, ns, "email");
       return fromAddress;
   }
}
