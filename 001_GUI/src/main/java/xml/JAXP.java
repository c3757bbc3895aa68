/*
 * Converts the DOM tree that DOMBuilder writes back into a SimulationSettings and a list of Kugel
 * objects, and reads the stored format version. Each value is looked up with getElementsByTagName
 * and item(0), which takes the first matching descendant in document order. A missing element
 * yields null and a NullPointerException, and an unparsable number throws NumberFormatException;
 * neither is caught here.
 */
package xml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import galbero.SimulationSettings;
import galbero.bewegteObjekte.BewObjekt;
import galbero.bewegteObjekte.Kugel;

/**
 * Umwandlung in JAVA Objekte
 */
public class JAXP {
	public static SimulationSettings createSettings(Element simulationXML){
		// Text values are trimmed before parsing because Integer.parseInt rejects surrounding
		// whitespace: " 10" throws while "10" gives 10; a value outside the int range also throws.
		SimulationSettings einstellungen = new SimulationSettings();
		
		//Startzeit
		einstellungen.setStarttime(
				Integer.parseInt(simulationXML.getElementsByTagName("startzeit").item(0).getTextContent().trim())
		);
		//Endzeit
		einstellungen.setEndtime(
				Integer.parseInt(simulationXML.getElementsByTagName("endzeit").item(0).getTextContent().trim())
		);
		//Iterationen
		einstellungen.setIterationen(
				Integer.parseInt(simulationXML.getElementsByTagName("iterationen").item(0).getTextContent().trim())
		);
		//Verfahren
		einstellungen.setVerfahren(
				simulationXML.getElementsByTagName("verfahren").item(0).getTextContent().trim()
		);
		//Darstellungshaeufigkeit
		einstellungen.setDarstellungs_haeufigkeit(
				Integer.parseInt(simulationXML.getElementsByTagName("darstellung").item(0).getTextContent().trim())
		);
		//X-Achse
		einstellungen.setxAchse(
				simulationXML.getElementsByTagName("xAchse").item(0).getTextContent().trim()
		);
		//Y-Achse
		einstellungen.setyAchse(
				simulationXML.getElementsByTagName("yAchse").item(0).getTextContent().trim()
		);
		//Objekt ShowInTable
		einstellungen.setObjektShowInTable(
				simulationXML.getElementsByTagName("show").item(0).getAttributes().getNamedItem("objekt").getNodeValue()
		);
		//Praezision
		einstellungen.setPrecision(
				Integer.parseInt(simulationXML.getElementsByTagName("praezision").item(0).getTextContent().trim())
		);
		return einstellungen;
	}

	/**
	 * Erstellt Liste aller BewObjekte
	 */
	public static ArrayList<BewObjekt> createObjekte(Element simulationXML){
		ArrayList<BewObjekt> objekte = new ArrayList<BewObjekt>();
		// getElementsByTagName searches the whole subtree, so every item element becomes one Kugel
		// in document order; with no items the list is empty.
		NodeList objektList = simulationXML.getElementsByTagName("item");
		
		for(int i=0;i < objektList.getLength();i++){
			// The cast holds because the list contains only elements named item.
			Element currentObjekt = (Element)objektList.item(i);
			Kugel objekt = createKugel(currentObjekt);
			objekte.add(objekt);
		}
		
		return objekte;
	}
	
	/**
	 * Erstellt einzelnes BewObjekt
	 */
	private static Kugel createKugel(Element objektXML) {
		Kugel objekt = new Kugel();
		// Lookups run on the item element, so each field comes from this object's own children and
		// not from another item.
		String label = objektXML.getElementsByTagName("label").item(0).getTextContent().trim();
		// Boolean.parseBoolean never throws: only "true" in any letter case gives true, anything
		// else gives false.
		boolean inGraph = Boolean.parseBoolean(objektXML.getElementsByTagName("inGraph").item(0).getTextContent().trim());
		double masse = Double.parseDouble(objektXML.getElementsByTagName("masse").item(0).getTextContent().trim());
		
		Element kraft = (Element)objektXML.getElementsByTagName("kraft").item(0);
		// getAttribute returns an empty string for a missing attribute; the force values stay
		// strings and are passed on unparsed.
		String kraftX = kraft.getAttribute("x").trim();
		String kraftY = kraft.getAttribute("y").trim();
		String kraftZ = kraft.getAttribute("z").trim();
		
		Element pos = (Element)objektXML.getElementsByTagName("pos").item(0);
		// Unlike the force, position and velocity must parse as doubles, so an empty or malformed
		// attribute throws NumberFormatException before any setter runs.
		double posX = Double.parseDouble(pos.getAttribute("x").trim());
		double posY = Double.parseDouble(pos.getAttribute("y").trim());
		double posZ = Double.parseDouble(pos.getAttribute("z").trim());
		
		Element gesch = (Element)objektXML.getElementsByTagName("gesch").item(0);
		double geschX = Double.parseDouble(gesch.getAttribute("x").trim());
		double geschY = Double.parseDouble(gesch.getAttribute("y").trim());
		double geschZ = Double.parseDouble(gesch.getAttribute("z").trim());
		
		objekt.SetLabel(label);
		objekt.SetInGraph(inGraph);
		objekt.SetMasse(masse);
		objekt.SetGlKraft(kraftX,kraftY,kraftZ);
		objekt.SetStartPosition(posX,posY,posZ);
		objekt.SetStartGeschwindigkeit(geschX, geschY, geschZ);		
		
		return objekt;
	}

	/**
	 * Erstellt String mit der XML-Version die in der Datei hinterlegt ist
	 */
	public static String getVersion(Element simulationXML) {
		// Reads the version attribute of the first config element; if it is absent, getNamedItem
		// returns null and the call throws a NullPointerException.
		return simulationXML.getElementsByTagName("config").item(0).getAttributes().getNamedItem("version").getNodeValue();
	}
}
