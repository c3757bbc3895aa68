/*
 * Shows the labels of a simulation's moving objects in a list and tells a properties panel which
 * object the user picked. setSimulation takes the object list by reference and setDaten copies
 * each object's label into values, then installs a model that reads from values. On a settled
 * selection, the listener scans the objects for a matching label and hands each match to the
 * panel. setPanel has to be called before the first selection, and setSimulation before setDaten,
 * or the list stays empty.
 */
package GUI;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import galbero.GalbeRo;
import galbero.bewegteObjekte.BewObjekt;

public class ObjektList
   extends JList<String>
{
   private static final long serialVersionUID = 1L;
   private ObjektEigenschaftenPanel panel;
   private ArrayList<String> values = new ArrayList<>();
   /**
    * Starts empty and is replaced by whatever list getBewegteObjekte returns, so setDaten and the
    * listener see that list's contents at the time they run.
    */
   private ArrayList<BewObjekt> Objekte = new ArrayList<>();

   /**
    * Acts only once a selection has settled, not while it is still adjusting. A null selection
    * matches no label. With duplicate labels, every match is focused and updated in turn, and the
    * last one stays focused.
    */
   public ObjektList() { addListSelectionListener(new ListSelectionListener() {
                                                     public void valueChanged(ListSelectionEvent arg0) {
                                                        if (arg0.getValueIsAdjusting() == false) {
                                                           for(BewObjekt z : Objekte)
                                                           {
                                                              if(z.GetLabel().equals(getSelectedValue()))
                                                              {
                                                                 panel.setFocusedObject(z);
                                                                 panel.update();
                                                                 
                                                              }
                                                           }
                                                        }
                                                     }
                                                  }); }
   public ObjektList(ListModel<String> dataModel) { super(dataModel); }
   public ObjektList(Vector<String> listData) { super(listData); }
   public void setPanel(ObjektEigenschaftenPanel panel) { this.panel = panel; }
   public void setSimulation(GalbeRo simulation) { Objekte = simulation.getBewegteObjekte(); }
   
   public void setDaten() 
   {
      // Labels are copied in the order of Objekte, so at this moment list index i matches the i-th
      // object.
      values.clear();
      for(BewObjekt z : Objekte)
      {
         values.add(z.GetLabel());
      }
      // A fresh model instance makes the JList drop its old entries and selection and re-read its
      // size and elements from values.
      setModel(new AbstractListModel<String>() {
                           private static final long serialVersionUID = 1L;
                           @Override
                           public int getSize() {
                              return values.size();
                           }
                           @Override
                           public String getElementAt(int index) {
                              return values.get(index);
                           }
                        });
   }
}
