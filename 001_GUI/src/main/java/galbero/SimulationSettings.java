/*
 * Holds the settings of one simulation run: time range, iteration count, how often a point is
 * plotted, the solver method name, the graph axes and precision, and the name of the object shown
 * in the table. It also has two constants that give the same version number with dots and with
 * dashes.
 */
package galbero;

public class SimulationSettings 
{
	/**
	 * Start and end times are ints, while the iteration counts are longs.
	 */
	private int Starttime; //Startzeit
	private int Endtime;   //Endzeit
	private long Iterationen; //Iterationen
	/**
	 * For example, a value of 100 with 1000000 iterations gives 10000 plotted points.
	 */
	private long Darstellungs_haeufigkeit; // alle x Iterationen wird ein Punkt dargestellt
	private String verfahren; // das verwendete Verfahren
	private String xAchse;
	private String yAchse;
	/**
	 * Null until a name is set; readers must handle the case where no object was chosen.
	 */
	private String objektShowInTable = null;
	/**
	 * Public, so it can be changed directly as well as through setPrecision.
	 */
	public int precision;
	
	public static final String VERSION_PUNKT = "1.1.0";
	public static final String VERSION_STRICH = "1-1-0";
	
	public String getObjektShowInTable() {
		return objektShowInTable;
	}

	public void setObjektShowInTable(String objektShowInTable) {
		this.objektShowInTable = objektShowInTable;
	}

	public int getStarttime() {
		return Starttime;
	}

	public int getEndtime() {
		return Endtime;
	}

	public long getIterationen() {
		return Iterationen;
	}

	public long getDarstellungs_haeufigkeit() {
		return Darstellungs_haeufigkeit;
	}
	
	public void setStarttime(int starttime) {
		Starttime = starttime;
	}

	public void setEndtime(int endtime) {
		Endtime = endtime;
	}

	public void setIterationen(long iterationen) {
		Iterationen = iterationen;
	}

	public void setDarstellungs_haeufigkeit(long darstellungs_haeufigkeit) {
		Darstellungs_haeufigkeit = darstellungs_haeufigkeit;
	}

	public String getVerfahren() {
		return verfahren;
	}

	public void setVerfahren(String verfahren) {
		this.verfahren = verfahren;
	}

	public String getxAchse() {
		return xAchse;
	}

	public void setxAchse(String xAchse) {
		this.xAchse = xAchse;
	}

	public String getyAchse() {
		return yAchse;
	}

	public void setyAchse(String yAchse) {
		this.yAchse = yAchse;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	
}
