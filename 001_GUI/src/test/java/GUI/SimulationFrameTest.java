/*
 * Tests the simulation window end to end: one real Simulation_Frame is opened, its private
 * components are read by reflection, and synthetic mouse and key events are fired at them on the
 * event dispatch thread. The tests run in declared order and share the frame, the simulation and
 * the temp folder, so each starts from the state the previous one left. Runs are awaited by
 * polling the info box, and file choosers are answered from a background thread.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import galbero.GalbeRo;
import galbero.bewegteObjekte.BewObjekt;

/** Drives the simulation window as a user does, under a (virtual) display. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimulationFrameTest {
	static Simulation_Frame frame;
	static GalbeRo sim;
	static InfoBox info;
	static GUITable table;
	static Graphen graph;
	static ObjektEigenschaftenPanel objekt;
	static SimulationEigenschaftenPanel simPanel;
	static ListPanel list;
	/**
	 * Class-wide temporary folder; the file menu test saves and reads its XML and CSV files here.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void open() throws Exception {
		// invokeAndWait returns only after the frame is built and shown on the dispatch thread, so
		// the reflective reads below see finished components.
		SwingUtilities.invokeAndWait(() -> {
			frame = new Simulation_Frame();
			frame.setVisible(true);
		});
		sim = get(frame, "simulation");
		info = get(frame, "infoBox");
		table = get(frame, "table");
		graph = get(frame, "jFreeChart");
		objekt = get(frame, "eigenschaftenObjekt");
		simPanel = get(frame, "eigenschaftenSimulation");
		list = get(frame, "objektPanel");
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	static void mouse(Component c, int id) throws Exception {
		// Sends one left-button event with click count 1 at (1,1), synchronously on the dispatch
		// thread, so its listeners have finished when this returns.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
				new MouseEvent(c, id, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
	}

	static void on(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms and fails after 60 seconds; the empty invokeAndWait at the end lets
		// events already queued on the dispatch thread, such as table updates, run before the
		// caller checks.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
		on(() -> {});
	}

	static String lastLine() {
		// An empty info box yields the empty string, since split returns one empty element for it.
		String[] lines = info.getText().split("\n");
		return lines[lines.length - 1];
	}

	/** Starts a run with the Start button and waits for its end. */
	static void run() throws Exception {
		// Clearing first means the wait below ends on a message of this run; any message counts,
		// so callers check whether it reports success or an error.
		on(info::clear);
		mouse(get(frame, "btnStart"), MouseEvent.MOUSE_PRESSED);
		waitFor(() -> !info.getText().isEmpty());
	}

	/** Answers the next file chooser with the given file. */
	static void choose(File file) {
		// Call before the action that opens the dialog. The thread scans the showing windows every
		// 50 ms and, on finding a chooser, approves the file on the dispatch thread and exits; the
		// modal dialog keeps pumping events, so this reaches it while the menu click is still
		// blocked.
		Thread t = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class) : null;
					if (chooser != null) {
						SwingUtilities.invokeLater(() -> {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						});
						return;
					}
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static <T> T find(Component c, Class<T> type) {
		// Depth-first search returning the first component of the type, c itself included, or
		// null.
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T found = find(k, type);
				if (found != null) return found;
			}
		return null;
	}

	static JMenuItem menuItem(String text) throws Exception {
		JMenuBar bar = get(frame, "mb_Main");
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenuItem item = search(bar.getMenu(i), text);
			if (item != null) return item;
		}
		throw new AssertionError(text);
	}

	static JMenuItem search(JMenuItem item, String text) {
		// Compares trimmed text and descends into submenus, so items of closed menus are found
		// too.
		if (item.getText().trim().equals(text)) return item;
		if (item instanceof JMenu)
			for (Component c : ((JMenu) item).getMenuComponents())
				if (c instanceof JMenuItem) {
					JMenuItem found = search((JMenuItem) c, text);
					if (found != null) return found;
				}
		return null;
	}

	static void menu(String text) throws Exception {
		// A Swing menu item fires its action on mouse release, so a release alone acts as a click.
		mouse(menuItem(text), MouseEvent.MOUSE_RELEASED);
	}

	static List<String> labels() {
		return sim.getBewegteObjekte().stream().map(BewObjekt::GetLabel).toList();
	}

	static double cell(int row, int column) {
		// Table text may use a decimal comma, so it is turned into a point first: "2,50" reads as
		// 2.5.
		return Double.parseDouble(((String) table.getModel().getValueAt(row, column)).replace(',', '.'));
	}

	static void select(String label) throws Exception {
		on(() -> list.objektList.setSelectedValue(label, false));
	}

	static void type(String field, String text) throws Exception {
		enter(get(objekt, field), text);
	}

	/** Types the text into the field and presses Enter. */
	static void enter(JTextField field, String text) throws Exception {
		// The field's key listeners are called directly with a released Enter; nothing goes
		// through focus or the event queue, and only keyReleased is delivered.
		on(() -> {
			field.setText(text);
			KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
					KeyEvent.VK_ENTER, '\n');
			for (KeyListener l : field.getKeyListeners()) l.keyReleased(enter);
		});
	}

	@Test @Order(1)
	void windowOpensWithThePresets() throws Exception {
		assertEquals(List.of("Federschwingung", "FederschwingungGedämpft", "ErzwungeneSchwingung"), labels());
		assertEquals(3, list.objektList.getModel().getSize());
		JTabbedPane tabs = get(frame, "tp_Eigenschaften");
		assertEquals("Simulation", tabs.getTitleAt(tabs.getSelectedIndex()));
	}

	@Test @Order(2)
	void startRunsAndFillsGraphTableAndProgress() throws Exception {
		run();
		assertTrue(lastLine().endsWith("Simulation erfolgreich beendet"), info.getText());
		JProgressBar bar = get(frame, "progressBar");
		assertEquals(100, bar.getValue());
		// With the default settings a run gives 101 rows, from 0 s in the first to 50 s in the
		// last, and one graph series per body.
		waitFor(() -> table.getRowCount() == 101);
		assertEquals(3, graph.getObjektList().size());
		assertEquals(101, graph.getObjektList().get(0).getItemCount());
		assertEquals(0.0, cell(0, 0));
		assertEquals(50.0, cell(100, 0));
		assertEquals("ErzwungeneSchwingung", sim.getObjektShowInTable().GetLabel());
	}

	@Test @Order(3)
	void startDuringARunIsRefusedAndStopEndsIt() throws Exception {
		// A very large iteration count keeps the run alive long enough to press Start and Stop
		// during it; the count is set back at the end and the tab refreshed, so later tests are
		// not slowed.
		on(() -> sim.SetIterationen(100000000));
		on(info::clear);
		mouse(menuItem("Start"), MouseEvent.MOUSE_RELEASED);
		waitFor(sim::isSimulate);
		mouse(get(frame, "btnStart"), MouseEvent.MOUSE_PRESSED);
		assertTrue(lastLine().endsWith("Simulation bereits gestartet!"));
		mouse(get(frame, "btnStop"), MouseEvent.MOUSE_PRESSED);
		assertTrue(lastLine().endsWith("Simulation abgebrochen"));
		assertFalse(sim.isSimulate());
		// and through the menu
		mouse(menuItem("Start"), MouseEvent.MOUSE_RELEASED);
		waitFor(sim::isSimulate);
		menu("Stop");
		assertTrue(lastLine().endsWith("Simulation abgebrochen"));
		on(() -> sim.SetIterationen(100000));
		on(simPanel::update);
	}

	@Test @Order(4)
	void simulationTabClampsItsFields() throws Exception {
		JTextField start = get(simPanel, "tfStartzeit"), end = get(simPanel, "tfEndzeit"),
				iter = get(simPanel, "tfIterationen");
		JLabel dt = get(simPanel, "lblZeitschritteWert");
		enter(end, "10");
		// Clamping keeps start below end: start 12 above end 10 becomes 9, end -3 below start 0
		// becomes 1, and zero iterations become 1.
		enter(start, "12");
		assertEquals(9, sim.GetStartzeit());
		enter(start, "0");
		enter(end, "-3");
		assertEquals(1, sim.GetEndzeit());
		enter(end, "20");
		enter(iter, "0");
		assertEquals(1, sim.GetIterationen());
		enter(iter, "1000");
		// The shown step is (end - start) / iterations: (20 - 0) / 1000 = 0.02.
		assertEquals("0.02", dt.getText());
		// An exponent, a fraction and a word are all refused; each field falls back to its last
		// accepted value.
		enter(iter, "1e3");
		enter(start, "2.5");
		enter(end, "zehn");
		assertEquals("1000", iter.getText());
		assertEquals("0", start.getText());
		assertEquals(20, sim.GetEndzeit());
		JComboBox<?> verfahren = get(simPanel, "comboBox_Verfahren");
		on(() -> verfahren.setSelectedIndex(0));
		assertEquals("Euler", sim.getVerfahren());
		on(() -> verfahren.setSelectedIndex(1));
		assertEquals("Heun", sim.getVerfahren());
		JSpinner anzahl = get(simPanel, "spinnerDarstellung"), spline = get(simPanel, "spinnerPrecision"),
				komma = get(simPanel, "spinnerKomma");
		// Spinners, combo boxes and checkboxes update the simulation, graph or table as soon as
		// their value changes, without Enter.
		on(() -> anzahl.setValue(50L));
		assertEquals(50, sim.getDarstellungs_haeufigkeit());
		on(() -> spline.setValue(3));
		assertEquals(3, graph.getPrecision());
		on(() -> komma.setValue(2));
		assertEquals(2, table.getKomma());
		on(() -> komma.setValue(4));
		JComboBox<?> x = get(simPanel, "comboBox_GraphX"), y = get(simPanel, "comboBox_GraphY");
		on(() -> x.setSelectedItem("p_x"));
		on(() -> y.setSelectedItem("v_x"));
		assertEquals("p_x", graph.getxAchse());
		assertEquals("v_x", graph.getyAchse());
		on(() -> ((JCheckBox) get0(simPanel, "chckbxProportionenBeibehalten")).setSelected(true));
		assertTrue(graph.getProportionen());
		on(() -> simPanel.chckbxGraphQuadratisch.setSelected(true));
		run();
		assertTrue(lastLine().endsWith("Simulation erfolgreich beendet"));
		waitFor(() -> table.getRowCount() == 51);
		assertEquals("p_x", graph.getxAchse());
		// Both checkboxes are cleared so later tests do not run with them set.
		on(() -> simPanel.chckbxGraphQuadratisch.setSelected(false));
		on(() -> ((JCheckBox) get0(simPanel, "chckbxProportionenBeibehalten")).setSelected(false));
	}

	static Object get0(Object o, String name) {
		// Wraps the checked exception of get so it can be called inside the Runnables given to on.
		try { return get(o, name); } catch (Exception e) { throw new RuntimeException(e); }
	}

	@Test @Order(5)
	void objectListAndObjectTab() throws Exception {
		menu("Neu");
		assertEquals(List.of("Kugel"), labels());
		JMenuBar bar = find(list, JMenuBar.class);
		// The list panel's own bar: its first menu adds a numbered NeueKugel body and selects it,
		// its second removes the selected body, here NeueKugel1.
		mouse(bar.getMenu(0), MouseEvent.MOUSE_PRESSED);
		mouse(bar.getMenu(0), MouseEvent.MOUSE_PRESSED);
		assertEquals(List.of("Kugel", "NeueKugel0", "NeueKugel1"), labels());
		assertEquals("NeueKugel1", list.objektList.getSelectedValue());
		mouse(bar.getMenu(1), MouseEvent.MOUSE_PRESSED);
		assertEquals(List.of("Kugel", "NeueKugel0"), labels());

		select("NeueKugel0");
		on(info::clear);
		// Renaming to a label in use, to empty text, or to text with a space and punctuation is
		// refused with a message.
		type("tfLabel", "Kugel");
		assertTrue(lastLine().contains("bereits vorhanden"));
		type("tfLabel", "");
		assertTrue(lastLine().contains("Ungültiges Label"));
		type("tfLabel", "Ku gel!");
		assertTrue(lastLine().contains("Ungültiges Label"));
		type("tfLabel", "Pendel");
		assertEquals(List.of("Kugel", "Pendel"), labels());
		BewObjekt pendel = sim.getBewegteObjekte().get(1);
		// A decimal comma in a number field is refused.
		type("tfMasse", "2,5");
		assertTrue(lastLine().contains("Ungültige Zahl"));
		// Empty or non-numeric position and speed entries are not reported; they fall back to 0.0,
		// as checked below.
		type("tfGeschX", "");
		type("tfPosZ", "x");
		type("tfMasse", "2.0");
		type("tfKraftX", "-2 * Px");
		type("tfPosX", "1.0");
		type("tfGeschY", "3.0");
		assertEquals(2.0, pendel.GetMasse());
		// Stored formulas lose their spaces.
		assertEquals("-2*Px", pendel.GetGlKraft("x"));
		assertEquals(1.0, pendel.GetStartPosition("x"));
		assertEquals(3.0, pendel.GetStartGeschwindigkeit("y"));
		assertEquals("0.0", ((JTextField) get(objekt, "tfPosZ")).getText());
		assertEquals("0.0", ((JTextField) get(objekt, "tfGeschX")).getText());
		on(() -> objekt.chckbxInGraph.setSelected(false));
		assertFalse(pendel.GetInGraph());
		on(() -> ((JRadioButton) get0(objekt, "objektShowInTable")).setSelected(true));
		assertSame(pendel, sim.getObjektShowInTable());

		// The editor for the y force is driven directly; line breaks and spaces disappear from the
		// formula it stores.
		EditorArea editor = new EditorArea(get(objekt, "tfKraftY"), objekt);
		on(() -> find(editor.getContentPane(), JTextArea.class).setText("Vx +\n1"));
		on(() -> ((JButton) find(editor.getContentPane(), JButton.class)).doClick());
		assertEquals("Vx+1", pendel.GetGlKraft("y"));

		JTabbedPane tabs = get(frame, "tp_Eigenschaften");
		on(() -> tabs.setSelectedIndex(0));
		JLabel hilfe = get(objekt, "lblHilfe");
		// Entering the help label shows the panel's tooltip while the object tab is selected.
		mouse(hilfe, MouseEvent.MOUSE_ENTERED);
		JToolTip tip = get(objekt, "tooltip");
		assertTrue(tip.isShowing());
		mouse(hilfe, MouseEvent.MOUSE_EXITED);
	}

	@Test @Order(6)
	void formulasSeeOtherBodiesAndReportErrors() throws Exception {
		menu("erzwungene Schwingung mit Erreger");
		assertEquals(List.of("Schwinger", "Erreger"), labels());
		on(() -> sim.SetIterationen(20000));
		run();
		assertTrue(lastLine().endsWith("Simulation erfolgreich beendet"), info.getText());
		waitFor(() -> table.getRowCount() == 101);
		// Column 7 is p_x, as in the exported header of the file menu test.
		assertNotEquals(0.0, cell(100, 7)); // driven only through ErregerPx

		select("Schwinger");
		type("tfKraftX", "-10*Px+Unbekannt");
		assertEquals("-10*Px+Unbekannt", sim.getBewegteObjekte().get(0).GetGlKraft("x"));
		// An unknown name in a formula ends the run with a message naming it; the force field is
		// enabled again once the run is over.
		run();
		assertTrue(lastLine().contains("Unbekannt"), info.getText());
		JTextField kraftX = get(objekt, "tfKraftX");
		waitFor(kraftX::isEnabled);
		assertFalse(sim.isSimulate());
	}

	@Test @Order(7)
	void eulerAndHeunFollowTheSpring() throws Exception {
		double[] error = new double[2];
		String[] verfahren = { "Euler", "Heun" };
		for (int i = 0; i < 2; i++) {
			// Each method runs the same spring and is compared at 20 s with 5·cos(√0.5·t), the
			// exact solution for that force and start.
			menu("Federschwingung"); // -0.5*Px from 5, 0..20 s
			String v = verfahren[i];
			on(() -> { sim.SetIterationen(100000); sim.setVerfahren(v); });
			run();
			waitFor(() -> table.getRowCount() == 101);
			error[i] = Math.abs(cell(100, 7) - 5 * Math.cos(Math.sqrt(0.5) * 20));
		}
		assertTrue(error[0] < 0.05, "Euler " + error[0]);
		// Heun must land within 0.0005 and beat Euler, which only has to stay within 0.05.
		assertTrue(error[1] < 0.0005, "Heun " + error[1]);
		assertTrue(error[1] < error[0]);
	}

	@Test @Order(8)
	void dateiMenu() throws Exception {
		for (String b : new String[] { "Federschwingung", "gedämpfte Federschwingung", "erzwungene Schwingung",
				"erzwungene Schwingung mit Erreger", "Kreisbahn", "nichtlineare Schwingung",
				"Energie nichtlineare Schwingung" }) {
			// Each preset must leave at least one body; the last one stays loaded.
			menu(b);
			assertFalse(labels().isEmpty(), b);
		}
		assertEquals(List.of("NichtLineareSchwingung", "Energie"), labels());
		assertEquals("Energie", sim.getObjektShowInTable().GetLabel());
		on(() -> sim.SetIterationen(100000));
		run();
		waitFor(() -> table.getRowCount() == 1001);
		// Column 1 must stay at 742.3 within 0.01 in all 1001 rows.
		for (int row = 0; row < 1001; row++) assertEquals(742.3, cell(row, 1), 0.01); // no damping: constant energy

		File xml = dir.resolve("lauf").toFile();
		// The chooser gets a name without extension, and the save writes lauf.xml.
		choose(xml);
		menu("Speichern");
		File saved = dir.resolve("lauf.xml").toFile();
		assertTrue(saved.isFile());
		assertTrue(lastLine().contains("erfolgreich gespeichert"));

		menu("Neu");
		assertEquals(List.of("Kugel"), labels());
		choose(saved);
		menu("Öffnen");
		assertEquals(List.of("NichtLineareSchwingung", "Energie"), labels());
		// Opening restores the bodies, the end time, the graph axis and the body shown in the
		// table.
		assertEquals(8, sim.GetEndzeit());
		assertEquals("a_x", graph.getyAchse());
		assertEquals("Energie", sim.getObjektShowInTable().GetLabel());

		File bad = dir.resolve("bad.xml").toFile();
		// Renaming every masse tag makes the file unreadable; opening fails with a message and the
		// bodies from Neu stay.
		Files.writeString(bad.toPath(), Files.readString(saved.toPath()).replace("<masse>", "<gewicht>").replace("</masse>", "</gewicht>"));
		menu("Neu");
		choose(bad);
		menu("Öffnen");
		assertTrue(info.getText().contains("Fehler beim Öffnen der Datei \"bad.xml\""));
		assertEquals(List.of("Kugel"), labels());
		File value = dir.resolve("value.xml").toFile();
		// Only the first mass gets a non-numeric value; the message quotes it and again nothing is
		// loaded.
		Files.writeString(value.toPath(), Files.readString(saved.toPath()).replaceFirst("<masse>[^<]*</masse>", "<masse>schwer</masse>"));
		choose(value);
		menu("Öffnen");
		assertTrue(lastLine().contains("\"schwer\""), info.getText());
		assertEquals(List.of("Kugel"), labels());

		on(() -> sim.SetIterationen(1000));
		run();
		waitFor(() -> table.getRowCount() == 21);
		choose(dir.resolve("werte").toFile());
		menu("als CSV exportieren");
		List<String> csv = Files.readAllLines(dir.resolve("werte.csv"), StandardCharsets.UTF_8);
		assertEquals("Kugel", csv.get(0));
		assertEquals("Zeit in s;a_x in m/s^2;a_y in m/s^2;a_z in m/s^2;v_x in m/s;v_y in m/s;v_z in m/s;p_x in m;p_y in m;p_z in m", csv.get(1));
		// 23 lines: the body label, the header and the 21 rows.
		assertEquals(23, csv.size());
		// The first two cells of the last row must match the table's text exactly.
		assertEquals(table.getValueAt(20, 0) + ";" + table.getValueAt(20, 1), csv.get(22).split(";")[0] + ";" + csv.get(22).split(";")[1]);
	}

	@Test @Order(9)
	void ansichtAndHilfe() throws Exception {
		JCheckBoxMenuItem box = (JCheckBoxMenuItem) menuItem("InfoBox");
		JScrollPane text = get(frame, "sbrText");
		JSplitPane split = get(frame, "splitPane");
		JRootPane root = frame.getRootPane();
		// after a click the window is laid out, painted and laid out again (as by a tab switch)
		Runnable settle = () -> { root.validate(); root.paintImmediately(root.getBounds()); split.invalidate(); root.validate(); };
		on(settle);
		// Unchecking hides the info box; checking shows it again, and its height is checked after
		// a settle so the layout has caught up.
		on(() -> box.setSelected(false));
		assertFalse(text.isVisible());
		on(settle);
		on(() -> box.setSelected(true));
		on(settle);
		assertTrue(text.isVisible());
		assertTrue(text.getHeight() > 20, "info box height " + text.getHeight());
		// hovering over the item (armed, not toggled) keeps a dragged divider
		on(() -> split.setDividerLocation(300));
		on(settle);
		on(() -> box.setArmed(true));
		on(settle);
		assertEquals(300, split.getDividerLocation());

		// The Hilfe menu opens a help window, and its Changelog link label opens a changelog
		// window; both are looked up among the showing windows.
		mouse(get(frame, "mnHilfe"), MouseEvent.MOUSE_CLICKED);
		Hilfe hilfe = null;
		for (Window w : Window.getWindows()) if (w instanceof Hilfe && w.isShowing()) hilfe = (Hilfe) w;
		assertNotNull(hilfe);
		JLabel changelog = null;
		for (Component c : ((Container) hilfe.getContentPane().getComponent(0)).getComponents())
			if (c instanceof JLabel && ((JLabel) c).getText().contains("Changelog</a>")) changelog = (JLabel) c;
		mouse(changelog, MouseEvent.MOUSE_CLICKED);
		Changelog log = null;
		for (Window w : Window.getWindows()) if (w instanceof Changelog && w.isShowing()) log = (Changelog) w;
		assertNotNull(log);
		assertTrue(find(log, JTextArea.class).getText().contains("1.1.0"));
		on(hilfe::dispose);
		on(log::dispose);
	}
}
