/*
 * Imports a saved simulation file in two passes: a validating SAX parse checks it against its own
 * DOCTYPE, and only if that succeeds is it parsed again into a DOM tree and converted through
 * JAXP. The converted settings and objects then replace the simulation's configuration and objects
 * and set the graph's axes and precision. Every outcome is reported to the InfoBox, and the
 * boolean result tells the caller whether loading succeeded.
 */
package xml;

import GUI.Graphen;
import GUI.InfoBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import galbero.SimulationSettings;
import galbero.GalbeRo;
import galbero.bewegteObjekte.BewObjekt;

public class Load {
    /**
     * Message of the last warning or error seen by the validation handler; load reads it right
     * after validateWithDTDUsingSAX returns false, so the two calls must stay in that order.
     */
    private static String text = null;
	/**
	 * Importiert XML-Dateien
	 */
	@SuppressWarnings("static-access")
	public static boolean load(File file, GalbeRo simulation, InfoBox errorbox, Graphen graph)
			throws ParserConfigurationException, SAXException,
			IOException {
		ArrayList<BewObjekt> objekte = new ArrayList<BewObjekt>();

		//Datei wurde ausgewählt
		if (file != null) {
			//XML Validieren
			if(validateWithDTDUsingSAX(file)){
				//Parse Dokument
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				factory.setIgnoringElementContentWhitespace(true);
				// Externe Entities nicht laden
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(file);
				
				// After a successful validation, a data error is reported here with its message and
				// the method returns false.
				try{
					//Erstelle Objekte
					SimulationSettings einstellungen = JAXP.createSettings(document.getDocumentElement());
					// Settings and objects are both converted before the first setter runs, so a
					// malformed value throws here and leaves the simulation and graph unchanged.
					objekte = JAXP.createObjekte(document.getDocumentElement());
					
					//Belade Simulation mit Daten
					simulation.setConfig(einstellungen);
					graph.setxAchse(einstellungen.getxAchse());
					graph.setyAchse(einstellungen.getyAchse());
					graph.setPrecision(einstellungen.getPrecision());
					// Clearing first makes the loaded objects replace the current ones instead of
					// being appended to them.
					simulation.getBewegteObjekte().clear();
					for(BewObjekt z:objekte){
						simulation.AddObject(z);
					}
					for(BewObjekt z:simulation.getBewegteObjekte()){
						// The first object whose label equals the stored name is selected; if none
						// matches, setObjektShowInTable is not called and the previous selection
						// stays.
						if(z.GetLabel().equals(einstellungen.getObjektShowInTable())){
							simulation.setObjektShowInTable(z);
							break;
						}
					}
					errorbox.addLine("Datei \""+file.getName()+"\" erfolgreich geladen");
					
				}catch(Exception e){
					errorbox.addLine("Fehler beim Öffnen der Datei \""+file.getName()+"\": \n"+e);
					return false;
				}
				return true;
			}else{
				errorbox.addLine("Fehler beim Öffnen der Datei \""+file.getName()+"\": \n"+text);
				return false;
			}
		}
		// Reached only when file is null.
		errorbox.addLine("Fehler beim Öffnen der Datei");
		return false;
	}
	
	/**
	 * Validiere Dokument mit DTD und SAX
	 */
	public static boolean validateWithDTDUsingSAX(File file)
			throws ParserConfigurationException, IOException {

		try {
			// Validierung aktivieren
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validation makes the parser check the document against its DOCTYPE; a file without
			// one has no grammar, which the parser reports as an error, so validation fails.
			factory.setValidating(true);
			factory.setNamespaceAware(true);
			// Externe Entities nicht laden
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// Erzeuge SAXParser
			SAXParser parser = factory.newSAXParser();

			// Erzeuge Reader
			XMLReader reader = parser.getXMLReader();

			// Setze ErrorHandler
			reader.setErrorHandler(new ErrorHandler() {
				
				@Override
				public void warning (SAXParseException e) throws SAXException{
					// Each handler method stores its message with a severity prefix and rethrows,
					// so even a warning ends the parse at the first problem.
					text = "WARNING : "+e.getMessage();
					throw e;
				}
				@Override
				public void error (SAXParseException e) throws SAXException{
					text = "ERROR : "+e.getMessage();
					throw e;
				}
				@Override
				public void fatalError (SAXParseException e) throws SAXException{
					text = "FATAL : "+e.getMessage();
					throw e;
				}
			});
			// Parse Dokument
			reader.parse(file.getAbsolutePath());
		} catch (SAXException se) {
			// Any rethrown parse problem ends up here as false; an IOException is not caught and
			// reaches the caller.
			return false;
		}
		return true;
	}

}
