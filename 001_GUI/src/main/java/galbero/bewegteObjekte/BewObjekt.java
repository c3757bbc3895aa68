/*
 * Models one moving body whose force is given as three formula strings, and advances it in time
 * with the Euler or Heun method. Each step needs these calls in order: NewKraft evaluates the
 * formulas into a force, NewBeschleunigung turns the force into acceleration, NewGeschwindigkeit
 * saves the old velocity and updates it, then NewPosition reads that saved velocity. The formulas
 * read this body's state and the state of every body in the list passed to initParameter as
 * evaluator variables. setParameter refreshes those variables, either at the current instant or at
 * a predicted point one step ahead. reset returns the body to its start values.
 */
package galbero.bewegteObjekte;

import java.util.ArrayList;

import parser.MathEval;

public abstract class BewObjekt {
	
		private final String type = "unknown";
		private String glF_x;
		private String glF_y;
		private String glF_z;
		private double startV_x = 0;
		private double startV_y = 0;
		private double startV_z = 0;
		private double startP_x = 0;
		private double startP_y = 0;
		private double startP_z = 0;
		private double f_x = 0;
		private double f_y = 0; 
		private double f_z = 0;
		private double a_x = 0;
		private double a_y = 0;
		private double a_z = 0;
		private double v_x = 0;
		private double v_y = 0;
		private double v_z = 0;
		/**
		 * Velocity before the latest NewGeschwindigkeit call; NewPosition reads it, so the
		 * velocity step must run first.
		 */
		private double v_x_old = 0;
		private double v_y_old = 0;
		private double v_z_old = 0;
		private double p_x = 0;
		private double p_y = 0;
		private double p_z = 0;
		private double masse = 0;			// Masse in kg
		private String label = "unknonw";	// unbedingt einzigartig!
		private double time;				// Zeit
		private String verfahren = "Euler";	// Näherungsverfahren 
		private boolean inGraph = true;		// wird im Graph gezeichnet?
		/**
		 * Evaluator used for every formula of this object; initParameter and setParameter
		 * overwrite its variables before each use.
		 */
		MathEval math = new MathEval();
		/**
		 * Set by initParameter; each body's label prefixes the variables through which one body's
		 * force formula can read another's state, so labels must differ or their variables
		 * overwrite each other.
		 */
		private ArrayList<BewObjekt> BewegteObjekte;	// für die Variablen anderer Objekte
		
		
		
		
		
		
	// CONSTRUCTOR
		public BewObjekt() {
			
			// Defaultwert
			SetLabel("unknown");
			SetMasse(-1);
			SetGlKraft("0","0","0");
			SetStartGeschwindigkeit(-1,-1,-1);
			SetStartPosition(-1,-1,-1);
		}
		
		
		
		public BewObjekt(String label) {
			
			// Defaultwert
			SetLabel(label);
			SetMasse(1);
			SetGlKraft("0","0","0");
			SetStartGeschwindigkeit(0,0,0);
			SetStartPosition(0,0,0);
		}
		
		
		
		
		/**
		 * This constructor does not set the force formulas, so SetGlKraft must be called before
		 * any force evaluation.
		 */
		public BewObjekt(String label, double masse, double geschwindigkeit_x, 
				double geschwindigkeit_y, double geschwindigkeit_z, double position_x, double position_y, double position_z) {
			
			SetLabel(label);
			SetMasse(masse);
			SetStartGeschwindigkeit(geschwindigkeit_x, geschwindigkeit_y, geschwindigkeit_z);
			SetStartPosition(position_x, position_y, position_z);	
		}
		
		
		
		
		
	// SET - METHODEN
		public void SetLabel(String label){
			
			this.label = label;
		}
		
		public void SetMasse(double masse) {
			
			this.masse = masse;
		}
		
		public void SetGlKraft(String x, String y, String z) {
			
			glF_x = x;
			glF_y = y;
			glF_z = z;
		}
			
		public void SetStartGeschwindigkeit(double x, double y, double z) {
			
			startV_x = x;
			startV_y = y;
			startV_z = z;
		}
		
		public void SetStartPosition(double x, double y, double z) {
			
			startP_x = x;
			startP_y = y;
			startP_z = z;
		}
		
		public void SetTime(double time) {
			
			this.time = time;
		}
		
		public void SetVerfahren(String verfahren) {
			
			this.verfahren = verfahren;
		}
		
		public void SetInGraph(boolean inGraph) {
			
			this.inGraph = inGraph;
		}
			
		
		
		
		
		
		
		
	// GET - METHODEN
		public String GetLabel() {
			
			return label;
		}
		
		public String GetType() {
			
			return "unknown";
		}
		
		public double GetMasse() {
			
			return masse;
		}

		/**
		 * The coordinate must be "x", "y" or "z"; any other string gives 0, and the numeric
		 * getters below behave the same way.
		 */
		public double GetKraft(String koordinate) {
			
			if(koordinate.equals("x")) return f_x;
			if(koordinate.equals("y")) return f_y;
			if(koordinate.equals("z")) return f_z;
			return 0;
		}
		
		/**
		 * Returns the raw formula text; an unknown coordinate gives the string "error" instead of
		 * 0.
		 */
		public String GetGlKraft(String koordinate) {
			
			if(koordinate.equals("x")) return glF_x;
			if(koordinate.equals("y")) return glF_y;
			if(koordinate.equals("z")) return glF_z;
			return "error";
		}
		
		public double GetBeschleunigung(String koordinate) {
			
			if(koordinate.equals("x")) return a_x;
			if(koordinate.equals("y")) return a_y;
			if(koordinate.equals("z")) return a_z;
			return 0;
		}
		
		public double GetGeschwindigkeit(String koordinate) {
			
			if(koordinate.equals("x")) return v_x;
			if(koordinate.equals("y")) return v_y;
			if(koordinate.equals("z")) return v_z;
			return 0;
		}
		
		public double GetPosition(String koordinate) {
			
			if(koordinate.equals("x")) return p_x;
			if(koordinate.equals("y")) return p_y;
			if(koordinate.equals("z")) return p_z;
			return 0;
		}
		
		public double GetStartGeschwindigkeit(String koordinate) {
			
			if(koordinate.equals("x")) return startV_x;
			if(koordinate.equals("y")) return startV_y;
			if(koordinate.equals("z")) return startV_z;
			return 0;
		}
		
		public double GetStartPosition(String koordinate) {
			
			if(koordinate.equals("x")) return startP_x;
			if(koordinate.equals("y")) return startP_y;
			if(koordinate.equals("z")) return startP_z;
			return 0;
		}
		
		public double GetTime() {
			
			return time;
		}
		
		public String GetVerfahren() {
			
			return verfahren;
		}
		
		public boolean GetInGraph() {
			
			return inGraph;
		}
		
		
		
		
		
		
		
		
		

		
		
		
		
		
	//-------------------------------------------------------------------------------------------------------------------

		
		
		
		
			

	
	// ENGINE - REGION
		
		public void NewKraft() throws ArithmeticException {
			
			// Loads the current, unshifted state (h = 0) into the evaluator so the formulas see
			// this instant's time, positions and velocities.
			setParameter(0);
			
			f_x = math.evaluate(glF_x);
			f_y = math.evaluate(glF_y);
			f_z = math.evaluate(glF_z);
		}
	
		/**
		 * Newton's second law a = F/m per axis; e.g. mass 2 and force 10 give 5. Mass 0 yields
		 * zero acceleration instead of an infinite value.
		 */
		public void NewBeschleunigung() {
			
			// newBeschlenigung = 1/m * Newkraft
				
			if(masse != 0) {
				a_x = (1/masse)*f_x;
				a_y = (1/masse)*f_y;
				a_z = (1/masse)*f_z;
			}
			else {
				a_x = 0;
				a_y = 0;
				a_z = 0;
			}
		}
	
		/*
		 * Zwei Numerische FunktionenVerfahren: Euler & Heun
		 */
		public void NewGeschwindigkeit(double h) {
			
			// h ist Stepsize
			
			double g0X = 0;
			double g0Y = 0;
			double g0Z = 0;
			
			// Saved before the velocity changes because NewPosition needs both old and new values;
			// this also runs for an unrecognized method name, which leaves the velocity unchanged.
			v_x_old = v_x;
			v_y_old = v_y;
			v_z_old = v_z;
			
			switch(GetVerfahren()) {
			
				case "Euler" : 		
					// geschwindigkeit = a_alt * stepsize + geschwindigkeit
					v_x += a_x * h;
					v_y += a_y * h;
					v_z += a_z * h;
					
					break;
					
				case "Heun" : 		
					
					// Statuswerte t, pos, v aktualisiert, g0x...berechnen aktuell v
					// K1 = Daten aktuieren 
					// geschwindigkeit_neu = stepsize/2 * (g0 + g1) + geschwindigkeit_alt
					
					g0X = a_x;					// erster Beschleunigungswert wird gemerkt
					g0Y = a_y;
					g0Z = a_z;	
					
					double g1 = 0; 				// zweiter Beschleunigungswert
					
					 // Shifts the evaluator variables to the Euler-predicted state at t + h, so
					 // the formulas below give the force at the end of the step.
					 setParameter(h);
					
					// With mass 0 the acceleration is 0, as in NewBeschleunigung.
					g1 = masse != 0 ? (1/masse)*math.evaluate(glF_x) : 0;
					// Averages the start and end accelerations: with a = 10, an end value of 12
					// and h = 0.1, v grows by 0.05 * 22 = 1.1.
					v_x += (h/2) * (g0X + g1);
					g1 = masse != 0 ? (1/masse)*math.evaluate(glF_y) : 0;
					v_y += (h/2) * (g0Y + g1);
					g1 = masse != 0 ? (1/masse)*math.evaluate(glF_z) : 0;
					v_z += (h/2) * (g0Z + g1);
					
					// Restores the unshifted state so that later evaluations are not made at the
					// predicted point.
					setParameter(0);
					
					break;
			}	
		}
		
		public void NewPosition(double h) {
			
			// h ist Stepsize
			
			double g0 = 0;				// für Heun
			double g1 = 0;				// für Heun
			
			switch(GetVerfahren()) {
			
				case "Euler" : 	
					
					// Uses the velocity from before this step, as the explicit Euler rule
					// requires; e.g. an old v of 2 and h = 0.1 move the position by 0.2.
					p_x += (v_x_old * h);
					p_y += (v_y_old * h);
					p_z += (v_z_old * h);
					break;
					
				case "Heun" : 
					
					// position_neu = stepsize/2 * (k0 + k1) + position_alt 
					// k0 = alte V(Vx_alt, Vy_alt, Vz_alt) ; k1 = neue V
					g0 = v_x_old;
					g1 = v_x;			// neue Geschwindigkeit bei v_x
					// Trapezoid of the old and new velocity: old 2, new 3 and h = 0.1 move the
					// position by 0.05 * 5 = 0.25.
					p_x += (h/2) * (g0 + g1);
					
					g0 = v_y_old;
					g1 = v_y;
					p_y += (h/2) * (g0 + g1);
					
					g0 = v_z_old;
					g1 = v_z;
					p_z += (h/2) * (g0 + g1);
					
					break;
			}	
		}	
		
		/**
		 * Restores the start position and velocity, then recomputes force and acceleration so the
		 * first step starts from a valid acceleration; time is not reset here, and initParameter
		 * must have run because NewKraft needs the body list.
		 */
		public void reset() {
			
			p_x = startP_x;
			p_y = startP_y;
			p_z = startP_z;
			v_x = startV_x;
			v_y = startV_y;
			v_z = startV_z;
			
			NewKraft();					// bestimme Anfangswerte
			NewBeschleunigung();
		}
		
		
	/**
	 * Stores the body list and writes the current, unshifted state of this body and of each listed
	 * body into the evaluator; it must run before NewKraft, reset or a Heun step, since
	 * setParameter iterates this list.
	 */
	public void initParameter(ArrayList<BewObjekt> arrayList) {
		
		BewegteObjekte = arrayList;
		
		math.setVariable("m", masse);
		math.setVariable("t", time);
		math.setVariable("Px", p_x);
		math.setVariable("Py", p_y);
		math.setVariable("Pz", p_z);
		math.setVariable("Vx", v_x);
		math.setVariable("Vy", v_y);
		math.setVariable("Vz", v_z);
		math.setVariable("Ax", a_x);
		math.setVariable("Ay", a_y);
		math.setVariable("Az", a_z);
		
		
		for(int i = 0; i < BewegteObjekte.size(); i++) {
			
			BewObjekt z = BewegteObjekte.get(i);
			// Another body is addressed as its label plus a suffix, e.g. a body labelled b exposes
			// bPx and bM; its mass uses an uppercase M, unlike this body's own m.
			math.setVariable(z.GetLabel()+"M", z.masse);
			math.setVariable(z.GetLabel()+"T", z.time);
			math.setVariable(z.GetLabel()+"Px", z.p_x);
			math.setVariable(z.GetLabel()+"Py", z.p_y);
			math.setVariable(z.GetLabel()+"Pz", z.p_z);
			math.setVariable(z.GetLabel()+"Vx", z.v_x);
			math.setVariable(z.GetLabel()+"Vy", z.v_y);
			math.setVariable(z.GetLabel()+"Vz", z.v_z);
			math.setVariable(z.GetLabel()+"Ax", z.a_x);
			math.setVariable(z.GetLabel()+"Ay", z.a_y);
			math.setVariable(z.GetLabel()+"Az", z.a_z);
		}
	}
	
	/**
	 * Writes the Euler-predicted state after a step of length h: time + h, position + v*h,
	 * velocity + a*h; with h = 0 it writes the current state.
	 */
	private void setParameter(double h) {
		
		math.setVariable("m", masse);
		math.setVariable("t", time+h);
		math.setVariable("Px", p_x + v_x*h);
		math.setVariable("Py", p_y + v_y*h);
		math.setVariable("Pz", p_z + v_z*h);
		math.setVariable("Vx", v_x + a_x*h);
		math.setVariable("Vy", v_y + a_y*h);
		math.setVariable("Vz", v_z + a_z*h);
		// The acceleration is recomputed from the formulas, which at this point already see the
		// shifted time, position and velocity but still the previous acceleration values.
		math.setVariable("Ax", (1/masse)*math.evaluate(glF_x));
		math.setVariable("Ay", (1/masse)*math.evaluate(glF_y));
		math.setVariable("Az", (1/masse)*math.evaluate(glF_z));
		
		
		for(int i = 0; i < BewegteObjekte.size(); i++) {
			
			BewObjekt z = BewegteObjekte.get(i);
			math.setVariable(z.GetLabel()+"M", z.masse);
			// Other bodies' time is not shifted by h, while their position and velocity are
			// predicted the same way; their acceleration keeps its stored value.
			math.setVariable(z.GetLabel()+"T", z.time);
			math.setVariable(z.GetLabel()+"Px", z.p_x + z.v_x*h);
			math.setVariable(z.GetLabel()+"Py", z.p_y + z.v_y*h);
			math.setVariable(z.GetLabel()+"Pz", z.p_z + z.v_z*h);
			math.setVariable(z.GetLabel()+"Vx", z.v_x + z.a_x*h);
			math.setVariable(z.GetLabel()+"Vy", z.v_y + z.a_y*h);
			math.setVariable(z.GetLabel()+"Vz", z.v_z + z.a_z*h);
			math.setVariable(z.GetLabel()+"Ax", z.a_x);
			math.setVariable(z.GetLabel()+"Ay", z.a_y);
			math.setVariable(z.GetLabel()+"Az", z.a_z);
		}
	}
}
