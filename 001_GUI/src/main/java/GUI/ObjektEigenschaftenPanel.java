/*
 * Shows and edits the properties of one moving object in a simulation: label, mass, a force
 * expression per axis, start position, start velocity, and whether it appears in the table and the
 * graph. The constructor builds the layout, the help popup and the buttons that open an EditorArea
 * for each force field. The setters inject the focused object, the ObjektList, the GalbeRo
 * simulation and the InfoBox, and initialize() then attaches the field listeners that depend on
 * them. Each edit runs the same path: a listener calls a setter, the setter writes the parsed text
 * into focusedObject or reports an error to errorbox, then update() rewrites every field from the
 * object and list.setDaten() refreshes the list.
 */
package GUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import galbero.GalbeRo;
import galbero.bewegteObjekte.BewObjekt;

public class ObjektEigenschaftenPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Fields named tf* are the editable inputs; update() always overwrites them from focusedObject
	 * after an edit.
	 */
	private JFormattedTextField tfLabel;
	private JRadioButton objektShowInTable;
	private JFormattedTextField tfKraftX;
	private JFormattedTextField tfKraftY;
	private JFormattedTextField tfKraftZ;
	private JFormattedTextField tfGeschX;
	private JFormattedTextField tfGeschY;
	private JFormattedTextField tfGeschZ;
	private JFormattedTextField tfPosX;
	private JFormattedTextField tfPosY;
	private JFormattedTextField tfPosZ;
	private JFormattedTextField tfMasse;
	private JLabel lblHilfe;
	public JCheckBox chckbxInGraph;
	/**
	 * Replaced by a new EditorArea on each click of the matching button; only the most recent one
	 * stays referenced.
	 */
	public EditorArea popupX;
	public EditorArea popupY;
	public EditorArea popupZ;
	/**
	 * Objects checked by LabelOk for duplicate labels; setSimulation replaces this empty list with
	 * the simulation's list.
	 */
	private ArrayList<BewObjekt> Objekte = new ArrayList<BewObjekt>();
	private BewObjekt focusedObject;
	private ObjektList list;			//wird gebraucht um Daten der Liste zu aktualisieren
	private GalbeRo simulation;
	private InfoBox errorbox;
	/**
	 * Created once from lblHilfe and reused for every popup; tooltipContainer holds the Popup
	 * currently shown.
	 */
	private JToolTip tooltip;
	private Popup tooltipContainer;
	/**
	 * HTML help text listing the parameter names and the object-name-plus-parameter syntax; it is
	 * shown beside the force section.
	 */
	private String toolTipText = "<html>\r\n" + 
			"Paramter:&emsp;&emsp;&emsp;&lt;Parameter&gt; (aktuelles Objekt)<br>\r\n" + 
			"&emsp;&lt;Parameter&gt:&emsp;t,m,Px,Py,Pz,Vx,Vy,Vz,Ax,Ay,Az<br>\r\n" + 
			"<br>\r\n" + 
			"ObjektParamter:&emsp;&lt;ObjektName&gt;&lt;Parameter&gt;<br>\r\n" + 
			"&emsp;&lt;Parameter&gt:&emsp;M,Px,Py,Pz,Vx,Vy,Vz,Ax,Ay,Az<br>\r\n" + 
			"&emsp;Bsp.:&emsp;&emsp;&emsp;&emsp;&emsp;sin(SinusPx)<br>\r\n" + 
			"</html>";
	
	
	public ObjektEigenschaftenPanel() {
		// Keeps at least 150 px of height.
		setMinimumSize(new Dimension(10, 150));
		
		JLabel lblLabel = new JLabel("Label:");
		JLabel lblKraft = new JLabel("Kraft F in N");
		JLabel lblKraftX = new JLabel("X:");
		tfKraftX = new JFormattedTextField();
		tfKraftX.setColumns(10);
		JLabel lblKraftY = new JLabel("Y:");
		tfKraftY = new JFormattedTextField();
		tfKraftY.setColumns(10);
		JLabel lblKraftZ = new JLabel("Z:");
		tfKraftZ = new JFormattedTextField();
		tfKraftZ.setColumns(10);
		JLabel lblPosition = new JLabel("Position s in m");
		JLabel lblGesch = new JLabel("<html>Geschwindigkeit v in ms<sup>-1</sup></html>");
		JLabel lblGeschX = new JLabel("X:");
		tfGeschX = new JFormattedTextField();
		tfGeschX.setColumns(10);
		JLabel lblGeschY = new JLabel("Y:");
		JLabel lblGeschZ = new JLabel("Z:");
		tfGeschY = new JFormattedTextField();
		tfGeschY.setColumns(10);
		tfGeschZ = new JFormattedTextField();
		tfGeschZ.setColumns(10);
		JLabel lblPosX = new JLabel("X:");
		tfPosX = new JFormattedTextField();
		tfPosX.setColumns(10);
		JLabel lblPosY = new JLabel("Y:");
		tfPosY = new JFormattedTextField();
		tfPosY.setColumns(10);
		JLabel lblPosZ = new JLabel("Z:");
		tfPosZ = new JFormattedTextField();
		tfPosZ.setColumns(10);
		
		// Six columns and sixteen rows. Column 4 grows and fills, and column 5 holds the small
		// editor buttons. Rows 4, 8 and 12 are 14 px section headings (force, position, velocity),
		// each followed by three 20 px rows for X, Y and Z. Rows 0 to 3 hold label, table, graph
		// and mass.
		setLayout(new MigLayout("", "[30px][12px][][][grow,fill][]", "[20px][][][][14px][20px][20px][20px][14px][20px][20px][20px][14px][20px][20px][20px]"));
		add(lblLabel, "cell 0 0 2 1,growx,aligny center");
		tfLabel = new JFormattedTextField();
		// Placeholder until update() writes the object's label.
		tfLabel.setText("0");
		tfLabel.setColumns(10);
		add(tfLabel, "cell 1 0 4 1,growx,aligny top");
		
		JLabel lblTabelle = new JLabel("Tabelle:");
		add(lblTabelle, "cell 0 1");
		
		objektShowInTable = new JRadioButton("Daten in der Tabelle auflisten");
		objektShowInTable.setForeground(Color.BLACK);
		add(objektShowInTable, "cell 1 1 4 1");
		
		JLabel lblInGraph = new JLabel("Graph:");
		add(lblInGraph, "cell 0 2");
		
		chckbxInGraph = new JCheckBox("Im Graph anzeigen");
		add(chckbxInGraph, "cell 1 2 4 1");
		
		JLabel lblMasse = new JLabel("Masse:");
		add(lblMasse, "cell 0 3");
		
		tfMasse = new JFormattedTextField();
		add(tfMasse, "cell 1 3 4 1,growx");
		tfMasse.setColumns(10);
		
		lblHilfe = new JLabel("Hilfe");
		tooltip = lblHilfe.createToolTip();
		tooltip.setTipText(toolTipText);
		lblHilfe.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// The popup is placed in screen coordinates at the label's horizontal centre, just
				// below its bottom edge. For a 40x16 label at screen (400, 300), it appears at
				// (420, 316).
				PopupFactory popupFactory = PopupFactory.getSharedInstance();
				int x = lblHilfe.getLocationOnScreen().x;
				int y = lblHilfe.getLocationOnScreen().y;
				x += lblHilfe.getWidth()/2;
				y += lblHilfe.getHeight();
				// Each entry creates a new Popup. Only the one stored here is hidden on exit.
				tooltipContainer = popupFactory.getPopup(lblHilfe, tooltip, x, y);
				tooltipContainer.show();
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				// The guard covers an exit event before any popup was created.
				if(tooltipContainer != null) tooltipContainer.hide();
			}
		});
		lblHilfe.setFont(new Font("Times New Roman", Font.PLAIN, 13));
		lblHilfe.setForeground(SystemColor.textHighlight);
		lblHilfe.setHorizontalAlignment(SwingConstants.RIGHT);
		add(lblHilfe, "cell 3 4 2 1,alignx left");
		
		add(lblKraftX, "cell 0 5,alignx right,aligny center");
		
		// btnX, btnY and btnZ are built the same way: 20x20 with no text and a classpath icon.
		// Each one opens an editor for the force field in its row.
		JButton btnX = new JButton("");
		btnX.setPreferredSize(new Dimension(20, 20));
		btnX.setMinimumSize(new Dimension(0, 0));
		btnX.setMargin(new Insets(2, 0, 1, 0));
		btnX.setIcon(new ImageIcon(ObjektEigenschaftenPanel.class.getResource("/lib/1491012.gif")));
		add(btnX, "cell 5 5");
		add(lblKraftY, "cell 0 6,alignx right,aligny center");
		
		JButton btnY = new JButton("");
		btnY.setIcon(new ImageIcon(ObjektEigenschaftenPanel.class.getResource("/lib/1491012.gif")));
		btnY.setPreferredSize(new Dimension(20, 20));
		btnY.setMinimumSize(new Dimension(0, 0));
		btnY.setMargin(new Insets(2, 0, 1, 0));
		add(btnY, "cell 5 6");
		add(lblKraftZ, "cell 0 7,alignx right,aligny center");
		add(tfKraftY, "cell 1 6 4 1,growx,aligny top");
		add(tfKraftZ, "cell 1 7 4 1,growx,aligny top");
		// flowx lets another component share this cell horizontally.
		add(tfKraftX, "flowx,cell 1 5 4 1,growx,aligny top");
		add(lblKraft, "cell 0 4 2 1,growx,aligny top");
		
		JButton btnZ = new JButton("");
		btnZ.setIcon(new ImageIcon(ObjektEigenschaftenPanel.class.getResource("/lib/1491012.gif")));
		btnZ.setPreferredSize(new Dimension(20, 20));
		btnZ.setMinimumSize(new Dimension(0, 0));
		btnZ.setMargin(new Insets(2, 0, 1, 0));
		add(btnZ, "cell 5 7");
		add(lblPosition, "cell 0 8 5 1,alignx left,aligny top");
		add(lblGesch, "cell 0 12 5 1,alignx left,aligny top");
		add(lblPosZ, "cell 0 11,alignx right,aligny center");
		add(tfPosZ, "cell 1 11 4 1,growx,aligny top");
		add(lblPosX, "cell 0 9,alignx right,aligny top");
		add(tfPosX, "cell 1 9 4 1,growx,aligny top");
		add(lblPosY, "cell 0 10,alignx right,aligny center");
		add(tfPosY, "cell 1 10 4 1,growx,aligny top");
		add(lblGeschZ, "cell 0 15,alignx right,aligny top");
		add(lblGeschX, "cell 0 13,alignx right,aligny center");
		add(lblGeschY, "cell 0 14,alignx right,aligny center");
		add(tfGeschY, "cell 1 14 4 1,growx,aligny top");
		add(tfGeschX, "cell 1 13 4 1,growx,aligny top");
		add(tfGeschZ, "cell 1 15 4 1,growx,aligny top");
		
		// Inside the anonymous listeners below, this refers to the listener, so the outer panel is
		// captured here for positioning.
		ObjektEigenschaftenPanel panel = this;		//variable wird gebraucht um einem Popup-Fenster die Locationrelation anbinden zu können
		
		btnX.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click builds a new editor bound to this force field. It is centred on the
				// panel and then shifted 45 px left and 25 px down. The Y and Z buttons use 60 and
				// 95, stepping by 35 px per row.
				popupX = new EditorArea(tfKraftX, panel);
				popupX.setLocationRelativeTo(panel);
				popupX.setLocation(popupX.getX()-45, popupX.getY()+25);
				popupX.setVisible(true);
			}
		});
		
		btnY.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				popupY = new EditorArea(tfKraftY, panel);
				popupY.setLocationRelativeTo(panel);
				popupY.setLocation(popupY.getX()-45, popupY.getY()+60);
				popupY.setVisible(true);
			}
		});
		
		btnZ.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				popupZ = new EditorArea(tfKraftZ, panel);
				popupZ.setLocationRelativeTo(panel);
				popupZ.setLocation(popupZ.getX()-45, popupZ.getY()+95);
				popupZ.setVisible(true);
			}
		});
		
	}
	
	
	
	
//--------------------------------------INITIALIZE METHODEN------------------------------------	
	/**
	 * setFocusedObject
	 * @param object
	 * setzt das Objekt für das die Eigenschaften des Panels gelten sollen
	 */
	public void setFocusedObject(BewObjekt object) {
		// Only stores the reference; the fields show the object's values once update() is called.
		focusedObject = object;
	}
	
	
	/**
	 * setObjektList
	 * @param list
	 * übergibt eine Referenz auf die ObjektList, deren Daten nach Änderungen aktualisiert werden
	 */
	public void setObjektList(ObjektList list) {
		// Every setter except setInGraph calls list.setDaten() without a null check, so this must
		// be set before editing.
		this.list = list;
	}
	
	/**
	 * setSimulation
	 * @param simulation
	 * übergibt eine Referenz auf das Simulations_Math-Objekt
	 * Das Panel kann sich so das Array der Objekte holen
	 */
	public void setSimulation(GalbeRo simulation) {
		this.simulation = simulation;
		// Label checks then see the simulation's own list of objects; update() also needs
		// simulation to read the table selection.
		Objekte = simulation.getBewegteObjekte();
	}
	
	
	/**
	 * setErrorbox
	 * @param errorbox
	 * setzt die Referenz für eine Infobox.
	 */
	public void setErrorbox(InfoBox errorbox) {
		// Error paths call errorbox.addLine without a null check, so this must be set before
		// invalid input can arrive.
		this.errorbox = errorbox;
	}
	
		
	/**
	 * initialize
	 * fügt den TextFeldern, dem RadioButton und der CheckBox ihre Listener hinzu
	 */
	public void initialize() {
		
		//propertychange
		tfLabel.addPropertyChangeListener(new PropertyChangeListener() {
			// The listener reacts to every property change of the field, not only its value. The
			// setters therefore run often and must tolerate unchanged text; setLabel skips it, and
			// the others re-apply the same values. Each call of initialize() adds another full set
			// of listeners.
			public void propertyChange(PropertyChangeEvent evt) {
				setLabel();
			}
		});
		tfMasse.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setMasse();
			}
		});
		tfKraftX.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setKraft();
			}
		});
		tfKraftY.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setKraft();
			}
		});
		tfKraftZ.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setKraft();
			}
		});
		tfGeschX.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setGesch();
			}
		});
		tfGeschY.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setGesch();
			}
		});
		tfGeschZ.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setGesch();
			}
		});
		tfPosX.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setPos();
			}
		});
		tfPosY.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setPos();
			}
		});
		tfPosZ.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setPos();
			}
		});
		
		objektShowInTable.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only selection acts; deselecting does nothing here. update() also sets this
				// button, and setSelected(true) re-enters this listener with the same object.
				if(objektShowInTable.isSelected()) {
					simulation.setObjektShowInTable(focusedObject);
				}
			}
		});
		
		chckbxInGraph.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				setInGraph();
			}
		});
		
		//keylistener (Enter)
		tfLabel.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setLabel();
			}
		});
		tfMasse.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e){
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setMasse();
			}
		});
		tfKraftX.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setKraft();
			}
		});
		tfKraftY.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setKraft();
			}
		});
		tfKraftZ.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setKraft();
			}
		});
		tfGeschX.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setGesch();
			}
		});
		tfGeschY.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setGesch();
			}
		});
		tfGeschZ.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setGesch();
			}
		});
		tfPosX.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setPos();
			}
		});
		tfPosY.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setPos();
			}
		});
		tfPosZ.addKeyListener (new KeyAdapter() {
			public void keyReleased (KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) setPos();
			}
		});
		
	}
	
	
	
//---------------------------------Werte übergeben an Objekt--------------------------------------------------------	
	/**
	 * setAll
	 * liest die Eigabe der TextFelder aus und setzt sie ins Objekt
	 */
	public void setAll() {
		// Applies every field in turn; setInGraph runs last and reads the checkbox.
		setLabel();
		setMasse();
		setKraft();
		setGesch();
		setPos();
		setInGraph();
	}
	
	
	//setLabel
	private void setLabel() {
		// Skips when no object is focused or the text equals the current label. This keeps the
		// many property-change calls from reporting the object's own label as a duplicate.
		if((focusedObject!=null) && (!tfLabel.getText().equals(focusedObject.GetLabel()))) {
	
			// LabelOk returns 0 (apply), 1 (label taken) or 2 (invalid characters) and is
			// evaluated again for each branch.
			if(LabelOk(tfLabel.getText()) == 0) focusedObject.SetLabel(tfLabel.getText());
		
			else if(LabelOk(tfLabel.getText()) == 1) {
				errorbox.addLine("FEHLER: Objekt mit dem Label \"" + tfLabel.getText() + "\" bereits vorhanden.");
			}
			else if(LabelOk(tfLabel.getText()) == 2) {
				errorbox.addLine("FEHLER: Ungültiges Label (Erlaubte Zeichen: a-z, A-Z, 0-9, äöüÄÖÜéàèÉÈ)");
			}
			
			// Runs after a rejected label too, so the field shows the old label again.
			update();
			list.setDaten();
		}

	}
	
	//setMasse
	private void setMasse() {
		if(focusedObject!=null) {
			// Empty or non-numeric text is reported and not applied; update() writes the old mass
			// back into the field.
			try {
				// Empty or non-numeric text throws here, is reported, and leaves the mass
				// unchanged; update() then writes the old mass back into the field.
				focusedObject.SetMasse(Double.parseDouble(tfMasse.getText()));
			} catch (NumberFormatException e) {
				errorbox.addLine("FEHLER: Ungültige Zahl (Beispiel: 2.5)");
			}
			update();
			list.setDaten();
		}
	}
	
	//setKraft
	public void setKraft() {
		if(focusedObject!=null) {
			String textX = tfKraftX.getText();
			// The regex \n removes line feeds only; carriage returns and tabs remain. For example
			// "sin( t )\n" becomes "sin(t)".
			textX = textX.replaceAll("\\n", "");
			textX = textX.replaceAll(" ", "");
			String textY = tfKraftY.getText();
			textY = textY.replaceAll("\\n", "");
			textY = textY.replaceAll(" ", "");
			String textZ = tfKraftZ.getText();
			textZ = textZ.replaceAll("\\n", "");
			textZ = textZ.replaceAll(" ", "");
			// The three expressions are passed on as strings; no numeric parsing or error report
			// happens in this panel.
			focusedObject.SetGlKraft(textX, textY, textZ);
			update();
			list.setDaten();
		}
	}

	//setGesch
	private void setGesch() {
		if(focusedObject!=null) {
			// All three components are parsed before the setter is called. One invalid field is
			// reported and leaves the whole velocity unchanged.
			try {
				// All three components are parsed before the setter is called, so one invalid
				// field is reported and leaves the whole velocity unchanged.
				focusedObject.SetStartGeschwindigkeit(Double.parseDouble(tfGeschX.getText()), Double.parseDouble(tfGeschY.getText()), Double.parseDouble(tfGeschZ.getText()));
			} catch (NumberFormatException e) {
				errorbox.addLine("FEHLER: Ungültige Zahl (Beispiel: 2.5)");
			}
			update();
			list.setDaten();
		}
	}

	//setPos
	private void setPos() {
		if(focusedObject!=null) {
			// Same as setGesch: any unparsable component is reported and aborts the whole update.
			try {
				// Same as setGesch: any unparsable component is reported and aborts the whole
				// position update.
				focusedObject.SetStartPosition(Double.parseDouble(tfPosX.getText()), Double.parseDouble(tfPosY.getText()), Double.parseDouble(tfPosZ.getText()));
			} catch (NumberFormatException e) {
				errorbox.addLine("FEHLER: Ungültige Zahl (Beispiel: 2.5)");
			}
			update();
			list.setDaten();
		}
	}
	
	private void setInGraph() {
		if(focusedObject!=null) {
		// Unlike the other setters, this one does not refresh the list.
		focusedObject.SetInGraph(chckbxInGraph.isSelected());
		update();
		}
	}
	
//--------------------------------------------INTERN-----------------------------------------------	
	
	//prüft ob Eingabewerte eines Labels erlaubt sind
	private int LabelOk(String t) {
		// With an empty Objekte list the loop never runs and 0 is returned, even for text the
		// pattern would reject.
		int frei = 0;  //fehlercode 0 = erlaubt
		// Each object is first compared by label and then the text is tested against the pattern,
		// so the first failing object decides the code. For objects "A" and "B" and text "B": "A"
		// differs and "B" matches the pattern, then "B" is equal, giving 1. Text "a-b" fails the
		// pattern at "A", giving 2.
		for(BewObjekt z : Objekte) {
			if(z.GetLabel().equals(t)) {
				
				frei = 1; //fehlercode 1 = ist schon vergeben
				break;
			}
			else {
				// The pattern uses "+", so an empty label does not match. It is compiled again for
				// every object in the list.
				Pattern p = Pattern.compile("[0-9a-zA-ZäöüÄÖÜéàèÉÈ]+"); //erlaubte Zeichen der Labels
				Matcher m = p.matcher(t);
				
				if (m.matches() == false) {
					 frei = 2;		 //fehlercode 2 = ungültige zeichen
					 break;
				}
			}
		}
		return frei;
	}
	
	//Update
	/**
	 * update
	 * übergibt die Werte an die TextFelder aus focusedObject 
	 */
	public void update() {
		// focusedObject and simulation are dereferenced without checks, so both must be set before
		// calling.
		tfLabel.setText(focusedObject.GetLabel());
		// Numbers are shown through Double.toString, so a mass of 2 appears as "2.0".
		tfMasse.setText(Double.toString(focusedObject.GetMasse()));
		tfKraftX.setText(focusedObject.GetGlKraft("x"));
		tfKraftY.setText(focusedObject.GetGlKraft("y"));
		tfKraftZ.setText(focusedObject.GetGlKraft("z"));
		tfGeschX.setText(Double.toString(focusedObject.GetStartGeschwindigkeit("x")));
		tfGeschY.setText(Double.toString(focusedObject.GetStartGeschwindigkeit("y")));
		tfGeschZ.setText(Double.toString(focusedObject.GetStartGeschwindigkeit("z")));
		tfPosX.setText(Double.toString(focusedObject.GetStartPosition("x")));
		tfPosY.setText(Double.toString(focusedObject.GetStartPosition("y")));
		tfPosZ.setText(Double.toString(focusedObject.GetStartPosition("z")));
		// The radio button is selected only when equals reports the simulation's table object as
		// the focused one.
		if(simulation.getObjektShowInTable().equals(focusedObject)) {
			objektShowInTable.setSelected(true);
		}
		else objektShowInTable.setSelected(false);
		// setSelected fires the checkbox listener when the state changes. This can call setInGraph
		// and update() once more; the second pass finds the state already equal, and no further
		// event follows.
		chckbxInGraph.setSelected(focusedObject.GetInGraph());
	}
	
	
}
