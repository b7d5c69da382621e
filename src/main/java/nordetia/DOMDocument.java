/*
 * Wraps a dom4j document together with a DOMElement tree over its root. The tree is built either
 * by copying an existing element tree or by reading an XML file, and writeDocument saves it back
 * as pretty-printed XML. A failed file load leaves document and rootElement null.
 */
package nordetia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class DOMDocument {
	private Document document;
	private DOMElement rootElement;
	
	public DOMDocument(DOMElement rootElem) {
		document = DocumentHelper.createDocument();
		Element root = document.addElement(rootElem.getName());
		// The root wrapper has no parent, and only the name attribute of rootElem is carried over.
		rootElement = new DOMElement(null, root);
		rootElement.addAttribute("name", rootElem.getAttributeValue("name"));
		// Each child is deep-copied and attached under the new root, so rootElem itself is not
		// modified.
		for (DOMElement subelems : rootElem.getElements())
			subelems.createCopy(rootElement);
	}
	
	public DOMDocument(String fileName) {
		SAXReader reader = new SAXReader();
		try {
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			try (FileInputStream fis = new FileInputStream(fileName)) {
				document = reader.read(fis);
			}
			System.out.println("Loading of config file done.");
			rootElement = new DOMElement(null, document.getRootElement()); 
		}
		catch (Exception e) {
			// Any exception, such as a missing file or a parse error, ends up here.
			System.out.println("Loading of config file failed!");
		}
	}

	public DOMElement getRootElement() {
		return rootElement;
	}

	public boolean writeDocument(String fileName) {
		try {
			String backupFileName = fileName + ".bak";
			File fileBackup = new File(backupFileName);
			// The old backup is deleted first, so that config.xml can then be renamed to
			// config.xml.bak.
			if (fileBackup.exists())
				fileBackup.delete();
			File fileNew = new File(fileName);
			if (fileNew.exists())
				fileNew.renameTo(fileBackup);
			OutputFormat format = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(new FileWriter(fileName), format); 

			try {
				writer.write(document);
				writer.flush();
			} finally {
				// Close runs even if write fails, and the IOException then reaches the outer
				// catch, which returns false.
				writer.close();
			}
			return true;
		} catch (IOException e) {
			System.out.println("Saving of config file failed!");
			return false;
		}		
	}
}
