/*
 * Imports notes from an XML export into the notes content provider, reading either a file or a
 * stream given at construction. execute parses the XML into a DOM and parseDocument finds the
 * first table element under a database root. importElements then walks that table's element
 * children, and importElement turns each one, via extractNote, into an XmlNote that is checked and
 * inserted through DatabaseHelper.newNote. The result is the count of rows inserted, and after
 * dispose clears the source, execute throws IOException.
 */
package it.sephiroth.inotes.io;

import android.content.ContentResolver;
import android.net.Uri;

import it.sephiroth.inotes.log.Logger;
import it.sephiroth.inotes.util.DatabaseHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataXmlImporter {
	
	/**
	 * Each constructor sets only one of mFile and mStream; execute tries mFile first.
	 */
	private File mFile;
	private InputStream mStream;
	private ContentResolver mContentResolver;

	public DataXmlImporter( File file, ContentResolver resolver ) {
		mFile = file;
		mContentResolver = resolver;
	}
	
	public DataXmlImporter( InputStream stream, ContentResolver resolver ) {
		mStream = stream;
		mContentResolver = resolver;
	}
	
	public void dispose() {
		mFile = null;
		mStream = null;
	}
	
	/**
	 * Raw string values of one row's col elements, matched by their name attribute; fields stay
	 * null when the column is absent or empty, except alarm, which defaults to "0".
	 */
	static class XmlNote {
		public String _id;
		public String created;
		public String modified;
		public String text;
		public String password;
		public String alarm = "0";
		public String gtask_id;
		public String gtask_deleted;
		public String gtask_completed;
		
		/**
		 * A note is importable only when _id, created, modified and text are all present; the
		 * other columns are optional. For example, a row without a text col fails here and is
		 * logged as invalid.
		 */
		public static boolean isValid( XmlNote value ) {
			if( null == value )
				return false;
			else {
				if( null == value._id )
					return false;
				if( null == value.created )
					return false;
				if( null == value.modified )
					return false;
				if( null == value.text )
					return false;
			
				return true;
			}
		}
	};
	
	public int execute() throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware( false );
		dbf.setIgnoringComments( true );
		dbf.setIgnoringElementContentWhitespace( true );
		// Turns off external general and parameter entities where the parser supports them; if the
		// first setFeature throws, the second is not attempted, and parsing goes ahead either way.
		try {
			dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		} catch( ParserConfigurationException e ) {
			// feature not supported by this parser implementation
		}
		DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
		Document document = null;
		
		if ( null != mFile ) {
			document = documentBuilder.parse( mFile );
        }
        else
        if ( null != mStream ) {
        	document = documentBuilder.parse( mStream );
        }
		
		// document stays null only when neither source is set, as after dispose, which ends in the
		// IOException below.
		if( null != document ) {
			return parseDocument( document );
		}
		
		throw new IOException( "File not found");
	}
	
	private int parseDocument( Document document ) {
		Logger.info( this, "parseDocument" );
		int result = 0;
		Element rootElement = document.getDocumentElement();
        // Any other root name yields 0 without error. The loop stops at the first table element,
        // so later tables are not imported.
        if( rootElement.getNodeName().equals( "database" ) ) {
        	for( int i = 0; i < rootElement.getChildNodes().getLength(); i++ ) {
        		Node child = rootElement.getChildNodes().item( i );
        		if( child.getNodeType() == Node.ELEMENT_NODE ) {
        			Logger.log( this, "child: " + child.getNodeName() );
        			
        			if( child.getNodeName().equals( "table" ) ) {
        				NodeList elementsList = child.getChildNodes();
        				result += importElements( elementsList );
        				break;
        			}
        		}
        	}
        }
        return result;
    }
	
	private int importElements( NodeList elementsList ) {
		int num = 0;
		
		for( int i = 0; i < elementsList.getLength(); i++ ) {
			Node child = elementsList.item( i );
			if( child.getNodeType() == Node.ELEMENT_NODE ) {
				num += importElement( child );
			}
		}
		
		return num;
	}
	
	private int importElement( Node element ) {
		XmlNote note = extractNote( element );
		if( XmlNote.isValid( note ) ) {
			// created and modified must be decimal longs; other text throws NumberFormatException
			// out of execute. A row counts as imported only when newNote returns a non-null Uri.
			long created = Long.parseLong( note.created );
    		long modified = Long.parseLong( note.modified );
    		Uri uri = DatabaseHelper.newNote( mContentResolver, note.text, created, modified, 0L );
			if( null != uri ) {
				Logger.log( this, uri.toString() );
				return 1;
			}
		}
		else {
			Logger.error( this, "note is invalid" );
		}
		return 0;
	}
	
	private XmlNote extractNote( Node element ) {
		NodeList nodes = element.getChildNodes();
		XmlNote note = new XmlNote();
		
		for( int i = 0; i < nodes.getLength(); i++ ) {
			Node child = nodes.item( i );
			String name = null;
			String value = null;
			
			if( child.getNodeType() == Node.ELEMENT_NODE ) {
				// Each col gives its name attribute and the value of its first child, normally its
				// text; an empty col leaves value null and is skipped. Unknown names are ignored,
				// and a repeated name keeps the last value.
				if( child.getNodeName().equals( "col" ) ) {
					name = child.getAttributes().getNamedItem( "name" ).getNodeValue();
					if( child.getChildNodes().getLength() > 0 )
						value = child.getFirstChild().getNodeValue();
					
					if( null != value ) {
						if( name.equals( "_id" ) )
							note._id = value;
						else if( name.equals( "created" ) )
							note.created = value;
						else if( name.equals( "modified" ) )
							note.modified = value;
						else if( name.equals( "text" ) )
							note.text = value;
						else if( name.equals( "password" ) )
							note.password = value;
						else if( name.equals( "alarm" ) )
							note.alarm = value;
						else if( name.equals( "gtask_id" ) )
							note.gtask_id = value;
						else if( name.equals( "gtask_deleted" ) )
							note.gtask_deleted = value;
						else if( name.equals( "gtask_completed" ) )
							note.gtask_completed = value;
					}
				}
			}
		}
		
		return note;
	}
}
