/*
 * Builds and wires the main Swing window that edits, runs and saves a simulation of moving balls.
 * The constructor creates two static queues and gives each to a display component, a chart and a
 * table, that runs on its own daemon thread. It also passes both queues to the simulation object,
 * so the views receive simulation output through them. It then lays out nested split and tabbed
 * panes, links the property panels and the object list to the simulation, and registers mouse
 * listeners for start, stop, new, open, save and CSV export. main must set the look and feel
 * before the frame is built, and initFrame runs last to fill the panels.
 */
package GUI;

import beispiele.Beispiele;

import csv.Save;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;
import javax.xml.parsers.ParserConfigurationException;

import net.miginfocom.swing.MigLayout;

import org.xml.sax.SAXException;

import galbero.GraphDaten;
import galbero.SimulationSettings;
import galbero.GalbeRo;
import galbero.bewegteObjekte.Kugel;

import xml.DOMBuilder;
import xml.Load;

public class Simulation_Frame extends JFrame {
	//Pipes
	private static final LinkedBlockingQueue<GraphDaten> simulationToGraphPipe = new LinkedBlockingQueue<GraphDaten>();
	/**
	 * Second queue, given to the table view and to the simulation.
	 */
	private static final LinkedBlockingQueue<GraphDaten> simulationToTablePipe = new LinkedBlockingQueue<GraphDaten>();

	private static final long serialVersionUID = 1L;
	/**
	 * Last file used by open, save or export, and the folder each chooser starts in. Starting as
	 * "." opens the first chooser in the working directory. Given a plain file, JFileChooser uses
	 * its parent folder.
	 */
	private File file = new File(".");
	private Thread Graph_Thread;
	private Thread Table_Thread;
	/**
	 * Created once in the constructor and shared by every listener and panel; all actions read or
	 * change this one object.
	 */
	private GalbeRo simulation;

	// Hauptmenues
	private JMenuBar mb_Main = new JMenuBar();
	private JMenu mnDatei = new JMenu("Datei");
	private JMenuItem mntmOeffnen = new JMenuItem("\u00D6ffnen");
	private JMenuItem mntmSpeichern = new JMenuItem("Speichern");
	private JMenuItem mntmNeu = new JMenuItem("Neu");
	private JMenuItem mntmSchliessen = new JMenuItem("Schliessen");
	private final JMenu mnSimulation = new JMenu("Simulation");
	private final JMenuItem mntmStop = new JMenuItem("Stop");
	private final JMenuItem mntmStart = new JMenuItem("Start");
	private JMenu mnAnsicht = new JMenu("Ansicht");
	private JCheckBoxMenuItem chckbxmntmInfobox = new JCheckBoxMenuItem("InfoBox");
	private JMenu mnHilfe = new JMenu("Hilfe");

	//Hauptframe
	private JPanel contentPane = new JPanel();
	private JSplitPane sp_Main = new JSplitPane();
	
	//Linke Hauptmenue
	private JPanel pn_Left = new JPanel();
	private JSplitPane splitPane = new JSplitPane();
	private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	//--Panel Grafik
	private JPanel Graph = new JPanel();
	/**
	 * Receives the graph queue at construction and later runs as Graph_Thread.
	 */
	private Graphen jFreeChart = new Graphen("Simulationsgraph", simulationToGraphPipe);
	//--Panel Tabellen
	private GUITable table = new GUITable(simulationToTablePipe);
	//Infobox
	private JScrollPane sbrText = new JScrollPane(infoBox);
	/**
	 * Static, so it is initialized when the class loads, before the instance field sbrText is
	 * built; the scroll pane therefore wraps a non-null box.
	 */
	private static InfoBox infoBox = new InfoBox(1, 1);
	
	//Rechte Hauptmenue
	private JSplitPane sp_Right = new JSplitPane();
	//--obere Seite
	private final JTabbedPane tpObjekte = new JTabbedPane(JTabbedPane.TOP);
	private JPanel listPanel = new JPanel();
	private ListPanel objektPanel;

	// --Objekt Liste und Simulation Liste TABS
	private JTabbedPane tp_Eigenschaften = new JTabbedPane(JTabbedPane.TOP);
	private JScrollPane scrollPane_ObjektEigenschaften = new JScrollPane();
	private ObjektEigenschaftenPanel eigenschaftenObjekt = new ObjektEigenschaftenPanel();
	private JScrollPane scrollPane_SimulationEigenschaften = new JScrollPane();
	//untere Seite
	private JPanel pn_right_bottom = new JPanel();
	private JPanel pn_Buttons = new JPanel();
	private JButton btnStop = new JButton("Stop");
	private final JButton btnStart = new JButton("Start");
	//--Panel Tabelle
	private JLabel lblTableLabel = new JLabel("Kugel 0");
	private JPanel Tabelle = new JPanel();
	private JScrollPane scrollPane = new JScrollPane();
	private SimulationEigenschaftenPanel eigenschaftenSimulation = new SimulationEigenschaftenPanel();
	
	
	
	private JProgressBar progressBar;
	private final JPanel TableLabelPane = new JPanel();
	private final JPanel pn_Fortschritt = new JPanel();
	private final JMenu mnExportieren = new JMenu("Exportieren");
	private final JMenuItem mntmCsv = new JMenuItem("als CSV exportieren");
	private Beispiele mnBeispiele;

	/**
	 * Chooses the branch in initLookAndFeel; with "Nimbus" the THEME value below is never read.
	 */
	static final String LOOKANDFEEL="Nimbus";
	static final String THEME = "DefaultMetal";
	

	/**
	 * Erzeugt einen Dialog mit der GUI, die zur Steuerung der Simulation dient
	 */
	public Simulation_Frame() {
		// Both property panels are initialized before anything else is handed to them.
		eigenschaftenObjekt.initialize();
		eigenschaftenSimulation.initialize();

		// Both views are Runnables. As daemon threads they do not keep the JVM alive on their own.
		// They start before the simulation exists, since they need only the queues.
		Graph_Thread = new Thread(jFreeChart);
		Graph_Thread.setDaemon(true);
		Table_Thread = new Thread(table);
		Table_Thread.setDaemon(true);
		Graph_Thread.start();
		Table_Thread.start();
		// The queues reach the simulation both as arguments here and through the setters below.
		simulation = createSimulation(simulationToGraphPipe, simulationToTablePipe);
		simulation.setErrorbox(infoBox);
		simulation.setSimulationToGraphPipe(simulationToGraphPipe);
		simulation.setSimulationToTablePipe(simulationToTablePipe);
		simulation.setGraphen(jFreeChart);
		simulation.setEigenschaftenObjekt(eigenschaftenObjekt);
		simulation.setEigenschaftenSimulation(eigenschaftenSimulation);
		
		// Preferred size is 3/5 of the screen width and 2/3 of the screen height plus 60, using
		// integer division; a 1920x1080 screen gives 384*3 = 1152 by 360*2+60 = 780.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		setPreferredSize(new Dimension((dim.width / 5) * 3,(dim.height / 3) * 2 + 60));

		setMinimumSize(new Dimension(650, 500));
		setTitle("Simulation Alpha " + SimulationSettings.VERSION_PUNKT);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		// This first pack sizes the frame so that setLocationRelativeTo(null) can center it on
		// screen. A second pack at the end sizes it to the finished content.
		pack();
		setLocationRelativeTo(null);
		
		setJMenuBar(mb_Main);
		mb_Main.add(mnDatei);
		mntmNeu.setMargin(new Insets(0, 12, 0, 0));
		mnDatei.add(mntmNeu);
		mntmOeffnen.setMargin(new Insets(0, 12, 0, 0));
		mnDatei.add(mntmOeffnen);
		mntmSpeichern.setMargin(new Insets(0, 12, 0, 0));
		mnDatei.add(mntmSpeichern);
		mnExportieren.setMargin(new Insets(0, 12, 0, 0));
		mnDatei.add(mnExportieren);
		mnExportieren.add(mntmCsv);
		mb_Main.add(mnSimulation);
		mnSimulation.add(mntmStart);
		mnSimulation.add(mntmStop);
		mb_Main.add(mnAnsicht);
		
		chckbxmntmInfobox.setSelected(true);
		mnAnsicht.add(chckbxmntmInfobox);
		mb_Main.add(mnHilfe);
		// The left side, with the chart and table, takes 70% of any extra width when the frame
		// grows.
		sp_Main.setResizeWeight(0.7);
		sp_Main.setContinuousLayout(true);
		contentPane.add(sp_Main, BorderLayout.CENTER);
		
		//Linke Hauptmenue
		pn_Left.setMinimumSize(new Dimension(300, 50));
		sp_Main.setLeftComponent(pn_Left);
		pn_Left.setLayout(new BorderLayout(0, 0));
		pn_Left.add(splitPane, BorderLayout.CENTER);
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane.setContinuousLayout(true);
		// A minimum height of 350 keeps the chart and table tabs from being squeezed by the info
		// box below them.
		tabbedPane.setMinimumSize(new Dimension(5, 350));
		splitPane.setLeftComponent(tabbedPane);
		sbrText.setAutoscrolls(true);
		sbrText.setSize(new Dimension(0, 70));
		sbrText.setMinimumSize(new Dimension(0, 50));
		splitPane.setRightComponent(sbrText);
		tabbedPane.addTab("JFreeChart", null, Graph, null);
		
		Graph.setLayout(new BorderLayout(0, 0));
		Graph.add(jFreeChart, BorderLayout.CENTER);
		jFreeChart.setLayout(new BoxLayout(jFreeChart, BoxLayout.X_AXIS));
		jFreeChart.setVisible(true);
		tabbedPane.addTab("Tabelle", null, Tabelle, null);
		
		Tabelle.setLayout(new BorderLayout(0, 0));
		Tabelle.add(scrollPane);
		scrollPane.setViewportView(table);
		Tabelle.add(TableLabelPane, BorderLayout.NORTH);
		TableLabelPane.setBackground(SystemColor.textHighlightText);
		TableLabelPane.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		TableLabelPane.add(lblTableLabel);
		lblTableLabel.setForeground(SystemColor.textText);
		lblTableLabel.setFont(new Font("Tahoma", Font.BOLD, 12));
		lblTableLabel.setBackground(SystemColor.controlLtHighlight);
		// The info box is read-only output for status and error lines from the simulation, the
		// panels and the file actions.
		infoBox.setFocusable(false);
		infoBox.setMinimumSize(new Dimension(4, 5));
		infoBox.setEditable(false);
		infoBox.setWrapStyleWord(true);
		infoBox.setLineWrap(true);
		sbrText.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sbrText.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sbrText.setMaximumSize(new Dimension(0, 100));
		
		//Rechte Hauptmenue
		sp_Right.setMinimumSize(new Dimension(310, 25));
		sp_Right.setResizeWeight(0.5);
		sp_Right.setOrientation(JSplitPane.VERTICAL_SPLIT);
		sp_Right.setContinuousLayout(true);
		sp_Main.setRightComponent(sp_Right);
		sp_Right.setRightComponent(pn_right_bottom);
		pn_right_bottom.setLayout(new BorderLayout(0, 0));
		pn_right_bottom.add(tp_Eigenschaften, BorderLayout.CENTER);
		
		// Tab order matters: "Objekt" is index 0 and "Simulation", added below, is index 1; the
		// setSelectedIndex(0) and setSelectedIndex(1) calls elsewhere rely on this order.
		tp_Eigenschaften.addTab("Objekt", null, scrollPane_ObjektEigenschaften, null);

		scrollPane_ObjektEigenschaften.setMinimumSize(new Dimension(23, 60));
		eigenschaftenObjekt.setMinimumSize(new Dimension(10, 10));
		eigenschaftenObjekt.setSimulation(simulation);
		eigenschaftenObjekt.setErrorbox(infoBox);
		
		
//Buttons "Start Stop"
		pn_right_bottom.add(pn_Buttons, BorderLayout.SOUTH);
		pn_Buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		pn_Buttons.add(btnStart);
		pn_Buttons.add(btnStop);

		
		
		progressBar = new JProgressBar();
		// The progress bar is created here and handed to the simulation before it is placed in
		// pn_Fortschritt further down.
		simulation.setProgressBar(progressBar);
		scrollPane_ObjektEigenschaften.setViewportView(eigenschaftenObjekt);

		
		scrollPane_SimulationEigenschaften.setMinimumSize(new Dimension(1, 1));
		tp_Eigenschaften.addTab("Simulation", null, scrollPane_SimulationEigenschaften, null);
		scrollPane_SimulationEigenschaften.setViewportView(eigenschaftenSimulation);
		eigenschaftenSimulation.setSimulation(simulation);
		eigenschaftenSimulation.setGraph(jFreeChart);
		eigenschaftenSimulation.setTable(table);
		
		
		//objektPanel
		sp_Right.setLeftComponent(listPanel);
		listPanel.setLayout(new BorderLayout(0, 0));
		// ListPanel gets the property tab pane so it can switch tabs itself. eigenschaftenObjekt
		// then gets the list, which links selections to the property panel.
		objektPanel = new ListPanel(simulation, eigenschaftenObjekt, infoBox);
		objektPanel.tp_Eigenschaften = tp_Eigenschaften;
		tpObjekte.setFocusable(false);
		listPanel.add(tpObjekte, BorderLayout.CENTER);
		tpObjekte.addTab("Objekte", null, objektPanel, null);
		
		eigenschaftenObjekt.setObjektList(objektPanel.objektList);
		
		// Gives the object list the top 170 pixels of the right side.
		sp_Right.setDividerLocation(170);
		pn_Fortschritt.setMaximumSize(new Dimension(32767, 10));
		pn_Fortschritt.setMinimumSize(new Dimension(0, 10));
		
		
		//Fortschrittsanzeige
		contentPane.add(pn_Fortschritt, BorderLayout.SOUTH);
		pn_Fortschritt.setLayout(new MigLayout("", "[grow,fill]", "[]"));
		progressBar.setStringPainted(true);
		progressBar.setFocusable(false);
		progressBar.setMinimumSize(new Dimension(0, 0));
		pn_Fortschritt.add(progressBar, "cell 0 0,growx,aligny center");
		//Beispiele
		
		mnBeispiele = new Beispiele("Beispiele", simulation, infoBox, jFreeChart, eigenschaftenObjekt, eigenschaftenSimulation, objektPanel, tp_Eigenschaften, table);
		mnDatei.add(mnBeispiele);
		mntmSchliessen.setHorizontalAlignment(JMenuItem.CENTER);
		mntmSchliessen.setIcon(new ImageIcon(Simulation_Frame.class.getResource("/javax/swing/plaf/metal/icons/ocean/paletteClose-pressed.gif")));
		mnDatei.add(mntmSchliessen);
		
		
		
		
//ActionListener & Co.
		chckbxmntmInfobox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				// With the info box hidden, the split pane is disabled so that its divider cannot
				// be dragged. updateUI forces a relayout of the pane. When the box is shown or
				// hidden, the divider location is reset (-1), so the pane is laid out from the
				// preferred sizes again and a shown box gets back its first height.
				splitPane.setEnabled(chckbxmntmInfobox.getState());
				if (sbrText.isVisible() != chckbxmntmInfobox.getState()) splitPane.setDividerLocation(-1);
				sbrText.setVisible(chckbxmntmInfobox.getState());
				splitPane.updateUI();
			}
		});


		// Stops the simulation and re-enables every direct child of both property panels;
		// components nested deeper keep their state. The button acts when pressed, the menu item
		// below when released.
		btnStop.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {

				simulation.stop();
				Component[] components = eigenschaftenObjekt.getComponents();
				for (int i = 0; i < components.length; i++) components[i].setEnabled(true);
				components = eigenschaftenSimulation.getComponents();
				for (int i = 0; i < components.length; i++) components[i].setEnabled(true);
			}
		});
	
		mntmStop.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent arg0) {
				simulation.stop();
				Component[] components = eigenschaftenObjekt.getComponents();
				for (int i = 0; i < components.length; i++) components[i].setEnabled(true);
				components = eigenschaftenSimulation.getComponents();
				for (int i = 0; i < components.length; i++) components[i].setEnabled(true);
			}
		});
		
		// Start is refused while a run is active. Otherwise the chart and table are cleared first
		// so the new run's data is not mixed with the last, setAll is called on the object panel,
		// and berechnen starts the run.
		btnStart.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent arg0) {
				if (! simulation.isSimulate()) { // Simulation wird nicht bereits ausgeführt, also neu ausführen
					jFreeChart.clear();
					table.clear();
					eigenschaftenObjekt.setAll();
					simulation.berechnen();
				} else {
					infoBox.addLine("Simulation bereits gestartet!");
				}
			}
		});
		
		mntmStart.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent arg0) {
				if (! simulation.isSimulate()) { // Simulation wird nicht bereits ausgeführt, also neu ausführen
					jFreeChart.clear();
					table.clear();
					eigenschaftenObjekt.setAll();
					simulation.berechnen();
				} else {
					infoBox.addLine("Simulation bereits gestartet!");
				}
			}
		});
		
		// Ends the JVM directly with exit status 2.
		mntmSchliessen.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				System.exit(2);
			}
		});
		
		final Component owner = this;
		mnHilfe.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// The help window is centered on this frame, then moved 300 pixels left and 300
				// pixels up from there.
				Hilfe hilfe = new Hilfe();
				hilfe.setLocationRelativeTo(owner);
				hilfe.setLocation(hilfe.getLocation().x-300, hilfe.getLocation().y-300);
				hilfe.pack();
			}
		});
		
		// Any click in the object list switches the property tabs back to "Objekt".
		objektPanel.objektList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				tp_Eigenschaften.setSelectedIndex(0); // Bei einer neuen Auswahl, bitte zum ersten Tab wechseln
			}
		});
		

		// "Neu" is refused during a run. It clears all objects, then sets times 0 to 10, 1000000
		// iterations, Heun, display frequency 20 and chart precision 5. It adds one ball of mass 1
		// at the origin with zero force on all three axes and makes it the table object.
		mntmNeu.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent arg0) {
				if (! simulation.isSimulate()) {
					simulation.getBewegteObjekte().clear();
					simulation.SetStartzeit(0);
					simulation.SetEndzeit(10);
					simulation.SetIterationen(1000000);
					simulation.setVerfahren("Heun");
					simulation.setDarstellungs_haeufigkeit(20);
					jFreeChart.setPrecision(5);
					// Refreshes the list while it is still empty, before the new ball is added.
					objektPanel.setDaten();
					tp_Eigenschaften.setSelectedIndex(1);
					// Jetzt erzeuge erstes Objekt
					jFreeChart.clear();
					table.clear();
					Kugel kugel1 = new Kugel("Kugel");
					kugel1.SetMasse(1);
					kugel1.SetStartPosition(0, 0, 0);
					kugel1.SetGlKraft("0", "0", "0");
					simulation.AddObject(kugel1);
					simulation.setObjektShowInTable(kugel1);
					// aktualisiere alle Panels
					eigenschaftenObjekt.update();
					eigenschaftenSimulation.update();
					// Second refresh, now including the new ball.
					objektPanel.setDaten();
				} else {
					infoBox.addLine("Bitte zuerst die aktive Simulation beenden");
				}
			}
		});
		
		
		
		// Opening is refused during a run. The chosen file is stored in file before loading, so
		// the next chooser starts there even if loading fails.
		mntmOeffnen.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent arg0) {
				if (! simulation.isSimulate()) {
					JFileChooser chooser = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter(	"XML Simulations Datei", "xml");
					chooser.setFileFilter(filter);
					if (file != null) {
						chooser.setCurrentDirectory(file);	// last file oder "."
					} else {
						chooser.setCurrentDirectory(new File("."));
					}
					chooser.showDialog(null, "Datei öffnen");
					file = chooser.getSelectedFile();
					try {
						// Load.load reports success as a boolean. Only on true are the panels
						// refreshed, the Simulation tab shown, and the chart and table emptied; on
						// false the views stay as they were.
						if (Load.load(file, simulation, infoBox, jFreeChart)) {
							eigenschaftenObjekt.update();
							eigenschaftenSimulation.update();
							objektPanel.setDaten();
							tp_Eigenschaften.setSelectedIndex(1);
							// Alles auf Anfang setzen
							jFreeChart.clear();
							table.clear();
						}
					} catch (ParserConfigurationException e) {
						infoBox.addLine("Fehler beim Laden der Datei \"" + file.getName() + "\"");
						e.printStackTrace();
					} catch (SAXException e) {
						infoBox.addLine("Fehler beim Laden der Datei \"" + file.getName() + "\"");
						e.printStackTrace();
					} catch (IOException e) {
						infoBox.addLine("Fehler beim Laden der Datei \"" + file.getName() + "\"");
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						infoBox.addLine("Fehler beim Laden der Datei \"" + file.getName() + "\"");
						e.printStackTrace();
					}	
				} else {
					infoBox.addLine("Bitte zuerst die aktive Simulation beenden");
				}
			}
		});
		
		mntmSpeichern.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent arg0) {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("XML Simulations Datei", "xml");
				chooser.setFileFilter(filter);
				// Removing the accept-all filter leaves the XML filter as the only choice.
				chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
				if (file != null) {
					chooser.setCurrentDirectory(file);	// last file oder "."
				} else {
					chooser.setCurrentDirectory(new File("."));
				}
				chooser.showDialog(null, "Speichern unter");
				if(chooser.getSelectedFile() != null){
					String pfad = chooser.getSelectedFile().getPath();
					// The check is case-sensitive: "lauf" becomes "lauf.xml", and "lauf.XML"
					// becomes "lauf.XML.xml".
					if (!pfad.endsWith(".xml")) pfad += ".xml";
					file = new File(pfad);
					// Gathers the run settings from the simulation, and the axes and precision
					// from the chart, into one settings object. That object is written together
					// with the list of moving objects.
					SimulationSettings einstellungen = new SimulationSettings();
					einstellungen.setStarttime(simulation.GetStartzeit());
					einstellungen.setEndtime(simulation.GetEndzeit());
					einstellungen.setIterationen(simulation.GetIterationen());
					einstellungen.setVerfahren(simulation.getVerfahren());
					einstellungen.setDarstellungs_haeufigkeit(simulation.getDarstellungs_haeufigkeit());
					// The table object is saved by its label, so it must be set when saving.
					einstellungen.setObjektShowInTable(simulation.getObjektShowInTable().GetLabel());
					einstellungen.setxAchse(jFreeChart.getxAchse());
					einstellungen.setyAchse(jFreeChart.getyAchse());
					einstellungen.setPrecision(jFreeChart.getPrecision());
					DOMBuilder.save(file, infoBox, einstellungen, simulation.getBewegteObjekte());
				}
			}
		});
		
		// CSV export shares the field file with the XML actions, so after an export the next open
		// or save dialog starts in the export's folder.
		mntmCsv.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				JFileChooser chooser = new JFileChooser();
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("CSV (Semikolon-getrennt)", "csv");
				chooser.setFileFilter(filter);
				chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
				if (file != null) {
					chooser.setCurrentDirectory(file);	// last file oder "."
				} else {
					chooser.setCurrentDirectory(new File("."));
				}
				chooser.showDialog(null, "Speichern unter");
				if(chooser.getSelectedFile() != null){
					String pfad = chooser.getSelectedFile().getPath();
					// Same rule as for XML: a missing ".csv" suffix is appended, and the check is
					// case-sensitive.
					if (!pfad.endsWith(".csv")) pfad += ".csv";
					file = new File(pfad);
					try {
						// Writes the table's data with the label of the table object. An
						// IOException only adds a line to the info box.
						Save.exportTableDataToCSV(table, file, simulation.getObjektShowInTable().GetLabel());
						infoBox.addLine("Datei \"" + file.getName() + "\" erfolgreich gespeichert");
					} catch (IOException e) {
						infoBox.addLine("Fehler beim Speichern der Datei \"" + file.getName() + "\"");
					}
				}
			}
		});

		// Runs on every property change of sp_Main, including divider moves. While the checkbox is
		// selected, the left pane's vertical divider follows the main divider. With main divider
		// 400 and left pane height 600, 600 > 500, so the vertical divider goes to 450. With
		// height 480, it goes to 430 and the main divider is moved to 380.
		sp_Main.addPropertyChangeListener(new PropertyChangeListener() {
		        public void propertyChange(PropertyChangeEvent evt) {
		        		if (eigenschaftenSimulation.chckbxGraphQuadratisch.isSelected()) {
		        			if (splitPane.getHeight() > sp_Main.getDividerLocation() + 100) {
		        				splitPane.setDividerLocation(sp_Main.getDividerLocation() + 50);
		        			} else {
		        				splitPane.setDividerLocation(splitPane.getHeight() - 50);
		        				// Moving the main divider fires this listener again. On that pass
		        				// 480 is not greater than 380+100, so the same values are set; an
		        				// unchanged value fires no further property change.
		        				sp_Main.setDividerLocation(splitPane.getHeight() - 100);
		        			}
		        		}
		        }
		 });

		eigenschaftenSimulation.chckbxGraphQuadratisch.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				// Toggling the checkbox forces sp_Main to be laid out again.
				sp_Main.updateUI();
			}
		});
		
		// Keeps the frame at least 650x500: a resize to 600x700 is set back to 650x700. The same
		// divider rule as in the sp_Main listener is then applied for the new size.
		this.addComponentListener(new ComponentAdapter() { 
			public void componentResized(ComponentEvent e) {
				int width = getWidth();
				int height = getHeight();
				boolean resize = false;
				if (width < getMinimumSize().width) {
					resize = true;
					width = getMinimumSize().width;
				}
				if (height < getMinimumSize().height) {
					resize = true;
					height = getMinimumSize().height;
				}
				if (resize) {
					setSize(width, height);
				}
				if (eigenschaftenSimulation.chckbxGraphQuadratisch.isSelected()) {
        			if (splitPane.getHeight() > sp_Main.getDividerLocation() + 100) {
        				splitPane.setDividerLocation(sp_Main.getDividerLocation() + 50);
        			} else {
        				splitPane.setDividerLocation(splitPane.getHeight() - 50);
        				sp_Main.setDividerLocation(splitPane.getHeight() - 100);
        			}
        		}
			}
		});
		
		// Affects only frames created after this call, not this one.
		JFrame.setDefaultLookAndFeelDecorated(true);
		pack();
		// initFrame needs the list and property panels built, so it runs last.
		initFrame();
	}

	/**
	 * Fills the object list, updates the simulation panel, shows the "Simulation" tab (index 1)
	 * and selects the first list entry.
	 */
	public void initFrame() { // Alles vorbereiten, damit bei Start alles funktioniert
		objektPanel.setDaten();
		eigenschaftenSimulation.update();
		tp_Eigenschaften.setSelectedIndex(1);
		objektPanel.objektList.setSelectedIndex(0); // Ersten Eintrag auswählen
	}
	
	
	/**
	 * Builds the start-up simulation: times 0 to 50, 100000 iterations, display frequency 100 and
	 * the Heun method. It adds three balls of mass 1, each with an x-force formula in Px, Vx and
	 * t. setObjektShowInTable is called after each add, so the last call is made with the third
	 * ball.
	 */
	private GalbeRo createSimulation(final LinkedBlockingQueue<GraphDaten> simulationToGraphPipe, final LinkedBlockingQueue<GraphDaten> simulationToTablePipe) {
		SimulationSettings einstellungen = new SimulationSettings();
		einstellungen.setStarttime(0);
		einstellungen.setEndtime(50);
		einstellungen.setIterationen(100000);
		einstellungen.setDarstellungs_haeufigkeit(100);
		
		GalbeRo universum = new GalbeRo(einstellungen);
		universum.setVerfahren("Heun");
		// The simulation gets the table caption label so it can change that text.
		universum.setTableLabel(lblTableLabel);

		Kugel kugel1 = new Kugel("Federschwingung");
		kugel1.SetMasse(1);
		kugel1.SetStartPosition(5, 0, 0);
		kugel1.SetGlKraft("-0.5*Px", "0", "0");
		universum.AddObject(kugel1);
		universum.setObjektShowInTable(kugel1);

		Kugel kugel2 = new Kugel("FederschwingungGedämpft");
		kugel2.SetMasse(1);
		kugel2.SetStartPosition(5, 0., 0.);
		kugel2.SetGlKraft("-0.5*Px-0.171*Vx", "0", "0");
		universum.AddObject(kugel2);
		universum.setObjektShowInTable(kugel2);
		
		Kugel kugel3 = new Kugel("ErzwungeneSchwingung");
		kugel3.SetMasse(1);
		kugel3.SetStartPosition(0., 0., 0.);
		kugel3.SetGlKraft("-10*Px-0.1*Vx+20*sin(0.5*t)", "0", "0");
		universum.AddObject(kugel3);
		universum.setObjektShowInTable(kugel3);
		
		return universum;
	}

	/**
	 * Startet die GUI. Diese steuert die Simulationen an
	 * @param args Argumente (werden nicht ausgewertet)
	 */
	public static void main(final String[] args) {
		
		initLookAndFeel();
		// The look and feel is set before the frame is built, so all components use it.
		// Construction and setVisible run on the event dispatch thread. An exception during
		// construction only prints a stack trace.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Simulation_Frame frame = new Simulation_Frame();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Maps LOOKANDFEEL to a class name; unknown values fall back to the cross-platform look and
	 * feel with a message. With "Nimbus" the Nimbus class is installed and the Metal theme block
	 * is skipped. Any failure is printed and leaves the current look and feel in place.
	 */
	private static void initLookAndFeel() {

		String lookAndFeel = null;

		if (LOOKANDFEEL != null) {
			if (LOOKANDFEEL.equals("Metal")) {
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
			} else if (LOOKANDFEEL.equals("Nimbus")) {
				lookAndFeel = "javax.swing.plaf.nimbus.NimbusLookAndFeel";              
			} else if (LOOKANDFEEL.equals("System")) {
				lookAndFeel = UIManager.getSystemLookAndFeelClassName();
			} else if (LOOKANDFEEL.equals("Motif")) {
				lookAndFeel = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
			} else if (LOOKANDFEEL.equals("GTK")) {
				lookAndFeel = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
			} else {
				System.err.println("Unexpected value of LOOKANDFEEL specified: "
						+ Simulation_Frame.LOOKANDFEEL);
				lookAndFeel = UIManager.getCrossPlatformLookAndFeelClassName();
			}

			try {
				UIManager.setLookAndFeel(lookAndFeel);

				// If L&F = "Metal", set the theme

				if (LOOKANDFEEL.equals("Metal")) {
					// For Metal, the theme is set first and the look and feel installed again so
					// that the theme takes effect.
					if (THEME.equals("DefaultMetal"))
						MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
					else if (THEME.equals("Ocean"))
						MetalLookAndFeel.setCurrentTheme(new OceanTheme());
					else
						MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());

					UIManager.setLookAndFeel(new MetalLookAndFeel());
				}
			} catch (ClassNotFoundException e) {
				System.err.println("Couldn't find class for specified look and feel:"
						+ lookAndFeel);
				System.err.println("Did you include the L&F library in the class path?");
				System.err.println("Using the default look and feel.");
			} catch (UnsupportedLookAndFeelException e) {
				System.err.println("Can't use the specified look and feel ("
						+ lookAndFeel + ") on this platform.");
				System.err.println("Using the default look and feel.");
			} catch (Exception e) {
				System.err.println("Couldn't get specified look and feel ("
						+ lookAndFeel + "), for some reason.");
				System.err.println("Using the default look and feel.");
				e.printStackTrace();
			}
		}
	}
}
