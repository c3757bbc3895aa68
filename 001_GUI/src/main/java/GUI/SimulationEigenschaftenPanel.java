/*
 * Builds a form for simulation settings (time range, iterations, method, display count, axes,
 * spline precision, table decimals, proportions) and keeps it in step with a simulation, a graph
 * and a table. The constructor only lays out the controls. setSimulation, setGraph and setTable
 * must come before initialize, which attaches listeners that parse the input, clamp it, write it
 * to those objects and then call update. update reads every value back into the controls, so the
 * form always shows the stored, clamped values. Because update sets spinners and combo boxes, it
 * can re-fire their listeners.
 */
package GUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.InternationalFormatter;

import net.miginfocom.swing.MigLayout;

import galbero.GalbeRo;

public class SimulationEigenschaftenPanel
   extends JPanel
{
   private Graphen graph;
   private GUITable tabelle;
   private static final long serialVersionUID = 1L;
   private JFormattedTextField tfStartzeit;
   private JFormattedTextField tfEndzeit;
   private JFormattedTextField tfIterationen;
   private JSpinner spinnerDarstellung;
   private JSpinner spinnerPrecision;
   private GalbeRo simulation;
   private JLabel lblZeitschritteWert;
   private JComboBox<String> comboBox_GraphX;
   private JComboBox<String> comboBox_GraphY;
   private JComboBox<String> comboBox_Verfahren;
   private JCheckBox chckbxProportionenBeibehalten;
   public JCheckBox chckbxGraphQuadratisch;
   private JSpinner spinnerKomma;
   /**
    * Holds Long values from 1 to 20000. The display-count listener casts its value to long, and
    * update compares it as a Long.
    */
   SpinnerNumberModel model = new SpinnerNumberModel();
   
   /**
    * Create the panel.
    */
   public SimulationEigenschaftenPanel()
   {
      
      NumberFormat format = DecimalFormat.getCurrencyInstance();
      format.setMinimumFractionDigits(2);
      format.setMaximumFractionDigits(100000);
      InternationalFormatter formatter = new InternationalFormatter(format);
      formatter.setAllowsInvalid(false);
      
      NumberFormat zahl = DecimalFormat.getInstance();
      InternationalFormatter zahlen = new InternationalFormatter(zahl);
      zahlen.setAllowsInvalid(false);
      
      setMinimumSize(new Dimension(10, 150));
      // Three columns: an indent at least 5 pixels wide that only headings use, a label column
      // fixed at 90 pixels, and a growing input column. There is one row per form line.
      setLayout(new MigLayout("", "[5:n][90:n:90][grow]",
                              "[][][][][][][][][][][][][][]"));
      
      JLabel lblEinstellungenSimulation =
         new JLabel("Einstellungen Simulation");
      lblEinstellungenSimulation.setFont(new Font("Tahoma", Font.BOLD, 11));
      // Headings start in column 0 and span all three columns. Form rows put labels in column 1
      // and inputs in column 2.
      add(lblEinstellungenSimulation, "cell 0 0 3 1");
      
      JLabel lblStartzeit = new JLabel("Startzeit");
      add(lblStartzeit, "cell 1 1,alignx leading");
      
      tfStartzeit = new JFormattedTextField();
      
      // These texts are only shown until the first update, which overwrites them with the
      // simulation's values.
      tfStartzeit.setText("0");
      tfStartzeit.setColumns(10);
      add(tfStartzeit, "cell 2 1,growx");
      
      JLabel lblEndzeit = new JLabel("Endzeit");
      add(lblEndzeit, "cell 1 2,alignx leading");
      
      tfEndzeit = new JFormattedTextField();
      
      tfEndzeit.setText("10");
      tfEndzeit.setColumns(10);
      add(tfEndzeit, "cell 2 2,growx");
      
      JLabel lblIterationen = new JLabel("Iterationen");
      add(lblIterationen, "cell 1 3,alignx leading");
      
      tfIterationen = new JFormattedTextField();
      
      tfIterationen.setText("100");
      tfIterationen.setColumns(10);
      add(tfIterationen, "cell 2 3,growx");
      
      JLabel lblZeitschritte =
         new JLabel(
                    "<html>&Delta;t</html>");
      add(lblZeitschritte, "cell 1 4,alignx leading");
      
      // Filled by update from GetTimesteps.
      lblZeitschritteWert = new JLabel("");
      add(lblZeitschritteWert, "cell 2 4");
   
      
      JLabel lblVerfahren = new JLabel("Verfahren");
      add(lblVerfahren, "cell 1 5,alignx left");
      
      comboBox_Verfahren = new JComboBox<String>();
      // The item order matters: update selects index 0 for "Euler" and 1 for "Heun", and the
      // listener maps the texts back to those names.
      comboBox_Verfahren.setModel(new DefaultComboBoxModel<String>(
                                                                   new String[] {
                                                                      "Explizite Euler-Verfahren",
                                                                      "Heun-Verfahren"}));
      comboBox_Verfahren.setSelectedIndex(0);
      add(comboBox_Verfahren, "cell 2 5,growx");
      
      model.setValue(new Long(10));
      model.setMinimum(new Long(1));
      model.setStepSize(new Long(1));
      model.setMaximum(new Long(20000));
      
      JLabel lblDarstellung = new JLabel("Darstellung");
      lblDarstellung.setFont(new Font("Tahoma", Font.BOLD, 11));
      add(lblDarstellung, "cell 0 6 3 1");
      
      JLabel lblDarstellungshaeufigkeit =
         new JLabel("<html>Anz. angezeigter<br>Werte</html>\r\n");
      add(lblDarstellungshaeufigkeit, "cell 1 7,alignx left");
      
      spinnerDarstellung = new JSpinner();
      add(spinnerDarstellung, "cell 2 7,growx");
      spinnerDarstellung.setModel(model);
      
      JLabel lblx = new JLabel("x-Achse");
      add(lblx, "cell 1 8,alignx left");
      
      comboBox_GraphX = new JComboBox<String>();
      // The index order must match the switches in update, and the item texts are passed to the
      // graph as axis names.
      comboBox_GraphX.setModel(new DefaultComboBoxModel<String>(new String[] {"Zeit",
                                                                   "p_x",
                                                                   "p_y",
                                                                   "p_z", "v_x",
                                                                   "v_y",
                                                                   "v_z", "a_x",
                                                                   "a_y",
                                                                   "a_z"}));
      comboBox_GraphX.setSelectedIndex(0);
      add(comboBox_GraphX, "cell 2 8,growx");
      
      JLabel lbly = new JLabel("y-Achse");
      add(lbly, "cell 1 9,alignx left");
      
      comboBox_GraphY = new JComboBox<String>();
      comboBox_GraphY.setModel(new DefaultComboBoxModel<String>(new String[] {"Zeit",
                                                                   "p_x",
                                                                   "p_y",
                                                                   "p_z", "v_x",
                                                                   "v_y",
                                                                   "v_z", "a_x",
                                                                   "a_y",
                                                                   "a_z"}));
      // The y-axis starts on p_x while the x-axis starts on time.
      comboBox_GraphY.setSelectedIndex(1);
      add(comboBox_GraphY, "cell 2 9,growx");
      
      JLabel lblSplinePraezision = new JLabel("Spline Pr\u00E4zision");
      add(lblSplinePraezision, "cell 1 10");
      
      spinnerPrecision = new JSpinner();
      // Integer values from 1 to 10, starting at 5. The listener casts them to int.
      spinnerPrecision.setModel(new SpinnerNumberModel(5, 1, 10, 1));
      add(spinnerPrecision, "cell 2 10,growx");
      
      JLabel lblKommastellen = new JLabel("<html>Kommastellen<br>Tabelle</html>");
      add(lblKommastellen, "cell 1 11");
      
      
      
      spinnerKomma = new JSpinner();
      // Integer values from 1 to 20, starting at 4.
      spinnerKomma.setModel(new SpinnerNumberModel(4, 1, 20, 1));
      add(spinnerKomma, "cell 2 11,growx");
      
      JLabel lblProportionen = new JLabel("Proportionen");
      lblProportionen.setFont(new Font("Tahoma", Font.BOLD, 11));
      // This heading spans only two columns, so the checkbox shares its row in column 2.
      add(lblProportionen, "cell 0 12 2 1");
      
      chckbxProportionenBeibehalten =
         new JCheckBox("Proportionen beibehalten");
      add(chckbxProportionenBeibehalten, "cell 2 12,growx");
      
      chckbxGraphQuadratisch =
         new JCheckBox("Graph quadratisch");
      add(chckbxGraphQuadratisch, "cell 2 13");
      
     }
   
   /**
    * Must be set before initialize or update, since the listeners and update read it.
    */
   public void setSimulation(GalbeRo simulation)
   {
      this.simulation = simulation;
   }
   
   /**
    * Needed by update and by the precision, axis and proportion listeners.
    */
   public void setGraph(Graphen graph)
   {
      this.graph = graph;
   }
   
   /**
    * Needed by update and by the decimal-places listener.
    */
   public void setTable(GUITable table)
   {
      this.tabelle = table;
   }
   
   /**
    * Attaches every listener. Call it once after the three setters; each call adds another set.
    */
   public void initialize()
   {
      
      // Runs on any property change of the field, not just edits. The null check skips events
      // before setSimulation. Example: with end 10, typing 12 stores start 9, so start stays below
      // end.
      tfStartzeit.addPropertyChangeListener(new PropertyChangeListener()
      {
         
         public void propertyChange(PropertyChangeEvent evt)
         {
            if (simulation != null)
            {
               // The field has no formatter, so non-numeric text is refused first.
               if (refused(tfStartzeit, false)) return;
               int value = Integer.parseInt(tfStartzeit.getText());
               if (value >= simulation.GetEndzeit())
               {
                  simulation.SetStartzeit(simulation.GetEndzeit() - 1);
               }
               else
               {
                  simulation.SetStartzeit(value);
               }
               update();
            }
         }
      });
      
      // The end is set first and the start is then checked against it, so the time range stays
      // non-empty.
      tfEndzeit.addPropertyChangeListener(new PropertyChangeListener()
      {
         
         public void propertyChange(PropertyChangeEvent evt)
         {
            if (simulation != null)
            {
               if (refused(tfEndzeit, false)) return;
               int value = Integer.parseInt(tfEndzeit.getText());
               // Ends below 1 become 1, so the start can be pushed down to 0.
               if (value < 1)
               {
                  simulation.SetEndzeit(1);
               }
               else
               {
                  simulation.SetEndzeit(value);
               }
               
               // Uses the clamped end: typing 0 with start 5 sets end 1 and start 0.
               if (simulation.GetEndzeit() <= simulation.GetStartzeit())
               {
                  simulation.SetStartzeit(simulation.GetEndzeit() - 1);
               }
               update();
            }
         }
      });
      
      // Long parsing accepts counts beyond the int range. Values of 1 or less, including 0 and
      // negatives, are stored as 1.
      tfIterationen.addPropertyChangeListener(new PropertyChangeListener()
      {
         
         public void propertyChange(PropertyChangeEvent evt)
         {
            if (simulation != null)
            {
               if (refused(tfIterationen, true)) return;
               long value = Long.parseLong(tfIterationen.getText());
               if (value > 1)
               {
                  simulation.SetIterationen(value);
               }
               else
               {
                  simulation.SetIterationen(1);
               }
               update();
            }
         }
      });
      
      // Maps the shown text to the simulation's method name. The graph check gates the whole
      // branch, so before setGraph a selection is not passed on.
      comboBox_Verfahren.addItemListener(new ItemListener()
      {
         
         public void itemStateChanged(ItemEvent event)
         {
            if (event.getStateChange() == ItemEvent.SELECTED)
            {
               String verfahren = event.getItem().toString();
               if (graph != null)
               {
                  switch (verfahren)
                  {
                  
                     case "Explizite Euler-Verfahren":
                        simulation.setVerfahren("Euler");
                        break;
                     
                     case "Heun-Verfahren":
                        simulation.setVerfahren("Heun");
                        break;
                     
                     default:
                        System.out.println(
                                           "Fehler bei der Auswahl des Verfahrens!");
                        break;
                     
                  }
                  update();
               }
            }
         }
      });
      
      // The model holds Long values, which makes the cast to long valid. update then caps the
      // stored count at the iteration count.
      spinnerDarstellung.addChangeListener(new ChangeListener()
      {
         
         @Override
         public void stateChanged(ChangeEvent arg0)
         {
            simulation.setDarstellungs_haeufigkeit((long) spinnerDarstellung
               .getValue());
            update();
            
         }
      });
      
      // Passes the new precision to the graph, then refreshes the form.
      spinnerPrecision.addChangeListener(new ChangeListener()
      {
         
         @Override
         public void stateChanged(ChangeEvent arg0)
         {
            graph.setPrecision((int) spinnerPrecision.getValue());
            update();
            
         }
      });
      
      // Passes the table's decimal places on, then refreshes the form.
      spinnerKomma.addChangeListener(new ChangeListener()
      {
         
         @Override
         public void stateChanged(ChangeEvent arg0)
         {
            tabelle.setKomma((int) spinnerKomma.getValue());
            update();
            

         }
      });
      
      comboBox_GraphX.addItemListener(new ItemListener()
      {
         
         public void itemStateChanged(ItemEvent event)
         {
            if (event.getStateChange() == ItemEvent.SELECTED)
            {
               Object item = event.getItem();
               
               if (graph != null)
               {
                  // The combo text is used as the axis name as it stands. update maps the graph's
                  // name back to an index, so both sides must use the same strings.
                  graph.setxAchse(item.toString());
               }
            }
         }
      });
      
      comboBox_GraphY.addItemListener(new ItemListener()
      {
         
         public void itemStateChanged(ItemEvent event)
         {
            if (event.getStateChange() == ItemEvent.SELECTED)
            {
               Object item = event.getItem();
               
               if (graph != null)
               {
                  graph.setyAchse(item.toString());
               }
            }
         }
      });
      
      // The Enter key repeats the property-change logic with the same clamping. This path requires
      // setSimulation to have run.
      tfStartzeit.addKeyListener(new KeyAdapter()
      {
         
         public void keyReleased(KeyEvent e)
         {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
               if (refused(tfStartzeit, false)) return;
               int value = Integer.parseInt(tfStartzeit.getText());
               if (value >= simulation.GetEndzeit())
               {
                  simulation.SetStartzeit(simulation.GetEndzeit() - 1);
               }
               else
               {
                  simulation.SetStartzeit(value);
               }
               update();
            }
         }
      });
      
      // Same clamping as the end-time property listener: the end is at least 1 and the start is
      // moved below it.
      tfEndzeit.addKeyListener(new KeyAdapter()
      {
         
         public void keyReleased(KeyEvent e)
         {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
               if (refused(tfEndzeit, false)) return;
               int value = Integer.parseInt(tfEndzeit.getText());
               if (value < 1)
               {
                  simulation.SetEndzeit(1);
               }
               else
               {
                  simulation.SetEndzeit(value);
               }
               
               if (simulation.GetEndzeit() <= simulation.GetStartzeit())
               {
                  simulation.SetStartzeit(simulation.GetEndzeit() - 1);
               }
               update();
            }
         }
      });
      
      // Same rule as above: values of 1 or less are stored as 1.
      tfIterationen.addKeyListener(new KeyAdapter()
      {
         
         public void keyReleased(KeyEvent e)
         {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
               if (refused(tfIterationen, true)) return;
               long value = Long.parseLong(tfIterationen.getText());
               if (value > 1)
               {
                  simulation.SetIterationen(value);
               }
               else
               {
                  simulation.SetIterationen(1);
               }
               update();
            }
         }
      });
      
      // Enter only refreshes the form; the spinner's change listener stores the value.
      spinnerDarstellung.addKeyListener(new KeyAdapter()
      {
         
         public void keyReleased(KeyEvent e)
         {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
               update();
            }
         }
      });
      
      // Sends the current checked state to the graph on every change event of the box, including
      // non-toggling ones. No update follows.
      chckbxProportionenBeibehalten.addChangeListener(new ChangeListener()
      {
         
         public void stateChanged(ChangeEvent arg0)
         {
            graph.setProportionen(
                                  chckbxProportionenBeibehalten
                                     .isSelected());
         }
      });
      
   }
   
   /**
    * True when the field holds no whole number that fits an int (or a long, with isLong); update()
    * then writes the current values back, so the text is not applied.
    */
   private boolean refused(JFormattedTextField field, boolean isLong)
   {
      try
      {
         if (isLong) Long.parseLong(field.getText()); else Integer.parseInt(field.getText());
         return false;
      }
      catch (NumberFormatException e)
      {
         // An empty field, a decimal such as 1.5, letters, or 3000000000 where an int is expected
         // all land here. The whole form is rewritten from the stored values.
         update();
         return true;
      }
   }
   
   /**
    * Reads from the simulation, the graph and the table, so all three must be set. Each spinner
    * setValue that changes a value fires that spinner's listener, which calls update again. This
    * stops because a number model fires only when the new value differs.
    */
   public void update()
   {
      tfEndzeit.setText(Integer.toString(simulation.GetEndzeit()));
      tfStartzeit.setText(Integer.toString(simulation.GetStartzeit()));
      tfIterationen.setText(Long.toString(simulation.GetIterationen()));
      lblZeitschritteWert.setText(Double.toString(simulation.GetTimesteps()));
      // Example: 500 shown values with 100 iterations sets the model to 100. Once initialize has
      // run, that fires the spinner listener, which stores 100 in the simulation, so the setValue
      // below reads the capped count.
      if((Long) (spinnerDarstellung.getValue()) > (simulation.GetIterationen()))
      {
         model.setValue(new Long(simulation.GetIterationen()));
      }
      
      spinnerPrecision.setValue(graph.getPrecision());
      spinnerKomma.setValue(tabelle.getKomma());
      spinnerDarstellung.setValue(simulation.getDarstellungs_haeufigkeit());
      
      // Picks the combo entry for the stored method name. A name not listed leaves the selection
      // unchanged.
      switch (simulation.getVerfahren())
      {
         case "Euler":
            comboBox_Verfahren.setSelectedIndex(0);
            break;
         case "Heun":
            comboBox_Verfahren.setSelectedIndex(1);
            break;
         case "RKV":
            comboBox_Verfahren.setSelectedIndex(2);
            break;
      }
      
      // Selects the entry whose text equals the graph's x-axis name. A new index fires the item
      // listener, which writes the same name back to the graph. Unknown names leave the selection
      // as is.
      switch (graph.getxAchse())
      {
         case "Zeit":
            comboBox_GraphX.setSelectedIndex(0);
            break;
         case "p_x":
            comboBox_GraphX.setSelectedIndex(1);
            break;
         case "p_y":
            comboBox_GraphX.setSelectedIndex(2);
            break;
         case "p_z":
            comboBox_GraphX.setSelectedIndex(3);
            break;
         case "v_x":
            comboBox_GraphX.setSelectedIndex(4);
            break;
         case "v_y":
            comboBox_GraphX.setSelectedIndex(5);
            break;
         case "v_z":
            comboBox_GraphX.setSelectedIndex(6);
            break;
         case "a_x":
            comboBox_GraphX.setSelectedIndex(7);
            break;
         case "a_y":
            comboBox_GraphX.setSelectedIndex(8);
            break;
         case "a_z":
            comboBox_GraphX.setSelectedIndex(9);
            break;
      }
      
      // Same mapping for the y-axis, with the same feedback through the item listener.
      switch (graph.getyAchse())
      {
         case "Zeit":
            comboBox_GraphY.setSelectedIndex(0);
            break;
         case "p_x":
            comboBox_GraphY.setSelectedIndex(1);
            break;
         case "p_y":
            comboBox_GraphY.setSelectedIndex(2);
            break;
         case "p_z":
            comboBox_GraphY.setSelectedIndex(3);
            break;
         case "v_x":
            comboBox_GraphY.setSelectedIndex(4);
            break;
         case "v_y":
            comboBox_GraphY.setSelectedIndex(5);
            break;
         case "v_z":
            comboBox_GraphY.setSelectedIndex(6);
            break;
         case "a_x":
            comboBox_GraphY.setSelectedIndex(7);
            break;
         case "a_y":
            comboBox_GraphY.setSelectedIndex(8);
            break;
         case "a_z":
            comboBox_GraphY.setSelectedIndex(9);
            break;
      }

   }
}
