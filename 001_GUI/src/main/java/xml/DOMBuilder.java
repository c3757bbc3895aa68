/*
 * Serializes simulation settings and moving objects into an XML file whose internal DTD lets Load
 * validate it on re-import. save asks createDocument for a DOM tree. write then emits the XML
 * declaration and the DOCTYPE as text, and transform appends the indented element tree to the same
 * stream. The whole result is collected in memory before it is copied to the file, and every
 * outcome is reported as a line in the InfoBox. The element order built in createDocument must
 * follow the content models in createDTD, because a validating load rejects any other order.
 */
package xml;

import GUI.InfoBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import galbero.SimulationSettings;
import galbero.bewegteObjekte.BewObjekt;

public class DOMBuilder {
	/**
	 * Encoding named in the XML declaration and used by the transformer for the element body; save
	 * passes this field to write and transform reads it directly, so both get the same value.
	 */
	private static String charset = "ISO-8859-1";
	
	/**
	 * Exportiert die Simulation in eine XML-Datei
	 */
	public static void save(File file, InfoBox infoBox, SimulationSettings einstellungen,ArrayList<BewObjekt> bewObjekte){
		try{
			// Building and serializing happen before the FileOutputStream is opened, so an
			// exception here leaves an existing file untouched rather than truncated.
			Document doc = createDocument(einstellungen,bewObjekte);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			write(doc, bos, charset);
			byte[] data = bos.toByteArray();
			try (FileOutputStream fos = new FileOutputStream(file)) {
				// Only the finished byte array reaches the file; try-with-resources closes the
				// stream even when writing fails, and the success line below is added only if no
				// exception occurred.
				fos.write(data);
			}
			infoBox.addLine("Datei \""+file.getName()+"\" erfolgreich gespeichert");
		} catch (FileNotFoundException e) {
			// All three catch branches print the stack trace and add the same failure line, so the
			// caller learns of errors only through the InfoBox, never through an exception.
			e.printStackTrace();
			infoBox.addLine("Fehler beim Speichern der Datei \""+file.getName()+"\"");
		} catch (IOException e) {
			e.printStackTrace();
			infoBox.addLine("Fehler beim Speichern der Datei \""+file.getName()+"\"");
		} catch (Exception e) {
			e.printStackTrace();
			infoBox.addLine("Fehler beim Speichern der Datei \""+file.getName()+"\"");
		}
	}
	
	/**
	 * Schreibt Dokument in einen OutputStream
	 */
	private static void write(Document doc, OutputStream os, String charset)
			throws Exception {
		// The header lines go through a UTF-8 writer while the body is encoded with charset; both
		// header strings contain only ASCII characters, for which UTF-8 and ISO-8859-1 produce
		// identical bytes.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(os,"UTF-8"));
		//schreibe XML-Deklaration
		writer.println(createXMLDeclaration(doc, charset));

		//schreibe DTD
		writer.println(createDTD(doc));

		// The flush is required because transform writes straight to os: without it the buffered
		// declaration and DTD would stay in the PrintWriter and never reach os, since the writer
		// is not used again.
		writer.flush();

		//transformiere Dokument
		transform(doc, os);
	}

	/**
	 * Erzeuge Dokument mit JAXP
	 */
	private static Document createDocument(SimulationSettings einstellungen,ArrayList<BewObjekt> bewObjekte) throws Exception {

		// The new Document has no DOCTYPE node; the DOCTYPE is written as plain text by write
		// instead.
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();
		
		//Root Simulation Element
		Element rootElement = document.createElement("simulation");
	    document.appendChild(rootElement);
		
		//Element Config
		Element config = document.createElement("config");
		rootElement.appendChild(config);
			  	//Attr
			  	Attr attribute = document.createAttribute("version");
			  	// The version value is what JAXP.getVersion reads back from the first config
			  	// element.
			  	attribute.setValue(SimulationSettings.VERSION_PUNKT);
			  	config.setAttributeNode(attribute);
		
		//Config Starzeit
		Element startzeit = document.createElement("startzeit");
		// Children of config are appended in exactly the sequence startzeit, endzeit, iterationen,
		// verfahren, darstellung, xAchse, yAchse, show, praezision that the DTD declares.
		startzeit.appendChild(document.createTextNode(Integer.toString(einstellungen.getStarttime())));
		config.appendChild(startzeit);
		
		//Config Endzeit
		Element endzeit = document.createElement("endzeit");
		endzeit.appendChild(document.createTextNode(Integer.toString(einstellungen.getEndtime())));
		config.appendChild(endzeit);
		
		//Config iterationen
		Element iterationen = document.createElement("iterationen");
		iterationen.appendChild(document.createTextNode(Long.toString(einstellungen.getIterationen())));
		config.appendChild(iterationen);
		
		//Config Verfahren
		Element verfahren = document.createElement("verfahren");
		verfahren.appendChild(document.createTextNode(einstellungen.getVerfahren()));
		config.appendChild(verfahren);
		
		//Config Darstellungshaeufigkeit
		Element darstellung = document.createElement("darstellung");
		darstellung.appendChild(document.createTextNode(Long.toString(einstellungen.getDarstellungs_haeufigkeit())));
		config.appendChild(darstellung);
		
		//Config X-Achse
		Element xAchse = document.createElement("xAchse");
		xAchse.appendChild(document.createTextNode(einstellungen.getxAchse()));
		config.appendChild(xAchse);
		
		//Config Y-Achse
		Element yAchse = document.createElement("yAchse");
		yAchse.appendChild(document.createTextNode(einstellungen.getyAchse()));
		config.appendChild(yAchse);
		
		//Element Config-Show
		Element show = document.createElement("show");
		config.appendChild(show);
			//Attr
		  	Attr attributeShow = document.createAttribute("objekt");
		  	// The DTD types objekt as ID, so a validating load accepts the file only if this value
		  	// is a legal XML name; a label starting with a digit, such as 1, fails validation.
		  	attributeShow.setValue(einstellungen.getObjektShowInTable());
		  	show.setAttributeNode(attributeShow);
		  	
		//Config Praezision
		Element praezision = document.createElement("praezision");
		praezision.appendChild(document.createTextNode(Integer.toString(einstellungen.getPrecision())));
		config.appendChild(praezision);
				  	
		//Element Objekte
		Element objekte = document.createElement("objekte");
		// objekte follows config, matching the model (config,objekte); with an empty object list
		// it stays empty, which (item)* permits.
		rootElement.appendChild(objekte);
		  	
		  	//Alle Objekte Schreiben
		  	for(BewObjekt z:bewObjekte){
		  		
				//Objekt Element
				Element item = document.createElement("item");
				// One item per BewObjekt in list order, with children in the order label, inGraph,
				// masse, kraft, pos, gesch required by the DTD.
				objekte.appendChild(item);
				
				//Objekt Label
				Element label = document.createElement("label");
				label.appendChild(document.createTextNode(z.GetLabel()));
				item.appendChild(label);
				
				//Objekt InGraph
				Element inGraph = document.createElement("inGraph");
				inGraph.appendChild(document.createTextNode(Boolean.toString(z.GetInGraph())));
				item.appendChild(inGraph);
				
				//Objekt Masse
				Element masse = document.createElement("masse");
				masse.appendChild(document.createTextNode(Double.toString(z.GetMasse())));
				item.appendChild(masse);
				
				//Objekt Kraft
				Element kraft = document.createElement("kraft");
				item.appendChild(kraft);
					//Attr
					Attr attributeKraftX = document.createAttribute("x");
					// The force components are stored as the strings GetGlKraft returns, without
					// number conversion, and JAXP hands them back to SetGlKraft as strings.
					attributeKraftX.setValue(z.GetGlKraft("x"));
					kraft.setAttributeNode(attributeKraftX);
					Attr attributeKraftY = document.createAttribute("y");
					attributeKraftY.setValue(z.GetGlKraft("y"));
					kraft.setAttributeNode(attributeKraftY);
					Attr attributeKraftZ = document.createAttribute("z");
					attributeKraftZ.setValue(z.GetGlKraft("z"));
					kraft.setAttributeNode(attributeKraftZ);
				
				//Objekt Startpositon
				Element pos = document.createElement("pos");
				item.appendChild(pos);
					//Attr
					Attr attributePosX = document.createAttribute("x");
					// Double.toString keeps enough digits to round-trip and may use exponent form,
					// e.g. 1.5E11 for 1.5e11, which Double.parseDouble in JAXP reads back to the
					// same value.
					attributePosX.setValue(Double.toString(z.GetStartPosition("x")));
					pos.setAttributeNode(attributePosX);
					Attr attributePosY = document.createAttribute("y");
					attributePosY.setValue(Double.toString(z.GetStartPosition("y")));
					pos.setAttributeNode(attributePosY);
					Attr attributePosZ = document.createAttribute("z");
					attributePosZ.setValue(Double.toString(z.GetStartPosition("z")));
					pos.setAttributeNode(attributePosZ);
				
				//Objekt Startgeschwindigkeit
				Element gesch = document.createElement("gesch");
				item.appendChild(gesch);
					//Attr
					Attr attributeGeschX = document.createAttribute("x");
					attributeGeschX.setValue(Double.toString(z.GetStartGeschwindigkeit("x")));
					gesch.setAttributeNode(attributeGeschX);
					Attr attributeGeschY = document.createAttribute("y");
					attributeGeschY.setValue(Double.toString(z.GetStartGeschwindigkeit("y")));
					gesch.setAttributeNode(attributeGeschY);
					Attr attributeGeschZ = document.createAttribute("z");
					attributeGeschZ.setValue(Double.toString(z.GetStartGeschwindigkeit("z")));
					gesch.setAttributeNode(attributeGeschZ);
		  	}
		return document;
	}	
	
	//DTD Verwendet
	private static String createDTD(Document doc) {
		// The internal subset must list content models in the same order createDocument appends
		// children; it references no external DTD, which fits standalone="yes" in the declaration.
		return  "<!DOCTYPE simulation [\n"+
			   	"<!ELEMENT simulation (config,objekte)>\n"+
				
		   		"<!ELEMENT config (startzeit,endzeit,iterationen,verfahren,darstellung,xAchse,yAchse,show,praezision)>\n"+
		   		"<!ATTLIST config version CDATA #REQUIRED>\n"+
		   		"<!ELEMENT startzeit (#PCDATA)>\n"+
				"<!ELEMENT endzeit (#PCDATA)>\n"+
				"<!ELEMENT iterationen (#PCDATA)>\n"+
				"<!ELEMENT verfahren (#PCDATA)>\n"+
				"<!ELEMENT darstellung (#PCDATA)>\n"+
				"<!ELEMENT xAchse (#PCDATA)>\n"+
				"<!ELEMENT yAchse (#PCDATA)>\n"+
				"<!ELEMENT show EMPTY>\n"+
			    "<!ATTLIST show objekt ID #REQUIRED>\n"+
				"<!ELEMENT praezision (#PCDATA)>\n"+
		   		
				"<!ELEMENT objekte (item)*>\n"+
				
				"<!ELEMENT item (label,inGraph,masse,kraft,pos,gesch)>\n"+
				"<!ELEMENT label (#PCDATA)>\n"+
				"<!ELEMENT inGraph (#PCDATA)>\n"+
				"<!ELEMENT masse (#PCDATA)>\n"+
				
				"<!ELEMENT kraft EMPTY>\n"+
					"<!ATTLIST kraft x CDATA #REQUIRED y CDATA #REQUIRED z CDATA #REQUIRED>\n"+
				"<!ELEMENT pos EMPTY>\n"+
					"<!ATTLIST pos x CDATA #REQUIRED y CDATA #REQUIRED z CDATA #REQUIRED>\n"+
				"<!ELEMENT gesch EMPTY>\n"+
					"<!ATTLIST gesch x CDATA #REQUIRED y CDATA #REQUIRED z CDATA #REQUIRED>\n"+
					
					"]>"; 
	}
	
	/**
	 * Bildet xml-Deklaration
	 */
	private static String createXMLDeclaration(Document doc, String charset) {
		// With the default charset the result is <?xml version="1.0" encoding="ISO-8859-1"
		// standalone="yes" ?>.
		return MessageFormat  
				.format("<?xml version=\"1.0\" encoding=\"{0}\" standalone=\"yes\" ?>",
						new Object[] { charset });
	}

	
	/**
	 * Führe Transformation in den OutputStream aus
	 */
	private static void transform(Document doc, OutputStream os)
	throws Exception {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer();
		// Indentation adds whitespace between elements; the element-only content models allow it,
		// and JAXP trims every text value it reads.
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// The transformer's own declaration is suppressed because write has already emitted one,
		// and a second declaration after the DOCTYPE would make the file ill-formed.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// Encoding the body with the charset named in the declaration keeps non-ASCII characters
		// in labels and settings readable on load.
		t.setOutputProperty(OutputKeys.ENCODING, charset);
		t.transform(new DOMSource(doc), new StreamResult(os));
	}
}
