package it.sephiroth.inotes.io;

import android.database.Cursor;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes every row and column of a cursor as XML in the shape DataXmlImporter reads: a database
 * root holding one table of row elements, each made of col elements with a name attribute.
 */
public class DataXmlExporter {

	private File mFile;

	public DataXmlExporter( File file ) {
		mFile = file;
	}

	public void export( Cursor cursor ) throws IOException {
		OutputStream out = new FileOutputStream( mFile );
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput( out, "UTF-8" );
			serializer.startDocument( "UTF-8", true );
			serializer.startTag( null, "database" );
			serializer.attribute( null, "name", "notes.db" );
			serializer.startTag( null, "table" );
			serializer.attribute( null, "name", "notes" );

			cursor.moveToPosition( -1 );
			while( cursor.moveToNext() ) {
				serializer.startTag( null, "row" );
				for( int i = 0; i < cursor.getColumnCount(); i++ ) {
					serializer.startTag( null, "col" );
					serializer.attribute( null, "name", cursor.getColumnName( i ) );
					String value = cursor.getString( i );
					if( value != null ) serializer.text( value );
					serializer.endTag( null, "col" );
				}
				serializer.endTag( null, "row" );
			}

			serializer.endTag( null, "table" );
			serializer.endTag( null, "database" );
			serializer.endDocument();
		} finally {
			out.close();
		}
	}
}
