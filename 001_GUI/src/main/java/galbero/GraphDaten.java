/*
 * Stores one sample of a moving object: time, force, acceleration, velocity and position on each
 * axis, plus an id and a label. The values are set once in the constructor and read back through
 * getters.
 */
package galbero;

public class GraphDaten {
	
	/**
	 * Fields are package-private, so code in the galbero package can still assign them directly
	 * despite the lack of setters.
	 */
	double time;
	double p_x;
	double p_y;
	double p_z;
	double f_x;
	double f_y;
	double f_z;
	double a_x;
	double a_y;
	double a_z;
	double v_x;
	double v_y;
	double v_z;
	int id;
	String label;
	
	
	/**
	 * Parameter order is id, label, time, then force, acceleration, velocity and position, each as
	 * x, y, z. This differs from the field order above, so callers must pass values in this
	 * sequence.
	 */
	public GraphDaten(int id, String label,double time,double f_x, double f_y, double f_z,
			double a_x, double a_y, double a_z, double v_x, double v_y,double v_z,double p_x, double p_y,double p_z){
		this.label = label;
		this.id = id;
		this.time = time;
		this.f_x = f_x;
		this.f_y= f_y;
		this.f_z = f_z;
		this.a_x = a_x;
		this.a_y = a_y;
		this.a_z = a_z;
		this.v_x = v_x;
		this.v_y = v_y;
		this.v_z = v_z;
		this.p_x = p_x;
		this.p_y = p_y;
		this.p_z = p_z;
	}
	
	public double getF_x() {
		return f_x;
	}
	
	public double getF_y() {
		return f_y;
	}
	
	public double getF_z() {
		return f_z;
	}

	public double getA_x() {
		return a_x;
	}
	
	public double getA_y() {
		return a_y;
	}
	
	public double getA_z() {
		return a_z;
	}
	
	public double getV_x() {
		return v_x;
	}
	
	public double getV_y() {
		return v_y;
	}
	
	public double getV_z() {
		return v_z;
	}
	
	public double getP_x() {
		return p_x;
	}
	
	public double getP_y() {
		return p_y;
	}
	
	public double getP_z() {
		return p_z;
	}

	public double getTime() {
		return time;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

}
