/*
 * Holds the settings of a motion simulation and its list of moving objects, and runs the
 * simulation on a background thread. The GUI supplies the progress bar, graph, message box,
 * property panels and two queues through setters. berechnen then copies them into a Simulate
 * runnable and starts it. The runnable shares the outer timesteps, startzeit, iterationen and
 * isSimulate fields. It steps every object through force, acceleration, velocity and position
 * updates and pushes GraphDaten snapshots into the graph and table queues, while stop halts the
 * worker and resets the objects.
 */
package galbero;

import GUI.Graphen;
import GUI.InfoBox;
import GUI.ObjektEigenschaftenPanel;
import GUI.SimulationEigenschaftenPanel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import galbero.bewegteObjekte.BewObjekt;

//Alles verbinden, Threads starten
public class GalbeRo {
	private long iterationen = 0;
	private int startzeit = 0;
	private int endzeit = 0;
	/**
	 * Step size from (endzeit - startzeit) / iterationen; each of the three time setters
	 * recomputes it, so it always matches the latest values. Example: 0 to 10 over 100 iterations
	 * gives 0.1.
	 */
	private double timesteps = 0;
	/**
	 * Number of blocks the run is split into; after each block one snapshot per object goes to the
	 * queues.
	 */
	private long darstellungs_haeufigkeit = 1;
	private InfoBox errorbox;
	private BewObjekt objektShowInTable = null;
	private String verfahren = "Euler";
	private JProgressBar progressBar;
	private Graphen graph;
	/**
	 * Set true by the worker when Rechne starts, and false when it ends, when it fails, or when
	 * stop runs.
	 */
	private boolean isSimulate = false;
	private ObjektEigenschaftenPanel eigenschaftenObjekt = null;
	private SimulationEigenschaftenPanel eigenschaftenSimulation = null;

	/**
	 * This list is handed to the worker by reference, so AddObject and RemoveObject change the
	 * list the worker iterates.
	 */
	private ArrayList<BewObjekt> BewegteObjekte = new ArrayList<BewObjekt>();

	private LinkedBlockingQueue<GraphDaten> simulationToGraphPipe;
	private LinkedBlockingQueue<GraphDaten> simulationToTablePipe;

	Thread Simulation_Thread;

	private JLabel TableLabel;

	public GalbeRo(SimulationSettings einstellungen) {
		setConfig(einstellungen);
		this.BewegteObjekte.clear();
	}

	public void SetIterationen(long iterationen) {
		this.iterationen = iterationen;
		this.timesteps = (double) (this.endzeit - this.startzeit)
				/ iterationen;
	}

	public void setObjektShowInTable(BewObjekt objektShowInTable) {
		this.objektShowInTable = objektShowInTable;
		// setTableLabel must have been called first, because the label's text is set here from the
		// object's label.
		this.TableLabel.setText(this.objektShowInTable.GetLabel());
	}

	public void setTableLabel(JLabel label) {
		this.TableLabel = label;
	}

	public void SetStartzeit(int startzeit) {
		this.startzeit = startzeit;
		this.timesteps = (double) (this.endzeit - startzeit) / iterationen;
	}

	public void SetEndzeit(int endzeit) {
		this.endzeit = endzeit;
		this.timesteps = (double) (endzeit - this.startzeit) / iterationen;
	}

	public void setErrorbox(InfoBox errorbox) {
		this.errorbox = errorbox;
	}

	public void setDarstellungs_haeufigkeit(long darstellungs_haeufigkeit) {
		this.darstellungs_haeufigkeit = darstellungs_haeufigkeit;
	}

	public void setVerfahren(String verfahren) {
		this.verfahren = verfahren;
	}

	public void setProgressBar(JProgressBar bar) {
		this.progressBar = bar;
	}

	public void setGraphen(Graphen graph) {
		this.graph = graph;
	}

	public void setSimulationToGraphPipe(
			LinkedBlockingQueue<GraphDaten> simulationToGraphPipe) {
		this.simulationToGraphPipe = simulationToGraphPipe;
	}

	public void setSimulationToTablePipe(
			LinkedBlockingQueue<GraphDaten> simulationToTablePipe) {
		this.simulationToTablePipe = simulationToTablePipe;
	}

	public void setEigenschaftenObjekt(
			ObjektEigenschaftenPanel eigenschaftenObjekt) {
		this.eigenschaftenObjekt = eigenschaftenObjekt;
	}

	public void setEigenschaftenSimulation(
			SimulationEigenschaftenPanel eigenschaftenSimulation) {
		this.eigenschaftenSimulation = eigenschaftenSimulation;
	}

	public BewObjekt getObjektShowInTable() {
		return objektShowInTable;
	}

	public long GetIterationen() {
		return this.iterationen;
	}

	public int GetStartzeit() {
		return this.startzeit;
	}

	public int GetEndzeit() {
		return this.endzeit;
	}

	public double GetTimesteps() {
		return this.timesteps;
	}

	public long getDarstellungs_haeufigkeit() {
		return darstellungs_haeufigkeit;
	}

	public String getVerfahren() {
		return verfahren;
	}

	public ArrayList<BewObjekt> getBewegteObjekte() {
		return this.BewegteObjekte;
	}

	public void AddObject(BewObjekt objekt) {
		this.BewegteObjekte.add(objekt);
	}

	public void RemoveObject(BewObjekt objekt) {
		this.BewegteObjekte.remove(objekt);
	}

	public int AnzahlObjekte() {
		return this.BewegteObjekte.size();
	}

	public boolean isSimulate() {
		return isSimulate;
	}

	// ///////////////////////////////// CONFIG ////////////////////////////////////
	public void setConfig(SimulationSettings einstellungen) {
		// Iterations are set while the times still hold their earlier values, so this intermediate
		// step size is replaced; the value computed in SetEndzeit is the one that remains.
		this.SetIterationen(einstellungen.getIterationen());
		this.SetStartzeit(einstellungen.getStarttime());
		this.SetEndzeit(einstellungen.getEndtime());
		this.setDarstellungs_haeufigkeit(einstellungen
				.getDarstellungs_haeufigkeit());
		// A null method keeps the current one, which is Euler by default.
		if (einstellungen.getVerfahren() != null)
			this.setVerfahren(einstellungen.getVerfahren());
	}

	// //////////////////////// Simulate ////////////////////////////////////////////
	public void berechnen() {
		// Each call builds a fresh runnable that starts at startzeit with zero completed steps.
		// The table object is captured now, so a later setObjektShowInTable does not change a run
		// already in progress.
		Simulate rechner = new Simulate();
		rechner.setDarstellungs_haeufigkeit(this.darstellungs_haeufigkeit);
		rechner.setErrorbox(this.errorbox);
		rechner.SetTime(this.startzeit);
		rechner.SetSimulationToGraphPipe(simulationToGraphPipe);
		rechner.SetSimulationToTablePipe(simulationToTablePipe);
		rechner.SetBewegteObjekte(this.BewegteObjekte);
		rechner.setObjektShowInTable(this.objektShowInTable);
		rechner.setVerfahren(verfahren);
		rechner.setProgressBar(this.progressBar);
		rechner.setEndzeit(this.endzeit);
		this.Simulation_Thread = new Thread(rechner);
		// As a daemon the worker does not keep the JVM running; each call overwrites
		// Simulation_Thread, so stop reaches only the most recently started worker.
		this.Simulation_Thread.setDaemon(true);
		this.Simulation_Thread.setPriority(Thread.MAX_PRIORITY);
		this.Simulation_Thread.start();
	}

	/**
	 * Stops the worker with Thread.stop and restores the graph proportions as a finished run does;
	 * the callers enable the property panels again. The objects are reset whether or not a thread
	 * was running.
	 */
	@SuppressWarnings("deprecation")
	public void stop() {
		if (Simulation_Thread != null) {
			if (!Simulation_Thread.isInterrupted()) {
				// A thread that has already finished is not stopped; only the message is written.
				if (Simulation_Thread.isAlive()) {
					isSimulate = false;
					Simulation_Thread.stop();
					graph.proportionen();
					errorbox.addLine("Simulation abgebrochen");
				} else {
					errorbox.addLine("Simulation wurde bereits beendet oder abgebrochen");
				}
			}
		}
		for (BewObjekt z : BewegteObjekte) {
			z.reset();
		}
	}

	// //////////////////////////////// Simulationsklasse
	// ////////////////////////////////
	private class Simulate implements Runnable {
		/**
		 * Steps completed so far; Rechne uses it to size the last block.
		 */
		private int Momentan_iterationen = 0;
		private double time = 0;
		private double endzeit;
		private long darstellungs_haeufigkeit = 1;
		private BewObjekt objektShowInTable = null;
		private String verfahren;

		private ArrayList<BewObjekt> BewegteObjekte = new ArrayList<BewObjekt>();

		private LinkedBlockingQueue<GraphDaten> simulationToGraphPipe;
		private LinkedBlockingQueue<GraphDaten> simulationToTablePipe;

		private InfoBox errorbox;

		private JProgressBar progressBar;

		public Simulate() {
			this.Momentan_iterationen = 0;
			this.time = 0;
		}

		public void SetTime(int time) {
			this.time = time;
		}

		public void setErrorbox(InfoBox errorbox) {
			this.errorbox = errorbox;
		}

		public void setDarstellungs_haeufigkeit(long darstellungs_haeufigkeit) {
			this.darstellungs_haeufigkeit = darstellungs_haeufigkeit;
		}

		public void SetSimulationToTablePipe(
				LinkedBlockingQueue<GraphDaten> pipe) {
			this.simulationToTablePipe = pipe;
		}

		public void SetSimulationToGraphPipe(
				LinkedBlockingQueue<GraphDaten> pipe) {
			this.simulationToGraphPipe = pipe;
		}

		public void SetBewegteObjekte(ArrayList<BewObjekt> list) {
			this.BewegteObjekte = list;
		}

		public void setObjektShowInTable(BewObjekt objektShowInTable) {
			this.objektShowInTable = objektShowInTable;
		}

		public void setVerfahren(String verfahren) {
			this.verfahren = verfahren;
		}

		public void setProgressBar(JProgressBar bar) {
			this.progressBar = bar;
		}

		public void setEndzeit(double endzeit) {
			this.endzeit = endzeit;
		}

		public double GetTime() {
			return time;
		}

		/**
		 * Each step updates every object in list order: time, then force, acceleration, velocity
		 * and position. It then advances the clock by the outer timesteps.
		 */
		private void AnimateSteps(long anzahl) throws ArithmeticException {
			for (int i = 0; i < anzahl; i++) {
				for (BewObjekt z : BewegteObjekte) {
					z.SetTime(time);
					z.NewKraft();
					z.NewBeschleunigung();
					z.NewGeschwindigkeit(timesteps);
					z.NewPosition(timesteps);
				}
				this.time += timesteps;
				this.Momentan_iterationen++;
				// Progress is the elapsed part of the run. Example: time 2.5, start 0, endzeit 10
				// gives 25.
				progressBar.setValue((int) Math.ceil(((this.time - startzeit) / (endzeit - startzeit)) * 100));
			}
		}

		public void Rechne() throws ArithmeticException {
			// Long division; a darstellungs_haeufigkeit of zero throws ArithmeticException here,
			// and run writes its message to the message box.
			long Rel_Schritte = iterationen / darstellungs_haeufigkeit;

			// Vorberechnungen!
			timesteps = (endzeit - startzeit) / iterationen;
			isSimulate = true;
			// Each object gets the start time and the whole list for its parameters, then is reset
			// and given the integration method before any step runs.
			for (BewObjekt z : BewegteObjekte) {
				z.SetTime(this.time);
				z.initParameter(BewegteObjekte);
				z.reset();
				z.SetVerfahren(verfahren);
			}

			// The first snapshot reports start velocity and start position instead of the current
			// values.
			showAndPut(true);

			// The last block takes the remainder so the total equals iterationen. Example: 10
			// iterations in 3 blocks gives 3, 3, then 10 - 6 = 4 steps, with a snapshot after each
			// block.
			for (int i = 0; i < darstellungs_haeufigkeit; i++) {
				if (i == darstellungs_haeufigkeit - 1L) {
					AnimateSteps(iterationen - Momentan_iterationen);
				} else {
					AnimateSteps(Rel_Schritte);
				}
				showAndPut(false);
			}
			isSimulate = false;
		}

		private void showAndPut(boolean firstTime) {
			// The index j identifies the object inside GraphDaten, so it follows list order.
			for (int j = 0; j < BewegteObjekte.size(); j++) {
				try {
					BewObjekt objekt = BewegteObjekte.get(j);
					GraphDaten daten = null;
					if (firstTime) {
						daten = new GraphDaten(j, objekt.GetLabel(), GetTime(),
								objekt.GetKraft("x"), objekt.GetKraft("y"),
								objekt.GetKraft("z"),
								objekt.GetBeschleunigung("x"),
								objekt.GetBeschleunigung("y"),
								objekt.GetBeschleunigung("z"),
								objekt.GetStartGeschwindigkeit("x"),
								objekt.GetStartGeschwindigkeit("y"),
								objekt.GetStartGeschwindigkeit("z"),
								objekt.GetStartPosition("x"),
								objekt.GetStartPosition("y"),
								objekt.GetStartPosition("z"));
					} else {
						daten = new GraphDaten(j, objekt.GetLabel(), GetTime(),
								objekt.GetKraft("x"), objekt.GetKraft("y"),
								objekt.GetKraft("z"),
								objekt.GetBeschleunigung("x"),
								objekt.GetBeschleunigung("y"),
								objekt.GetBeschleunigung("z"),
								objekt.GetGeschwindigkeit("x"),
								objekt.GetGeschwindigkeit("y"),
								objekt.GetGeschwindigkeit("z"),
								objekt.GetPosition("x"),
								objekt.GetPosition("y"),
								objekt.GetPosition("z"));
					}
					// An object may go to both queues; put waits while a bounded queue is full. An
					// interruption is printed, and the loop goes on with the next object.
					if (objekt.GetInGraph()) {
						simulationToGraphPipe.put(daten);
					}
					// Only the object captured by berechnen feeds the table queue; with no object
					// selected nothing is sent there.
					if (objektShowInTable != null && objektShowInTable.equals(objekt)) {
						simulationToTablePipe.put(daten);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// Every component of both property panels stays disabled while Rechne runs.
				Component[] components = eigenschaftenObjekt.getComponents();
				for (int i = 0; i < components.length; i++) {
					components[i].setEnabled(false);
				}
				components = eigenschaftenSimulation.getComponents();
				for (int i = 0; i < components.length; i++) {
					components[i].setEnabled(false);
				}

				// Graph proportions are switched off for the run and switched back on after Rechne
				// returns normally.
				graph.proportionenfalse();

				this.Rechne();

				graph.proportionen();

				components = eigenschaftenObjekt.getComponents();
				for (int i = 0; i < components.length; i++) {
					components[i].setEnabled(true);
				}
				components = eigenschaftenSimulation.getComponents();
				for (int i = 0; i < components.length; i++) {
					components[i].setEnabled(true);
				}

				errorbox.addLine("Simulation erfolgreich beendet");
			} catch (ArithmeticException e) {
				errorbox.addLine(e.getMessage());
				isSimulate = false;
				Component[] components = eigenschaftenObjekt.getComponents();
				for (int i = 0; i < components.length; i++) {
					components[i].setEnabled(true);
				}
				components = eigenschaftenSimulation.getComponents();
				for (int i = 0; i < components.length; i++) {
					components[i].setEnabled(true);
				}
			}
			// Reached on both the normal and the error path.
			isSimulate = false;
		}
	}
}
