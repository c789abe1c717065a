package com.valtevik.chemistry.stages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;
import ro.dalvetec.util.IOUtil;

/**
 * Dump XML to a file.
 */
public class WriteToFileStage implements Stage {

	/**
	 * The file to write the content to.
	 */
	private File file;

	/**
	 * TRUE to pretty print the content written to the file.
	 */
	private boolean prettyPrint;

	private String prop;
	
	/**
	 * Constructor.
	 * 
	 * @param file 					File.
	 * @param prettyPrint 			TRUE to pretty print the written content.
	 */
	public WriteToFileStage(File file, boolean prettyPrint) {
		this.file = file;
		this.prettyPrint = prettyPrint;
	}
	
	/**
	 * Dump XML to the set file.
	 * 
	 * @param in The input.
	 * 
	 * @return The stream source.
	 * 
	 * @throws StageException 
	 */	
	@Override
	public StreamSource process(StreamSource in) throws StageException {
		Reader reader = in.getReader();

		// A StreamSource that holds only an InputStream or a system id is rejected, because the
		// content is read through the Reader alone.
		if(reader == null) {
			throw new StageException("Cannot process null input", null);
		}

    String systemId = in.getSystemId();
	  String read = null;
	  String content = null;
	  try (reader) {
	    // The whole input is read into memory once, and the same text feeds both the file and the
	    // returned source. The reader is closed after, also on failure.
	    read = IOUtil.readReader(reader);
	    if (prettyPrint) {
	      content = PrettyPrinterFacade.prettyPrint(new StringReader(read), systemId);
	    } else {
	      content = read;
	    }
	  } catch (IOException ex) {
	    // Read and pretty-print failures are raised before the file is opened, so an existing file
	    // is left untouched.
	    throw new StageException("Cannot dump to file: " + file, ex);
	  }

		// Write to the file.
		try(FileOutputStream fos = new FileOutputStream(file)) {
			
	      // Create the writer for the file output.
	      // UTF-8
	      OutputStreamWriter writer = new OutputStreamWriter(
	          fos, "UTF-8");

	      writer.write(content);
	      // Closing the writer flushes the UTF-8 encoder into the stream before try-with-resources
	      // closes it. Without this the file could be cut short.
	      writer.close();
		} catch (IOException ex) {
			throw new StageException("Cannot dump to file: " + file, ex);
		}
		
    // Downstream stages get the text as it was read, never the pretty-printed form, with the same
    // system id.
    StreamSource out = new StreamSource(new StringReader(read));
		out.setSystemId(systemId);
		return out;
	}
	
	/**
	 * Setter.
	 * 
	 * @param prop Property value.
	 */
	public void setProp(String prop) {
		this.prop = prop;
	}

	/**
	 * Getter.
	 * 
	 * @return The property value.
	 */
	public String getProp() {
		return prop;
	}
}
