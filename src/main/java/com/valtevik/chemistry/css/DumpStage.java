package com.valtevik.chemistry.css;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.ecss.css.csstopdf.facade.PrettyPrinterFacade;

/**
 * Writes the stream to a file for inspection and passes the same content on.
 */
public class DumpStage implements StreamFilter {

	private File file;
	private boolean prettyPrint;

	public DumpStage(File file, boolean prettyPrint) {
		this.file = file;
		this.prettyPrint = prettyPrint;
	}

	@Override
	public StreamSource filter(StreamSource input) throws FilterException {
		Reader reader = input.getReader();
		// Only sources with a character reader are accepted. A source with just a byte stream or a
		// system id is rejected.
		if (reader == null) {
			throw new FilterException("Cannot process null input", null);
		}
		
		String systemId = input.getSystemId();
		String content;
		String dumped;
		try (reader) {
			// The content is read fully into a string because it is used twice: once for the file
			// and once for the returned source. The reader is closed after, also on failure.
			content = IOUtil.read(reader).toString();

			// Pretty-print to dumpfile.
			if (prettyPrint) {
				dumped = PrettyPrinterFacade.prettyPrint(new StringReader(content), systemId);
			} else {
				dumped = content;
			}
		} catch (IOException ex) {
			throw new FilterException("Cannot dump to file: " + file, ex);
		}

		// The file is overwritten on each call and always written as UTF-8.
		try (FileOutputStream output = new FileOutputStream(file)) {
			OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8");
			writer.write(dumped);
			// Closing the writer flushes its buffered characters. Closing the stream through
			// try-with-resources alone would lose them.
			writer.close();
		} catch (IOException ex) {
			throw new FilterException("Cannot dump to file: " + file, ex);
		}

		// The content passed on is the one that was read, not the pretty-printed one.
		StreamSource result = new StreamSource(new StringReader(content));
		result.setSystemId(systemId);
		return result;
	}
	
	/**
   * The description used for this filter.
   */
  private String description;

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description
   *          the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

}
