/*
 * Swing panel that lists the simulation's moving objects in a single-selection list, with a menu
 * bar above it. Pressing "Neu" adds a sphere under the first free generated label, and pressing
 * "Löschen" removes the object whose label equals the selected entry. While the simulation runs,
 * both handlers change nothing and only write a notice to the info box. After a change the list is
 * rebuilt with setDaten, a row is reselected and the first properties tab is shown if
 * tp_Eigenschaften has been set.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import galbero.GalbeRo;
import galbero.bewegteObjekte.BewObjekt;
import galbero.bewegteObjekte.Kugel;

public class ListPanel extends JPanel{
	private static final long serialVersionUID = 1L;
	private GalbeRo simulation;
	ObjektList objektList = new ObjektList();
	/**
	 * Stays null until assigned from outside, so each handler checks it before switching tabs.
	 */
	public JTabbedPane tp_Eigenschaften = null;
	
	
	public ListPanel(GalbeRo simulation, final ObjektEigenschaftenPanel eigenschaftenObjekt, final InfoBox infoBox){
		this.simulation = simulation;
		setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);
		objektList.setFocusable(false);
		
		objektList.setSimulation(simulation);
		objektList.setPanel(eigenschaftenObjekt);
		objektList.setVisibleRowCount(10);
		objektList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		objektList.setSelectedIndex(0);
		objektList.setMinimumSize(new Dimension(60, 100));
		objektList.setFont(new Font("Tahoma", Font.PLAIN, 12));
		scrollPane.setViewportView(objektList);
		
		JMenuBar menuBar = new JMenuBar();
		add(menuBar, BorderLayout.NORTH);
		
		JMenu mnNeu = new JMenu("Neu");
		mnNeu.setFocusable(false);
		mnNeu.setRolloverEnabled(false);
		menuBar.add(mnNeu);
		
		
		
		JMenu mnLoeschen = new JMenu("Löschen");
		mnLoeschen.setFocusable(false);
		mnLoeschen.setRolloverEnabled(false);
		
		mnLoeschen.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(!simulation.isSimulate()){
					boolean objektShowInTable = false;
					BewObjekt z;
					for(Iterator<BewObjekt> it = simulation.getBewegteObjekte().iterator(); it.hasNext();){
						z = it.next();
						if(z.GetLabel().equals(objektList.getSelectedValue())){
							simulation.RemoveObject(z);
							// If the removed object was the one shown in the table, showing moves
							// to the first remaining object, or to a new Kugel when none remain.
							if(simulation.getObjektShowInTable().equals(z)){
								objektShowInTable = true;
							}
							break;
						}
					}	
					if(objektShowInTable){
						if(simulation.getBewegteObjekte().size() > 0){
							simulation.setObjektShowInTable(simulation.getBewegteObjekte().get(0));
						} else {
							simulation.setObjektShowInTable(new Kugel());
						}
					}
					int selectedIndex = 0;
					// The index is read before setDaten rebuilds the list. Example: with three
					// objects and row 2 selected, the size after removal is 2, so row 1 is
					// selected; otherwise the same index now holds the following object.
					if(objektList.getSelectedIndex() == simulation.getBewegteObjekte().size()){
						selectedIndex = objektList.getSelectedIndex()-1;
					} else {
						selectedIndex = objektList.getSelectedIndex();
					}
					objektList.setDaten();
					
					objektList.setSelectedIndex(selectedIndex);
					if(tp_Eigenschaften != null){
						tp_Eigenschaften.setSelectedIndex(0);
					}
						
				}else{
					infoBox.addLine("Bitte zuerst die aktive Simulation beenden");
				}
			}
		});
		
		menuBar.add(mnLoeschen);
		
		mnNeu.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int index = 0;
				boolean added = false;
				if(!simulation.isSimulate()){
					// first unused label "NeueKugel<n>"
					while(!added){
						if(LabelFrei("NeueKugel"+index)){
							simulation.AddObject(new Kugel("NeueKugel"+index));
							// The only object after adding, so it becomes the one shown in the
							// table.
							if(simulation.getBewegteObjekte().size() == 1){
								simulation.setObjektShowInTable
								(simulation.getBewegteObjekte().get(0));
							}
							added = true;
						} else index++;
					}
					objektList.setDaten();
					if(tp_Eigenschaften != null){
						tp_Eigenschaften.setSelectedIndex(0);
					}
					// Selects the last row, at the object count minus one.
					objektList.setSelectedIndex(simulation.AnzahlObjekte()-1);
					
				} else {
					infoBox.addLine("Bitte zuerst die aktive Simulation beenden");
				}
			}
		});
			
	}
	
	/**
	 * Scans every object with no early exit and returns false if any label equals t; with no
	 * objects it returns true.
	 */
	private boolean LabelFrei(String t){
		BewObjekt z;
		boolean frei = true;
		
		for(Iterator<BewObjekt> it = simulation.getBewegteObjekte().iterator(); it.hasNext();){
			z = it.next();
			if(z.GetLabel().equals(t)) frei = false;	
		}
		return frei;
	}
	
	public void setDaten(){
		objektList.setDaten();
	}
}
