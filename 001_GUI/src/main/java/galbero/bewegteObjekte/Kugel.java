/*
 * Specializes the moving body as a sphere that also stores an air-resistance value, readable
 * through Luftwiderstand, and reports its type as "Kugel".
 */
package galbero.bewegteObjekte;

public class Kugel extends BewObjekt{
	
	private final String type = "Kugel";
	private double luftw = 0;		// Luftwiderstand
	
	
	
	// CONSTRUCTOR
	
	public Kugel() {
		
		// The implicit super() gives label "unknown" and mass -1.
		luftw = 0;
	}
	
	public Kugel(String label) {
		
		super(label);
	}
	
	public Kugel(String label, double luftwiderstand, double masse, double geschwindigkeit_x, 
			double geschwindigkeit_y, double geschwindigkeit_z, double position_x, double position_y, double position_z) {
		
		super(label, masse, geschwindigkeit_x, geschwindigkeit_y, geschwindigkeit_z, position_x, position_y, position_z);
		
		luftw = luftwiderstand;
	}
	
	
	
	
	// GET METHODEN
	
	public double Luftwiderstand() {
		
		return luftw;
	}
	
	@Override
	public String GetType() {
		
		return this.type;
	}
}
