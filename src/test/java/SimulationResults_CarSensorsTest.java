/*
 * Tests SimulationResults_CarSensors by writing a small SQLite database per test, holding a
 * SIMULATION_RESULTS table of run IDs and a FITNESS_LOGGING table of per-generation rows. Each
 * test then passes it through getRunIDs, getRunData, groupSensorRuns, getRunDataForIDs or
 * getRunAveragesForIDs. The lines helper flattens the resulting XYSeries into comparable strings
 * keyed by series key, so each expectation is a plain map.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.jfree.data.xy.XYSeries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the jobs through the public calls, joined as main joins them, on small databases that each
 * test writes into a temporary folder.
 */
public class SimulationResults_CarSensorsTest
{
	/**
	 * JUnit injects a fresh directory per test, so the fixed file name results.db never collides
	 * between tests.
	 */
	@TempDir
	Path folder;

	SimulationResults_CarSensors s = new SimulationResults_CarSensors();

	//writes SIMULATION_RESULTS with the given run IDs and FITNESS_LOGGING with the given rows;
	//rows of nine values also fill the complexity columns
	private String database(String[] runIDs, Object[][] rows) throws Exception
	{
		String databaseFile = "jdbc:sqlite:" + folder.resolve("results.db");
		String columns = "RUN_ID, GENERATION, AVERAGE_FITNESS, CHAMP_FITNESS, GLOBAL_CHAMP_FITNESS, NEW_CHAMP_FOUND";
		// The first row decides the column list, so every row must have the same length (six or
		// nine), and an empty rows array would throw here.
		if(rows[0].length > 6)
		{
			columns += ", CHAMP_COMPLEXITY, AVERAGE_COMPLEXITY, MAX_COMPLEXITY";
		}
		try(Connection c = DriverManager.getConnection(databaseFile))
		{
			// Tables are created without IF NOT EXISTS, so database can be called only once per
			// test.
			c.createStatement().execute("CREATE TABLE SIMULATION_RESULTS (RUN_ID TEXT)");
			c.createStatement().execute("CREATE TABLE FITNESS_LOGGING (" + columns + ")");
			PreparedStatement run = c.prepareStatement("INSERT INTO SIMULATION_RESULTS VALUES (?)");
			for(String runID : runIDs)
			{
				run.setString(1, runID);
				run.executeUpdate();
			}
			// One placeholder per value: six values give "?" plus five ", ?" for six parameters.
			PreparedStatement log = c.prepareStatement("INSERT INTO FITNESS_LOGGING VALUES (?" + ", ?".repeat(rows[0].length - 1) + ")");
			for(Object[] row : rows)
			{
				for(int i = 0; i < row.length; i++)
				{
					// JDBC parameters are 1-based, hence i + 1.
					log.setObject(i + 1, row[i]);
				}
				log.executeUpdate();
			}
		}
		// Returns the JDBC URL, not the file path, since that is what the tested methods take.
		return databaseFile;
	}

	//each series as "generation=value" pairs in generation order, keyed by the series key
	private static Map<Comparable, String> lines(ArrayList<XYSeries> allSeries)
	{
		Map<Comparable, String> lines = new HashMap<Comparable, String>();
		for(XYSeries current : allSeries)
		{
			StringJoiner points = new StringJoiner(" ");
			for(int i = 0; i < current.getItemCount(); i++)
			{
				// X is printed as an int and Y as a double, giving pairs such as "1=1.0".
				points.add(current.getX(i).intValue() + "=" + current.getY(i).doubleValue());
			}
			// A repeated series key would overwrite the earlier entry, so each expectation assumes
			// distinct keys.
			lines.put(current.getKey(), points.toString());
		}
		return lines;
	}

	private Map<Comparable, String> raw(String databaseFile, SimulationResults_CarSensors.DataType datatype)
	{
		// Chains the run IDs from SIMULATION_RESULTS with the logged data for one column, the same
		// pairing used for single-run charts.
		return lines(s.getRunDataForIDs(s.getRunIDs(databaseFile), s.getRunData(databaseFile, datatype)));
	}

	@Test
	public void job1_sensorRunsAreChartedOneLinePerRun() throws Exception
	{
		String databaseFile = database(new String[] {"Run 1: 1", "Run 2: 2"}, new Object[][] {
			{"Run 1: 1", 2, 1.5, 2.5, 3.5, "False"},
			{"Run 1: 1", 1, 1.0, 2.0, 3.0, "TRUE"},
			{"Run 2: 2", 1, 4.0, 5.0, 6.0, "true"},
			{"Run 2: 2", 2, 4.5, 5.5, 6.5, "yes"}});

		// Rows go in out of generation order, yet points come back sorted. The expectations read
		// "TRUE" and "true" as 1.0 and "False" and "yes" as 0.0.
		assertEquals(Map.of("Run 1: 1", "1=1.0 2=0.0", "Run 2: 2", "1=1.0 2=0.0"), raw(databaseFile, SimulationResults_CarSensors.DataType.newchamp));
		assertEquals(Map.of("Run 1: 1", "1=1.0 2=1.5", "Run 2: 2", "1=4.0 2=4.5"), raw(databaseFile, SimulationResults_CarSensors.DataType.average));
		assertEquals(Map.of("Run 1: 1", "1=2.0 2=2.5", "Run 2: 2", "1=5.0 2=5.5"), raw(databaseFile, SimulationResults_CarSensors.DataType.champ));
		assertEquals(Map.of("Run 1: 1", "1=3.0 2=3.5", "Run 2: 2", "1=6.0 2=6.5"), raw(databaseFile, SimulationResults_CarSensors.DataType.globalchamp));
	}

	@Test
	public void job2_controllerRunsAreChartedWithComplexity() throws Exception
	{
		String databaseFile = database(new String[] {"Run 1: 1"}, new Object[][] {
			{"Run 1: 1", 1, 1.0, 2.0, 3.0, "True", 10, 8.5, 12},
			{"Run 1: 1", 2, 1.5, 2.5, 3.5, "False", 11, 9.0, 14}});

		// Nine-value rows fill the complexity columns, which these data types read.
		assertEquals(Map.of("Run 1: 1", "1=10.0 2=11.0"), raw(databaseFile, SimulationResults_CarSensors.DataType.champcomplexity));
		assertEquals(Map.of("Run 1: 1", "1=8.5 2=9.0"), raw(databaseFile, SimulationResults_CarSensors.DataType.averagecomplexity));
		assertEquals(Map.of("Run 1: 1", "1=12.0 2=14.0"), raw(databaseFile, SimulationResults_CarSensors.DataType.maxcomplexity));
	}

	@Test
	public void job3_experimentsAreAveragedOverTheirRuns() throws Exception
	{
		// The number after the colon groups runs: runs 1 and 2 form experiment 1, run 3 forms
		// experiment 3.
		String databaseFile = database(new String[] {"Run 1: 1", "Run 2: 1", "Run 3: 3"}, new Object[][] {
			{"Run 1: 1", 1, 1.0, 2.0, 3.0, "True"},
			{"Run 1: 1", 2, 2.0, 4.0, 6.0, "True"},
			{"Run 2: 1", 1, 3.0, 6.0, 9.0, "True"},
			{"Run 2: 1", 2, 4.0, 8.0, 12.0, "True"},
			{"Run 3: 3", 1, 10.0, 20.0, 30.0, "True"}});
		ArrayList<String> runIDs = new ArrayList<String>();
		// Experiments 1 to 6 are requested, but only those with grouped runs are expected back as
		// series.
		for(int i = 1; i < 7; i++)
		{
			runIDs.add("Experiment " + i);
		}

		// Experiment 1 averages its two runs: generation 1 gives (1.0 + 3.0) / 2 = 2.0, generation
		// 2 gives (2.0 + 4.0) / 2 = 3.0.
		assertEquals(Map.of("Experiment 1", "1=2.0 2=3.0", "Experiment 3", "1=10.0"), lines(s.getRunDataForIDs(runIDs, s.groupSensorRuns(databaseFile, SimulationResults_CarSensors.DataType.average))));
		assertEquals(Map.of("Experiment 1", "1=4.0 2=6.0", "Experiment 3", "1=20.0"), lines(s.getRunDataForIDs(runIDs, s.groupSensorRuns(databaseFile, SimulationResults_CarSensors.DataType.champ))));
		assertEquals(Map.of("Experiment 1", "1=6.0 2=9.0", "Experiment 3", "1=30.0"), lines(s.getRunDataForIDs(runIDs, s.groupSensorRuns(databaseFile, SimulationResults_CarSensors.DataType.globalchamp))));
	}

	@Test
	public void job4_listedRunsAreAveragedOverTheRunsThatLoggedEachGeneration() throws Exception
	{
		String databaseFile = database(new String[] {"Run 1: 1", "Run 2: 1"}, new Object[][] {
			{"Run 1: 1", 1, 2.0, 0.0, 0.0, "True"},
			{"Run 1: 1", 2, 6.0, 0.0, 0.0, "True"},
			{"Run 2: 1", 1, 4.0, 0.0, 0.0, "True"}});

		ArrayList<XYSeries> averages = s.getRunAveragesForIDs(s.getRunIDs(databaseFile), s.getRunData(databaseFile, SimulationResults_CarSensors.DataType.average));

		// Generation 1 gives (2.0 + 4.0) / 2 = 3.0, but generation 2 is logged only by run 1, so
		// it stays 6.0 rather than being halved.
		assertEquals(Map.of("Fitness", "1=3.0 2=6.0"), lines(averages));
	}

	@Test
	public void onlyLoggedRunsOfSimulationResultsBecomeSeriesWithTheLatestRowOfEachGeneration() throws Exception
	{
		String databaseFile = database(new String[] {"Run 1: 1", "Run 2: 1"}, new Object[][] {
			{"Run 1: 1", 1, 1.0, 0.0, 0.0, "True"},
			{"Run 1: 1", 1, 7.0, 0.0, 0.0, "True"},
			{"Unlisted: 1", 1, 5.0, 0.0, 0.0, "True"}});

		// Run 2 is listed though it logged nothing, and the unlisted run is not.
		assertEquals(List.of("Run 1: 1", "Run 2: 1"), s.getRunIDs(databaseFile));
		// The later of two rows for generation 1 wins (7.0 over 1.0). Run 2 and the unlisted run
		// yield no series.
		assertEquals(Map.of("Run 1: 1", "1=7.0"), raw(databaseFile, SimulationResults_CarSensors.DataType.average));
	}
}
