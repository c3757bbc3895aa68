/*
 * Defines a menu with one item per preset simulation example. Each item's mouse-release listener
 * works only while no simulation is running. It clears the graph, the object list and the table,
 * then copies one row of config into the simulation and the graph. It builds Kugel objects from
 * the rows of objects that the example lists and marks which ones are graphed and which one is
 * shown in the table. Finally it refreshes the property and list panels. If a simulation is
 * running, it writes a message to the error box instead.
 */
package beispiele;

import GUI.GUITable;
import GUI.Graphen;
import GUI.InfoBox;
import GUI.ListPanel;
import GUI.ObjektEigenschaftenPanel;
import GUI.SimulationEigenschaftenPanel;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import galbero.GalbeRo;
import galbero.bewegteObjekte.Kugel;

public class Beispiele extends JMenu {

	private static final long serialVersionUID = 1L;

	/**
	 * Columns: name, mass, force formulas for x, y and z, start position x, y, z, start velocity
	 * x, y, z. Numeric entries must be written as doubles (1.0, not 1), because a (double) cast on
	 * an Object only unboxes a Double; an Integer would throw ClassCastException. Rows 6 and 7
	 * share a name and differ only in the -0.5*Vx damping term.
	 */
	Object[][] objects = {
			{"Federschwingung",1.0,"-0.5*Px","0","0",5.0,0.0,0.0,0.0,0.0,0.0},
			{"FederschwingungGedämpft",1.0,"-0.5*Px-0.15*Vx","0","0",1.0,0.0,0.0,0.0,0.0,0.0},
			{"Schwinger",1.0,"-10*Px-0.1*Vx+10*ErregerPx","0","0",0.0,0.0,0.0,0.0,0.0,0.0},
			{"Erreger",1.0,"-0.5*Px","0","0",5.0,0.0,0.0,0.0,0.0,0.0},
			{"Kreisbahn",1.0,"-Px/100","-Py/100","0",10.0,0.0,0.0,0.0,1.0,0.0},
			{"ErzwungeneSchwingung",1.0,"-10*Px-0.1*Vx+20*sin(0.5*t)","0","0",0.0,0.0,0.0,0.0,0.0,0.0},
			{"NichtLineareSchwingung",1.0,"-9.81-2*490.5*(sqrt(2^2+Px^2)-2.4)*Px/(sqrt(2^2+Px^2))-0.5*Vx","0","0",3.0,0.0,0.0,0.0,0.0,0.0},
			{"NichtLineareSchwingung",1.0,"-9.81-2*490.5*(sqrt(2^2+Px^2)-2.4)*Px/(sqrt(2^2+Px^2))","0","0",3.0,0.0,0.0,0.0,0.0,0.0},
			{"Energie",1.0,"NichtLineareSchwingungM*9.81*NichtLineareSchwingungPx+0.5*NichtLineareSchwingungM*NichtLineareSchwingungVx^2+490.5*(sqrt(2^2+NichtLineareSchwingungPx^2)-2.4)^2","0","0",0.0,0.0,0.0,0.0,0.0,0.0}};

	/**
	 * Columns: start time, end time, iterations, method name, plot every n iterations, x axis, y
	 * axis, graph precision. The listener casts these with (int) and (String), so entries must
	 * stay Integer and String literals.
	 */
	Object[][] config = {{0,50,1000000,"Heun",100,"Zeit","p_x",5},
			{0,20,1000000,"Heun",100,"Zeit","p_x",5},
			{0,100,1000000,"Heun",500,"p_x","p_y",1},
			{0,8,1000000,"Heun",100,"Zeit","p_x",5},
			{0,8,1000000,"Heun",1000,"Zeit","a_x",1}
	};

	/**
	 * Object numbers are row indices into objects, but inGraph and inTable are positions within
	 * that object list. Example: "2,3" with inGraph "0,1" graphs both Schwinger and Erreger, and
	 * inTable "0" puts Schwinger in the table.
	 */
	Object[][] bsps =  { //Name, config-Index, Objekte (nr), inGraph, inTable
			{"Federschwingung",1,"0","0","0"},
			{"gedämpfte Federschwingung ",0,"1","0","0"},
			{"erzwungene Schwingung",0,"5","0","0"},
			{"erzwungene Schwingung mit Erreger",0,"2,3","0,1","0"},
			{"Kreisbahn",2,"4","0","0"},
			{"nichtlineare Schwingung",3,"6","0","0"},
			{"Energie nichtlineare Schwingung",4,"7,8","1","1"}
	};

	private ArrayList<JMenuItem> menuList = new ArrayList<JMenuItem>(); 

	public Beispiele(String name, final GalbeRo simulation, final InfoBox errorbox, 
			final Graphen graph, final ObjektEigenschaftenPanel eigenschaftenObjekt, 
			final SimulationEigenschaftenPanel eigenschaftenSimulation,
			final ListPanel objektPanel, final JTabbedPane tp_Eigenschaften, final GUITable table)
	{
		super(name);
		
		setMargin(new Insets(0,12,0,0));
		
		for (int i = 0; i<bsps.length;i++)
		{
			// The anonymous listener can only capture a final local, so the loop index is copied
			// here.
			final int j = i;
			menuList.add(new JMenuItem((String) bsps[i][0]));
			add(menuList.get(i));
			
			menuList.get(i).addMouseListener(new MouseAdapter() 
			{
				public void mouseReleased(MouseEvent arg0) 
				{
					// Loading while a run is active would swap objects out under it, so the whole
					// load is skipped.
					if(!simulation.isSimulate())
					{					
						// Cleared first so objects and plotted data from the previous example do
						// not mix with the new one.
						graph.clear();
						simulation.getBewegteObjekte().clear();
						table.clear();
						
						// The config row comes from column 1 of bsps. For Kreisbahn that is row 2:
						// times 0 to 100, a point every 500 iterations, p_x on the x axis against
						// p_y, precision 1.
						simulation.SetStartzeit((int) config[(int) bsps[j][1]][0]);
						simulation.SetEndzeit((int) config[(int) bsps[j][1]][1]);
						simulation.SetIterationen((int) config[(int) bsps[j][1]][2]);
						simulation.setVerfahren((String) config[(int) bsps[j][1]][3]);
						simulation.setDarstellungs_haeufigkeit((int) config[(int) bsps[j][1]][4]);
						graph.setxAchse((String) config[(int) bsps[j][1]][5]);
						graph.setyAchse((String) config[(int) bsps[j][1]][6]);
						graph.setPrecision((int) config[(int) bsps[j][1]][7]);
						
						// Splits on commas only, so the lists must not contain spaces; parseInt("
						// 3") throws NumberFormatException.
						String [] nrString = ((String) bsps[j][2]).split(",");
						int[] nr = new int[nrString.length];
						for (int x = 0; x < nrString.length; x++)
						{
							nr[x] = Integer.parseInt(nrString[x]);
						}
						String [] inGraphString = ((String) bsps[j][3]).split(",");
						int[] inGraph = new int[inGraphString.length];
						for (int x = 0; x < inGraphString.length; x++)
						{
							inGraph[x] = Integer.parseInt(inGraphString[x]);
						}
						String inTableString = ((String) bsps[j][4]);
						int inTable = Integer.parseInt(inTableString);
						
						Kugel[] objekte = new Kugel[nr.length];
						
						for (int z = 0; z< nr.length; z++)
						{
							objekte[z] = new Kugel((String) objects[nr[z]][0]);
							// Every object starts ungraphed, so only those named in the inGraph
							// list end up plotted.
							objekte[z].SetInGraph(false);
							objekte[z].SetMasse((double) objects[nr[z]][1]);
							objekte[z].SetGlKraft((String) objects[nr[z]][2],(String) objects[nr[z]][3],(String) objects[nr[z]][4]);
							objekte[z].SetStartPosition((double) objects[nr[z]][5],(double) objects[nr[z]][6],(double) objects[nr[z]][7]);
							objekte[z].SetStartGeschwindigkeit((double) objects[nr[z]][8],(double) objects[nr[z]][9],(double) objects[nr[z]][10]);
							simulation.AddObject(objekte[z]);
						}
						
						// Each index must be smaller than the number of objects in this example,
						// or an ArrayIndexOutOfBoundsException is thrown.
						for (int a = 0; a < inGraph.length; a++)
							objekte[inGraph[a]].SetInGraph(true);
						
						simulation.setObjektShowInTable(objekte[inTable]);
						
						eigenschaftenObjekt.update();
						eigenschaftenSimulation.update();
						objektPanel.setDaten();
						
						// Switches the properties tabbed pane to its second tab once the panels
						// hold the new data.
						tp_Eigenschaften.setSelectedIndex(1);
					}
					else
					{
						errorbox.addLine("Bitte zuerst die aktive Simulation beenden");
					}
				}
			});
		}
	}
	        
}
